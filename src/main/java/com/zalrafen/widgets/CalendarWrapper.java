package com.zalrafen.widgets;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The day a CalendarView had selected when getCalendar was called. Later picks on the view do not
 * change it.
 */
public class CalendarWrapper {
	private final Calendar selectedDay;

	public CalendarWrapper(Calendar selectedDay) {
		this.selectedDay = (Calendar) selectedDay.clone();
	}

	/**
	 * A new copy at midnight on each call, so callers may add hours and minutes to it.
	 */
	public Calendar getSelectedDay() {
		return (Calendar) selectedDay.clone();
	}

	//the selected day in the given SimpleDateFormat pattern, for example "MM/dd/yyyy"
	public String toString(String pattern) {
		return new SimpleDateFormat(pattern).format(selectedDay.getTime());
	}
}
