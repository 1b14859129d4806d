/*
 * Shows the lines of one invoice on one date, with the customer name from the joined header table,
 * as one inflated row per line. Tapping a row opens NextDelivery for that invoice, date and line.
 * All the work happens in initializeControls, and the other lifecycle hooks are left empty.
 */
package com.zalrafen.forms.invoiceheader;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.classes.Enumerations;
import com.zalrafen.forms.invoicedetail.NextDelivery;
import com.zalrafen.parents.ZalrafenForm;

import java.util.ArrayList;

public class NextDeliveryItems extends ZalrafenForm {

	ArrayList<InvoiceLine> _lines;
	String invoice;
	String date;
	String CustName;

	@Override
	protected void initializeControls() {
		// The Invoice and Date extras must be read before FillLines, which uses both as query
		// arguments. FillScreen must run after FillLines because it reads _lines and CustName.
		Bundle bdl = getIntent().getExtras();
		invoice = bdl.getString("Invoice");
		date = bdl.getString("Date");
		setContentView(R.layout.nextdelivery_items);
		FillLines();
		FillScreen();
	}
	


	@Override
	protected void setScreen() {}


	@Override
	protected void startEventHandlers() {}

	@Override
	protected void bindData() {}
	
	private void FillScreen() {
		LinearLayout llPlaceHolder = (LinearLayout) findViewById(R.id.llPlaceHolder);
		TextView tvCustName = (TextView) findViewById(R.id.tvCustName);
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		
		// CustName stays null when the query returns no rows, and an empty name is shown then.
		tvCustName.setText(CustName == null ? "" : CustName.trim());
		if(adb.getSystemOptions().cust == Enumerations.CustList.Morgan) tvTitle.setText("ASA Items");
		
		for (InvoiceLine line : _lines) {
			// InvoiceLine does not override equals, so indexOf matches by identity and gives the
			// loop position. Because inflate attaches the row to llPlaceHolder, the new row is the
			// child at that index, provided the placeholder starts with no children.
			int index = _lines.indexOf(line);
			LayoutInflater.from(this).inflate(R.layout.nextdelivery_items_line, llPlaceHolder, true);
			
			TextView tvEmpl = (TextView) llPlaceHolder.getChildAt(index).findViewById(R.id.tvEmpl);
			TextView tvDesc = (TextView) llPlaceHolder.getChildAt(index).findViewById(R.id.tvDesc);
			TextView tvInv = (TextView) llPlaceHolder.getChildAt(index).findViewById(R.id.tvInv);
			TextView tvQty = (TextView) llPlaceHolder.getChildAt(index).findViewById(R.id.tvQty);
			TextView tvLine = (TextView) llPlaceHolder.getChildAt(index).findViewById(R.id.tvLine);
			
			tvEmpl.setText(line._empl.trim());
			tvDesc.setText(line._desc.trim());
			tvInv.setText(Integer.toString(line._inventory));
			tvQty.setText(Integer.toString(line._quantitiy));
			tvLine.setText(Integer.toString(line._line));			
			
			((RelativeLayout)llPlaceHolder.getChildAt(index)).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {				
					Intent intent = new Intent(NextDeliveryItems.this, NextDelivery.class);
					intent.putExtra("Invoice", invoice);
					intent.putExtra("Date", date);
					intent.putExtra("Line", Integer.parseInt(((TextView)v.findViewById(R.id.tvLine)).getText().toString()));
					startActivity(intent);
				}
			});
			
		}

	}
	

	private void FillLines() {
		Cursor c;
		// hd_qty is a sum, so hd_trn_qty 5 with hd_adj_qty -1 gives 4, which is shown in tvQty;
		// hd_ras_qty goes to tvInv.
		String sql =  "SELECT hd_sku,hd_empl,hd_desc,hd_ras_qty,hd_trn_qty+hd_adj_qty AS hd_qty,hd_line, hh_name " +
						"FROM rainvhdt " +
						"INNER JOIN rainvhhd ON hh_invoice = hd_invoice AND hh_date = hd_date " +
						"WHERE TRIM(hd_invoice)=? " +
									"AND hd_date=? AND hd_pr_type=17  and TRIM(hd_trn_cd) = 'RS' AND TRIM(hd_type) = ''";
			c = adb.rawQuery(sql, new String[]{invoice.trim(), String.valueOf(date)});
			
			_lines = new ArrayList<InvoiceLine>();
			// CustName comes from the first row only; with no rows _lines stays empty and no rows
			// are drawn.
			if (c.moveToFirst()) {
				this.CustName = c.getString(c.getColumnIndex("hh_name"));
				do {
					InvoiceLine line = new InvoiceLine(
										c.getString(c.getColumnIndex("hd_sku")),
										c.getString(c.getColumnIndex("hd_empl")),
										c.getString(c.getColumnIndex("hd_desc")),
										c.getInt(c.getColumnIndex("hd_qty")), // qty ordered
										c.getInt(c.getColumnIndex("hd_ras_qty")),   // qty already delivered
										c.getInt(c.getColumnIndex("hd_line")));
					
					_lines.add(line);
				} while(c.moveToNext());
			}
			c.close();
	}
	
	private class InvoiceLine {
		String _sku;
		String _empl;
		String _desc;
		int _quantitiy;
		int _inventory;
		int _line;
		
		public InvoiceLine(String sku, String empl, String desc, int qty, int inv, int line) {
			_sku = sku;
			_empl = empl;
			_desc = desc;
			_quantitiy = qty;
			_inventory = inv;
			_line = line;
		}
	}
}
