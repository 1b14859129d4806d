package com.zalrafen.operations;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;
import com.zalrafen.classes.ZalrafenDecimal;
import com.zalrafen.classes.Enumerations;
import com.zalrafen.classes.InvoiceHeaderObject;
import com.zalrafen.classes.InvoiceSignature;
import com.zalrafen.classes.InvoiceTotal;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.database.ZalrafenDB;

public class InvoiceOperations {

	private ZalrafenDB adb;

	private void finishAcceptOrRedate(String invoice, String date,
			InvoiceSignature sig, String timeStamp, double cashCollect,
			String checkNumber, boolean redateInv, String redateCode,
			String redateTime, boolean addProd, String ToCustSeal,
			String ToPlantSeal) {

		int cuid = 0;
		boolean ThisRedate = false;
		String sPayType = "";
		String dStop=null;
		int NoSig=0;
		SystemOptions options=adb.getSystemOptions();
		ContentValues values = new ContentValues();

		// TRIM on the stored invoice lets padded values match the trimmed argument; every update
		// below uses the same filter.
		Cursor cursor = adb.rawQuery("SELECT hh_paytype, hh_redate, hh_initials, cu_nosig," +
				" hh_stoptime, hh_cuid " + " FROM rainvhhd " +
				" WHERE TRIM(hh_invoice)=? AND hh_date=?",
				new String[] { invoice.trim(), date });

		// With no matching header, nothing is written: no status, payment, end time or unsettled
		// check.
		if (cursor.getCount() > 0) {

			cursor.moveToFirst();
			sPayType = cursor.getString(0);
			ThisRedate = cursor.getInt(1) != 0;
			String InvoiceInitials = cursor.getString(2);
			NoSig=cursor.getInt(3)!=0?1:0;
			// If reading the stop time fails, dStop stays null and is passed on to setEndTime as
			// is.
			try{
				dStop=cursor.getString(4);
			} catch (Exception e){}
			cuid = cursor.getInt(5);
			cursor.deactivate();
			// Totals are recalculated before any status or payment column changes.
			recalculateInvoiceTotals(adb, options, invoice, date);


			// Status 3 applies to a redate unless the pay type is L with the redate signature
			// prompt enabled; that case is settled in the next branch instead.
			if (redateInv
					&& (!sPayType.trim().toUpperCase().equals("L") || !options.rt_prompSigRedate)) {

				values.clear();
				values.put("hh_status", 3);
				values.put("hh_redate", true);
				values.put("hh_redtdt", redateTime); // redate stamp
				values.put("hh_addprod", addProd);
				values.put("hh_redtcod", redateCode);
				values.put("hh_timestamp", timeStamp);
				if (sig != null && sig.signature != null)
					values.put("hh_signature", sig.signature);
				if (sig != null && sig.initials != null)
					values.put("hh_initials", sig.initials);

				adb.update("rainvhhd", values, "TRIM(hh_invoice)=? AND hh_date=?", new String[] { invoice.trim(), date });
			} else if ((options.cust== Enumerations.CustList.Morgan && ThisRedate)
					|| ((options.cust!=Enumerations.CustList.Morgan && (ThisRedate)
							&& options.rt_redateSig && sPayType.trim()
							.toUpperCase().equals("C") && !InvoiceInitials
							.trim().equals("")) || (redateInv
							&& sPayType.toUpperCase().equals("L") && options.rt_prompSigRedate))) {

				if (redateInv && sPayType.toUpperCase().equals("L")
						&& options.rt_prompSigRedate) {

					values.clear();
					values.put("hh_status", 1);
					values.put("hh_settledOnRedate", true);
					values.put("hh_redate", true);
					if (sig != null && sig.initials != null)
						values.put("hh_initials", sig.initials);
					if (sig != null && sig.signature != null)
						values.put("hh_signature", sig.signature);
					values.put("hh_redtdt", redateTime); // redate stamp
					values.put("hh_addprod", addProd);
					values.put("hh_redtcod", redateCode);
					values.put("hh_timestamp", timeStamp);
					adb.update("rainvhhd", values, "TRIM(hh_invoice)=? AND hh_date=?", new String[] { invoice.trim(), date });

				} else {
					// Only the status changes here; the timestamp, signature and initials from the
					// earlier redate are left as stored.
					values.clear();
					values.put("hh_status", 1);
					adb.update("rainvhhd", values, "TRIM(hh_invoice)=? AND hh_date=?", new String[] { invoice.trim(), date });
				}
			} else if (sPayType.toUpperCase().equals("C") && !options.rt_CODsig) {
				values.clear();
				values.put("hh_status", 1);
				values.put("hh_timestamp", timeStamp);
				adb.update("rainvhhd", values, "TRIM(hh_invoice)=? AND hh_date=?", new String[] { invoice.trim(), date });
			} else if (NoSig!=0){
				values.clear();
				values.put("hh_status", 1);
				values.put("hh_timestamp", timeStamp);
				adb.update("rainvhhd", values, "TRIM(hh_invoice)=? AND hh_date=?", new String[] { invoice.trim(), date });
			}else {

				values.clear();
				values.put("hh_status", 1);
				values.put("hh_timestamp", timeStamp);
				// Signature and initials are written only when supplied, so a null keeps whatever
				// is already stored.
				if (sig != null && sig.signature != null)
					values.put("hh_signature", sig.signature);
				if (sig != null && sig.initials != null)
					values.put("hh_initials", sig.initials);
				adb.update("rainvhhd", values, "TRIM(hh_invoice)=? AND hh_date=?", new String[] { invoice.trim(), date });
			}
			// A null check number is stored as an empty string. Seals are written only when
			// supplied, so existing seal values survive a null.
			values.clear();
			if (checkNumber != null)
				values.put("checkNumber", checkNumber);
			else
				values.put("checkNumber", "");
			values.put("cashCollected", cashCollect);
			if (ToCustSeal != null)
				values.put("hh_ToCustSeal", ToCustSeal);
			if (ToPlantSeal != null)
				values.put("hh_ToPlantSeal", ToPlantSeal);


			// Payment and seal columns go in a separate update after the status update, whichever
			// branch ran.
			adb.update("rainvhhd", values, "TRIM(hh_invoice)=? AND hh_date=?", new String[] { invoice.trim(), date });
			setEndTime(invoice,date,options,dStop);
			checkForOtherUnsettledInvoices( invoice,  cuid, options);

		}else{
			Log.e("InvoiceOperations.java","Invoice not found ");
			cursor.deactivate();
		}
		

	}

