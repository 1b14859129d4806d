package com.zalrafen.operations;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.classes.Enumerations;
import com.zalrafen.classes.InvoiceHeaderObject;
import com.zalrafen.classes.InvoiceLineObject;
import com.zalrafen.classes.InvoiceTotal;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.classes.ZalrafenDecimal;
import com.zalrafen.database.ZalrafenDB;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.Locale;

/**
 * Line-level counterpart of InvoiceOperations. Detail rows in rainvhdt are read into and written
 * from InvoiceLineObject, matched on the trimmed invoice number, the invoice date and hd_line.
 * Line adjustments are priced here and rolled up to the rainvhhd header through InvoiceOperations.
 */
public class InvoiceDetailOperations
{
	private ZalrafenDB adb;
	private SystemOptions options = null;

	/**
	 * Every rainvhdt column InvoiceLineObject holds. tax_code also exists on rainvhhd, so it is
	 * qualified for the join.
	 */
	private final static String selectRainvhdt =
			"ASAChange1, ASAChange2, ASAChange3, ASAChange4, ASAChange5, ASAChangeDt1, ASAChangeDt2, " +
			"ASAChangeDt3, ASAChangeDt4, ASAChangeDt5, BundleSetAdjAmt, BundleSetIMDAdjAmt, BundleSetMinimum, " +
			"DeliverPieces, Discontinued, IsDesignerProg, LargeDelivery, LastASADefault1, LastASADefault2, " +
			"LastTarget, NewLine, delEntered, ei_SafetyStock, ei_del1, ei_del2, ei_del3, ei_del4, ei_del5, " +
			"ei_del6, ei_exclse, ei_fri, ei_handpicked, ei_holdout, ei_makeup, ei_mon, ei_notes, ei_pt17LRC, " +
			"ei_pt17_type, ei_ras_qty, ei_sat, ei_stockInUse, ei_sun, ei_thu, ei_tue, ei_wed, " +
			"hd_AllowPT17Credit, hd_bundlePieces, hd_BundleSetSKU, hd_ItemID, hd_MinimumOnInv, hd_OneTime, " +
			"hd_PT17piecesSrv, hd_Requested, hd_SeaNotificationQty, hd_SeaNotificationType, hd_WasCredited, " +
			"hd_act_inv, hd_adj_cd, hd_adj_qty, hd_adj_qtyorig, hd_amortized, hd_auto_ct, hd_date, hd_def_qty, " +
			"hd_del_qty, hd_desc, hd_ds, hd_due, hd_duid, hd_empl, hd_exchangeCart, hd_firstn, hd_freq, " +
			"hd_fri_qty, hd_garment, hd_gartype, hd_gsttxbl, hd_id, hd_imd_qty, hd_imdaqty, hd_inv_adj, " +
			"hd_invadjdte, hd_invadjtc, hd_inventory, hd_invoice, hd_last_day, hd_lastn, hd_line, hd_locker, " +
			"hd_min_pcs, hd_mon_qty, hd_msg, hd_next_delqty, hd_noDel, hd_overIssue, hd_pr_freq, hd_pr_type, " +
			"hd_ras_qty, hd_reason, hd_sat_qty, hd_sbqty, hd_sbqty2, hd_sc, hd_shelfCnt, hd_size_a, hd_size_b, " +
			"hd_sku, hd_soilCap, hd_soilPull, hd_special, hd_sun_qty, hd_taxable, hd_thu_qty, hd_tmp, hd_tpp, " +
			"hd_trn_cd, hd_trn_qty, hd_tue_qty, hd_type, hd_wed_qty, hd_wtd_pcs, itemChanged, mc_mobileRed, " +
			"sg_ChippedLinen, sg_RecalcSRCPositiveOnly, sg_garment, sg_volcls, su_AllowInvAdj, su_NoMobileAdj, " +
			"su_RequireSoilOnAccept, su_highlightChanges, su_supergr, rainvhdt.tax_code, vc_matlist, hd_trn_amt, " +
			"hd_adj_amt, hd_imd_amt, hd_imdaamt, hd_unit_pr, hd_st, hd_st_adj, hd_gst, hd_gst_adj, hd_min_pct, " +
			"hd_min_chg, hd_adj_amtorig, ei_flat_rt, ei_pu_pct, hd_pu_pct, hd_src_pct, hd_NoShortageCost, " +
			"BundleSetDisplayOrder, LRC, BRC";

	/**
	 * The header columns InvoiceLineObject carries for its tax and label methods.
	 */
	private final static String selectRainvhhd =
			"cu_ASALargeDays, cu_NoMobileAdj, cu_RecalcSRCOnHH, cu_TrackCubicleCurtains, cu_exc_gst, cu_gsttxbl, " +
			"cu_no_rs_tax, cu_positiveAdjOnly, cu_pt17_rec, hh_BundleSetRevenue, hh_DSRateOnOptions, hh_DSTaxOnRepl, " +
			"hh_cuid, hh_healthcare, hh_hsttxbl, hh_name, hh_origdt, hh_prt_lk, hh_redate, hh_state, hh_taxable, " +
			"hh_co_rsrt, hh_co_dsrt, hh_st_rsrt, hh_st_dsrt, hh_ci_rsrt, hh_ci_dsrt, hh_disc";

	private final static String selectLines = "SELECT " + selectRainvhdt + ", " + selectRainvhhd +
			" FROM rainvhdt LEFT OUTER JOIN rainvhhd ON hh_invoice=hd_invoice AND hh_date=hd_date ";

	/**
	 * Header charge codes used by getAdjustedLines and deleteChargeAdjustment, with the column stem
	 * of hh_&lt;stem&gt; / hh_&lt;stem&gt;_adj, the description column and the default description.
	 */
	private final static String[][] headerCharges = {
			{"SM", "sm", "hh_sm_desc", "Stop Minimum"},
			{"EC", "ec", "hh_ec_desc", "Energy Charge"},
			{"EV", "ev", "hh_ev_desc", "Environmental Charge"},
			{"OC", "oc", "hh_cc_desc", "Other Charge"},
			{"DC", "dc", "", "Discount"},
			{"HC", "hc", "hh_hc_desc", "Handling Charge"}};

	public InvoiceDetailOperations(ZalrafenDB mydb)
	{
		adb = mydb;
	}

	/**
	 * The system options are read once per instance, on first use.
	 */
	private SystemOptions getOptions()
	{
		if (options == null) options = adb.getSystemOptions();
		return options;
	}

	//region Load and save

	/**
	 * Line -1 returns a blank template for a new line on the invoice, carrying the header values
	 * and the invoice's delivery unit. A line that is not found comes back blank with only its key
	 * set; the error of a failed query is only logged.
	 */
	public InvoiceLineObject getInvoiceLine(String invoice, String date, int line)
	{
		if (line == -1)
		{
			return getNewLineTemplate(invoice, date);
		}

		InvoiceLineObject tmpItem = blankLine();
		tmpItem.hd_invoice = invoice;
		tmpItem.hd_date = date;
		tmpItem.hd_line = line;
		Cursor rs = null;
		try
		{
			rs = adb.rawQuery(selectLines + " WHERE TRIM(hd_invoice)=? AND hd_date=? AND hd_line=?",
					new String[] { invoice.trim(), date, Integer.toString(line) });
			if (rs.moveToFirst())
			{
				parseLineResponse(rs, tmpItem);
			}
		}
		catch (Exception ex)
		{
			Log.e("IDO", "Error loading invoice line: " + ex.getMessage());
		}
		finally
		{
			if (rs != null) rs.close();
		}
		return tmpItem;
	}

	/**
	 * A new line on the invoice: the stored (padded) invoice number, the date, the header values,
	 * the invoice's delivery unit and NewLine set. Texts are empty and dates are 1900-01-01; the
	 * caller fills in the item and quantities and hands it to addNewLine.
	 */
	private InvoiceLineObject getNewLineTemplate(String invoice, String date)
	{
		InvoiceLineObject tmpItem = blankLine();
		tmpItem.hd_invoice = invoice;
		tmpItem.hd_date = date;
		Cursor rs = null;
		try
		{
			rs = adb.rawQuery("SELECT hh_invoice, hh_date, hh_freq, " + selectRainvhhd + " FROM rainvhhd WHERE TRIM(hh_invoice)=? AND hh_date=?",
					new String[] { invoice.trim(), date });
			if (rs.moveToFirst())
			{
				tmpItem.hd_invoice = getStr(rs, "hh_invoice");
				tmpItem.hd_date = getStr(rs, "hh_date");
				tmpItem.hd_freq = getStr(rs, "hh_freq");
				tmpItem.hd_pr_freq = tmpItem.hd_freq;
				parseHeaderColumns(rs, tmpItem);
			}
		}
		catch (Exception ex)
		{
			Log.e("IDO", "Error loading invoice header: " + ex.getMessage());
		}
		finally
		{
			if (rs != null) rs.close();
		}
		tmpItem.hd_duid = getDeliveryUnitId(invoice, date);
		tmpItem.NewLine = true;
		return tmpItem;
	}

