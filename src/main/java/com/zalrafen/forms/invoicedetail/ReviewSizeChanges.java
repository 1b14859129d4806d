/*
 * Lists the pending size and SKU exchange requests for one invoice and lets the user delete one,
 * reloading the list afterwards. loadItems merges rows from the sizeChange and SC_WO tables into
 * one record set keyed by employee and SKU. loadItemView turns each record into a row and, through
 * getTCtype, looks up its transaction type to decide whether the exchange SKU fields show.
 * initScreen may clear AllowDelete, and doDelete asks for confirmation before
 * deleteSizeChangeRequest removes the matching rows from both tables.
 */
package com.zalrafen.forms.invoicedetail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.operations.InvoiceDetailOperations;

public class ReviewSizeChanges extends ReviewParentForm {
	
	@Override
	protected void initScreen()
	{
		// AllowDelete is left as inherited unless the invoice cannot be adjusted, or real-time
		// size or style changes are on and invoiceStatus is nonzero; either case turns it off.
		if (!InvoiceDetailOperations.canAdjustInvoice(so, adb, Invoice, Date))
			AllowDelete = false;
		else if ((so.real_time_size_changes || so.real_time_style_changes) && invoiceStatus != 0)
			AllowDelete = false;
	}
	
	@Override
	protected Bundle[] loadItems()
	{
		// In a SQLite UNION the result columns take the first SELECT's names, so every record,
		// including the SC_WO rows, is read with id_ keys such as id_Trans and id_newSKU.
		// sizeChange rows get the fixed code 'Z' and an empty new SKU. The optional item ID column
		// is added to both halves so their column counts match, and rows sort by employee, then
		// SKU.
		String sql = "SELECT DISTINCT hd_desc, id_empl, hd_firstn, hd_lastn, id_sku,'Z' [id_Trans], id_size_a, id_size_b, id_newa, id_newb, '' [id_newSKU] " + (so.onARA2T ? ", id_ItemID " : " ") +
					 "FROM sizeChange, rainvhdt " +
					 "WHERE TRIM(id_invoice)=" + DatabaseUtils.sqlEscapeString(Invoice.trim()) + " AND " + "hd_invoice=id_invoice AND hd_sku=id_sku AND id_empl=hd_empl UNION " +
					 "SELECT DISTINCT hd_desc, sc_empl, hd_firstn, hd_lastn, sc_sku, sc_trans [Trans], " +
					 			"sc_size_a, sc_size_b, sc_newa, sc_newb, sc_newSKU" + (so.onARA2T ? ", sc_ItemID " : " ") +
					 "FROM SC_WO INNER JOIN rainvhdt ON hd_invoice=sc_invoice AND hd_empl=sc_empl AND TRIM(hd_sku)=TRIM(sc_sku) " +
					 "WHERE TRIM(sc_invoice)=" + DatabaseUtils.sqlEscapeString(Invoice.trim()) + " ORDER BY id_empl, id_sku;";
		return adb.getRecords(sql);		
	}
	
