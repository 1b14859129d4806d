/*
 * Holds one calendar day, as year, month and day numbers, together with a color int to mark it
 * with. The Date and Calendar constructors fill the month from Calendar.MONTH, which counts from
 * zero, while the int constructor and the setters store whatever numbers they are given.
 */
package com.zalrafen.widgets;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CalendarDayMarker {
	private int _day;
	private int _month;
	private int _year;
	
	private int _color;
	
	public CalendarDayMarker( int year, int monthNumber, int dayNumber, int color ) {
		this.init( year, monthNumber, dayNumber, color );
	}
	
	public CalendarDayMarker( Date markerDate, int color )
	{
		// getInstance uses the default time zone, which decides which day the Date falls on.
		Calendar c = GregorianCalendar.getInstance();
		c.setTime( markerDate );
		
		init( c.get( Calendar.YEAR )
			, c.get( Calendar.MONTH )
			, c.get( Calendar.DAY_OF_MONTH )
			, color	);
	}
	
	public CalendarDayMarker(Calendar markerDate, int color )
	{		
		init( markerDate.get( Calendar.YEAR )
			, markerDate.get( Calendar.MONTH )
			, markerDate.get( Calendar.DAY_OF_MONTH )
			, color	);
	}
	
	/**
	 * Stores the values unchecked, so out-of-range days or months stay as given.
	 */
	private void init( int year, int monthNumber, int dayNumber, int color)
	{
		_year = year;
		_month = monthNumber;
		_day = dayNumber;
		_color = color;
	}
	
	public void setYear( int year ) { _year = year; }
	public int getYear() { return _year; }
	
	public void setMonth( int monthNumber ) { _month = monthNumber; }
	public int getMonth() { return _month; }
	
	public void setDay( int dayNumber) { _day = dayNumber; }
	public int getDay() { return _day; }
	
	public void setColor( int color ) { _color = color; }
	public int getColor() { return _color; }
}
