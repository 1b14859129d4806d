package com.zalrafen.operations;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.classes.Enumerations;
import com.zalrafen.classes.InvoiceHeaderObject;
import com.zalrafen.classes.InvoiceLineObject;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.database.ZalrafenDB;

public class InvoiceOperations 
{
	private ZalrafenDB adb = null;
	
	public boolean setStartDeliveryTime(String invoice, String date, String timeStr) 
	{
		adb.open();
		try 
		{
			ContentValues cv = new ContentValues();
			cv.put("hh_starttime", timeStr);
			cv.put("hh_notEnded", false);
			// Starting a delivery puts the stop time back to 1900-01-01 and clears hh_notEnded, so
			// an earlier stop is dropped. The method returns true even when the update throws.
			cv.put("hh_stoptime", "1900-01-01");
			String[] whereVals = new String[] { invoice.trim(), date };
			adb.update("rainvhhd", cv, "TRIM(hh_invoice)=? AND hh_date=?", whereVals);
		}
		catch (Exception e) 
		{	
			Log.v("InvoiceOperations.java","Failed to set start time");
		}
		return true;
	}
	
	
	public void setEndDeliveryTime(Context context, int imgInvoiceTime_visibility, String invoice, String date, String timeStr, boolean completed)
	{
		// 0 equals View.VISIBLE, so a visible settle image blocks the stop time and shows the
		// alert.
		if(imgInvoiceTime_visibility == 0) 
		{
			Helper.showAlert(context, "Zalrafen Mobile", "Invoice has not been settled");
			return;
		}
		
		ContentValues cv = new ContentValues();
		cv.put("hh_stoptime", timeStr);
		if(!completed) 
		{
			cv.put("hh_notEnded", true);
		}
		else 
		{
			cv.put("hh_notEnded", false);
		}
		String[] whereVals = new String[] { invoice.trim(), date };
		adb.update("rainvhhd", cv, "trim(hh_invoice)=? AND hh_date=?", whereVals);
	}
	
	public boolean otherUnsettledInvoicesForCustomer(SystemOptions opt, Context context, String invoice, int cuid) 
	{		
		// --- customers with ability to show messages ---
		if(opt.rt_unsettled) 
		{
			// determine if there are other unsettled invoices - show a message if there are
			String sql = "SELECT * FROM rainvhhd  WHERE hh_cuid=? AND hh_status<>? AND TRIM(hh_invoice)<>?";
			// Status 1 is left out, and so is this invoice, so only the customer's other invoices
			// with any other status count.
			String[] selArgs = new String[] { Integer.toString(cuid), Integer.toString(1), invoice.trim() };
			Cursor cur = adb.rawQuery(sql, selArgs);
			int cnt = cur.getCount();
			cur.deactivate();
			if(cnt > 0) 
			{
				Helper.showAlert(context, "Zalrafen Mobile", "There are unsettled invoices for this customer.");
				return true;
			}
		}
		
		return false;
	}
	
