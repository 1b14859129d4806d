/*
 * Lets the user pick a transaction code for an active URI request on one invoice detail line, then
 * either confirm it directly or go on to choose garments. setScreen copies the launch extras into
 * fields and builds the shared frame, and bindData fills the code spinner and preselects the
 * configured active code. OK returns RESULT_OK with a message and the line number. Next looks up
 * matching garments and opens GarmentTrans, and a RESULT_OK from that screen is passed back the
 * same way. Cancel, Back (after a Yes) and an empty garment list all return RESULT_CANCELED with a
 * message.
 */
package com.zalrafen.forms.invoicedetail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.operations.Helper;
import com.zalrafen.operations.InvoiceDetailOperations;
import com.zalrafen.parents.ZalrafenForm;
import com.zalrafen.widgets.ZalrafenEditText;

import java.util.Arrays;

public class ActiveURI extends ZalrafenForm implements View.OnClickListener{

	/**
	 * Filled from the launch extras in setScreen and sent on unchanged to GarmentTrans by the Next
	 * button.
	 */
	private String 			Invoice, Date, SKU, SizeA, SizeB, Empl, Duid, newA, newB, newSKU;
	private int Line, ItemID, rdCount, Cuid;
	private SystemOptions so;
	private Button cmdCancel, cmdOK, cmdNext;
	private TextView lblTrans, lblCurrentInv, lblQty, lblNewSKU, lblNewSize;
	private Spinner cboTrans, cboNewSize, cboNewSKU;
	private ZalrafenEditText txtQty;
	/**
	 * Request code that onActivityResult uses to recognise the result coming back from
	 * GarmentTrans.
	 */
	private final int REQUEST_GARMENTS = 1;

	/**
	 * Holds the text sent back to the caller in the "Message" extra.
	 */
	private String msg = "";

	@Override
	protected void setScreen() {
		so		= adb.getSystemOptions();
		// getExtras returns null when the intent has no extras, so the launching intent must carry
		// them or the reads below throw.
		Bundle b = getIntent().getExtras();

		Invoice = b.getString("Invoice");
		Date 	= b.getString("Date");
		Line 	= b.getInt("Line");
		SKU		= b.getString("SKU");
		SizeA	= b.getString("SizeA");
		SizeB	= b.getString("SizeB");
		Empl    = b.getString("Empl");
		ItemID 	= b.getInt("ItemID");
		Duid 	= b.getString("Duid");
		Cuid	= b.getInt("Cuid");
		rdCount = b.getInt("rdCount");

		InvoiceDetailOperations.setFrame(
				this, 
				adb, 
				so, 
				Invoice, 
				Date, 
				Line, 
				R.layout.sizechange,
				true,
				true);

	}

	@Override
	protected void initializeControls() {
		cboNewSize	    = (Spinner) findViewById(R.id.cboNewSize);
		cboTrans		= (Spinner) findViewById(R.id.cboTrans);
		cmdOK 			= (Button) 	findViewById(R.id.cmdOK);
		cmdCancel 		= (Button) 	findViewById(R.id.cmdCancel);
		cmdNext 		= (Button) 	findViewById(R.id.cmdNext);
		txtQty 			= (ZalrafenEditText) 	findViewById(R.id.txtQty);
		lblQty 			= (TextView)  	findViewById(R.id.lblQty);
		cboNewSKU		= (Spinner) findViewById(R.id.cboNewSKU);
		lblNewSKU 		= (TextView)  	findViewById(R.id.lblNewSKUEx);
	}

	@Override
	protected void startEventHandlers() {
		if (cmdOK != null)
			cmdOK.setOnClickListener(this);

		if (cmdCancel != null)
			cmdCancel.setOnClickListener(this);

		if (cmdNext != null)
			cmdNext.setOnClickListener(this);
	}

