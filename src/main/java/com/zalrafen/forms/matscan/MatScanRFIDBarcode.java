/*
 * Records mat scans for one customer chosen in MatScan, which supplies the hh_name, rdCount and
 * cuid extras. Each Enter in the numeric field validates the trimmed input and inserts a MatScans
 * row holding the id, timestamp, cuid and rdCount. It then clears the field and shows a
 * confirmation with the scanned id, which BackgroundTimer blanks four seconds later. MatRFID is
 * kept in the "MatAssign" preferences on pause and on back, and is put back into the field when
 * the screen opens. Back cancels the timer and returns RESULT_OK, which makes MatScan reload its
 * scroll position.
 */
package com.zalrafen.forms.matscan;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.operations.Helper;
import com.zalrafen.parents.ZalrafenForm;

public class MatScanRFIDBarcode extends ZalrafenForm implements View.OnKeyListener, View.OnClickListener
{
	private TextView txtMatScan;
	private TextView txtBarcodeRFID;
	private EditText txtGID;
	private String MatRFID;
	private String cuName;
	private TextView txtName;
	private int PassCuid;
	private int rdCount;
	/**
	 * Holds only the most recent timer, so onPostExecute can tell whether it belongs to the latest
	 * scan.
	 */
	private BackgroundTimer TimerScan;
	
	@Override
	protected void setScreen() {
		setContentView(R.layout.matscan);		
	}

	@Override
	protected void initializeControls() 
	{
		this.txtMatScan = (TextView)this.findViewById(R.id.lblMessage);
		this.txtMatScan.setText(" ");
		this.txtBarcodeRFID = (TextView)this.findViewById(R.id.lblMatID);
		this.txtBarcodeRFID.setText(" ");
		this.txtGID = (EditText)this.findViewById(R.id.txtGID);
		this.txtGID.setRawInputType(InputType.TYPE_CLASS_NUMBER);			
		this.txtGID.setText("");
		this.loadPreferences();
		// Shows the value stored at the last pause or back press; after a successful scan this is
		// the scanned id.
		this.txtGID.setText(MatRFID);
		this.txtName = (TextView)this.findViewById(R.id.lblMessage2);
		// Reads the extras that MatScan's onItemClick puts on the intent.
		cuName = getIntent().getExtras().getString("hh_name");
        if(cuName == null)
        {
            cuName = " ";
        }
        // A blank name is shown as is, and any other name is shown trimmed.
        if(cuName.trim().equals(""))
        {
            this.txtName.setText(cuName);
        }
        else
        {
            this.txtName.setText(cuName.trim());
        }
        rdCount = getIntent().getExtras().getInt("rdCount");
        PassCuid = getIntent().getExtras().getInt("cuid");
	}

	@Override
	protected void bindData()
	{
		if(this.txtGID != null)
    	{
    		this.txtGID.requestFocus();
    	}	
	}

	@Override
	protected void startEventHandlers() {	
		this.txtGID.setOnKeyListener(this);
		this.txtGID.setOnClickListener(this);
	}