	public boolean areAllPT17ItemsEntered(String invoiceNumber, String date, SystemOptions opt, String typ, String sigFilename, int delNoSig, boolean sigArrayIsEmpty, boolean redatedInvoice, boolean pt17OnlyCheck)
	{
		// ignore credit invoices
		if(pt17OnlyCheck && !invoiceNumber.toUpperCase().startsWith("C") && !invoiceNumber.toUpperCase().startsWith("S"))
		{
			boolean setupScreen = true;
			
			if(opt.rt_redateSig && typ != null && sigFilename != null)
			{
				if(typ.trim().length() > 0 && sigFilename.trim().length() > 0)
				{
					// With a redated signature, the check is skipped when delNoSig is 0, the type
					// is "C", no signature points were captured and a signature file name exists.
					if(delNoSig == 0 && typ.trim().equals("C") && sigArrayIsEmpty == true && sigFilename.trim().equals("") == false)
					{
						setupScreen = false;
					}
				}
			}
			
			// The query also does not run when no signature points were captured on an invoice
			// that is not redated.
			if(setupScreen == true && !(sigArrayIsEmpty == true && redatedInvoice == false))
			{
				String curSql;
				if(opt.rt_SkipASAConfirmHandheld) {
					// With this option, only lines that have a nonzero hd_def_qty, ei_ras_qty or
					// hd_special are counted.
					curSql = "SELECT COUNT(*) FROM rainvhdt " +
						" WHERE TRIM(hd_invoice)=? " + 
						" AND hd_pr_type=17 " + 
						" AND LENGTH(TRIM(hd_type))=0 " + 
						" AND NOT TRIM(hd_trn_cd) IN ('AL','RC') " + 
						" AND ItemChanged=0 AND hd_date=? AND (hd_def_qty <> 0 OR ei_ras_qty <> 0 OR hd_special <> 0)";
				} else {
					curSql = "SELECT COUNT(*) FROM rainvhdt " +
						" WHERE TRIM(hd_invoice)=? " + 
						" AND hd_pr_type=17 " + 
						" AND LENGTH(TRIM(hd_type))=0 " + 
						" AND NOT TRIM(hd_trn_cd) IN ('AL','RC') " + 
						" AND ItemChanged=0 AND hd_date=?";
				}
				// leave out credited minimum lines
				if(opt.cf_excludeMinOnPT17Credit) 
					curSql += " AND NOT ((hd_trn_amt + hd_adj_amt + hd_imd_amt + hd_imdaamt) = 0 AND (hd_trn_amt + hd_imd_amt) > 0)";
				
				String[] curSelArgs = new String[] { invoiceNumber.trim(), date };
				Cursor tcur = adb.rawQuery(curSql, curSelArgs);
				tcur.moveToFirst();
				int cnt = tcur.getInt(0);
				// Any matching type 17 line means some items are not entered yet, so the result is
				// false.
				if(cnt > 0) 
				{
					tcur.deactivate();
					return false;
				}
				tcur.deactivate();	
			}
		}
		return true;
	}
	
	public boolean areAllSupergroupSoilCountsEntered(String invoiceStr, String date) 
	{
		String s = "SELECT COUNT(*) FROM rainvhdt " +
		" WHERE TRIM(hd_invoice)=? " + 
		" AND hd_pr_type IN(1,2,3,4,5,7,8,9,12,13,14,16,20,22) " + 
		" AND TRIM(hd_trn_cd)='RS' " +
		" AND su_RequireSoilOnAccept=1 " + 
		" AND hd_sc<0 " + // only soiled
		" AND ei_exclse=0 " +
		" AND hd_date=? " +
		" AND TRIM(hd_type)='' ";
		
		String[] selArgs = new String[] { invoiceStr.trim(), date };
		Cursor cur = adb.rawQuery(s, selArgs);
		cur.moveToFirst();
		// False when any RS line on the invoice matches the soil filters with hd_sc below zero.
		if(cur.getInt(0)>0) 
		{
			cur.deactivate();
			return false;
		}
		else
			return true;
	}
	
	public boolean areAllNewDeliveryQtyEntered(SystemOptions opt, String invoice, String date) 
	{
		if(opt.cust == Enumerations.CustList.VogueLinen) 
		{
			String sql =  "SELECT Count(*) FROM rainvhdt " + 
					 " WHERE TRIM(hd_invoice)=? " + 
		             " AND delEntered = 0 AND sg_garment=0 " +
		  			 " AND LENGTH(TRIM(hd_type))=0 " + 
		  			 " AND TRIM(hd_trn_cd)='RS' " +
		  			 " AND hd_date=? ";
			String[] sArgs = new String[] {invoice, date};
			Cursor c = adb.rawQuery(sql, sArgs);
			c.moveToFirst();
			if(c.getInt(0) > 0) 
			{
				c.deactivate();
				return true;
			}
			else 
			{
				c.deactivate();
				return false;
			}
		}
		else
			return false;
	}

