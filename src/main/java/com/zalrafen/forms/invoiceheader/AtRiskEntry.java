/*
 * Lets the user set or clear the at-risk code and as-of date on the invoice header rows of one
 * customer id (the "cuid" extra). bindData reads the stored at-risk fields and the code list,
 * fills the spinner with a blank first entry followed by "code - desc" items, and preselects the
 * stored code. The calendar shows today, or the stored as-of date when the at-risk flag is "1". OK
 * writes the flag, code, description and dates back to rainvhhd for that cuid and returns
 * RESULT_OK; Cancel returns RESULT_CANCELED without writing.
 */
package com.zalrafen.forms.invoiceheader;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.zalrafen.R;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.operations.Helper;
import com.zalrafen.parents.ZalrafenForm;
import com.zalrafen.widgets.CalendarView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AtRiskEntry extends ZalrafenForm {
	
	private SystemOptions so;
	private Spinner spCode;
	private CalendarView dpRedate;
	private Button btnOk, btnCancel;
	/**
	 * Parallel to the spinner items: index 0 is the blank entry and index r+1 holds rows[r], so a
	 * spinner position indexes this array directly.
	 */
	private Bundle[] atRiskCodes;

	private Bundle rainvhhd;
	private String lsInvoice, lsInvoiceDate;
	private int cuid;
	private boolean firstrun = true;
	
	@Override
	protected void setScreen() {
		setContentView(R.layout.atriskentry);
		Bundle bundle = this.getIntent().getExtras();
		// cuid is the hh_cuid key for both the read in bindData and the update in doOkClick, so
		// bindData depends on it being set here first.
		cuid = bundle.getInt("cuid");
	}

	@Override
	protected void initializeControls() {
		spCode = (Spinner)findViewById(R.id.sar_cboCode);
		btnOk = (Button)findViewById(R.id.sar_cmdOK);
		btnCancel=(Button)findViewById(R.id.sar_cmdCancel);
		dpRedate=(CalendarView)findViewById(R.id.sar_dp_date);
	}

	@Override
	protected void startEventHandlers() {
		btnOk.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doOkClick();
			}
		});
		
		btnCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doCancelClick();
			}
		});
	}

	@Override
	protected void bindData() {
		so = adb.getSystemOptions();
		rainvhhd=adb.getRecord("SELECT cu_at_risk,cu_atrisk_code,cu_atrisk_dte,cu_as_of_date,cu_atrisk_desc FROM rainvhhd "+
				"WHERE hh_cuid = "+Integer.toString(cuid));
		
		if (spCode != null) {
			Bundle[] rows = adb.getRecords(
				" SELECT trim(csa_code) AS csa_code, trim(csa_desc) AS csa_desc " + 
				" FROM sncsatrisk ORDER BY csa_code ");
			
			// One slot more than the query rows, for the blank entry at position 0; with no rows
			// the array holds only that entry and the spinner gets no adapter.
			atRiskCodes = new Bundle[rows.length+1];
			atRiskCodes[0] = new Bundle();
			atRiskCodes[0].putString("code","");
			atRiskCodes[0].putString("desc","");
			
			int i = 0;

			if (rows.length > 0) {
				String[] codes = new String[rows.length+1];
				
				codes[0] = "";
				
				for (int r=0;r < rows.length;r++) {
					codes[r+1] = rows[r].getString("csa_code") + " - " + rows[r].getString("csa_desc");
					
					atRiskCodes[r+1] = new Bundle();
					atRiskCodes[r+1].putString("code",rows[r].getString("csa_code"));
					atRiskCodes[r+1].putString("desc",rows[r].getString("csa_desc"));
				}
				
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.spinner_entry_left_medium,codes);
				adapter.setDropDownViewResource(R.layout.spinner_entry_left_medium);
				spCode.setAdapter(adapter);
				
				// The search starts at 1 so the blank entry is never matched; i stays 0 when the
				// stored code matches none, e.g. stored "B" with codes "A" and "C" selects the
				// blank entry.
				for (int j=1;j<atRiskCodes.length;j++) {
					if (atRiskCodes[j].getString("code").trim().equals(rainvhhd.getString("cu_atrisk_code").trim())) {
						i = j;
						
						break;
					}
				}
				
				spCode.setSelection(i);
			}
		}
		
		if (dpRedate != null) {
			// Calendar.MONTH is zero-based, hence +1 (March gives 2, passed as 3); arguments go
			// month, day, year.
			dpRedate.setSelectedDate(Calendar.getInstance().get(Calendar.MONTH)+1, Calendar.getInstance().get(Calendar.DAY_OF_MONTH), Calendar.getInstance().get(Calendar.YEAR));
		}
		
		// The stored as-of date replaces today only when the flag is "1"; it is converted from its
		// SQL form to readable text and then parsed into a date.
		if (rainvhhd.getString("cu_at_risk").equals("1")) {
			dpRedate.setSelectedDate(Helper.ParseDate(Helper.sqlDateToReadableDate(rainvhhd.getString("cu_as_of_date"))));
		}
	}
	
	private void doOkClick() {
		String lsDateToUse="";
		String lsDateToUpdate="";
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
		// getSelectedItemPosition gives -1 when nothing is selected; max with 0 falls back to the
		// blank entry so the array index stays valid.
		int item = Math.max(0, spCode.getSelectedItemPosition());
		
		// The as-of date comes from the calendar, while lsDateToUpdate records today in yyyy-MM-dd
		// as the date of this change.
		lsDateToUse=Helper.formatDate(dpRedate.getSelectedDay(), 2);
		lsDateToUpdate=sdf.format(new Date());
		
		// Index 0 holds the same "" literal put at bindData, so choosing the blank entry writes
		// 1/1/1900 for both dates.
		if (atRiskCodes[item].getString("code")=="") {
		    lsDateToUse="1/1/1900";
			lsDateToUpdate="1/1/1900";
		}
		
		ContentValues cv = new ContentValues();
		// The flag is false for the blank first entry and true for a chosen code.
		cv.put("cu_at_risk",atRiskCodes[item].getString("code") != "");
		cv.put("cu_atrisk_code", atRiskCodes[item].getString("code"));
		cv.put("cu_atrisk_desc", atRiskCodes[item].getString("desc"));
		cv.put("cu_as_of_date", lsDateToUse);
		cv.put("cu_atrisk_dte", lsDateToUpdate);

		// Every header row with this hh_cuid receives the same values.
		adb.update("rainvhhd", cv, "hh_cuid=?", new String[] {
			Integer.toString(cuid)
		});
		
		// RESULT_OK tells the caller that the header was updated; Cancel gives RESULT_CANCELED.
		setResult(RESULT_OK);
		finish();
	}
	
	private void doCancelClick() {
		setResult(RESULT_CANCELED);
		finish();
	}
}
