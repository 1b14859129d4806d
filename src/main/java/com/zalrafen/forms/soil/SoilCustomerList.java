/*
 * Lists the soil invoices held in rainvhhd, one row per stop, customer and invoice, and opens the
 * item list for the tapped invoice. bindData builds the table rows. For healthcare invoices the
 * invoice column holds the batch number and the name carries the first non-blank detail message. A
 * tap may first count DueToBuy rows and ask whether to open the DueToBuy form for direct sale
 * items instead of SoilItemsList. The list's first visible row and offset are stored in the Soil
 * shared preferences on pause and restored on resume.
 */
package com.zalrafen.forms.soil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalrafen.R;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.parents.ZalrafenApplication;
import com.zalrafen.parents.ZalrafenForm;
import com.zalrafen.rztable.RZTable;
import com.zalrafen.rztable.RZTableAdapter;
import com.zalrafen.rztable.RZTableRow;

public class SoilCustomerList extends ZalrafenForm{
	private SystemOptions systemOptions;
	/**
	 * Cells hold stop, display name, invoice or batch, garment mark and the raw date; the date
	 * cell is never a visible column and is passed on as the Date extra.
	 */
	private RZTable		customerTable;
	private ListView lv;
	private RZTableAdapter rzData;
	
	@Override
	protected void setScreen() {
		this.setContentView(R.layout.soilcustomerslist);
	}

	@Override
	protected void initializeControls() {
		systemOptions = adb.getSystemOptions();
		customerTable = (RZTable) findViewById(R.id.scl_customertable);
		lv = (ListView) findViewById(R.id.lv_table);
		
		// CustomerCode 542 gets a fourth visible column for the garment mark, with width fractions
		// 0.2, 0.4, 0.2 and 0.2 summing to 1.0; any other code shows stop, customer and invoice
		// only.
		if (systemOptions.CustomerCode == 542) {
			customerTable.setNumberOfVisibleColumns(4);
			customerTable.setDefaultWidths(0.2,0.4,0.2,0.2,0.0,0.0);
			customerTable.setColumnHeaders("Stop","Customer", "Invoice", "Garment Mark", null, null);
		} else {
			customerTable.setNumberOfVisibleColumns(3);
			customerTable.setColumnHeaders("Stop","Customer", "Invoice", null, null, null);
		}
		
		customerTable.refreshListView();
	}