	public boolean updateRedateRoute(String invoice, int route)
	{
		ContentValues cv = new ContentValues();
		cv.put("hh_rdtRoute", route);
		String[] whereVals = new String[] { invoice.trim() };
		// Matches on the invoice number alone, so every date with that number is updated.
		adb.update("rainvhhd", cv, "TRIM(hh_invoice)=?", whereVals);
		return true;
	}

	public boolean updateCharges(String invoice, double sm, double ec, double ev, double oc, double dc, double hc, double st, double stc, double gst, double gstc)
	{
		ContentValues cv = new ContentValues();
		cv.put("hh_sm_adj", sm);
		cv.put("hh_ec_adj", ec);
		cv.put("hh_ev_adj", ev);
		cv.put("hh_oc_adj", oc);
		cv.put("hh_dc_adj", dc);
		cv.put("hh_hc_adj", hc);
		// Taxes are stored net of their credits. For example, st 5.00 with stc 1.25 stores 3.75.
		cv.put("hh_st_adj", st - stc);
		cv.put("hh_gst_adj", gst - gstc);
		// As in updateRedateRoute, every date for the invoice number gets the same adjustments.
		String[] whereVals = new String[] { invoice.trim() };
		adb.update("rainvhhd", cv, "TRIM(hh_invoice)=?", whereVals);
		return true;
	}
	
	public boolean isHealthcareInvoice(String invNo, String date) 
	{
		// Unlike the other lookups, hh_invoice is compared without TRIM, so invNo must match the
		// stored value exactly.
		return adb.getBoolean("SELECT hh_healthcare FROM rainvhhd WHERE hh_invoice='" + Helper.aq(invNo) + "' AND hh_date='" + Helper.aq(date) + "';");
	}
	
	
	public void changePayType(String invNo, String invDate, String payType, String origCc)
	{
		String sql = "UPDATE rainvhhd SET hh_paytype=?, hh_origcc=?  WHERE TRIM(hh_invoice)=? AND hh_date=?";	
		String[] params = new String[] { payType, origCc, invNo.trim(), invDate };
		adb.execSQL(sql, params);
	}
	
	public void changePayType(String invNo, String invDate, String payType)
	{
		String sql = "UPDATE rainvhhd SET hh_paytype=?  WHERE TRIM(hh_invoice)=? AND hh_date=?";	
		String[] params = new String[] { payType, invNo.trim(), invDate };
		adb.execSQL(sql, params);
	}
	
	public static void setFrame(Activity activity, ZalrafenDB adb, SystemOptions opt, String invNo, String date, int layoutToLoad) 
	{
		String strSql;
		
		if(opt == null) opt =  adb.getSystemOptions(); 
		
		strSql = "SELECT hh_name, hh_account, hh_branch, hh_dept, hh_stop, hh_healthcare, hh_stop, cu_NoShelfStock, hh_prt_lk, hh_batch FROM rainvhhd WHERE TRIM(hh_invoice)='" + Helper.aq(invNo.trim()) + "' AND hh_date='" + Helper.aq(date) + "';";
		Bundle bInv = adb.getRecord(strSql);
		
		Bundle bInv2 = null;
		boolean isHealthcare = false;
		
		// The layout has to be set before any findViewById call. The two layouts hold different
		// views, which is why each lookup is null-checked.
		if(bInv.getString("hh_healthcare").equals("1")) 
		{
			isHealthcare = true;
			strSql = "SELECT hd_msg FROM rainvhdt WHERE TRIM(hd_invoice)='" + Helper.aq(invNo.trim()) + "' AND hd_date='" + Helper.aq(date) + "' LIMIT 1;";
			bInv2 = adb.getRecord(strSql);
			activity.setContentView(R.layout.invoiceheaderframe_healthcare);
		}
		else
		{
			activity.setContentView(R.layout.invoiceheaderframe_default);
		}
		
		TextView tv = (TextView)activity.findViewById(R.id.txt_hh_name);
		if (tv != null) 
		{
			tv.setText(bInv.getString("hh_name").trim());
		}
		
		tv = (TextView)activity.findViewById(R.id.txt_hh_invoice);
		if (tv != null) 
		{
			tv.setText(invNo.trim());	
		}
		
		TextView tvABD = (TextView)activity.findViewById(R.id.txt_abd);
		if (tvABD != null) 
		{
			tvABD.setText(bInv.getString("hh_account") + "-" + bInv.getString("hh_branch") + "-" + bInv.getString("hh_dept"));
		}
		
		tv = (TextView)activity.findViewById(R.id.txt_hh_date);
		if (tv != null) 
		{
			tv.setText(Helper.sqlDateToReadableDate(date));
		}
		
		if(isHealthcare)
		{
			tv = (TextView)activity.findViewById(R.id.txtDeliveryUnit);
			if (tv != null)
			{
				// bInv2 is loaded only on the healthcare path, and this block runs only when
				// isHealthcare is true.
				tv.setText(bInv2.getString("hd_msg").trim());
			}
			
			tv = (TextView)activity.findViewById(R.id.txtBatch);
			if (tv != null)
			{
				tv.setText("Batch: " + bInv.getString("hh_batch").trim());
			}
		}
		
		FrameLayout layoutContent = (FrameLayout)activity.findViewById(R.id.flPlaceHolder);
		LayoutInflater inflater = LayoutInflater.from(activity);
		// attachToRoot true adds the requested layout inside flPlaceHolder of the header frame set
		// above.
		inflater.inflate(layoutToLoad, layoutContent, true);
	}
	
