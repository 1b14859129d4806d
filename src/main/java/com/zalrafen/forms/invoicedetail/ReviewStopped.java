package com.zalrafen.forms.invoicedetail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.classes.ZalrafenDecimal;
import com.zalrafen.operations.InvoiceDetailOperations;
import com.zalrafen.operations.InvoiceOperations;

public class ReviewStopped extends ReviewParentForm {
	/**
	 * Created in initScreen; unStopLine uses it to delete a line's adjustment.
	 */
	InvoiceDetailOperations detailOp; 	

	@Override
	protected void initScreen()
	{
		// Un-stopping is turned off when the invoice cannot be adjusted, or when the header's
		// hh_status for this date is nonzero and rt_NoCRI is off.
		if (!InvoiceDetailOperations.canAdjustInvoice(so, adb, Invoice, Date))
			AllowDelete = false;
		else if (adb.getInt("SELECT hh_status FROM rainvhhd WHERE TRIM(hh_invoice)=" + DatabaseUtils.sqlEscapeString(Invoice.trim()) + " AND hh_date=" + DatabaseUtils.sqlEscapeString(Date) + ";") != 0 && !so.rt_NoCRI)
			AllowDelete = false; 
		
		detailOp = new InvoiceDetailOperations(adb);
	}

	@Override
	protected Bundle[] loadItems()
	{
		// The join with rainvhdt supplies the wearer's names and can repeat a stop once per
		// matching detail line; DISTINCT folds these back into one row. Rows sort by employee,
		// then st_type.
		String sql = 
			"SELECT DISTINCT st_empl, hd_firstn, hd_lastn, st_sku, st_size_a, st_size_b, st_line, st_type" + (so.onARA2T ? ", st_ItemID " : " ") +
			"FROM stopList, rainvhdt " +
			"WHERE TRIM(st_invoice) = " + DatabaseUtils.sqlEscapeString(Invoice.trim()) + " AND st_empl=hd_empl AND hd_invoice=st_invoice " +
			"ORDER BY st_empl, st_type;";
		Bundle[] recs = adb.getRecords(sql);
		for (Bundle rec : recs) { 
			if (rec.getString("st_line").equals("0")) //Wearer stop - no description.
				rec.putString("hd_desc", "");
			else {
				// The description comes from the first detail line with this SKU on this invoice
				// and date; no match gives null, which is stored as "" so loadItemView can trim
				// it.
				String Desc = adb.getString("SELECT DISTINCT hd_desc FROM rainvhdt WHERE TRIM(hd_invoice)=" + DatabaseUtils.sqlEscapeString(Invoice.trim()) + " AND hd_date=" + DatabaseUtils.sqlEscapeString(Date) + " AND TRIM(hd_sku) = " + DatabaseUtils.sqlEscapeString(rec.getString("st_sku").trim()) + " LIMIT 1;");
				if (Desc == null) Desc = "";
				rec.putString("hd_desc", Desc);
			}
		}
		return recs;
	}
	
	@Override
	protected View loadItemView(LayoutInflater inflater, int position, Bundle rec)
	{
		View v = inflater.inflate(R.layout.reviewstoppedline, null);

		boolean Wearer = rec.getString("st_line").trim().equals("0");
		
		// lblLine - line
		TextView lblLine = (TextView) v.findViewById(R.id.lblLine);
		if (lblLine != null) 
			if (Wearer) //st_line = 0 in the stopList table.
				lblLine.setVisibility(TextView.GONE);	
			else
				lblLine.setText("Line: " + rec.getString("st_line").trim());

		// lblWearer - formatted ID Empl FirstName LastName
		TextView lblWearer = (TextView) v.findViewById(R.id.lblWearer);
		if (lblWearer != null)
		{
			if (Wearer)
			{
			    // Wearer rows drop the label's left margin and turn bold, while SKU rows keep the
			    // layout's margin.
			    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)lblWearer.getLayoutParams();
			    params.leftMargin = 0;
			    lblWearer.setLayoutParams(params);
			    lblWearer.setTypeface(null, Typeface.BOLD);		
			}
			String Empl = rec.getString("st_empl").trim();
			// Employee "0" marks an item stopped for the customer rather than for a wearer.
			if (Empl.equals("0"))
				lblWearer.setText("Customer Item");
			else
				lblWearer.setText(Empl + "  " + rec.getString("hd_firstn").trim() + " " + rec.getString("hd_lastn")); 
		}