	/**
	 * Texts start empty instead of null, since the label and tax methods trim them, and the
	 * date texts start at the "no date" value.
	 */
	private static InvoiceLineObject blankLine()
	{
		InvoiceLineObject obj = new InvoiceLineObject();
		obj.ASAChangeDt1 = obj.ASAChangeDt2 = obj.ASAChangeDt3 = obj.ASAChangeDt4 = obj.ASAChangeDt5 = "1900-01-01";
		obj.hd_due = obj.hd_soilPull = obj.hd_invadjdte = obj.ei_holdout = "1900-01-01";
		obj.ei_makeup = obj.ei_notes = obj.ei_pt17_type = "";
		obj.hd_BundleSetSKU = obj.hd_adj_cd = obj.hd_date = obj.hd_desc = obj.hd_empl = obj.hd_firstn = "";
		obj.hd_freq = obj.hd_gartype = obj.hd_id = obj.hd_invadjtc = obj.hd_invoice = obj.hd_lastn = "";
		obj.hd_locker = obj.hd_msg = obj.hd_pr_freq = obj.hd_reason = obj.hd_size_a = obj.hd_size_b = "";
		obj.hd_sku = obj.hd_trn_cd = obj.hd_type = obj.su_supergr = obj.tax_code = "";
		obj.hh_name = obj.hh_origdt = obj.hh_state = "";
		obj.BundleSetAdjAmt = new ZalrafenDecimal(0);
		obj.BundleSetIMDAdjAmt = new ZalrafenDecimal(0);
		obj.BundleSetMinimum = new ZalrafenDecimal(0);
		obj.cu_itemTaxableOptions = EnumSet.noneOf(Enumerations.ItemTaxOptions.class);
		obj.hh_DSRateOnOptions = EnumSet.noneOf(Enumerations.DirectSaleTaxOptions.class);
		return obj;
	}

	/**
	 * Reads the columns by name, so the cursor only needs to hold them, in any order. Flags are
	 * true only when the stored value is exactly 1, as in InvoiceOperations.parseHeaderResponse.
	 */
	private static void parseLineResponse(Cursor c, InvoiceLineObject obj)
	{
		obj.ASAChange1 = getInt(c, "ASAChange1");
		obj.ASAChange2 = getInt(c, "ASAChange2");
		obj.ASAChange3 = getInt(c, "ASAChange3");
		obj.ASAChange4 = getInt(c, "ASAChange4");
		obj.ASAChange5 = getInt(c, "ASAChange5");
		obj.ASAChangeDt1 = getStr(c, "ASAChangeDt1");
		obj.ASAChangeDt2 = getStr(c, "ASAChangeDt2");
		obj.ASAChangeDt3 = getStr(c, "ASAChangeDt3");
		obj.ASAChangeDt4 = getStr(c, "ASAChangeDt4");
		obj.ASAChangeDt5 = getStr(c, "ASAChangeDt5");
		obj.BundleSetAdjAmt = getDec(c, "BundleSetAdjAmt");
		obj.BundleSetIMDAdjAmt = getDec(c, "BundleSetIMDAdjAmt");
		obj.BundleSetMinimum = getDec(c, "BundleSetMinimum");
		obj.DeliverPieces = getBool(c, "DeliverPieces");
		obj.Discontinued = getBool(c, "Discontinued");
		obj.IsDesignerProg = getBool(c, "IsDesignerProg");
		obj.LargeDelivery = getBool(c, "LargeDelivery");
		obj.LastASADefault1 = getInt(c, "LastASADefault1");
		obj.LastASADefault2 = getInt(c, "LastASADefault2");
		obj.LastTarget = getInt(c, "LastTarget");
		obj.NewLine = getBool(c, "NewLine");
		obj.delEntered = getBool(c, "delEntered");
		obj.ei_SafetyStock = getInt(c, "ei_SafetyStock");
		obj.ei_del1 = getInt(c, "ei_del1");
		obj.ei_del2 = getInt(c, "ei_del2");
		obj.ei_del3 = getInt(c, "ei_del3");
		obj.ei_del4 = getInt(c, "ei_del4");
		obj.ei_del5 = getInt(c, "ei_del5");
		obj.ei_del6 = getInt(c, "ei_del6");
		obj.ei_exclse = getBool(c, "ei_exclse");
		obj.ei_fri = getBool(c, "ei_fri");
		obj.ei_handpicked = getBool(c, "ei_handpicked");
		obj.ei_holdout = getStr(c, "ei_holdout");
		obj.ei_makeup = getStr(c, "ei_makeup");
		obj.ei_mon = getBool(c, "ei_mon");
		obj.ei_notes = getStr(c, "ei_notes");
		obj.ei_pt17LRC = getBool(c, "ei_pt17LRC");
		obj.ei_pt17_type = getStr(c, "ei_pt17_type");
		obj.ei_ras_qty = getInt(c, "ei_ras_qty");
		obj.ei_sat = getBool(c, "ei_sat");
		obj.ei_stockInUse = getInt(c, "ei_stockInUse");
		obj.ei_sun = getBool(c, "ei_sun");
		obj.ei_thu = getBool(c, "ei_thu");
		obj.ei_tue = getBool(c, "ei_tue");
		obj.ei_wed = getBool(c, "ei_wed");
		obj.hd_AllowPT17Credit = getBool(c, "hd_AllowPT17Credit");
		obj.hd_BundlePieces = getInt(c, "hd_bundlePieces");
		obj.hd_BundleSetSKU = getStr(c, "hd_BundleSetSKU");
		obj.hd_ItemID = getInt(c, "hd_ItemID");
		obj.hd_MinimumOnInv = getBool(c, "hd_MinimumOnInv");
		obj.hd_OneTime = getBool(c, "hd_OneTime");
		obj.hd_PT17piecesSrv = getInt(c, "hd_PT17piecesSrv");
		obj.hd_Requested = getInt(c, "hd_Requested");
		obj.hd_SeaNotificationQty = getInt(c, "hd_SeaNotificationQty");
		obj.hd_SeaNotificationType = getInt(c, "hd_SeaNotificationType");
		obj.hd_WasCredited = getBool(c, "hd_WasCredited");
		obj.hd_act_inv = getInt(c, "hd_act_inv");
		obj.hd_adj_cd = getStr(c, "hd_adj_cd");
		obj.hd_adj_qty = getInt(c, "hd_adj_qty");
		obj.hd_adj_qtyorig = getInt(c, "hd_adj_qtyorig");
		obj.hd_amortized = getBool(c, "hd_amortized");
		obj.hd_auto_ct = getInt(c, "hd_auto_ct");
		obj.hd_date = getStr(c, "hd_date");
		obj.hd_def_qty = getInt(c, "hd_def_qty");
		obj.hd_del_qty = getInt(c, "hd_del_qty");
		obj.hd_desc = getStr(c, "hd_desc");
		obj.hd_ds = getBool(c, "hd_ds");
		obj.hd_due = getStr(c, "hd_due");
		obj.hd_duid = getInt(c, "hd_duid");
		obj.hd_empl = getStr(c, "hd_empl");
		obj.hd_exchangeCart = getBool(c, "hd_exchangeCart");
		obj.hd_firstn = getStr(c, "hd_firstn");
		obj.hd_freq = getStr(c, "hd_freq");
		obj.hd_fri_qty = getInt(c, "hd_fri_qty");
		obj.hd_garment = getBool(c, "hd_garment");
		obj.hd_gartype = getStr(c, "hd_gartype");
		obj.hd_gsttxbl = getBool(c, "hd_gsttxbl");
		obj.hd_id = getStr(c, "hd_id");
		obj.hd_imd_qty = getInt(c, "hd_imd_qty");
		obj.hd_imdaqty = getInt(c, "hd_imdaqty");
		obj.hd_inv_adj = getInt(c, "hd_inv_adj");
		obj.hd_invadjdte = getStr(c, "hd_invadjdte");
		obj.hd_invadjtc = getStr(c, "hd_invadjtc");
		obj.hd_inventory = getInt(c, "hd_inventory");
		obj.hd_invoice = getStr(c, "hd_invoice");
		obj.hd_last_day = getBool(c, "hd_last_day");
		obj.hd_lastn = getStr(c, "hd_lastn");
		obj.hd_line = getInt(c, "hd_line");
		obj.hd_locker = getStr(c, "hd_locker");
		obj.hd_min_pcs = getInt(c, "hd_min_pcs");
		obj.hd_mon_qty = getInt(c, "hd_mon_qty");
		obj.hd_msg = getStr(c, "hd_msg");
		obj.hd_next_delqty = getInt(c, "hd_next_delqty");
		obj.hd_noDel = getBool(c, "hd_noDel");
		obj.hd_overIssue = getInt(c, "hd_overIssue");
		obj.hd_pr_freq = getStr(c, "hd_pr_freq");
		obj.hd_pr_type = getInt(c, "hd_pr_type");
		obj.hd_ras_qty = getInt(c, "hd_ras_qty");
		obj.hd_reason = getStr(c, "hd_reason");
		obj.hd_sat_qty = getInt(c, "hd_sat_qty");
		obj.hd_sbqty = getInt(c, "hd_sbqty");
		obj.hd_sbqty2 = getInt(c, "hd_sbqty2");
		obj.hd_sc = getInt(c, "hd_sc");
		obj.hd_shelfCnt = getInt(c, "hd_shelfCnt");
		obj.hd_size_a = getStr(c, "hd_size_a");
		obj.hd_size_b = getStr(c, "hd_size_b");
		obj.hd_sku = getStr(c, "hd_sku");
		obj.hd_soilCap = getInt(c, "hd_soilCap");
		obj.hd_soilPull = getStr(c, "hd_soilPull");
		obj.hd_special = getInt(c, "hd_special");
		obj.hd_sun_qty = getInt(c, "hd_sun_qty");
		obj.hd_taxable = getBool(c, "hd_taxable");
		obj.hd_thu_qty = getInt(c, "hd_thu_qty");
		obj.hd_tmp = getBool(c, "hd_tmp");
		obj.hd_tpp = getBool(c, "hd_tpp");
		obj.hd_trn_cd = getStr(c, "hd_trn_cd");
		obj.hd_trn_qty = getInt(c, "hd_trn_qty");
		obj.hd_tue_qty = getInt(c, "hd_tue_qty");
		obj.hd_type = getStr(c, "hd_type");
		obj.hd_wed_qty = getInt(c, "hd_wed_qty");
		obj.hd_wtd_pcs = getInt(c, "hd_wtd_pcs");
		obj.itemChanged = getBool(c, "itemChanged");
		obj.mc_mobileRed = getBool(c, "mc_mobileRed");
		obj.sg_ChippedLinen = getBool(c, "sg_ChippedLinen");
		obj.sg_RecalcSRCPositiveOnly = getBool(c, "sg_RecalcSRCPositiveOnly");
		obj.sg_garment = getBool(c, "sg_garment");
		obj.sg_volcls = getInt(c, "sg_volcls");
		obj.su_AllowInvAdj = getBool(c, "su_AllowInvAdj");
		obj.su_NoMobileAdj = getBool(c, "su_NoMobileAdj");
		obj.su_RequireSoilOnAccept = getBool(c, "su_RequireSoilOnAccept");
		obj.su_highlightChanges = getBool(c, "su_highlightChanges");
		obj.su_supergr = getStr(c, "su_supergr");
		obj.tax_code = getStr(c, "tax_code");
		obj.vc_matlist = getBool(c, "vc_matlist");
		obj.hd_trn_amt = getDec(c, "hd_trn_amt");
		obj.hd_adj_amt = getDec(c, "hd_adj_amt");
		obj.hd_imd_amt = getDec(c, "hd_imd_amt");
		obj.hd_imdaamt = getDec(c, "hd_imdaamt");
		obj.hd_unit_pr = getDec(c, "hd_unit_pr");
		obj.hd_st = getDec(c, "hd_st");
		obj.hd_st_adj = getDec(c, "hd_st_adj");
		obj.hd_gst = getDec(c, "hd_gst");
		obj.hd_gst_adj = getDec(c, "hd_gst_adj");
		obj.hd_min_pct = getDec(c, "hd_min_pct");
		obj.hd_min_chg = getDec(c, "hd_min_chg");
		obj.hd_adj_amtorig = getDec(c, "hd_adj_amtorig");
		obj.ei_flat_rt = getDec(c, "ei_flat_rt");
		obj.ei_pu_pct = getDec(c, "ei_pu_pct");
		obj.hd_pu_pct = getDec(c, "hd_pu_pct");
		obj.hd_src_pct = getDec(c, "hd_src_pct");
		obj.hd_NoShortageCost = getDec(c, "hd_NoShortageCost");
		obj.BundleSetDisplayOrder = getDec(c, "BundleSetDisplayOrder");
		obj.LRC = getDec(c, "LRC");
		obj.BRC = getDec(c, "BRC");
		parseHeaderColumns(c, obj);
	}

