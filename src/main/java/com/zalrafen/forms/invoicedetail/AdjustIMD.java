/*
 * Shows the current IMD quantity of an invoice line and lets the user enter a new one. OK checks
 * that the input is an integer and returns it as "NewIMD" with RESULT_OK, and Cancel returns
 * RESULT_CANCELED. No database write happens here; the caller applies the returned value.
 */
package com.zalrafen.forms.invoicedetail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.operations.Helper;
import com.zalrafen.operations.InvoiceDetailOperations;
import com.zalrafen.parents.ZalrafenForm;
import com.zalrafen.widgets.ZalrafenEditText;

public class AdjustIMD extends ZalrafenForm implements View.OnClickListener{

	private String Invoice, Date;
	private TextView txtCurrentIMD;
	private ZalrafenEditText txtNewIMD;
	private Button cmdOK, cmdCancel;
	private SystemOptions so;
	private int Line, currentIMD;

	@Override
	protected void setScreen() {
		Bundle b = getIntent().getExtras();

		Invoice = b.getString("Invoice");
		Date 	= b.getString("Date");
		Line 	= b.getInt("Line");
		// Bundle.getInt returns 0 when the "IMD" extra is missing, so both fields would then show
		// 0.
		currentIMD = b.getInt("IMD");

		InvoiceDetailOperations.setFrame(
				this, 
				adb, 
				so, 
				Invoice,
				Date,
				Line,
				R.layout.adjustimd);
	}

	@Override
	protected void initializeControls() {
		txtCurrentIMD 	= (TextView) findViewById(R.id.txtCurrentIMD);
		txtNewIMD		= (ZalrafenEditText) findViewById(R.id.txtNewIMD);
		cmdOK			= (Button) findViewById(R.id.cmdOK);
		cmdCancel		= (Button) findViewById(R.id.cmdCancel);
	}

	@Override
	protected void startEventHandlers() {
		if (cmdOK != null)
			cmdOK.setOnClickListener(this);
		
		if (cmdCancel != null)
			cmdCancel.setOnClickListener(this);
	}	
	
	@Override
	protected void bindData() {
		if (txtCurrentIMD != null)
			txtCurrentIMD.setText(Integer.toString(currentIMD));
		
		// Prefilling with the current value means pressing OK without editing returns it
		// unchanged.
		if (txtNewIMD != null)
			txtNewIMD.setText(Integer.toString(currentIMD));
	}

	@Override
	public void onClick(View v) {
		InputMethodManager imm;
		
		switch(v.getId()){
		case R.id.cmdCancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.cmdOK:
			int newImd = -1;
			String i = txtNewIMD.getText().toString().trim();
			
			// Blank input and input that is not an integer get separate alerts; Integer.parseInt
			// accepts a leading minus, so a negative value such as -5 passes.
			if (i.equals("")){
				Helper.showAlert(this, "Zalrafen Mobile", "Please enter an IMD quantity");
				txtNewIMD.requestFocus();
				return;
			}
			
			try{
				newImd = Integer.parseInt(i);
			}catch (Exception e){
				Helper.showAlert(this, "Zalrafen Mobile", "Please enter a valid IMD quantity");
				txtNewIMD.requestFocus();
				return;
			}
			
			imm=(InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden from the input field's window before the screen closes.
			imm.hideSoftInputFromWindow(txtNewIMD.getWindowToken(),0);
			
			Intent result = new Intent();
			// The caller reads the new quantity from the "NewIMD" extra.
			result.putExtra("NewIMD", newImd);
			setResult(RESULT_OK, result);
			finish();
		}
	}

}
