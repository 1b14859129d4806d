/*
 * Lets the user pick the next delivery day for an invoice line, limited to the period after the
 * last invoice date and up to 28 days past it, and to the plant's delivery weekdays. setScreen
 * loads that period and the line's existing on-demand requests. bindData preselects the next
 * available date. Each calendar change reruns validDay and shows the quantity already requested
 * for a valid day. OK opens NextDeliveryEntry with that day's request, and this screen also closes
 * when the entry screen saves or cancels.
 */
package com.zalrafen.forms.invoicedetail;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.classes.ZalrafenMenuItem;
import com.zalrafen.classes.OnDemandRequests;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.operations.Helper;
import com.zalrafen.operations.InvoiceDetailOperations;
import com.zalrafen.parents.ZalrafenForm;
import com.zalrafen.parents.ZalrafenMenu;
import com.zalrafen.widgets.CalendarView;

import java.util.Calendar;

/**
 * The NextDelivery activity allows a user to book the next delivery for a line item on an invoice.
 */
public class NextDelivery extends ZalrafenForm implements CalendarView.OnSelectedDayChangedListener {

	private InvoiceDetailOperations detailOp;

	private String Invoice;
	private String Date;
	private int Line;

    private SystemOptions so;
    private OnDemandRequests requests;

    private Calendar lastInvoiceDate;
    /**
     * Inclusive upper bound: with a last invoice date of 3/1 this is 3/29, so 3/29 is accepted and
     * 3/30 is rejected.
     */
    private Calendar maxDate; // last day on which the user can schedule a next delivery

    private final int REQUEST_REQUEST = 1; // indicates Request activity

    private TextView txtNextDelivery;
    private TextView txtCurrent;
    private CalendarView cvDate;
    private TextView lblError;

    /**
	 * validPlantDays is an array of booleans of the current plant's delivery days
	 * from Monday to Sunday. Values are taken from the SystemOptions structure.
	 */
	private boolean[] validPlantDays; // valid delivery days

	@Override
	protected void startEventHandlers() {
		// listen for day changes on the calendar
		if (cvDate != null)
			cvDate.setOnSelectedDayChangedListener(this);
	}

	@Override
	protected void setScreen() {
		Bundle extras = getIntent().getExtras();
		Invoice = extras.getString("Invoice");
		Date = extras.getString("Date");
		Line = extras.getInt("Line", 0);

		so = adb.getSystemOptions();
		InvoiceDetailOperations.setFrame(this, adb, so, Invoice, Date, Line, R.layout.nextdelivery_date);
		detailOp = new InvoiceDetailOperations(adb);
		lastInvoiceDate = detailOp.getLastInvoiceDate(Invoice, Date);
		// Cloned so that adding 28 days does not shift lastInvoiceDate, which stays the exclusive
		// lower bound.
		maxDate = (Calendar)lastInvoiceDate.clone();
		maxDate.add(Calendar.DAY_OF_MONTH, 28);

		// Indexed by Helper.getDOW in validDay, so the order here must match that index, with
		// Monday first.
		validPlantDays = new boolean[]{so.cf_mondel, so.cf_tuedel, so.cf_weddel, so.cf_thudel, so.cf_fridel, so.cf_satdel, so.cf_sundel};
		requests = new OnDemandRequests(adb, Invoice, Date, Line);
	}

	@Override
	protected void initializeControls() {
		txtNextDelivery = findViewById(R.id.txtNextDelivery);
		txtCurrent = findViewById(R.id.txtCurrent);
		cvDate = findViewById(R.id.cvDate);
		lblError = findViewById(R.id.lblError);
	}

	@Override
	protected void bindData() {
		// A null result means no available day within four weeks. The calendar then falls back to
		// lastInvoiceDate, which validDay rejects, so the user must pick another day before OK is
		// accepted.
		Calendar d = detailOp.getNextAvailableDate(Invoice, Date, Line);
		if(txtNextDelivery != null) {
			if (d == null) {
				txtNextDelivery.setText("None in 4 weeks");
				d = lastInvoiceDate;
			} else {
				txtNextDelivery.setText(Helper.formatDate(d, 0));
			}
		}
		if(cvDate != null)
			cvDate.setSelectedDate(d);
		
		if(lblError != null)
			lblError.setVisibility(View.INVISIBLE);
	}

