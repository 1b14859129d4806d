/*
 * Walks the user through a sequence of date prompts for an invoice line on one calendar and
 * returns the chosen dates to the caller. setScreen reads the extras and picks the first screen:
 * transaction only when tc_future is set, otherwise holdout. From holdout, OK always moves to soil
 * pull, and on to due only when onARA2T is set. Each OK runs validScreen, stores the picked date,
 * then either rebinds for the next screen or calls closeScreen. bindData works out each screen's
 * default from the system options and from dates stored on earlier screens, so those screens must
 * be confirmed in order.
 */
package com.zalrafen.forms.invoicedetail;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.classes.ZalrafenMenuItem;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.operations.Helper;
import com.zalrafen.parents.ZalrafenForm;
import com.zalrafen.parents.ZalrafenMenu;
import com.zalrafen.widgets.CalendarView;

import java.util.Calendar;

public class LineDatePrompts extends ZalrafenForm {

	private final static int SCREEN_HOLDOUT = 0;
	private final static int SCREEN_SOILPULL = 1;
	private final static int SCREEN_DUE = 2;
	private final static int SCREEN_TRANSACTION = 3;

	/**
	 * Holds one of the SCREEN_ constants; bindData, the OK handler, back handling and validScreen
	 * all branch on it.
	 */
	private int CurrentScreen;
	private String Date;
	private boolean tc_future;
	private String ei_holdout;
	/**
	 * Passed back unchanged in the result so the caller can tell which of its requests opened this
	 * screen.
	 */
	private int CallFrom;
	private Calendar InvoiceDate;

	private SystemOptions so;

	/**
	 * Each stored date stays null until its screen's OK is accepted. A null value makes bindData
	 * build a default, and a stored value is shown again when Back returns to that screen.
	 */
	private String HoldoutDate = null;
	private String SoilPullDate = null;
	private String DueDate = null;
	private String TransactionDate = null;
	private boolean NoHoldout = false;
	private boolean NoDue = false;

	private CheckBox chkNone;
	private CalendarView cvDate;
	private TextView lblTitle;

	@Override
	protected void startEventHandlers() {
	}

	@Override
	protected void setScreen() {
		Bundle b = this.getIntent().getExtras();
		tc_future = b.getBoolean("tc_future");
		Date = b.getString("Date");
		ei_holdout = b.getString("ei_holdout");
		CallFrom = b.getInt("CallFrom");
		// Parsed once and used as the lower bound for holdout and as the base for the soil pull
		// and due arithmetic. For that reason it is cloned, not changed, where an offset is added.
		InvoiceDate = Helper.ParseDate(Date);

		so = adb.getSystemOptions();

		if (tc_future) {
			CurrentScreen = SCREEN_TRANSACTION;
		} else {
			CurrentScreen = SCREEN_HOLDOUT;
		}

		setContentView(R.layout.linedateprompts);
	}

	@Override
	protected void initializeControls() {
		chkNone = findViewById(R.id.chkNone);
		cvDate = findViewById(R.id.cvDate);
		lblTitle = findViewById(R.id.lblTitle);
	}

