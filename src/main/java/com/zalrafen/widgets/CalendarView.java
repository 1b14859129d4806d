package com.zalrafen.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Month grid date picker: a title with previous/next month arrows over seven columns, Sunday
 * first. Tapping a day of the shown month selects it and raises OnSelectedDayChanged; the
 * setSelectedDate overloads select a day without raising it and show that day's month.
 */
public class CalendarView extends LinearLayout implements View.OnClickListener {
	private static final int SELECTED_COLOR = 0xFF1E5AA8;
	private static final String[] DAY_LETTERS = { "S", "M", "T", "W", "T", "F", "S" };

	private TextView tvPrevious;
	private TextView tvTitle;
	private TextView tvNext;
	private final TextView[] dayCells = new TextView[42];
	private ColorStateList defaultTextColors;

	/**
	 * Always at midnight. The shown month is kept apart, on day 1, so browsing months leaves the
	 * selection alone.
	 */
	private Calendar selectedDay;
	private Calendar shownMonth;
	private List<CalendarDayMarker> markers = new ArrayList<CalendarDayMarker>();
	private OnSelectedDayChangedListener selectedDayChangedListener = null;

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);

		//title row
		LinearLayout header = new LinearLayout(context);
		tvPrevious = newCell(context, header, "<");
		tvTitle = newCell(context, header, "");
		tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
		((LinearLayout.LayoutParams) tvTitle.getLayoutParams()).weight = 5;
		tvNext = newCell(context, header, ">");
		tvPrevious.setOnClickListener(this);
		tvNext.setOnClickListener(this);
		addView(header, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

		LinearLayout letters = new LinearLayout(context);
		for (String letter : DAY_LETTERS) {
			newCell(context, letters, letter);
		}
		addView(letters, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

		//six weeks cover any month
		for (int week = 0; week < 6; week++) {
			LinearLayout row = new LinearLayout(context);
			for (int dow = 0; dow < 7; dow++) {
				TextView cell = newCell(context, row, "");
				cell.setOnClickListener(this);
				dayCells[week * 7 + dow] = cell;
			}
			addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		}
		defaultTextColors = dayCells[0].getTextColors();

		setSelectedDate(Calendar.getInstance());
	}

	//region Public Methods
	public interface OnSelectedDayChangedListener {
		void onSelectedDayChanged(CalendarView sender);
	}

	public void setOnSelectedDayChangedListener(OnSelectedDayChangedListener listener) {
		selectedDayChangedListener = listener;
	}

	/**
	 * A new copy at midnight on each call, so callers may change it freely.
	 */
	public Calendar getSelectedDay() {
		return (Calendar) selectedDay.clone();
	}

	public CalendarWrapper getCalendar() {
		return new CalendarWrapper(selectedDay);
	}

	//only the date part is taken; the time of day is dropped
	public void setSelectedDate(Calendar date) {
		selectedDay = new GregorianCalendar(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		shownMonth = new GregorianCalendar(date.get(Calendar.YEAR), date.get(Calendar.MONTH), 1);
		refresh();
	}

	/**
	 * Takes SQL yyyy-MM-dd (anything after the date is ignored) when the text has a '-', otherwise
	 * MM/dd/yyyy, where single digits such as 1/1/1900 also parse. Text that does not parse leaves
	 * the selection as it was.
	 */
	public void setSelectedDate(String date) {
		SimpleDateFormat format = new SimpleDateFormat(date.contains("-") ? "yyyy-MM-dd" : "MM/dd/yyyy");
		Calendar c = Calendar.getInstance();
		try {
			c.setTime(format.parse(date.trim()));
		}
		catch (ParseException ex) {
			return;
		}
		setSelectedDate(c);
	}

	//month is 1-based (January is 1)
	public void setSelectedDate(int month, int day, int year) {
		setSelectedDate(new GregorianCalendar(year, month - 1, day));
	}

	/**
	 * Days with a marker are painted in the marker's colour; the selected day keeps the selection
	 * colour. Markers are matched on Calendar.MONTH, which is zero-based, as the Date and Calendar
	 * constructors of CalendarDayMarker store it, so markers built from ints need a zero-based
	 * month too. A null list clears the markers.
	 */
	public void setMarkers(List<CalendarDayMarker> markers) {
		this.markers = (markers == null) ? new ArrayList<CalendarDayMarker>() : markers;
		refresh();
	}
	//endregion

	@Override
	public void onClick(View v) {
		if (v == tvPrevious || v == tvNext) {
			shownMonth.add(Calendar.MONTH, (v == tvPrevious) ? -1 : 1);
			refresh();
			return;
		}

		// Cells outside the shown month have no day in their tag.
		Integer day = (Integer) v.getTag();
		if (day == null)
			return;

		selectedDay = new GregorianCalendar(shownMonth.get(Calendar.YEAR), shownMonth.get(Calendar.MONTH), day);
		refresh();
		if (selectedDayChangedListener != null) {
			selectedDayChangedListener.onSelectedDayChanged(this);
		}
	}

	//region Private Methods
	private TextView newCell(Context context, LinearLayout row, String text) {
		TextView cell = new TextView(context);
		cell.setGravity(Gravity.CENTER);
		cell.setText(text);
		row.addView(cell, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		return cell;
	}

	private void refresh() {
		int year = shownMonth.get(Calendar.YEAR);
		int month = shownMonth.get(Calendar.MONTH);
		tvTitle.setText(new SimpleDateFormat("MMMM yyyy").format(shownMonth.getTime()));

		int offset = shownMonth.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		int daysInMonth = shownMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
		boolean selectedMonth = selectedDay.get(Calendar.YEAR) == year && selectedDay.get(Calendar.MONTH) == month;

		for (int i = 0; i < dayCells.length; i++) {
			TextView cell = dayCells[i];
			int day = i - offset + 1;
			cell.setTextColor(defaultTextColors);
			cell.setBackgroundColor(Color.TRANSPARENT);
			if (day < 1 || day > daysInMonth) {
				cell.setText("");
				cell.setTag(null);
				continue;
			}

			cell.setText(Integer.toString(day));
			cell.setTag(day);
			if (selectedMonth && selectedDay.get(Calendar.DAY_OF_MONTH) == day) {
				cell.setBackgroundColor(SELECTED_COLOR);
				cell.setTextColor(Color.WHITE);
			}
			else {
				for (CalendarDayMarker marker : markers) {
					if (marker.getYear() == year && marker.getMonth() == month && marker.getDay() == day) {
						cell.setBackgroundColor(marker.getColor());
					}
				}
			}
		}
	}
	//endregion
}
