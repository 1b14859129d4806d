/*
 * Lets the user pick which stored garments of one customer, employee, SKU group, size pair and
 * item ID a transaction applies to, then writes one insert per picked garment when OK is chosen.
 * bindData loads the rows twice from garmis: getGISList builds the GarmentTransRow array that the
 * adapter draws and saveChanges reads, and getGarms builds a Bundle list that validScreen counts.
 * Each checkbox change writes the same list position in both. With ActiveURI the inserts go to
 * InventoryChanges, otherwise to SC_WO. bindData relies on the views and key fields that
 * initializeControls reads from the launching intent.
 */
package com.zalrafen.forms.invoicedetail;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.classes.ZalrafenMenuItem;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.operations.Helper;
import com.zalrafen.parents.ZalrafenForm;
import com.zalrafen.parents.ZalrafenMenu;

import java.util.ArrayList;
import java.util.List;

public class GarmentTrans extends ZalrafenForm {
	private String Invoice; 
	private String Date;
	private int Line;
	private String Trans;
	private String empl;
	private String SQL;
	private int cuid;
	/**
	 * Rows built by getGISList; null when cuid is -1 or the query throws, and then bindData
	 * attaches no adapter.
	 */
	private GarmentTransRow[] lines;
	private int checked;
	private TextView tvSelectAll, tvSelectNone, txtCount, txtHeader;
	/**
	 * One Bundle per garmis row from fetchGarms, whose "Checked" int validScreen counts; the
	 * adapter reaches it by the same position as the row in lines.
	 */
	private List<Bundle> garms;
	private GarmentAdapter lAdapt;
	private SystemOptions so;
	private boolean ActiveURI, StyleChange;

	private String SKU, SizeA, SizeB;  //Original SKU, SizeA, & SizeB
	private int ItemID;
	private String newSKU, newA, newB; //New SKU, SizeA, & SizeB
	private String Duid;
	private CheckBox chkCancel;
	private ListView lvLines;
	private Button cmdOK;
	/**
	 * First visible row and its pixel offset, captured in onPause and handed to the relaunched
	 * activity by onRestart.
	 */
	private int ListViewPosition, ListViewTop;
	