	private void setEndTime(String invoice,String date,SystemOptions opts,String dStop){
		// The stop time is overwritten with the current time only when the option is on and the
		// stop time read earlier is not empty.
		if (opts.rt_StartEnd && !Helper.EmptyDate(dStop)) {

			ContentValues values = new ContentValues();
			values.put("hh_stoptime", Helper.getDateTime());
			adb.update("rainvhhd", values, "TRIM(hh_invoice)=? AND hh_date=?",
					new String[] { invoice
							.trim(), date});
		}
	}

	private void checkForOtherUnsettledInvoices(String invoice, int cuid, SystemOptions options) {
		if (options.rt_unsettled) {
			Cursor cursor = adb
					.rawQuery(
							" SELECT Count(*) AS Counter FROM rainvhhd "
									+ " WHERE hh_cuid=? AND hh_status<>1 AND TRIM(hh_invoice)<>? ",
							new String[] { Integer.toString(cuid), invoice.trim() });

			if (cursor.moveToFirst()) {
				cursor.getInt(0);
			}
			cursor.deactivate();
		}
	}

	/**
	 * With no matching row, the returned object keeps its unset fields instead of null being
	 * returned.
	 */
	public InvoiceSignature getInvoiceSignatureData(String invoice, String date) {
		InvoiceSignature inv = new InvoiceSignature();
		Cursor cursor = adb
				.rawQuery("SELECT hh_signature, hh_initials, hh_timestamp FROM rainvhhd WHERE TRIM(hh_invoice)=? AND hh_date=?;",
						new String[] { invoice.trim(), date });

		try {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				inv.signature = cursor.getBlob(0);
				inv.initials = cursor.getString(1);
				inv.timestamp = Helper.ParseDateTimeAsDate(cursor.getString(2));
			}
		} finally {
			if (cursor != null)
				cursor.deactivate();
		}

