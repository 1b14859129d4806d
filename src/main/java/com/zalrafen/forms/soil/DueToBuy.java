/*
 * Shows the due-to-buy suggestions for one invoice, lets the user mark items to add to soil with
 * an edited quantity, then writes the marked quantities back and moves on to the soil items list.
 * The invoice, date and customer name arrive as intent extras in setScreen and are passed on
 * unchanged by the continue button. bindData fills an RZTable from the DueToBuy table, and row
 * clicks toggle the third column between No and Yes, opening a quantity dialog when a row turns
 * Yes. SaveCounts runs on continue and on every pause, updating the invoice detail and SoilCount
 * for each Yes row.
 */
package com.zalrafen.forms.soil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.zalrafen.R;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.parents.ZalrafenApplication;
import com.zalrafen.parents.ZalrafenForm;
import com.zalrafen.rztable.RZTable;
import com.zalrafen.rztable.RZTableAdapter;
import com.zalrafen.rztable.RZTableRow;
import com.zalrafen.widgets.ZalrafenEditText;

public class DueToBuy extends ZalrafenForm {
	private Button cmdContinue;
	private RZTable itemTable;
	private ListView lv;
	private RZTableAdapter rzData;

	private String lsInvoice;
	private String Date;
	private String CustomerName;

	private SystemOptions so;

	// Override parent class

	@Override
	protected void setScreen() {
		setContentView(R.layout.duetobuy);
		
		// The extra keys match the ones cmdContinue passes on to SoilItemsList.
		lsInvoice = getIntent().getExtras().getString("Invoice");
		Date = getIntent().getExtras().getString("Date");
		CustomerName = getIntent().getExtras().getString("Customer Name");
	}

	@Override
	protected void initializeControls() {
		so			= adb.getSystemOptions();
		itemTable	= (RZTable)findViewById(R.id.dtb_itemtable);
		lv 	 		= (ListView)findViewById(R.id.lv_table);
		cmdContinue = (Button)findViewById(R.id.cmdContinue);

		// Three visible columns: description with alert, suggested quantity and the Yes/No flag;
		// the SKU group sits in a hidden fourth cell used when saving.
		itemTable.setNumberOfVisibleColumns(3);
		itemTable.setDefaultWidths(.55, .25, .2, 0, 0, 0);
		itemTable.setColumnHeaders("SKU", "Suggested", "Add To Soil", null, null, null);
		itemTable.refreshListView();
	}