    /**
     * Returns an empty string when the selected day is valid, otherwise the first failing message.
     * The date range is checked first, then the plant weekday.
     */
    private String validDay() {
    	String err = "";
    	Calendar selectedDay = cvDate.getSelectedDay();
    	if (selectedDay.before(lastInvoiceDate) || selectedDay.equals(lastInvoiceDate))
			err = "Date must be after " + Helper.formatDate(lastInvoiceDate, 0);
		else if (selectedDay.after(maxDate))
			err = "Date must be no more than 4 weeks from " + Helper.formatDate(lastInvoiceDate, 0);
		else if(!validPlantDays[Helper.getDOW(selectedDay)])
			err = "Invalid delivery day";
    	return err;
	}

	@Override
	public void onSelectedDayChanged(CalendarView sender) {
		String err = validDay();
    	if(!err.equals("")) {
    		lblError.setText(err);
    		lblError.setVisibility(View.VISIBLE);
    		// An invalid day shows a quantity of 0 rather than any stored request.
    		txtCurrent.setText("0");
    	} else {
    		lblError.setVisibility(View.INVISIBLE);

    		String d = Helper.formatDate(cvDate.getSelectedDay(), 2);
    		// Requests are looked up by the same formatted date string that is passed to the entry
    		// screen as RequestDate.
    		OnDemandRequests.OnDemandRequest req = requests.getRequest(d);

    		if(req.noDelivery)
    			txtCurrent.setText("No Delivery");
    		else
        		txtCurrent.setText(Integer.toString(req.quantity));
    	}
	}

	/** create menu */
	@Override
	protected void onPrepareZalrafenMenu(ZalrafenMenu Menu) {
		Menu.clearItems();
		Menu.addItem("OK");
		Menu.addItem("Cancel");
		super.onPrepareZalrafenMenu(Menu);
	}

	// handle the onclick of OK and Cancel
	@Override
	protected void onMenuItemSelected(ZalrafenMenuItem Item) {
		Intent entryScreen;

		if (Item.Text.equals("OK")) {
			String err = validDay();
	    	if(!err.equals("")) {
				Helper.showAlert(this, "Zalrafen Mobile", err);
				// A rejected day returns before the ancestor sees the item.
				return;
			} else {
				String d = Helper.formatDate(cvDate.getSelectedDay(), 2);
				OnDemandRequests.OnDemandRequest req = requests.getRequest(d);

				entryScreen = new Intent(this, NextDeliveryEntry.class);
				entryScreen.putExtra("Invoice", Invoice);
				entryScreen.putExtra("Date", Date);
				entryScreen.putExtra("Line", Line);
				entryScreen.putExtra("RequestDate", d);
				entryScreen.putExtra("Duid", req.duid);
				entryScreen.putExtra("Week", req.week);
				entryScreen.putExtra("Qty", req.quantity);
				entryScreen.putExtra("NoDel", req.noDelivery);
				// The request's duid, week, quantity and no-delivery flag go to the entry screen,
				// which uses duid, week and date as part of the key of the row it saves.
				startActivityForResult(entryScreen, REQUEST_REQUEST);
			}
		} else {
			// Any item other than OK, here Cancel, closes the screen without setting a result.
			finish();
		}

		// allow the ancestor to try handling
		super.onMenuItemSelected(Item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// if this connects to a result from nextdelivery entry form
		if (requestCode == REQUEST_REQUEST && resultCode != RESULT_CANCELED) {
			// 3 is the cancel code that NextDeliveryEntry sets. Both it and RESULT_OK close this
			// screen too, while RESULT_CANCELED leaves the calendar open for another pick.
			if (resultCode == 3) {
				// entry screen cancelled
				finish();
			} else if (resultCode == RESULT_OK) {
				// new record or save
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
