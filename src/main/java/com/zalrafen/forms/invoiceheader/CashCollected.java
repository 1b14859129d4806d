/*
 * Collects a cash amount and check number for one invoice and hands them back to the caller in the
 * result intent ("CheckNo" and "Cash") rather than writing them itself. bindData loads the header
 * row by trimmed invoice number, prefills the cash field from the passed invoice total or 0.00
 * according to system options, then from any stored collected amount, and hides the check panel
 * when cu_nochk is set. Depending on pay type and options it may accept straight away through
 * doOkClick, finishing before the user enters anything. Invalid amounts show an alert and keep the
 * screen open.
 */
package com.zalrafen.forms.invoiceheader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.zalrafen.R;
import com.zalrafen.classes.ZalrafenDecimal;
import com.zalrafen.classes.Enumerations;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.operations.InvoiceOperations;
import com.zalrafen.parents.ZalrafenForm;

public class CashCollected extends ZalrafenForm {

	/**
	 * lsTotal is the "InvoiceTotal" extra with "$" removed and serves as the default cash text.
	 */
	private String lsInvoice, lsDate, lsTotal;
	private Bundle rainvhhd;
	private SystemOptions so;
	
	private Button btnOk, btnCancel;
	private EditText etCheck, etCash;
	private RelativeLayout checkPanel;

	@Override
	protected void setScreen() {
		lsInvoice = getIntent().getExtras().getString("Invoice");
		lsDate = getIntent().getExtras().getString("Date");		
		InvoiceOperations.setFrame(this, adb, so, lsInvoice, lsDate, R.layout.cashcollected);
	}

	@Override
	protected void initializeControls() {
		checkPanel = (RelativeLayout) this.findViewById(R.id.cc_panel_check);
		btnOk = (Button) findViewById(R.id.cc_btn_ok);
		btnCancel = (Button) findViewById(R.id.cc_btn_cancel);
		etCheck = (EditText) findViewById(R.id.cc_et_check);
		etCash = (EditText) findViewById(R.id.cc_et_cash);
		
		lsTotal = getIntent().getExtras().getString("InvoiceTotal");
		// Stripping "$" lets the text be parsed as a number later, e.g. "$12.50" becomes "12.50".
		lsTotal = lsTotal.replace("$", "");
		
	}

