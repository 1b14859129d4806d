/*
 * Shows a customer's open work orders as cards, each listing its line items, with the data read
 * off the main thread. initializeControls reads the customer id from the intent extras and starts
 * loader 0. onCreateLoader hands that id to WorkOrderLoader, whose loadInBackground reads the
 * openWo table and groups its rows into one container per work order. onLoadFinished then clears
 * the screen, inflates one openworkorder view per order and fills it with one openworkorderline
 * view per line.
 */
package com.zalrafen.forms.invoiceheader;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.zalrafen.R;
import com.zalrafen.classes.Enumerations;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.database.ZalrafenDB;
import com.zalrafen.parents.ZalrafenApplication;
import com.zalrafen.parents.ZalrafenForm;

/***
 * 
 * <h1>OpenWorkOrders</h1>
 * 
 * OpenWorkOrders shows all open work orders for a customer.
 *
 */

public class OpenWorkOrders extends ZalrafenForm implements LoaderManager.LoaderCallbacks<OpenWorkOrderContainer[]> {
       
	private LinearLayout woContainer;
	/**
	 * Customer id taken from the "cuid" extra, handed to the loader and bound into both of its
	 * queries.
	 */
	private int cuid;
	
    @Override
	protected void setScreen() {
		 setContentView(R.layout.invoiceworkorders);  		
	}

	@Override
	protected void initializeControls() {
		
		// Get Passed In Parameters
		cuid = getIntent().getExtras().getInt("cuid");		
		
		this.woContainer = (LinearLayout) this.findViewById(R.id.iwo_container);
		
		// initLoader may call onCreateLoader straight away, so cuid must already be set here; if a
		// loader with id 0 already exists, it is reused.
		getSupportLoaderManager().initLoader(0, null, this);
	}

	@Override
	protected void bindData() {
		
	}

	@Override
	protected void startEventHandlers() {
		
    }
    
	@Override
	public Loader<OpenWorkOrderContainer[]> onCreateLoader(int id, Bundle args) {
		// The loader keeps its own copy of the id, taken when it is created.
		return new WorkOrderLoader(this, cuid);
	}

	@Override
	public void onLoadFinished(Loader<OpenWorkOrderContainer[]> loader, OpenWorkOrderContainer[] data) {
		OpenWorkOrderLineContainer[] lines;
		
		SystemOptions so = adb.getSystemOptions();
		
		// Clearing first keeps a repeated delivery of data from stacking duplicate cards under the
		// old ones.
		if (this.woContainer != null)
			this.woContainer.removeAllViews();
		
		// The loader returns null when the customer has no open work orders
		if (data == null)
			return;
		
        LayoutInflater infalter = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (int i = 0; i < data.length; i++) {
			// Inflating with a null parent drops the layout's root parameters, which is why width,
			// height and margins are set by hand just below.
			LinearLayout linear = (LinearLayout) infalter.inflate(R.layout.openworkorder, null);
			LayoutParams lparams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// setMargins takes pixels, so each card gets 5 px at the sides and 10 px above and
			// below.
			lparams.setMargins(5, 10, 5, 10);
			linear.setLayoutParams(lparams);
			
			LinearLayout linecontainer = (LinearLayout) linear.findViewById(R.id.owo_linecontainer);
			LayoutParams llparams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			llparams.setMargins(0, 5, 0, 5);
			linecontainer.setLayoutParams(llparams);
			lines = data[i].getLineData();
			
			TextView tv = (TextView) linear.findViewById(R.id.owo_tv_wo);
			if (tv != null) tv.setText("WO " + Integer.toString(data[i].getWoNumber()));

			tv = (TextView) linear.findViewById(R.id.owo_tv_date);
			if (tv != null) tv.setText("Ordered " + data[i].getWoDate());
			
			TextView tvDelivery = (TextView)linear.findViewById(R.id.owo_tv_deliverydate);
			tvDelivery.setText("Delivery " + data[i].getWoDeliveryDate());
			// With the CleanRentalService customer setting, the delivery date is made INVISIBLE,
			// so it still takes its space in the layout, unlike GONE.
			if (so.cust == Enumerations.CustList.CleanRentalService) {
				tvDelivery.setVisibility(View.INVISIBLE);
				tvDelivery.setEnabled(false);
			}
			
			for (int j = 0; j < lines.length; j++) {
				RelativeLayout activeLine = (RelativeLayout) infalter.inflate(R.layout.openworkorderline, null);
				
				tv = (TextView) activeLine.findViewById(R.id.owol_tv_sku);
				if (tv != null) tv.setText("SKU " + lines[j].getSku().trim());
				
				tv = (TextView) activeLine.findViewById(R.id.owol_tv_size);
				if (tv != null) tv.setText("Size " + lines[j].getSizes().trim());
				
				tv = (TextView) activeLine.findViewById(R.id.owol_tv_desc);
				if (tv != null) tv.setText(lines[j].getDesc().trim());

				tv = (TextView) activeLine.findViewById(R.id.owol_tv_empl);
				if (tv != null) tv.setText("Wearer " + lines[j].getEmp().trim());
				
				tv = (TextView) activeLine.findViewById(R.id.owol_tv_qty);
				if (tv != null) tv.setText("Ordered " + Integer.toString(lines[j].getQuantity()));
				
				tv = (TextView) activeLine.findViewById(R.id.owol_tv_name);
				if (tv != null) tv.setText(lines[j].getEmployeeName());
				
				tv = (TextView) activeLine.findViewById(R.id.owol_tv_trancd);
				if (tv != null) tv.setText(lines[j].getTransactionCodeDescription().trim());
				
				tv = (TextView) activeLine.findViewById(R.id.owol_tv_assign);
				if (tv != null) tv.setText("Assigned " + Integer.toString(lines[j].getQtyAssgn()));
				
				tv = (TextView) activeLine.findViewById(R.id.owol_tv_comment);
				if (tv != null) {
					// A comment that is empty or only whitespace hides the view with GONE, so it
					// takes no space. Any other comment is shown trimmed, after the "Comment: "
					// prefix.
					if (lines[j].getComment().trim().equals("")) {
						tv.setVisibility(TextView.GONE);
					} else {
						tv.setText("Comment: " + lines[j].getComment().trim());
					}
				}
				
				linecontainer.addView(activeLine);
			}
			
			this.woContainer.addView(linear);
		}
		
	}