	/**
	 * No header column holds the customer's item-taxable options, so that set stays empty.
	 */
	private static void parseHeaderColumns(Cursor c, InvoiceLineObject obj)
	{
		obj.cu_ASALargeDays = getBool(c, "cu_ASALargeDays");
		obj.cu_NoMobileAdj = getBool(c, "cu_NoMobileAdj");
		obj.cu_RecalcSRCOnHH = getBool(c, "cu_RecalcSRCOnHH");
		obj.cu_TrackCubicleCurtains = getBool(c, "cu_TrackCubicleCurtains");
		obj.cu_exc_gst = getBool(c, "cu_exc_gst");
		obj.cu_gsttxbl = getBool(c, "cu_gsttxbl");
		obj.cu_no_rs_tax = getBool(c, "cu_no_rs_tax");
		obj.cu_positiveAdjOnly = getBool(c, "cu_positiveAdjOnly");
		obj.cu_pt17_rec = getBool(c, "cu_pt17_rec");
		obj.hh_BundleSetRevenue = getInt(c, "hh_BundleSetRevenue");
		obj.hh_DSRateOnOptions = Enumerations.DirectSaleTaxOptions.getOptions(getInt(c, "hh_DSRateOnOptions"));
		obj.hh_DSTaxOnRepl = getBool(c, "hh_DSTaxOnRepl");
		obj.hh_cuid = getInt(c, "hh_cuid");
		obj.hh_healthcare = getBool(c, "hh_healthcare");
		obj.hh_hsttxbl = getBool(c, "hh_hsttxbl");
		obj.hh_name = getStr(c, "hh_name");
		obj.hh_origdt = getStr(c, "hh_origdt");
		obj.hh_prt_lk = getBool(c, "hh_prt_lk");
		obj.hh_redate = getBool(c, "hh_redate");
		obj.hh_state = getStr(c, "hh_state");
		obj.hh_taxable = getBool(c, "hh_taxable");
		obj.hh_co_rsrt = getDec(c, "hh_co_rsrt");
		obj.hh_co_dsrt = getDec(c, "hh_co_dsrt");
		obj.hh_st_rsrt = getDec(c, "hh_st_rsrt");
		obj.hh_st_dsrt = getDec(c, "hh_st_dsrt");
		obj.hh_ci_rsrt = getDec(c, "hh_ci_rsrt");
		obj.hh_ci_dsrt = getDec(c, "hh_ci_dsrt");
		obj.hh_disc = getDec(c, "hh_disc");
	}

	// A missing column or a NULL reads as empty text, zero or false.
	private static String getStr(Cursor c, String column)
	{
		int i = c.getColumnIndex(column);
		return (i < 0 || c.isNull(i)) ? "" : c.getString(i);
	}

	private static int getInt(Cursor c, String column)
	{
		int i = c.getColumnIndex(column);
		return (i < 0 || c.isNull(i)) ? 0 : c.getInt(i);
	}

	private static boolean getBool(Cursor c, String column)
	{
		return getInt(c, column) == 1;
	}

	private static ZalrafenDecimal getDec(Cursor c, String column)
	{
		int i = c.getColumnIndex(column);
		return new ZalrafenDecimal((i < 0 || c.isNull(i)) ? "0" : c.getString(i));
	}