	@Override
	protected void startEventHandlers() {
		btnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				doOkClick();
			}
		});
		
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				doCancelClick();
			}
		});
	}

	@Override
	protected void bindData() {
		// The header bundle and system options are loaded before setInvoiceTotal and
		// showOrHideCheckPanel, which read both.
		rainvhhd = getInvoiceHeaderBundle();
		so = adb.getSystemOptions();
		
		setInvoiceTotal();
		showOrHideCheckPanel();
		
		// If invoice is C and NOT sigCOD: accept right away unless COD
		if (rainvhhd.getString("hh_paytype").trim().toUpperCase().equals("C") && !so.rt_CODsig) {
			// Calling doOkClick here finishes with the prefilled cash, which is the full total for
			// pay type C, without user input.
			if (!so.rt_cod) {
				doOkClick();
			}
		} else {
			// If the invoice has a redate
			if (rainvhhd.getBoolean("hh_redate")) {
				// Acts only for the Morgan customer, or when the redate-signature option is on and
				// the invoice is pay type C with non-blank initials; with rt_roa and pay type L
				// the user is asked first, otherwise doEnterCashNo runs directly.
				if (so.cust == Enumerations.CustList.Morgan || (so.rt_redateSig && 
						(rainvhhd.getString("hh_paytype").trim().toUpperCase().equals("C") && 
								!rainvhhd.getString("hh_initials").trim().equals("")))) {
					if (so.rt_roa && rainvhhd.getString("hh_paytype").trim().toUpperCase().equals("L")) {
						new AlertDialog.Builder(this).setMessage("Enter cash collected?").setPositiveButton("Yes", dialogClickListener)
						.setNegativeButton("No", dialogClickListener).show();
					} else {
						doEnterCashNo();
					}
				}
			}
		}
	}
	
	private void showOrHideCheckPanel() {
		// When cu_nochk is true the check-number panel is hidden.
		if (rainvhhd.getBoolean("cu_nochk")) {
			checkPanel.setVisibility(RelativeLayout.GONE);
		} else {
			checkPanel.setVisibility(RelativeLayout.VISIBLE);
		}
	}

	/**
	 * Queries by trimmed invoice number after opening the database, turns the integer flags into
	 * booleans (0 is false, any other value true), and returns null when the query throws or finds
	 * no row; the cursor is closed on both row-count branches.
	 */
	private Bundle getInvoiceHeaderBundle() {
		
		Bundle bundle = new Bundle();
		Cursor cursor;
		
		adb.open();
		
		try {
			cursor = adb.rawQuery("SELECT hh_name, hh_paytype, cu_nochk, cashCollected, checkNumber, hh_timestamp, hh_redate, hh_initials " +
					" FROM rainvhhd " +
					" WHERE TRIM(hh_invoice)=?", 
					new String[] {lsInvoice.trim()});
		} catch (Exception ex) {
			Log.v("CashCollected.java", "Failed to retrieve invoice info: " + ex.getMessage());
			
			return null;
		}
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();

			bundle.putString("hh_name", cursor.getString(0));
			bundle.putString("hh_paytype", cursor.getString(1));
			bundle.putBoolean("cu_nochk", cursor.getInt(2)==0 ? false : true);
			bundle.putString("cashCollected", cursor.getString(3));
			bundle.putString("checkNumber", cursor.getString(4));
			bundle.putString("hh_timestamp", cursor.getString(5));
			bundle.putBoolean("hh_redate", cursor.getInt(6)==0 ? false : true);
			bundle.putString("hh_initials", cursor.getString(7));
			
			cursor.close();
			
			return bundle;
		} else {
			cursor.close();
			return null;
		}
	}
	
	private void setInvoiceTotal() {
		// Pay type C always defaults to the full total; other pay types use the total only when
		// rt_defaultToInvAmtForCHG is set, else 0.00.
		if (rainvhhd.getString("hh_paytype").trim().toUpperCase().equals("C")) {
			etCash.setText(lsTotal);
		} else {
			if (so.rt_defaultToInvAmtForCHG) {
				etCash.setText(lsTotal);
			} else {
				etCash.setText("0.00");
			}
		}
		
		// A stored collected amount replaces the default only when hh_timestamp differs from the
		// literal compared here.
		if (rainvhhd.getString("cashCollected") != null) {
			if (!rainvhhd.getString("hh_timestamp").equals("1900-01-01")){
				etCash.setText(rainvhhd.getString("cashCollected"));
			}
		}
		if (rainvhhd.getString("checkNumber") != null) {
			etCheck.setText(rainvhhd.getString("checkNumber"));
		}
	}
	
	private void doOkClick(){
		try {
			// Parsing is used as validation: on failure the alert's OK button refocuses and
			// selects the cash text, and the method returns with the activity still open.
			new ZalrafenDecimal(etCash.getText().toString());
		} catch (Exception e) {
			AlertDialog alert = new AlertDialog.Builder(this).create();
			alert.setTitle("Zalrafen Mobile");
			alert.setMessage("Invalid cash amount");
			alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						etCash.requestFocus();
						etCash.selectAll();
					}
				});
			alert.show();
			return;
		}
		
		ZalrafenDecimal amount = new ZalrafenDecimal(etCash.getText().toString());
		// The Morgan customer must confirm a nonzero amount; choosing No leaves the screen open,
		// while every other case returns the result at once.
		if (so.cust == Enumerations.CustList.Morgan && !amount.equals(0)) {
			new AlertDialog.Builder(this).setMessage("Are you sure you would like to enter " + amount.toString("$#0.00") + " for cash collected?")
    		.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
        		@Override
        		public void onClick(DialogInterface dialog, int which) {
            		Intent returnIntent = new Intent();
            		returnIntent.putExtra("CheckNo", etCheck.getText().toString());
            		returnIntent.putExtra("Cash", Double.parseDouble(etCash.getText().toString()));
            		
            		setResult(RESULT_OK, returnIntent);
            		
            		finish();
        		}       
		    }).setNegativeButton("No", null).show();   
			
			return;
		} else {
			Intent returnIntent = new Intent();
            returnIntent.putExtra("CheckNo", etCheck.getText().toString());
            returnIntent.putExtra("Cash", Double.parseDouble(etCash.getText().toString()));
            
            setResult(RESULT_OK, returnIntent);
            
            finish();
		}
	}
	
	private void doCancelClick(){
		setResult(RESULT_CANCELED);
		
		finish();
	}
	
    private void doEnterCashNo() {
        // Confirms automatically unless the invoice is pay type C and rt_cod is set together.
        if (!(rainvhhd.getString("hh_paytype").trim().toUpperCase().equals("C") && so.rt_cod)) {
            doOkClick();
        }
    }
    
    private void doEnterCashYes() {
    	
    }
	
    /**
     * Shared by the Yes and No buttons of the "Enter cash collected?" prompt, routing on which
     * button was pressed.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
    	@Override
    	public void onClick(DialogInterface dialog, int which) {
    		switch (which){
    		case DialogInterface.BUTTON_POSITIVE:
    			doEnterCashYes();
    			break;
    		case DialogInterface.BUTTON_NEGATIVE:
    			doEnterCashNo();
    			break;
    		}
    	}
    };
}