	@Override
	protected void startEventHandlers() {
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterview, View view, int position, long id) {
				final RZTableRow row = (RZTableRow) adapterview.getItemAtPosition(position);
				// A Yes row goes back to No and keeps its quantity; a No row turns Yes and prompts
				// for the quantity.
				if (row.getCell2().equals("Yes")){
					row.setCell2("No");
				}
				else if (row.getCell2().equals("No")){
					row.setCell2("Yes");
					AlertDialog.Builder alert = new AlertDialog.Builder(DueToBuy.this);

					alert.setTitle("Due to Buy");
					alert.setMessage(String.format("Change suggested quantity of %s", row.getCell0().trim()));
					final ZalrafenEditText aetActualQty = new ZalrafenEditText(DueToBuy.this);
					aetActualQty.setMaxLines(1);
					// Digits only, at most seven, prefilled with the current suggestion and fully
					// selected so typing replaces it.
					aetActualQty.setFilters(new InputFilter[] { new InputFilter.LengthFilter(7) });
					aetActualQty.setInputType(InputType.TYPE_CLASS_NUMBER);
					aetActualQty.setText(row.getCell1());
					aetActualQty.selectAll();
					aetActualQty.setSelectAllOnClick(true);
					alert.setView(aetActualQty);
					
					alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Cancel keeps the row at Yes with its shown quantity; Ok stores the
							// typed value after formatQty strips leading zeros.
							row.setCell1(formatQty(aetActualQty.getText().toString()));
							itemTable.refreshListView();
							
						}
					});
					alert.setNegativeButton("Cancel", null);
					alert.show();
				}
				// This refresh shows the Yes/No toggle at once, before any dialog is answered.
				itemTable.refreshListView();
				
			}
		});
		
		// Copied into final locals so the click listener can capture them.
		final String extraInvoice = lsInvoice;
		final String extraDate = Date;
		final String extraCustomerName = CustomerName;
		cmdContinue.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SaveCounts();
				Intent intent = new Intent(DueToBuy.this, SoilItemsList.class);
				intent.putExtra("Invoice", extraInvoice);
				intent.putExtra("Date", extraDate);
				intent.putExtra("Customer Name", extraCustomerName);
				startActivity(intent);
				finish();
			}
		});	
		
		
		
	}

	// Bind the Due To Buy information
	@Override
	protected void bindData() {
		if (adb == null) adb=((ZalrafenApplication)getApplication()).adb;
		
		adb.open();
		
		// The stored invoice is matched after trimming, and rows with higher dt_DueToOrder values
		// sort first.
		Cursor cursor	= adb.rawQuery("SELECT dt_skugrup, dt_desc, dt_OrderQuantity, dt_Alert, dt_DueToOrder FROM DueToBuy WHERE ltrim(rtrim(dt_invoice))=? AND dt_date=? ORDER BY dt_DueToOrder DESC", new String[]{lsInvoice, Date});
		if (cursor.getCount() > 0) cursor.moveToFirst();		
		
		RZTableRow[] dueToBuy = new RZTableRow[cursor.getCount()];
		
		for (int i = 0; i < cursor.getCount(); i++) {
			dueToBuy[i] = new RZTableRow();
			// Cells: 0 holds description and alert on two lines, 1 the order quantity, 2 the
			// Yes/No flag starting at No, 3 the SKU group that SaveCounts matches against hd_sku.
			dueToBuy[i].setCell0(cursor.getString(cursor.getColumnIndex("dt_desc")).trim() + "\n" + cursor.getString(cursor.getColumnIndex("dt_Alert")).trim());
			dueToBuy[i].setCell1(Integer.toString(cursor.getInt(cursor.getColumnIndex("dt_OrderQuantity"))));
			dueToBuy[i].setCell2("No");
			dueToBuy[i].setCell3(cursor.getString(cursor.getColumnIndex("dt_skugrup")));
			// Rows whose dt_DueToOrder is 0 are highlighted.
			dueToBuy[i].setHighlightRow(cursor.getInt(cursor.getColumnIndex("dt_DueToOrder")) == 0 ? true : false);
			
			cursor.moveToNext();
		}
		
		rzData = new RZTableAdapter(this, R.layout.rztablerow, dueToBuy, 3);
		rzData.setSingleLine(false, true, true, true, true, true);
		rzData.setRowHeight(225);
		
		cursor.close();
		
		if (rzData != null) itemTable.setAdapter(rzData);
		itemTable.refreshListView();
	}

	// Menu and lifecycle operations
	// Override parent class

	@Override
	protected void onPause() { 
		super.onPause();
		// Saving on every pause writes the Yes rows' quantities even when the user leaves without
		// pressing continue.
		savePreferences();
	}

	@Override
	protected void onResume() { 
		super.onResume();
		loadPreferences();
	}

	// Internal methods
	
	private void SaveCounts() {
		// Only Yes rows are written: the quantity goes into hd_sc of the matching invoice detail
		// line and then into SoilCount.
		for( int i = 0; i < rzData.getCount(); i++) {
			RZTableRow item = rzData.getItem(i);
			if (item.getCell2().equals("Yes")) {
				adb.execSQL("UPDATE rainvhdt SET hd_sc=? WHERE ltrim(rtrim(hd_invoice))=? AND hd_date=? and hd_sku=?", new String[]{item.getCell1(), lsInvoice, Date, item.getCell3()});
				SaveCountNotOnInvoice(item.getCell3().trim(),item.getCell1());
			}
		}
	}

	private void savePreferences() {
		SaveCounts();
	}

	private void loadPreferences() { }
	
	private void SaveCountNotOnInvoice(String sku, String soilCnt)
	{
		StringBuilder qry = new StringBuilder();
		Cursor cursor=null;
		String cuid="";
		String duid="";
		String itemid="";

	    // Finds the customer, detail and item ids of this SKU's detail line so SoilCount can be
	    // matched; only the first row is used, and nothing is written when none matches.
	    qry.append("SELECT hh_cuid, hd_duid, hd_ItemID ");
	    qry.append("FROM rainvhhd INNER JOIN rainvhdt ON hh_invoice=hd_invoice AND hh_date=hd_date ");
	    qry.append("WHERE LTRIM(RTRIM(hd_invoice))=? AND hd_date=? AND LTRIM(RTRIM(hd_sku))=? ");
		cursor = adb.rawQuery(qry.toString(), new String[]{lsInvoice,Date,sku});
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			cuid=cursor.getString((cursor.getColumnIndex("hh_cuid")));
			duid=cursor.getString((cursor.getColumnIndex("hd_duid")));
			itemid=cursor.getString((cursor.getColumnIndex("hd_ItemID")));
			// With onARA2T set, the update is also narrowed to the item ID.
			if (so.onARA2T) {
				adb.execSQL("UPDATE SoilCount SET sc_soil=? WHERE sc_cuid=? AND sc_duid=? AND LTRIM(RTRIM(sc_sku))=? AND sc_ItemID=?;", new String[]{soilCnt, cuid, duid, sku, itemid});
			} else {
				adb.execSQL("UPDATE SoilCount SET sc_soil=? WHERE sc_cuid=? AND sc_duid=? AND LTRIM(RTRIM(sc_sku))=? ;", new String[]{soilCnt, cuid, duid, sku});
			}
		}  
		cursor.close();
	}
	
	private String formatQty(String qty) {
		// e.g. "" becomes "0" and parses to 0; "007" becomes "0007" and parses to 7.
		qty = "0"+qty; // Add a leading 0 in case there isn't one;
		qty = String.valueOf(Integer.parseInt(qty)); // Remove all leading zeros
		return qty;
	}
}
