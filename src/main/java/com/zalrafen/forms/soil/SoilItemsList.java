/*
 * Shows the soil items of one invoice and opens SoilSpecificItem for a tapped item. The invoice
 * and date come from the Intent extras. bindData reads the invoice header to choose locker or
 * employee for the first column and to detect healthcare, then getItems asks SoilCount for the
 * items and builds table rows. The whole item bundle array and the tapped position go to
 * SoilSpecificItem. Scroll position is saved before opening an item and restored on resume only
 * for the same invoice.
 */
package com.zalrafen.forms.soil;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.classes.Enumerations;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.operations.Helper;
import com.zalrafen.operations.SoilCount;
import com.zalrafen.parents.ZalrafenApplication;
import com.zalrafen.parents.ZalrafenForm;
import com.zalrafen.rztable.RZTable;
import com.zalrafen.rztable.RZTableAdapter;
import com.zalrafen.rztable.RZTableRow;

public class SoilItemsList extends ZalrafenForm{
	private SystemOptions systemOptions;
	private Bundle[]	items;
	private RZTable		itemTable;
	private ListView	lv;
	private Bundle		rainvhhd;
	private String	lsInvoice;
	private String	Date;
	private boolean	llPrintLocker;
	private boolean	llHealthcare;
	private RZTableAdapter rzData;
	private TextView 	tvHeading;
	
	@Override
	protected void setScreen() {
		this.setContentView(R.layout.soilitemslist);
	
		// An HighlightRequireSoil extra equal to "1" raises the required-soil warning; a missing
		// extra shows nothing.
		if (getIntent().getExtras().getString("HighlightRequireSoil") != null &&  getIntent().getExtras().getString("HighlightRequireSoil").equals("1")){
			Helper.showAlert(this, "Zalrafen Mobile", "There are items with required soil counts that must be entered before accepting.");
		} 
	}

	@Override
	protected void initializeControls() {
		itemTable = (RZTable) findViewById(R.id.sil_itemtable);
		lv = (ListView) findViewById(R.id.lv_table);
		tvHeading = (TextView) findViewById(R.id.sil_tv_heading);
	}