	@Override
	protected void bindData() {
		String cd;
		Bundle[] b; 
		int i, n;
		String[] activeT, allT;
		
		// Hides the quantity, new-SKU and new-size controls of the sizechange layout, leaving only
		// the transaction spinner; each check skips a view the layout lacks.
		if (txtQty != null)
			txtQty.setVisibility(View.GONE);

		if (lblQty != null)
			lblQty.setVisibility(View.GONE);

		if (lblNewSKU != null)
			lblNewSKU.setVisibility(View.GONE);

		if (cboNewSKU != null)
			cboNewSKU.setVisibility(View.GONE);

		if (lblNewSize != null)
			lblNewSize.setVisibility(View.GONE);

		if (cboNewSize != null)
			cboNewSize.setVisibility(View.GONE);

		if (cboTrans != null){

			cd    = so.rt_activeURI_trans.trim();

			// Entries are built as the code padded by Helper.padRight to width 3, then " - ", then
			// the description, in the same format as allT so the two lists can be compared as
			// strings.
			b 	  = adb.getRecords("SELECT tc_code, tc_desc FROM ipctrncd WHERE TRIM(tc_code)='" + sqlLiteral(cd.trim()) + "';");
			n     = b.length;
			activeT = new String[n];
			for (i=0; i<b.length; i++)
				activeT[i] = Helper.padRight(b[i].getString("tc_code").trim(),3) + " - " + b[i].getString("tc_desc").trim();

			// Only billable codes of type D, RC or AL are offered in the spinner.
			b 	  = adb.getRecords("SELECT tc_code, tc_desc FROM ipctrncd WHERE tc_bill_ur=1 AND TRIM(tc_type) IN ('D', 'RC', 'AL');");
			n     = b.length;
			allT = new String[n];
			for (i=0; i<b.length; i++)
				allT[i] = Helper.padRight(b[i].getString("tc_code").trim(),3) + " - " + b[i].getString("tc_desc").trim();

			ArrayAdapter<String> transCodes = new ArrayAdapter<String>(
					this, 
					R.layout.spinner_entry_left_small,
					allT);

			transCodes.setDropDownViewResource(R.layout.spinner_entry_left_medium);
			cboTrans.setAdapter(transCodes);

			// Preselect the configured active URI transaction code
			if (activeT.length != 0 && allT.length != 0){
				// Only the first configured match is used, and it must equal a spinner entry
				// exactly; when it is not in the billable list, the spinner keeps its default
				// selection.
				n = Arrays.asList(allT).indexOf(activeT[0]);
				if (n >= 0)
					cboTrans.setSelection(n);
			}
		}
	}

	@Override
	public void onClick(View view) {

		switch(view.getId()){

		// Confirms without choosing garments; the result carries the message and Line but not the
		// chosen code.
		case R.id.cmdOK:

			if (!validScreen())
				return;

			this.hideSoftKeyboard();

			msg = "Active URI Request Created";

			Intent i = new Intent();
			i.putExtra("Message", msg);
			i.putExtra("Line" , Line);
			this.setResult(RESULT_OK, i);
			this.finish();

			break;

		case R.id.cmdCancel:

			msg = "Active URI Request Canceled";

			i = new Intent();
			i.putExtra("Message", msg);
			this.setResult(RESULT_CANCELED, i);

			this.finish();

			break;

		case R.id.cmdNext:

			if (!validScreen())
				return;

			Bundle[] g = fetchGarms();

			// With no matching garments the screen closes as canceled instead of opening an empty
			// garment screen.
			if(g.length == 0) {
				exitCancel();
				return;
			}

			i = new Intent(this, GarmentTrans.class);
			i.putExtra("Invoice", 	Invoice);
			i.putExtra("Date", 		Date);                                    
			i.putExtra("Line", 		Line); 
			i.putExtra("Cuid", 		Cuid);
			i.putExtra("Duid", 		Duid);
			i.putExtra("Empl", 		Empl);
			i.putExtra("SKU", 		SKU);
			i.putExtra("SizeA", 	SizeA);
			i.putExtra("SizeB", 	SizeB);		
			i.putExtra("ItemID", 	ItemID);
			// Sends only the code part of the selected entry, as returned by getTC, and flags
			// GarmentTrans as running for an active URI request.
			i.putExtra("TransCode", getTC());
			i.putExtra("ActiveURI", true);

			startActivityForResult(i, REQUEST_GARMENTS);


			break;		

		}
	}
	
