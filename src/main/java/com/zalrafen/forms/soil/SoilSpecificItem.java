/*
 * Shows and edits the soil, lost, abused, clean and ragout counts of one invoice item, chosen from
 * a list of that invoice's items. initializeControls reads the invoice, date and line from the
 * intent. It then either builds the item list from the database and finds the item's position, or
 * takes a list and position handed over by a previous instance of this screen. bindData loads the
 * invoice header and the item's stored counts, from SoilCount when the item's Line is negative and
 * from rainvhdt otherwise, and fills labels and counters. saveCounts validates and writes back
 * along the same two paths, swipes save and reopen the screen on a neighbouring item, and counter
 * increments persist in the "Soil" shared preferences.
 */
package com.zalrafen.forms.soil;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.classes.Enumerations;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.operations.Helper;
import com.zalrafen.operations.SoilCount;
import com.zalrafen.parents.ZalrafenForm;

public class SoilSpecificItem extends ZalrafenForm {
	/**
	 * onDemand is set only in bindData, for an inventory item outside locker mode whose price type
	 * is 17; together with hh_healthcare it decides whether the clean counter is loaded and shown.
	 */
	private boolean onDemand=false, hh_healthcare;
	private CountEntry ceAbused,ceClean,ceLost,ceRagout,ceSoil;
	private TextView lblClean,lblCustomer,lblEmpl,lblInventory,lblRagout,lblSize,lblSKU;
	private Button btnClear,btnOk;
	private ScrollView sc;
	private SystemOptions so;
	private String lsInvoice, Date;
	/**
	 * Invoice header row from rainvhhd, loaded in bindData and reused by saveCounts for hh_cuid
	 * when it updates a SoilCount row.
	 */
	private Bundle rainvhhd; 
	/**
	 * Each Bundle describes one invoice item with keys such as Line, Duid, Empl, Locker, SKU,
	 * Description, SizeA, SizeB and Inventory; itemPosition indexes the item on screen.
	 */
	private Bundle[] itemList;
	private int lnLine, itemPosition;

	@Override
	protected void setScreen() {
		setContentView(R.layout.soilspecificitem);
	}

	@Override
	protected void initializeControls() {
		Bundle cmdData=null;
		
		cmdData = getIntent().getExtras();
		lsInvoice = cmdData.getString("Invoice");
		Date = cmdData.getString("Date");
		lnLine = cmdData.getInt("Line");
		
		if(so == null)
			so=adb.getSystemOptions();
		
		// First opening: no list was passed, so the item's employee, sku, sizes and item id are
		// read for the given line and located in the invoice's full item list.
		if(!cmdData.containsKey("ItemList")) {
			// With onARA2T off the query selects the literal 0 as hd_ItemID, so the position
			// lookup is given item id 0.
			String ItemQuery = "SELECT hd_empl, hd_sku, hd_size_a, hd_size_b, " + (so.onARA2T ? "" : "0 AS ") + "hd_ItemID FROM rainvhdt WHERE TRIM(hd_invoice)=" + DatabaseUtils.sqlEscapeString(lsInvoice.trim()) + " AND hd_date=" + DatabaseUtils.sqlEscapeString(Date) + " AND hd_line=" + lnLine + ";";
			Bundle item = adb.getRecord(ItemQuery);
			
			itemList = SoilCount.getInvoiceItems(adb, so, lsInvoice, Date);
			itemPosition = SoilCount.getItemPostion(itemList, item.getString("hd_empl"), item.getString("hd_sku"), item.getString("hd_size_a"), item.getString("hd_size_b"), Integer.parseInt(item.getString("hd_ItemID")));
		} else {
			// Bundles passed as an extra array come back as Parcelable[], so each element is cast
			// back to Bundle.
			Parcelable[] parcelables = cmdData.getParcelableArray("ItemList");
			itemList = new Bundle[parcelables.length];
			for(int i=0; i < parcelables.length; i++)
				itemList[i] = (Bundle)parcelables[i];
			itemPosition= cmdData.getInt("ItemPosition");
		}

		lblCustomer=(TextView)findViewById(R.id.ssi_tv_customer);
		lblEmpl=(TextView)findViewById(R.id.ssi_tv_empl);
		lblSize=(TextView)findViewById(R.id.ssi_tv_size);
		lblSKU=(TextView)findViewById(R.id.ssi_tv_sku);
		ceAbused=(CountEntry)findViewById(R.id.ssi_ce_abused);
		ceClean=(CountEntry)findViewById(R.id.ssi_ce_clean);
		ceLost=(CountEntry)findViewById(R.id.ssi_ce_lost);
		ceRagout=(CountEntry)findViewById(R.id.ssi_ce_ragout);
		ceSoil=(CountEntry)findViewById(R.id.ssi_ce_soil);
		sc=(ScrollView)findViewById(R.id.ssi_scroll);
		lblClean=(TextView)findViewById(R.id.ssi_tv_clean);
		lblRagout=(TextView)findViewById(R.id.ssi_tv_ragout);
		btnClear=(Button)findViewById(R.id.ssi_btn_clear);
		btnOk=(Button)findViewById(R.id.ssi_btn_ok);
		lblInventory=(TextView)findViewById(R.id.ssi_tv_inv);
	}