	public String[] getServiceTypes() 
	{	
		return getServiceTypes(adb);
	}

	public static String[] getServiceTypes(ZalrafenDB adb) 
	{
		String[] ret = null;
		Bundle[] recs;
		String strSql;

		// -- Handles case that items with empty serv. type doesnt appear in list
		strSql = "SELECT DISTINCT tp_type FROM sncstype ORDER BY tp_type;";
		recs = adb.getRecords(strSql);

		if (recs != null) 
		{
			// ORDER BY puts an empty type first, so only index 0 is checked. Rows "", "A" give
			// ["", "A"]; rows "A", "B" give [" ", "A", "B"], so the list always starts with one
			// blank choice. Returns null when getRecords returns null.
			int nStartIndex = (recs.length > 0 && recs[0].getString("tp_type").trim().equals("")) ? 1 : 0;

			if (nStartIndex == 1) 
			{
				ret = new String[recs.length];
			} 
			else 
			{
				ret = new String[recs.length + 1];
				ret[0] = " ";
			}

			for (int n = 0; n < recs.length; n++) {
				ret[n + (nStartIndex == 1 ? 0 : 1)] = recs[n].getString("tp_type").trim();
			}
		}

		return ret;
	}
	
	public String[] getServiceSubTypes(String type) 
	{
		return getServiceSubTypes(adb, type);
	}
	
	public static String[] getServiceSubTypes(ZalrafenDB adb, String type) 
	{
		String[] ret = null;
		Bundle[] recs;
		String strSql;
		
		// -- Handles case that items with empty serv. type doesnt appear in list
		strSql = "SELECT tp_sub_type FROM sncstype WHERE TRIM(tp_type)='"
				+ Helper.aq(type.trim()) + "' ORDER BY tp_sub_type;";
		recs = adb.getRecords(strSql);

		if(recs != null) 
		{
			// Same blank-first rule as getServiceTypes, applied to the sub types of one trimmed
			// type.
			int nStartIndex = (recs.length > 0 && recs[0].getString("tp_sub_type").trim().equals("")) ? 1 : 0;

			if (nStartIndex == 1)
				ret = new String[recs.length];
			else 
			{
				ret = new String[recs.length + 1];
				ret[0] = " ";
			}

			for (int n = 0; n < recs.length; n++) 
			{
				ret[n + (nStartIndex == 1 ? 0 : 1)] = recs[n].getString("tp_sub_type").trim();
			}
		}

		return ret;
	}
	
