/*
 * Lists the special inventory records for one wearer's SKU and size on an invoice line, with no
 * actions on them. setScreen takes the keys from the launching intent and sets up the frame,
 * initializeControls finds the list, and bindData queries riSpecInv and hands the rows to
 * SpecialInvAdapter. The onARA2T system option changes three things: the item ID filter, the sort
 * order and whether due dates are shown.
 */
package com.zalrafen.forms.invoicedetail;

import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.operations.Helper;
import com.zalrafen.operations.InvoiceDetailOperations;
import com.zalrafen.parents.ZalrafenForm;

public class SpecialInventories extends ZalrafenForm {
	private SystemOptions so;
	private ListView lvLines;
	private String Invoice, Date, Empl, SKU, SizeA, SizeB;
	/**
	 * Line is used only to set up the frame; Cuid, Duid and ItemID filter the query.
	 */
	private int Line, Cuid, Duid, ItemID;
	private Bundle[] specialInventories;
	
	@Override
	protected void setScreen()
	{
		Bundle extras = getIntent().getExtras();
		Invoice = extras.getString("Invoice"); //Required.
		Date = extras.getString("Date"); //Required.
		Line = extras.getInt("Line"); //Required.
		Cuid = extras.getInt("Cuid"); //Required.
		Duid = extras.getInt("Duid"); //Required.
		Empl = extras.getString("Empl"); //Required.
		SKU = extras.getString("SKU"); //Required.
		SizeA = extras.getString("SizeA"); //Required.
		SizeB = extras.getString("SizeB"); //Required.
		// Bundle.getInt returns 0 when the extra is missing; ItemID only filters the query when
		// onARA2T is on.
		ItemID = extras.getInt("ItemID"); //Not required.

		so = adb.getSystemOptions();
		InvoiceDetailOperations.setFrame(this, adb, so, Invoice, Date, Line, R.layout.specialfuturelist, false, false);
	}

	@Override
	protected void initializeControls()
	{
		lvLines = (ListView) findViewById(R.id.lvLines);
	}

	@Override
	protected void startEventHandlers() {}

	@Override
	protected void bindData()
	{
		String sql = 
			"SELECT * FROM riSpecInv " +
			"WHERE si_cuid=" + Integer.toString(Cuid) + " AND si_duid=" + Integer.toString(Duid) + " AND TRIM(si_empl)=" + DatabaseUtils.sqlEscapeString(Empl.trim()) + " AND TRIM(si_sku)=" + DatabaseUtils.sqlEscapeString(SKU.trim()) + " " +
				"AND TRIM(si_size_a)=" + DatabaseUtils.sqlEscapeString(SizeA.trim()) + " AND TRIM(si_size_b)=" + DatabaseUtils.sqlEscapeString(SizeB.trim()) + (so.onARA2T ? " AND si_ItemID=" + Integer.toString(ItemID) : "");
		// With onARA2T, a row sorts by its holdout date when it has one, and by its due date when
		// holdout is NULL, blank or '1900-01-01', then by due and soil pull. Without it, rows sort
		// by holdout, then soil pull.
		sql += (so.onARA2T) ? 
				" ORDER BY (CASE WHEN si_holdout IS NULL OR si_holdout='' OR si_holdout='1900-01-01' THEN si_due ELSE si_holdout END), si_due, si_soilPull;" :
				" ORDER BY si_holdout, si_soilPull;";
		specialInventories = adb.getRecords(sql);
		// The rows are shown in query order; SpecialInvAdapter.getView builds each one.
		lvLines.setAdapter(new SpecialInvAdapter(this, R.layout.specialfuturelist, specialInventories));
	}

	private class SpecialInvAdapter extends ArrayAdapter<Bundle> {
	    LayoutInflater inflater;

	    public SpecialInvAdapter(Context context, int textViewResourceId, Bundle[] objects) {
	        super(context, textViewResourceId, objects);
	        inflater = (LayoutInflater)context.getSystemService(LAYOUT_INFLATER_SERVICE);
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        // Each call inflates its own row; convertView is not used.
	        View row = inflater.inflate(R.layout.specialfuturerecord, null);
	        Bundle rec = this.getItem(position);
	        
	        TextView txtHoldout = (TextView) row.findViewById(R.id.txtHoldout);
	        // A holdout date that Helper.EmptyDate reports as empty shows blank rather than a
	        // formatted date.
	        if (txtHoldout != null)
	        	if (Helper.EmptyDate(rec.getString("si_holdout")))
	        		txtHoldout.setText("");
	        	else
	        		txtHoldout.setText(Helper.sqlDateToReadableDate(rec.getString("si_holdout")));
	        
			TextView lblDue = (TextView) row.findViewById(R.id.lblDue);
			// Due dates appear only when onARA2T is on; otherwise both the label and the value are
			// hidden.
			if (lblDue != null && !so.onARA2T)
				lblDue.setVisibility(TextView.GONE);	

	        TextView txtDue = (TextView) row.findViewById(R.id.txtDue);
	        if (txtDue != null)
	        {
	        	if (!so.onARA2T) txtDue.setVisibility(TextView.GONE);	
	        	else if (Helper.EmptyDate(rec.getString("si_due")))
	        		txtDue.setText("");
	        	else
	        		txtDue.setText(Helper.sqlDateToReadableDate(rec.getString("si_due")));
	        }

	        TextView txtSoilPull = (TextView) row.findViewById(R.id.txtSoilPull);
	        // Soil pull is always formatted, with no empty-date check.
	        if (txtSoilPull != null)
	        	txtSoilPull.setText(Helper.sqlDateToReadableDate(rec.getString("si_soilPull")));

	        // Quantity and original quantity are shown as stored, without formatting.
	        TextView txtQty = (TextView) row.findViewById(R.id.txtQty);
	        if (txtQty != null)
	        	txtQty.setText(rec.getString("si_qty"));

	        TextView txtOrigQty = (TextView) row.findViewById(R.id.txtOrigQty);
	        if (txtOrigQty != null)
	        	txtOrigQty.setText(rec.getString("si_original"));
	    
	        return row;
	    }
	}

}
