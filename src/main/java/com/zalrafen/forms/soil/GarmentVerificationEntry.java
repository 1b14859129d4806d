/*
 * Shows one invoice detail line for garment verification and lets the user record a verification
 * count with a reason code. The Intent extras Invoice, Date and Line identify the line. bindData
 * reads header and detail columns through a join of rainvhhd and rainvhdt, fills the labels, loads
 * the reason spinner from GarmentVerificationReason and seeds the count widget. saveCount writes
 * the count and chosen reason back to the same rainvhdt row, either from the OK button, which then
 * closes the form, or on back.
 */
package com.zalrafen.forms.soil;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.classes.Enumerations;
import com.zalrafen.classes.GarmentVerificationObject;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.parents.ZalrafenForm;

import java.util.ArrayList;

public class GarmentVerificationEntry extends ZalrafenForm {
	private SystemOptions systemOptions;
	
	private TextView	tvCustomer;
	private TextView	tvEmpl;
	private TextView	tvSKU;
	private TextView	tvSize;
	private TextView	tvInventory;
	private Spinner		cboReason;
	private CountEntry	countEntry;
	/**
	 * Reason codes in the same order as the spinner entries; saveCount maps the spinner position
	 * to a code through this list, so both are built together in bindData.
	 */
	private ArrayList<GarmentVerificationObject> GarmentVerificationReasons;
	
	/**
	 * Key of the rainvhdt row being edited, taken from the launching Intent; the select and the
	 * update both match on the trimmed invoice, the date and the line.
	 */
	private String invoice;
	private String invoiceDate;
	private int invoiceLine;
	
