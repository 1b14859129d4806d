/*
 * Lists the invoice detail lines for one invoice and date that carry a nonzero inventory
 * adjustment, showing each line's original and adjusted quantity, and lets the user clear an
 * adjustment after confirmation. loadItems joins the lines to their transaction codes, and
 * loadItemView derives the new quantity from the code's type. doDelete confirms, then
 * deleteInventoryChange zeroes the adjustment and refreshes the list.
 */
package com.zalrafen.forms.invoicedetail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.operations.InvoiceDetailOperations;

public class ReviewInventoryChanges extends ReviewParentForm {
	
	protected void initScreen() {
		// Delete stays off for this screen when the invoice can't be adjusted.
		if (!InvoiceDetailOperations.canAdjustInvoice(so, adb, Invoice, Date))
			AllowDelete = false;
	}

	protected Bundle[] loadItems() {
		// Only lines with a blank, STI or URI type are shown, and the inner join drops any line
		// whose adjustment code has no transaction code row.
		String sql = "SELECT DISTINCT hd_desc, hd_empl, hd_firstn, hd_lastn, hd_sku, hd_size_a, hd_size_b, hd_inv_adj, hd_invadjtc, hd_line, hd_ras_qty, tc_type, tc_desc " +
				"FROM rainvhdt, ipctrncd WHERE TRIM(hd_invoice)='" + Invoice.trim() + "' AND hd_date='" + Date + "' " +
				"AND TRIM(hd_type) IN ('', 'STI','URI') AND hd_inv_adj <> 0 AND TRIM(tc_code) = TRIM(hd_invadjtc) ORDER BY hd_line";
		
		return adb.getRecords(sql);
	}

	protected View loadItemView(LayoutInflater inflater, int pos, Bundle item) {
		View cView = inflater.inflate(R.layout.reviewinventorychanges, null);
		TextView view;
		
		view=(TextView)cView.findViewById(R.id.lblLine);
		if (view!=null) {
			view.setText(item.getString("hd_line"));
		}
		view=(TextView)cView.findViewById(R.id.lblWearer);
		if (view!=null) {
			String WearerID = item.getString("hd_empl").trim();
			
			if (WearerID.equals("0"))
				view.setVisibility(View.GONE);
			else
				view.setText(WearerID + "  " + item.getString("hd_firstn").trim() + " " + item.getString("hd_lastn").trim());
		}
		view=(TextView)cView.findViewById(R.id.lblSKUSize);
		if (view!=null) {
			view.setText(item.getString("hd_sku").trim() + " " + 
				(item.getString("hd_size_a").trim() + " " + item.getString("hd_size_b").trim()).trim());
		}
		view=(TextView)cView.findViewById(R.id.lblDesc);
		if (view!=null) {
			view.setText(item.getString("hd_desc").trim());
		}
		view=(TextView)cView.findViewById(R.id.lblTC);
		if (view!=null) {
			view.setText(item.getString("hd_invadjtc").trim() + " - " + item.getString("tc_desc").trim());
		}
		view=(TextView)cView.findViewById(R.id.txtOrig);
		if (view!=null) {
			view.setText(item.getString("hd_ras_qty"));
		}
		view=(TextView)cView.findViewById(R.id.txtNew);
		if (view!=null) {
			String adj = item.getString("tc_type").trim();
			// Both quantities must parse as integers, or parseInt throws.
			int newQ = Integer.parseInt(item.getString("hd_ras_qty"));
			int adjQty = Integer.parseInt(item.getString("hd_inv_adj"));

			if (adj.equals("I"))
				newQ = newQ + adjQty;
			else if (adj.equals("D")) {
				newQ = newQ - adjQty;
				if (newQ < 0)
					newQ = 0;
			} else if (adj.equals("PI"))
				newQ = adjQty;
			
			view.setText(Integer.toString(newQ));
		}
		return cView;
	}

	protected String getTitleText() {
		return "Inventory Changes";
	}

	protected String getMenuPromptText() {
		return "Delete";
	}

	protected String getNoItemSelectedPrompt() {
		return "Please select an inventory change to delete";
	}

	protected void doDelete(int pos, final Bundle adjustment) {
		String WearerID = adjustment.getString("hd_empl").trim();
		String prompt;
		
		if (!WearerID.equals("0"))
			prompt = "Delete inventory change for wearer " + WearerID + ", ";
		else
			prompt = "Delete inventory change for ";
		prompt += "SKU " + adjustment.getString("hd_sku").trim() + "?";
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Zalrafen Mobile");
		alert.setMessage(prompt);
		// Only the Yes button clears the change; the dialog can't be cancelled any other way.
		alert.setCancelable(false);

		alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				deleteInventoryChange(adjustment);
			}
		});
		
		alert.setNegativeButton("No", null);
		alert.show();
	}
	
	private void deleteInventoryChange(Bundle adjustment) {
		// Clearing the adjustment on this hd_line also drops the line from the list on refresh,
		// since loadItems selects only lines whose hd_inv_adj is not 0.
		adb.execSQL("UPDATE rainvhdt SET hd_inv_adj=0, hd_invadjtc='', hd_invadjdte='' WHERE TRIM(hd_invoice)='" + Invoice.trim() + "' AND hd_date='" + 
			Date + "' AND hd_line=" + adjustment.getString("hd_line"));
		refreshItems();
	}
}
