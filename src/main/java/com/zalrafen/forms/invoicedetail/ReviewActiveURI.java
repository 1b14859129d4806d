/*
 * Lists the InventoryChanges rows for one invoice and date, grouped so that identical changes
 * collapse into one row with a garment count, and lets the user delete a whole group. loadItems
 * builds the grouped query, and loadItemView turns each returned Bundle into a row view. doDelete
 * asks for confirmation. On Yes, deleteInventoryChange removes the matching rows and calls
 * refreshItems. Whether deleting is allowed depends on the check in initScreen.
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

public class ReviewActiveURI extends ReviewParentForm {
	@Override
	protected void initScreen() {
		// AllowDelete is only ever cleared here, never set to true, so its earlier value holds
		// when adjusting is allowed.
		if (!InvoiceDetailOperations.canAdjustInvoice(so, adb, Invoice, Date)) {
			AllowDelete = false;
		}
	}
	
	@Override
	protected Bundle[] loadItems() {
		//Get the data
		String sql = "SELECT DISTINCT ic_cuid, ic_empl, ic_sku, ic_size_a, ic_size_b, ic_trn_cd, tc_type, tc_desc, hd_firstn, hd_lastn, hd_desc, ic_line, count(*) [Garments] " + 
		" FROM InventoryChanges INNER JOIN ipctrncd ON TRIM(ic_trn_cd)=TRIM(tc_code) " +
		" INNER JOIN rainvhdt ON ic_invoice=hd_invoice AND ic_date=hd_date AND ic_line=hd_line " +
		" WHERE TRIM(ic_invoice)=" + DatabaseUtils.sqlEscapeString(Invoice.trim()) + " AND ic_date=" + DatabaseUtils.sqlEscapeString(String.valueOf(Date)) +
		" GROUP BY ic_cuid, ic_empl, ic_sku, ic_size_a, ic_size_b, ic_trn_cd, tc_type, tc_desc, hd_firstn, hd_lastn,hd_desc, ic_line ";
		
		// The inner joins drop any change whose trimmed transaction code or header invoice, date
		// and line has no match. count(*) then counts rows sharing every grouped column, which is
		// what the Garments column shows.
		return adb.getRecords(sql);
	}
	
	@Override
	protected View loadItemView(LayoutInflater inflater, int position, final Bundle data) {
		View row = inflater.inflate(R.layout.reviewactiveuri, null);
		
		TextView label = (TextView)row.findViewById(R.id.lblWearer);
		if (label != null) {
			String empl = data.getString("ic_empl").trim();
			// A wearer of "0" means the change has no wearer, so the wearer label is hidden
			// instead of showing names.
			if (empl.equals("0")) {
				label.setVisibility(View.GONE);
			} else {
				label.setText(empl + "  " + data.getString("hd_firstn").trim() + " " + data.getString("hd_lastn").trim());
			}
		}
		
		label = (TextView)row.findViewById(R.id.lblSKUSize);
		if (label != null) {
			// The outer trim drops the trailing space when a size is blank, so SKU "A7" with sizes
			// "32" and "" shows "A7 32".
			label.setText(data.getString("ic_sku").trim() + " " + (data.getString("ic_size_a").trim() + " "+data.getString("ic_size_b").trim()).trim());
		}
		
		label = (TextView)row.findViewById(R.id.lblDesc);
		if (label != null) {
			label.setText(data.getString("hd_desc").trim());
		}
		
		label = (TextView)row.findViewById(R.id.lblTC);
		if (label != null) {
			label.setText(data.getString("ic_trn_cd").trim() + " - " + data.getString("tc_desc").trim());
		}
		
		label = (TextView)row.findViewById(R.id.txtOrig);
		if (label != null) {
			label.setText(data.getString("Garments"));
		}
		
		return row;
	}
	
	@Override
	protected String getTitleText() {
		return "Garment Decrease Requests";
	}
	
	@Override
	protected String getMenuPromptText() {
		return "Delete";
	}
	
	@Override
	protected String getNoItemSelectedPrompt() {
		return "Please select a garment decrease request to delete";
	}

	@Override
	protected void doDelete(int position, final Bundle data) {
		AlertDialog.Builder alert = null;
		String msg = "";
		String empl = data.getString("ic_empl").trim();
		// For wearer "15" and SKU "A7", this builds "Delete garment decrease request for wearer
		// 15, SKU A7?".
		if (!empl.equals("0")) {
			msg += "Delete garment decrease request for wearer " + empl + ", ";
		} else {
			msg += "Delete garment decrease request for ";
		}
		msg += "SKU " + data.getString("ic_sku").trim() + "?";
		
		alert = new AlertDialog.Builder(this);
		alert.setTitle("Zalrafen Mobile");
		alert.setMessage(msg);
		// Not cancelable, so the dialog closes only through Yes or No. No has a null listener and
		// just dismisses it.
		alert.setCancelable(false);
		
		alert.setPositiveButton("Yes",  new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteInventoryChange(data);
			}
			
		});
		
		alert.setNegativeButton("No", null);

		alert.show();
	}
	
	/**
	 * Removes every InventoryChanges row in the selected group for this invoice, date and line, so
	 * all garments counted in the selected row go at once.
	 */
	private void deleteInventoryChange(Bundle data) {
		//Delete the garment decrease request
		String sql = "DELETE FROM InventoryChanges WHERE TRIM(ic_invoice)=" + DatabaseUtils.sqlEscapeString(Invoice.trim()) + " AND ic_date=" + DatabaseUtils.sqlEscapeString(String.valueOf(Date)) + " AND ic_line=" + data.getString("ic_line") +
			" AND ic_cuid=" + DatabaseUtils.sqlEscapeString(data.getString("ic_cuid")) + " AND ic_empl=" + DatabaseUtils.sqlEscapeString(data.getString("ic_empl")) +
			" AND ic_sku=" + DatabaseUtils.sqlEscapeString(data.getString("ic_sku")) + " AND ic_size_a=" + DatabaseUtils.sqlEscapeString(data.getString("ic_size_a")) +
			" AND ic_size_b=" + DatabaseUtils.sqlEscapeString(data.getString("ic_size_b")) + " AND ic_trn_cd=" + DatabaseUtils.sqlEscapeString(data.getString("ic_trn_cd")); 
		// The key values come untrimmed from the grouped row, so they match the stored values
		// exactly, and ic_line is inserted unquoted as a number. refreshItems then reloads the
		// list so the deleted group disappears.
		adb.execSQL(sql);
		refreshItems();
	}

}