	@Override
	protected void bindData() {
		String d;

		switch (CurrentScreen) {
		case SCREEN_HOLDOUT:
			lblTitle.setText("Holdout Date");
			if (HoldoutDate == null) {
				if (so.onARA2T) {
					// A cf_HoldoutDays of -1 means the default is no holdout, so the None box
					// starts checked on the invoice date. Any other value offsets the invoice date
					// by that many days.
					if (so.cf_HoldoutDays == -1) {
						d = Date;
						chkNone.setChecked(true);
					} else {
						d = Helper.dateAdd(Date, Calendar.DAY_OF_MONTH, so.cf_HoldoutDays);
						chkNone.setChecked(false);
					}
				} else {
					// Without onARA2T, the holdout date passed in by the caller is used, falling
					// back to the invoice date when it is empty.
					if (Helper.EmptyDate(ei_holdout)) {
						d = Date;
					} else {
						d = ei_holdout;
					}
				}
			} else {
				d = HoldoutDate;
				chkNone.setChecked(NoHoldout);
			}
			if (so.onARA2T) {
				chkNone.setVisibility(View.VISIBLE);
			} else {
				chkNone.setVisibility(View.GONE);
			}
			break;
		case SCREEN_SOILPULL:
			lblTitle.setText("Soil Pull Date");
			if (SoilPullDate == null) {
				if (so.onARA2T) {
					if (NoHoldout) {
						d = Helper.dateAdd(Date, Calendar.DAY_OF_MONTH, so.cf_SoilPullDays);
					} else {
						// Otherwise cf_SoilPullDays is added to the gap from the invoice date to
						// holdout less cf_HoldoutDays, so a later holdout pushes the soil pull
						// default later.
						Calendar c = Helper.ParseDate(HoldoutDate);
						c.add(Calendar.DAY_OF_MONTH, -so.cf_HoldoutDays);
						long days = Helper.daysBetween(InvoiceDate, c);
						// For example, with invoice 3/1, holdout 3/20 and cf_HoldoutDays 14, c
						// becomes 3/6 and days is 5. With cf_SoilPullDays 3, the default is 3/1
						// plus 8 days, which is 3/9.
						d = Helper.dateAdd(Date, Calendar.DAY_OF_MONTH, (int) (days + so.cf_SoilPullDays));
					}
				} else {
					// Without onARA2T, soil pull defaults to the holdout date, which validScreen
					// accepts as the latest allowed day.
					d = HoldoutDate;
				}
			} else {
				d = SoilPullDate;
			}
			chkNone.setVisibility(View.GONE);
			break;
		case SCREEN_DUE:
			lblTitle.setText("Due Date");
			// A cf_DueDays of -1 means the default is no due date. Otherwise the due default moves
			// by the same number of days that the chosen soil pull differs from its expected date.
			if (so.cf_DueDays == -1) {
				d = Date;
				chkNone.setVisibility(View.VISIBLE);
				chkNone.setChecked(true);
			} else {
				chkNone.setVisibility(View.VISIBLE);
				chkNone.setChecked(false);

				Calendar cSoilPull = Helper.ParseDate(SoilPullDate);
				Calendar cExpected = (Calendar) InvoiceDate.clone();
				cExpected.add(Calendar.DAY_OF_MONTH, so.cf_SoilPullDays);

				long days = Helper.daysBetween(cExpected, cSoilPull);
				// For example, with invoice 3/1 and cf_SoilPullDays 5, the expected soil pull is
				// 3/6. A chosen soil pull of 3/8 gives days 2, and with cf_DueDays 10 the due
				// default is 3/13.
				d = Helper.dateAdd(Date, Calendar.DAY_OF_MONTH, (int) (days + so.cf_DueDays));
			}
			break;
		case SCREEN_TRANSACTION:
			lblTitle.setText("Transaction Date");
			d = Date;
			chkNone.setVisibility(View.GONE);
			break;
		default:
			// Only reached if CurrentScreen holds none of the four screen constants.
			d = "1/1/1900";
		}

		cvDate.setSelectedDate(d);
	}

	@Override
	protected void onPrepareZalrafenMenu(ZalrafenMenu Menu) {
		super.onPrepareZalrafenMenu(Menu);
		Menu.clearItems();
		Menu.addItem("OK");
	}