	private Button		btnOk;
	private Button		btnClear;

	
	@Override
	protected void setScreen() {
		setContentView(R.layout.garmentverificationentry);
	}

	
	@Override
	protected void initializeControls() {
		Bundle extras = getIntent().getExtras();
		invoice = extras.getString("Invoice");
		invoiceDate = extras.getString("Date");
		invoiceLine = extras.getInt("Line");
		
		// bindData depends on these options to choose the inventory column, so they must be loaded
		// before it runs.
		if (systemOptions == null) {
			systemOptions = adb.getSystemOptions();
		}
		
		tvCustomer = (TextView) findViewById(R.id.gve_tv_customer);
		tvEmpl = (TextView) findViewById(R.id.gve_tv_empl);
		tvSKU = (TextView) findViewById(R.id.gve_tv_sku);
		tvSize = (TextView) findViewById(R.id.gve_tv_size);
		tvInventory = (TextView) findViewById(R.id.gve_tv_inv);
		cboReason = (Spinner) findViewById(R.id.gve_cboReason);
		countEntry = (CountEntry) findViewById(R.id.gve_countentry);
		
		btnOk = (Button) findViewById(R.id.gve_btn_ok);
		btnClear = (Button) findViewById(R.id.gve_btn_clear);
	}

	
	@Override
	protected void startEventHandlers() {
		btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The form closes only when saveCount returns true.
				if (!saveCount()) {
					return;
				}
				finish();
			}
		});
		
		btnClear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clearCount();
			}
		});
	}

	
	@Override
	protected void bindData() {
		Bundle b;
		String sql;
		
		String lsInventory;
		boolean isEmployee;
		
		// For the Allen customer the shown inventory adds hd_special to hd_ras_qty and is aliased
		// back to hd_ras_qty, so the reading code stays the same; 10 and 2 show as Inventory: 12.
		if (systemOptions.cust == Enumerations.CustList.Allen) {
			lsInventory = "(hd_ras_qty + hd_special) AS hd_ras_qty";
		} else {
			lsInventory = "hd_ras_qty";
		}
		
		sql = "SELECT hh_name, hh_prt_lk, hd_empl, hd_locker, hd_sku, hd_size_a, hd_size_b, hd_desc, " + 
		lsInventory + ", hd_GarmentVerificationCount, hd_GarmentVerificationReasonCode " +
		"FROM rainvhhd INNER JOIN rainvhdt ON hh_invoice=hd_invoice AND hh_date=hd_date WHERE " +
		"TRIM(hd_invoice)=" + DatabaseUtils.sqlEscapeString(invoice.trim()) + " AND hd_date=" + DatabaseUtils.sqlEscapeString(String.valueOf(invoiceDate)) + " AND hd_line=" + Integer.toString(invoiceLine);
		b = adb.getRecord(sql);
		
		// handle the tag
		tvCustomer.setText(b.getString("hh_name").trim());
		// An hh_prt_lk of "1" shows the locker; any other value, null included, shows the employee
		// number.
		isEmployee = !"1".equals(b.getString("hh_prt_lk"));
		if (isEmployee) {
			tvEmpl.setText("Empl: " + b.getString("hd_empl").trim());
		} else {
			tvEmpl.setText("Locker: " + b.getString("hd_locker").trim());
		}
		tvSKU.setText(b.getString("hd_sku").trim() + " " + b.getString("hd_desc").trim());
		String size = b.getString("hd_size_a").trim() + " " + b.getString("hd_size_b").trim();
		// When both size parts are blank the joined string trims to empty and the label is hidden
		// rather than showing a bare Size: prefix.
		if (!size.trim().equals("")) {
			tvSize.setText("Size: " + size.trim());
		} else {
			tvSize.setVisibility(View.GONE);
		}
		tvInventory.setText("Inventory: " + b.getString("hd_ras_qty"));
		
		// An employee number of 0 changes the layout: with locker printing the label is hidden
		// when the locker is blank, otherwise each text moves up one slot, SKU into the employee
		// label and size into the SKU label.
		if (b.getString("hd_empl").trim().equals("0")) {
			if ("1".equals(b.getString("hh_prt_lk"))) {
				if (b.getString("hd_locker").trim().equals("")) {
					tvEmpl.setVisibility(View.GONE);
					
				} else {
					tvEmpl.setVisibility(View.VISIBLE);
				}
			} else {
				tvEmpl.setText(tvSKU.getText().toString().trim());
				tvSKU.setText(tvSize.getText().toString().trim());				
				if (tvSKU.getText().toString().trim().equals("Size:")) {
					tvSKU.setVisibility(View.GONE);
				}
			}
		}

		// bind garment verfication data
		if (cboReason != null) {
			GarmentVerificationReasons = new ArrayList<GarmentVerificationObject>();
			sql = "SELECT * FROM GarmentVerificationReason ORDER BY gv_code";
			Bundle[] cur = adb.getRecords(sql);
			ArrayList<String> listItems = new ArrayList<String>();
			int selected = 0;
			for (Bundle bundle : cur) {
				String code = bundle.getString("gv_code");
				String desc = bundle.getString("gv_desc");
				GarmentVerificationReasons.add(new GarmentVerificationObject(code, desc));
				// Preselects the reason stored on the line; with codes A, B, C and a stored B,
				// selected becomes 1. With no match position 0 stays selected, and a code listed
				// twice selects its last occurrence.
				if (b.getString("hd_GarmentVerificationReasonCode").equals(code)) {
					selected = GarmentVerificationReasons.size() - 1;
				}
				listItems.add(code + " - " + desc);
			}
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_entry_left_small, listItems);
			cboReason.setAdapter(adapter);
			cboReason.setSelection(selected);
		}
		// The stored count must parse as an integer; null or non-numeric text throws
		// NumberFormatException.
		countEntry.setCount(Integer.parseInt(b.getString("hd_GarmentVerificationCount")));
	}

	
	private boolean saveCount() {
		ContentValues values;
		
		adb.open();
		values = new ContentValues();
		
		values.put("hd_GarmentVerificationCount", countEntry.getCount());
		// A zero count clears the reason code; any other count stores the code at the spinner's
		// current position, which needs at least one reason in the list.
		if (countEntry.getCount() == 0) {
			values.put("hd_GarmentVerificationReasonCode", "");
			
		} else {
			values.put("hd_GarmentVerificationReasonCode", GarmentVerificationReasons.get(cboReason.getSelectedItemPosition()).getReasonCode());
		}
		// Updates by the same key as the select in bindData, with the trimmed invoice, date and
		// line passed as bound arguments.
		adb.update("rainvhdt", values, "TRIM(hd_invoice)=? AND hd_date=? AND hd_line=?", new String[]{invoice.trim(), invoiceDate, Integer.toString(invoiceLine)});

		return true;
	}

	
	/**
	 * Resets the count to zero and its step to 1; nothing is written until saveCount runs.
	 */
	private void clearCount() {
		if (countEntry != null) {
			countEntry.setCount(0);
			countEntry.setIncrement(1);
		}
	}
	
	
	@Override
	protected boolean handleOnBackPressed() {
		saveCount();
		return false;
	}
}
