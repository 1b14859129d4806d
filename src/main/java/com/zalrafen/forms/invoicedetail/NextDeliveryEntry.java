/*
 * Edits the request for one delivery day of an invoice line and saves it to the riempod table.
 * setScreen reads the date, key fields and current quantity from the extras, and bindData shows
 * them. Checking No Delivery forces the quantity to 0 and locks the field. OK or Enter in the
 * quantity field calls saveRequest, which validates the quantity and then inserts or updates a row
 * keyed by rdCount, invoice, line, week, date and duid before returning RESULT_OK. Cancel returns
 * 3, which NextDelivery also treats as a reason to close.
 */
package com.zalrafen.forms.invoicedetail;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.classes.ZalrafenMenuItem;
import com.zalrafen.operations.Helper;
import com.zalrafen.operations.InvoiceDetailOperations;
import com.zalrafen.parents.ZalrafenForm;
import com.zalrafen.parents.ZalrafenMenu;
import com.zalrafen.widgets.ZalrafenEditText;

/**
 * NextDeliveryEntry activity is the screen where the user books a delivery.
 */
public class NextDeliveryEntry extends ZalrafenForm {

	private String Invoice;
	private String Date;
	private int Line;
	private String RequestDate;
	private int duid;
	private int week;
	private int quantity;
	private boolean noDelivery;

	private TextView lblRequestDate;
	private ZalrafenEditText txtRequestQty;
	private CheckBox chkNoDelivery;

	@Override
	protected void startEventHandlers() {
		// handle checking and unchecking the check box as well as return key press
		// while focus is the request quantity control
		if (chkNoDelivery != null) {
			chkNoDelivery.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean checked) {
					if (checked) {
						// Unchecking re-enables the field but leaves it at 0, so the earlier
						// quantity must be typed again.
						txtRequestQty.setText("0");
						txtRequestQty.setEnabled(false);
						// hide the keyboard
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(txtRequestQty.getWindowToken(), 0);
					} else {
						txtRequestQty.setEnabled(true);
					}
				}
			});
		}

		if (txtRequestQty != null) {
			// handle save
			txtRequestQty.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if ((v == txtRequestQty) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
						// act once per press: consume the key-up without saving again
						if (event.getAction() != KeyEvent.ACTION_DOWN) {
							return true;
						}
						// hide the keyboard
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(txtRequestQty.getWindowToken(), 0);
						// return to caller
						saveRequest();
						return true;
					} else {
						return false;
					}
				}
			});
		}
	}

	@Override
	protected void setScreen() {
		Bundle extras = getIntent().getExtras();
		Invoice = extras.getString("Invoice");
		Date = extras.getString("Date");
		Line = extras.getInt("Line", 0);
		RequestDate = extras.getString("RequestDate");
		duid = extras.getInt("Duid", 0);
		week = extras.getInt("Week", 0);
		quantity = extras.getInt("Qty", 0);
		noDelivery = extras.getBoolean("NoDel", false);

		// Unlike NextDelivery, no system options object is passed when setting up the frame.
		InvoiceDetailOperations.setFrame(this, adb, null, Invoice, Date, Line, R.layout.nextdelivery_entry);
	}

	@Override
	protected void initializeControls() {
		lblRequestDate = findViewById(R.id.lblRequestDate);
		txtRequestQty = findViewById(R.id.txtRequestQty);
		chkNoDelivery = findViewById(R.id.chkNoDelivery);
	}

	@Override
	protected void bindData() {
		if(lblRequestDate != null)
			lblRequestDate.setText(Helper.sqlDateToString(RequestDate, "EEEE, M/d/yyyy"));
		if(txtRequestQty != null)
			txtRequestQty.setText(Integer.toString(quantity));
		if(chkNoDelivery != null)
			chkNoDelivery.setChecked(noDelivery);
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
		if (Item.Text.equals("OK")) {
			saveRequest();
		} else {
			// 3 means cancelled
			setResult(3);
			// NextDelivery also finishes on result 3, so Cancel here closes both screens.
			finish();
		}
		super.onMenuItemSelected(Item);
	}

	// doubles single quotes so a value can be placed inside an SQL string literal
	private static String sqlEscape(String s) {
		// For example, O'Neil becomes O''Neil; a null value stays null.
		return s == null ? null : s.replace("'", "''");
	}

	private void saveRequest() {
		int c;

		if (chkNoDelivery.isChecked()) {
			c = 0;
		} else {
			try {
				// Text that does not parse, such as an empty field or 12a, is rejected with focus
				// returned to the field. Zero is allowed, but negatives are caught below.
				c = Integer.parseInt(txtRequestQty.getText().toString());
			} catch (Exception e) {
				Helper.showAlert(this, "Zalrafen Mobile", "Invalid quantity");
				txtRequestQty.requestFocus();
				return;
			}
			if (c < 0) {
				Helper.showAlert(this, "Zalrafen Mobile", "Invalid quantity");
				txtRequestQty.requestFocus();
				return;
			}
		}

		// The current rdCount is part of the row key, so counts and inserts look only at rows with
		// that value.
		int ct = adb.getRDCount();
		int cnt = adb.getInt("SELECT Count(*) FROM riempod " +
				"WHERE rdCount=" + Integer.toString(ct) +
				" AND ef_invoice='" + sqlEscape(Invoice) + "'" +
				" AND ef_line=" + Integer.toString(Line) +
				" AND ef_week=" + Integer.toString(week) +
				" AND ef_date='" + sqlEscape(RequestDate) + "'" +
				" AND ef_duid=" + Integer.toString(duid) +
				";");

		// A new row is written only when there is something to record: a nonzero quantity or No
		// Delivery. With no row, a quantity of 0 and the box unchecked, nothing is written, but
		// the screen still closes with RESULT_OK.
		if (cnt == 0 && (c != 0 || chkNoDelivery.isChecked())) {
			adb.execSQL("INSERT INTO riempod(rdCount, ef_invoice, ef_line, ef_week, ef_date, ef_req, ef_NoDel, ef_duid) " +
					"VALUES(" +
					Integer.toString(ct) + ", " +
					"'" + sqlEscape(Invoice) + "', " +
					Integer.toString(Line) + ", " +
					Integer.toString(week) + ", " +
					"'" + sqlEscape(RequestDate) + "', " +
					(chkNoDelivery.isChecked() ? "0" : Integer.toString(c)) + ", " +
					(chkNoDelivery.isChecked() ? "1" : "0") + ", " +
					Integer.toString(duid) +
					");"
			);
		} else {
			// An existing row is always updated, including to a quantity of 0 with No Delivery
			// cleared.
			if (cnt > 0) {
				adb.execSQL("UPDATE riempod SET " +
					"ef_req=" + (chkNoDelivery.isChecked() ? "0" : Integer.toString(c)) + ", " +
					"ef_NoDel=" + (chkNoDelivery.isChecked() ? "1" : "0") + " " +
					"WHERE rdCount=" + Integer.toString(ct) +
					" AND ef_invoice='" + sqlEscape(Invoice) + "'" +
					" AND ef_line=" + Integer.toString(Line) +
					" AND ef_week=" + Integer.toString(week) +
					" AND ef_date='" + sqlEscape(RequestDate) +"'" +
					" AND ef_duid=" + Integer.toString(duid) +
					";"
				);
			}
		}
		setResult(RESULT_OK);
	    finish();
	}
}