	@Override
	protected void onMenuItemSelected(ZalrafenMenuItem Item) {
		super.onMenuItemSelected(Item);

		if (Item.Text.equals("OK")) {
			if (validScreen()) {
				switch (CurrentScreen) {
				case SCREEN_HOLDOUT:
					if (so.onARA20 && chkNone.isChecked()) {
						// A fixed 1900-01-01 stands for no holdout, and NoHoldout records the
						// choice separately for the later screens.
						HoldoutDate = "1900-01-01";
						NoHoldout = true;
					} else {
						HoldoutDate = Helper.formatDate(cvDate.getSelectedDay(), 2);
						NoHoldout = false;
					}
					CurrentScreen = SCREEN_SOILPULL;
					bindData();
					break;
				case SCREEN_SOILPULL:
					SoilPullDate = Helper.formatDate(cvDate.getSelectedDay(), 2);
					if (so.onARA2T) {
						CurrentScreen = SCREEN_DUE;
						bindData();
					} else {
						closeScreen();
					}
					break;
				case SCREEN_DUE:
					if (chkNone.isChecked()) {
						DueDate = "1900-01-01";
						NoDue = true;
					} else {
						DueDate = Helper.formatDate(cvDate.getSelectedDay(), 2);
						NoDue = false;
					}
					closeScreen();
					break;
				case SCREEN_TRANSACTION:
					TransactionDate = Helper.formatDate(cvDate.getSelectedDay(), 2);
					closeScreen();
					break;
				}
			}
			// Returns after handling OK, so no other item text is handled here.
			return;
		}
	}

	@Override
	protected boolean handleOnBackPressed() {
		// Back steps one screen toward holdout. Returning false on the first or transaction screen
		// leaves back handling to ZalrafenForm.
		switch (CurrentScreen) {
		case SCREEN_SOILPULL:
			CurrentScreen = SCREEN_HOLDOUT;
			bindData();
			return true;
		case SCREEN_DUE:
			CurrentScreen = SCREEN_SOILPULL;
			bindData();
			return true;
		}
		return false;
	}

	private boolean validScreen() {
		Calendar c = cvDate.getSelectedDay();
		switch (CurrentScreen) {
		case SCREEN_HOLDOUT:
			// When None is checked under onARA2T, no holdout date is chosen, so the invoice-date
			// check is skipped.
			if (so.onARA2T && chkNone.isChecked()) {
				;
			} else {
				if (InvoiceDate.after(c)) {
					Helper.showAlert(this, "Zalrafen Mobile", "Selected date is prior to original invoice date");
					// On each failed check the calendar is reset to the violated bound, so a
					// second OK would pass that check.
					cvDate.setSelectedDate(InvoiceDate);
					return false;
				}
			}
			break;
		case SCREEN_SOILPULL:
			// Soil pull may not fall after the holdout; this check runs only when the holdout date
			// is non-empty.
			if (!Helper.EmptyDate(HoldoutDate)) {
				if (c.after(Helper.ParseDate(HoldoutDate))) {
					Helper.showAlert(this, "Zalrafen Mobile", "Soil pull date cannot be greater than the holdout date");
					cvDate.setSelectedDate(HoldoutDate);
					return false;
				}
			}
			break;
		case SCREEN_DUE:			
			// The holdout and the due date cannot both be None.
			if(NoHoldout && chkNone.isChecked()) {
				Helper.showAlert(this, "Zalrafen Mobile", "A holdout date or a due date must be entered");
				return false;
			} else if (!chkNone.isChecked()) {
				Calendar cSoilPull = Helper.ParseDate(SoilPullDate);
				if (cSoilPull.after(c)) {
					Helper.showAlert(this, "Zalrafen Mobile", "Due date cannot be before the soil pull date");
					cvDate.setSelectedDate(SoilPullDate);
					return false;
				}
			}
			break;
		}
		return true;
	}

	private void closeScreen() {
		// Dates from screens never confirmed are returned as null, for example the holdout, soil
		// pull and due dates on the transaction-only path.
		Intent returnIntent = new Intent();
		returnIntent.putExtra("HoldoutDate", HoldoutDate);
		returnIntent.putExtra("NoHoldout", NoHoldout);
		returnIntent.putExtra("SoilPullDate", SoilPullDate);
		returnIntent.putExtra("DueDate", DueDate);
		returnIntent.putExtra("NoDue", NoDue);
		returnIntent.putExtra("TransactionDate", TransactionDate);
		returnIntent.putExtra("CallFrom", CallFrom);

		setResult(RESULT_OK, returnIntent);
		finish();
	}

}