	/**
	 * The line's own rainvhdt columns, without its key (hd_invoice, hd_date, hd_line) and without
	 * the header values it carries.
	 */
	private static ContentValues lineValues(InvoiceLineObject line)
	{
		ContentValues values = new ContentValues();
		values.put("ASAChange1", line.ASAChange1);
		values.put("ASAChange2", line.ASAChange2);
		values.put("ASAChange3", line.ASAChange3);
		values.put("ASAChange4", line.ASAChange4);
		values.put("ASAChange5", line.ASAChange5);
		values.put("ASAChangeDt1", line.ASAChangeDt1);
		values.put("ASAChangeDt2", line.ASAChangeDt2);
		values.put("ASAChangeDt3", line.ASAChangeDt3);
		values.put("ASAChangeDt4", line.ASAChangeDt4);
		values.put("ASAChangeDt5", line.ASAChangeDt5);
		values.put("BundleSetAdjAmt", line.BundleSetAdjAmt.toString());
		values.put("BundleSetIMDAdjAmt", line.BundleSetIMDAdjAmt.toString());
		values.put("BundleSetMinimum", line.BundleSetMinimum.toString());
		values.put("DeliverPieces", line.DeliverPieces);
		values.put("Discontinued", line.Discontinued);
		values.put("IsDesignerProg", line.IsDesignerProg);
		values.put("LargeDelivery", line.LargeDelivery);
		values.put("LastASADefault1", line.LastASADefault1);
		values.put("LastASADefault2", line.LastASADefault2);
		values.put("LastTarget", line.LastTarget);
		values.put("NewLine", line.NewLine);
		values.put("delEntered", line.delEntered);
		values.put("ei_SafetyStock", line.ei_SafetyStock);
		values.put("ei_del1", line.ei_del1);
		values.put("ei_del2", line.ei_del2);
		values.put("ei_del3", line.ei_del3);
		values.put("ei_del4", line.ei_del4);
		values.put("ei_del5", line.ei_del5);
		values.put("ei_del6", line.ei_del6);
		values.put("ei_exclse", line.ei_exclse);
		values.put("ei_fri", line.ei_fri);
		values.put("ei_handpicked", line.ei_handpicked);
		values.put("ei_holdout", line.ei_holdout);
		values.put("ei_makeup", line.ei_makeup);
		values.put("ei_mon", line.ei_mon);
		values.put("ei_notes", line.ei_notes);
		values.put("ei_pt17LRC", line.ei_pt17LRC);
		values.put("ei_pt17_type", line.ei_pt17_type);
		values.put("ei_ras_qty", line.ei_ras_qty);
		values.put("ei_sat", line.ei_sat);
		values.put("ei_stockInUse", line.ei_stockInUse);
		values.put("ei_sun", line.ei_sun);
		values.put("ei_thu", line.ei_thu);
		values.put("ei_tue", line.ei_tue);
		values.put("ei_wed", line.ei_wed);
		values.put("hd_AllowPT17Credit", line.hd_AllowPT17Credit);
		values.put("hd_bundlePieces", line.hd_BundlePieces);
		values.put("hd_BundleSetSKU", line.hd_BundleSetSKU);
		values.put("hd_ItemID", line.hd_ItemID);
		values.put("hd_MinimumOnInv", line.hd_MinimumOnInv);
		values.put("hd_OneTime", line.hd_OneTime);
		values.put("hd_PT17piecesSrv", line.hd_PT17piecesSrv);
		values.put("hd_Requested", line.hd_Requested);
		values.put("hd_SeaNotificationQty", line.hd_SeaNotificationQty);
		values.put("hd_SeaNotificationType", line.hd_SeaNotificationType);
		values.put("hd_WasCredited", line.hd_WasCredited);
		values.put("hd_act_inv", line.hd_act_inv);
		values.put("hd_adj_cd", line.hd_adj_cd);
		values.put("hd_adj_qty", line.hd_adj_qty);
		values.put("hd_adj_qtyorig", line.hd_adj_qtyorig);
		values.put("hd_amortized", line.hd_amortized);
		values.put("hd_auto_ct", line.hd_auto_ct);
		values.put("hd_def_qty", line.hd_def_qty);
		values.put("hd_del_qty", line.hd_del_qty);
		values.put("hd_desc", line.hd_desc);
		values.put("hd_ds", line.hd_ds);
		values.put("hd_due", line.hd_due);
		values.put("hd_duid", line.hd_duid);
		values.put("hd_empl", line.hd_empl);
		values.put("hd_exchangeCart", line.hd_exchangeCart);
		values.put("hd_firstn", line.hd_firstn);
		values.put("hd_freq", line.hd_freq);
		values.put("hd_fri_qty", line.hd_fri_qty);
		values.put("hd_garment", line.hd_garment);
		values.put("hd_gartype", line.hd_gartype);
		values.put("hd_gsttxbl", line.hd_gsttxbl);
		values.put("hd_id", line.hd_id);
		values.put("hd_imd_qty", line.hd_imd_qty);
		values.put("hd_imdaqty", line.hd_imdaqty);
		values.put("hd_inv_adj", line.hd_inv_adj);
		values.put("hd_invadjdte", line.hd_invadjdte);
		values.put("hd_invadjtc", line.hd_invadjtc);
		values.put("hd_inventory", line.hd_inventory);
		values.put("hd_last_day", line.hd_last_day);
		values.put("hd_lastn", line.hd_lastn);
		values.put("hd_locker", line.hd_locker);
		values.put("hd_min_pcs", line.hd_min_pcs);
		values.put("hd_mon_qty", line.hd_mon_qty);
		values.put("hd_msg", line.hd_msg);
		values.put("hd_next_delqty", line.hd_next_delqty);
		values.put("hd_noDel", line.hd_noDel);
		values.put("hd_overIssue", line.hd_overIssue);
		values.put("hd_pr_freq", line.hd_pr_freq);
		values.put("hd_pr_type", line.hd_pr_type);
		values.put("hd_ras_qty", line.hd_ras_qty);
		values.put("hd_reason", line.hd_reason);
		values.put("hd_sat_qty", line.hd_sat_qty);
		values.put("hd_sbqty", line.hd_sbqty);
		values.put("hd_sbqty2", line.hd_sbqty2);
		values.put("hd_sc", line.hd_sc);
		values.put("hd_shelfCnt", line.hd_shelfCnt);
		values.put("hd_size_a", line.hd_size_a);
		values.put("hd_size_b", line.hd_size_b);
		values.put("hd_sku", line.hd_sku);
		values.put("hd_soilCap", line.hd_soilCap);
		values.put("hd_soilPull", line.hd_soilPull);
		values.put("hd_special", line.hd_special);
		values.put("hd_sun_qty", line.hd_sun_qty);
		values.put("hd_taxable", line.hd_taxable);
		values.put("hd_thu_qty", line.hd_thu_qty);
		values.put("hd_tmp", line.hd_tmp);
		values.put("hd_tpp", line.hd_tpp);
		values.put("hd_trn_cd", line.hd_trn_cd);
		values.put("hd_trn_qty", line.hd_trn_qty);
		values.put("hd_tue_qty", line.hd_tue_qty);
		values.put("hd_type", line.hd_type);
		values.put("hd_wed_qty", line.hd_wed_qty);
		values.put("hd_wtd_pcs", line.hd_wtd_pcs);
		values.put("itemChanged", line.itemChanged);
		values.put("mc_mobileRed", line.mc_mobileRed);
		values.put("sg_ChippedLinen", line.sg_ChippedLinen);
		values.put("sg_RecalcSRCPositiveOnly", line.sg_RecalcSRCPositiveOnly);
		values.put("sg_garment", line.sg_garment);
		values.put("sg_volcls", line.sg_volcls);
		values.put("su_AllowInvAdj", line.su_AllowInvAdj);
		values.put("su_NoMobileAdj", line.su_NoMobileAdj);
		values.put("su_RequireSoilOnAccept", line.su_RequireSoilOnAccept);
		values.put("su_highlightChanges", line.su_highlightChanges);
		values.put("su_supergr", line.su_supergr);
		values.put("tax_code", line.tax_code);
		values.put("vc_matlist", line.vc_matlist);
		values.put("hd_trn_amt", line.hd_trn_amt.toString());
		values.put("hd_adj_amt", line.hd_adj_amt.toString());
		values.put("hd_imd_amt", line.hd_imd_amt.toString());
		values.put("hd_imdaamt", line.hd_imdaamt.toString());
		values.put("hd_unit_pr", line.hd_unit_pr.toString());
		values.put("hd_st", line.hd_st.toString());
		values.put("hd_st_adj", line.hd_st_adj.toString());
		values.put("hd_gst", line.hd_gst.toString());
		values.put("hd_gst_adj", line.hd_gst_adj.toString());
		values.put("hd_min_pct", line.hd_min_pct.toString());
		values.put("hd_min_chg", line.hd_min_chg.toString());
		values.put("hd_adj_amtorig", line.hd_adj_amtorig.toString());
		values.put("ei_flat_rt", line.ei_flat_rt.toString());
		values.put("ei_pu_pct", line.ei_pu_pct.toString());
		values.put("hd_pu_pct", line.hd_pu_pct.toString());
		values.put("hd_src_pct", line.hd_src_pct.toString());
		values.put("hd_NoShortageCost", line.hd_NoShortageCost.toString());
		values.put("BundleSetDisplayOrder", line.BundleSetDisplayOrder.toString());
		values.put("LRC", line.LRC.toString());
		values.put("BRC", line.BRC.toString());
		return values;
	}

	/**
	 * Writes the line back to its rainvhdt row. With recalculate, the adjustment charge and taxes
	 * are worked out first as adjustLine does (oldCalc/adjCalc choose the pricing); with rollUp
	 * the header totals are recalculated afterwards. Under AvaTax a changed adjustment amount marks
	 * the line and its header OutstandingAdjustment, so the tax is fetched again.
	 */
	public void saveLineChanges(InvoiceLineObject line, boolean oldCalc, boolean adjCalc, boolean recalculate, boolean rollUp)
	{
		if (recalculate)
		{
			adjustLine(line, oldCalc, adjCalc, true, false, false);
		}

		String[] key = new String[] { line.hd_invoice.trim(), line.hd_date, Integer.toString(line.hd_line) };
		ContentValues values = lineValues(line);
		if (getOptions().avatax)
		{
			ZalrafenDecimal stored = new ZalrafenDecimal(0);
			Cursor c = adb.rawQuery("SELECT hd_adj_amt+hd_imdaamt FROM rainvhdt WHERE TRIM(hd_invoice)=? AND hd_date=? AND hd_line=?", key);
			if (c.moveToFirst() && !c.isNull(0)) stored.setValue(c.getString(0));
			c.close();
			if (!stored.round(2).isEqualTo(line.adjustedAmount()))
			{
				values.put("OutstandingAdjustment", 1);
				adb.execSQL("UPDATE rainvhhd SET OutstandingAdjustment=1 WHERE TRIM(hh_invoice)=? AND hh_date=?", new String[] { key[0], key[1] });
			}
		}
		adb.update("rainvhdt", values, "TRIM(hd_invoice)=? AND hd_date=? AND hd_line=?", key);

		if (rollUp)
		{
			rollUpToHeader(line.hd_invoice, line.hd_date);
		}
	}