	@Override
	protected void startEventHandlers() {
		// Gestures are hooked only when the layout contains the scroll view.
		if(sc!=null)
			initGestures(sc);
		
		btnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				clearCounts();
			}
		});
		btnOk.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// When validation fails the alert is shown and the screen stays open.
				if(!saveCounts())
					return;

				finish();
			}
		});
	}

	@Override
	protected void bindData() {
		adb.open();
		Bundle item;
		Boolean SentRealTime=false, lockerMode;
		String sql;
		int line;
		
		so=adb.getSystemOptions();
		sql="SELECT hh_healthcare, hh_name, hh_cuid, hh_prt_lk, SentRealTime FROM rainvhhd WHERE TRIM(hh_invoice)=" + DatabaseUtils.sqlEscapeString(lsInvoice.trim()) + " AND hh_date=" + DatabaseUtils.sqlEscapeString(Date) + ";";
		rainvhhd = adb.getRecord(sql);
		hh_healthcare=rainvhhd.getString("hh_healthcare").equals("1");
		lockerMode=rainvhhd.getString("hh_prt_lk").equals("1");
		// The item's Line picks the source: a negative value names a SoilCount row keyed by
		// customer, duid and that id, while zero or more is an hd_line of the invoice detail.
		line=Integer.parseInt(itemList[itemPosition].getString("Line"));

		if(line < 0) {
			sql="SELECT sc_soil AS SoilCount, sc_lost AS Lost, sc_abused AS Abused, sc_clean AS Clean, sc_ragout AS Ragout, sc_pr_type AS PriceType FROM SoilCount WHERE sc_cuid=" + rainvhhd.getString("hh_cuid") + " AND sc_duid=" + itemList[itemPosition].getString("Duid") + " AND " + (so.onARA2T ? "sc_ID" : "sc_ItemID") + "=" + line;
		} else {
			// Only detail lines can be locked: they are read-only when the header was sent in real
			// time and real-time soil counts are enabled; SoilCount rows always stay editable.
			SentRealTime=(rainvhhd.getString("SentRealTime").equals("1") && so.real_time_soil_counts);
			sql="SELECT hd_sc AS SoilCount, hd_lost AS Lost, hd_abused AS Abused, hd_clean AS Clean, hd_ragout AS Ragout, hd_pr_type AS PriceType FROM rainvhdt WHERE TRIM(hd_invoice)=" + DatabaseUtils.sqlEscapeString(lsInvoice.trim()) + " AND hd_date=" + DatabaseUtils.sqlEscapeString(Date) + " AND hd_line=" + line ;
		}
		item=adb.getRecord(sql);

		// When the query returned no SoilCount column the labels and counters keep their layout
		// values, but the enabling and visibility steps below still run.
		if(item.containsKey("SoilCount")) {
			lblCustomer.setText(rainvhhd.getString("hh_name").trim());
			if(!lockerMode)
				lblEmpl.setText("Empl: " + itemList[itemPosition].getString("Empl").trim());
			else
				lblEmpl.setText("Locker: " + itemList[itemPosition].getString("Locker").trim());
			
			lblSKU.setText(itemList[itemPosition].getString("SKU").trim() + " " + itemList[itemPosition].getString("Description").trim());
			// sql is reused for the size text; SizeA "32" and blank SizeB give "Size: 32", and
			// both blank hide the size label.
			sql=itemList[itemPosition].getString("SizeA").trim() + " " + itemList[itemPosition].getString("SizeB").trim();
			
			if(!sql.trim().equals(""))
				lblSize.setText("Size: " + sql.trim());
			else
				lblSize.setVisibility(View.GONE);
			
			lblInventory.setText("Inventory: " + itemList[itemPosition].getString("Inventory"));
			
			// An Empl of "0" marks an inventory item. In locker mode the employee label shows only
			// when a locker number exists. Otherwise the SKU and size texts each move up one
			// label.
			if(itemList[itemPosition].getString("Empl").trim().equals("0")) {//inventory item
				if(lockerMode)//locker number is blank, hide empl label
					if(itemList[itemPosition].getString("Locker").trim().equals(""))
						lblEmpl.setVisibility(View.GONE);
					else
						lblEmpl.setVisibility(View.VISIBLE);
				else {//shift the empl,sku and size controls up one
					lblEmpl.setText(lblSKU.getText().toString().trim());
					lblSKU.setText(lblSize.getText().toString().trim());
					
					// When the size text copied up is only "Size:", the SKU label is hidden
					// instead of showing it.
					if(lblSKU.getText().toString().trim().equals("Size:"))
						lblSKU.setVisibility(View.GONE);
					
					if(item.getString("PriceType").trim().equals("17"))//on demand
						onDemand=true;
				}
			}

			
			ceSoil.setCount(Integer.parseInt(item.getString("SoilCount")));
			ceLost.setCount(Integer.parseInt(item.getString("Lost")));
			ceAbused.setCount(Integer.parseInt(item.getString("Abused")));
			ceRagout.setCount(Integer.parseInt(item.getString("Ragout")));

			// The stored clean count is used only when the clean counter is shown; otherwise it
			// starts at 0, so the next save writes 0 to clean.
			if(onDemand || hh_healthcare || so.rt_rteAudit)
				ceClean.setCount(Integer.parseInt(item.getString("Clean")));
			else
				ceClean.setCount(0);
		}

		//disable controls if already sent to the service
		ceSoil.setEnabled(!SentRealTime);
		ceLost.setEnabled(!SentRealTime);
		ceAbused.setEnabled(!SentRealTime);
		ceRagout.setEnabled(!SentRealTime);
		ceClean.setEnabled(!SentRealTime);
		btnClear.setEnabled(!SentRealTime);

		// Route audit always shows the clean counter; ragout shows only for healthcare invoices
		// under one particular customer setting.
		if(so.rt_rteAudit)
			setVisibleControls(true,hh_healthcare && so.cust==Enumerations.CustList.Logans);
		else
			setVisibleControls(onDemand || hh_healthcare,hh_healthcare && so.cust==Enumerations.CustList.Logans);

		loadPreferences();
	}

	private void setVisibleControls(boolean showClean,boolean showRagout) {
		if(showClean)	{
			ceClean.setVisibility(View.VISIBLE);
			lblClean.setVisibility(View.VISIBLE);
		} else {
			ceClean.setVisibility(View.GONE);
			lblClean.setVisibility(View.GONE);
		}

		if(showRagout)	{
			ceRagout.setVisibility(View.VISIBLE);
			lblRagout.setVisibility(View.VISIBLE);
		} else {
			ceRagout.setVisibility(View.GONE);
			lblRagout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Back saves whatever passes validation; the result of saveCounts is ignored and false is
	 * returned either way.
	 */
	@Override protected boolean handleOnBackPressed() {
		saveCounts();
		
		return false;
	}
	
	/**
	 * Returns "" when all counts pass, otherwise the message for the first failed limit. Checks
	 * run only with rt_soilLimits on, in the order soil, abuse, loss, each percentage before
	 * quantity. A limit of 0 or less switches that check off.
	 */
	private String validateScreen() {
		int TotalCount,Limit;

		if(so.rt_soilLimits) {
			TotalCount=Integer.parseInt(itemList[itemPosition].getString("Inventory"));
			
			//check for count over the maximum percentage count
			if(so.rt_maxsoilpct > 0) {
				// The percentage limit is taken of the item's inventory and truncated: 25 percent
				// of 10 is 2.5, giving 2, so a soil count of 3 fails.
				Limit=(int)((so.rt_maxsoilpct / 100.0) * TotalCount);
				if(ceSoil.getCount()>Limit)
					return String.format("Soil Count is above maximum %% limit. (%d maximum)",Limit);
			}
			//check for count over the maximum quantity count
			if(so.rt_maxsoilqty > 0)
				if(ceSoil.getCount()>so.rt_maxsoilqty)
					return String.format("Soil Count is above maximum quantity limit. (%d maximum)",so.rt_maxsoilqty);
			//----Abuse----
			//check for count over the maximum percentage count
			if(so.rt_maxabusepct > 0) {
				Limit=(int)((so.rt_maxabusepct / 100.0) * TotalCount);
				if(ceAbused.getCount()>Limit)
					return String.format("Abuse Count is above maximum %% limit. (%d maximum)",Limit);
			}
			//check for count over the maximum quantity count
			if(so.rt_maxabuseqty > 0)
				if(ceAbused.getCount()>so.rt_maxabuseqty)
					return String.format("Abuse Count is above maximum quantity limit. (%d maximum)",so.rt_maxabuseqty);
			//----Lost----
			//check for count over the maximum percentage count
			if(so.rt_maxlosspct > 0) {
				Limit=(int)((so.rt_maxlosspct / 100.0) * TotalCount);
				if(ceLost.getCount()>Limit)
					return String.format("Loss Count is above maximum %% limit. (%d maximum)",Limit);
			}
			//check for count over the maximum quantity count
			if(so.rt_maxlossqty > 0)
				if(ceLost.getCount()>so.rt_maxlossqty)
					return String.format("Loss Count is above maximum quantity limit. (%d maximum)",so.rt_maxlossqty);
		}
		return "";
	}

	/**
	 * Returns false without writing when validation fails. Negative lines update SoilCount by
	 * built SQL, also resetting SentRealTime to 0 when real-time counts are enabled. Detail lines
	 * are updated in rainvhdt with bound arguments. Increments are stored only after a successful
	 * write.
	 */
	private boolean saveCounts() {
		String Error=validateScreen();
		int line;
		ContentValues cv;

		if(!Error.equals("")) {
			Helper.showAlert(this,"Zalrafen Mobile",Error);
			return false;
		}

		adb.open();
		line=Integer.parseInt(itemList[itemPosition].getString("Line"));
		if(line < 0) {
			adb.execSQL("UPDATE SoilCount SET sc_soil=" + ceSoil.getCount() + ", sc_abused=" + ceAbused.getCount() + ", sc_lost=" + ceLost.getCount() + (so.real_time_soil_counts ? ", SentRealTime = 0":"") + ", sc_clean=" + ceClean.getCount() + ", sc_ragout=" + ceRagout.getCount() + " WHERE sc_cuid=" + rainvhhd.getString("hh_cuid") + " AND sc_duid=" + itemList[itemPosition].getString("Duid") + " AND " + (so.onARA2T ? "sc_ID" : "sc_ItemID") + "=" + line + ";");
		} else {
			//check for soil capped flag for continental
			if(so.cust == Enumerations.CustList.Continental) {
				// Under one customer setting a positive hd_soilCap caps the soil count: with a cap
				// of 5 and a count of 8 the counter is set to 5, which also shows on screen before
				// the row is written.
				Bundle item = adb.getRecord("SELECT hd_soilCap FROM rainvhdt WHERE TRIM(hd_invoice)=" + DatabaseUtils.sqlEscapeString(lsInvoice.trim()) + " AND hd_date=" + DatabaseUtils.sqlEscapeString(Date) + " AND hd_line=" + line);
				
				if(Integer.parseInt(item.getString("hd_soilCap")) > 0)//item is soil capped, do not allow a soil count in excess of the maximum stated
					if(Integer.parseInt(item.getString("hd_soilCap")) < ceSoil.getCount())//soil count is greater that maximum, then set the count to the maximum
						ceSoil.setCount(Integer.parseInt(item.getString("hd_soilCap")));
			}
			
			cv = new ContentValues();
			cv.put("hd_sc", ceSoil.getCount());
			cv.put("hd_lost", ceLost.getCount());
			cv.put("hd_abused", ceAbused.getCount());
			cv.put("hd_clean", ceClean.getCount());
			cv.put("hd_ragout", ceRagout.getCount());
			// The where clause matches the same trimmed invoice, date and line that bindData read
			// from.
			adb.update("rainvhdt", cv, "TRIM(hd_invoice)=? AND hd_date=? AND hd_line=?", new String[]{lsInvoice.trim(),Date,Integer.toString(line)});
		}

		savePreferences();

		return true;
	}
	
	/**
	 * Only left and right swipes move between items; any other direction is ignored. A returned
	 * position equal to the current one is taken to mean there is no neighbour in that direction.
	 */
	@Override protected void swipe(Enumerations.SwipeDirection direction) {
		boolean swipeLeft;
		int nextItem;
		Intent intent;
		
		if(direction == Enumerations.SwipeDirection.LEFT)
			swipeLeft=true;
		else if(direction == Enumerations.SwipeDirection.RIGHT)
			swipeLeft=false;
		else
			return;
		
		//get the next or previous item position
		nextItem=SoilCount.getNextOrPreviousItemPostion(swipeLeft, itemList, itemPosition);
		
		if(nextItem == itemPosition)//no next or prev items		
			return;
		
		// Counts are saved before moving on; a validation failure keeps the user on this item.
		if(!saveCounts())
			return;
		
		//launch the specific item screen
		intent=new Intent(this,SoilSpecificItem.class);
		intent.putExtra("Invoice", lsInvoice);
		intent.putExtra("Date", Date);
		// Passing the list and target position lets the new instance skip the database lookup in
		// initializeControls; Line is taken from the target item.
		intent.putExtra("ItemList",itemList);
		intent.putExtra("ItemPosition", nextItem);
		intent.putExtra("Line", Integer.parseInt(itemList[nextItem].getString("Line")));
		startActivity(intent);
		if(swipeLeft)
			overridePendingTransition(R.anim.slide_left,R.anim.hold);
		else
			overridePendingTransition(R.anim.slide_right,R.anim.hold);
		// Finishing this instance after the new one starts keeps only one item screen on the back
		// stack.
		finish();
	}
	
	/**
	 * Each counter's increment defaults to 1 when none has been stored yet.
	 */
	private void loadPreferences() {
		SharedPreferences prefs= getSharedPreferences("Soil", 0);
		
		if(ceAbused != null)
			ceAbused.setIncrement(prefs.getInt("iAbusedIncrement", 1));
		if(ceClean != null)
			ceClean.setIncrement(prefs.getInt("iCleanIncrement", 1));
		if(ceLost != null)
			ceLost.setIncrement(prefs.getInt("iLostIncrement", 1));
		if(ceRagout != null)
			ceRagout.setIncrement(prefs.getInt("iRagoutIncrement", 1));
		if(ceSoil != null)
			ceSoil.setIncrement(prefs.getInt("iSoilIncrement", 1));
	}

	private void savePreferences() {
		SharedPreferences prefs= getSharedPreferences("Soil", 0);
		// commit writes synchronously, so the increments are stored before saveCounts returns.
		SharedPreferences.Editor editor = prefs.edit();
		
		if(ceAbused != null)
			editor.putInt("iAbusedIncrement",ceAbused.getIncrement());
		if(ceClean != null)
			editor.putInt("iCleanIncrement",ceClean.getIncrement());
		if(ceLost != null)
			editor.putInt("iLostIncrement",ceLost.getIncrement());
		if(ceRagout != null)
			editor.putInt("iRagoutIncrement",ceRagout.getIncrement());
		if(ceSoil != null)
			editor.putInt("iSoilIncrement",ceSoil.getIncrement());
		
		editor.commit();
	}
	
	/**
	 * Zeroes every counter and resets increments to 1 on screen only; nothing reaches the database
	 * or the preferences until the next successful save.
	 */
	private void clearCounts() {
		if(ceAbused != null) {
			ceAbused.setCount(0);
			ceAbused.setIncrement(1);
		}
		if(ceClean != null) {
			ceClean.setCount(0);
			ceClean.setIncrement(1);
		}
		if(ceLost != null) {
			ceLost.setCount(0);
			ceLost.setIncrement(1);
		}
		if(ceRagout != null) {
			ceRagout.setCount(0);
			ceRagout.setIncrement(1);
		}
		if(ceSoil != null) {
			ceSoil.setCount(0);
			ceSoil.setIncrement(1);
		}
	}
}