	@Override
	protected View loadItemView(LayoutInflater inflater, int position, Bundle rec)
	{
		View v = inflater.inflate(R.layout.reviewsizechangeline,  null);

		String Empl = rec.getString("id_empl").trim();
		// Each row runs its own ipctrncd lookup; an unknown or null code yields "", which hides
		// the SKU exchange fields below.
		String TCtype = getTCtype(rec.getString("id_Trans").trim());
		
		// lblWearer - formatted ID Empl FirstName LastName
		TextView lblWearer = (TextView) v.findViewById(R.id.lblWearer);
		// An employee of "0" or blank is shown as a group, e.g. "0 Employee Items"; any other ID
		// is followed by the first and last name.
		if (lblWearer != null)
			if (Empl.equals("0") || Empl.equals(""))
				lblWearer.setText(Empl + " Employee Items");
			else
				lblWearer.setText(Empl + " " + rec.getString("hd_firstn").trim() + " " + rec.getString("hd_lastn").trim());
		
		// lblSKU - SKU
		TextView lblSKU = (TextView) v.findViewById(R.id.lblSKU);
		if (lblSKU != null)
			lblSKU.setText(rec.getString("id_sku").trim());

		// lblDescription - Desc
		TextView lblDescription = (TextView) v.findViewById(R.id.lblDescription);
		if (lblDescription != null)
			lblDescription.setText(rec.getString("hd_desc").trim());

		// txtOldSize - id_size_a id_size_b
		TextView txtOldSize = (TextView) v.findViewById(R.id.txtOldSize);
		if (txtOldSize != null)
			txtOldSize.setText(rec.getString("id_size_a").trim() + " " + rec.getString("id_size_b").trim());

		// txtNewSize - id_newa id_newb
		TextView txtNewSize = (TextView) v.findViewById(R.id.txtNewSize);
		if (txtNewSize != null)
			txtNewSize.setText(rec.getString("id_newa").trim() + " " + rec.getString("id_newb").trim());

		// txtOldSKU - id_sku
		TextView txtOldSKU = (TextView) v.findViewById(R.id.txtOldSKU);
		if (txtOldSKU != null) {
			txtOldSKU.setText(rec.getString("id_sku").trim());
			// Old and new SKU values only apply to type "S" transactions, so every other type
			// hides them and, further down, their labels too.
			if (!TCtype.trim().equals("S"))
				txtOldSKU.setVisibility(TextView.GONE);	
		}

		// txtNewSKUex - id_newSKU
		TextView txtNewSKUex = (TextView) v.findViewById(R.id.txtNewSKUex);
		if (txtNewSKUex != null) {
			txtNewSKUex.setText(rec.getString("id_newSKU").trim());
			if (!TCtype.trim().equals("S"))
				txtNewSKUex.setVisibility(TextView.GONE);
		}

		// lblNewSKUEx and lblOldSKU are labels placed on the layout. They become hidden if not Exchange SKU requests. 
		TextView lblNewSKUex = (TextView) v.findViewById(R.id.lblNewSKUEx);
		if (lblNewSKUex != null && !TCtype.trim().equals("S"))
			lblNewSKUex.setVisibility(TextView.GONE);	

		TextView lblOldSKU = (TextView) v.findViewById(R.id.lblOldSKU);
		if (lblOldSKU != null && !TCtype.trim().equals("S"))
			lblOldSKU.setVisibility(TextView.GONE);
		
		return v;
	}
	
	@Override
	protected String getTitleText()
	{
		return "Exchange Requests";
	}
	
	@Override
	protected String getMenuPromptText() 
	{
		return "Delete";
	}
	
	@Override
	protected String getNoItemSelectedPrompt() 
	{
		return "Please select an item to delete";
	}
	
	@Override
	protected void doDelete(int position, final Bundle data)
	{
		// The dialog cannot be dismissed by tapping outside it; only Yes runs the delete, and No
		// just closes it.
		String msg = "Delete request for wearer " + data.getString("id_empl").trim() + ", SKU " + data.getString("id_sku").trim() + "?";
		AlertDialog.Builder Ask = new AlertDialog.Builder(this);
		Ask.setTitle("Zalrafen Mobile");
		Ask.setMessage(msg);
		Ask.setCancelable(false);
		Ask.setPositiveButton("Yes", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int id) {deleteSizeChangeRequest(data);}});
		Ask.setNegativeButton("No", null);
	    Ask.show();
	}
	/**
	 * Removes every sizeChange and SC_WO row for this invoice, employee and SKU, whichever table
	 * the chosen row came from, then reloads the list so it matches the database.
	 */
	private void deleteSizeChangeRequest(Bundle rec)
	{
		//Delete the wearer's SKU request from the sizeChange and SC_WO tables.
		adb.execSQL("DELETE FROM sizeChange WHERE TRIM(id_invoice)=" + DatabaseUtils.sqlEscapeString(Invoice.trim()) + " AND TRIM(id_empl) = " + DatabaseUtils.sqlEscapeString(rec.getString("id_empl").trim()) + " AND TRIM(id_sku) = " + DatabaseUtils.sqlEscapeString(rec.getString("id_sku").trim()) + ";");
		adb.execSQL("DELETE FROM SC_WO WHERE TRIM(sc_invoice)=" + DatabaseUtils.sqlEscapeString(Invoice.trim()) + " AND TRIM(sc_empl) = " + DatabaseUtils.sqlEscapeString(rec.getString("id_empl").trim()) + " AND TRIM(sc_sku) = " + DatabaseUtils.sqlEscapeString(rec.getString("id_sku").trim()) + ";");
		refreshItems(); 
	}
	/**
	 * Maps a transaction code to its trimmed tc_type from ipctrncd; a null code, no matching row
	 * or any exception during the query all give an empty string, so callers never get null.
	 */
	private String getTCtype(String tc_code)
	{
		if (tc_code == null) return "";
		try {
			String sql = "SELECT * FROM ipctrncd WHERE TRIM(tc_code)=" + DatabaseUtils.sqlEscapeString(tc_code.trim());
			Bundle[] recs = adb.getRecords(sql);
			if (recs == null || recs.length == 0) return "";
			return recs[0].getString("tc_type").trim();
		} catch (Exception e) { return ""; }
	}
}