	/**
	 * Inserts the line as the invoice's next line number (NewLine set) with its sales tax worked
	 * out, updates the header's line count and, with rollUp, the header totals. Columns the object
	 * does not hold start at zero (the header's rdCount for rdCount, 1900-01-01 for ei_stop_dt).
	 * Returns the same object with hd_line set.
	 */
	public InvoiceLineObject addNewLine(InvoiceLineObject line, boolean rollUp)
	{
		String[] key = new String[] { line.hd_invoice.trim(), line.hd_date };
		line.hd_line = intQuery("SELECT MAX(hd_line) FROM rainvhdt WHERE TRIM(hd_invoice)=? AND hd_date=?", key) + 1;
		line.NewLine = true;
		line.recalculateSalesTax(getOptions());

		ContentValues values = lineValues(line);
		values.put("hd_invoice", line.hd_invoice);
		values.put("hd_date", line.hd_date);
		values.put("hd_line", line.hd_line);
		values.put("rdCount", intQuery("SELECT rdCount FROM rainvhhd WHERE TRIM(hh_invoice)=? AND hh_date=?", key));
		values.put("ei_stop_dt", "1900-01-01");
		for (String column : new String[] { "hd_cartNo", "hd_clean", "hd_lost", "hd_abused", "hd_ragout", "hd_custom",
				"hd_imdaqtyorig", "hd_imdaamtorig", "hd_st_adjorig", "hd_gst_adjorig", "su_excludeDiscounts" })
		{
			values.put(column, 0);
		}
		// Under AvaTax the tax of a line added with an amount is left to be fetched.
		boolean outstanding = getOptions().avatax && !line.adjustedAmount().isEqualTo(0);
		values.put("OutstandingAdjustment", outstanding ? 1 : 0);
		if (outstanding)
		{
			adb.execSQL("UPDATE rainvhhd SET OutstandingAdjustment=1 WHERE TRIM(hh_invoice)=? AND hh_date=?", key);
		}
		adb.insert("rainvhdt", values);
		updateLineCount(line.hd_invoice, line.hd_date);

		if (rollUp)
		{
			rollUpToHeader(line.hd_invoice, line.hd_date);
		}
		return line;
	}

	// hh_lines holds the number of detail lines on the invoice
	private void updateLineCount(String invoice, String date)
	{
		adb.execSQL("UPDATE rainvhhd SET hh_lines=(SELECT COUNT(*) FROM rainvhdt WHERE TRIM(hd_invoice)=? AND hd_date=?) WHERE TRIM(hh_invoice)=? AND hh_date=?",
				new String[] { invoice.trim(), date, invoice.trim(), date });
	}

	/**
	 * Writes the sums of the line adjustments and line tax adjustments to the header
	 * (hh_dtl_adj, hh_st_adj_lines, hh_gst_adj_lines, as the credit does) and recalculates the
	 * header charges and taxes with InvoiceOperations.RecalculateCharges.
	 */
	private void rollUpToHeader(String invoice, String date)
	{
		String[] key = new String[] { invoice.trim(), date };
		String sa = "0", ssta = "0", sgsta = "0";
		Cursor sum = adb.rawQuery("SELECT SUM(hd_adj_amt+hd_imdaamt), SUM(hd_st_adj), SUM(hd_gst_adj) FROM rainvhdt WHERE TRIM(hd_invoice)=? AND hd_date=?", key);
		if (sum.moveToFirst() && !sum.isNull(0))
		{
			sa = sum.getString(0);
			ssta = sum.getString(1);
			sgsta = sum.getString(2);
		}
		sum.close();
		adb.execSQL("UPDATE rainvhhd SET hh_dtl_adj=?, hh_st_adj_lines=?, hh_gst_adj_lines=? WHERE TRIM(hh_invoice)=? AND hh_date=?",
				new String[] { sa, ssta, sgsta, key[0], key[1] });

		// RecalculateCharges matches the header on the stored (padded) invoice number.
		String storedInvoice = stringQuery("SELECT hh_invoice FROM rainvhhd WHERE TRIM(hh_invoice)=? AND hh_date=?", key);
		if (storedInvoice != null)
		{
			InvoiceOperations.RecalculateCharges(adb, getOptions(), storedInvoice, date);
		}
	}

	// First column of the first row as int; no row or NULL gives 0.
	private int intQuery(String sql, String[] args)
	{
		int result = 0;
		Cursor c = adb.rawQuery(sql, args);
		if (c.moveToFirst() && !c.isNull(0)) result = c.getInt(0);
		c.close();
		return result;
	}

	// First column of the first row as text; no row or NULL gives null.
	private String stringQuery(String sql, String[] args)
	{
		String result = null;
		Cursor c = adb.rawQuery(sql, args);
		if (c.moveToFirst() && !c.isNull(0)) result = c.getString(0);
		c.close();
		return result;
	}

	// Every line the query returns, in its order.
	private InvoiceLineObject[] loadLines(String where, String[] args)
	{
		ArrayList<InvoiceLineObject> lines = new ArrayList<InvoiceLineObject>();
		Cursor rs = adb.rawQuery(selectLines + where, args);
		try
		{
			if (rs.moveToFirst())
			{
				do
				{
					InvoiceLineObject line = blankLine();
					parseLineResponse(rs, line);
					lines.add(line);
				} while (rs.moveToNext());
			}
		}
		finally
		{
			rs.close();
		}
		return lines.toArray(new InvoiceLineObject[0]);
	}

	//endregion

	//region Adjusting

	/**
	 * Prices the line's adjustment from hd_adj_qty. The price type 17 calculations (oldCalc, or
	 * adjCalc for ASA customers) charge the adjusted pieces at the unit price; otherwise the charge
	 * is the change in the line charge (unit price times pieces, at least hd_min_chg when pieces
	 * are billed) from hd_trn_qty to hd_trn_qty + hd_adj_qty. With recalcTaxes the sales taxes
	 * follow, with save the row is written and with rollUp the header is recalculated. Returns
	 * whether hd_adj_amt changed.
	 */
	public boolean adjustLine(InvoiceLineObject line, boolean oldCalc, boolean adjCalc, boolean recalcTaxes, boolean save, boolean rollUp)
	{
		ZalrafenDecimal before = new ZalrafenDecimal(line.hd_adj_amt);
		if (oldCalc || adjCalc)
		{
			line.hd_adj_amt = ZalrafenDecimal.multiplyValues(line.hd_adj_qty, line.hd_unit_pr).round(2);
		}
		else
		{
			line.hd_adj_amt = ZalrafenDecimal.subtractValues(lineCharge(line, line.hd_trn_qty + line.hd_adj_qty), lineCharge(line, line.hd_trn_qty));
		}
		boolean changed = !line.hd_adj_amt.isEqualTo(before);

		if (recalcTaxes)
		{
			line.recalculateSalesTax(getOptions());
		}
		if (save)
		{
			saveLineChanges(line, false, false, false, false);
		}
		if (rollUp)
		{
			rollUpToHeader(line.hd_invoice, line.hd_date);
		}
		return changed;
	}

	/**
	 * Sets the line's total quantity to newQty (the adjustment is newQty - hd_trn_qty), then prices
	 * it and its taxes as adjustLine does.
	 */
	public boolean adjustLine(InvoiceLineObject line, int newQty, boolean save, boolean rollUp)
	{
		line.hd_adj_qty = newQty - line.hd_trn_qty;
		return adjustLine(line, false, false, true, save, rollUp);
	}

	// Unit price times pieces, rounded to cents; billed pieces cost at least the line minimum.
	private static ZalrafenDecimal lineCharge(InvoiceLineObject line, int pieces)
	{
		ZalrafenDecimal charge = ZalrafenDecimal.multiplyValues(pieces, line.hd_unit_pr).round(2);
		if (pieces > 0 && charge.isLessThan(line.hd_min_chg))
		{
			charge.setValue(line.hd_min_chg);
		}
		return charge;
	}