	@Override
	protected void startEventHandlers() {
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				savePreferences();
			
				Intent intent = new Intent(SoilItemsList.this, SoilSpecificItem.class);
				RZTableRow row = (RZTableRow) parent.getItemAtPosition(position);
				intent.putExtra("Invoice", lsInvoice);
				intent.putExtra("Date", Date);
				intent.putExtra("ItemList", items);
				intent.putExtra("ItemPosition", position);				
				// Cell5 holds the item's line number, which must parse as an integer.
				intent.putExtra("Line", Integer.parseInt(row.getCell5()));
				startActivity(intent);
			}
		});
	}

	@Override
	protected void bindData() {
		if (adb == null) {
			adb = ((ZalrafenApplication) getApplication()).adb;
		}
		adb.open();	
		lsInvoice = getIntent().getExtras().getString("Invoice");
		Date = getIntent().getExtras().getString("Date");
		systemOptions = adb.getSystemOptions();
		rainvhhd = adb.getRecord("SELECT hh_name, hh_prt_lk, hh_healthcare, hh_cuid, cu_ft_ord, cu_inv_ord FROM rainvhhd WHERE TRIM(hh_invoice)=" + DatabaseUtils.sqlEscapeString(lsInvoice.trim()) + " AND hh_date=" + DatabaseUtils.sqlEscapeString(String.valueOf(Date)) + ";");
		llPrintLocker = rainvhhd.getString("hh_prt_lk").equals("1");
		llHealthcare = rainvhhd.getString("hh_healthcare").equals("1");
		
		//If this is a healthcare invoice should display name on one line stop on the next
		String custName = getIntent().getExtras().getString("Customer Name").trim();
		// Healthcare names arrive as name - message from SoilCustomerList; skipping the header
		// name plus 3 characters for the separator turns North - 3B into North and 3B on the next
		// line, and Math.min keeps the cut within a shorter string.
		if (llHealthcare) {
			String salesInvoice = rainvhhd.getString("hh_name").trim();
			String stop = custName.substring(Math.min(salesInvoice.length()+3, custName.length())).trim();
			custName = salesInvoice + "\n" + stop ;
		}
		if (tvHeading != null) {
			tvHeading.setText(custName);
			tvHeading.setGravity(Gravity.CENTER_HORIZONTAL);
		}

		getItems();
		String lockerHeaderColumn = "";
		if (llPrintLocker) {
			lockerHeaderColumn = "Lk.";
		} else {
			lockerHeaderColumn = "Em.";
		}
		// Falveys gets four columns without the delivery quantity and fixed widths summing to 1.0;
		// every other customer sees five columns.
		if (systemOptions.cust != Enumerations.CustList.Falveys) {
			itemTable.setNumberOfVisibleColumns(5);
			itemTable.setColumnHeaders(lockerHeaderColumn, "Sku", "Inv.", "Qty.", "Soil", null);
		} else if (systemOptions.cust == Enumerations.CustList.Falveys) { 
			itemTable.setNumberOfVisibleColumns(4);
			itemTable.setColumnHeaders(lockerHeaderColumn, "Sku", "Inv", "Soil", null, null);
			itemTable.setDefaultWidths(0.15,0.55,0.15,0.15,0.0,0.0);	
		}
		// rzData was built by getItems above, so the adapter is set after the rows exist.
		if (rzData!=null) {
			itemTable.setAdapter(rzData);			
		} 
		itemTable.refreshListView();
	}
	
	private void getItems() {
		RZTableRow rows[];
		items = SoilCount.getInvoiceItems(adb, systemOptions, lsInvoice, Date);
		rows = new RZTableRow[items.length];
		
		for (int ii = 0; ii < items.length; ii++) {
			rows[ii] = new RZTableRow();
			if (llPrintLocker) {
				rows[ii].setCell0(items[ii].getString("Locker"));
			} else {
				rows[ii].setCell0(items[ii].getString("Empl"));
			}
			rows[ii].setCell1(items[ii].getString("Description"));
			rows[ii].setCell2(items[ii].getString("Inventory"));
			// For Falveys the soil count takes cell3; otherwise cell3 is the delivery quantity and
			// cell4 the soil count, matching the header order.
			if (systemOptions.cust == Enumerations.CustList.Falveys) {
				rows[ii].setCell3(items[ii].getString("SoilCount"));
			} else {
				rows[ii].setCell3(items[ii].getString("DeliveryQty"));
				rows[ii].setCell4(items[ii].getString("SoilCount"));
			}
			rows[ii].setCell5(items[ii].getString("Line"));
			// Rows whose RequireSoilOnAccept is "1" are highlighted to mark items that need a soil
			// count.
			rows[ii].setHighlightRow(items[ii].getString("RequireSoilOnAccept").equals("1"));
		}
		if (systemOptions.cust != Enumerations.CustList.Falveys) {
			rzData = new RZTableAdapter(this, R.layout.rztablerow, rows, 5);
		} else {
			rzData = new RZTableAdapter(this, R.layout.rztablerow, rows, 4);
		}
	}
	
	private void loadPreferences() {
		SharedPreferences pref = getSharedPreferences("Soil",0);
		// The saved position is applied only when the last saved invoice matches this one, so a
		// different invoice opens at the top.
		if (pref.getString("SoilItemsListLastInvoice", "").trim().equals(lsInvoice.trim())) {
			itemTable.setListViewPositionFromTop(
					pref.getInt("SoilItemsListPosition", 0), 
					pref.getInt("SoilItemsListTop",0));
		}
	}
	
	private void savePreferences() {
		SharedPreferences.Editor pref = getSharedPreferences("Soil",0).edit();
		// Nothing is recorded for a missing or empty list; the commit still runs.
		if (lv != null && lv.getCount() > 0) {
			pref.putInt("SoilItemsListPosition", lv.getFirstVisiblePosition());
			View v = lv.getChildAt(0);
			pref.putInt("SoilItemsListTop", (v == null) ? 0 : v.getTop());
			pref.putString("SoilItemsListLastInvoice", lsInvoice.trim());
		}
		pref.commit();	
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadPreferences();
	}
	
}