	@Override
	public void onLoaderReset(Loader<OpenWorkOrderContainer[]> loader) {
		
		
	}	
	
    /**
     * As a static class, the loader holds no reference to the activity. It takes the database and
     * system options from the application context when it is built.
     */
    private static class WorkOrderLoader extends AsyncTaskLoader<OpenWorkOrderContainer[]> {
    	
    	private int cuid;
    	private ZalrafenDB adb;
    	private SystemOptions so;
    	
    	public WorkOrderLoader(Context ctx, int cuid) {
    		super(ctx);
    		
    		adb = ((ZalrafenApplication)ctx.getApplicationContext()).adb;
    		this.cuid = cuid;
        	so = adb.getSystemOptions();
    	}
    	
		@Override
		protected void onStartLoading() {
		    // forceLoad on every start means each start re-runs both queries instead of reusing an
		    // earlier result.
		    forceLoad();
		}
    	
		@Override
		public OpenWorkOrderContainer[] loadInBackground() {
			
			adb.open();			
			
			// The number of distinct work order numbers sets the size of the result array.
			Cursor c1 = adb.rawQuery("SELECT DISTINCT(ow_wo) FROM openWo WHERE ow_cuid=?", new String[]{Integer.toString(cuid)});
			c1.moveToFirst();
			// Null means no orders. It is returned when the customer has no rows, or when the
			// first distinct number reads as 0, and onLoadFinished treats null as an empty screen.
			if (c1.getCount() == 0 || c1.getInt(0) == 0) { c1.close(); return null; }
			
			int woCount = c1.getCount();
			
			c1.close();
			
			
			Cursor c2 = adb.rawQuery("SELECT * FROM openWo WHERE ow_cuid=? ORDER BY ow_wo", new String[]{Integer.toString(cuid)});
			if (c2.getCount() == 0) { c2.close(); return null; }
			
			OpenWorkOrderContainer[] oworders = new OpenWorkOrderContainer[woCount];
			
			// Rows come sorted by ow_wo, so all lines of one order are next to each other. A new
			// container starts whenever the number differs from the previous row's. Example: rows
			// numbered 7, 7, 9 fill index 0 with two lines and index 1 with one, in an array of
			// length 2.
			int prevwo = -1;
			int index = -1;
			c2.moveToFirst();
			for (int i = 0; i < c2.getCount(); i++) {
				if (c2.getInt(c2.getColumnIndexOrThrow("ow_wo")) != prevwo) {
					index++;
					oworders[index] = new OpenWorkOrderContainer(
						c2.getInt(c2.getColumnIndexOrThrow("ow_wo")),
						c2.getString(c2.getColumnIndexOrThrow("ow_iss_dt")),
						c2.getString(c2.getColumnIndexOrThrow("ow_delv_dt")));
				}
				
				// Trimmed first and last names, joined with one space.
				String employeeName = c2.getString(c2.getColumnIndexOrThrow("ow_firstn")).trim() + " " + c2.getString(c2.getColumnIndexOrThrow("ow_lastn")).trim();
				// The item id is read only when so.onARA2T is set; otherwise each line gets 0.
				int oworder_rfid = 0;
				if(so.onARA2T)
					oworder_rfid = c2.getInt(c2.getColumnIndexOrThrow("ow_ItemID"));
				oworders[index].addLine(
					c2.getInt(c2.getColumnIndexOrThrow("ow_wo")),
					c2.getInt(c2.getColumnIndexOrThrow("ow_duid")),
					c2.getString(c2.getColumnIndexOrThrow("ow_empl")), 
					c2.getString(c2.getColumnIndexOrThrow("ow_skugrup")),
					c2.getString(c2.getColumnIndexOrThrow("ow_desc")), 
					c2.getString(c2.getColumnIndexOrThrow("ow_size_a")) + " " + c2.getString(c2.getColumnIndexOrThrow("ow_size_b")), 
					oworder_rfid, 
					c2.getInt(c2.getColumnIndexOrThrow("ow_q_order")), 
					employeeName, 
					c2.getString(c2.getColumnIndexOrThrow("ow_tran_cd")),
					c2.getString(c2.getColumnIndexOrThrow("ow_tc_desc")),
					c2.getInt(c2.getColumnIndexOrThrow("ow_q_assgn")),
					c2.getString(c2.getColumnIndexOrThrow("ow_wo_msg")));
				
				// Kept for comparison with the next row, to detect where the next order begins.
				prevwo = c2.getInt(c2.getColumnIndexOrThrow("ow_wo"));
				c2.moveToNext();
			}
			
			c2.close();
			
			return oworders;
		}
		
    }	
    
}