	/**
	 * A replacement line for the wearer and item of the given line: a lost (RC, charged at LRC)
	 * or abused (AL, charged at BRC) line with a blank transaction code, qty adjusted pieces and
	 * the reason code, added with its taxes and rolled up to the header.
	 */
	public void addReplacementLine(String invoice, String date, int line, boolean lost, boolean abused, int qty, String reason)
	{
		if (!lost && !abused)
		{
			return;
		}
		InvoiceLineObject source = getInvoiceLine(invoice, date, line);
		InvoiceLineObject replacement = getInvoiceLine(invoice, date, -1);

		replacement.hd_empl = source.hd_empl;
		replacement.hd_firstn = source.hd_firstn;
		replacement.hd_lastn = source.hd_lastn;
		replacement.hd_locker = source.hd_locker;
		replacement.hd_id = source.hd_id;
		replacement.hd_duid = source.hd_duid;
		replacement.hd_ItemID = source.hd_ItemID;
		replacement.hd_sku = source.hd_sku;
		replacement.hd_desc = source.hd_desc;
		replacement.hd_size_a = source.hd_size_a;
		replacement.hd_size_b = source.hd_size_b;
		replacement.hd_freq = source.hd_freq;
		replacement.hd_pr_freq = source.hd_pr_freq;
		replacement.hd_taxable = source.hd_taxable;
		replacement.hd_gsttxbl = source.hd_gsttxbl;
		replacement.sg_garment = source.sg_garment;
		replacement.sg_volcls = source.sg_volcls;
		replacement.su_supergr = source.su_supergr;
		replacement.su_NoMobileAdj = source.su_NoMobileAdj;
		replacement.tax_code = source.tax_code;
		replacement.LRC = source.LRC;
		replacement.BRC = source.BRC;

		replacement.hd_trn_cd = "";
		replacement.hd_adj_cd = lost ? "RC" : "AL";
		replacement.hd_unit_pr = new ZalrafenDecimal(lost ? source.LRC : source.BRC);
		replacement.hd_adj_qty = qty;
		replacement.hd_adj_amt = ZalrafenDecimal.multiplyValues(qty, replacement.hd_unit_pr).round(2);
		replacement.hd_reason = reason;

		addNewLine(replacement, true);
	}

	/**
	 * A designer program's line on the invoice (hd_sku = dp_sku, described by dc_name), added with
	 * no amount; progRow's "ProgramLine" is set to its line number so the caller can remove it
	 * again.
	 */
	public InvoiceLineObject addDesignerProgramLine(InvoiceHeaderObject header, Bundle progRow)
	{
		InvoiceLineObject line = getInvoiceLine(header.hh_invoice, header.hh_date, -1);
		line.hd_sku = progRow.getString("dp_sku");
		line.hd_desc = progRow.getString("dc_name");
		line.IsDesignerProg = true;
		line.hd_trn_cd = "RS";
		line.hd_adj_cd = "RS";
		line.hd_taxable = line.hh_taxable;
		line.hd_gsttxbl = line.cu_gsttxbl && !line.hh_hsttxbl;

		line = addNewLine(line, false);
		progRow.putString("ProgramLine", Integer.toString(line.hd_line));
		return line;
	}

	/**
	 * Removes a designer program line the handheld added (IsDesignerProg and NewLine set).
	 */
	public void removeDesignerProgramLine(String invoice, String date, String line)
	{
		adb.execSQL("DELETE FROM rainvhdt WHERE TRIM(hd_invoice)=? AND hd_date=? AND hd_line=? AND IsDesignerProg=1 AND NewLine=1",
				new String[] { invoice.trim(), date, line.trim() });
		updateLineCount(invoice, date);
	}

	//endregion

	//region Adjustment review

	/**
	 * One row per line with an adjustment (in line order), then one per header charge with an
	 * adjustment, then the summary row (Subtotal, Tax, Total, TotalWithoutTax, Net). Amounts are
	 * text as "$#0.00". On-demand (price type 17) rows carry the line's totals in Qty and Amt.
	 */
	public Bundle[] getAdjustedLines(String invoice, String date)
	{
		ArrayList<Bundle> rows = new ArrayList<Bundle>();
		boolean disablePricing = getOptions().rt_disablePricingOnHandheld;

		InvoiceLineObject[] lines = loadLines(" WHERE TRIM(hd_invoice)=? AND hd_date=? AND (hd_adj_qty<>0 OR hd_adj_amt<>0 OR hd_imdaqty<>0 OR hd_imdaamt<>0) ORDER BY hd_line",
				new String[] { invoice.trim(), date });
		for (InvoiceLineObject line : lines)
		{
			Bundle b = new Bundle();
			boolean onDemand = line.hd_pr_type == 17;
			b.putBoolean("MiscCharge", false);
			b.putBoolean("OnDemand", onDemand);
			b.putBoolean("disablePricing", disablePricing);
			b.putInt("hd_line", line.hd_line);
			b.putString("Desc", line.hd_desc);
			b.putString("hd_sku", line.hd_sku);
			b.putString("hd_size_a", line.hd_size_a);
			b.putString("hd_size_b", line.hd_size_b);
			b.putString("hd_type", line.hd_type);
			b.putString("hd_BundleSetSKU", line.hd_BundleSetSKU);
			b.putString("BundleSetDisplayOrder", line.BundleSetDisplayOrder.toString());
			if (onDemand)
			{
				b.putString("Qty", Integer.toString(line.hd_trn_qty + line.hd_imd_qty + line.hd_adj_qty + line.hd_imdaqty));
				b.putString("Amt", line.totalAmount().toString("$#0.00"));
			}
			else
			{
				b.putString("Qty", Integer.toString(line.hd_trn_qty + line.hd_imd_qty));
				b.putString("Amt", line.prebillAmount().toString("$#0.00"));
			}
			b.putString("AdjQty", Integer.toString(line.hd_adj_qty + line.hd_imdaqty));
			b.putString("AdjAmt", line.adjustedAmount().toString("$#0.00"));
			rows.add(b);
		}

		Bundle header = new Bundle();
		Cursor c = adb.rawQuery("SELECT * FROM rainvhhd WHERE TRIM(hh_invoice)=? AND hh_date=?", new String[] { invoice.trim(), date });
		if (c.moveToFirst())
		{
			for (String[] charge : headerCharges)
			{
				ZalrafenDecimal adj = getDec(c, "hh_" + charge[1] + "_adj");
				if (!adj.isEqualTo(0))
				{
					String desc = charge[2].equals("") ? "" : getStr(c, charge[2]).trim();
					Bundle b = new Bundle();
					b.putBoolean("MiscCharge", true);
					b.putBoolean("disablePricing", disablePricing);
					b.putString("Charge", charge[0]);
					b.putString("Desc", desc.equals("") ? charge[3] : desc);
					b.putString("Amt", getDec(c, "hh_" + charge[1]).toString("$#0.00"));
					b.putString("AdjAmt", adj.toString("$#0.00"));
					b.putString("BundleSetDisplayOrder", "0");
					rows.add(b);
				}
			}
		}
		c.close();

		InvoiceTotal total = new InvoiceOperations(adb).getInvoiceTotal(invoice, date);
		Bundle summary = new Bundle();
		summary.putString("Subtotal", total.ActualSubtotal.toString("$#0.00"));
		summary.putString("Tax", ZalrafenDecimal.addValues(total.ActualTax, total.ActualGST).toString("$#0.00"));
		summary.putString("Total", total.ActualTotal.toString("$#0.00"));
		summary.putString("TotalWithoutTax", ZalrafenDecimal.subtractValues(total.ActualSubtotal, total.PrebillSubtotal).toString("$#0.00"));
		summary.putString("Net", ZalrafenDecimal.subtractValues(total.ActualTotal, total.PrebillTotal).toString("$#0.00"));
		rows.add(summary);

		return rows.toArray(new Bundle[0]);
	}

	/**
	 * Clears one header charge adjustment (code SM, EC, EV, OC, DC or HC) and recalculates the
	 * header taxes. Any other code changes nothing.
	 */
	public void deleteChargeAdjustment(String invoice, String date, String charge)
	{
		for (String[] c : headerCharges)
		{
			if (c[0].equals(charge.trim()))
			{
				String[] key = new String[] { invoice.trim(), date };
				adb.execSQL("UPDATE rainvhhd SET hh_" + c[1] + "_adj=0 WHERE TRIM(hh_invoice)=? AND hh_date=?", key);
				String storedInvoice = stringQuery("SELECT hh_invoice FROM rainvhhd WHERE TRIM(hh_invoice)=? AND hh_date=?", key);
				if (storedInvoice != null)
				{
					InvoiceOperations.RecalculateHeaderTax(adb, getOptions(), storedInvoice, date);
				}
				return;
			}
		}
	}

	public void deleteLineAdjustment(String invoice, String date, int line)
	{
		deleteLineAdjustment(invoice, date, line, true);
	}