	@Override
	protected void onRestart() {
		// Rather than resume this screen, it finishes it and starts a new instance from the same
		// intent with animations off, so bindData reloads the garments from the database; the
		// scroll extras let the new instance reopen where the list was.
		super.onRestart();
		Intent intent = getIntent();
		overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();
		// A first visible row of 0 or less is not stored and any earlier one is dropped, so the relaunch then opens at the top.
		if (ListViewPosition>0) {
			intent.putExtra("position", ListViewPosition);
			intent.putExtra("top", ListViewTop);
		} else {
			intent.removeExtra("position");
			intent.removeExtra("top");
		}
		overridePendingTransition(0, 0);
		startActivity(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		ListViewPosition = lvLines.getFirstVisiblePosition(); 
		View v = lvLines.getChildAt(0); 
		// getChildAt(0) is null when the list shows no rows, and then the offset falls back to 0.
		ListViewTop = (v == null) ? 0 : v.getTop();
	}
	
	@Override 
	protected void onResume() {
		super.onResume();
	}
	
	@Override 
	protected void onPrepareZalrafenMenu(ZalrafenMenu menu) {
		super.onPrepareZalrafenMenu(menu);
		menu.clearItems();
		menu.addItem("OK"); 
		menu.addItem("Cancel");
	}
	
	@Override
	protected void onMenuItemSelected(ZalrafenMenuItem item) {
		super.onMenuItemSelected(item);
		if (item.Text.equals("OK"))
			okClick();
		else if (item.Text.equals("Cancel"))
			cancelClick();
	}
	
	/**
	 * Shows an alert and returns false only when the bundle list exists and none of its entries
	 * has Checked equal to 1; a null list passes. For example, three bundles all at 0 leave
	 * nMarked at 0 and block OK.
	 */
	private boolean validScreen() {
		int nMarked = 0;
		if (garms != null) { 
			for (Bundle bndl : garms) 
				if (bndl.getInt("Checked") == 1) nMarked++; 
			
			if (nMarked == 0) {
				Helper.showAlert(this, "Zalrafen Mobile", "Please select at least one garment");
				return false;
			}
		}
		return true;
	}
	
	private void okClick() {
		// Validation runs first so nothing is inserted when no garment is checked; RESULT_OK goes
		// back only after every insert has run.
		if (!validScreen()) return;
		saveChanges();
		setResult(RESULT_OK, new Intent());
		finish();
	}
	
	private void cancelClick() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void setScreen() {
		setContentView(R.layout.garmenttrans);
	}

	@Override
	protected void initializeControls() {
		// Bundle.getString yields null, and getInt and getBoolean yield 0 and false, for keys the
		// launching intent did not set.
		Bundle bndl = getIntent().getExtras();
		cuid = -1;
		Invoice = bndl.getString("Invoice");
		Date = bndl.getString("Date");
		Line = bndl.getInt("Line");
		Trans = bndl.getString("TransCode");
		empl = bndl.getString("Empl");
		cuid = bndl.getInt("Cuid");
		SKU  = bndl.getString("SKU");
		SizeA = bndl.getString("SizeA");
		SizeB = bndl.getString("SizeB");
		newA = bndl.getString("newA"); 
		newB = bndl.getString("newB"); 
		ItemID =  bndl.getInt("ItemID");
		Duid  = bndl.getString("Duid"); 
		newSKU = bndl.getString("newSKU"); 
		StyleChange = bndl.getBoolean("StyleChange");
		ActiveURI = bndl.getBoolean("ActiveURI");
		chkCancel = (CheckBox) findViewById(R.id.chkCancel);
		lvLines = (ListView) findViewById(R.id.GarmList);
		txtHeader = (TextView) findViewById(R.id.txtHeader); 
		cmdOK = (Button) findViewById(R.id.cmdOK); 
		tvSelectAll = (TextView) findViewById(R.id.tvSelectAll); 
		tvSelectNone = (TextView) findViewById(R.id.tvSelectNone); 
		// Duid is written into the inserts as text, so a missing value becomes "0" rather than the
		// word null.
		if (Duid == null) Duid = "0";
		
		// Both links are optional in the layout; each is underlined by hand with an UnderlineSpan
		// over its full text.
		if (tvSelectAll != null) { 
			SpannableString content = new SpannableString("Select All");
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			tvSelectAll.setText(content);
		} 
		
		if (tvSelectNone != null) { 
			SpannableString content = new SpannableString("Select None");
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			tvSelectNone.setText(content);
		}
		
		ListViewPosition = -1;
		SQL = "";
		checked = 1;
	}

	@Override
	protected void startEventHandlers() {
		if (tvSelectAll != null) 
			tvSelectAll.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View view) { checkAllNone(true); }
			});
		
		if (tvSelectNone != null) 
			tvSelectNone.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View view) { checkAllNone(false); }
			});
		
		if (cmdOK != null) 
			cmdOK.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View view) { okClick(); }
			});
	}
	
	/**
	 * Sets Checked to 1 or 0 on every bundle and every row, then redraws the list; both
	 * collections change so validScreen and saveChanges see the same choice.
	 */
	private void checkAllNone(boolean bVal) {
		if (garms != null) { 
			for (Bundle bndl : garms) 
				bndl.putInt("Checked", (bVal) ? 1 : 0);
			lAdapt.notifyDataSetChanged();
		}
		
		if (lines != null) { 
			for (GarmentTransRow line : lines) 
				line.setISChecked((bVal) ? 1 : 0);
			lAdapt.notifyDataSetChanged();
		}
	}

	@Override
	protected void bindData() {
		// System options must be loaded before getGISList, which reads
		// so.mp_NoCancelledGarmsOnExchange.
		so = adb.getSystemOptions();
		lvLines.setTextFilterEnabled(false);
		lines = getGISList();
		// Default for the cancel box: a style change uses rt_style_cancel; ActiveURI hides the box
		// and retitles the header; any other case uses rt_SC_cancel.
		if (StyleChange) chkCancel.setChecked(so.rt_style_cancel);
		else if (ActiveURI) {
			chkCancel.setVisibility(View.GONE);
			txtHeader.setText("Choose Garments for Decrease");  
		}	
		else
			chkCancel.setChecked(so.rt_SC_cancel);
		// When fetchGarms finds no rows, getGarms finishes the activity as cancelled, and bindData
		// still carries on with the empty list.
		garms = getGarms();
		if (lines != null) {
			lAdapt = new GarmentAdapter(this, R.layout.garmentsearch_listitem, lines, garms);
			lvLines.setAdapter(lAdapt);
			// After a restart, restore the list view to the saved scroll position
			if (getIntent().getExtras() != null)
				if (getIntent().getExtras().containsKey("position")) 
					lvLines.setSelectionFromTop(getIntent().getExtras().getInt("position"), getIntent().getExtras().getInt("top"));
		}
	}
	
	/**
	 * Used by the adapter's checkbox listener to reach the bundle at the same position as the row
	 * being toggled.
	 */
	public Object getGroup(int groupPosition) { return garms.get(groupPosition); }
	
	private void saveChanges() {
		String tmpRFID = "", tmpBarcode = "", tmpGarment = "";
		SQL = ""; 
		// The cancel flag is read once and applied to every SC_WO row; the InventoryChanges insert
		// has no cancel column.
		int unCan = ((chkCancel.isChecked()) ? 1 : 0);  
		for (GarmentTransRow GIS : lines) 
			if (GIS.getISChecked() == 1) { 
				tmpGarment = "";
				tmpBarcode = GIS.getISBARCODE();
				tmpRFID = GIS.getISRFID();
				// The garment id prefers the barcode and falls back to the RFID, treating blank or
				// "--" as absent; with neither, the id is written as an empty string.
				if (!tmpBarcode.trim().equals("") && !tmpBarcode.trim().equals("--")) 
					tmpGarment = tmpBarcode;
				else if (!tmpRFID.trim().equals("") && !tmpRFID.trim().equals("--"))
					tmpGarment = tmpRFID;
				
				// SC_WO rows carry the old and new SKU and sizes, a quantity of 1 and the cancel
				// flag, with a leading space added to the stored SKU. The InventoryChanges branch
				// instead records cuid, the invoice date, the line and only the original SKU and
				// sizes. In both, the ItemID column and its value are added only when so.onARA2T
				// is set, so the column and value lists stay the same length.
				if (!ActiveURI)
					SQL =  "INSERT INTO SC_WO (sc_garmentID, sc_invoice, rdCount, sc_sku,sc_empl, sc_size_a, sc_size_b, sc_newA, sc_newB, sc_qty, sc_trans, sc_cancel, sc_duid, sc_newSKU " + 
							((so.onARA2T) ? ", sc_ItemID" : "") + 
						   ") VALUES (" + sqlText(tmpGarment) + ", " + sqlText(Invoice) + ", " + Integer.toString(adb.getRDCount()) + ", " + 
															    sqlText(" " + SKU.trim()) + ", " + 
									 sqlText(empl) + ", " + 
									 sqlText(SizeA) + ", " + sqlText(SizeB) + "," + 
									 sqlText(newA) + "," + sqlText(newB) + "," + 
									 "1," + sqlText(Trans.trim()) + "," + 
									 unCan + ", " + sqlText(Duid) + "," + 
									 sqlText(newSKU.trim()) + " " + ((so.onARA2T) ? ", " +  ItemID : "") + ");";
				else
					SQL =  "INSERT INTO InventoryChanges (ic_cuid, ic_empl, ic_sku, ic_size_a, ic_size_b, ic_trn_cd, ic_invoice, ic_date, ic_duid, ic_line, ic_garmentID, rdCount " + 
						   ((so.onARA2T) ? ", ic_ItemID" : "") + 
						   ") VALUES (" + cuid + ", " + 
									 sqlText(empl) + ", " +  
									 sqlText(SKU.trim()) + ", " +  
									 sqlText(SizeA) + ", " +  
									 sqlText(SizeB) + ", " + 
									 sqlText(Trans.trim()) + ", " + 
									 sqlText(Invoice) + ", " + 
									 sqlText(Date) + ", " + 
									 sqlText(Duid) + "," + Line + "," + 
									 sqlText(tmpGarment) + "," + Integer.toString(adb.getRDCount()) + 
									 ((so.onARA2T) ? ", " +  ItemID : "") + ");"; 

				// One execSQL runs per checked row, and getRDCount is called again for each one.
				adb.execSQL(SQL); 
			} 
	}

	private void updateList() {
		lAdapt.notifyDataSetChanged();
	}

	/**
	 * Turns any value into a quoted SQL literal with embedded single quotes doubled, e.g. O'Neil
	 * becomes 'O''Neil'; String.valueOf turns null into the text null, so a null argument is
	 * stored as 'null'.
	 */
	private static String sqlText(Object value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	private Bundle[] fetchGarms() {
		// Uses the same filter and order as getGISList but without the status filter, so status C
		// garments are included here; Checked starts at 0 for every row.
		SQL = " SELECT CAST(0 as INTEGER) as Checked, TRIM(is_garment),TRIM(is_stat_dt),TRIM(is_proc_st), TRIM(is_dt_insv),TRIM(is_RFID) " +  
			  "   FROM garmis " + 
		      "  WHERE is_cuid=" + cuid +
			  " AND TRIM(is_empl)=" + sqlText(empl.trim()) + " AND TRIM(is_skugrup)=" + sqlText(SKU.trim()) + "" +
			  " AND TRIM(is_size_a)=" + sqlText(SizeA.trim()) + " AND TRIM(is_size_b)=" + sqlText(SizeB.trim()) + " AND is_ItemID=" + ItemID + " " +
			  " ORDER BY is_garment, is_stat_dt ";
		return adb.getRecords(SQL);
	}
	
	private List<Bundle> getGarms() {
		List<Bundle> liBundles = new ArrayList<Bundle>();

		Bundle[] bndls = fetchGarms();
		// An empty result closes the screen as cancelled; the empty list is still returned so
		// callers have no null to handle.
		if (bndls.length == 0) {
			exitCancel();
			return liBundles;
		}
		for (int i=0;i<bndls.length;i++) liBundles.add(bndls[i]);
		return liBundles;
	}
	
	private void exitCancel() {
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}
	
	private GarmentTransRow[] getGISList() {
		Cursor c = null;
		GarmentTransRow[] GISChoiceArray = null;
		try {
			// With a cuid of -1 no query runs, the cursor stays null and the method returns null.
			if (cuid != -1) {
				SQL = "";
				SQL = " SELECT CAST(0 as INTEGER) as Checked, TRIM(is_garment),  TRIM(is_stat_dt),TRIM(is_proc_st), TRIM(is_dt_insv), TRIM(is_RFID) " +  
					  "   FROM garmis " +
				      "  WHERE is_cuid=" + cuid +
					  " AND TRIM(is_empl)=" + sqlText(empl.trim()) + " AND TRIM(is_skugrup)=" + sqlText(SKU.trim()) + 
					  " AND TRIM(is_size_a)=" + sqlText(SizeA.trim()) + " AND TRIM(is_size_b)=" + sqlText(SizeB.trim()) + " AND is_ItemID=" + ItemID + " ";
					 
				// Rows with status C are dropped when ActiveURI is set or when
				// mp_NoCancelledGarmsOnExchange is on.
				if (ActiveURI||so.mp_NoCancelledGarmsOnExchange)
					SQL =  SQL + " AND TRIM(is_proc_st) <> 'C' ";
					
				SQL =  SQL + " ORDER BY is_garment, is_stat_dt ";
				c = adb.rawQuery(SQL);
			}
		} 
		catch (Exception ex) {
			// no cursor when the query could not be run
		}
		if (c != null) {
			try {
				int iChecked = 0;
				String tmpGarment = "";
				String tmpRFID = "";
				String tmpBarcode = "";
				String tmpStatus = "";
				String tmpDate = "";
				String tmpServDate = "";
				// The array is sized to the full row count before reading; if a read throws, the
				// rows already built are kept and later slots stay null, which getView skips
				// through its null check.
				GISChoiceArray = new GarmentTransRow[c.getCount()];
				if (c.getCount()>0) {
					c.moveToFirst();
					for (int i=0; i<c.getCount(); i++) {					
						// Columns are read by position in SELECT order: 0 Checked, 1 barcode, 2
						// status date, 3 status, 4 service date, 5 RFID, and null columns become
						// empty strings; column 0 is the constant 0, so every row starts
						// unchecked.
						iChecked = (c.getString(0)==null ? 0 : c.getInt(0));
						tmpBarcode = (c.getString(1)==null ? "" : c.getString(1)); 
						tmpDate = (c.getString(2)==null ? "" : c.getString(2)); 
						tmpStatus = (c.getString(3)==null ? "" : c.getString(3));
						tmpServDate = (c.getString(4)==null ? "" : c.getString(4));
						tmpRFID = (c.getString(5)==null ? "" : c.getString(5));

						// Garment ID is the barcode, or the RFID when there is no barcode
						if (!tmpBarcode.trim().equals("") && !tmpBarcode.trim().equals("--")) 
							tmpGarment = tmpBarcode;
						else if (!tmpRFID.trim().equals("") && !tmpRFID.trim().equals("--"))
							tmpGarment = tmpRFID;

						GISChoiceArray[i] = new GarmentTransRow();
						GISChoiceArray[i].setISChecked(iChecked);
						GISChoiceArray[i].setISBARCODE(tmpBarcode);
						GISChoiceArray[i].setISDATE(tmpDate);						
						GISChoiceArray[i].setISSTAT(tmpStatus);
						GISChoiceArray[i].setISSERVDATE(tmpServDate);
						GISChoiceArray[i].setISRFID(tmpRFID);
						GISChoiceArray[i].setISGARMENT(tmpGarment);
						c.moveToNext(); 
					}
	 			}
			}
			catch (Exception ex) {
				// rows read so far are kept
			}
		}
		// The cursor is closed on both the success and the failure path.
		if (c != null) c.close();
		return GISChoiceArray;
	}
	
	/**
	 * Draws each GarmentTransRow into garmentsearch_listitem; items is the same lines array that
	 * saveChanges reads, so checkbox changes made here are what gets saved.
	 */
	private class GarmentAdapter extends ArrayAdapter<GarmentTransRow> {
		private GarmentTransRow[] items;
		private List<Bundle> Garments;
		
		public GarmentAdapter(Context context, int textViewResourceId, GarmentTransRow[] objects, List<Bundle> bndlGarms) {
			super(context, textViewResourceId, objects);
			this.items = objects;
			this.Garments = bndlGarms;
		}
		
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled convertView still shows an earlier row, so every field below is reset for
			// this position.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.garmentsearch_listitem, null);
			}
			
			final GarmentTransRow cs = items[position];
			if (cs != null) {
				CheckBox cbChecked = (CheckBox) v.findViewById(R.id.chkChangeGarm);
				if (cbChecked != null) {			
					// The listener is attached before setChecked, so a recycled checkbox fires the
					// listener for this position, not the one it last showed; the listener writes
					// 1 or 0 to both the bundle and the row.
					cbChecked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { 
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							GarmentTransRow cs = items[position];
							if (isChecked) {
								((Bundle) getGroup(position)).putInt("Checked", 1);
								cs.setISChecked(1);
							}
							else { 
								((Bundle) getGroup(position)).putInt("Checked", 0);
								cs.setISChecked(0);
							}
							updateList();
						}
					});
					cbChecked.setChecked((cs.getISChecked() == 1) ? true : false);
				}
				
				TextView tv = (TextView) v.findViewById(R.id.tvBarcode);
				if (tv != null)
					if (cs.BarcodeForDisplay().equals(""))
						tv.setVisibility(View.GONE);
					else {
						tv.setVisibility(View.VISIBLE);
						tv.setText(cs.BarcodeForDisplay());	
					}
				
				tv = (TextView) v.findViewById(R.id.tvRFID);
				if (tv != null)
					if (cs.RFIDForDisplay().equals(""))
						tv.setVisibility(View.GONE);
					else {
						tv.setVisibility(View.VISIBLE);
						tv.setText(cs.RFIDForDisplay());	
					}
				
				tv = (TextView) v.findViewById(R.id.tvStatus);
				if (tv != null) {
					// Shows the status code, its description and the date; status C is shown in
					// red and every other status in black.
					tv.setText(cs.getISSTAT().trim() + " - " + Helper.getStatusDescription(cs.getISSTAT(), adb) + " on " + cs.getISDATE());	
					if (cs.getISSTAT().trim().equals("C")) 
						tv.setTextColor(Color.RED);
					else
						tv.setTextColor(Color.BLACK);
				}
				
				tv = (TextView) v.findViewById(R.id.tvFlag);
				// The flag view is always hidden on this screen.
				if (tv != null) 
					tv.setVisibility(View.GONE);
				
				tv = (TextView) v.findViewById(R.id.tvServDate);
				if (tv != null)
					tv.setText(cs.getISSERVDATE());	
			}
			return v;
		}
	}
}