		return inv;
	}

	/**
	 * Gets the InvoiceTotal given the invoice and date
	 */
	public InvoiceTotal getInvoiceTotal(String invoice, String date) {
		InvoiceTotal total = new InvoiceTotal();

		Cursor cursor = null;
		Cursor cursorDetail = null;
		adb.open();

		try {
		cursor = adb
				.rawQuery(
						"SELECT hh_sm+hh_ec+hh_ev+hh_hc+hh_oc+hh_dc AS MiscPrebill, hh_sm_adj+hh_ec_adj+hh_ev_adj+hh_hc_adj+hh_oc_adj+hh_dc_adj AS MiscAdj, hh_st, hh_gst, hh_st_adj, hh_gst_adj FROM rainvhhd WHERE TRIM(hh_invoice)=? AND hh_date=?",
						new String[] { invoice.trim(), date });

			// A failed header query is logged and the header parts of the totals keep their
			// initial values; a failed detail query is ignored.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();

				total.PrebillSubtotal.setValue(cursor.getString(0));
				total.ActualSubtotal.setValue(cursor.getString(1));

				total.PrebillTax = ZalrafenDecimal.addValues(cursor.getString(2));
				total.ActualTax = ZalrafenDecimal.addValues(cursor.getString(4));

				total.PrebillGST = ZalrafenDecimal.addValues(cursor.getString(3));
				total.ActualGST = ZalrafenDecimal.addValues(cursor.getString(5));
			}
		}catch (Exception e){
			Log.v("InvoiceOperations.java", "Error getting invoice total" + e.getMessage());
		}
		if (cursor != null)
			cursor.deactivate();

		try {
		cursorDetail = adb
				.rawQuery(
						"SELECT SUM(hd_trn_amt + hd_imd_amt) AS Prebill, SUM(hd_adj_amt + hd_imdaamt) AS Adjusted, SUM(hd_st) AS TaxPrebill, SUM(hd_gst) AS GSTPrebill, SUM(hd_st_adj) AS TaxAdjusted, SUM(hd_gst_adj) AS GSTAdjusted FROM rainvhdt WHERE TRIM(hd_invoice)=? AND hd_date=?",
						new String[] { invoice.trim(), date });

			if (cursorDetail.getCount() > 0) {
				cursorDetail.moveToFirst();
				total.PrebillSubtotal.add(cursorDetail.getString(0));
				total.ActualSubtotal.add(cursorDetail.getString(1));

				total.PrebillTax.add(cursorDetail.getString(2));
				total.PrebillGST.add(cursorDetail.getString(3));

				total.ActualTax.add(cursorDetail.getString(4));
				total.ActualGST.add(cursorDetail.getString(5));
			}

		}catch (Exception e){

		}
		if (cursorDetail != null)
			cursorDetail.deactivate();

		// Until here ActualSubtotal holds only the adjustment sums. Adding the prebill subtotal
		// makes it prebill plus adjustments, so prebill 100.00 with adjustments of -5.00 gives an
		// actual subtotal of 95.00.
		total.ActualSubtotal.add(total.PrebillSubtotal);
		// Taxes are rounded to two places before the prebill tax is added into the actual tax, so
		// the actual tax is the sum of two rounded parts. For example, prebill 7.126 becomes 7.13,
		// adjustment 0.504 becomes 0.50, and the actual tax is 7.63.
		total.PrebillTax.round(2);
		total.ActualTax.round(2);
		total.PrebillGST.round(2);
		total.ActualGST.round(2);
		total.ActualTax.add(total.PrebillTax);
		total.ActualGST.add(total.PrebillGST);

		// Each total is its subtotal plus tax plus GST.
		total.PrebillTotal = ZalrafenDecimal.addValues(total.PrebillSubtotal, total.PrebillTax, total.PrebillGST);
		total.ActualTotal = ZalrafenDecimal.addValues(total.ActualSubtotal, total.ActualTax, total.ActualGST);

		return total;
	}

	/**
	 * Gets the next or Previous invoice in the order of the last stop date, invoice, date.
	 */

	public String[] getNextPreviousInvoice(boolean SearchForward,
			String CurrentInvoice, String CurrentDate, String CurrentStopDate) {
		Cursor cursor = null;
		String[] arr = { "", "" };

		String operator = SearchForward ? ">" : "<";
		String order = "";

		// Should consider invoice and date if the stop dates are the same
		String sql = "SELECT hh_invoice, hh_date FROM rainvhhd WHERE "
				+ "(hh_stop " + operator + " " + CurrentStopDate + " OR "
				+ "(hh_stop = " + CurrentStopDate + " AND "
				+ "(hh_invoice " + operator + " ? OR "
				+ "(hh_invoice = ? AND "
				+ "hh_date " + operator + "= ?)))) AND "
				+ "(TRIM(hh_invoice) <> ? OR hh_date <> ?)";

		// Descending order for a backward search makes LIMIT 1 return the nearest earlier row
		// rather than the earliest overall.
		if (SearchForward)
			order = " ORDER BY hh_stop, hh_invoice, hh_date";
		else
			order = " ORDER BY hh_stop DESC, hh_invoice DESC, hh_date DESC";

		sql += order + " LIMIT 1;";

		try {

			// Bind order follows the placeholders: invoice, invoice and date for the ordering
			// test, then the trimmed invoice and date for the exclusion test. CurrentStopDate is
			// written into the SQL text rather than bound, so it must be a literal that compares
			// directly against hh_stop.
			cursor = adb.rawQuery(sql, new String[] { CurrentInvoice, CurrentInvoice, CurrentDate,
					CurrentInvoice.trim(), CurrentDate });


			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				arr[0] = cursor.getString(0);
				arr[1] = cursor.getString(1);
			}
		} finally {
			if (cursor != null)
				cursor.deactivate();
		}

		// Both entries stay empty strings when no invoice exists in that direction.
		return arr;
	}

	/**
	 * Positions 0 to 91 must match the column order of the cursor passed in. Each flag is true
	 * only when the stored value is exactly 1, so any other non-zero value reads as false.
	 */
	private static void parseHeaderResponse(Cursor c, InvoiceHeaderObject obj){
		obj.cu_stopdt = c.getString(0);
		obj.hh_spStart = c.getString(1);
		obj.hh_state = c.getString(2);
		obj.hh_ec_BillType = c.getInt(3);
		obj.hh_ev_BillType = c.getInt(4);
		obj.hh_cc_BillType = c.getInt(5);
		obj.cu_sm_once = (c.getInt(6) == 1);
		obj.LastDay = (c.getInt(7) == 1);
		obj.hh_spc_sm = (c.getInt(8) == 1);
		obj.cu_ec_scale = (c.getInt(9) == 1);
		obj.cu_ec_once = (c.getInt(10) == 1);
		obj.hh_mc_txbl = c.getInt(11) == 1;
		obj.hh_taxable = c.getInt(12) == 1;
		obj.cu_gsttxbl = (c.getInt(13) == 1);
		obj.hh_hsttxbl = (c.getInt(14) == 1 );
		obj.hh_ecgst = c.getInt(15) == 1;
		obj.hh_evgst = c.getInt(16) == 1;
		obj.hh_ocgst = c.getInt(17) == 1;
		obj.hh_dcgst = c.getInt(18) == 1;
		obj.hh_smgst = c.getInt(19) == 1;
		obj.hh_hcgst = c.getInt(20) == 1;
		obj.hh_ecpst = c.getInt(21) == 1;

		obj.hh_evpst = c.getInt(22) == 1;
		obj.hh_ocpst = c.getInt(23) == 1;
		obj.hh_dcpst = c.getInt(24) == 1;
		obj.hh_smpst = c.getInt(25) == 1;
		obj.hh_hcpst = c.getInt(26) == 1;
		obj.cu_exc_gst = c.getInt(27) == 1;
		obj.hh_healthcare = (c.getInt(28) == 1);
		obj.hh_HealthSMByCust = (c.getInt(29) == 1);
		obj.hh_WeeklyStopMin = (c.getInt(30) == 1);
		obj.hh_InclIMDinEC = (c.getInt(31) == 1);
		obj.hh_InclIMDinEV = (c.getInt(32) == 1);
		obj.hh_InclIMDinCC = (c.getInt(33) == 1);
		obj.hh_InclSRCinEC = (c.getInt(34) == 1);
		obj.hh_InclSRCinEV = (c.getInt(35) == 1);
		obj.hh_InclSRCinCC = (c.getInt(36) == 1);
		obj.hh_InclECinEV = (c.getInt(37) == 1);
		obj.hh_InclECinCC = (c.getInt(38) == 1);
		obj.hh_InclEVinCC = (c.getInt(39) == 1);
		obj.hh_stopmin.setValue(c.getString(40));
		obj.hh_sm.setValue(c.getString(41));
		obj.hh_hc.setValue(c.getString(42));
		obj.hh_handlng.setValue(c.getString(43));
		obj.hh_ec.setValue(c.getString(44));
		obj.hh_energy.setValue(c.getString(45));
		obj.hh_ec_chg.setValue(c.getString(46));
		obj.cu_ec_mxam.setValue(c.getString(47));
		obj.hh_ev.setValue(c.getString(48));
		obj.hh_env_pct.setValue(c.getString(49));
		obj.hh_env_chg.setValue(c.getString(50));
		obj.cu_ev_mxam.setValue(c.getString(51));
		obj.hh_dc.setValue(c.getString(52));
		obj.hh_disc.setValue(c.getString(53));
		obj.hh_oc.setValue(c.getString(54));
		obj.hh_other.setValue(c.getString(55));
		obj.cu_cc_mxam.setValue(c.getString(56));
		obj.hh_cstm_chg.setValue(c.getString(57));
		obj.hh_ci_rsrt.setValue(c.getString(58));
		obj.hh_co_rsrt.setValue(c.getString(59));
		obj.hh_st_rsrt.setValue(c.getString(60));
		obj.hh_st.setValue(c.getString(61));
		obj.hh_gst.setValue(c.getString(62));
		obj.cu_cc_max.setValue(c.getString(63));
		obj.hh_WeekStopMinAmt.setValue(c.getString(64));

		// Adj Totals
		obj.hh_sm_adj.setValue(c.getString(65));
		obj.hh_ec_adj.setValue(c.getString(66));
		obj.hh_ev_adj.setValue(c.getString(67));
		obj.hh_hc_adj.setValue(c.getString(68));
		obj.hh_oc_adj.setValue(c.getString(69));
		obj.hh_dc_adj.setValue(c.getString(70));

		obj.hh_st_adj.setValue(c.getString(71));
		obj.hh_gst_adj.setValue(c.getString(72));

		obj.hh_tpp_pct.setValue(c.getString(73));
		obj.hh_tmp_pct.setValue(c.getString(74));

		obj.hh_ec_desc = c.getString(75);
		obj.hh_ev_desc = c.getString(76);
		obj.hh_cc_desc = c.getString(77);

		obj.hh_cuid = c.getInt(78);

		obj.cu_UseReplGroups = c.getInt(79) == 1;
		obj.cu_no_rs_tax = c.getInt(80) == 1;
		obj.hh_DSTaxOnRepl = c.getInt(81) == 1;

		obj.cu_ASALargeDays = c.getInt(82) == 1;
		obj.cu_TrackCubicleCurtains = c.getInt(83) == 1;

		obj.hh_nickelRound = c.getInt(84) == 1;

		obj.cu_PEPMinRevTarget.setValue(c.getString(85));
		obj.cu_PEPMaxValEnhancement.setValue(c.getString(86));
		obj.hh_stopmintype = c.getString(87);
		obj.hh_DSRateOnOptions = Enumerations.DirectSaleTaxOptions.getOptions(c.getInt(88));

		obj.hh_ci_dsrt.setValue(c.getString(89));
		obj.hh_co_dsrt.setValue(c.getString(90));
		obj.hh_st_dsrt.setValue(c.getString(91));
	}


	public InvoiceHeaderObject getInvoiceHeader(String invoice, String date){
		return getInvoiceHeader(adb,invoice, date);
	}
}