	/**
	 * Takes back the handheld's adjustment of a line, and of the lines of its bundle set when it is
	 * the set's own line: a line the handheld added is deleted, any other line gets its adjustment
	 * columns back from the *orig columns (as retrieved). With rollUp the header is recalculated.
	 */
	public void deleteLineAdjustment(String invoice, String date, int line, boolean rollUp)
	{
		InvoiceLineObject target = getInvoiceLine(invoice, date, line);
		ArrayList<InvoiceLineObject> affected = new ArrayList<InvoiceLineObject>();
		affected.add(target);
		if (target.isBundleSetParent())
		{
			for (InvoiceLineObject other : getInvoiceLines(invoice, date, null, ""))
			{
				if (isBundleSetChildOf(other, target)) affected.add(other);
			}
		}

		for (InvoiceLineObject l : affected)
		{
			String[] key = new String[] { invoice.trim(), date, Integer.toString(l.hd_line) };
			if (l.NewLine)
			{
				adb.execSQL("DELETE FROM rainvhdt WHERE TRIM(hd_invoice)=? AND hd_date=? AND hd_line=?", key);
			}
			else
			{
				adb.execSQL("UPDATE rainvhdt SET hd_adj_qty=IFNULL(hd_adj_qtyorig,0), hd_adj_amt=IFNULL(hd_adj_amtorig,0), " +
						"hd_imdaqty=IFNULL(hd_imdaqtyorig,0), hd_imdaamt=IFNULL(hd_imdaamtorig,0), " +
						"hd_st_adj=IFNULL(hd_st_adjorig,0), hd_gst_adj=IFNULL(hd_gst_adjorig,0) " +
						"WHERE TRIM(hd_invoice)=? AND hd_date=? AND hd_line=?", key);
			}
		}
		updateLineCount(invoice, date);

		if (rollUp)
		{
			rollUpToHeader(invoice, date);
		}
	}

	/**
	 * False when the route allows no adjustments (rt_noAdj) or the customer takes none on the
	 * handheld (cu_NoMobileAdj). A null opt is read from the database.
	 */
	public static boolean canAdjustInvoice(SystemOptions opt, ZalrafenDB adb, String invoice, String date)
	{
		if (opt == null) opt = adb.getSystemOptions();
		if (opt.rt_noAdj)
		{
			return false;
		}
		boolean noMobileAdj = false;
		Cursor c = adb.rawQuery("SELECT cu_NoMobileAdj FROM rainvhhd WHERE TRIM(hh_invoice)=? AND hh_date=?", new String[] { invoice.trim(), date });
		if (c.moveToFirst() && !c.isNull(0)) noMobileAdj = c.getInt(0) == 1;
		c.close();
		return !noMobileAdj;
	}

	/**
	 * The replacement reasons (raiar codes that are neither redate nor office-only reasons), as
	 * the code padded to four characters followed by "- " and the description.
	 */
	public String[] getAdjustmentReasons()
	{
		ArrayList<String> reasons = new ArrayList<String>();
		Cursor c = adb.rawQuery("SELECT rc_code, rc_desc FROM raiar WHERE rc_redate=? AND rc_officeOnly=0 ORDER BY rc_code", new String[] { "0" });
		if (c.moveToFirst())
		{
			do
			{
				reasons.add(Helper.padRight(getStr(c, "rc_code").trim(), 4) + "- " + getStr(c, "rc_desc").trim());
			} while (c.moveToNext());
		}
		c.close();
		return reasons.toArray(new String[0]);
	}

	/**
	 * The inventory change codes of ipctrncd: tc_type I, D or PI, or a blank type with one of
	 * those as the code itself; with futureOnly only the future codes. Each entry is the code
	 * padded to five characters followed by "- " and the description.
	 */
	public String[] getInvChangeTransactionCodes(boolean futureOnly)
	{
		ArrayList<String> codes = new ArrayList<String>();
		String sql = "SELECT tc_code, tc_desc FROM ipctrncd WHERE (TRIM(tc_type) IN ('I','D','PI') OR (TRIM(IFNULL(tc_type,''))='' AND TRIM(tc_code) IN ('I','D','PI')))" +
				(futureOnly ? " AND tc_future=?" : "") + " ORDER BY tc_code";
		Cursor c = adb.rawQuery(sql, futureOnly ? new String[] { "1" } : new String[0]);
		if (c.moveToFirst())
		{
			do
			{
				codes.add(Helper.padRight(getStr(c, "tc_code").trim(), 5) + "- " + getStr(c, "tc_desc").trim());
			} while (c.moveToNext());
		}
		c.close();
		return codes.toArray(new String[0]);
	}

	//endregion

	//region Line lists

	/**
	 * The invoice's lines in line order; with a cart number only that cart's lines, with a filter
	 * only lines whose SKU, description, wearer number or name contain it.
	 */
	public InvoiceLineObject[] getInvoiceLines(String invoice, String date, String cartNo, String filter)
	{
		ArrayList<String> args = new ArrayList<String>();
		args.add(invoice.trim());
		args.add(date);
		String where = " WHERE TRIM(hd_invoice)=? AND hd_date=?";
		if (cartNo != null)
		{
			where += " AND hd_cartNo=?";
			args.add(cartNo.trim());
		}
		if (filter != null && !filter.trim().equals(""))
		{
			where += " AND (hd_sku LIKE ? OR hd_desc LIKE ? OR hd_empl LIKE ? OR hd_firstn LIKE ? OR hd_lastn LIKE ?)";
			for (int i = 0; i < 5; i++) args.add("%" + filter.trim() + "%");
		}
		return loadLines(where + " ORDER BY hd_line", args.toArray(new String[0]));
	}

	/**
	 * Bundle set lines are grouped under their set's own line: each parent gets its children in
	 * BundleSetChildren (in display order) and the children leave the top level. Other lines keep
	 * their order; a child without its parent stays where it is.
	 */
	public InvoiceLineObject[] sortLinesForBundleSets(InvoiceLineObject[] lines)
	{
		ArrayList<InvoiceLineObject> top = new ArrayList<InvoiceLineObject>();
		for (InvoiceLineObject line : lines)
		{
			if (!line.isBundleSetChild() || findBundleSetParent(lines, line) == null)
			{
				top.add(line);
			}
		}
		for (InvoiceLineObject parent : top)
		{
			if (parent.isBundleSetParent())
			{
				parent.BundleSetChildren = bundleSetChildren(lines, parent);
			}
		}
		return top.toArray(new InvoiceLineObject[0]);
	}

	private static InvoiceLineObject findBundleSetParent(InvoiceLineObject[] lines, InvoiceLineObject child)
	{
		for (InvoiceLineObject line : lines)
		{
			if (isBundleSetChildOf(child, line)) return line;
		}
		return null;
	}

	private static InvoiceLineObject[] bundleSetChildren(InvoiceLineObject[] lines, InvoiceLineObject parent)
	{
		ArrayList<InvoiceLineObject> children = new ArrayList<InvoiceLineObject>();
		for (InvoiceLineObject line : lines)
		{
			// The parent may come from another load of the invoice, so it is matched by its line.
			InvoiceLineObject found = findBundleSetParent(lines, line);
			if (found != null && found.hd_line == parent.hd_line)
			{
				int i = 0;
				while (i < children.size() && !children.get(i).BundleSetDisplayOrder.isGreaterThan(line.BundleSetDisplayOrder)) i++;
				children.add(i, line);
			}
		}
		return children.toArray(new InvoiceLineObject[0]);
	}

	/**
	 * A child belongs to a set's own line of the same bundle set SKU, wearer and delivery unit. A
	 * parent with a display order (3) takes only the children numbered under it (3.01, 3.02, ...).
	 */
	private static boolean isBundleSetChildOf(InvoiceLineObject child, InvoiceLineObject parent)
	{
		return child.isBundleSetChild() && parent.isBundleSetParent()
				&& child.hd_BundleSetSKU.trim().equals(parent.hd_BundleSetSKU.trim())
				&& child.hd_empl.trim().equals(parent.hd_empl.trim())
				&& child.hd_duid == parent.hd_duid
				&& (parent.BundleSetDisplayOrder.isEqualTo(0) || new ZalrafenDecimal(child.BundleSetDisplayOrder).roundDown().isEqualTo(parent.BundleSetDisplayOrder));
	}

	/**
	 * The lines of every invoice that bundles can be assigned to: chipped-linen rental lines and
	 * bundle sets' own lines (with their children) delivered as RS, DS, I or SI, grouped by
	 * invoice and date.
	 */
	public InvoiceLineObject[] getChippedLinenLines()
	{
		InvoiceLineObject[] lines = loadLines(" WHERE TRIM(hd_type)='' AND TRIM(hd_trn_cd) IN ('RS','DS','I','SI')" +
				" AND (sg_ChippedLinen=1 OR (TRIM(hd_BundleSetSKU)<>'' AND TRIM(hd_BundleSetSKU)=TRIM(hd_sku)))" +
				" ORDER BY hd_invoice, hd_date, hd_line", new String[0]);
		for (InvoiceLineObject line : lines)
		{
			if (line.isBundleSetParent())
			{
				line.BundleSetChildren = bundleSetChildren(getInvoiceLines(line.hd_invoice, line.hd_date, null, ""), line);
			}
		}
		return lines;
	}