	public static void recalculateInvoiceTotals (ZalrafenDB adb2, SystemOptions opt, InvoiceHeaderObject invObj) {
		boolean rollUp = false;
		
		// Curtain lines are recalculated only when all four flags are set. Each line is adjusted
		// to hd_trn_qty plus hd_adj_qty, and then the invoice charges are recalculated.
		if ((opt.cf_TrackCubicleCurtains) && (opt.rt_ScanCurtains) && (invObj.hh_healthcare) && (invObj.cu_TrackCubicleCurtains)) {
			InvoiceDetailOperations idOps = new InvoiceDetailOperations(adb2);
			InvoiceLineObject[] ilArray = idOps.getCurtainInvoiceLines(invObj.hh_invoice, invObj.hh_date);
			
			for(int i = 0; i < ilArray.length; i++) {
				InvoiceLineObject il = ilArray[i];
				idOps.adjustLine(il, il.hd_trn_qty + ilArray[i].hd_adj_qty, true, rollUp);
			}
			
			RecalculateCharges(adb2, opt, invObj);
		}
	}
	
	public static void recalculateInvoiceTotals (ZalrafenDB adb2, SystemOptions opt, String inv, String date) {		
		InvoiceHeaderObject invObj = getInvoiceHeader(adb2, inv, date);
		recalculateInvoiceTotals(adb2, opt, invObj);
	}
	
	public static void processChippedLinenLines(ZalrafenDB adb, SystemOptions opt) {
		
	}
	
	public static void processChippedLinenBundles(ZalrafenDB adb, SystemOptions opt) {
		String command = "SELECT DISTINCT lb_cuid FROM clBundles WHERE lb_Status='L';";
		Bundle[] customerList = adb.getRecords(command);
		
		for (int i = 0; i < customerList.length; i++) {
			String cuid = customerList[i].getString("lb_cuid");
			
			command = "SELECT DISTINCT lb_sku, lb_size_a, lb_size_b, lb_empl, lb_duid, lb_ItemID FROM clBundles WHERE lb_cuid='" + Helper.aq(cuid) + "';";
			Bundle[] skuList = adb.getRecords(command);
			
			for (int i2 = 0; i2 < skuList.length; i2++) {
				// The constant '0' AS Filled gives each returned line its own counter. ORDER BY
				// hd_invoice fills lower invoice numbers first.
				Bundle[] invoiceList = adb.getRecords("SELECT hd_invoice, hd_date, (hd_trn_qty+hd_adj_qty) AS QTY, '0' AS Filled FROM rainvhdt inner join rainvhhd on hh_date = hd_date and hh_invoice = hd_invoice WHERE hh_cuid=" + cuid + 
						" AND trim(hd_sku)='" + Helper.aq(skuList[i2].getString("lb_sku").trim()) + "'" +
						" AND trim(hd_size_a)='" + Helper.aq(skuList[i2].getString("lb_size_a").trim()) + "'" +
						" AND trim(hd_size_b)='" + Helper.aq(skuList[i2].getString("lb_size_b").trim()) + "'" +
						" AND trim(hd_empl)='" + Helper.aq(skuList[i2].getString("lb_empl").trim()) + "'" +
						" AND hd_duid=" + skuList[i2].getString("lb_duid") + 
						" AND hd_ItemID=" + skuList[i2].getString("lb_ItemID") +
						" AND TRIM(hd_type) = ''" +
						" AND TRIM(hd_trn_cd) in ('RS','DS','I','SI')" +
						" ORDER BY hd_invoice;"
						);
				Bundle[] bundleList = adb.getRecords("SELECT * FROM clbundles WHERE lb_cuid=" + cuid + 
						" AND trim(lb_sku)='" + Helper.aq(skuList[i2].getString("lb_sku").trim()) + "'" +
						" AND trim(lb_size_a)='" + Helper.aq(skuList[i2].getString("lb_size_a").trim()) + "'" +
						" AND trim(lb_size_b)='" + Helper.aq(skuList[i2].getString("lb_size_b").trim()) + "'" +
						" AND trim(lb_empl)='" + Helper.aq(skuList[i2].getString("lb_empl").trim()) + "'" +
						" AND lb_duid=" + skuList[i2].getString("lb_duid") + 
						" AND lb_ItemID=" + skuList[i2].getString("lb_ItemID") +
						" AND lb_Status='L';"
						);
				// bundles can only be assigned when a matching invoice line exists
				if (bundleList.length > 0 && invoiceList.length > 0) {
					for (int i3 = 0; i3 < bundleList.length; i3++) {
						// first invoice line that still has room, otherwise the first line
						Bundle nextBundle = null;
						boolean bundleFound = false;
						for (int i4 = 0; i4 < invoiceList.length; i4++) {
							// Picks the first invoice line whose running Filled total is still
							// below its quantity; the bundleFound flag keeps later matches from
							// replacing it. With lines of QTY 10 and 5 and three bundles of size
							// 6, the first two bundles go to line one (0, then 6, both below 10)
							// and the third to line two.
							if (Integer.parseInt(invoiceList[i4].getString("QTY")) > Integer.parseInt(invoiceList[i4].getString("Filled")) && !bundleFound) {
								nextBundle = invoiceList[i4];
								bundleFound = true;
							}
						}
						// When every line is already full, the bundle still goes to the first
						// line, so Filled can exceed QTY.
						if (!bundleFound) {
							nextBundle = invoiceList[0];
						}
						
						int filled = Integer.parseInt(bundleList[i3].getString("lb_size"));
						// Filled is kept as a string in the row Bundle, so it is parsed,
						// incremented by lb_size and written back for the next bundle to see.
						nextBundle.putString("Filled", ("" + (Integer.parseInt(nextBundle.getString("Filled")) + filled)).trim());
						adb.execSQL("UPDATE clbundles SET lb_InvoiceNumber=? , lb_InvoiceDate=?  WHERE TRIM(lb_BundleBC)=? ", new String[] {nextBundle.getString("hd_invoice"), nextBundle.getString("hd_date"), bundleList[i3].getString("lb_BundleBC").trim()});
					}
				}	
			}
		}
	}
	