	@Override
	protected void startEventHandlers() {
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, View view,
					final int position, long id) {
				final RZTableRow row = (RZTableRow) parent.getItemAtPosition(position);
				// The DueToBuy counts run only when rt_PromptToOrder is set; otherwise due stays
				// false and the tap goes straight to SoilItemsList.
				boolean rt_PromptToOrder = systemOptions.rt_PromptToOrder;
				boolean due = false;
				boolean dueToOrder = false;
				if (rt_PromptToOrder) {
					// Matches on the invoice cell and date cell; for a healthcare row the invoice
					// cell holds the batch number, so that is the value looked up.
					final Cursor cur = adb.rawQuery("SELECT COUNT(*) FROM DueToBuy WHERE ltrim(rtrim(dt_invoice))=? AND dt_date=?",
							new String[]{row.getCell2(), row.getCell4()});
					due = cur.moveToFirst() && cur.getInt(0) > 0;
					cur.close();
					// The second count, limited to dt_DueToOrder=1, only picks the prompt wording;
					// the prompt itself appears only when due is true.
					if (due) {
						final Cursor curOrder = adb.rawQuery("SELECT COUNT(*) FROM DueToBuy WHERE ltrim(rtrim(dt_invoice))=? AND dt_date=? AND dt_DueToOrder=1",
								new String[]{row.getCell2(), row.getCell4()});
						dueToOrder = curOrder.moveToFirst() && curOrder.getInt(0) > 0;
						curOrder.close();
					}
				}
				if (due){
					final AlertDialog.Builder alert = new AlertDialog.Builder(parent.getContext());
					alert.setTitle("Zalrafen Mobile");
					if (dueToOrder) {
						alert.setMessage("This customer has direct sale items that are due for order. Do you wish to view them now?");
					} else {
						alert.setMessage("This customer has direct sale items, but none are due for order. Do you still wish to order?");
					}
					// Yes opens DueToBuy and No opens SoilItemsList, each with the same Invoice,
					// Date and Customer Name extras as the direct path.
					alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent intent = new Intent(SoilCustomerList.this, DueToBuy.class);
							final RZTableRow row = (RZTableRow) parent.getItemAtPosition(position);
							intent.putExtra("Invoice", row.getCell2());
							intent.putExtra("Date", row.getCell4());
							intent.putExtra("Customer Name", row.getCell1());
							startActivity(intent);
						}
					});
					alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int whichButton) {	
							Intent intent = new Intent(SoilCustomerList.this, SoilItemsList.class);
							intent.putExtra("Invoice", row.getCell2());
							intent.putExtra("Date", row.getCell4());
							intent.putExtra("Customer Name", row.getCell1());
							startActivity(intent);
						}
					});
					alert.show();
				} else {
					Intent intent = new Intent(SoilCustomerList.this, SoilItemsList.class);
					intent.putExtra("Invoice", row.getCell2());
					intent.putExtra("Date", row.getCell4());
					intent.putExtra("Customer Name", row.getCell1());
					startActivity(intent);
				}
			}
		});	
	}

	@Override
	protected void bindData() {
		Cursor cursor;
		String sql;
		RZTableRow rows[];
		
		// adb is taken from the application when it is still null, then opened before any query.
		if (adb == null) {
			adb = ((ZalrafenApplication) getApplication()).adb;
		}
		adb.open();
		
		// soil re-date not set, don't show re-dates
		if (!systemOptions.rt_soilRedate) {
			sql = "SELECT DISTINCT hh_stop, hh_name, hh_invoice, hh_date, hh_healthcare, hh_batch, hh_gmark FROM rainvhhd ";
			sql += " WHERE hh_redate = 0 ";
		} else {
			sql = "SELECT DISTINCT hh_stop, hh_name, hh_invoice, hh_date, hh_healthcare, hh_batch, hh_gmark FROM rainvhhd ";
		}
		sql += " ORDER BY hh_stop, hh_invoice, hh_batch ";

		cursor = adb.rawQuery(sql);		
		
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
		}
		rows = new RZTableRow[cursor.getCount()];
		for (int ii = 0; ii < cursor.getCount(); ii++) {
			String custName = cursor.getString(1).trim();
			String salesInvoice = cursor.getString(2).trim();
			String garmentMark =  cursor.getString(6);
			
			// if this is healthcare, show the batch and append the message
			if (cursor.getInt(4) == 1) {
				String lsMsg = adb.getString("SELECT hd_msg FROM rainvhdt WHERE TRIM(hd_invoice)=" + DatabaseUtils.sqlEscapeString(salesInvoice.trim()) + " AND hd_date=" + DatabaseUtils.sqlEscapeString(String.valueOf(cursor.getString(3))) + " AND TRIM(hd_msg)<>'' LIMIT 1;").trim();
				salesInvoice = Integer.toString(cursor.getInt(5));
				custName = custName.trim () + " - " + lsMsg;
			}
			
			// set the values up for the customer to be displayed
			rows[ii] = new RZTableRow();
			rows[ii].setCell0(cursor.getString(0).trim());
			rows[ii].setCell1(custName);
			rows[ii].setCell2(salesInvoice);
			rows[ii].setCell3(garmentMark);
			rows[ii].setCell4(cursor.getString(3));
			cursor.moveToNext();
			}
		// The adapter's column count matches the visible columns set in initializeControls: 4 for
		// CustomerCode 542, otherwise 3.
		if (systemOptions.CustomerCode == 542) { 
				rzData = new RZTableAdapter(this, R.layout.rztablerow, rows, 4);
		} else {
				rzData = new RZTableAdapter(this, R.layout.rztablerow, rows, 3);
		}
		cursor.close();
		if (rzData != null) {
			customerTable.setAdapter(rzData);
		}
		customerTable.refreshListView();
	}

	/**
	 * Restores the first visible row and its pixel offset saved by savePreferences; both default
	 * to 0, the top of the list.
	 */
	private void loadPreferences() {
		SharedPreferences pref = getSharedPreferences("Soil",0);
		customerTable.setListViewPositionFromTop(
				pref.getInt("SoilCustListPosition", 0), 
				pref.getInt("SoilCustListTop",0));
	}
	
	private void savePreferences() {
		SharedPreferences.Editor pref = getSharedPreferences("Soil",0).edit();
		pref.putInt("SoilCustListPosition", lv.getFirstVisiblePosition());
		View v = lv.getChildAt(0);
		// The top child's offset keeps partial scrolling; with no child on screen 0 is stored.
		pref.putInt("SoilCustListTop", (v == null) ? 0 : v.getTop());
		pref.commit();	
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		savePreferences();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		loadPreferences();
	}
}