	private void exitCancel(){
		Intent i = new Intent();
		i.putExtra("Message", "No garments assigned for this item.");
		setResult(RESULT_CANCELED, i);
		finish();
	}

	@Override
	protected boolean handleOnBackPressed(){
		AlertDialog.Builder adlgCancel = new AlertDialog.Builder(this);
		adlgCancel.setTitle("Zalrafen Mobile");
		adlgCancel.setMessage("Do you wish to cancel this request?");

		adlgCancel.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {				
				msg = "No active URI request(s) created.";

				Intent i = new Intent();
				i.putExtra("Message", msg);
				setResult(RESULT_CANCELED, i);

				finish();
			}
		});

		adlgCancel.setNegativeButton("No", null);
		adlgCancel.show();

		return true;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_GARMENTS)
		{
			// Any other result from GarmentTrans leaves this screen open so the user can change
			// the code or try again; the garment screen's extras are not forwarded, and a new
			// result is built instead.
			if (resultCode == RESULT_OK) 
			{
				Bundle extras = data.getExtras();
				msg = "Active URI Request(s) Created";

				Intent e = new Intent();
				e.putExtra("Message", msg);
				e.putExtra("Line" , Line);
				this.setResult(RESULT_OK, e);
				this.finish();
			}
		}
	}

	/**
	 * A selection counts as valid when getTC yields a non-blank code; otherwise the user is
	 * alerted and focus moves to the spinner.
	 */
	private boolean validScreen(){
		String s = getTC();

		if (s != null && !s.trim().equals(""))
			return true;

		Helper.showAlert(this, "Zalrafen Mobile", "Please select a transaction code");
		cboTrans.requestFocus();

		return false;		
	}

	/**
	 * Splits the selected entry on "-" and keeps the first piece, so "RC  - description" gives
	 * "RC"; an empty selection or any exception gives "".
	 */
	private String getTC(){
		String cd = "";
		String s = "";

		try{
			s = (String) cboTrans.getSelectedItem();

			if (s == null)
				return cd;

			String[] x = s.split("-");
			cd = x[0].trim();
		}catch (Exception e){}
		return cd;
	}

	private Bundle[] fetchGarms(){
		Bundle[] b;
		String s;

		// Selects garments for this customer, employee, SKU group, both sizes and item, comparing
		// trimmed text, with a constant Checked column of 0, ordered by garment and then by status
		// date.
		s = " SELECT CAST(0 as INTEGER) as Checked, TRIM(is_garment),TRIM(is_stat_dt),TRIM(is_proc_st), TRIM(is_dt_insv)  FROM garmis  WHERE is_cuid=" + Cuid + 
				" AND TRIM(is_empl)='" + sqlLiteral(Empl.trim()) + "' AND TRIM(is_skugrup)='" + sqlLiteral(SKU.trim()) + "' AND TRIM(is_size_a)='" + sqlLiteral(SizeA.trim()) +
				"' AND TRIM(is_size_b)='" + sqlLiteral(SizeB.trim()) + "' AND is_ItemID="+ ItemID + "  ORDER BY is_garment, is_stat_dt ";
		b = adb.getRecords(s);
		return b;
	}

	/**
	 * Doubles single quotes so a value can sit inside a quoted SQL literal, for example O'Neil
	 * becomes O''Neil; null stays null.
	 */
	private static String sqlLiteral(String s){
		return s == null ? null : s.replace("'", "''");
	}

	public void hideSoftKeyboard() {
		if(getCurrentFocus()!=null) {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

	public void showSoftKeyboard(View view) {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Focus is requested first because the input method shows the keyboard for the focused
		// view.
		view.requestFocus();
		inputMethodManager.showSoftInput(view, 0);
	}
}