	public boolean invoiceHasBundleSets(String invoice, String invoiceDate) {
		return invoiceHasBundleSets(adb, invoice, invoiceDate);
	}
	
	public static boolean invoiceHasBundleSets(ZalrafenDB adb2, String invoice, String invoiceDate) {
		String sql = "SELECT COUNT(*) FROM rainvhdt WHERE TRIM(hd_invoice)=? AND hd_date=? AND TRIM(hd_BundleSetSKU)<>''"; 
		Cursor cur = adb2.rawQuery(sql, new String[] { invoice.trim(), invoiceDate });
		cur.moveToFirst();
		int cnt = cur.getInt(0);
		cur.deactivate();
		// True when at least one line on the invoice carries a non-blank bundle set SKU.
		return (cnt > 0);
	}
	
	public boolean invoiceHasGarmentVerificationCounts(String invoice, String invoiceDate) {
		return invoiceHasGarmentVerificationCounts(adb, invoice, invoiceDate);
	}
	
	public static boolean invoiceHasGarmentVerificationCounts(ZalrafenDB adb2, String invoice, String invoiceDate) {
		String sql = "SELECT COUNT(*) FROM rainvhdt WHERE TRIM(hd_invoice)=? AND hd_date=? AND hd_GarmentVerificationCount > 0"; 
		Cursor cur = adb2.rawQuery(sql, new String[] { invoice.trim(), invoiceDate });
		cur.moveToFirst();
		int cnt = cur.getInt(0);
		cur.deactivate();
		return (cnt > 0);
	}
	
	public int getDeliveryUnitId(String invoice, String invoiceDate) {		
		InvoiceDetailOperations idOps = new InvoiceDetailOperations(adb); 
		return idOps.getDeliveryUnitId(invoice, invoiceDate);
	}
}