		if (Wearer)
		{
			// A wearer stop has no SKU, so the SKU/size table is hidden.
			TableLayout tlSkuSize = (TableLayout) v.findViewById(R.id.tlSkuSize);
			// INVISIBLE rather than GONE keeps the table's space in the row while hiding its
			// contents.
			if (tlSkuSize != null)
				tlSkuSize.setVisibility(TableLayout.INVISIBLE);		
		} else
		{
			// lblSKU - SKU
			TextView lblSKU = (TextView) v.findViewById(R.id.lblSKU);
			if (lblSKU != null)
				lblSKU.setText(rec.getString("st_sku").trim());
			
			// lblDescription - Desc
			TextView lblDescription = (TextView) v.findViewById(R.id.lblDescription);
			if (lblDescription != null)
				lblDescription.setText(rec.getString("hd_desc").trim());
			
			// lblSize - st_size_a st_size_b
			TextView lblSize = (TextView) v.findViewById(R.id.lblSize);
			if (lblSize != null)
				lblSize.setText(rec.getString("st_size_a").trim() + " " + rec.getString("st_size_b").trim());
		}			

		return v;
	}
	
	@Override
	protected String getTitleText()
	{
		return "Stopped Items/Wearers";
	}
	
	@Override
	protected String getMenuPromptText() 
	{
		return "Un-Stop";
	}
	
	@Override
	protected String getNoItemSelectedPrompt() 
	{
		return "Please select an item to un-stop";
	}
	
	
	@Override
	protected void doDelete(int position, final Bundle data)
	{
		final String Line = data.getString("st_line").trim();
		final String Empl = data.getString("st_empl").trim();
		if (Line.equals("0")) 
		{
			AlertDialog.Builder Ask = new AlertDialog.Builder(this);
			Ask.setTitle("Zalrafen Mobile");
			Ask.setMessage("Un-stop all items for wearer " + Empl + "?");
			Ask.setCancelable(false);
			// One listener serves all three buttons: BUTTON1, BUTTON2 and BUTTON3 are the
			// positive, negative and neutral button IDs. Yes lifts the wearer stop and all of that
			// wearer's SKU stops, No lifts only the wearer stop, and Cancel changes nothing.
			DialogInterface.OnClickListener Handler = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				    switch (id)
				    {
					case DialogInterface.BUTTON1: //Yes 
						unStopWearer(data, true);
						break;
					case DialogInterface.BUTTON2: //Negative button
						break;
				    case DialogInterface.BUTTON3: //No button
						unStopWearer(data, false);
				     	break;
					} 
				}
			};
			Ask.setPositiveButton("Yes", Handler);
			Ask.setNegativeButton("Cancel", Handler);
			Ask.setNeutralButton("No", Handler);
			Ask.show();
		}
		else // Line # got passed, must be a SKU stop
		{
			AlertDialog.Builder Ask = new AlertDialog.Builder(this);
			Ask.setTitle("Zalrafen Mobile");
			// Employee "0" stops belong to the customer, so the prompt names the customer instead
			// of a wearer.
			if (Empl.equals("0"))
				Ask.setMessage("Un-stop SKU " + data.getString("st_sku").trim() + " for this customer?");
			else
				Ask.setMessage("Un-stop SKU " + data.getString("st_sku").trim() + " for wearer " + Empl + "?");
			Ask.setCancelable(false);
			Ask.setPositiveButton("Yes", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int id) {unStopItem(data);}});
			Ask.setNegativeButton("No", null);
		    Ask.show();
		}
	}
	/**
	 * With unStopSKUs false only the wearer's line-0 row is deleted and the SKU stops stay. With
	 * it true every stop row for the wearer on this invoice and date is deleted, and each SKU line
	 * is checked for an adjustment to remove.
	 */
	private void unStopWearer(Bundle rec, boolean unStopSKUs)
	{
		//line is 0 so we can find Wearer stop.
		String Empl = rec.getString("st_empl").trim();
		if (unStopSKUs)
		{
			// The SKU line numbers are read before the delete below, because that delete removes
			// those rows and would leave nothing to read.
			Bundle[] recs = adb.getRecords("SELECT st_line FROM stopList WHERE st_line<>0 AND TRIM(st_invoice) = " + DatabaseUtils.sqlEscapeString(Invoice.trim()) + " AND st_date=" + DatabaseUtils.sqlEscapeString(Date) + " AND TRIM(st_empl)=" + DatabaseUtils.sqlEscapeString(Empl) + ";");
			adb.execSQL("DELETE FROM stopList WHERE TRIM(st_invoice) = " + DatabaseUtils.sqlEscapeString(Invoice.trim()) + " AND st_date=" + DatabaseUtils.sqlEscapeString(Date) + " AND TRIM(st_empl)=" + DatabaseUtils.sqlEscapeString(Empl) + ";");
			boolean Recalculate = false;
			for (Bundle rec2 : recs)
				if (this.unStopLine(rec2.getString("st_line"))) Recalculate = true;
			// Charges are recalculated once after the loop, however many lines lost an adjustment,
			// and not at all if none did.
			if (Recalculate) InvoiceOperations.RecalculateCharges(adb, so, Invoice, Date);				
		} else adb.execSQL("DELETE FROM stopList WHERE TRIM(st_invoice) = " + DatabaseUtils.sqlEscapeString(Invoice.trim()) + " AND st_date=" + DatabaseUtils.sqlEscapeString(Date) + " AND TRIM(st_empl)=" + DatabaseUtils.sqlEscapeString(Empl) + " AND st_line=0;");
		refreshItems();
	}
	private void unStopItem(Bundle rec)
	{
		//line is NOT 0 so we can find SKU stop.
		String Empl = rec.getString("st_empl").trim();
		String Line = rec.getString("st_line");
		
		//Delete SKU.
		adb.execSQL("DELETE FROM stopList WHERE TRIM(st_invoice) = " + DatabaseUtils.sqlEscapeString(Invoice.trim()) + " AND st_date=" + DatabaseUtils.sqlEscapeString(Date) + " AND TRIM(st_empl)=" + DatabaseUtils.sqlEscapeString(Empl) + " AND st_line=" + Integer.parseInt(Line.trim()) + ";");
		adb.execSQL("DELETE FROM stopList WHERE TRIM(st_invoice) = " + DatabaseUtils.sqlEscapeString(Invoice.trim()) + " AND st_date=" + DatabaseUtils.sqlEscapeString(Date) + " AND TRIM(st_empl)=" + DatabaseUtils.sqlEscapeString(Empl) + " AND st_line=0;");
		
		//See if the MC was created as part of this stop item, and if so - recalculate. 
		if (this.unStopLine(Line))
			InvoiceOperations.RecalculateCharges(adb, so, Invoice, Date);				
		
		refreshItems();
	}
	/**
	 * Returns true when the detail line's adjustment exactly cancels it and has been deleted. Each
	 * adjustment value must equal the negated matching value: hd_adj_qty against hd_trn_qty,
	 * hd_adj_amt against hd_trn_amt, hd_imdaamt against hd_imd_amt, hd_imdaqty against hd_imd_qty.
	 * For example, a transaction qty of 3 and amount of 12.50 with an adjustment of -3 and -12.50,
	 * and the imd pairs likewise, counts as the MC and is removed. No matching row, or an
	 * exception before the match, gives false.
	 */
	private boolean unStopLine(String Line)
	{
		//See if the MC was created as part of this stop item, and if it was - remove it. Return true if so, false if not.
		boolean Recalculate = false;
		// Declared outside the try so the finally block can close it whatever happens.
		Cursor c = null;
		try { 
			c = adb.rawQuery("SELECT hd_adj_qty, hd_adj_amt, hd_imdaamt, hd_imdaqty, hd_trn_qty,hd_trn_amt, hd_imd_amt, hd_imd_qty FROM rainvhdt " +
			   		         "WHERE TRIM(hd_invoice)=" + DatabaseUtils.sqlEscapeString(Invoice.trim()) + " AND hd_date=" + DatabaseUtils.sqlEscapeString(Date) + " AND hd_line=" + Integer.parseInt(Line.trim()) + ";");
			if (c.moveToFirst())
			{
				ZalrafenDecimal hd_adj_qty  = new ZalrafenDecimal(c.getString(0));
				ZalrafenDecimal hd_adj_amt = new ZalrafenDecimal(c.getString(1));
				ZalrafenDecimal hd_imdaamt  = new ZalrafenDecimal(c.getString(2));
				ZalrafenDecimal hd_imdaqty = new ZalrafenDecimal(c.getString(3));
				ZalrafenDecimal hd_trn_qty    = new ZalrafenDecimal(c.getString(4));
				ZalrafenDecimal hd_trn_amt   = new ZalrafenDecimal(c.getString(5));
				ZalrafenDecimal hd_imd_amt    = new ZalrafenDecimal(c.getString(6));
				ZalrafenDecimal hd_imd_qty   = new ZalrafenDecimal(c.getString(7));
				if (hd_adj_qty.isEqualTo(hd_trn_qty.negate()) && hd_adj_amt.isEqualTo(hd_trn_amt.negate()) && hd_imdaamt.isEqualTo(hd_imd_amt.negate()) && hd_imdaqty.isEqualTo(hd_imd_qty.negate()))
				{
					//Delete the MC.
					Recalculate = true;
					// Recalculate is already true here, so the caller still recalculates if this
					// delete throws and the exception is swallowed below.
					detailOp.deleteLineAdjustment(Invoice, Date, Integer.parseInt(Line), false);
				}
			}
		} catch (Exception e) { } finally { if (c != null) c.close(); }
		return Recalculate;
	}
}
