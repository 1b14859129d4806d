/*
 * Lists the copy/add requests for one invoice and date and lets the user delete them after a
 * confirmation dialog. The NewItems flag, read by the parent form, chooses between two lists:
 * existing copy/adds joined to the invoice detail lines, or route-added new items with recurring
 * and one-time quantities. initScreen narrows the inherited delete permission, loadItems builds
 * the query and loadItemView fills one row. doDelete prompts, then deleteCopyAdd removes the rows;
 * for one-time new items it also removes their invoice detail lines and renumbers the lines that
 * remain. Every delete ends with refreshItems, which reloads the list from the database.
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

public class ReviewCopyAdds extends ReviewParentForm {

	/**
	 * Runs after the list is bound, and again on each refresh; either check turns off the delete
	 * menu and context menu for the rest of the screen, because nothing here sets AllowDelete back
	 * to true.
	 */
	protected void initScreen() {
		if (!InvoiceDetailOperations.canAdjustInvoice(so, adb, Invoice, Date))
			AllowDelete = false;
		
		// Existing copy/adds also stay read-only when the real-time copy/add option is on and the
		// invoice status is anything other than 0.
		if (!NewItems && so.real_time_copy_add && invoiceStatus != 0)
			AllowDelete = false;
	}

	protected Bundle[] loadItems() {
		String sql;
		if (!NewItems) {
			// Existing copy/adds take their description from the matching invoice detail line with
			// a blank hd_type, so a copy/add with no such line on this date is not listed.
			sql = "SELECT DISTINCT hd_desc, ca_empl, ca_firstn, ca_lastn, ca_sku, ca_size_a, ca_size_b, ca_qty, ca_trn_cd, tc_desc, hh_cuid " +
				" FROM copyadd, rainvhdt,rainvhhd, ipctrncd WHERE TRIM(ca_invoice) = '" + Invoice.trim() + "' AND hd_invoice=ca_invoice AND hd_date='" + Date +
				"' AND hd_sku=ca_sku AND LTRIM(RTRIM(hd_type))='' AND TRIM(tc_code)=TRIM(ca_trn_cd) AND hd_invoice = hh_invoice AND hd_date = hh_date ";
		} else {
			// New items alias the SKU group description as hd_desc so loadItemView reads one key
			// in both modes; the left join plus CASE turns a missing transaction code description
			// into an empty string, so the trim in loadItemView never gets a null.
			sql = "SELECT DISTINCT ca_line, sg_desc AS [hd_desc], ca_empl, ca_firstn, ca_lastn, ca_sku, ca_size_a, ca_size_b, ca_qty, ca_onetimeqty, ca_onetimeadd, ca_recurringadd, ca_trn_cd, " +
				"CASE WHEN tc_desc IS NULL THEN '' ELSE tc_desc END AS [tc_desc], hh_cuid" +
			    " FROM copyadd INNER JOIN rainvhhd ON ca_invoice=hh_invoice INNER JOIN riskugrp ON ca_sku=sg_skugrup LEFT OUTER JOIN ipctrncd ON ca_trn_cd=tc_code WHERE LTRIM(RTRIM(ca_invoice))='"
				 + Invoice.trim() + "' AND hh_date='" + Date + "' AND ca_routeadd=1 ";
		}
		// Both queries share this ordering, which groups the rows by wearer and then by SKU.
		sql += " ORDER BY ca_empl, ca_sku;";
		return adb.getRecords(sql);
	}

	protected View loadItemView(LayoutInflater inflater, int pos, Bundle item) {
		View cView = inflater.inflate(R.layout.reviewcopyaddline, null);
		TextView view;
		String tmp;
		
		view=(TextView)cView.findViewById(R.id.lblWearer);
		if (view!=null) {
			// A wearer of 0 means the request is not tied to a wearer, so the wearer label is
			// hidden.
			tmp = item.getString("ca_empl").trim();
			if (tmp.equals("0"))
				view.setVisibility(View.GONE);
			else
				view.setText(tmp + "  " + item.getString("ca_firstn").trim() + " " + item.getString("ca_lastn").trim());
		}
		// The two sizes are joined and trimmed first so blank sizes add no stray spaces: SKU ABC
		// with sizes L and blank shows as ABC L.
		view=(TextView)cView.findViewById(R.id.lblSKUSize);
		if (view!=null) {
			view.setText(item.getString("ca_sku").trim() + " " + 
				(item.getString("ca_size_a").trim() + " " + item.getString("ca_size_b").trim()).trim());
		}
		view=(TextView)cView.findViewById(R.id.lblDesc);
		if (view!=null) {
			view.setText(item.getString("hd_desc").trim());
		}
		view=(TextView)cView.findViewById(R.id.lblTC);
		if (view!=null) {
			// A blank transaction code leaves the label empty instead of showing a lone dash.
			if (item.getString("ca_trn_cd").trim().equals(""))
				view.setText("");
			else
				view.setText(item.getString("ca_trn_cd").trim() + " - " + item.getString("tc_desc").trim());
		}
		view=(TextView)cView.findViewById(R.id.txtQty);
		if (view!=null) {
			// Existing copy/adds show ca_qty as a one-time quantity and hide the second field; new
			// items show ca_qty only when flagged recurring and ca_onetimeqty only when flagged
			// one-time, each flag being the string 1.
			if (!NewItems)
				view.setText("One Time:\t" + item.getString("ca_qty"));
			else {
				if (item.getString("ca_recurringadd").equals("1"))
					view.setText("Recurring:\t" + item.getString("ca_qty"));
				else
					view.setVisibility(View.GONE);
			}
		}
		view=(TextView)cView.findViewById(R.id.txtOneTimeQty);
		if (view!=null) {
			if (!NewItems)
				view.setVisibility(View.GONE);
			else {
				if (item.getString("ca_onetimeadd").equals("1"))
					view.setText("One Time:\t" + item.getString("ca_onetimeqty"));
				else
					view.setVisibility(View.GONE);
			}
		}
		return cView;
	}

	protected String getTitleText() {
		if (!NewItems)
			return "Copy/Adds";
		else 
			return "New Items";
	}

	protected String getMenuPromptText() {
		return "Delete";
	}

	protected String getNoItemSelectedPrompt() {
		return "Please select an item to delete";
	}

	protected void doDelete(int pos, final Bundle adjustment) {
		String WearerID = adjustment.getString("ca_empl").trim();
		String prompt;
		
		// For wearer 12 and SKU ABC the prompt reads Delete request change for wearer 12, SKU
		// ABC?; wearer 0 drops the wearer part.
		if (!WearerID.equals("0"))
			prompt = "Delete request change for wearer " + WearerID + ", ";
		else
			prompt = "Delete request change for ";
		prompt += "SKU " + adjustment.getString("ca_sku").trim() + "?";
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Zalrafen Mobile");
		alert.setMessage(prompt);
		// The dialog can't be dismissed by back or outside taps, so it closes only through Yes or
		// No, and only Yes deletes.
		alert.setCancelable(false);

		alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				deleteCopyAdd(adjustment);
			}
		});
		
		alert.setNegativeButton("No", null);
		alert.show();
	}
	
	/**
	 * Rows are matched by wearer, invoice, SKU and both sizes after trimming, so every copy/add
	 * sharing that combination is removed, not only the row shown.
	 */
	private void deleteCopyAdd(Bundle adjustment) {
		if (!NewItems)
			adb.execSQL("DELETE FROM CopyAdd WHERE LTRIM(RTRIM(ca_empl))='" + adjustment.getString("ca_empl").trim() + 
				"' AND TRIM(ca_invoice) = '" + Invoice.trim() + "' AND LTRIM(RTRIM(ca_sku))='" + adjustment.getString("ca_sku").trim() + 
				"' AND LTRIM(RTRIM(ca_size_a))='" + adjustment.getString("ca_size_a").trim() + "' AND LTRIM(RTRIM(ca_size_b))='" + adjustment.getString("ca_size_b").trim() + "';");
		else { // with new items, we also need to delete associated line items
			adb.execSQL("DELETE FROM CopyAdd WHERE LTRIM(RTRIM(ca_empl))='" + adjustment.getString("ca_empl").trim() + 
					"' AND TRIM(ca_invoice) = '" + Invoice.trim() + "' AND LTRIM(RTRIM(ca_sku))='" + adjustment.getString("ca_sku").trim() + 
					"' AND LTRIM(RTRIM(ca_size_a))='" + adjustment.getString("ca_size_a").trim() + "' AND LTRIM(RTRIM(ca_size_b))='" + adjustment.getString("ca_size_b").trim() + 
					"' AND ca_routeadd=1;");
			
			// Only one-time new items carry their own invoice detail lines: the line at ca_line
			// plus any other line on this invoice and date whose bundle set SKU is this SKU.
			if (adjustment.getString("ca_onetimeadd").equals("1") && adjustment.getString("ca_line") != null) {
				// get lines to delete
				Bundle lines[] = adb.getRecords("SELECT hd_line FROM rainvhdt WHERE LTRIM(RTRIM(hd_invoice))='" + Invoice.trim() + 
						"' AND hd_date='" + Date + "' AND hd_line<>" + adjustment.getString("ca_line") + " AND LTRIM(RTRIM(hd_BundleSetSKU))='" + adjustment.getString("ca_sku").trim() +
						"' ORDER BY rainvhdt.hd_line ASC;");

				int i,count = 0;
				String line = "0";
				// Runs from lines.length down to 0, deleting lines.length + 1 rows: first ca_line,
				// then the fetched lines from highest to lowest; count ends at lines.length + 1
				// and line at the lowest fetched hd_line, or at ca_line when none came back.
				for (i = lines.length; i >= 0; i--) {
					if (i == lines.length)
						line = adjustment.getString("ca_line");
					else
						line = lines[i].getString("hd_line");
					adb.execSQL("DELETE FROM rainvhdt WHERE TRIM(hd_invoice)='" + Invoice.trim() + "' AND hd_date='" + Date + "' AND hd_line=" + line);
					count++;
				}
				// now clean up rest of line items and copyadd file
				adb.execSQL("UPDATE rainvhdt SET hd_line = hd_line - " + count + " WHERE TRIM(hd_invoice)='" + Invoice.trim() + "' AND hd_date='" + Date + "' AND hd_line > " + line);
				// After the shift, this resets the display order of whichever row now holds the
				// number line.
				adb.execSQL("UPDATE rainvhdt SET BundleSetDisplayOrder = 0 WHERE TRIM(hd_invoice)='" + Invoice.trim() + "' AND hd_date='" + Date + "' AND hd_line = " + line);
				// Copy/add line references above line move down by the same count, and the
				// header's line total is then recounted from the detail rows that remain.
				adb.execSQL("UPDATE copyadd SET ca_line = ca_line - " + count + " WHERE TRIM(ca_invoice)='" + Invoice.trim() + "' AND ca_line > " + line);
				adb.execSQL("UPDATE rainvhhd SET hh_lines = ( SELECT COUNT(*) FROM rainvhdt WHERE hd_invoice='" + Invoice + "' AND hd_date='" + Date +
						"' ) WHERE hh_invoice='" + Invoice + "' AND hh_date='" + Date + "'");
			}
		}
		
		// With the ancillary option on, the item-level options for this wearer, customer, SKU and
		// sizes are removed as well, in both modes.
		if (so.rt_ancillary)
			adb.execSQL("DELETE FROM snoption WHERE op_level='I' AND LTRIM(RTRIM(op_empl))='" + adjustment.getString("ca_empl").trim() +"' AND op_cuid = " +
			adjustment.getString("hh_cuid") +  
					" AND LTRIM(RTRIM(op_skugrup))='" + adjustment.getString("ca_sku").trim() +
					"' AND LTRIM(RTRIM(op_size_a))='" + adjustment.getString("ca_size_a").trim() + "' AND LTRIM(RTRIM(op_size_b))='" + adjustment.getString("ca_size_b").trim() + "';");
		
		// Reloads and rebinds, so the deleted rows disappear and the selection is cleared.
		refreshItems();
	}
}
