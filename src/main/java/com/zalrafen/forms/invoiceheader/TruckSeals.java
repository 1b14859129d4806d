/*
 * Lets the user enter or change the two truck seal numbers for an invoice and returns them to the
 * calling screen. setScreen reads the invoice number and date from the extras and builds the
 * layout. bindData loads the stored seals from the rainvhhd row matching both values and shows
 * them in the two fields. OK returns the field texts under ToCustSeal and ToPlantSeal with
 * RESULT_OK, and Cancel returns RESULT_CANCELED with no data.
 */
package com.zalrafen.forms.invoiceheader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zalrafen.R;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.operations.InvoiceOperations;
import com.zalrafen.parents.ZalrafenForm;

public class TruckSeals extends ZalrafenForm {
	private String lsInvoice;
	private String lsDate;

	/**
	 * Header row for this invoice and date; it stays unset if the query throws.
	 */
	private Bundle rainvhhd;// Data bound to controls

	private Button cmdOk;
	private Button cmdCancel;

	private EditText txtToCustSeal;
	private EditText txtToPlantSeal;

	private SystemOptions so;

	@Override
	protected void setScreen() {
		lsInvoice = getIntent().getExtras().getString("Invoice");
		lsDate = getIntent().getExtras().getString("Date");

		InvoiceOperations.setFrame(this, adb, so, lsInvoice, lsDate, R.layout.truckseals);
	}

	@Override
	protected void initializeControls() {
		cmdOk = (Button) findViewById(R.id.cmdSealsOk);
		cmdCancel = (Button) findViewById(R.id.cmdSealsCancel);

		txtToCustSeal = (EditText) findViewById(R.id.txtToCustSeal);
		txtToPlantSeal = (EditText) findViewById(R.id.txtToPlantSeal);
	}

	@Override
	protected void startEventHandlers() {
		cmdOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doOkClick();
			}
		});

		cmdCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doCancelClick();
			}
		});
	}

	@Override
	protected void bindData() {
		getInvoiceHeaderBundle();
		so = adb.getSystemOptions();

		txtToCustSeal.setText(rainvhhd.getString("hh_ToCustSeal"));
		txtToPlantSeal.setText(rainvhhd.getString("hh_ToPlantSeal"));
	}

	private void getInvoiceHeaderBundle() {
		adb.open();

		try {
			// Values are written into the SQL text, so each one passes through escapeSql. The
			// invoice number is trimmed to match TRIM(hh_invoice), and the date is compared
			// exactly as stored.
			String sql = "SELECT " +
					"hh_ToCustSeal, " +
					"hh_ToPlantSeal, " +
					"hh_healthcare " +
					" FROM rainvhhd " +
					" WHERE TRIM(hh_invoice)='" + escapeSql(lsInvoice.trim()) + "' AND hh_date='" + escapeSql(lsDate) + "';";

			rainvhhd = adb.getRecord(sql);

		} catch (Exception e) {
			Log.v("TruckSeals.java", "Failed to retrieve invoice info: " + e.getMessage());
		}
	}

	// Doubles single quotes so a value can be placed inside an SQL string literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	private void doOkClick() {
		Intent ret = new Intent();
		// Field text is returned as typed, or empty if left blank; SignaturePrompt reads these
		// keys under TRUCK_SEALS_REQUEST.
		ret.putExtra("ToCustSeal", txtToCustSeal.getText().toString());
		ret.putExtra("ToPlantSeal", txtToPlantSeal.getText().toString());

		setResult(Activity.RESULT_OK, ret);
		finish();
	}

	private void doCancelClick() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
}
