/*
 * Lets the user view and change the purchase order number stored on one invoice header row in
 * rainvhhd. setScreen reads the invoice, its date, the customer id and name from the extras, then
 * builds the frame around the purchaseorder layout. bindData fills the field with the stored
 * value. OK writes the trimmed entry back and closes; Cancel closes without writing.
 */
package com.zalrafen.forms.invoiceheader;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zalrafen.R;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.operations.InvoiceOperations;
import com.zalrafen.parents.ZalrafenForm;

public class PurchaseOrder extends ZalrafenForm {

	EditText etPo;
	Button btnOk;
	Button btnCancel;
	
	String invoice;
	String invoiceDate;
	int hh_cuid;
   	String hh_name;
   	private SystemOptions so;
	
	@Override
	protected void setScreen() {
        
		Bundle bundle = getIntent().getExtras();
		this.invoice = bundle.getString("Invoice");
		this.invoiceDate = bundle.getString("InvoiceDate");
        this.hh_cuid = bundle.getInt("Cuid");
        this.hh_name = bundle.getString("CustomerName");
        
        InvoiceOperations.setFrame(this, adb, so, invoice, invoiceDate, R.layout.purchaseorder);		
	}

	@Override
	protected void initializeControls() {
		
		this.etPo = (EditText) this.findViewById(R.id.po_et_po);
		this.btnOk = (Button) this.findViewById(R.id.po_btn_ok);
		this.btnCancel = (Button) this.findViewById(R.id.po_btn_cancel);	
		
	}

	@Override
	protected void bindData() {
		
		this.etPo.setText(loadPONumber());
		
	}
	
	private String loadPONumber() {
		// Matches on the trimmed invoice and date and returns the first row's hh_po, trimmed, or
		// an empty string when no row matches.
		Cursor c = adb.rawQuery("SELECT hh_po FROM rainvhhd  WHERE TRIM(hh_invoice)=? AND hh_date=?", new String[]{this.invoice.trim(), this.invoiceDate.trim()});
		String tpo = "";
		if (c.getCount() > 0) {
			c.moveToFirst();
			tpo = c.getString(0).trim();			
		}					
		c.close();
		return tpo;
	}
	
	private void savePo() {
		
		ContentValues cv = new ContentValues();
		cv.put("hh_po", this.etPo.getText().toString().trim());
		// The update also filters on the customer id, and trims the invoice on both sides of the
		// comparison.
		this.adb.update("rainvhhd", cv, "TRIM(hh_invoice)=? AND hh_date=? AND hh_cuid=?", new String[] {this.invoice.trim(), this.invoiceDate, Integer.toString(hh_cuid)});
		
	}

	@Override
	protected void startEventHandlers() {
		
		this.btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				savePo();
				finish();
				
			}
			
		});
		
		this.btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				
			}
			
		});
		
	}

}
