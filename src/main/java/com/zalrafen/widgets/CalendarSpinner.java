/*
 * A compound view that shows a date string with an expander icon; tapping either opens a
 * PopupWindow holding a CalendarView. The text is shown in an editable EditText or a clickable
 * TextView, chosen by the allow-text-edit flag. The current date lives as a string in date, while
 * the getters parse the EditText, which setDate keeps equal to the TextView. A day picked in the
 * popup is written back as MM/dd/yyyy and forwarded to the OnDateChangedListener. CalendarPopup
 * sizes the window from the view's width and places it below or above the view to keep it on
 * screen.
 */
package com.zalrafen.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.operations.Helper;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class CalendarSpinner extends TableLayout implements View.OnClickListener {
	private ImageView ivCalendarSpinner;
	private EditText etCalendarSpinner;
	private TextView tvCalendarSpinner;
	private Context context;
	/**
	 * Built by initTextWatcher with empty callbacks.
	 */
	private TextWatcher dateTextWatcher = null;
	private boolean _allowTextEdit = false;
	/**
	 * Empty means no date yet, and setDate then fills in the current date.
	 */
	private String date = "";

	public CalendarSpinner(final Context context ) {
		super( context );
		this.init(context);
	}
	
	public CalendarSpinner(final Context context, final AttributeSet attrs) {
		super(context,attrs);
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CalendarSpinner);
		// Index 0 of the CalendarSpinner styleable is read as the allow-text-edit flag and must
		// keep that position in the attribute order.
		_allowTextEdit = a.getBoolean(0, false);
		a.recycle();
		
		this.init(context);
	}
	/**
	 * Created on the first click and reused for every later one.
	 */
	private CalendarPopup popup;

	private void init(final Context context) {
		this.context = context;
		// The inflated layout is attached to this view, and the views found below must exist
		// before setDate and refreshTextEditable touch them.
		View v=LayoutInflater.from(context).inflate(R.layout.calendarspinner, this, true);
		etCalendarSpinner = (EditText) v.findViewById(R.id.etCalendarSpinner);
		tvCalendarSpinner = (TextView) v.findViewById(R.id.tvCalendarSpinner);
		ivCalendarSpinner = (ImageView) v.findViewById(R.id.ivCalendarSpinner);
		
		//do init here, constructor will be called from xml on runtime
		setDate(); //set default date
		refreshTextEditable();
		
		ivCalendarSpinner.setOnClickListener(this);
		tvCalendarSpinner.setOnClickListener(this);
	}
	
	//set the stored date, kept in mm/dd/yyyy pattern
	public void setSelectedDate(Calendar selectedDate) {
		// Android DateFormat pattern, so month and day are zero-padded to two digits.
		date = DateFormat.format("MM/dd/yyyy",  selectedDate).toString();
	}
	
	/**
	 * Stores the string in date, which setDate later copies into both text fields.
	 */
	public void setSelectedDate(String selectedDate) {
		//here i assume the sqlformat if the string '-'
		boolean sqlFormat = selectedDate.contains("-");
		// Any dash selects the SQL path; for example "2-digit" text with a dash goes through
		// Helper.sqlDateToReadableDate, and a slash-only string is stored unchanged.
		this.setSelectedDate(selectedDate, sqlFormat);
	}
	
	public void setSelectedDate(String selectedDate, boolean sqlFormat) {
		if(sqlFormat) {
			//sql is yyyy-MM-dd, we need to convert to mm/dd/yyyy
			date = Helper.sqlDateToReadableDate(selectedDate);
		}
		else {
			date = selectedDate;
		}
	}
	
	public void setSelectedDate(int year, int monthOfYear, int dayOfMonth) {
		// Joins the numbers with '/' in year, month, day order with no zero padding, and the month
		// is stored as passed.
		date = Integer.toString(year) + "/" + Integer.toString(monthOfYear) + "/" + Integer.toString(dayOfMonth);
	}
	
	//set the textbox date here. string date pattern should be mm/dd/yyyy
	private void setDate() {
		// Compares with ==, so it matches the literal "" that date starts with.
		if(date == "")
			date = Helper.getDateTime("MM/dd/yyyy");
		
		// Both fields are written, so the hidden EditText stays in step with the visible TextView
		// and the getters can read it.
		if(etCalendarSpinner != null)
			etCalendarSpinner.setText(date);
		if(tvCalendarSpinner != null)
			tvCalendarSpinner.setText(date);
	}
	
	//get the selected date in calendar format
	public Calendar getSelectedDateCalendar() {
		// getInstance starts at the current time, so text that fails to parse returns now.
		Calendar c = GregorianCalendar.getInstance();
		try {
			//mm/dd/yyyy
			String[] dateArray = etCalendarSpinner.getText().toString().split("/");
			
			// The text is split on '/' as month, day, year; fewer than three parts or a non-number
			// falls to the empty catch.
			int year = Integer.parseInt(dateArray[2]);
			int month = Integer.parseInt(dateArray[0]);
			int day = Integer.parseInt(dateArray[1]);
			
			// Calendar months are zero-based
			c.set(year, month - 1, day);
		}
		catch(Exception ex) {
			
		}
		return c;
	}
	
	//get the selected date in default format mm/dd/yyyy
	public String getSelectedDateString() {
		return etCalendarSpinner.getText().toString();
	}
	
	public String getSelectedDateString(boolean sqlFormat) {
		if(sqlFormat) {
			// Goes through getSelectedDateCalendar, so unparseable text yields the current date in
			// yyyy-MM-dd form.
			return getSelectedDateString("yyyy-MM-dd");
		}
		else {
			return etCalendarSpinner.getText().toString();
		}
	}
	
	//get the selected date in custom format
	public String getSelectedDateString(String Format) {
		Calendar c = getSelectedDateCalendar();
		// Uses Android DateFormat patterns, such as "yyyy-MM-dd".
		return DateFormat.format(Format,  c).toString();
	}
	
	private OnDateChangedListener dateChangedListener = null;
	public void setOnDateChangedListener(OnDateChangedListener onDateChangedListener) {
		this.dateChangedListener = onDateChangedListener;
	}
	public static abstract class OnDateChangedListener {
		/**
		 * Receives the CalendarWrapper produced by the popup's CalendarView.
		 */
		protected abstract void onDateChanged(CalendarWrapper calendar);
	}
	
	/**
	 * Switches which of the two text views is shown; the stored date is unchanged.
	 */
	public void setAllowTextEdit( boolean enableTextEdit ) {
		this._allowTextEdit = enableTextEdit;
		this.refreshTextEditable();
	}
	
	public boolean getAllowTextEdit() { 
		return _allowTextEdit;
	}
	
	private void refreshTextEditable() {
		if(_allowTextEdit) {
			etCalendarSpinner.setVisibility(View.VISIBLE);
			tvCalendarSpinner.setVisibility(View.GONE);
		}
		else {
			etCalendarSpinner.setVisibility(View.GONE);
			tvCalendarSpinner.setVisibility(View.VISIBLE);
		}
	}
    
	@Override
	public void onClick(View v) {
		// The listener below is attached only once, when the popup is first created.
		if(popup==null) {
			popup=new CalendarPopup(context, this);
			popup.setDatePopupListener(new DatePopupListener() {
				
				@Override
				protected void onDateChanged(CalendarWrapper calendar) {
					// The picked day is stored as MM/dd/yyyy, then setDate updates both text
					// fields before the outside listener runs.
					date = calendar.toString("MM/dd/yyyy");
					setDate();
					
					if(dateChangedListener != null) {
						dateChangedListener.onDateChanged(calendar);
					}
				}
				
				@Override
				protected void onPopupDismissed() {
					ivCalendarSpinner.setImageResource(R.drawable.expander_ic_minimized);
					// Clickability is restored in a posted runnable, so it changes only after the
					// current event has been handled.
					ivCalendarSpinner.post(new Runnable() {
						public void run() {
							ivCalendarSpinner.setClickable(true);
							tvCalendarSpinner.setClickable(true);
						}
					});
				}
			});
		}
		// Icon and text stop taking clicks while the popup is open; onPopupDismissed turns them
		// back on.
		ivCalendarSpinner.setImageResource(R.drawable.expander_ic_maximized);
		ivCalendarSpinner.setClickable(false);
		tvCalendarSpinner.setClickable(false);
		((InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
		popup.show();
	}
	
	private void initTextWatcher()
	{
		dateTextWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				
			}
			
			@Override
			public void afterTextChanged(Editable s) {

			}
		};
	}

	/**
	 * Owns the PopupWindow and a CalendarView inside it; window is non-null only while the popup
	 * is open.
	 */
	private class CalendarPopup implements PopupWindow.OnDismissListener {
		private CalendarSpinner dropDown;
		private Context context;
		private PopupWindow window;
		/**
		 * True while hide is dismissing the window, so onDismiss can tell its own call from other
		 * dismissals.
		 */
		private boolean hiding = false;
		public CalendarPopup( Context context, CalendarSpinner dropDown ) {
			this.context = context;
			this.dropDown = dropDown;
		}
		private CalendarView _calendar;
		private int top, left;
		private DatePopupListener popupListener = null;
		public void show() {
			// A second show while the window is open does nothing.
			if(window!=null)
				return;

			int width = dropDown.getWidth();
			// Height is kept at 90% of the width.
			int height = (int)Math.round(width * .90);

			//check for possible out of screen
			int statusBarHeight = statusBarHeight();
			int availableScreenHeight = availableScreenHeight() - statusBarHeight;
			int[] location = new int[2];
			dropDown.getLocationOnScreen(location);
			// Positions are taken without the status bar; for example a view at screen y 500 with
			// a bar of 32 gives top 468.
			top = location[1] - statusBarHeight;
			left = location[0];
			int topPosition = top + dropDown.getHeight();
			int bottomPosition = topPosition;

			// Shrinks width by 5% and resets height to 90% of it while the popup fits neither
			// below nor above the view; for example width 400 and height 360 become 380 and 342.
			while (bottomPosition + height > availableScreenHeight && top - height < 0){  //still out of screen, reduce size
				width = (int) Math.round(width * .95);
				height = (int) Math.round(width * .90);
			}

			// With a screen of 800, available height is 768; with top 468, view height 50 and
			// popup height 360, 518 plus 360 exceeds 768, so top becomes 468 - 360 + 32 = 140 and
			// the popup ends where the view begins.
			if (bottomPosition + height > availableScreenHeight){  //still out of screen, move up
				top = top - height + statusBarHeight;
			} else {  //no problem, back to original
				top = topPosition + statusBarHeight;
			}

			LayoutInflater layoutInflater
					= (LayoutInflater)context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View calendarPopup = layoutInflater.inflate(R.layout.calendarpopup, null);

			_calendar = (CalendarView)calendarPopup.findViewById(R.id.calendar_view);
			// The CalendarView starts on the day currently shown in the text.
			_calendar.setSelectedDate(dropDown.getSelectedDateString());
			_calendar.setOnSelectedDayChangedListener(new CalendarView.OnSelectedDayChangedListener() {
				
				@Override
				public void onSelectedDayChanged(CalendarView cal) {
					// The window is closed before the listener runs, so the listener sees the
					// popup already closed.
					CalendarPopup.this.hide();
					if(popupListener != null) {
						popupListener.onDateChanged(cal.getCalendar());
					}
				}
			});
			window = new PopupWindow(calendarPopup);
			window.setTouchable(true);
			// The popup takes no focus, so key input stays with the window underneath.
			window.setFocusable(false);
			window.setOutsideTouchable(true);
			window.setWidth(width);
			window.setHeight(height);
			window.setAnimationStyle(android.R.style.Animation);
			window.setInputMethodMode(PopupWindow.INPUT_METHOD_FROM_FOCUSABLE);
			// A background drawable is set along with outside touchability so outside touches
			// reach the interceptor below.
			window.setBackgroundDrawable(new BitmapDrawable());
			window.setOnDismissListener(this);
			window.setTouchInterceptor(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent me) {
					if(me.getAction() == MotionEvent.ACTION_OUTSIDE){
						CalendarPopup.this.hide(); //Hide on touch outside the dropdown
						return true;
					}
					return false;
				}
			});

			// The window is shown in a runnable posted to the view, after the current event has
			// been handled.
			dropDown.post(new Runnable(){

				@Override
				public void run() {
					window.showAtLocation(dropDown, Gravity.TOP | Gravity.LEFT, left, top);

				}
			});								
		}
		
		private int availableScreenHeight() {
			Display display = ((WindowManager)CalendarSpinner.this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			// Height of the default display in pixels.
			return display.getHeight();
		}

		private int statusBarHeight(){
			Display display = ((WindowManager)CalendarSpinner.this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			DisplayMetrics displayMetrics = new DisplayMetrics();
			display.getMetrics(displayMetrics);
			// The bar height is a fixed number per density bucket, and 0 for any density not
			// listed.
			int densityCode = displayMetrics.densityDpi;
			
			int statusBarHeight = 0;
			
			// fixed values per screen density
			switch (densityCode){
			case DisplayMetrics.DENSITY_LOW:
				statusBarHeight = 24;
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				statusBarHeight = 32;
				break;
			case DisplayMetrics.DENSITY_HIGH:
				statusBarHeight = 8;
				break;
			}
			
			return statusBarHeight;
		}
		
		/**
		 * Nulls window, so the next show builds a new window.
		 */
		public synchronized void hide() {
			if(window!=null){
				hiding = true;
				window.dismiss();
				window = null;
				hiding = false;
			}
		}
		
		@Override
		public void onDismiss() {
			// A dismissal not started by hide still goes through hide, so window is cleared.
			if(!hiding){
				hide();
			}
			
			// Runs for every dismissal, whether started by hide or not.
			if(popupListener != null) {
				popupListener.onPopupDismissed();
			}
		}
		
		public void setDatePopupListener(DatePopupListener popupListener) {
			this.popupListener = popupListener;
		}
		
	}
	
	/**
	 * Callbacks from CalendarPopup to CalendarSpinner: one for a picked day and one for every
	 * dismissal.
	 */
	public static abstract class DatePopupListener {
		protected abstract void onDateChanged(CalendarWrapper calendar);
		protected abstract void onPopupDismissed();
	}
}