	/**
	 * The lines of price type 4 with frequency 8 on every invoice, grouped by invoice and date.
	 */
	public InvoiceLineObject[] getPT4Freq8Lines()
	{
		return loadLines(" WHERE hd_pr_type=? AND TRIM(hd_freq)=? ORDER BY hd_invoice, hd_date, hd_line", new String[] { "4", "8" });
	}

	/**
	 * The invoice's cart lines with a blank type, the lines curtain scanning bills pieces on.
	 */
	public InvoiceLineObject[] getCurtainInvoiceLines(String invoice, String date)
	{
		return loadLines(" WHERE TRIM(hd_invoice)=? AND hd_date=? AND TRIM(hd_type)='' AND hd_cartNo<>0 ORDER BY hd_line", new String[] { invoice.trim(), date });
	}

	//endregion

	//region Lookups

	/**
	 * An ASA customer's price type 17 lines carry ASA targets or defaults.
	 */
	public boolean isASACustomer(String invoice, String date)
	{
		return intQuery("SELECT COUNT(*) FROM rainvhdt WHERE TRIM(hd_invoice)=? AND hd_date=? AND hd_pr_type=17" +
				" AND (IFNULL(LastTarget,0)<>0 OR IFNULL(LastASADefault1,0)<>0 OR IFNULL(LastASADefault2,0)<>0)", new String[] { invoice.trim(), date }) > 0;
	}

	/**
	 * The pieces (lb_size) of the chipped-linen bundles already assigned to this invoice for the
	 * customer, delivery unit, wearer, item and size.
	 */
	public int previouslyAssignedChippedLinen(String invoice, String date, String sku, String sizeA, String sizeB, String empl, int cuid, int duid, int itemId)
	{
		return intQuery("SELECT SUM(lb_size) FROM clBundles WHERE TRIM(lb_InvoiceNumber)=? AND lb_InvoiceDate=? AND TRIM(lb_sku)=?" +
				" AND TRIM(lb_size_a)=? AND TRIM(lb_size_b)=? AND TRIM(lb_empl)=? AND lb_cuid=? AND lb_duid=? AND lb_ItemID=?",
				new String[] { invoice.trim(), date, sku.trim(), sizeA.trim(), sizeB.trim(), empl.trim(), Integer.toString(cuid), Integer.toString(duid), Integer.toString(itemId) });
	}

	/**
	 * The delivery unit of the invoice's lines (the first line that has one), 0 when none.
	 */
	public int getDeliveryUnitId(String invoice, String date)
	{
		return intQuery("SELECT hd_duid FROM rainvhdt WHERE TRIM(hd_invoice)=? AND hd_date=? AND hd_duid<>0 ORDER BY hd_line LIMIT 1", new String[] { invoice.trim(), date });
	}

	/**
	 * The latest invoice date on the handheld for the invoice's customer, as a Calendar with the
	 * time cleared. Without a header row it is the invoice date itself.
	 */
	public Calendar getLastInvoiceDate(String invoice, String date)
	{
		String last = stringQuery("SELECT MAX(hh_date) FROM rainvhhd WHERE hh_cuid=(SELECT hh_cuid FROM rainvhhd WHERE TRIM(hh_invoice)=? AND hh_date=?)",
				new String[] { invoice.trim(), date });
		return toCalendar(last == null ? date : last);
	}

	/**
	 * The first day after the last invoice date, up to 28 days on, that is a plant delivery day and,
	 * when the line names its delivery days, one of those. Null when there is none.
	 */
	public Calendar getNextAvailableDate(String invoice, String date, int line)
	{
		SystemOptions so = getOptions();
		boolean[] plantDays = new boolean[] { so.cf_mondel, so.cf_tuedel, so.cf_weddel, so.cf_thudel, so.cf_fridel, so.cf_satdel, so.cf_sundel };
		InvoiceLineObject l = getInvoiceLine(invoice, date, line);
		boolean[] itemDays = new boolean[] { l.ei_mon, l.ei_tue, l.ei_wed, l.ei_thu, l.ei_fri, l.ei_sat, l.ei_sun };
		boolean anyItemDay = false;
		for (boolean d : itemDays) anyItemDay |= d;

		Calendar day = getLastInvoiceDate(invoice, date);
		for (int i = 1; i <= 28; i++)
		{
			day.add(Calendar.DAY_OF_MONTH, 1);
			// Monday = 0 ... Sunday = 6
			int dow = (day.get(Calendar.DAY_OF_WEEK) + 5) % 7;
			if (plantDays[dow] && (!anyItemDay || itemDays[dow]))
			{
				return day;
			}
		}
		return null;
	}

	// yyyy-MM-dd (time part ignored) to a Calendar at midnight
	private static Calendar toCalendar(String sqlDate)
	{
		Calendar cal = Calendar.getInstance();
		try
		{
			cal.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(sqlDate.trim().substring(0, 10)));
		}
		catch (Exception e)
		{
			Log.e("IDO", "Invalid date " + sqlDate);
		}
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	//endregion

	//region Frame

	public static void setFrame(Activity activity, ZalrafenDB adb, SystemOptions opt, String invNo, String date, int line, int layoutToLoad)
	{
		setFrame(activity, adb, opt, invNo, date, line, layoutToLoad, true, true, false);
	}

	public static void setFrame(Activity activity, ZalrafenDB adb, SystemOptions opt, String invNo, String date, int line, int layoutToLoad, boolean showWearer, boolean showItem)
	{
		setFrame(activity, adb, opt, invNo, date, line, layoutToLoad, showWearer, showItem, false);
	}

	/**
	 * Sets the line frame (invoice header, then the line's item and wearer) as the content and
	 * inflates layoutToLoad into its place holder, inside a ScrollView when scrollable. Healthcare
	 * invoices also show the line's delivery unit and the batch.
	 */
	public static void setFrame(Activity activity, ZalrafenDB adb, SystemOptions opt, String invNo, String date, int line, int layoutToLoad, boolean showWearer, boolean showItem, boolean scrollable)
	{
		if (opt == null) opt = adb.getSystemOptions();

		Bundle bInv = new Bundle();
		Cursor c = adb.rawQuery("SELECT hh_name, hh_account, hh_branch, hh_dept, hh_batch FROM rainvhhd WHERE TRIM(hh_invoice)=? AND hh_date=?", new String[] { invNo.trim(), date });
		if (c.moveToFirst())
		{
			for (String column : c.getColumnNames()) bInv.putString(column, getStr(c, column));
		}
		c.close();
		InvoiceLineObject lineObj = new InvoiceDetailOperations(adb).getInvoiceLine(invNo, date, line);

		// The layout has to be set before any findViewById call.
		activity.setContentView(R.layout.invoicelineframe);

		TextView tv = (TextView)activity.findViewById(R.id.txt_hh_name);
		tv.setText(bInv.getString("hh_name", "").trim());
		tv = (TextView)activity.findViewById(R.id.txt_hh_invoice);
		tv.setText(invNo.trim());
		tv = (TextView)activity.findViewById(R.id.txt_abd);
		tv.setText(bInv.getString("hh_account", "") + "-" + bInv.getString("hh_branch", "") + "-" + bInv.getString("hh_dept", ""));
		tv = (TextView)activity.findViewById(R.id.txt_hh_date);
		tv.setText(Helper.sqlDateToReadableDate(date));

		if (lineObj.hh_healthcare)
		{
			tv = (TextView)activity.findViewById(R.id.txtDeliveryUnit);
			tv.setText(lineObj.hd_msg.trim());
			tv.setVisibility(View.VISIBLE);
			tv = (TextView)activity.findViewById(R.id.txtBatch);
			tv.setText("Batch: " + bInv.getString("hh_batch", "").trim());
			tv.setVisibility(View.VISIBLE);
		}

		tv = (TextView)activity.findViewById(R.id.txtLineItem);
		tv.setText("Line " + line + ": " + lineObj.getSKULabel(opt.cust).trim());
		tv.setVisibility(showItem ? View.VISIBLE : View.GONE);
		tv = (TextView)activity.findViewById(R.id.txtLineDesc);
		tv.setText(lineObj.hd_desc.trim());
		tv.setVisibility(showItem ? View.VISIBLE : View.GONE);
		tv = (TextView)activity.findViewById(R.id.txtLineWearer);
		tv.setText(lineObj.getWearerLabel(opt.cust).trim());
		tv.setVisibility(showWearer ? View.VISIBLE : View.GONE);

		FrameLayout layoutContent = (FrameLayout)activity.findViewById(R.id.flPlaceHolder);
		if (scrollable)
		{
			layoutContent.setVisibility(View.GONE);
			((ScrollView)activity.findViewById(R.id.svPlaceHolder)).setVisibility(View.VISIBLE);
			layoutContent = (FrameLayout)activity.findViewById(R.id.flScrollPlaceHolder);
		}
		LayoutInflater.from(activity).inflate(layoutToLoad, layoutContent, true);
	}

	//endregion
}