	@Override
	public void onClick(View v){
		switch (v.getId()) {
		case R.id.txtGID:		
			
			this.txtGID.selectAll();
            break;				
		}		
	
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if(v.getId() == R.id.txtGID && keyCode == KeyEvent.KEYCODE_ENTER)
		{
			String lsQuery;
			
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	        MatRFID = this.txtGID.getText().toString().trim();
	        if(MatRFID.equals(""))
	        {
	        	this.txtGID.requestFocus();
	        	// Returning false leaves the key event to the default handling.
	        	return false;
	        }
	        else if(MatRFID.length() > 24 || MatRFID.trim().length() == 0)
	        {
	        	Helper.showAlert(this,"Zalrafen Mobile", "Invalid RFID/Barcode Length");
	        	this.txtGID.requestFocus();
	        	return false;	        	
	        }
			try
        	{				
        		// The field is cleared before the insert so the next scan starts empty; the catch
        		// block puts the text back if saving fails.
        		if(this.txtGID != null) { this.txtGID.setText(""); }				

    			String ldDateTime = Helper.getDateTime();		    
			    lsQuery = "INSERT INTO MatScans(ms_id,ms_datetime,ms_cuid,rdCount) VALUES('"
			    		+ Helper.aq(MatRFID) + "','" + ldDateTime + "'," + Integer.toString(PassCuid) + "," + Integer.toString(rdCount) + ")";			    
			    adb.execSQL(lsQuery);	

			    if(this.txtMatScan != null) 
			    {
			    	this.txtMatScan.setText("Mat Scanned"); 
			    }
			    if(this.txtBarcodeRFID != null) 
			    { 
			    	this.txtBarcodeRFID.setText(MatRFID); 
			    }            	
		        // Each scan starts a new timer; older timers still finish, but their onPostExecute
		        // sees a newer TimerScan and leaves the labels alone.
		        TimerScan = new BackgroundTimer();
		        TimerScan.execute();
        	}
        	catch(Exception ex) 
        	{
        		// The entered id goes back into the field so the user can retry after the alert.
        		if(this.txtGID != null) { this.txtGID.setText(MatRFID); }
        		Helper.showAlert(this,"Zalrafen Mobile", "Mat scan could not be saved");
        		
        	}
        	finally
        	{
        		if(this.txtGID != null)
            	{
            		this.txtGID.requestFocus();
            	}	
        	}
		}
		return false;
	}
	
	private void loadPreferences()
	{
		SharedPreferences pref = this.getSharedPreferences("MatAssign", 0);
		
		MatRFID = pref.getString("MatRFID", "");
	}
	
	private void savePreferences()
	{
		SharedPreferences pref = this.getSharedPreferences("MatAssign", 0);
        SharedPreferences.Editor e = pref.edit();
        
        e.putString("MatRFID", MatRFID);
        e.commit();
	}	
	
	@Override
	protected boolean handleOnBackPressed() 
	{
		
		Intent resultIntent;
		
		try
		{
			if(TimerScan != null) { TimerScan.cancel(true); }	
		}
		catch(Exception ex)
		{
			
		}
		
		resultIntent = new Intent();
		
		if(this.txtGID != null)
		{
			// Stores the untrimmed field text, which is empty if the last action was a successful
			// scan.
			MatRFID = this.txtGID.getText().toString();
		}
		
		this.savePreferences();
		// RESULT_OK is what makes MatScan's onActivityResult reload its saved scroll position.
		this.setResult(Activity.RESULT_OK, resultIntent);			
		
		return false;
	}
		
	@Override
	protected void onPause() {
		
		// Saves the last validated or restored MatRFID, not the current field text, so a scan
		// followed by a pause reopens with that scanned id.
		this.savePreferences();
		super.onPause();
	}
	
	private class BackgroundTimer extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {

			try
			{
				// Four seconds is how long the confirmation and the scanned id stay visible.
				Thread.sleep(4000);
			}
			catch(Exception ex) {}
			return null;
		}
		
		@Override
		protected void onCancelled() 
		{
			// On cancellation, which back triggers, the labels are blanked at once instead of
			// after the delay.
			if(txtMatScan != null) { txtMatScan.setText(" "); }	
			if(txtBarcodeRFID != null) { txtBarcodeRFID.setText(" "); }	
		    super.onCancelled();
		}	
		
		@Override
		protected void onPostExecute(String result) 
		{
			// Only the latest scan's timer blanks the labels.
			if(TimerScan != this) { super.onPostExecute(result); return; }
			if(txtMatScan != null) { txtMatScan.setText(" "); }	
			if(txtBarcodeRFID != null) { txtBarcodeRFID.setText(" "); }				
			super.onPostExecute(result);
		}
	
	}
}
