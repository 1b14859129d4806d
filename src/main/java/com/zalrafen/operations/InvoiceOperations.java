/*
 * Reads and updates invoice headers in rainvhhd and detail lines in rainvhdt through one database
 * handle. It settles, redates and credits invoices, recalculates header charges, records delivery
 * times and fills a few screen helpers. Crediting first writes negated header adjustments.
 * updateDetailLinesAfterCredit then negates or halves the line amounts, rolls the line sums back
 * onto the header and can rerun program charges. RecalculateCharges loads the header, reallocates
 * replacement groups, recomputes program lines through recalculateProgramCharges and
 * EvaulateProgram, and sums prebill bases with customer-specific queries. It passes those bases
 * through the calculate helpers in a customer-dependent order, works out GST before ST, and stores
 * each result as the difference from the header's base column.
 */
package com.zalrafen.operations;
import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;
import com.zalrafen.classes.ZalrafenDecimal;
import com.zalrafen.classes.Enumerations;
import com.zalrafen.classes.InvoiceHeaderObject;
import com.zalrafen.classes.InvoiceSignature;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.database.ZalrafenDB;
import com.zalrafen.classes.InvoiceTotal;
import android.os.Bundle;
import com.zalrafen.classes.InvoiceLineObject;
import android.database.DatabaseUtils;
import com.zalrafen.classes.DesignerProgramSettings;
import com.zalrafen.classes.Enumerations.CustList;
import com.zalrafen.classes.Enumerations.DirectSaleTaxOptions;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.zalrafen.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Header rows in rainvhhd and detail rows in rainvhdt are matched on the trimmed invoice number
 * plus the invoice date.
 * <p>
 * Static helpers work out an invoice's extra charges and taxes from the invoice header, the
 * system options and the running totals.
 */
public class InvoiceOperations {

    /**
     * Database handle used by every instance method; the static overloads receive their own handle
     * as an argument instead. It is set once by the constructor and never replaced.
     */
    private ZalrafenDB adb;

    /**
     * Lists the header columns in exactly the order used by the SELECT in getInvoiceHeader.
     * parseHeaderResponse reads them by position, so inserting, removing or reordering a column
     * shifts every later index. For example, hh_cuid has to stay at position 78 and hh_st_dsrt at
     * 91.
     */
    private final static String selectRainvhhd =
            "cu_stopdt, hh_spStart, hh_state, hh_ec_BillType, hh_ev_BillType, hh_cc_BillType, cu_sm_once, LastDay, hh_spc_sm, cu_ec_scale, cu_ec_once, hh_mc_txbl, hh_taxable, cu_gsttxbl, hh_hsttxbl, " +
            "hh_ecgst, hh_evgst, hh_ocgst, hh_dcgst, hh_smgst, hh_hcgst, hh_ecpst, hh_evpst, hh_ocpst, hh_dcpst, hh_smpst, hh_hcpst, cu_exc_gst, hh_healthcare, hh_HealthSMByCust, hh_WeeklyStopMin, " +
            "hh_InclIMDinEC, hh_InclIMDinEV, hh_InclIMDinCC, hh_InclSRCinEC, hh_InclSRCinEV, hh_InclSRCinCC, hh_InclECinEV, hh_InclECinCC, hh_InclEVinCC, " +
            "hh_stopmin, hh_sm, hh_hc, "
            + " hh_handlng, hh_ec, hh_energy, hh_ec_chg, cu_ec_mxam, hh_ev, hh_env_pct, hh_env_chg, cu_ev_mxam, hh_dc, hh_disc, hh_oc, hh_other, cu_cc_mxam, hh_cstm_chg, hh_ci_rsrt, hh_co_rsrt, hh_st_rsrt, hh_st, hh_gst, "
            + "cu_cc_max, hh_WeekStopMinAmt, hh_sm_adj, hh_ec_adj, hh_ev_adj, hh_hc_adj, hh_oc_adj, hh_dc_adj, hh_st_adj, hh_gst_adj, hh_tpp_pct, hh_tmp_pct, hh_ec_desc, hh_ev_desc, hh_cc_desc, hh_cuid," +
            "cu_UseReplGroups, cu_no_rs_tax, hh_DSTaxOnRepl, cu_ASALargeDays, cu_TrackCubicleCurtains, " +
            "hh_nickelRound, cu_PEPMinRevTarget, cu_PEPMaxValEnhancement, hh_stopmintype, hh_DSRateOnOptions, hh_ci_dsrt, hh_co_dsrt, hh_st_dsrt";

    /**
     * Keeps the handle without opening it. The redate and credit methods, setStartDeliveryTime and
     * getInvoiceTotal call adb.open() themselves before their first statement.
     */
    public InvoiceOperations(ZalrafenDB mydb) {
        adb = mydb;
    }

    /**
     * Instance forms of the two header checks below; both delegate to the static versions with the
     * stored handle.
     */
    public boolean invoicesAvailable() {
        return InvoiceOperations.invoicesAvailable(adb);
    }

    public boolean invoicesSettled() {
        return InvoiceOperations.invoicesSettled(adb);
    }

    /*
     * Checks for existing invoices in the rainvhhd table.
     */
    public static boolean invoicesAvailable(ZalrafenDB myDB) {
        // COUNT(*) always yields exactly one row, so the answer depends on the counted value, not
        // on the cursor's row count. Any exception from the query, such as a missing table, is
        // swallowed and leaves the result false.
        String myQuery = "SELECT Count(*) FROM rainvhhd;";
        Cursor headers = null;
        boolean returnVal = false;
        try {
            headers = myDB.rawQuery(myQuery, new String[0]);
            // The getCount guard keeps moveToFirst and getInt from running on an empty cursor. The
            // counted value must be above zero for true.
            if (headers.getCount() > 0) {
                headers.moveToFirst();
                if (headers.getInt(0) > 0) {
                    returnVal = true;
                }
            }
        } catch (Exception e) {

        }
        // Runs after the try whether or not the query failed. headers stays null when rawQuery
        // itself threw, which the null check covers.
        if (headers != null) {
            headers.deactivate();
        }

        return returnVal;
    }

    public static boolean invoicesSettled(ZalrafenDB myDB) {
        // The method returns false as soon as any header row has hh_status 0. It returns true when
        // no row has that status.
        String myQuery = "SELECT COUNT(*) FROM rainvhhd WHERE hh_status=0;";
        Cursor headers = null;
        // Starts at true, so a failed query or an empty table reports true. Only a positive count
        // flips the result to false.
        boolean returnVal = true;
        try {
            headers = myDB.rawQuery(myQuery, new String[0]);
            if (headers.getCount() > 0) {
                headers.moveToFirst();
                if (headers.getInt(0) > 0) returnVal = false;
            }
        } catch (Exception e) {

        }
        if (headers != null) {
            headers.deactivate();
        }
        return returnVal;
    }


    /*
     * Saves a redated invoice to the rainvhhd table.
     * Returns true for success, false for failure.
     */
    public boolean redateInvoiceWithoutSignature(String invoiceNumber, String invoiceDate, String newDate, boolean addProducts, String reasonCode) {
        // Sets hh_status 3 plus the redate columns. hh_addProd is stored from the boolean and
        // hh_timestamp from Helper.getDateTime(). The method returns true whenever no exception is
        // thrown, even if no row matched the invoice number and date.
        try {
            adb.open();
            //update rainvhhd's status and redate pertinent information
            ContentValues values = new ContentValues();
            values.put("hh_status", 3);
            values.put("hh_redate", 1);
            values.put("hh_redtcod", reasonCode);
            values.put("hh_addProd", addProducts);
            values.put("hh_redtdt", newDate);
            values.put("hh_timestamp", Helper.getDateTime());
            // invoiceNumber is trimmed to match TRIM(hh_invoice). invoiceDate is compared exactly
            // as given, so it must already be in the stored date format.
            adb.update("rainvhhd", values, "trim(hh_invoice)=? AND hh_date=?", new String[]{invoiceNumber.trim(), invoiceDate});
            return true;
        } catch (Exception e) {
            Log.v("InvoiceOperations.java", "Error saving redated invoice to database: " + e.getMessage());
        }
        return false;
    }

    /*
     * Saves a redated invoice with a given signature to the rainvhhd table.
     * Returns true for success, false for failure.
     */
    public boolean redateInvoiceWithSignature(String invoiceNumber, String invoiceDate, String newDate, boolean addProducts, InvoiceSignature sig, String reasonCode) {
        // sig must not be null here, because sig.timestamp is read while building the arguments. A
        // null signature raises an exception, which the catch below logs and reports as false.
        try {
            adb.open();
            // The timestamp is the signature's own time formatted as yyyy-MM-dd HH:mm:ss, or the
            // current time when the signature carries none. redateInv is true, cash is 0 and the
            // check number is empty. Both seal values are null, so finishAcceptOrRedate leaves the
            // seal columns untouched.
            this.finishAcceptOrRedate(invoiceNumber, invoiceDate, sig, (sig.timestamp == null ? Helper.getDateTime() : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(sig.timestamp)), 0, "", true, reasonCode, newDate, addProducts, null, null);
            return true;
        } catch (Exception e) {
            Log.v("InvoiceOperations.java", "Error saving redated invoice to database: " + e.getMessage());
        }
        return false;
    }

    /*
     * Saves a credited invoice with a given signature to the rainvhhd table.
     * Returns true for success, false for failure.
     */
    public boolean creditInvoiceWithSignature(SystemOptions myOptions, String invoiceNumber, InvoiceSignature sig, String reason, double sm, double st, double gst, double origSM, double origST, double origGST, String origInvoiceDate, boolean credit_lines_finch_only_tf, boolean partial_credit_bln, boolean rt_processASASrtList, boolean outstandingAdjustment) {
        // All header writes run inside one try. Any failure is logged and returns false before the
        // detail lines are touched, so lines are only credited after the header writes went
        // through.
        try {
            adb.open();
            //update rainvhhd's status and signature
            String timestamp = (sig.timestamp == null ? Helper.getDateTime() : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(sig.timestamp));
            // Blank initials replace null, so the bound arguments of the partial-credit UPDATE
            // always hold a string for hh_initials.
            if (sig.initials == null) sig.initials = "";
            if (partial_credit_bln) {
                //retrieve the appropriate FULL invoice amount to calculate the credited amount
                Cursor temp = adb.rawQuery("SELECT hh_invoice FROM rainvhhd WHERE TRIM(hh_invoice)=? AND hh_date=?", new String[]{invoiceNumber, origInvoiceDate});
                temp.moveToFirst();
                String origInvNum = temp.getString(0);
                temp.close();
                InvoiceHeaderObject _ivh = this.getInvoiceHeader(origInvNum, origInvoiceDate);
                // applyStRule is later passed to calculateST as its usage flag. For the CustList
                // value tested here and a header state of NY, it ends up true only when at least
                // one detail line still has a non-zero hd_st+hd_st_adj.
                boolean applyStRule = true;
                if (myOptions.cust == Enumerations.CustList.Doritex) {
                    if (_ivh.hh_state.trim().equals("NY")) {
                        applyStRule = false;
                        // The header's own invoice number and date are spliced into this count
                        // query exactly as stored.
                        if (adb.getInt("SELECT Count(*) AS Counter FROM rainvhdt WHERE hd_invoice='" + _ivh.hh_invoice + "' AND hd_date='" + _ivh.hh_date + "' AND (hd_st+hd_st_adj) <> 0;") != 0) {
                            applyStRule = true;
                        }
                    }
                }

                // A partial credit takes back half of each charge: the header value is halved and
                // subtracted from zero, so hh_ec 10.00 gives ec -5.00. The stop minimum sm1 is the
                // exception and is negated in full, without halving.
                ZalrafenDecimal ec = ZalrafenDecimal.subtractValues(0, (ZalrafenDecimal.divideValues(_ivh.hh_ec, 2))); // for credit, need to make these -ve values
                ZalrafenDecimal ev = ZalrafenDecimal.subtractValues(0, (ZalrafenDecimal.divideValues(_ivh.hh_ev, 2)));
                ZalrafenDecimal oc = ZalrafenDecimal.subtractValues(0, (ZalrafenDecimal.divideValues(_ivh.hh_oc, 2)));
                ZalrafenDecimal dc = ZalrafenDecimal.subtractValues(0, (ZalrafenDecimal.divideValues(_ivh.hh_dc, 2)));
                ZalrafenDecimal sm1 = ZalrafenDecimal.subtractValues(0, (_ivh.hh_sm));
                ZalrafenDecimal hc = ZalrafenDecimal.subtractValues(0, (ZalrafenDecimal.divideValues(_ivh.hh_hc, 2)));
                // GST is worked out first on the negative halves because calculateST can add it
                // into the sales-tax base. Both taxes come back negative when the charges are
                // negative.
                ZalrafenDecimal new_gst_adj = calculateGST(myOptions, _ivh, ec, ev, oc, dc, sm1, hc);
                ZalrafenDecimal new_st_adj = calculateST(myOptions, _ivh, ec, ev, oc, dc, sm1, hc, new_gst_adj, applyStRule);

                // Status 2, the initials and the negative amounts are written in one statement.
                // Charges are formatted to two places and taxes to four, and hh_sharedCredit=1 is
                // set only on this partial path. The timestamp bound here is the current time, not
                // the signature time computed above.
                adb.execSQL("UPDATE rainvhhd "
                                + " SET hh_timestamp=?, "
                                + " hh_status = ?, "
                                + " hh_initials=?, "
                                + " hh_sm_adj = ?, "
                                + " hh_st_adj = ?, "
                                + " hh_gst_adj= ?, "
                                + " hh_ec_adj = ?, "
                                + " hh_ev_adj = ?, "
                                + " hh_oc_adj = ?, "
                                + " hh_dc_adj = ?, "
                                + " hh_hc_adj = ?, "
                                + " hh_sharedCredit=1 "
                                + " WHERE trim(hh_invoice)=? "
                                + " AND hh_date=?",
                        new String[]{Helper.getDateTime(), Integer.toString(2), sig.initials, sm1.toString("#0.00"), new_st_adj.toString("#0.0000"), new_gst_adj.toString("#0.0000"), ec.toString("#0.00"), ev.toString("#0.00"), oc.toString("#0.00"), dc.toString("#0.00"), hc.toString("#0.00"), invoiceNumber.trim(), origInvoiceDate});

            } else {
                //full credit
                adb.execSQL("UPDATE rainvhhd "
                                + " SET hh_timestamp=?, "
                                + " hh_status=?, "
                                + " hh_initials=?, "
                                + " hh_sm_adj=?, "
                                + " hh_st_adj=?, "
                                + " hh_gst_adj=?, "
                                + " hh_ec_adj= (-1*hh_ec), "
                                + " hh_ev_adj= (-1*hh_ev), "
                                + " hh_oc_adj= (-1 * hh_oc), "
                                + " hh_dc_adj= (-1*hh_dc), "
                                + " hh_hc_adj= (-1*hh_hc) "
                                + " WHERE trim(hh_invoice)=? "
                                + " AND hh_date=?",
                        new String[]{Helper.readableDateToSQLDate(timestamp), Integer.toString(2), sig.initials, Double.toString(sm - origSM), Double.toString(st - origST), Double.toString(gst - origGST), invoiceNumber.trim(), origInvoiceDate});

            }
            // The signature blob, and the OutstandingAdjustment flag when requested, are written
            // in a separate update after either credit path. It matches on the original invoice
            // date.
            ContentValues values = new ContentValues();
            values.put("hh_signature", sig.signature);
            // An AvaTax tax change on the credit leaves the taxes to be fetched again.
            if (outstandingAdjustment) values.put("OutstandingAdjustment", 1);
            adb.update("rainvhhd", values, "trim(hh_invoice)=? AND hh_date=?", new String[]{invoiceNumber.trim(), origInvoiceDate});

        } catch (Exception e) {
            Log.v("InvoiceOperations.java", "Error saving credited invoice to database: " + e.getMessage());
            return false;
        }
        // Runs only after the header update succeeded. resTotal is sm+st+gst as doubles, and
        // credited is 0. When resTotal is exactly zero, the detail step also stores an empty check
        // number and zero cash on the header.
        return updateDetailLinesAfterCredit(myOptions, "", invoiceNumber, origInvoiceDate, sm + st + gst, 0, reason, credit_lines_finch_only_tf, partial_credit_bln, rt_processASASrtList, outstandingAdjustment);
    }

    /*
     * Saves a credited invoice to the rainvhhd table, setting up the invoice to be transmitted.
     */
    public boolean creditInvoiceWithoutSignature(SystemOptions myOptions, String invoiceNumber, double sm, double st, double gst, double origSM, double origST, double origGST, String origInvoiceDate, String reason, boolean credit_lines_finch_only_tf, boolean partial_credit_bln, boolean rt_processASASrtList, boolean outstandingAdjustment) {
        // Follows the same credit flow as creditInvoiceWithSignature without the signature and
        // initials columns. On success it also updates the stop time and runs the
        // unsettled-invoice check.
        try {
            adb.open();
            if (partial_credit_bln) {
                //retrieve the appropriate FULL invoice amount to calculate the credited amount
                InvoiceHeaderObject _ivh = this.getInvoiceHeader(invoiceNumber, origInvoiceDate);
                boolean applyStRule = true;
                if (myOptions.cust == Enumerations.CustList.Doritex) {
                    if (_ivh.hh_state.trim().equals("NY")) {
                        applyStRule = false;
                        if (adb.getInt("SELECT Count(*) AS Counter FROM rainvhdt WHERE hd_invoice='" + _ivh.hh_invoice + "' AND hd_date='" + _ivh.hh_date + "' AND (hd_st+hd_st_adj) <> 0;") != 0) {
                            applyStRule = true;
                        }
                    }
                }

                // The halves come from the header's total accessors, ECTotal() and the others,
                // instead of the raw columns used by the signed variant. Each half is negated, so
                // an ECTotal of 8.00 gives ec -4.00. sm1 negates the full SMTotal().
                ZalrafenDecimal ec = ZalrafenDecimal.subtractValues(0, (ZalrafenDecimal.divideValues(_ivh.ECTotal(), 2))); // for credit, need to make these -ve values
                ZalrafenDecimal ev = ZalrafenDecimal.subtractValues(0, (ZalrafenDecimal.divideValues(_ivh.EVTotal(), 2)));
                ZalrafenDecimal oc = ZalrafenDecimal.subtractValues(0, (ZalrafenDecimal.divideValues(_ivh.OCTotal(), 2)));
                ZalrafenDecimal dc = ZalrafenDecimal.subtractValues(0, (ZalrafenDecimal.divideValues(_ivh.DCTotal(), 2)));
                ZalrafenDecimal sm1 = ZalrafenDecimal.subtractValues(0, _ivh.SMTotal());
                ZalrafenDecimal hc = ZalrafenDecimal.subtractValues(0, (ZalrafenDecimal.divideValues(_ivh.HCTotal(), 2)));
                // The stored tax adjustments are the recalculated tax minus the header's current
                // totals. new_gst_adj, already a difference, is what calculateST receives as its
                // gst input.
                ZalrafenDecimal new_gst_adj = ZalrafenDecimal.subtractValues(calculateGST(myOptions, _ivh, ec, ev, oc, dc, sm1, hc), _ivh.GSTTotal());
                ZalrafenDecimal new_st_adj = ZalrafenDecimal.subtractValues(calculateST(myOptions, _ivh, ec, ev, oc, dc, sm1, hc, new_gst_adj, applyStRule), _ivh.STTotal());

                adb.execSQL("UPDATE rainvhhd "
                                + " SET hh_timestamp=?, "
                                + " hh_status = ?, "
                                + " hh_sm_adj = ?, "
                                + " hh_st_adj = ?, "
                                + " hh_gst_adj= ?, "
                                + " hh_ec_adj = ?, "
                                + " hh_ev_adj = ?, "
                                + " hh_oc_adj = ?, "
                                + " hh_dc_adj = ?, "
                                + " hh_hc_adj = ?, "
                                + " hh_sharedCredit=1 "
                                + " WHERE trim(hh_invoice)=? "
                                + " AND hh_date=?",
                        new String[]{Helper.getDateTime(), Integer.toString(2), sm1.toString("#0.00"), new_st_adj.toString("#0.0000"), new_gst_adj.toString("#0.0000"), ec.toString("#0.00"), ev.toString("#0.00"), oc.toString("#0.00"), dc.toString("#0.00"), hc.toString("#0.00"), invoiceNumber.trim(), origInvoiceDate});

            } else {
                adb.execSQL("UPDATE rainvhhd "
                                + " SET hh_timestamp=?, "
                                + " hh_status=?, "
                                + " hh_sm_adj=?, "
                                + " hh_st_adj=?, "
                                + " hh_gst_adj=?, "
                                + " hh_ec_adj= (-1*hh_ec), "
                                + " hh_ev_adj= (-1*hh_ev), "
                                + " hh_oc_adj = (-1 * hh_oc), "
                                + " hh_dc_adj= (-1*hh_dc), "
                                + " hh_hc_adj = (-1*hh_hc) "
                                + " WHERE trim(hh_invoice)=? "
                                + " AND hh_date=?",
                        new String[]{Helper.getDateTime(), Integer.toString(2), Double.toString(sm - origSM), Double.toString(st - origST), Double.toString(gst - origGST), invoiceNumber.trim(), origInvoiceDate});

            }
            // An AvaTax tax change on the credit leaves the taxes to be fetched again.
            if (outstandingAdjustment) {
                // Flags only the header row here. The matching detail lines get
                // OutstandingAdjustment inside updateDetailLinesAfterCredit.
                adb.execSQL("UPDATE rainvhhd SET OutstandingAdjustment=1 WHERE trim(hh_invoice)=? AND hh_date=?", new String[]{invoiceNumber.trim(), origInvoiceDate});
            }
        } catch (Exception e) {
            Log.v("InvoiceOperations.java", "Error saving credited invoice to database: " + e.getMessage());
            return false;
        }
        // The follow-up steps run only when the detail update reports success. Only then can the
        // method return true.
        if (updateDetailLinesAfterCredit(myOptions, "", invoiceNumber, origInvoiceDate, sm + st + gst, 0, reason, credit_lines_finch_only_tf, partial_credit_bln, rt_processASASrtList, outstandingAdjustment)) {
            // Reads the customer id and the current stop time after the credit, so the end-time
            // and unsettled checks see the credited row.
            String myQuery = "SELECT hh_cuid, hh_stoptime FROM rainvhhd WHERE TRIM(hh_invoice)=? AND hh_date=?";
            Cursor inv = null;
            try {
                inv = adb.rawQuery(myQuery, new String[]{invoiceNumber.trim(), origInvoiceDate});
            } catch (Exception e) {
                Log.v("InvoiceOperations.java", "Error retrieving invoice info" + e.getMessage());
                return false;
            }
            // With no header row the method returns false, even though the credit updates already
            // ran.
            if (inv.getCount() > 0) {
                inv.moveToFirst();
                int customerID = inv.getInt(0);
                String stopTime = inv.getString(1);
                // The cursor is released before the follow-up calls issue their own statements.
                inv.deactivate();

                // stopTime is the value read just above. setEndTime decides from it whether to
                // replace the stop time.
                this.setEndTime(invoiceNumber, origInvoiceDate, myOptions, stopTime);
                this.checkForOtherUnsettledInvoices(invoiceNumber, customerID, myOptions);
                return true;
            }
            inv.deactivate();
        }
        return false;
    }

    /**
     * Updates every detail line of a credited invoice, then rolls the line sums onto the header.
     * Nothing here checks how many rows matched, and there is no try, so a failing statement
     * throws to the caller. Otherwise the method always returns true.
     */
    private boolean updateDetailLinesAfterCredit(SystemOptions myOptions, String strINV_check, String invoiceNumber, String origInvoiceDate, double resTotal, double credited, String reason, boolean credit_lines_finch_only_tf, boolean partial_credit_bln, boolean rt_processASASrtList, boolean outstandingAdjustment) {
        boolean rt_usePT17Reason = myOptions.rt_usePT17Reason;
        String rt_pt17Reason = myOptions.rt_pt17Reason;
        boolean rt_smNofin = myOptions.rt_smNofin;

        // Compared as an exact double, so only a total of exactly zero stores the check number,
        // quoted through Helper.aq, and the credited cash.
        if (resTotal == 0) {
            adb.execSQL("UPDATE rainvhhd SET checkNumber=?, cashCollected=? WHERE trim(hh_invoice)=? AND hh_date=?", new String[]{Helper.aq(strINV_check), Double.toString(credited), invoiceNumber.trim(), origInvoiceDate});
        }
        // A partial credit negates half of each line quantity and amount and swaps SI and SD in
        // the adjustment code. Lines of type ANC, URI, URS, LRC or DRC are left alone. SRR, SRC,
        // ARC and ARR lines are credited only when their transaction code is not RC, and LRR or
        // DRR lines only when it is RS.
        if (partial_credit_bln) {
            //First, put the given reason to the hd_reason columns and calculate the adjustment amount.
            adb.execSQL("UPDATE rainvhdt"
                            + " SET hd_reason=?, "
                            + " hd_adj_qty= (-1 * hd_trn_qty)/2, "
                            + " hd_imdaqty= (-1 * hd_imd_qty)/2, "
                            + " hd_adj_cd= CASE WHEN trim(hd_trn_cd) = 'SI' THEN 'SD' WHEN trim(hd_trn_cd) = 'SD' THEN 'SI' ELSE hd_trn_cd END, "
                            + " hd_adj_amt= (-1*hd_trn_amt)/2, "
                            + " hd_imdaamt= (-1*hd_imd_amt)/2, "
                            + " hd_st_adj= (-1*hd_st)/2, "
                            + " hd_gst_adj = (-1*hd_gst)/2"
                            + (outstandingAdjustment ? ", OutstandingAdjustment=1" : "")
                            + " WHERE trim(hd_invoice)=?"
                            + " AND hd_date=?"
                            + " AND TRIM(hd_type) NOT IN ('ANC', 'URI', 'URS', 'LRC', 'DRC')"
                            + " AND (TRIM(hd_type) NOT IN ('SRR', 'SRC', 'ARC', 'ARR') OR TRIM(hd_trn_cd)<>'RC')"
                            + " AND (TRIM(hd_type) NOT IN ('LRR', 'DRR') OR TRIM(hd_trn_cd)='RS')",
                    new String[]{reason, invoiceNumber.trim(), origInvoiceDate});
        } else {
            // A full credit negates every line of the invoice with no type filter, so hd_adj_amt
            // equals -hd_trn_amt and each line nets to zero.
            adb.execSQL("UPDATE rainvhdt"
                            + " SET hd_reason=?, "
                            + " hd_adj_qty= (-1 * hd_trn_qty), "
                            + " hd_imdaqty= (-1 * hd_imd_qty), "
                            + " hd_adj_cd= CASE WHEN trim(hd_trn_cd) = 'SI' THEN 'SD' WHEN trim(hd_trn_cd) = 'SD' THEN 'SI' ELSE hd_trn_cd END, "
                            + " hd_adj_amt= (-1*hd_trn_amt), "
                            + " hd_imdaamt= (-1*hd_imd_amt), "
                            + " hd_st_adj= (-1*hd_st), "
                            + " hd_gst_adj = (-1*hd_gst)"
                            + (outstandingAdjustment ? ", OutstandingAdjustment=1" : "")
                            + " WHERE trim(hd_invoice)=?"
                            + " AND hd_date=?",
                    new String[]{reason, invoiceNumber.trim(), origInvoiceDate});
        }
        // FINCH lines keep no adjustment amounts
        if (rt_smNofin || credit_lines_finch_only_tf) {
            // invoiceNumber is bound untrimmed against TRIM(hd_invoice) here and in the statements
            // that follow. They match only when the caller passes an already trimmed number.
            String myQuery =
                    " UPDATE rainvhdt "
                            + " SET hd_adj_amt=0,hd_imdaamt=0,hd_st_adj=0,hd_gst_adj=0 "
                            + " WHERE TRIM(hd_invoice)=?"
                            + " AND hd_date=?"
                            + " AND hd_sku like '%FINCH%'";
            adb.execSQL(myQuery, new String[]{invoiceNumber, origInvoiceDate});
        }
        // Fill empty reasons on type 17 lines with the configured reason
        if (rt_usePT17Reason) {
            // Only blank reasons are filled, so a reason already written by the credit step is
            // kept. The rule covers hd_pr_type 17 lines whose hd_type is empty.
            String myQuery =
                    " UPDATE rainvhdt "
                            + " SET hd_reason=? "
                            + " WHERE TRIM(hd_invoice)=?"
                            + " AND hd_date=?"
                            + " AND LENGTH(TRIM(hd_reason))=0"
                            + " AND hd_pr_type=17"
                            + " AND LENGTH(TRIM(hd_type))=0";
            adb.execSQL(myQuery, new String[]{rt_pt17Reason, invoiceNumber, origInvoiceDate});
        }
        // Sums the line adjustments, imd parts included, and the line tax adjustments. The results
        // are stored on the header as hh_dtl_adj, hh_st_adj_lines and hh_gst_adj_lines.
        String myQuery = " SELECT SUM(hd_adj_amt+hd_imdaamt) AS adj, "
                + " SUM(hd_st_adj) as hd_st_adj, "
                + " SUM(hd_gst_adj) AS hd_gst_adj "
                + " FROM rainvhdt "
                + " WHERE TRIM(hd_invoice)=?"
                + " AND hd_date=?";
        Cursor sum = adb.rawQuery(myQuery, new String[]{invoiceNumber, origInvoiceDate});
        // The "0" defaults apply only when the cursor has no row. An aggregate query normally
        // returns one row even with no matching lines.
        String sa = "0", ssta = "0", sgsta = "0";
        if (sum.moveToFirst()) {
            sa = sum.getString(0);
            ssta = sum.getString(1);
            sgsta = sum.getString(2);
        }
        sum.deactivate();
        myQuery = " UPDATE rainvhhd "
                + " SET hh_dtl_adj=?, hh_st_adj_lines=?, hh_gst_adj_lines=? "
                + " WHERE TRIM(hh_invoice)=?"
                + " AND hh_date=?";
        adb.execSQL(myQuery, new String[]{sa, ssta, sgsta, invoiceNumber, origInvoiceDate});

        // Program charges are rerun in prebill mode so that dp_BillMode 3 programs reflect the
        // credited lines.
        if (rt_processASASrtList) {
            this.recalculateSMDesignerProgram(myOptions, invoiceNumber, origInvoiceDate);
        }
        return true;
    }

    /**
     * Reloads the header and reruns the program charges in prebill mode. The bundle of totals
     * returned by recalculateProgramCharges is not kept.
     */
    public void recalculateSMDesignerProgram(SystemOptions myOptions, String invoiceNumber, String origInvoiceDate) {
        InvoiceHeaderObject _ivh = getInvoiceHeader(adb, Helper.padRight(invoiceNumber, 10), origInvoiceDate); //make sure it's padded to 10 characters for comparison purposes
        // With isPreBill true, the TPP and TMP recalculation is skipped and only DPCustomer rows
        // with dp_BillMode 3 are evaluated.
        recalculateProgramCharges(adb, myOptions, _ivh, true);
    }

    /*
     * Always returns an empty string.
     */
    public String acceptInvoice(String invoiceNumber, String invoiceDate, InvoiceSignature signature, double cashCollected, String checkNumber, String activeFinchSetupOnly_SM_csv_tf, String strINV_check) {
        // signature may be null here. In that case the current time is used, and
        // finishAcceptOrRedate writes no signature or initials. redateInv is false, so one of its
        // settle paths is taken rather than the redate path.
        this.finishAcceptOrRedate(invoiceNumber, invoiceDate, signature, (signature == null || signature.timestamp == null ? Helper.getDateTime() : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(signature.timestamp)), cashCollected, checkNumber, false, null, null, false, activeFinchSetupOnly_SM_csv_tf, strINV_check);
        return ""; //no error
    }


	/**
	 * Settles or redates one invoice. It reads the header flags, recalculates curtain totals,
	 * chooses one status update from the pay type, redate flags and options, then stores check
	 * number, cash and seals. Last it updates the stop time and runs the unsettled check.
	 * setEndTime receives the stop time read at the start, before any of these writes.
	 */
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

		// hh_paytype, hh_redate, hh_initials and cu_nosig decide the branch below. hh_stoptime
		// feeds setEndTime, and hh_cuid feeds the unsettled check.
		Cursor cursor = adb.rawQuery("SELECT hh_paytype, hh_redate, hh_initials, cu_nosig," +
				" hh_stoptime, hh_cuid " + " FROM rainvhhd " +
				" WHERE TRIM(hh_invoice)=? AND hh_date=?",
				new String[] { invoice.trim(), date });

		if (cursor.getCount() > 0) {

			cursor.moveToFirst();
			sPayType = cursor.getString(0);
			// Any non-zero hh_redate means the invoice was already redated before this call.
			ThisRedate = cursor.getInt(1) != 0;
			String InvoiceInitials = cursor.getString(2);
			// cu_nosig is normalised to 0 or 1. Any non-zero value selects the no-signature settle
			// path further down.
			NoSig=cursor.getInt(3)!=0?1:0;
			// A failure reading the stop time is ignored and leaves dStop null, which
			// Helper.EmptyDate then judges in setEndTime.
			try{
				dStop=cursor.getString(4);
			} catch (Exception e){}
			cuid = cursor.getInt(5);
			cursor.deactivate();
			// Runs before the status update. It only changes anything for healthcare invoices
			// tracking cubicle curtains, where it readjusts curtain lines and reruns
			// RecalculateCharges.
			recalculateInvoiceTotals(adb, options, invoice, date);


			// A requested redate takes this path unless the pay type is L and rt_prompSigRedate is
			// on. It sets status 3 with the redate date, code and add-products flag, and stores
			// the signature and initials when they are given.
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

				// Only the pay type L redate with rt_prompSigRedate stores the redate fields, the
				// signature and hh_settledOnRedate. The already-redated cases change the status
				// alone and keep the old timestamp.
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

				// Default settle path: status 1, the timestamp, and the signature and initials
				// when present.
				values.clear();
				values.put("hh_status", 1);
				values.put("hh_timestamp", timeStamp);
				if (sig != null && sig.signature != null)
					values.put("hh_signature", sig.signature);
				if (sig != null && sig.initials != null)
					values.put("hh_initials", sig.initials);
				adb.update("rainvhhd", values, "TRIM(hh_invoice)=? AND hh_date=?", new String[] { invoice.trim(), date });
			}
			// Runs after every branch. The check number, empty when null, and the cash are always
			// written. The seal columns are written only when a value is given.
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


			adb.update("rainvhhd", values, "TRIM(hh_invoice)=? AND hh_date=?", new String[] { invoice.trim(), date });
			// The stop time is handled with the value read before the status change, then other
			// unsettled invoices for the same customer are looked up.
			setEndTime(invoice,date,options,dStop);
			checkForOtherUnsettledInvoices( invoice,  cuid, options);

		}else{
			// An invoice that is not found is only logged, and nothing is written.
			Log.e("InvoiceOperations.java","Invoice not found ");
			cursor.deactivate();
		}
		

	}

	/**
	 * Writes the current time into hh_stoptime only when rt_StartEnd is on and dStop is not empty
	 * by Helper.EmptyDate. So only a header that already has a stop time gets it replaced with the
	 * settle time.
	 */
	private void setEndTime(String invoice,String date,SystemOptions opts,String dStop){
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
	 * Returns a blank InvoiceSignature when no header matches. Otherwise it holds the signature
	 * blob, the initials and the timestamp parsed by Helper.ParseDateTimeAsDate. The cursor is
	 * released in finally, even when a read throws.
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
		// Builds prebill and actual totals from the header charges plus the detail sums. Each
		// actual figure starts as adjustments only and has its prebill figure added at the end, so
		// every actual value is prebill plus adjustments.
		InvoiceTotal total = new InvoiceTotal();

		Cursor cursor = null;
		Cursor cursorDetail = null;
		// Opens the handle before the reads. A failure in either query is caught, and that part of
		// the totals stays at whatever it held.
		adb.open();

		try {
		// MiscPrebill sums the six base header charges, and MiscAdj sums their six adjustment
		// columns. Sales tax and GST are read separately so they can be rounded on their own.
		cursor = adb
				.rawQuery(
						"SELECT hh_sm+hh_ec+hh_ev+hh_hc+hh_oc+hh_dc AS MiscPrebill, hh_sm_adj+hh_ec_adj+hh_ev_adj+hh_hc_adj+hh_oc_adj+hh_dc_adj AS MiscAdj, hh_st, hh_gst, hh_st_adj, hh_gst_adj FROM rainvhhd WHERE TRIM(hh_invoice)=? AND hh_date=?",
						new String[] { invoice.trim(), date });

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

		// Tax totals are rounded to two places before prebill is added to actual. PrebillTax 1.734
		// becomes 1.73, and a tax adjustment of 0.20 makes ActualTax 1.93. With header MiscAdj
		// -5.00 and line adjustments 10.00, ActualSubtotal becomes 5.00 + 120.00 = 125.00.
		total.ActualSubtotal.add(total.PrebillSubtotal);
		total.PrebillTax.round(2);
		total.ActualTax.round(2);
		total.PrebillGST.round(2);
		total.ActualGST.round(2);
		total.ActualTax.add(total.PrebillTax);
		total.ActualGST.add(total.PrebillGST);

		// Each grand total is subtotal plus tax plus GST, taken after the rounding above.
		total.PrebillTotal = ZalrafenDecimal.addValues(total.PrebillSubtotal, total.PrebillTax, total.PrebillGST);
		total.ActualTotal = ZalrafenDecimal.addValues(total.ActualSubtotal, total.ActualTax, total.ActualGST);

		return total;
	}

	/**
	 * Gets the next or Previous invoice in the order of the last stop date, invoice, date.
	 */

	public String[] getNextPreviousInvoice(boolean SearchForward,
			String CurrentInvoice, String CurrentDate, String CurrentStopDate) {
		// Finds the neighbouring invoice in (hh_stop, hh_invoice, hh_date) order. It returns that
		// invoice's stored number and date, or two empty strings when there is none.
		Cursor cursor = null;
		String[] arr = { "", "" };

		// The same operator serves every level of the comparison, so the WHERE clause and the
		// ORDER BY must flip together, as they do here.
		String operator = SearchForward ? ">" : "<";
		// CurrentStopDate is spliced into the SQL text unquoted, so it must be something SQLite
		// reads as a literal, such as a number. A row qualifies with a later stop, or the same
		// stop and a later invoice, or the same invoice and a date at or past the current one. The
		// last clause removes the current row itself, so another date of the same invoice can be
		// next.
		String order = "";

		// Should consider invoice and date if the stop dates are the same
		String sql = "SELECT hh_invoice, hh_date FROM rainvhhd WHERE "
				+ "(hh_stop " + operator + " " + CurrentStopDate + " OR "
				+ "(hh_stop = " + CurrentStopDate + " AND "
				+ "(hh_invoice " + operator + " ? OR "
				+ "(hh_invoice = ? AND "
				+ "hh_date " + operator + "= ?)))) AND "
				+ "(TRIM(hh_invoice) <> ? OR hh_date <> ?)";

		// Ascending order for a forward search and descending for a backward one. LIMIT 1 then
		// picks the closest qualifying row.
		if (SearchForward)
			order = " ORDER BY hh_stop, hh_invoice, hh_date";
		else
			order = " ORDER BY hh_stop DESC, hh_invoice DESC, hh_date DESC";

		sql += order + " LIMIT 1;";

		try {

			// CurrentInvoice is bound untrimmed for the ordering tests and trimmed for the
			// exclusion test against TRIM(hh_invoice).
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

		return arr;
	}

	/**
	 * Copies one header row into obj by column position, matching the SELECT in getInvoiceHeader.
	 * Flags are true only when the column holds exactly 1, so any other value, 2 included, reads
	 * as false.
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
		// From here most columns are amounts. They are read as strings so setValue can parse them
		// without going through a double.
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
		// The stored integer is expanded by DirectSaleTaxOptions.getOptions into the set of
		// charges that calculateST taxes at the direct-sale rates.
		obj.hh_DSRateOnOptions = Enumerations.DirectSaleTaxOptions.getOptions(c.getInt(88));

		obj.hh_ci_dsrt.setValue(c.getString(89));
		obj.hh_co_dsrt.setValue(c.getString(90));
		obj.hh_st_dsrt.setValue(c.getString(91));
	}


	/**
	 * Instance form of getInvoiceHeader using the stored handle.
	 */
	public InvoiceHeaderObject getInvoiceHeader(String invoice, String date){
		return getInvoiceHeader(adb,invoice, date);
	}

    /**
     * Loads one header by exact hh_invoice and hh_date. The number is not trimmed, so callers must
     * pass it with any stored padding. Returns a blank InvoiceHeaderObject when no row matches or
     * the query throws; hh_invoice and hh_date are filled only when a row was found.
     */
    public static InvoiceHeaderObject getInvoiceHeader(ZalrafenDB db, String invoice, String date)
    {
        InvoiceHeaderObject tmpItem = new InvoiceHeaderObject();
        Cursor rs = null;
        try{
            String sql = "SELECT cu_stopdt, hh_spStart, hh_state, hh_ec_BillType, hh_ev_BillType, hh_cc_BillType, cu_sm_once, LastDay, hh_spc_sm, cu_ec_scale, cu_ec_once, hh_mc_txbl, hh_taxable, cu_gsttxbl, hh_hsttxbl, hh_ecgst, hh_evgst, hh_ocgst, hh_dcgst, hh_smgst, hh_hcgst, hh_ecpst, hh_evpst, hh_ocpst, hh_dcpst, hh_smpst, hh_hcpst, cu_exc_gst, hh_healthcare, hh_HealthSMByCust, hh_WeeklyStopMin, hh_InclIMDinEC, hh_InclIMDinEV, hh_InclIMDinCC, hh_InclSRCinEC, hh_InclSRCinEV, hh_InclSRCinCC, hh_InclECinEV, hh_InclECinCC, hh_InclEVinCC, hh_stopmin, hh_sm, hh_hc,  hh_handlng, hh_ec, hh_energy, hh_ec_chg, cu_ec_mxam, hh_ev, hh_env_pct, hh_env_chg, cu_ev_mxam, hh_dc, hh_disc, hh_oc, hh_other, cu_cc_mxam, hh_cstm_chg, hh_ci_rsrt, hh_co_rsrt, hh_st_rsrt, hh_st, hh_gst, cu_cc_max, hh_WeekStopMinAmt, hh_sm_adj, hh_ec_adj, hh_ev_adj, hh_hc_adj, hh_oc_adj, hh_dc_adj, hh_st_adj, hh_gst_adj, hh_tpp_pct, hh_tmp_pct, hh_ec_desc, hh_ev_desc, hh_cc_desc, hh_cuid,cu_UseReplGroups, cu_no_rs_tax, hh_DSTaxOnRepl, cu_ASALargeDays, cu_TrackCubicleCurtains, hh_nickelRound, cu_PEPMinRevTarget, cu_PEPMaxValEnhancement, hh_stopmintype, hh_DSRateOnOptions, hh_ci_dsrt, hh_co_dsrt, hh_st_dsrt FROM rainvhhd ";
            // The values are quoted by escapeSqlLiteral and spliced into the text, not bound as
            // arguments.
            sql += " WHERE hh_invoice='" + escapeSqlLiteral(invoice) + "' AND hh_date='" + escapeSqlLiteral(date) + "';";

            rs = db.rawQuery(sql);

            if (rs.moveToFirst()) {
                tmpItem.hh_invoice = invoice;
                tmpItem.hh_date = date;

                parseHeaderResponse(rs, tmpItem);
            }
        }
        catch(Exception ex) {
            Log.e("IHO", ex.getMessage());
        }
        finally{
            if (rs != null) rs.deactivate();
        }

        return tmpItem;
    }

    // Doubles single quotes so the value stays inside a SQL string literal
    private static String escapeSqlLiteral(String value) {
        // O'Neil becomes O''Neil. A null value passes through, and once concatenated it appears as
        // the text null inside the quotes.
        return value == null ? null : value.replace("'", "''");
    }

    //Retun a bundle with MiscTotal, SMTotal
    public static Bundle recalculateProgramCharges(ZalrafenDB db, SystemOptions systemOptions, InvoiceHeaderObject header, boolean isPreBill) {
        // Outside prebill mode it first recomputes the TPP and TMP percentage lines, then
        // evaluates every program row for the customer. The returned bundle holds MiscTotal and
        // SMTotal only when at least one DPCustomer row exists. Otherwise it is empty, and
        // RecalculateCharges keeps its zero defaults.
        Bundle retn = new Bundle();
        InvoiceDetailOperations invoiceDetailOperations = new InvoiceDetailOperations(db);
        // amount is shared state. It first holds the TPP and TMP results, then goes to each
        // program evaluation, where dp_BillMode 3 programs write their shortfall into it. After
        // each call it is reset from the returned Amount.
        ZalrafenDecimal amount = new ZalrafenDecimal();
        Integer zero = 0;

        if (!isPreBill) {
            //recalculate TPP
            if (!header.hh_tpp_pct.isEqualTo(zero)) {
                // Looks up the TPP line number. Only a result above zero is treated as a line, so
                // the step does nothing otherwise.
                int line = db.getInt("SELECT hd_line FROM rainvhdt WHERE TRIM(hd_invoice)='" + escapeSqlLiteral(header.hh_invoice.trim()) + "' AND hd_date='" + escapeSqlLiteral(header.hh_date) + "' AND TRIM(hd_sku)='TPP'");
                if (line > 0) {
                    InvoiceLineObject invoiceLine = invoiceDetailOperations.getInvoiceLine(header.hh_invoice, header.hh_date, line);

                    // A line with a reason whose transaction and adjustment amounts net to zero
                    // has been reversed, and it is left as it is.
                    if (!invoiceLine.hd_reason.trim().equals("") && ZalrafenDecimal.addValues(invoiceLine.hd_trn_amt, invoiceLine.hd_adj_amt).equals(zero))
                        ; // We do not modify this TPP as it has been Reversed
                    else {
                        // Eligible lines are wearer or one-time lines flagged hd_tpp, excluding
                        // FINCHG, INSPGM, INSURI and LATEFEE. They are summed with all their imd
                        // and adjustment parts. The charge is that sum times hh_tpp_pct over 100,
                        // rounded to two places: 250.00 at 4 gives 10.00.
                        amount.setValue(db.getString("SELECT SUM(hd_trn_amt+hd_imd_amt+hd_imdaamt+hd_adj_amt) AS Amount FROM rainvhdt WHERE TRIM(hd_invoice)='" + escapeSqlLiteral(header.hh_invoice.trim()) + "' AND hd_date='" + escapeSqlLiteral(header.hh_date) + "' AND (TRIM(hd_empl)<>'' OR hd_OneTime = 1) AND TRIM(hd_sku) NOT IN ('FINCHG','INSPGM','INSURI','LATEFEE') AND hd_tpp=1"));
                        amount.multiply(header.hh_tpp_pct)
                                .divide(100)
                                .round(2);
                        //the following TPP line (if any) that was NOT reversed
                        if (!amount.isEqualTo(invoiceLine.adjustedAmount())) {
                            // The line is saved only when the amount changed. hd_adj_amt becomes
                            // the new amount minus the prebill amount, the imd adjustment is
                            // cleared, and sales tax is recalculated before saving. A prebill of
                            // 8.00 and a new amount of 10.00 give an adjustment of 2.00.
                            invoiceLine.hd_adj_amt.setValue(ZalrafenDecimal.subtractValues(amount, invoiceLine.prebillAmount()));
                            invoiceLine.hd_imdaamt.setValue(zero);
                            invoiceLine.recalculateSalesTax(systemOptions);
                            invoiceDetailOperations.saveLineChanges(invoiceLine, false, false, false, false);
                        }
                    }
                }
            }
            //recalculate TMP
            if (!header.hh_tmp_pct.isEqualTo(zero)) {
                // Same steps as TPP for the TMP line, with hd_tmp selecting the eligible lines and
                // hh_tmp_pct as the percentage.
                int line = db.getInt("SELECT hd_line FROM rainvhdt WHERE TRIM(hd_invoice)='" + escapeSqlLiteral(header.hh_invoice.trim()) + "' AND hd_date='" + escapeSqlLiteral(header.hh_date) + "' AND TRIM(hd_sku)='TMP'");
                if (line > 0) {
                    InvoiceLineObject invoiceLine = invoiceDetailOperations.getInvoiceLine(header.hh_invoice, header.hh_date, line);

                    if (!invoiceLine.hd_reason.trim().equals("") && ZalrafenDecimal.addValues(invoiceLine.hd_trn_amt, invoiceLine.hd_adj_amt).equals(zero))
                        ; // We do not modify this TMP as it has been Reversed
                    else {
                        amount.setValue(db.getString("SELECT SUM(hd_trn_amt+hd_imd_amt+hd_imdaamt+hd_adj_amt) AS Amount FROM rainvhdt WHERE TRIM(hd_invoice)='" + escapeSqlLiteral(header.hh_invoice.trim()) + "' AND hd_date='" + escapeSqlLiteral(header.hh_date) + "' AND (TRIM(hd_empl)<>'' OR hd_OneTime = 1) AND TRIM(hd_sku) NOT IN ('FINCHG','INSPGM','INSURI','LATEFEE') AND hd_tmp=1"));
                        amount.multiply(header.hh_tmp_pct)
                                .divide(100)
                                .round(2);

                        //the following TMP line (if any) that was NOT reversed
                        if (!amount.isEqualTo(invoiceLine.adjustedAmount())) {
                            invoiceLine.hd_adj_amt.setValue(ZalrafenDecimal.subtractValues(amount, invoiceLine.prebillAmount()));
                            invoiceLine.hd_imdaamt.setValue(zero);

                            invoiceLine.recalculateSalesTax(systemOptions);
                            invoiceDetailOperations.saveLineChanges(invoiceLine, false, false, false, false);
                        }
                    }
                }
            }
        }


        // Prebill mode evaluates only dp_BillMode 3 programs. Ordering by dp_BillingGroup makes
        // lower groups run first, which EvaulateProgram relies on when it counts lower-group
        // program lines.
        Bundle[] billings = (isPreBill ?
                db.getRecords("SELECT * FROM DPCustomer WHERE dc_cuid=" + header.hh_cuid + " AND dp_BillMode = 3 ORDER BY dp_BillingGroup") :
                db.getRecords("SELECT * FROM DPCustomer WHERE dc_cuid=" + header.hh_cuid + " ORDER BY dp_BillingGroup"));
        if(billings.length > 0) {
            ZalrafenDecimal miscTotal = new ZalrafenDecimal(zero);
            ZalrafenDecimal smTotal = new ZalrafenDecimal(zero);
            ArrayList<String> prodGroupNames = null;

            // Collects the distinct non-blank rg_sku values of replacement groups on the invoice.
            // isReplacementGroupLine tests lines against this list, and the list stays null when
            // cf_EnableReplGroups is off.
            if(systemOptions.cf_EnableReplGroups) {
                Bundle[] prodGroups = db.getRecords("SELECT DISTINCT sg_ReplGroup, rg_sku, rg_pct FROM rainvhdt WHERE TRIM(hd_invoice) = '" + escapeSqlLiteral(header.hh_invoice.trim()) + "' AND hd_date='" + escapeSqlLiteral(header.hh_date) + "' AND LTRIM(RTRIM(sg_ReplGroup))<>''");
                prodGroupNames = new ArrayList<String>();
                for (int i = 0; i < prodGroups.length; i++) {
                    String sku = prodGroups[i].getString("rg_sku").toString().trim();
                    if (!sku.equals("") && !prodGroupNames.contains(sku)) {
                        prodGroupNames.add(sku);
                    }
                }
            }

            // Wearer-billed programs run first, once for each program line found for a wearer, and
            // program-level programs run after them. Both passes accumulate into the same
            // miscTotal and smTotal, so the order decides what each later evaluation adds to.
            for (Bundle billing : billings) {
                if (billing.getString("dw_BillByWearer").toString().equals("1")) {
                    Bundle[] invWearers = GetWearersForProgram(billing.getString("dp_sku"), db, systemOptions, header);
                    for (int j = 0; j < invWearers.length; j++) {
                        // The hd_duid and hd_empl of the wearer's program line limit the detail
                        // lines read to that wearer.
                        Bundle retn2 = EvaulateProgram(billing, db, systemOptions, header, miscTotal, smTotal, 0, prodGroupNames, invoiceDetailOperations, amount, isPreBill, invWearers[j].getString("hd_duid"), invWearers[j].getString("hd_empl"));
                        miscTotal.setValue(retn2.getString("MiscTotal"));
                        smTotal.setValue(retn2.getString("SMTotal"));
                        amount.setValue(retn2.getString("Amount"));
                    }
                }
            }
            for (Bundle billing : billings) {
                if (billing.getString("dw_BillByWearer").toString().equals("0")) {
                    Bundle retn2 = EvaulateProgram(billing, db, systemOptions, header, miscTotal, smTotal, 0, prodGroupNames, invoiceDetailOperations, amount, isPreBill);
                    miscTotal.setValue(retn2.getString("MiscTotal"));
                    smTotal.setValue(retn2.getString("SMTotal"));
                    amount.setValue(retn2.getString("Amount"));
                }
            }

            retn.putString("MiscTotal", miscTotal.toString());
            retn.putString("SMTotal", smTotal.toString());
        }

        return retn;
    }

    /**
     * Program-level overload. empl is null, so no wearer filter is built and the duid "0" is never
     * used.
     */
    private static Bundle EvaulateProgram(Bundle billing, ZalrafenDB db, SystemOptions systemOptions, InvoiceHeaderObject header, ZalrafenDecimal miscTotal, ZalrafenDecimal smTotal, int type, ArrayList<String> prodGroupNames, InvoiceDetailOperations invoiceDetailOperations, ZalrafenDecimal tmpTotal, boolean isPreBill) {
        return EvaulateProgram(billing, db, systemOptions, header, miscTotal, smTotal, type, prodGroupNames, invoiceDetailOperations, tmpTotal, isPreBill, "0", null);
    }

    /**
     * Quotes any value as an SQL string literal through DatabaseUtils.sqlEscapeString: O'Brien
     * becomes 'O''Brien'. String.valueOf turns a null into the literal 'null'.
     */
    private static String sqlText(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Works out one program row's charge. progRow is written to: Skip and ProgramLine are stored
     * on it and read back later in this method. A program on the invoice that is not an eligible
     * recalculation only adds its current line total. A recalculation sums the eligible lines,
     * turns the sum into a charge by dp_BillMode, adds it to the totals, and saves the program
     * line when it changed.
     */
    private static Bundle EvaulateProgram(Bundle progRow, ZalrafenDB db, SystemOptions op, InvoiceHeaderObject obj, ZalrafenDecimal MiscTotal, ZalrafenDecimal SMTotal, int itemRec, ArrayList<String> repMats, InvoiceDetailOperations dtlops, ZalrafenDecimal amtRecalc, boolean isReturning, String duid, String empl) {

        Bundle result = new Bundle();
        Bundle[] tempRow;
        Bundle existRow;
        Map<String, String[]> ExcludeRevClases =  new HashMap<String, String[]>();
        Map<String, String[]> TransCodes = new HashMap<String, String[]>();
        Map<String, DesignerProgramSettings> SKUSettings = new HashMap<String, DesignerProgramSettings>();
        DesignerProgramSettings lineSettings = new DesignerProgramSettings();
        DesignerProgramSettings catSettings = new DesignerProgramSettings();
        String masterProgram = "";
        String wearerFilter = "";

        ZalrafenDecimal invSum = new ZalrafenDecimal(0), tempSum = new ZalrafenDecimal(0);
        ZalrafenDecimal amount = amtRecalc;
        boolean skipCalc = false;

        masterProgram = progRow.getString("dc_name");
        // With a wearer, only that wearer's lines, by hd_duid and hd_empl, are read, both for the
        // program line and for the eligible lines.
        if(empl != null) wearerFilter = " AND hd_duid = " + sqlText(duid) + " AND hd_empl=" + sqlText(empl);
        existRow = db.getRecord("SELECT hd_line, hd_trn_amt, hd_adj_amt, hd_imd_amt, hd_imdaamt FROM rainvhdt WHERE TRIM(hd_invoice)=" + sqlText(obj.hh_invoice.trim()) + " AND hd_date=" + sqlText(obj.hh_date) + " AND TRIM(hd_sku)=" + sqlText(progRow.getString("dp_sku").trim()) + wearerFilter + ";");
        // Proceeds when the program line is on the invoice or the program may add it. By Java
        // precedence, dp_recalcAddToInvoice being 1 is enough even when existRow is null.
        if(existRow != null && existRow.containsKey("hd_line") || progRow.getString("dp_recalcAddToInvoice").equals("1")) {  //Program line is on the invoice or may be added, lets see if this is a recalculation
            // Only programs flagged dp_recalc with dp_BillMode 0, 2 or 3 are recomputed. Every
            // other program just contributes its existing line total.
            if(!(progRow.getString("dp_recalc").equals("1") && (progRow.getString("dp_BillMode").equals("0") || progRow.getString("dp_BillMode").equals("2") || progRow.getString("dp_BillMode").equals("3")))) { //not a recalculate program with eligible billed amt, so we forget about it
                skipCalc = true;
                progRow.putBoolean("Skip", skipCalc);
                progRow.putString("ProgramLine", existRow != null ? existRow.getString("hd_line") : "0");
                // The existing line's trn, adj, imd and imd-adjustment amounts, or zero when the
                // line is absent, go into MiscTotal. They also go into SMTotal unless dp_afterSM
                // is 1.
                tempSum = existRow != null ? ZalrafenDecimal.addValues(existRow.getString("hd_trn_amt"), existRow.getString("hd_adj_amt"), existRow.getString("hd_imd_amt"), existRow.getString("hd_imdaamt")) : new ZalrafenDecimal(0);
                MiscTotal.add(tempSum);
                if(!progRow.getString("dp_afterSM").equals("1")) SMTotal.add(tempSum);
            } else {  //This is a program we should be fixing up, lets see what sku settings are accumulating and then see what we need to fix for this wearer
                skipCalc = false;
                progRow.putBoolean("Skip", skipCalc);
                progRow.putString("ProgramLine", existRow != null ? existRow.getString("hd_line") : null);

                // The comma lists are split into arrays keyed by the program name, so membership
                // tests compare exact strings. "RS,DS" matches RS but would not match " DS" with a
                // leading space.
                ExcludeRevClases.put(masterProgram, progRow.getString("dp_ExcludeRevClases").split(","));
                TransCodes.put(masterProgram, progRow.getString("dp_TransCodes").split(","));
                invSum = new ZalrafenDecimal();
                tempSum = new ZalrafenDecimal();
                // Reads every detail line except TTLROUND and PEP, joined to its header and SKU
                // group, in line order. IsDesignerProg, BillingGroup and the settings columns
                // drive the eligibility rules below.
                tempRow = db.getRecords("SELECT hd_trn_amt, hd_adj_amt, hd_imd_amt, hd_imdaamt, hd_trn_cd, hd_adj_cd, hd_type, IsDesignerProg, hd_sku, CASE WHEN sg_DesignerPrograms IS NULL THEN '' ELSE sg_DesignerPrograms END AS 'sg_DesignerPrograms', hd_note, rainvhdt.sg_volcls, hd_pr_type, ei_DesignerPrograms, hd_trn_qty, hd_adj_qty, hd_unit_pr, LRC, BRC, cu_UseReplGroups, sg_ReplGroup, BillingGroup,  ac_DesignerPrograms, ac_DesignerProgramsBlank, ci_DesignerPrograms, ci_DesignerProgramsBlank, hd_custom FROM rainvhdt INNER JOIN rainvhhd ON hh_invoice=hd_invoice AND hh_date=hd_date LEFT OUTER JOIN riskugrp ON hd_sku=sg_skugrup WHERE TRIM(hd_invoice)=" + sqlText(obj.hh_invoice.trim()) + " AND hd_date=" + sqlText(obj.hh_date) + " AND LTRIM(RTRIM(hd_sku))<>'TTLROUND' AND LTRIM(RTRIM(hd_sku))<>'PEP'" + wearerFilter + " ORDER BY hd_line;");
                for(Bundle row : tempRow) {
                    // Settings are parsed once per trimmed SKU, from the first line of that SKU,
                    // and reused for its later lines.
                    if(!SKUSettings.containsKey(row.get("hd_sku").toString().trim())) SKUSettings.put(row.get("hd_sku").toString().trim(), new DesignerProgramSettings(row.getString("sg_DesignerPrograms")));
                    ZalrafenDecimal trnValue = ZalrafenDecimal.addValues(row.getString("hd_trn_amt"), row.getString("hd_imd_amt"));
                    ZalrafenDecimal adjValue = ZalrafenDecimal.addValues(row.getString("hd_adj_amt"), row.getString("hd_imdaamt"));
                    // Other program lines are skipped here unless dp_IncludeLowerGroups is on.
                    // Ordinary lines always pass this first test.
                    if(!row.getString("IsDesignerProg").equals("1") || progRow.getString("dp_IncludeLowerGroups").equals("1")) { //This line is an eligible invoice line
                        tempSum.add(trnValue);
                        tempSum.add(adjValue);
                        // With skipCalc false at this point, the condition reduces to dp_BillMode
                        // being 2, which bills pieces times a rate for each line.
                        if(!progRow.getString("dp_BillMode").equals("0") && !progRow.getString("dp_BillMode").equals("3") && progRow.getString("dp_BillMode").equals("2") && (skipCalc != true)) { //If we're calculating it on this line
                            //What settings do we have on this line for this program?
                            lineSettings.ApplySettings(row.getString("ei_DesignerPrograms"));
                            String transCD = row.getString("hd_trn_cd").trim();
                            String adjCD = row.getString("hd_adj_cd").trim();
                            // A blank adjustment code falls back to the transaction code, so an
                            // unadjusted line is judged on its transaction code twice.
                            if(adjCD.equals("")) {
                                adjCD = transCD;
                            }
                            boolean validTrans = false, validAdj = false;
                            if(Arrays.asList(TransCodes.get(masterProgram)).indexOf(transCD) >= 0) validTrans = true;
                            if(Arrays.asList(TransCodes.get(masterProgram)).indexOf(adjCD) >= 0) validAdj = true;


                            // dp_recalcPositiveOnly drops negative adjustments from the count.
                            if(validAdj && progRow.getString("dp_recalcPositiveOnly").equals("1") && adjValue.isLessThan(0)) validAdj = false;

                            // Custom garments are excluded from both counts when
                            // dp_excludeCustomGarments is 1.
                            if(Objects.equals(progRow.getString("dp_excludeCustomGarments"), "1") && Objects.equals(row.getString("hd_custom"), "1")) {
                                validTrans = false;
                                validAdj = false;
                            }

                            if(validTrans || validAdj) {
                                int trnRv = 0;
                                // ANC lines with a note of at least eight characters take trnRv
                                // from the first eight characters of hd_note; other lines take it
                                // from sg_volcls. Both go through Integer.parseInt, so non-numeric
                                // text throws.
                                if(transCD.equals("ANC") && row.getString("hd_note").length() >= 8 && !row.getString("hd_note").trim().equals("")) {
                                    trnRv = Integer.parseInt(row.getString("hd_note").substring(0, 8).trim());
                                } else {
                                    trnRv = Integer.parseInt(row.getString("sg_volcls").trim());
                                }

                                if(SKUSettings.get(row.getString("hd_sku").trim()).GetProgramValueBoolean(masterProgram, "ExcludeSKU", false) || Arrays.asList(ExcludeRevClases.get(masterProgram)).indexOf(Integer.toString(trnRv)) >= 0) {
                                    validTrans = false;
                                    validAdj = false;
                                }

                            }

                            // The count takes the transaction quantity when the transaction code
                            // is valid and the adjustment quantity when the adjustment code is
                            // valid. 6 delivered plus -2 adjusted gives 4.
                            int invLineQty = 0;

                            if(validTrans) invLineQty += Integer.parseInt(row.getString("hd_trn_qty"));
                            if(validAdj) invLineQty += Integer.parseInt(row.getString("hd_adj_qty"));

                            //What percentage are we using?
                            ZalrafenDecimal billPct = new ZalrafenDecimal(0);
                            // The percentage and pieces cascade through item settings, the
                            // category settings in ci_DesignerPrograms, the blank category, the
                            // ac_ settings, the blank ac_ settings, the SKU's delivery settings,
                            // and finally the program's dc_pct. The first level with a non-zero
                            // percentage or piece count wins.
                            billPct.setValue(lineSettings.GetProgramValueDecimal(masterProgram, "ItemPct", billPct));
                            int billPieces = lineSettings.GetProgramValueInt(masterProgram, "ItemPieces", 0);
                            if(billPct.equals(0) && billPieces == 0) { //No item settings, move on to cat
                                catSettings.ApplySettings(row.getString("ci_DesignerPrograms"));
                                billPct.setValue(catSettings.GetProgramValueDecimal(masterProgram, "CatPct", billPct));
                                billPieces = catSettings.GetProgramValueInt(masterProgram, "CatPieces", 0);
                                if(billPct.equals(0) && billPieces == 0) {
                                    catSettings.ApplySettings(row.getString("ci_DesignerProgramsBlank"));
                                    billPct.setValue(catSettings.GetProgramValueDecimal(masterProgram, "CatPct", billPct));
                                    billPieces = catSettings.GetProgramValueInt(masterProgram, "CatPieces", 0);
                                    if(billPct.equals(0) && billPieces == 0) {
                                        catSettings.ApplySettings(row.getString("ac_DesignerPrograms"));
                                        billPct.setValue(catSettings.GetProgramValueDecimal(masterProgram, "CatPct", billPct));
                                        billPieces = catSettings.GetProgramValueInt(masterProgram, "CatPieces", 0);
                                        if(billPct.equals(0) && billPieces == 0) {
                                            catSettings.ApplySettings(row.getString("ac_DesignerProgramsBlank"));
                                            billPct.setValue(catSettings.GetProgramValueDecimal(masterProgram, "CatPct", billPct));
                                            billPieces = catSettings.GetProgramValueInt(masterProgram, "CatPieces", 0);
                                            if(billPct.equals(0) && billPieces == 0) {
                                                billPct.setValue(SKUSettings.get(row.getString("hd_sku").trim()).GetProgramValueDecimal(masterProgram, "DeliveryPct", billPct));
                                                billPieces = SKUSettings.get(row.getString("hd_sku").trim()).GetProgramValueInt(masterProgram, "DeliveryPieces", 0);
                                                if(billPct.equals(0) && billPieces == 0) {
                                                    // Last resort: the program's own dc_pct, with the
                                                    // pieces still at zero.
                                                    billPct.setValue(progRow.getString("dc_pct"));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Without fixed pieces, pieces are the percentage of the quantity
                            // rounded to a whole number: 25 percent of 8 gives 2.
                            if(billPieces <= 0) {
                                billPieces = billPct.multiply(new ZalrafenDecimal(invLineQty)).divide(new ZalrafenDecimal(100)).round(0).intValue();
                            }

                            //Now, determine which rate to bill at
                            boolean validCharges = false;
                            ZalrafenDecimal billRate = new ZalrafenDecimal(0);
                            // The rate letter is read at each level. L uses LRC, A uses BRC, U the
                            // unit price, C the level's custom rate, N gives no charge, and D
                            // defers to the next level. The last D uses dc_InventoryRate. An empty
                            // setting counts as D, and any other letter leaves the rate at zero
                            // with charges still valid.
                            String costType = lineSettings.GetProgramValueString(masterProgram, "ItemRate", "D");
                            switch(costType.length() > 0 ? costType.charAt(0) : 'D') {
                                case 'L':
                                    billRate.setValue(row.getString("LRC"));
                                    validCharges = true;
                                    break;
                                case 'A':
                                    billRate.setValue(row.getString("BRC"));
                                    validCharges = true;
                                    break;
                                case 'N':
                                    billRate.setValue(0);
                                    validCharges = false;
                                    break;
                                case 'U':
                                    billRate.setValue(row.getString("hd_unit_pr"));
                                    validCharges = true;
                                    break;
                                case 'C':
                                    billRate.setValue(lineSettings.GetProgramValue(masterProgram, "ItemCustomRate", 0));
                                    validCharges = true;
                                    break;
                                case 'D':
                                    catSettings.ApplySettings(row.getString("ci_DesignerPrograms"));
                                    costType = catSettings.GetProgramValueString(masterProgram, "CatRate", "D");
                                    switch(costType.length() > 0 ? costType.charAt(0) : 'D') {
                                        case 'L':
                                            billRate.setValue(row.getString("LRC"));
                                            validCharges = true;
                                            break;
                                        case 'A':
                                            billRate.setValue(row.getString("BRC"));
                                            validCharges = true;
                                            break;
                                        case 'N':
                                            billRate.setValue(0);
                                            validCharges = false;
                                            break;
                                        case 'U':
                                            billRate.setValue(row.getString("hd_unit_pr"));
                                            validCharges = true;
                                            break;
                                        case 'C':
                                            billRate.setValue(catSettings.GetProgramValue(masterProgram, "CatCustomRate", 0));
                                            validCharges = true;
                                            break;
                                        case 'D':
                                            catSettings.ApplySettings(row.getString("ci_DesignerProgramsBlank"));
                                            costType = catSettings.GetProgramValueString(masterProgram, "CatRate", "D");
                                            switch(costType.length() > 0 ? costType.charAt(0) : 'D') {
                                                case 'L':
                                                    billRate.setValue(row.getString("LRC"));
                                                    validCharges = true;
                                                    break;
                                                case 'A':
                                                    billRate.setValue(row.getString("BRC"));
                                                    validCharges = true;
                                                    break;
                                                case 'N':
                                                    billRate.setValue(0);
                                                    validCharges = false;
                                                    break;
                                                case 'U':
                                                    billRate.setValue(row.getString("hd_unit_pr"));
                                                    validCharges = true;
                                                    break;
                                                case 'C':
                                                    billRate.setValue(catSettings.GetProgramValue(masterProgram, "CatCustomRate", 0));
                                                    validCharges = true;
                                                    break;
                                                case 'D':
                                                    catSettings.ApplySettings(row.getString("ac_DesignerPrograms"));
                                                    costType = catSettings.GetProgramValueString(masterProgram, "CatRate", "D");
                                                    switch(costType.length() > 0 ? costType.charAt(0) : 'D') {
                                                        case 'L':
                                                            billRate.setValue(row.getString("LRC"));
                                                            validCharges = true;
                                                            break;
                                                        case 'A':
                                                            billRate.setValue(row.getString("BRC"));
                                                            validCharges = true;
                                                            break;
                                                        case 'N':
                                                            billRate.setValue(0);
                                                            validCharges = false;
                                                            break;
                                                        case 'U':
                                                            billRate.setValue(row.getString("hd_unit_pr"));
                                                            validCharges = true;
                                                            break;
                                                        case 'C':
                                                            billRate.setValue(catSettings.GetProgramValue(masterProgram, "CatCustomRate", 0));
                                                            validCharges = true;
                                                            break;
                                                        case 'D':
                                                            catSettings.ApplySettings(row.getString("ac_DesignerProgramsBlank"));
                                                            costType = catSettings.GetProgramValueString(masterProgram, "CatRate", "D");
                                                            switch(costType.length() > 0 ? costType.charAt(0) : 'D') {
                                                                case 'L':
                                                                    billRate.setValue(row.getString("LRC"));
                                                                    validCharges = true;
                                                                    break;
                                                                case 'A':
                                                                    billRate.setValue(row.getString("BRC"));
                                                                    validCharges = true;
                                                                    break;
                                                                case 'N':
                                                                    billRate.setValue(0);
                                                                    validCharges = false;
                                                                    break;
                                                                case 'U':
                                                                    billRate.setValue(row.getString("hd_unit_pr"));
                                                                    validCharges = true;
                                                                    break;
                                                                case 'C':
                                                                    billRate.setValue(catSettings.GetProgramValue(masterProgram, "CatCustomRate", 0));
                                                                    validCharges = true;
                                                                    break;
                                                                case 'D':
                                                                    // Last level: the SKU's own delivery settings.
                                                                    // DelCustomRate is used for C and the program's
                                                                    // dc_InventoryRate for D.
                                                                    costType = SKUSettings.get(row.getString("hd_sku").trim()).GetProgramValueString(masterProgram, "DeliveryRate", "D");
                                                                    switch (costType.length() > 0 ? costType.charAt(0) : 'D') {
                                                                        case 'L':
                                                                            billRate.setValue(row.getString("LRC"));
                                                                            validCharges = true;
                                                                            break;
                                                                        case 'A':
                                                                            billRate.setValue(row.getString("BRC"));
                                                                            validCharges = true;
                                                                            break;
                                                                        case 'N':
                                                                            billRate.setValue(0);
                                                                            validCharges = false;
                                                                            break;
                                                                        case 'U':
                                                                            billRate.setValue(row.getString("hd_unit_pr"));
                                                                            validCharges = true;
                                                                            break;
                                                                        case 'C':
                                                                            billRate.setValue(SKUSettings.get(row.getString("hd_sku").trim()).GetProgramValue(masterProgram, "DelCustomRate", 0));
                                                                            validCharges = true;
                                                                            break;
                                                                        case 'D':
                                                                            billRate.setValue(progRow.getString("dc_InventoryRate"));
                                                                            validCharges = true;
                                                                            break;
                                                                        default:
                                                                            validCharges = true;
                                                                            break;
                                                                    }
                                                                    break;
                                                                default:
                                                                    validCharges = true;
                                                                    break;
                                                            }
                                                            break;
                                                        default:
                                                            validCharges = true;
                                                            break;
                                                    }
                                                    break;
                                                default:
                                                    validCharges = true;
                                                    break;
                                            }
                                            break;
                                        default:
                                            validCharges = true;
                                            break;
                                    }
                                    break;
                                default:
                                    validCharges = true;
                                    break;
                            }
                            // A zero rate with charges still valid falls back to dc_InventoryRate,
                            // so an unknown letter or an empty custom rate still bills.
                            if(billRate.equals(0) && validCharges) {
                                billRate.setValue(progRow.getString("dc_InventoryRate"));
                            }
                            // Rate times pieces is added into invSum, so 1.50 times 2 adds 3.00.
                            invSum.add(billRate.multiply(billPieces));
                        } else {  //Not a billing mode 2 program
                        // Billing modes 0 and 3 reach here. They sum eligible line amounts instead
                        // of pieces.
                        if(!progRow.getBoolean("Skip")) { //We are calculating it on this line, so track it
                            String transCD = row.getString("hd_trn_cd").trim();
                            String adjCD = row.getString("hd_adj_cd").trim();
                            String resType = row.getString("hd_type").trim();
                            if(adjCD.equals("")) {
                                adjCD = transCD;
                            }
                            boolean validTrans = false, validAdj = false;

                            // Transaction-code eligibility: each program flag admits one kind of
                            // line, and the program's own TransCodes list admits any code it
                            // contains.
                            if(progRow.getString("dp_RSOnly").equals("1") && transCD.equals("RS")) {
                                validTrans = true;
                            }
                            if(progRow.getString("dp_DSOnly").equals("1") && transCD.equals("DS")) {
                                validTrans = true;
                            }
                            // UR lines are split by type. URI and URS count under dp_IncludeURI,
                            // and other UR lines count under dp_IncludeLoss.
                            if(progRow.getString("dp_IncludeURI").equals("1") && transCD.equals("UR") && Helper.InList(resType, "URI", "URS")) {
                                validTrans = true;
                            }
                            if(progRow.getString("dp_IncludeLoss").equals("1") && transCD.equals("UR") && !Helper.InList(resType, "URI", "URS")) {
                                validTrans = true;
                            }
                            if(progRow.getString("dp_IncludeAbuse").equals("1") && transCD.equals("AL")) {
                                validTrans = true;
                            }
                            if(progRow.getString("dp_IncludeANC").equals("1") && transCD.equals("ANC")) {
                                validTrans = true;
                            }
                            // RC lines are split by type. ARC and ARR count under dp_IncludeARC,
                            // SRC and SRR under dp_IncludeSRC, and any other type under
                            // dp_IncludeRepl.
                            if(progRow.getString("dp_IncludeARC").equals("1") && transCD.equals("RC") && Helper.InList(resType, "ARC", "ARR")) {
                                validTrans = true;
                            }
                            if(progRow.getString("dp_IncludeSRC").equals("1") && transCD.equals("RC") && Helper.InList(resType, "SRC", "SRR")) {
                                validTrans = true;
                            }
                            if(progRow.getString("dp_IncludeRepl").equals("1") && transCD.equals("RC") && !Helper.InList(resType, "ARC", "ARR", "SRC", "SRR")) {
                                validTrans = true;
                            }
                            if(Arrays.asList(TransCodes.get(masterProgram)).indexOf(transCD) >= 0) validTrans = true;

                            // The same rules are applied to the adjustment code, which can differ
                            // from the transaction code after a credit or a change.
                            if(progRow.getString("dp_RSOnly").equals("1") && adjCD.equals("RS")) {
                                validAdj = true;
                            }
                            if(progRow.getString("dp_DSOnly").equals("1") && adjCD.equals("DS")) {
                                validAdj = true;
                            }
                            if(progRow.getString("dp_IncludeURI").equals("1") && adjCD.equals("UR") && Helper.InList(resType, "URI", "URS")) {
                                validAdj = true;
                            }
                            if(progRow.getString("dp_IncludeLoss").equals("1") && adjCD.equals("UR") && !Helper.InList(resType, "URI", "URS")) {
                                validAdj = true;
                            }
                            if(progRow.getString("dp_IncludeAbuse").equals("1") && adjCD.equals("AL")) {
                                validAdj = true;
                            }
                            if(progRow.getString("dp_IncludeANC").equals("1") && adjCD.equals("ANC")) {
                                validAdj = true;
                            }
                            if(progRow.getString("dp_IncludeARC").equals("1") && adjCD.equals("RC") && Helper.InList(resType, "ARC", "ARR")) {
                                validAdj = true;
                            }
                            if(progRow.getString("dp_IncludeSRC").equals("1") && adjCD.equals("RC") && Helper.InList(resType, "SRC", "SRR")) {
                                validAdj = true;
                            }
                            if(progRow.getString("dp_IncludeRepl").equals("1") && adjCD.equals("RC") && !Helper.InList(resType, "ARC", "ARR", "SRC", "SRR")) {
                                validAdj = true;
                            }
                            if(Arrays.asList(TransCodes.get(masterProgram)).indexOf(adjCD) >= 0) validAdj = true;

                            // Negative adjustments are dropped for positive-only programs, except
                            // in prebill mode, where isReturning is true.
                            if(progRow.getString("dp_recalcPositiveOnly").equals("1") && adjValue.isLessThan(0) && !isReturning) validAdj = false;

                            // For this CustList value, RC lines with no type and hd_pr_type 0 are
                            // never counted.
                            if(op.cust == Enumerations.CustList.Ideal) {
                                if (resType.equals("") && transCD.equals("RC") && row.getInt("hd_pr_type") == 0) {
                                    validAdj = false;
                                    validTrans = false;
                                }
                            }
                            // For this CustList value, the same kind of RC line is always counted.
                            if(op.cust == Enumerations.CustList.Olympic) {
                                if (resType.equals("") && transCD.equals("RC") && row.getInt("hd_pr_type") == 0) {
                                    validAdj = true;
                                    validTrans = true;
                                }
                            }

                            // Program lines override the earlier tests. They count only when their
                            // BillingGroup is below this program's dp_BillingGroup, so a group 2
                            // program includes group 1 program lines but not lines of its own
                            // group.
                            if(row.getString("IsDesignerProg").equals("1")) {
                                if (Integer.parseInt(row.getString("BillingGroup")) < Integer.parseInt(progRow.getString("dp_BillingGroup"))) {
                                    validAdj = true;
                                    validTrans = true;
                                } else {
                                    validAdj = false;
                                    validTrans = false;
                                }
                            }
                            // FINCHG and LATEFEE lines never count, whatever the flags above
                            // decided.
                            if(row.getString("hd_sku").trim().equals("FINCHG") || row.getString("hd_sku").trim().equals("LATEFEE")) {
                                validAdj = false;
                                validTrans = false;
                            }

                            if(Objects.equals(progRow.getString("dp_excludeCustomGarments"), "1") && Objects.equals(row.getString("hd_custom"), "1")) {
                                validTrans = false;
                                validAdj = false;
                            }

                            //Replacement group lines follow the system options
                            if(op.cf_SAMDP != (validTrans && validAdj)) { //This is only necessary if we're not already including the params
                                if (isReplacementGroupLine(row, op, repMats)) { //Use the rep group
                                    validTrans = op.cf_SAMDP;
                                    validAdj = op.cf_SAMDP;
                                }
                            }
                            // Programs flagged dp_MBE apply the same override with cf_SAMMBE after
                            // the cf_SAMDP step, so cf_SAMMBE decides last for them.
                            if(op.cf_SAMMBE != (validTrans && validAdj) && progRow.getString("dp_MBE").equals("1")) { //This is only necessary if we're not already including the params
                                if (isReplacementGroupLine(row, op, repMats)) { //Use the mbe
                                    validTrans = op.cf_SAMMBE;
                                    validAdj = op.cf_SAMMBE;
                                }
                            }


                            // Lines still included are dropped when their SKU settings set
                            // ExcludeSKU or their trnRv is in the program's ExcludeRevClases list.
                            if(validTrans || validAdj) {
                                int trnRv = 0;
                                if(transCD.equals("ANC") && row.getString("hd_note").length() >= 8 && !row.getString("hd_note").trim().equals("")) {
                                    trnRv = Integer.parseInt(row.getString("hd_note").substring(0, 8).trim());
                                } else {
                                    trnRv = Integer.parseInt(row.getString("sg_volcls").trim());
                                }

                                if(SKUSettings.get(row.getString("hd_sku").trim()).GetProgramValueBoolean(masterProgram, "ExcludeSKU", false) || Arrays.asList(ExcludeRevClases.get(masterProgram)).indexOf(Integer.toString(trnRv)) >= 0) {
                                    validTrans = false;
                                    validAdj = false;
                                }
                            }

                            // Transaction and adjustment values are added separately, so a line
                            // may count one and not the other.
                            if(validTrans) {
                                invSum.add(trnValue);
                            }
                            if(validAdj) {
                                invSum.add(adjValue);
                            }

                        }
                    }
                    }
                }
                // With the sum ready, the charge is worked out and the program line updated. A new
                // blank line object stands in when the program line is not on the invoice.
                if(!skipCalc) { //This is an eligible line
                    InvoiceLineObject line = new InvoiceLineObject();
                    if(progRow.getString("ProgramLine") != null) line = dtlops.getInvoiceLine(obj.hh_invoice, obj.hh_date, Integer.parseInt(progRow.getString("ProgramLine")));
                    // Mode 0 is a percentage of the eligible sum, worked on its absolute value. It
                    // is raised to dc_pctMin, increased by dc_flat_rt or raised to it, capped at
                    // dc_maxpct percent of the sum and at dc_maxamt, and then given its sign back.
                    // A sum of 300.00 at 5 percent gives 15.00, a 20.00 minimum raises it, and
                    // dc_maxamt 18.00 caps it at 18.00.
                    if (progRow.getString("dp_BillMode").equals("0")) {
                        ZalrafenDecimal misc = new ZalrafenDecimal(invSum); //grab the total eligible sum
                        amount = misc;
                        boolean wasNegative = false;

                        // The sign is recorded so that the minimum, flat rate and caps all work on
                        // a positive amount.
                        if (misc.isLessThan(0)) {
                            misc.multiply(-1);
                            wasNegative = true;
                        }
                        //tack on the misc charge
                        misc.multiply(progRow.getString("dc_pct")).divide(100);
                        // cf_misc_up uses roundUp instead of rounding to two places. The
                        // percentage cap below makes the same choice.
                        if (op.cf_misc_up) {
                            misc.roundUp();
                        } else {
                            misc.round(2);
                        }
                        if (misc.isLessThan(progRow.getString("dc_pctMin"))) {
                            misc.setValue(progRow.getString("dc_pctMin"));
                        }

                        // With dp_BothFlatPct the flat rate is added on top of the percentage;
                        // otherwise it only acts as a floor.
                        if (progRow.getString("dp_BothFlatPct").equals("1")) {
                            misc.add(progRow.getString("dc_flat_rt"));
                        } else {
                            if (misc.isLessThan(progRow.getString("dc_flat_rt"))) {
                                misc.setValue(progRow.getString("dc_flat_rt"));
                            }
                        }

                        // dc_maxpct caps the charge at a percentage of the absolute eligible sum.
                        // Zero means no cap.
                        ZalrafenDecimal tempMax = new ZalrafenDecimal(progRow.getString("dc_maxpct"));
                        if (!tempMax.isEqualTo(0)) {
                            tempMax.multiply(invSum).abs().divide(100);
                            if (op.cf_misc_up) {
                                tempMax.roundUp();
                            } else {
                                tempMax.round(2);
                            }
                            if (misc.isGreaterThan(tempMax)) {
                                misc.setValue(tempMax);
                            }
                        }

                        tempMax.setValue(progRow.getString("dc_maxamt"));
                        if (!tempMax.isEqualTo(0)) {
                            if (misc.isGreaterThan(tempMax)) {
                                misc.setValue(tempMax);
                            }
                        }

                        // The sign comes back only after the minimums and caps were applied to the
                        // absolute value, so a sum of -300.00 gives -18.00 in the example.
                        if (wasNegative) {
                            if (misc.isGreaterThan(0)) {
                                misc.multiply(-1);
                            }
                        }

                        // The charge counts toward MiscTotal, and toward SMTotal unless dp_afterSM
                        // is 1.
                        MiscTotal.add(misc);
                        if(!progRow.getString("dp_afterSM").equals("1")) SMTotal.add(misc);
                        // The line is saved only when the charge changed and hd_WasCredited is
                        // false. A missing line is added first when dp_recalcAddToInvoice allows
                        // it. hd_adj_amt becomes the charge minus the prebill amount, the imd
                        // adjustment is cleared and the adjustment code copies the transaction
                        // code.
                        if(!misc.isEqualTo(line.totalAmount()) && !line.hd_WasCredited) { //Only update the line if the amount changed and it wasn't credited
                            if(progRow.getString("ProgramLine") == null && progRow.getString("dp_recalcAddToInvoice").equals("1")) line = dtlops.addDesignerProgramLine(obj, progRow);
                            line.hd_adj_amt.setValue(ZalrafenDecimal.subtractValues(misc, line.prebillAmount()));
                            line.hd_imdaamt.setValue(0);
                            line.hd_adj_cd = line.hd_trn_cd;
                            line.recalculateSalesTax(op);
                            dtlops.saveLineChanges(line, false, false, false, false);
                            // A line added during this run that ends at zero is removed again, so
                            // a zero program charge leaves no empty line behind.
                            if(misc.isEqualTo(0) && line.NewLine) dtlops.removeDesignerProgramLine(line.hd_invoice, line.hd_date, progRow.getString("ProgramLine"));
                        }

                    } else if (progRow.getString("dp_BillMode").equals("2")) {
                        // Mode 2 bills the rate-times-pieces sum built above. It works on the
                        // absolute value, caps it at dc_maxamt and gives the sign back, with no
                        // percentage or minimum.
                        boolean wasNegative = false;
                        if (invSum.isLessThan(0)) {
                            invSum.multiply(-1);
                            wasNegative = true;
                        }
                        ZalrafenDecimal misc = new ZalrafenDecimal(invSum);
                        amount = misc;

                        ZalrafenDecimal tempMax = new ZalrafenDecimal(progRow.getString("dc_maxamt"));
                        if (!tempMax.isEqualTo(0)) {
                            if (misc.isGreaterThan(tempMax)) {
                                misc.setValue(tempMax);
                            }
                        }

                        if (wasNegative) {
                            if (misc.isGreaterThan(0)) {
                                misc.multiply(-1);
                            }
                        }

                        MiscTotal.add(misc);
                        if(!progRow.getString("dp_afterSM").equals("1")) SMTotal.add(misc);
                        // Same line update as mode 0, except that hd_adj_cd is left unchanged.
                        if(!misc.isEqualTo(line.totalAmount()) && !line.hd_WasCredited) { //Only update the line if the amount changed and it wasn't credited
                            if(progRow.getString("ProgramLine") == null && progRow.getString("dp_recalcAddToInvoice").equals("1")) line = dtlops.addDesignerProgramLine(obj, progRow);
                            line.hd_adj_amt.setValue(ZalrafenDecimal.subtractValues(misc, line.prebillAmount()));
                            line.hd_imdaamt.setValue(0);
                            line.recalculateSalesTax(op);
                            dtlops.saveLineChanges(line, false, false, false, false);
                            if(misc.isEqualTo(0) && line.NewLine) dtlops.removeDesignerProgramLine(line.hd_invoice, line.hd_date, progRow.getString("ProgramLine"));
                        }

                    } else if (progRow.getString("dp_BillMode").equals("3")) {
                        // Mode 3 fills the shortfall up to dc_flat_rt: a flat rate of 50.00 with
                        // an eligible sum of 35.00 gives 15.00, and a sum of 50.00 or more gives
                        // 0. The result goes into amtRecalc, the caller's shared amount, and is
                        // not added to MiscTotal or SMTotal.
                        if(invSum.isGreaterThanOrEqual(progRow.getString("dc_flat_rt"))) {
                            amtRecalc.setValue(0);
                        } else {
                            amtRecalc.setValue(ZalrafenDecimal.subtractValues(progRow.getString("dc_flat_rt"), invSum));
                        }

                        // The line update matches mode 2, but compares and stores amtRecalc.
                        if(!amtRecalc.isEqualTo(line.totalAmount()) && !line.hd_WasCredited) { //Only update the line if the amount changed and it wasn't credited
                            if(progRow.getString("ProgramLine") == null && progRow.getString("dp_recalcAddToInvoice").equals("1")) line = dtlops.addDesignerProgramLine(obj, progRow);
                            line.hd_adj_amt.setValue(ZalrafenDecimal.subtractValues(amtRecalc, line.prebillAmount()));
                            line.hd_imdaamt.setValue(0);
                            line.recalculateSalesTax(op);
                            dtlops.saveLineChanges(line, false, false, false, false);
                            if(amtRecalc.isEqualTo(0) && line.NewLine) dtlops.removeDesignerProgramLine(line.hd_invoice, line.hd_date, progRow.getString("ProgramLine"));
                        }

                    }
                }
            }
        } else { //Sku and prog arent on the invoice, we can skip this
            // With no program line and no permission to add one, the program is marked skipped
            // with ProgramLine "0".
            skipCalc = true;
            progRow.putBoolean("Skip", skipCalc);
            progRow.putString("ProgramLine", "0");
        }

        // The totals come back as strings. recalculateProgramCharges copies them into its running
        // values before the next program is evaluated.
        result.putString("MiscTotal", MiscTotal.toString());
        result.putString("SMTotal", SMTotal.toString());
        result.putString("Amount", amount.toString());
        return result;
    }

    /**
     * Returns the program's own lines on the invoice, one bundle per line in line order, each
     * carrying that line's hd_duid and hd_empl.
     */
    private static Bundle[] GetWearersForProgram(String program, ZalrafenDB db, SystemOptions op, InvoiceHeaderObject obj) {
        Bundle[] wearerList = db.getRecords("SELECT hd_duid, hd_empl, hd_line FROM rainvhdt WHERE TRIM(hd_invoice)=" + sqlText(obj.hh_invoice.trim()) + " AND hd_date=" + sqlText(obj.hh_date) + " AND LTRIM(RTRIM(hd_sku))=" + sqlText(program.trim()) + " AND IsDesignerProg = 1 ORDER BY hd_line;");
        return wearerList;
    }


    /**
     * Loads the system options from the database before recalculating. The overload below takes
     * them from the caller instead.
     */
    public void recalculateCharges(String invoice, String date) {
        SystemOptions so = adb.getSystemOptions();
        RecalculateCharges(adb, so, invoice, date);
    }

    public void recalculateCharges(SystemOptions op, String invoice, String date) {
        RecalculateCharges(adb, op, invoice, date);
    }

    /**
     * Loads the header by exact number and date, then recalculates from it.
     */
    public static void RecalculateCharges(ZalrafenDB db, SystemOptions op, String invoice, String date) {
        InvoiceHeaderObject obj = getInvoiceHeader(db, invoice, date);
        RecalculateCharges(db, op, obj);
    }

    /**
     * Builds the prebill totals for the invoice according to the customer's rules and writes the
     * adjusted stop minimum, energy, environmental, handling, other, discount and tax charges back
     * to the invoice header. Nothing is done for "SI" invoices or when a stop date is set.
     */
    public static void RecalculateCharges(ZalrafenDB entDB, SystemOptions options, InvoiceHeaderObject object)
	{		
		// Invoices whose hh_spStart is SI, and headers whose customer stop date is set, are left
		// untouched.
		if (object.hh_spStart.trim().equals("SI") || !Helper.EmptyDate(object.cu_stopdt))
		{
			return;
		}
		
		Bundle bundle;
		int lbs=0;
		// Escaped literals for the untrimmed number and date. Most queries below compare
		// hd_invoice and hh_invoice to them exactly, so the header's number must be in its stored
		// form.
		String invoiceLiteral = DatabaseUtils.sqlEscapeString(String.valueOf(object.hh_invoice));
		String dateLiteral = DatabaseUtils.sqlEscapeString(String.valueOf(object.hh_date));
		
		ZalrafenDecimal totalMisc = new ZalrafenDecimal();
		ZalrafenDecimal totalSM = new ZalrafenDecimal();
		ZalrafenDecimal adjSM = new ZalrafenDecimal();
		adjSM.setValue("0");
		
		// Replacement groups go first because they rewrite target line amounts that the sums below
		// read. SMExclusions comes back as adjSM for the stop minimum.
		if (options.cf_EnableReplGroups && object.cu_UseReplGroups && options.cf_SAMRecalculate)
		{
			bundle = recalculateReplacementGroups(entDB, options, object);
            if(bundle.containsKey("SMExclusions")){adjSM.setValue(bundle.getString("SMExclusions"));}
        }
		
		// Program lines are recomputed next. Their MiscTotal and SMTotal feed the charge helpers
		// as the program amounts, while the sums below leave program lines out through
		// IsDesignerProg=0.
		bundle=recalculateProgramCharges(entDB, options, object, false);

        if(bundle.containsKey("MiscTotal")){totalMisc.setValue(bundle.getString("MiscTotal"));}
        if(bundle.containsKey("SMTotal")){totalSM.setValue(bundle.getString("SMTotal"));}
		
		// prebillAll is the default base. It covers every non-program line except FINCHG, FINCH
		// and TTLROUND, with transaction, imd and adjustment amounts.
		String sql =
			"SELECT SUM(hd_trn_amt+hd_imd_amt+hd_imdaamt+hd_adj_amt) AS Prebill " +
			" FROM rainvhdt b " +
			"WHERE hd_invoice=" + invoiceLiteral +
			" AND hd_date=" + dateLiteral +
			" AND LTRIM(RTRIM(hd_sku))<>'FINCHG'" +
			" AND LTRIM(RTRIM(hd_sku))<>'FINCH'"+
            " AND LTRIM(RTRIM(hd_sku))<>'TTLROUND'"+
            " AND IsDesignerProg=0";
        if(options.cf_ExcludeURICredits){
            // With cf_ExcludeURICredits, URI lines with a negative total are left out.
            sql +=" AND 1 = CASE WHEN hd_trn_amt+hd_imd_amt+hd_imdaamt+hd_adj_amt < 0 AND hd_type = 'URI' THEN 0 ELSE 1 END ";
        }
        // For these CustList values, further SKUs and line types are excluded from the base.
        if(options.cust == CustList.Maurers){
            sql +=" AND LTRIM(RTRIM(hd_sku))<>'STMTCHG' ";
        }
        if (options.cust == CustList.Eagle) {
            sql += " AND LTRIM(RTRIM(hd_sku)) <> 'INVM' " +
                    "AND LTRIM(RTRIM(hd_sku))<>'INSPGM' " +
                    "AND hd_type NOT IN ('ARC', 'ARR', 'SRC', 'SRR', 'ANC', 'URI', 'DRC', 'DRR', 'LRC', 'LRR')";
		}
		
		ZalrafenDecimal prebillAll = new ZalrafenDecimal();
		prebillAll.setValue(entDB.getString(sql + ";"));
		
		// An RS-only base for one customer. It counts transaction and imd amounts but no
		// adjustments.
		ZalrafenDecimal superiorPrebill = new ZalrafenDecimal();
		if(options.cust==CustList.SuperiorLs)
		{
			String sql2=
				"SELECT SUM(hd_trn_amt+hd_imd_amt) AS Prebill " +
			    " FROM rainvhdt b " +
			    "WHERE hd_invoice=" + invoiceLiteral +
			    " AND hd_date=" + dateLiteral +
			    " AND TRIM(hd_trn_cd)='RS'" +
			    " AND LTRIM(RTRIM(hd_sku))<>'FINCHG'" +
			    " AND LTRIM(RTRIM(hd_sku))<>'FINCH'"+
                " AND LTRIM(RTRIM(hd_sku))<>'TTLROUND'"+
                " AND IsDesignerProg=0;";
			// Inside this block the ternary always picks sql2.
			superiorPrebill.setValue(entDB.getString((options.cust==CustList.SuperiorLs)?sql2:""));
		}
		
		// The discount base is like prebillAll, but also leaves out lines flagged
		// su_excludeDiscounts.
		String sql3 = "SELECT SUM(hd_trn_amt+hd_imd_amt+hd_imdaamt+hd_adj_amt) AS Prebill " +
				" FROM rainvhdt b " +
				"WHERE hd_invoice=" + invoiceLiteral +
				" AND hd_date=" + dateLiteral +
				" AND LTRIM(RTRIM(hd_sku))<>'FINCHG'" +
				" AND LTRIM(RTRIM(hd_sku))<>'FINCH'"+
				" AND su_excludeDiscounts =0 " +
				"  AND IsDesignerProg=0" +
				" AND LTRIM(RTRIM(hd_sku))<>'TTLROUND' ";
		if(options.cust == CustList.Maurers){
			sql3 +=" AND LTRIM(RTRIM(hd_sku))<>'STMTCHG' ";
		}
        if (options.cust == CustList.Eagle) {
            sql3 += " AND LTRIM(RTRIM(hd_sku)) <> 'INVM' " +
                    "AND LTRIM(RTRIM(hd_sku))<>'INSPGM' " +
                    "AND hd_type NOT IN ('ARC', 'ARR', 'SRC', 'SRR', 'ANC', 'URI', 'DRC', 'DRR', 'LRC', 'LRR')";
		}
		
		// Without cf_SAMDiscount, lines whose SKU appears as an rg_sku anywhere on the invoice are
		// left out of the discount base.
		if(options.cf_EnableReplGroups && object.cu_UseReplGroups && !options.cf_SAMDiscount)
		{
			sql3 += "  AND (SELECT COUNT(*) FROM rainvhdt a WHERE b.hd_sku = a.rg_sku) = 0 ";
		}
		
		sql3 += ";";
		ZalrafenDecimal prebillDiscount = new ZalrafenDecimal();
		prebillDiscount.setValue(entDB.getString(sql3));
		
		// A further base for one customer that leaves out DS lines.
		ZalrafenDecimal americanLinenPrebill = new ZalrafenDecimal();
		if(options.cust==CustList.AmericanLinen)
		{
			sql3=
			"SELECT SUM(hd_trn_amt+hd_imd_amt+hd_imdaamt+hd_adj_amt) AS Prebill " +
			" FROM rainvhdt b " +
			"WHERE hd_invoice=" + invoiceLiteral +
			" AND hd_date=" + dateLiteral +
			" AND TRIM(hd_trn_cd)<>'DS'" +
			" AND LTRIM(RTRIM(hd_sku))<>'FINCHG'" +
			" AND LTRIM(RTRIM(hd_sku))<>'FINCH'"+
            " AND IsDesignerProg=0"+
            " AND LTRIM(RTRIM(hd_sku))<>'TTLROUND';";
			
			americanLinenPrebill.setValue(entDB.getString(sql3));
		}
		
		// The environmental base is built only for the listed customers, or when replacement
		// groups are active and cf_SAMEnviron is off. Otherwise prebillEnviro keeps its initial
		// value.
		ZalrafenDecimal prebillEnviro = new ZalrafenDecimal();
		if(options.cust==CustList.Eagle ||
			options.cust==CustList.IronCity ||
			options.cust==CustList.Maurers ||
			options.cust==CustList.Monarch ||
			options.cust==CustList.CrownULS ||
            options.cust==CustList.Macintosh ||
            options.cust==CustList.Doritex ||
			options.cust==CustList.Ziker ||
            options.cust==CustList.ModelLinen ||
			(options.cf_EnableReplGroups && object.cu_UseReplGroups && !options.cf_SAMEnviron))
		{
			// Each case builds one customer's exclusions. The default reuses the prebillAll query.
			switch(options.cust)
			{
			case Eagle:
                sql3 =
                        "SELECT SUM(hd_trn_amt+hd_imd_amt+hd_imdaamt+hd_adj_amt) AS Prebill " +
                        " FROM rainvhdt b " +
                        "WHERE hd_invoice=" + invoiceLiteral +
                        " AND hd_date=" + dateLiteral +
                        " AND hd_sku <> '     INVM '"+
                        " AND LTRIM(RTRIM(hd_sku))<>'FINCHG'" +
                        " AND LTRIM(RTRIM(hd_sku))<>'FINCH'" +
                        "  AND LTRIM(RTRIM(hd_sku))<>'INSPGM'" +
                        " AND IsDesignerProg=0" +
                        " AND LTRIM(RTRIM(hd_sku))<>'TTLROUND'" +
                        " AND hd_type NOT IN ('ARC', 'ARR', 'SRC', 'SRR', 'ANC', 'URI', 'DRC', 'DRR', 'LRC', 'LRR');";
				break;
			case IronCity:
				sql3 =
					"SELECT SUM(hd_trn_amt+hd_imd_amt+hd_imdaamt+hd_adj_amt) AS Prebill " +
                        " FROM rainvhdt b " +
                        "WHERE hd_invoice=" + invoiceLiteral +
                        " AND hd_date=" + dateLiteral +
                        " AND LTRIM(RTRIM(hd_sku))<>'FINCHG'" +
                        " AND IsDesignerProg=0" +
                        " AND LTRIM(RTRIM(hd_sku))<>'TTLROUND'" +
                        " AND LTRIM(RTRIM(hd_sku))<>'FINCH'" +
                        " AND LTRIM(RTRIM(hd_sku))<>'INSPGM'" +
                        " AND NOT hd_type IN ('LRC','LRR','DRC','DRR','ANC','ARC','ARR','URI');";
				break;
			case Maurers:
				sql3 =
					"SELECT SUM(hd_trn_amt+hd_imd_amt+hd_imdaamt+hd_adj_amt) AS Prebill " +
			            " FROM rainvhdt b " +
			            "WHERE hd_invoice=" + invoiceLiteral +
			            " AND hd_date=" + dateLiteral +
			            " AND LTRIM(RTRIM(hd_sku))<>'FINCHG'" +
			            " AND IsDesignerProg=0" +
			            " AND LTRIM(RTRIM(hd_sku))<>'TTLROUND'" +
			            " AND LTRIM(RTRIM(hd_type)) <> 'ARR'" +
			            " AND LTRIM(RTRIM(hd_type)) <> 'ARC'" +
			            " AND LTRIM(RTRIM(hd_sku))<>'STMTCHG'" +
			            " AND LTRIM(RTRIM(hd_sku))<>'FINCH'" +
                        " AND LTRIM(RTRIM(hd_sku))<>'INSPGM'" +
                        "AND LTRIM(RTRIM(hd_sku))<>'INSURI'";
				break;
			case Monarch:
				sql3 =
					"SELECT SUM(hd_trn_amt+hd_imd_amt+hd_imdaamt+hd_adj_amt) AS Prebill " +
			            " FROM rainvhdt b " +
			            "WHERE hd_invoice=" + invoiceLiteral +
			            " AND hd_date=" + dateLiteral +
			            " AND LTRIM(RTRIM(hd_sku))<>'FINCHG'" +
			            " AND IsDesignerProg=0" +
			            " AND LTRIM(RTRIM(hd_sku))<>'TTLROUND'" +
			            " AND LTRIM(RTRIM(hd_type)) <> 'ARR'" +
			            " AND LTRIM(RTRIM(hd_type)) <> 'ARC'" +
			            " AND LTRIM(RTRIM(hd_type)) <> 'ANC';";
				break;
            case CrownULS:
                sql3 =
                        "SELECT SUM(hd_trn_amt+hd_imd_amt+hd_imdaamt+hd_adj_amt) AS Prebill " +
                                " FROM rainvhdt b " +
                                "WHERE hd_invoice=" + invoiceLiteral +
                                " AND hd_date=" + dateLiteral +
                                " AND LTRIM(RTRIM(hd_sku)) NOT IN ('FINCHG','INSPGM','INSURI','NPI','PREP','PREPPLUS','TTLROUND') " +
                                " AND LTRIM(RTRIM(hd_type)) <> 'ANC'" +
                                " AND ((LTRIM(RTRIM(hd_trn_cd)) <> 'ANC' AND LTRIM(RTRIM(hd_adj_cd)) = '') " +
                                " OR (LTRIM(RTRIM(hd_adj_cd)) <> 'ANC' AND LTRIM(RTRIM(hd_adj_cd)) <> ''))" +
                                " AND LTRIM(RTRIM(hd_type)) = ''" +
                                " AND IsDesignerProg=0 ;";
                break;
            case Macintosh:
                sql3 =
                        "SELECT SUM(hd_trn_amt+hd_imd_amt+hd_imdaamt+hd_adj_amt) AS Prebill " +
                                " FROM rainvhdt b " +
                                "WHERE hd_invoice=" + invoiceLiteral +
                                " AND hd_date=" + dateLiteral +
                                " AND LTRIM(RTRIM(hd_sku)) NOT IN ('FINCHG','INSPGM','INSURI','NPI','PREP','PREPPLUS','TTLROUND')" +
                                " AND IsDesignerProg=0;";
                break;
            case Ziker:
                sql3 =
                        "SELECT SUM(hd_trn_amt+hd_imd_amt+hd_imdaamt+hd_adj_amt) AS Prebill " +
                                " FROM rainvhdt b " +
                                "WHERE hd_invoice=" + invoiceLiteral +
                                " AND hd_date=" + dateLiteral +
                                " AND LTRIM(RTRIM(hd_sku)) NOT IN ('FINCHG','INSPGM','INSURI','NPI','PREP','PREPPLUS','TOTALINS','TTLROUND')" +
                                " AND IsDesignerProg=0;";
                break;
            case Doritex:
            case ModelLinen:
            case Ideal:
            case CityLaundering:
            case ALinenConnection:
            case Olympic:
                sql3 =
                    "SELECT SUM(hd_trn_amt+hd_imd_amt+hd_imdaamt+hd_adj_amt) AS Prebill " +
                    " FROM rainvhdt b " +
                    "WHERE hd_invoice=" + invoiceLiteral +
                    " AND hd_date=" + dateLiteral +
                    " AND LTRIM(RTRIM(hd_sku))<>'FINCHG'" +
                    " AND LTRIM(RTRIM(hd_sku))<>'FINCH'"+
                    " AND IsDesignerProg=0" +
                    " AND LTRIM(RTRIM(hd_sku))<>'TTLROUND' " +
                    " AND NOT(LTRIM(RTRIM(hd_empl)) = '' AND LTRIM(RTRIM(hd_trn_cd)) = 'RC' AND LTRIM(RTRIM(hd_type)) =''  )";
                break;
			default:
				sql3 = sql;
				break;
			}//end switch
			
			// The trailing semicolon is stripped before the rg_sku exclusion is appended. "...
			// IsDesignerProg=0;" becomes "... IsDesignerProg=0 AND (SELECT COUNT(*) ...) = 0;". A
			// query without a semicolon simply gets the clause added.
			if(options.cf_EnableReplGroups && object.cu_UseReplGroups && ! options.cf_SAMEnviron)
			{
				if (!sql3.equals("")) sql3 = sql3.replaceAll(";\\s*$", "") + " AND (SELECT COUNT(*) FROM rainvhdt a WHERE b.hd_sku = a.rg_sku) = 0;";
			}
			
			prebillEnviro.setValue(entDB.getString(sql3));
		} //end custom program
		
		// The other-charge base defaults to prebillAll. For two customers it starts at zero, and
		// their case in the block below sets it.
		ZalrafenDecimal prebillOther = new ZalrafenDecimal(
				(options.cust != CustList.Continental && options.cust != CustList.Doritex) ? prebillAll : 0);
		
		if(options.cust==CustList.IronCity ||
			options.cust==CustList.Millers ||
			options.cust==CustList.Continental ||
			options.cust==CustList.Maurers ||
            options.cust==CustList.Doritex ||
            options.cust==CustList.CityLaundering ||
            options.cust==CustList.ALinenConnection ||
			(options.cf_EnableReplGroups && object.cu_UseReplGroups && !options.cf_SAMOther)) {
			
			// cases are CustList ordinals
			switch(options.cust.ordinal())
			{
			case 27:
				 sql3 =
					"SELECT SUM(hd_trn_amt+hd_imd_amt+hd_imdaamt+hd_adj_amt) AS Prebill " +
			            " FROM rainvhdt b " +
			            "WHERE hd_invoice=" + invoiceLiteral +
			            " AND hd_date=" + dateLiteral +
			            " AND LTRIM(RTRIM(hd_sku))<>'FINCHG'" +
			            " AND LTRIM(RTRIM(hd_sku))<>'FINCH'"+
			            " AND IsDesignerProg=0" +
                        " AND LTRIM(RTRIM(hd_sku))<>'TTLROUND'" +
			            " AND NOT hd_type IN ('LRC','LRR','DRC','DRR','ANC','ARC','ARR','URI');";
				break;
			case 32:
				sql3 =
					"SELECT SUM(hd_trn_amt+hd_imd_amt+hd_imdaamt+hd_adj_amt) AS Prebill " +
						" FROM rainvhdt b " +
						"WHERE hd_invoice=" + invoiceLiteral +
						" AND hd_date=" + dateLiteral +
						" AND LTRIM(RTRIM(hd_sku))<>'FINCHG' " +
						" AND LTRIM(RTRIM(hd_sku))<>'FINCH' " +
						" AND LTRIM(RTRIM(hd_sku))<>'TTLROUND' " +
						" AND LTRIM(RTRIM(hd_sku))<>'STMTCHG'" +
						" AND IsDesignerProg=0 ;";
				break;
			case 18:
				sql3 =
					"SELECT SUM(hd_trn_amt+hd_imd_amt+hd_imdaamt+hd_adj_amt) AS Prebill " +
						" FROM rainvhdt b " +
						"WHERE hd_invoice=" + invoiceLiteral +
						" AND hd_date=" + dateLiteral +
						" AND IsDesignerProg=0" +
						" AND LTRIM(RTRIM(hd_sku))<>'TTLROUND' " +
						" AND (sg_volcls BETWEEN 1100 AND 1800 OR sg_volcls BETWEEN 2100 AND 2600 or  sg_volcls BETWEEN 3100 AND 3700 or sg_volcls BETWEEN 4100 AND 4700 or sg_volcls IN (5100,5200))" +
						" AND  sg_volcls NOT IN(3150,3190)" +
						"AND LTRIM(RTRIM(hd_trn_cd)) = 'RS' ";
				break;
			case 12:
			case 4:
			case 39:
                sql3 =
                        "SELECT SUM(hd_trn_amt+hd_imd_amt+hd_imdaamt+hd_adj_amt) AS Prebill " +
			            " FROM rainvhdt b " +
			            "WHERE hd_invoice=" + invoiceLiteral +
			            " AND hd_date=" + dateLiteral +
                        " AND LTRIM(RTRIM(hd_sku))<>'FINCHG'" +
                        " AND LTRIM(RTRIM(hd_sku))<>'FINCH'"+
                        " AND IsDesignerProg=0" +
                        " AND LTRIM(RTRIM(hd_sku))<>'TTLROUND'" +
                        " AND NOT(LTRIM(RTRIM(hd_empl)) = '' AND LTRIM(RTRIM(hd_trn_cd)) = 'RC' AND LTRIM(RTRIM(hd_type)) =''  )";
				break;
			case 34:
				sql3 =
					"SELECT SUM(hd_trn_amt+hd_imd_amt+hd_imdaamt+hd_adj_amt) AS Prebill " +
						" FROM rainvhdt b " +
						"WHERE hd_invoice=" + invoiceLiteral +
						" AND hd_date=" + dateLiteral +
						" AND IsDesignerProg=0" +
						" AND LTRIM(RTRIM(hd_sku))<>'TTLROUND'" +
						" AND NOT sg_volcls IN (9999, 9080, 9081, 6000, 6100, 9099, 9998, 9995, 9993);";
				break;
			case 14:
				sql3 =
					"SELECT SUM(hd_trn_amt+hd_imd_amt+hd_imdaamt+hd_adj_amt) AS Prebill " +
						" FROM rainvhdt b " +
						"WHERE hd_invoice=" + invoiceLiteral +
						" AND hd_date=" + dateLiteral +
						" AND LTRIM(RTRIM(hd_sku))<>'FINCHG'" +
						" AND LTRIM(RTRIM(hd_sku))<>'FINCH'" +
						" AND hd_type <> 'ANC'" +
						" AND TRIM(hd_trn_cd) = 'RS'" +
						" AND sg_noCC = 0" +
						" AND IsDesignerProg=0" +
						" AND LTRIM(RTRIM(hd_sku))<>'TTLROUND'" +
						" AND NOT LTRIM(RTRIM(hd_sku)) IN ('INSPGM', 'PREP', 'PREPPLUS', 'INSURI', 'TOTALINSURI', 'NPI');";
				break;
			default:
				sql3 = sql;
				break;
			}//end switch
			
			// Same rg_sku exclusion as for the environmental base, applied when cf_SAMOther is
			// off.
			if(options.cf_EnableReplGroups && object.cu_UseReplGroups && !options.cf_SAMOther)
			{
				if (!sql3.equals("")) sql3 = sql3.replaceAll(";\\s*$", "") + " AND (SELECT COUNT(*) FROM rainvhdt a WHERE b.hd_sku = a.rg_sku) = 0;";
			}
			
			prebillOther.setValue(entDB.getString(sql3));
		}
		
		// The energy base is built for the listed customers, or when replacement groups are active
		// and cf_SAMEnergy is off.
		ZalrafenDecimal prebillEnergy = new ZalrafenDecimal();
		if(options.cust==CustList.SuperiorLs ||
			options.cust==CustList.Doritex ||
            options.cust==CustList.ModelLinen ||
            options.cust==CustList.CityLaundering ||
            options.cust==CustList.Ideal ||
            options.cust==CustList.ALinenConnection ||
			(options.cf_EnableReplGroups && object.cu_UseReplGroups && !options.cf_SAMEnergy)) {
			
			// cases are CustList ordinals
			switch(options.cust.ordinal())
			{
			// This case counts adjustments only when the adjustment code is not DS, UR or AL, and
			// only lines with rg_IncludeInEC=1.
			case 50:
				sql3 =
					"SELECT SUM(hd_trn_amt+hd_imd_amt+(CASE WHEN LTRIM(RTRIM(hd_adj_cd)) NOT IN ('DS', 'UR', 'AL') THEN hd_adj_amt + hd_imdaamt ELSE 0 END))  AS Prebill " +
			            " FROM rainvhdt b " +
			            "WHERE hd_invoice=" + invoiceLiteral +
			            " AND hd_date=" + dateLiteral +
                        " AND sg_volcls not in (7,8, 11, 21, 22)" +
                        " AND IsDesignerProg=0" +
                        " AND LTRIM(RTRIM(hd_sku))<>'FINCHG'" +
			            " AND LTRIM(RTRIM(hd_sku))<>'FINCH'" +
                        " AND LTRIM(RTRIM(hd_sku))<>'TTLROUND' " +
                        " AND LTRIM(RTRIM(hd_trn_cd)) NOT IN ('DS', 'UR', 'AL') " +
                        " AND hd_type NOT IN ('URI', 'DRC', 'DRR', 'LRC', 'LRR') " +
                        " AND rg_IncludeInEC=1;";
				break;
			case 18:
			case 36:
			case 26:
			case 12:
			case 4:
			case 39:
                sql3 =
                        "SELECT SUM(hd_trn_amt+hd_imd_amt+hd_imdaamt+hd_adj_amt) AS Prebill " +
			            " FROM rainvhdt b " +
			            "WHERE hd_invoice=" + invoiceLiteral +
			            " AND hd_date=" + dateLiteral +
			            " AND LTRIM(RTRIM(hd_sku))<>'FINCHG'" +
			            " AND LTRIM(RTRIM(hd_sku))<>'FINCH'"+
                        " AND LTRIM(RTRIM(hd_sku))<>'TTLROUND'" +
			            " AND IsDesignerProg=0" +
			            " AND NOT(LTRIM(RTRIM(hd_empl)) = '' AND LTRIM(RTRIM(hd_trn_cd)) = 'RC' AND LTRIM(RTRIM(hd_type)) =''  )";
				break;
			default:
				sql3 = sql;
				break;
			}//end switch
						
			if(options.cf_EnableReplGroups && object.cu_UseReplGroups && !options.cf_SAMEnergy)
			{
				if (!sql3.equals("")) sql3 = sql3.replaceAll(";\\s*$", "") + " AND (SELECT COUNT(*) FROM rainvhdt a WHERE b.hd_sku = a.rg_sku) = 0;";
			}
			
			prebillEnergy.setValue(entDB.getString(sql3));
		}
		
		// The stop-minimum base is read into prebillSM, which calculateStopMin receives as its
		// flat argument.
		ZalrafenDecimal prebillSM = new ZalrafenDecimal();
		if(options.cust==CustList.Morgan ||
			options.cust==CustList.Falveys ||
			options.cust==CustList.Wildman ||
			options.cust==CustList.Plymate ||
			options.cust==CustList.Budget ||
			options.cust==CustList.PlusLinen ||
			options.cust==CustList.Monarch ||
			options.cust==CustList.Maurers ||
			options.cust==CustList.CrownULS ||
			options.cust==CustList.CleanUniform)
		{
			// cases are CustList ordinals; without a case the previous query is used again
			switch(options.cust.ordinal())
			{
			case 32:
				sql3 =
					"SELECT SUM(hd_trn_amt+hd_imd_amt+hd_imdaamt+hd_adj_amt) AS Prebill " +
			            " FROM rainvhdt b " +
			            "WHERE hd_invoice=" + invoiceLiteral +
			            " AND hd_date=" + dateLiteral +
			            " AND TRIM(hd_sku)<>'FINCHG'" +
			            " AND LTRIM(RTRIM(hd_sku))<>'TTLROUND'" +
			            " AND TRIM(hd_sku)<>'FINCH'" +
			            " AND TRIM(hd_sku)<>'STMTCHG'" +
			            " AND TRIM(hd_sku)<>'INSPGM'" +
			            " AND TRIM(hd_sku)<>'INSURI'" +
			            " AND NOT hd_type IN ('ARC', 'ARR')" +
			            " AND IsDesignerProg=0;";
				break;
			case 37:
				sql3 =
				"SELECT SUM(hd_trn_amt+hd_imd_amt+hd_imdaamt+hd_adj_amt) AS Prebill " +
			            " FROM rainvhdt b " +
			            "WHERE hd_invoice=" + invoiceLiteral +
			            " AND hd_date=" + dateLiteral +
                        " AND hd_type<>'ANC'" +
                        " AND LTRIM(RTRIM(hd_sku))<>'FINCH'" +
			            " AND LTRIM(RTRIM(hd_sku))<>'FINCHG'" +
                        " AND IsDesignerProg=0" +
                        " AND LTRIM(RTRIM(hd_sku))<>'TTLROUND';";
				break;
			case 17:
				sql3 = 
					"SELECT SUM(hd_trn_amt+hd_imd_amt+hd_imdaamt+hd_adj_amt) AS Prebill " +
                    " FROM rainvhdt b " +
                    "WHERE hd_invoice=" + invoiceLiteral +
                    " AND hd_date=" + dateLiteral +
                    " AND LTRIM(RTRIM(hd_sku))<>'FINCH'" +
                    " AND LTRIM(RTRIM(hd_sku))<>'FINCHG'" +
                    " AND LTRIM(RTRIM(hd_type)) <> 'ANC'" +
                    " AND ((LTRIM(RTRIM(hd_trn_cd)) <> 'ANC' AND LTRIM(RTRIM(hd_adj_cd)) = '')" +
                    " OR (LTRIM(RTRIM(hd_adj_cd)) <> 'ANC' AND LTRIM(RTRIM(hd_adj_cd)) <> ''))" +
                    " AND IsDesignerProg=0" +
                    " AND LTRIM(RTRIM(hd_sku))<>'TTLROUND';";
				break;
			case 38:
				sql3 =
					"SELECT SUM(hd_trn_amt+hd_imd_amt+hd_imdaamt+hd_adj_amt) AS Prebill " +
                    " FROM rainvhdt b " +
                    "WHERE hd_invoice=" + invoiceLiteral +
                    " AND hd_date=" + dateLiteral +
                    " AND LTRIM(RTRIM(hd_sku))<>'FINCHG'" +
                    " AND LTRIM(RTRIM(hd_sku))<>'TTLROUND'" +
                    " AND LTRIM(RTRIM(hd_sku))<>'FINCH'" +
                    " AND hd_type<>'LRC' AND hd_type<>'LRR' AND hd_type<>'DRC' AND hd_type<>'DRR'" +
                    " AND hd_type<>'SRC' AND hd_type<>'SRR' AND hd_type<>'ARC' AND hd_type<>'ARR'" +
                    " AND IsDesignerProg=0;";
				break;
			case 16:
				// Stop-minimum type G restricts this case to garment lines.
				if (object.hh_stopmintype.equals("G"))
				{
					sql3 =
						"SELECT SUM(hd_trn_amt+hd_imd_amt+hd_imdaamt+hd_adj_amt) AS Prebill " +
	                    " FROM rainvhdt b " +
	                    " WHERE hd_invoice=" + invoiceLiteral +
	                    " AND hd_date=" + dateLiteral +
	                    " AND LTRIM(RTRIM(hd_sku))<>'FINCHG'" +
	                    " AND LTRIM(RTRIM(hd_sku))<>'TTLROUND'" +
	                    " AND LTRIM(RTRIM(hd_sku))<>'FINCH'" +
	                    " AND IsDesignerProg=0" +
	                    " AND sg_garment=1;";
				}
				else
				{
					sql3 =
						"SELECT SUM(hd_trn_amt+hd_imd_amt+hd_imdaamt+hd_adj_amt) AS Prebill " +
	                    " FROM rainvhdt b " +
	                    "WHERE hd_invoice=" + invoiceLiteral +
	                    " AND hd_date=" + dateLiteral +
	                    " AND LTRIM(RTRIM(hd_sku))<>'FINCHG'" +
	                    " AND LTRIM(RTRIM(hd_sku))<>'TTLROUND'" +
	                    " AND LTRIM(RTRIM(hd_sku))<>'FINCH'" +
	                    " AND IsDesignerProg=0;";
				}
				break;
			case 21:
				sql3 =
					"SELECT SUM(hd_trn_amt+hd_imd_amt+hd_imdaamt+hd_adj_amt) AS Prebill " +
                    " FROM rainvhdt b " +
                    "WHERE hd_invoice=" + invoiceLiteral +
                    " AND hd_date=" + dateLiteral +
                    " AND LTRIM(RTRIM(hd_sku))<>'FINCHG'" +
                    " AND LTRIM(RTRIM(hd_sku))<>'TTLROUND'" +
                    " AND LTRIM(RTRIM(hd_sku))<>'FINCH'" +
                    " AND LTRIM(RTRIM(hd_type))=''" +
                    " AND TRIM(hd_trn_cd)='RS'" +
                    " AND IsDesignerProg=0;";
				break;
			case 57:
				sql3 =
					"SELECT SUM(hd_trn_amt+hd_imd_amt+hd_imdaamt+hd_adj_amt) AS Prebill " +
                    " FROM rainvhdt b " +
                    "WHERE hd_invoice=" + invoiceLiteral +
                    " AND hd_date=" + dateLiteral +
                    " AND LTRIM(RTRIM(hd_sku))<>'FINCHG'" +
                    " AND LTRIM(RTRIM(hd_sku))<>'FINCH'" +
                    " AND LTRIM(RTRIM(hd_sku))<>'INSURI' " +
                    " AND LTRIM(RTRIM(hd_sku))<>'INSPGM'" +
                    " AND LTRIM(RTRIM(hd_sku))<>'TTLROUND'" +
                    " AND (hd_trn_amt+hd_imd_amt+hd_imdaamt+hd_adj_amt)>0" +
                    " AND IsDesignerProg=0;";
				break;
			case 42:
				sql3 =
					"SELECT SUM(hd_trn_amt+hd_imd_amt+hd_imdaamt+hd_adj_amt) AS Prebill " +
                    " FROM rainvhdt b " +
                    "WHERE hd_invoice=" + invoiceLiteral +
                    " AND hd_date=" + dateLiteral +
                    " AND LTRIM(RTRIM(hd_sku))<>'FINCHG'" +
                    " AND LTRIM(RTRIM(hd_sku))<>'TTLROUND'" +
                    " AND LTRIM(RTRIM(hd_sku))<>'FINCH'" +
                    " AND LTRIM(RTRIM(hd_sku))<>'REDTCHG'" +
                    " AND TRIM(hd_trn_cd)<>'DS'" +
                    " AND NOT hd_type IN ('LRC', 'LRR', 'SRC', 'SRR', 'DRC', 'DRR', 'URI')" +
                    " AND IsDesignerProg=0;";
				break;
			case 9:
				sql3 =
					"SELECT SUM(hd_trn_amt+hd_imd_amt+hd_imdaamt+hd_adj_amt) AS Prebill " +
                    " FROM rainvhdt b " +
                    "WHERE hd_invoice=" + invoiceLiteral +
                    " AND hd_date=" + dateLiteral +
                    " AND NOT LTRIM(RTRIM(hd_sku)) IN ('FINCHG', 'FINCH', 'REDTCHG', 'PREP', 'PREPPLUS', 'INSURI', 'INSPGM', 'TOTALINSURI', 'MPP', 'NPI','TTLROUND')" +
                    " AND TRIM(hd_trn_cd)='RS'" +
                    " AND NOT hd_type IN ('ARC', 'ARR', 'LRC', 'LRR', 'SRC', 'SRR', 'DRC', 'DRR', 'URI', 'ANC','RSK')" +
                    " AND (LENGTH(hd_desc) < 3 OR UPPER(SUBSTR(hd_desc, 1, 3))<>'NOG')" +
                    " AND IsDesignerProg=0;";
				break;
			case 41:
				sql3 =
					"SELECT SUM(hd_trn_amt+hd_imd_amt+hd_imdaamt+hd_adj_amt) AS Prebill " +
                    " FROM rainvhdt b " +
                    "WHERE TRIM(hd_invoice)=" + DatabaseUtils.sqlEscapeString(object.hh_invoice.trim()) +
                    " AND hd_date=" + dateLiteral +
                    " AND LTRIM(RTRIM(hd_sku))<>'TTLROUND'" +
                    " AND LTRIM(RTRIM(hd_sku))<>'FINCHG'" +
                    " AND LTRIM(RTRIM(hd_sku))<>'FINCH'" +
                    " AND TRIM(hd_trn_cd) IN ('RS', 'DS')" +
                    " AND IsDesignerProg=0;";
				break;
			default:break;
			}//end switch
			
			// Runs whatever query sql3 holds at this point.
			prebillSM.setValue(entDB.getString(sql3));
		}
		
		// LBS quantity for healthcare invoices, summed over the LBS and LBS+ lines with the SKU
		// padding as stored. It reaches the charge helpers as their day or unit count.
		if(object.hh_healthcare && (options.cust==CustList.Logans ||
									(options.cust==CustList.Crown &&
									 (object.hh_ec_BillType==1 || object.hh_ev_BillType==1 || object.hh_cc_BillType==1))))
		{
			sql=
				"SELECT SUM(hd_trn_qty+hd_adj_qty+hd_imd_qty+hd_imdaqty) AS LBS " +
				" FROM rainvhdt " +
				"WHERE hd_invoice=" + invoiceLiteral +
				" AND hd_date=" + dateLiteral +
				" AND (hd_sku='      LBS ' OR hd_sku='      LBS+');";
				
			lbs=entDB.getInt(sql);
		}
		
		// applySTValue becomes calculateST's usage flag. For one customer with header state NY, it
		// is false when no line carries sales tax.
		boolean applySTValue = true;
		if(options.cust==CustList.Doritex)
		{
			if(object.hh_state.trim().equals("NY"))
			{
				sql = "SELECT Count(*) AS Counter FROM " +
						"rainvhdt WHERE hd_invoice=" + invoiceLiteral + " AND hd_date=" + dateLiteral + " " +
						"AND (hd_st+hd_st_adj) <> 0;";
				int stCount = entDB.getInt(sql);
				if (stCount == 0)
				{
					applySTValue = false;
				}
				else
				{
					applySTValue = true;
				}
			}
		}
		
		ZalrafenDecimal ecValue = new ZalrafenDecimal();
		ZalrafenDecimal evValue = new ZalrafenDecimal();
		ZalrafenDecimal ccValue = new ZalrafenDecimal();

		// Healthcare bases for the three charges. Bill type 2 uses the LBS line amounts, and the
		// loop then sums the non-program lines except TTLROUND for each of EC, EV and CC.
		if (options.cust == CustList.Crown && object.hh_healthcare)
		{
			if (object.hh_ec_BillType == 2 || object.hh_ev_BillType == 2 || object.hh_cc_BillType == 2)
			{
				sql = "SELECT SUM(hd_trn_amt + hd_adj_amt + hd_imd_amt + hd_imdaamt) AS Amt ";
				sql += " FROM rainvhdt ";
				sql += "WHERE hd_invoice=" + invoiceLiteral;
				sql += " AND hd_date=" + dateLiteral;
				sql += " AND (hd_sku='      LBS ' OR hd_sku='      LBS+');";
				ZalrafenDecimal lbsTotal = new ZalrafenDecimal(entDB.getString(sql));

				if (object.hh_ec_BillType == 2) ecValue.setValue(lbsTotal);
				if (object.hh_ev_BillType == 2) evValue.setValue(lbsTotal);
				if (object.hh_cc_BillType == 2) ccValue.setValue(lbsTotal);
			}

			String[] cats = {"EC", "EV", "CC"};
			for (int i = 0; i < 3; i++)
			{
				String item = cats[i];
				String healthCareSQL;

				// When imd amounts are not included for a charge, only LBS lines keep their imd
				// parts. SRC and SRR lines drop out unless the header includes them for that
				// charge.
				sql = (object.includeIMDInCharge(item))
						? "SELECT SUM(hd_trn_amt + hd_adj_amt + hd_imd_amt + hd_imdaamt) AS Amt"
						: "SELECT SUM((CASE WHEN hd_sku='      LBS ' OR hd_sku='      LBS+' THEN hd_trn_amt + hd_adj_amt + hd_imd_amt + hd_imdaamt ELSE hd_trn_amt + hd_adj_amt END)) AS Amt";
				sql += " FROM rainvhdt ";
				sql += "WHERE hd_invoice=" + invoiceLiteral;
				sql += " AND hd_date=" + dateLiteral;
				sql += " AND IsDesignerProg=0";
				sql += " AND LTRIM(RTRIM(hd_sku))<>'TTLROUND'";
				if (!object.includeSRCInCharge(item))
				{
					sql += " AND hd_type<>'SRC' AND hd_type<>'SRR'";
				}

				if (item.equals("EC"))
				{
					healthCareSQL = entDB.getString(sql + ";");
					ecValue.setValue(healthCareSQL);
				}
				else
				if (item.equals("EV"))
				{
					healthCareSQL = entDB.getString(sql + ";");
					evValue.setValue(healthCareSQL);
				}
				else
				if (item.equals("CC"))
				{
					healthCareSQL = entDB.getString(sql + ";");
					ccValue.setValue(healthCareSQL);
				}
			}
		}

		// StopMin and the other charges start blank. Each helper gets the results computed so far,
		// so the order of the calls below decides what each charge can build on.
		ZalrafenDecimal StopMin = new ZalrafenDecimal();
		ZalrafenDecimal EC = new ZalrafenDecimal();
		ZalrafenDecimal EV = new ZalrafenDecimal();
		ZalrafenDecimal HC = new ZalrafenDecimal();
		ZalrafenDecimal OC = new ZalrafenDecimal();
		ZalrafenDecimal DC = new ZalrafenDecimal();
		ZalrafenDecimal ST = new ZalrafenDecimal();
		ZalrafenDecimal GST = new ZalrafenDecimal();
		
		// For these customers the stop minimum comes first and is added to prebillAll, so the
		// percentage charges are taken on a base that already includes it.
		if(options.cust==CustList.TripleD || options.cust==CustList.Budget){
			StopMin.setValue(calculateStopMin(object,options,StopMin,prebillAll,prebillSM,HC,DC,EC,EV,OC,totalSM,adjSM));
			prebillAll.add(StopMin);
		}
		
		// The handling charge is the header's hh_hc.
		HC.setValue(calculateHandling(object,options,HC,totalMisc));
		
		if(options.cust != CustList.Churchill && options.cust != CustList.Acme_Laundry)
		{
			// Arguments are positional. prebillAll arrives as the default divisor, prebillEnergy
			// as the replacement-group base, lbs as the day count and totalMisc as the program
			// amount.
			EC.setValue(calculateEnergy(object,options,EC,HC,prebillAll,americanLinenPrebill,prebillEnergy,prebillOther,StopMin,lbs,ecValue,totalMisc));
		}
		
		if(options.cust != CustList.Falveys &&
		   options.cust != CustList.AAA &&
	       options.cust != CustList.AceBeaumont &&
		   options.cust != CustList.Churchill && options.cust != CustList.Acme_Laundry)
		{
			// Here prebillEnviro is the main environmental base and prebillAll the default one.
			// evValue is the healthcare base, lbs the day count and totalMisc the program amount.
			EV.setValue(calculateEnvironmental(object,options,EV,prebillAll,prebillEnviro,americanLinenPrebill,HC,EC,OC,DC,StopMin,lbs,evValue,totalMisc));
		}
		
		// The discount is taken on prebillDiscount, with totalMisc as the program amount.
		DC.setValue(calculateDiscount(object,options,DC,prebillDiscount,superiorPrebill,HC,totalMisc));
		
		if(options.cust != CustList.Millers &&
		   options.cust != CustList.Doritex)
		{
			// The other charge takes prebillAll as its default basis, prebillOther as the cost
			// base, lbs as the unit count and ccValue as the healthcare base. For two customers it
			// waits until after the stop minimum.
			OC.setValue(calculateOther(object,options,OC,prebillAll,superiorPrebill,lbs,americanLinenPrebill,prebillOther,EC,EV,HC,DC,StopMin,ccValue,totalMisc));
		}
		
		if(options.cust != CustList.TripleD &&
		   options.cust != CustList.Budget)
		{
			// Usual position for the stop minimum, after energy, environmental, discount and, for
			// most customers, the other charge. totalSM is added and adjSM subtracted inside the
			// helper.
			StopMin.setValue(calculateStopMin(object,options,StopMin,prebillAll,prebillSM,HC,DC,EC,EV,OC,totalSM,adjSM));
		}
		
		if(options.cust==CustList.Millers ||
		   options.cust==CustList.Doritex)
		{
			// These customers compute the other charge after the stop minimum, which their basis
			// includes.
			OC.setValue(calculateOther(object,options,OC,prebillAll,superiorPrebill,lbs,americanLinenPrebill,prebillOther,EC,EV,HC,DC,StopMin,ccValue,totalMisc));
		}
		
		if(options.cust==CustList.Falveys ||
			options.cust==CustList.AAA ||
			options.cust==CustList.AceBeaumont||
			options.cust==CustList.Churchill || options.cust == CustList.Acme_Laundry)
		{
			// These customers compute environmental after the stop minimum, and the next two
			// compute energy last as well.
			EV.setValue(calculateEnvironmental(object,options,EV,prebillAll,prebillEnviro,americanLinenPrebill,HC,EC,OC,DC,StopMin,lbs,evValue,totalMisc));
		}
		if(options.cust==CustList.Churchill || options.cust == CustList.Acme_Laundry)
		{
			EC.setValue(calculateEnergy(object,options,EC,HC,prebillAll,americanLinenPrebill,prebillEnergy,prebillOther,StopMin,lbs,ecValue,totalMisc));
		}
		
		// For scaled energy, the other, discount, handling, stop-minimum and environmental charges
		// are added to the energy base before the tier is looked up.
		if(options.cust==CustList.SuperiorLs && object.cu_ec_scale)
		{
			// energy charge taken from the EnergyScale tier reached by the invoice subtotal
			prebillEnergy.add(new Object[]{OC, DC, HC, StopMin, EV});
			// A once-only energy charge is zero except on the last day.
			if(object.cu_ec_once && !object.LastDay)
			{
				EC.setValue(0);
			}
			else
			{
				// Tiers are read in ascending es_InvSub order, and each tier the base reaches
				// overwrites EC, so the highest tier reached wins. With tiers at 0, 100 and 200
				// paying 5, 8 and 12, a base of 150 gives 8. Columns 1 and 2 are read by position.
				Cursor cursor = entDB.rawQuery("SELECT * FROM EnergyScale ORDER BY es_InvSub ASC");
				if(cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					cursor.moveToFirst();
					while(!cursor.isAfterLast())
					{
						if(prebillEnergy.isGreaterThanOrEqual(cursor.getDouble(1)))
						{
							EC.setValue(cursor.getDouble(2));
						}
						cursor.moveToNext();
					}
				}
				cursor.deactivate();
			}
		}
		
		// GST gets the final charges, including any stop minimum or energy figures set by the late
		// calculations above.
		GST.setValue(calculateGST(options,object,EC,EV,OC,DC,StopMin,HC));//Calculate GST before ST because it is a component of ST

		ST.setValue(calculateST(options,object,EC,EV,OC,DC,StopMin,HC,GST,applySTValue));
		
		// Each adjustment is stored as the new value minus the header's base column: ST 2.50
		// against hh_st 2.00 stores hh_st_adj 0.50. The values are spliced into the SQL as text.
		sql="UPDATE rainvhhd SET hh_st_adj=" + ST.subtract(object.hh_st).toString() + ", ";
		sql+="hh_gst_adj=" + GST.subtract(object.hh_gst).toString() + ", ";
		
		sql+="hh_ec_adj=" + EC.subtract(object.hh_ec).toString() + ", ";
		sql+="hh_ev_adj=" + EV.subtract(object.hh_ev).toString() + ", ";
		sql+="hh_oc_adj=" + OC.subtract(object.hh_oc).toString() + ", ";
		sql+="hh_dc_adj=" + DC.subtract(object.hh_dc).toString() + ", ";
		sql+="hh_sm_adj=" + StopMin.subtract(object.hh_sm).toString() + ", ";
		sql+="hh_hc_adj=" + HC.subtract(object.hh_hc).toString();
		sql+=" WHERE hh_invoice=" + invoiceLiteral + " AND hh_date=" + dateLiteral;
		
		entDB.execSQL(sql);
		
		// The PEP step runs only when both cu_PEPMinRevTarget and cu_PEPMaxValEnhancement are
		// positive. It runs after the header adjustments above were written, because its subtotal
		// reads them back from the database.
		if(object.cu_PEPMinRevTarget.isGreaterThan(0) && object.cu_PEPMaxValEnhancement.isGreaterThan(0))
		{
			ZalrafenDecimal prebillPEP = new ZalrafenDecimal();
			ZalrafenDecimal pepAdj = new ZalrafenDecimal();
			ZalrafenDecimal subTotal = new ZalrafenDecimal();
			
			// The base is all lines except TTLROUND and PEP, plus the header charges with their
			// new adjustments.
			sql =
			"SELECT SUM(hd_trn_amt+hd_imd_amt+hd_imdaamt+hd_adj_amt) AS Prebill " +
			" FROM rainvhdt b " +
			"WHERE hd_invoice=" + invoiceLiteral +
			" AND hd_date=" + dateLiteral +
	        " AND  LTRIM(RTRIM(hd_sku))<>'TTLROUND'" +
	        " AND  LTRIM(RTRIM(hd_sku))<>'PEP'";
							
			prebillPEP.setValue(entDB.getString(sql + ";"));
			
			sql="SELECT hh_sm + hh_sm_adj + hh_ec + hh_ec_adj + hh_ev + hh_ev_adj + hh_hc + hh_hc_adj + hh_oc + hh_oc_adj + hh_dc + hh_dc_adj " +
						" AS Prebill " +
						" FROM rainvhhd b " +
						"WHERE hh_invoice=" + invoiceLiteral +
						" AND hh_date=" + dateLiteral;
			subTotal.setValue(entDB.getString(sql + ";"));
			
			prebillPEP.add(subTotal);
			
			pepAdj.setValue(0);
			// An adjustment applies only when no stop minimum was charged. Target 100.00 against a
			// subtotal of 80.00 gives 20.00, which a 15.00 maximum caps at 15.00; a subtotal above
			// the target gives 0.
			if(StopMin.isEqualTo(0))
			{
				pepAdj.setValue(object.cu_PEPMinRevTarget.subtract(prebillPEP));
				if (pepAdj.isGreaterThan(0))
				{
					if(pepAdj.isGreaterThan(object.cu_PEPMaxValEnhancement))
					{
						pepAdj.setValue(object.cu_PEPMaxValEnhancement);
					}
				}
				else
				{
					pepAdj.setValue(0);
				}
			}
		
			InvoiceDetailOperations lineOps = new InvoiceDetailOperations(entDB);
			InvoiceLineObject line;
			ZalrafenDecimal adj = new ZalrafenDecimal();
			int linenum = 0;
			
			sql="SELECT hd_line FROM rainvhdt WHERE TRIM(hd_invoice)=" + DatabaseUtils.sqlEscapeString(object.hh_invoice.trim()) + " AND hd_date=" + dateLiteral + " AND " +
					"TRIM(hd_sku)='PEP'";
			linenum = entDB.getInt(sql);
			
			// The PEP line's adjustment is set so that its amount becomes pepAdj: hd_adj_amt =
			// pepAdj - hd_trn_amt. Without a PEP line nothing is written.
			if(linenum>0)
			{
				line = lineOps.getInvoiceLine(object.hh_invoice, object.hh_date, linenum);
				line.hd_adj_amt.setValue(ZalrafenDecimal.subtractValues(pepAdj, line.hd_trn_amt));
				line.recalculateSalesTax(options);
				lineOps.saveLineChanges(line, false, false, false, false);
			}//end if
		}//end pep
		
		// The invoice total is rounded to the nearest 0.05 and the difference posted on TTLROUND.
		// The total covers lines except TTLROUND, header charges with adjustments, and sales tax
		// and GST each rounded to two places. Leaving TTLROUND out of the sums keeps a rerun from
		// rounding its own previous result.
		if(object.hh_nickelRound)
		{
			ZalrafenDecimal currentTotal = new ZalrafenDecimal();
			ZalrafenDecimal roundTotal = new ZalrafenDecimal();
			ZalrafenDecimal tempTotal = new ZalrafenDecimal();
			ZalrafenDecimal stTotal = new ZalrafenDecimal();
			ZalrafenDecimal stAdjTotal = new ZalrafenDecimal();
			ZalrafenDecimal gstTotal = new ZalrafenDecimal();
			ZalrafenDecimal gstAdjTotal = new ZalrafenDecimal();
			
			sql =
			"SELECT SUM(hd_trn_amt+hd_imd_amt+hd_imdaamt+hd_adj_amt) AS Prebill " +
		            " FROM rainvhdt b " +
		            "WHERE hd_invoice=" + invoiceLiteral +
		            " AND hd_date=" + dateLiteral +
		            " AND  LTRIM(RTRIM(hd_sku))<>'TTLROUND'";
			
			currentTotal.setValue(entDB.getString(sql + ";"));
			
			sql="SELECT hh_sm + hh_sm_adj + hh_ec + hh_ec_adj + hh_ev + hh_ev_adj + hh_hc + hh_hc_adj + hh_oc + hh_oc_adj + hh_dc + hh_dc_adj " +
						" AS Prebill " +
						" FROM rainvhhd b " +
						"WHERE hh_invoice=" + invoiceLiteral +
						" AND hh_date=" + dateLiteral;
			tempTotal.setValue(entDB.getString(sql + ";"));
			
			// The line tax sums join the header so that its own tax is added once on top of the
			// line sum.
			sql = "SELECT SUM(hd_st)+hh_st AS Prebill " +
				" FROM rainvhdt b,rainvhhd c " +
				"WHERE hh_invoice = hd_invoice AND hh_date = hd_date and " +
				" hd_invoice=" + invoiceLiteral +
		        " AND hd_date=" + dateLiteral +
	            " AND  LTRIM(RTRIM(hd_sku))<>'TTLROUND'";			
			stTotal.setValue(entDB.getString(sql + ";"));
			
			sql = "SELECT SUM(hd_st_adj) + hh_st_adj AS Prebill " +
				" FROM rainvhdt b,rainvhhd c " +
				"WHERE hh_invoice = hd_invoice AND hh_date = hd_date and " +
				" hd_invoice=" + invoiceLiteral +
				" AND hd_date=" + dateLiteral +
				" AND  LTRIM(RTRIM(hd_sku))<>'TTLROUND'";
			stAdjTotal.setValue(entDB.getString(sql + ";"));
			
			sql = "SELECT SUM(hd_gst)+hh_gst AS Prebill " +
					" FROM rainvhdt b,rainvhhd c " +
					"WHERE hh_invoice = hd_invoice AND hh_date = hd_date and " +
					" hd_invoice=" + invoiceLiteral +
			        " AND hd_date=" + dateLiteral +
		            " AND  LTRIM(RTRIM(hd_sku))<>'TTLROUND'";			
			gstTotal.setValue(entDB.getString(sql + ";"));

			sql = "SELECT SUM(hd_gst_adj) + hh_gst_adj AS Prebill " +
				" FROM rainvhdt b,rainvhhd c " +
				"WHERE hh_invoice = hd_invoice AND hh_date = hd_date and " +
				" hd_invoice=" + invoiceLiteral +
		        " AND hd_date=" + dateLiteral +
	            " AND  LTRIM(RTRIM(hd_sku))<>'TTLROUND'";			
			gstAdjTotal.setValue(entDB.getString(sql + ";"));
			
			// Tax and GST are each rounded to two places, base and adjustment separately, before
			// they join the amount total.
			stTotal.round(2).add(stAdjTotal.round(2));
			
			gstTotal.round(2).add(gstAdjTotal.round(2));

			stTotal.add(gstTotal);

			currentTotal.add(stTotal, tempTotal);
			
			roundTotal.setValue(currentTotal);
			
			// 12.37 / 0.05 = 247.4, which rounds to 247, and times 0.05 gives 12.35. The TTLROUND
			// line then gets -0.02 minus its hd_trn_amt as its adjustment.
			roundTotal.setValue(roundTotal.divide(0.05).round(0).multiply(0.05));
			
			// post the difference to the nearest nickel on the TTLROUND line
			sql="UPDATE rainvhdt SET hd_adj_amt=" + roundTotal.subtract(currentTotal).toString();
			sql+=" - hd_trn_amt WHERE hd_invoice=" + invoiceLiteral + " AND hd_date=" + dateLiteral + " AND " +
					"LTRIM(RTRIM(hd_sku))='TTLROUND'";
			entDB.execSQL(sql);
		}//end if round
	}

	private static Bundle recalculateReplacementGroups(ZalrafenDB db, SystemOptions options, InvoiceHeaderObject header)
	{
		// For each replacement group on the invoice, the target SKU's line is set to rg_pct
		// percent of the group's other lines. Group lines of 200.00 at 10 percent allocate 20.00,
		// and a target line with hd_trn_amt 15.00 gets hd_adj_amt 5.00. SMExclusions returns the
		// summed allocations when cf_SAMExcludeSM is on, else 0.
		Bundle rtn = new Bundle();

		Cursor c;

		ZalrafenDecimal smExclusions = new ZalrafenDecimal();
		smExclusions.setValue(0);

		ZalrafenDecimal allocPrebill = new ZalrafenDecimal();
		ZalrafenDecimal finalAlloc = new ZalrafenDecimal();
		ZalrafenDecimal sameSKUTotFinAlloc = new ZalrafenDecimal();
		String sql;
		String sqlPrebill = "";

		// The untrimmed header number is bound against hd_invoice, so the stored form has to match
		// exactly.
		sql = "SELECT DISTINCT sg_ReplGroup, rg_sku, rg_pct FROM rainvhdt WHERE hd_invoice = ? AND hd_date=? AND LTRIM(RTRIM(sg_ReplGroup))<>'' ";
		c = db.rawQuery(sql, new String[] {header.hh_invoice,header.hh_date});
		if(c.getCount() > 0){
			c.moveToFirst();
			for(int i=0; i< c.getCount(); i++) {
				// Sums each line times its own rg_pct over 100, skipping the target SKU. Unless
				// cf_SAMLNO admits LNO and LND, any line with a type is skipped too.
				sqlPrebill = "SELECT SUM((hd_trn_amt+hd_imd_amt+hd_imdaamt+hd_adj_amt) * (rg_pct/100)) AS Prebill " +
						" FROM rainvhdt WHERE hd_invoice='" + header.hh_invoice + "'  AND hd_date='" + header.hh_date +
						"' AND hd_sku<>'"+c.getString(1)+"'  AND LTRIM(RTRIM(sg_ReplGroup))='" + c.getString(0).trim() + "'  AND (LTRIM(RTRIM(hd_type))=''";

				// Include the SAM line items created from the return line items together with the normal line items.
				if(options.cf_SAMLNO)
				{
					sqlPrebill += " OR LTRIM(RTRIM(hd_type)) IN ('LNO', 'LND')";
				}
				sqlPrebill += ") ";
				// cf_SAMTransCodes "RS,DS" becomes IN ('RS','DS'). An empty setting adds no
				// filter.
				if(options.cf_EnableReplGroups && !options.cf_SAMTransCodes.equals(""))
				{
					sqlPrebill  =sqlPrebill + " AND LTRIM(RTRIM(hd_trn_cd)) IN ('" + options.cf_SAMTransCodes.replace(",","','") +"')";
				}
				allocPrebill.setValue(db.getString(sqlPrebill));
				// The allocation is rounded to two places before it is compared or stored.
				allocPrebill = allocPrebill.round(2);
				InvoiceDetailOperations idetOps = new InvoiceDetailOperations(db);
				int sameSKULine = db.getInt("SELECT hd_line FROM rainvhdt WHERE TRIM(hd_invoice)='" + header.hh_invoice.trim() + "' AND hd_date='" + header.hh_date + "' AND hd_sku = '" + c.getString(1) + "'");
				if(sameSKULine > 0)
				{
					// With cf_SAMExcludeSM on, each allocation is added to smExclusions, which
					// RecalculateCharges later takes off the stop-minimum subtotal.
					if(options.cf_SAMExcludeSM)
					{
						smExclusions.setValue(smExclusions.add(allocPrebill));
					}
					InvoiceLineObject sameSKU = idetOps.getInvoiceLine(header.hh_invoice, header.hh_date, sameSKULine);
					// anything over what the line should be is going in adjustment amount
					sameSKU.hd_adj_amt = allocPrebill.subtract(sameSKU.hd_trn_amt);
					// A non-zero adjustment with no adjustment code takes the transaction code.
					if(!sameSKU.hd_adj_amt.equals(0) && sameSKU.hd_adj_cd.trim().equals(""))
					{
						sameSKU.hd_adj_cd = sameSKU.hd_trn_cd;
					}
					// Sales tax is recomputed before saving, so the line's tax follows its new
					// amount.
					sameSKU.recalculateSalesTax(options);
					idetOps.saveLineChanges(sameSKU, false, false, false, false);
				}
				// The cursor is advanced by hand, once for each row counted at the start.
				c.moveToNext();
			}
		}

		c.deactivate();

		rtn.putString("SMExclusions", smExclusions.toString());
		return rtn;
	}

	// Checks whether the System Option for Replacement Groups is true, the customer uses Replacement Groups,
	// the transaction code is RC, and the invoice has replacement line items
	private static boolean isReplacementGroupLine(Bundle invoice, SystemOptions options, ArrayList<String> rcLines)
	{
		// rcLines is the rg_sku list built in recalculateProgramCharges, and a null or empty list
		// gives false. cu_UseReplGroups passes for any text other than "0".
		boolean rtn = false;
		if(options.cf_EnableReplGroups && !invoice.getString("cu_UseReplGroups").equals("0"))
		{
			if(invoice.getString("hd_trn_cd").trim().equals("RC"))
			{
				if(rcLines != null && !rcLines.isEmpty())
				{
					if(rcLines.contains(invoice.getString("hd_sku").trim()))
					{
						rtn = true;
					}
				}
			}
		}
		return rtn;
	}

	/**
	 * Instance forms of RecalculateHeaderTax. The first loads options from the database, and the
	 * second takes them from the caller.
	 */
	public void RecalculateHeaderTax(String invoice, String date) {
		SystemOptions options = adb.getSystemOptions();
		RecalculateHeaderTax(adb, options, invoice, date);
	}
	
	public void RecalculateHeaderTax(SystemOptions systemOptions, String invoice, String date) {
		RecalculateHeaderTax(adb, systemOptions, invoice, date);
	}

	/**
	 * Recalculate the redistributed GST and ST for the invoice.
	 *
	 * @param db SQL manager
	 * @param systemOptions machine system options
	 * @param invoice invoice number
	 * @param date invoice date
	 */
	public static void RecalculateHeaderTax(ZalrafenDB db, SystemOptions systemOptions, String invoice, String date) {
		InvoiceHeaderObject header = getInvoiceHeader(db, invoice, date);
		RecalculateHeaderTax(db, systemOptions, header);
	}

	/**
	 * Recalculate the GST and ST taxes for the invoice.
	 * @param db SQL Manager
	 * @param options systemOptions object
	 * @param header Invoice header
	 */
	public static void RecalculateHeaderTax(ZalrafenDB db, SystemOptions options, InvoiceHeaderObject header) {
		
		boolean hasItemsTaxed;

		// Header taxes are recalculated from the header's charge totals and stored as differences
		// from hh_st and hh_gst. No line is touched.
		ZalrafenDecimal gst = calculateGST(options, header, header.ECTotal(), header.EVTotal(), header.OCTotal(), header.DCTotal(), header.SMTotal(), header.HCTotal());

		// For one customer with header state NY, the usage flag is false unless some line still
		// carries sales tax.
		if (options.cust == Enumerations.CustList.Doritex && header.hh_state.trim().equals("NY")) {
			String sql = "SELECT Count(*) AS Counter FROM rainvhdt "
					+ "WHERE hd_invoice='" + header.hh_invoice
					+ "' AND hd_date='" + header.hh_date
					+ "' AND (hd_st+hd_st_adj) <> 0;";
			hasItemsTaxed = db.getInt(sql) != 0;
		}
		else {
			hasItemsTaxed = true;
		}

		ZalrafenDecimal st = calculateST(options, header, header.ECTotal(), header.EVTotal(), header.OCTotal(), header.DCTotal(), header.SMTotal(), header.HCTotal(), gst, hasItemsTaxed);

		// The header number and date are quoted plainly here and matched exactly.
		db.execSQL("UPDATE rainvhhd SET "
				+ "hh_st_adj=" + st.subtract(header.hh_st).toString()
				+ ", "
				+ "hh_gst_adj=" + gst.subtract(header.hh_gst).toString()
				+ " WHERE hh_invoice='" + header.hh_invoice
				+ "' AND hh_date='" + header.hh_date + "';");
	}

	/**
	 * Calculate the ST taxes for the invoice.
	 * @param db SQL Manager
	 * @param systemOptions machine systemOptions object
	 * @param invoice invoice number
	 * @param date invoice date
	 * @return new ST amount
	 */
	public static ZalrafenDecimal recalcST(SystemOptions systemOptions, ZalrafenDB db, String invoice, String date, ZalrafenDecimal ec, ZalrafenDecimal ev, ZalrafenDecimal oc, ZalrafenDecimal dc, ZalrafenDecimal sm, ZalrafenDecimal hc, ZalrafenDecimal gst) {
		// Returns the ST for the given charges without writing anything. The header supplies the
		// rates and flags.
		InvoiceHeaderObject header = getInvoiceHeader(db, invoice, date);
		boolean hasItemsTaxed;

		if (systemOptions.cust == Enumerations.CustList.Doritex && header.hh_state.trim().equals("NY")) {
			String qry = "SELECT Count(*) AS Counter FROM rainvhdt "
					+ "WHERE hd_invoice='" + header.hh_invoice
					+ "' AND hd_date='" + header.hh_date
					+ "' AND (hd_st+hd_st_adj) <> 0;";
			hasItemsTaxed = db.getInt(qry) != 0;
		}
		else {
			hasItemsTaxed = true;
		}

		return calculateST(systemOptions, header, ec, ev, oc, dc, sm, hc, gst, hasItemsTaxed);
	}

	/**
	 * Recalculate the GST for the invoice.
	 * @param db SQL Manager
	 * @param systemOptions machine systemOptions object
	 * @param invoice invoice number
	 * @param date invoice date
	 * @return new GST amount
	 */
	public static ZalrafenDecimal recalcGST(SystemOptions systemOptions, ZalrafenDB db, String invoice, String date, ZalrafenDecimal ec, ZalrafenDecimal ev, ZalrafenDecimal oc, ZalrafenDecimal dc, ZalrafenDecimal sm, ZalrafenDecimal hc) {
		// Returns the GST for the given charges, using the header's rates and flags, without
		// writing anything.
		InvoiceHeaderObject header = getInvoiceHeader(db, invoice, date);
		return calculateGST(systemOptions, header, ec, ev, oc, dc, sm, hc);
	}

	/**
	 * Returns a copy of the header's hh_hc. The incoming handling value only seeds the copy, and
	 * the program total is not used.
	 */
	private static ZalrafenDecimal calculateHandling(InvoiceHeaderObject header, SystemOptions options, ZalrafenDecimal handlingChg, ZalrafenDecimal linensChg) {
		ZalrafenDecimal hc = new ZalrafenDecimal(handlingChg);

		hc.setValue(header.hh_hc);

		return hc;
	}

	/**
	 * Returns the energy charge. It is a tier amount for scaled customers, a unit-count amount for
	 * healthcare, or a percentage of the chosen base weighed against the flat hh_ec_chg. When the
	 * invoice does not qualify, a copy of the energyChg passed in comes back.
	 */
	private static ZalrafenDecimal calculateEnergy(InvoiceHeaderObject header, SystemOptions options,
											ZalrafenDecimal energyChg, ZalrafenDecimal acmeEnergy, ZalrafenDecimal energy,
											ZalrafenDecimal americanEnergy, ZalrafenDecimal replGroupEnergy,
											ZalrafenDecimal ironCityEnergy, ZalrafenDecimal billedEnergy,
											int energyChgCalcDays, ZalrafenDecimal crownNormalEC,
											ZalrafenDecimal dpEnCharge) {
		ZalrafenDecimal ec = new ZalrafenDecimal(energyChg);

		// Decides whether the header carries an energy charge. Normally hh_ec must be positive,
		// but for one customer or with cf_mc_neg any non-zero value counts.
		boolean ecFromHeader = (((options.cust != Enumerations.CustList.Budget) && !options.cf_mc_neg) ?
				header.hh_ec.isGreaterThan(0) : !header.hh_ec.equals(0));

		// Invoice numbers containing S or C get a charge only when the header is healthcare or
		// already carries one.
		if ((header.hh_invoice.contains("S") || header.hh_invoice.contains("C")) && !header.hh_healthcare && !ecFromHeader) {
			//it's an off-cycle invoice, and there was no energy charges provided
			//then we shouldn't calculate an energy charge for this invoice
			return ec;
		}
		// A once-only charge is worked out only on the last day.
		if (!header.cu_ec_once || header.LastDay) {
			ZalrafenDecimal energyDivisor = new ZalrafenDecimal();

			// Each customer branch picks its own base. The default takes the replacement-group
			// base when groups are active, cf_SAMEnergy is off and that base is non-zero, else the
			// general base.
			if (options.cust == Enumerations.CustList.GeneralLinenService) {
				energyDivisor = ZalrafenDecimal.addValues(acmeEnergy, energy);
			} else if (options.cust == Enumerations.CustList.AmericanLinen) {
				energyDivisor.setValue(americanEnergy);
			} else if (options.cust == Enumerations.CustList.IronCity) {
				energyDivisor.setValue(ironCityEnergy);
			}
			else if(options.cust == Enumerations.CustList.Crown && (header.hh_healthcare))
			{
				energyDivisor.setValue(crownNormalEC);
			}
			else if (options.cust == Enumerations.CustList.Doritex || options.cust == Enumerations.CustList.ModelLinen || options.cust == Enumerations.CustList.Ideal || options.cust == Enumerations.CustList.CityLaundering || options.cust == Enumerations.CustList.ALinenConnection) {
				// Replacement Groups calculation 0% Energy; 100% Environmental Calculation
				energyDivisor.setValue(replGroupEnergy);
			} else {
				//Replacement Groups Calculation with E&E Other than 100%
				if (options.cf_EnableReplGroups && header.cu_UseReplGroups && !options.cf_SAMEnergy && !replGroupEnergy.equals(0)) {
					energyDivisor.setValue(replGroupEnergy);
				} else {
					energyDivisor.setValue(energy);
				}
			}

			// With cf_DPinEC, the program total is added into the base.
			if (options.cf_DPinEC) {
				energyDivisor.add(dpEnCharge);
			}

			// Tier table on the base. Up to 50 gives 3, or 0 when the base rounds to 0.00; up to
			// 100 gives 4.25, 250 gives 6, 500 gives 8.5, 750 gives 11 and 1000 gives 13.5;
			// anything above gives 15. A base of 180 gives 6.
			if (options.cust == Enumerations.CustList.Churchill && header.cu_ec_scale || options.cust == Enumerations.CustList.Acme_Laundry && header.cu_ec_scale)
			{
				if (energyDivisor.isLessThanOrEqual(50)) {

					// use 2-place rounding
					if (ZalrafenDecimal.round(energyDivisor, 2).isEqualTo(0)) {
						ec.setValue(0);
					} else {
						ec.setValue(3);
					}
				} else if (energyDivisor.isLessThanOrEqual(100)) {
					ec.setValue(4.25);
				} else if (energyDivisor.isLessThanOrEqual(250)) {
					ec.setValue(6);
				} else if (energyDivisor.isLessThanOrEqual(500)) {
					ec.setValue(8.5);
				} else if (energyDivisor.isLessThanOrEqual(750)) {
					ec.setValue(11);
				} else if (energyDivisor.isLessThanOrEqual(1000)) {
					ec.setValue(13.5);
				} else {
					ec.setValue(15);
				}
			} else {
				// A negative base may still be charged for one customer, or with cf_mc_neg when
				// there is no flat charge.
				boolean minChargeEligible = (options.cust == Enumerations.CustList.Budget || (options.cf_mc_neg && header.hh_ec_chg.equals(0)));

				// Healthcare: the unit count times hh_energy when both are non-zero, so 200 times
				// 0.04 gives 8.00; otherwise the flat hh_ec_chg. The result is capped by
				// cu_ec_mxam when that is non-zero.
				if (header.hh_healthcare && (options.cust == Enumerations.CustList.Logans || (options.cust == Enumerations.CustList.Crown && (header.hh_ec_BillType == 1) )))
				{
					if (energyChgCalcDays != 0 && !header.hh_energy.isEqualTo(0)) {
						if (options.cf_misc_up) {
							ec = ZalrafenDecimal.multiplyValues(energyChgCalcDays, header.hh_energy).roundUp();
						} else {
							ec = ZalrafenDecimal.multiplyValues(energyChgCalcDays, header.hh_energy).round(2);
						}
					} else {
						ec.setValue(header.hh_ec_chg).round(2);

					}

					if (ec.isGreaterThan(header.cu_ec_mxam) && !header.cu_ec_mxam.isEqualTo(0)) {
						ec.setValue(header.cu_ec_mxam);
					}
				} else {
					boolean minCharged = false;

					if (minChargeEligible) {
						minCharged = energyDivisor.isLessThan(0);

						if (options.cf_mc_neg && header.hh_energy.isLessThan(0)) {
							minCharged = true;
						}
					}

					// The percentage wins when it beats the flat hh_ec_chg or a negative charge is
					// allowed, and it is not zero. Base 400.00 at 3 gives 12.00 against a flat
					// 10.00, then cu_ec_mxam 11.00 caps it at 11.00. At base 300.00, 9.00 loses to
					// the flat 10.00.
					if (((ZalrafenDecimal.multiplyValues(energyDivisor, header.hh_energy).divide(100)).round(2).isGreaterThan(header.hh_ec_chg) || minCharged) && !(ZalrafenDecimal.multiplyValues(energyDivisor, header.hh_energy).divide(100)).round(2).equals(0)) {
						if (options.cf_misc_up) {
							ec = ZalrafenDecimal.multiplyValues(energyDivisor, header.hh_energy).divide(Integer.valueOf(100)).roundUp();
						} else {
							ec = ZalrafenDecimal.multiplyValues(energyDivisor, header.hh_energy).divide(Integer.valueOf(100)).round(2);
						}

						if (ec.isGreaterThan(header.cu_ec_mxam) && !header.cu_ec_mxam.isEqualTo(0)) {
							ec.setValue(header.cu_ec_mxam);
						}
					} else {
						ec.setValue(header.hh_ec_chg).round(2);
					}
				}
			}
		}

		return ec;
	}

	/**
	 * Returns the environmental charge the same way as the energy charge, using hh_env_pct,
	 * hh_env_chg and cu_ev_mxam. evAmt starts as a copy of environmentalChg and comes back
	 * unchanged when the invoice does not qualify.
	 */
	private static ZalrafenDecimal calculateEnvironmental(InvoiceHeaderObject header, SystemOptions options,
											ZalrafenDecimal environmentalChg, ZalrafenDecimal acmeEnvironmental,
											ZalrafenDecimal environmental, ZalrafenDecimal americanEnvironmental,
											ZalrafenDecimal y2EnvironmentalCharge, ZalrafenDecimal y2MonthEnvironmentalCharge,
											ZalrafenDecimal partialEnvironmental, ZalrafenDecimal billedEnvironmental,
											ZalrafenDecimal trxEnvironmental, int energyChgCalcDays,
											ZalrafenDecimal crownNormalEnviron, ZalrafenDecimal dpEnCharge) {
		// ev starts as the environmental argument itself. The branches replace it with the base
		// they choose.
		ZalrafenDecimal ev = environmental;
		ZalrafenDecimal evAmt = new ZalrafenDecimal(environmentalChg);

		// Same header-charge test as for energy, applied to hh_ev.
		boolean evFromHeader = (((options.cust != Enumerations.CustList.Budget) && !options.cf_mc_neg) ?
				header.hh_ev.isGreaterThan(0) : !header.hh_ev.equals(0));

		if ((!header.hh_invoice.contains("S") &&
				!header.hh_invoice.contains("C")) ||
				header.hh_healthcare || evFromHeader) {
			ZalrafenDecimal environmentalDivisor = new ZalrafenDecimal();

			// These customers use the environmental base as it is.
			if (options.cust == Enumerations.CustList.Eagle || options.cust == Enumerations.CustList.IronCity || options.cust == Enumerations.CustList.CrownULS || options.cust == Enumerations.CustList.Doritex || options.cust == Enumerations.CustList.ModelLinen || options.cust == Enumerations.CustList.Ideal || options.cust == Enumerations.CustList.CityLaundering || options.cust == Enumerations.CustList.ALinenConnection) {
				environmentalDivisor.setValue(environmental);
				ev = environmentalDivisor;
			} else if (options.cust == Enumerations.CustList.Maurers) {
				ev = ZalrafenDecimal.addValues(environmental, y2MonthEnvironmentalCharge);
			} else if (options.cust == Enumerations.CustList.GeneralLinenService) {
				ev = ZalrafenDecimal.addValues(acmeEnvironmental, y2EnvironmentalCharge);
			} else if (options.cust == Enumerations.CustList.AmericanLinen) {
				environmentalDivisor.setValue(americanEnvironmental);
				ev = environmentalDivisor;
			} else if (options.cust == Enumerations.CustList.Monarch) {
				ev = ZalrafenDecimal.addValues(environmental, y2MonthEnvironmentalCharge);
			} else if (options.cust == Enumerations.CustList.AAA || options.cust == Enumerations.CustList.Falveys || options.cust == Enumerations.CustList.AceBeaumont) {
				ev = ZalrafenDecimal.addValues(acmeEnvironmental, trxEnvironmental, partialEnvironmental, billedEnvironmental, y2EnvironmentalCharge, y2MonthEnvironmentalCharge);
			} else if (options.cust == Enumerations.CustList.Churchill || options.cust == Enumerations.CustList.Acme_Laundry) {

				ev = ZalrafenDecimal.addValues(acmeEnvironmental, partialEnvironmental, billedEnvironmental, y2EnvironmentalCharge, y2MonthEnvironmentalCharge);
			} else if (options.cust == Enumerations.CustList.Crown && (header.hh_healthcare)) {
				environmentalDivisor.setValue(crownNormalEnviron);
				if (header.hh_InclECinEV) {
					environmentalDivisor.add(y2MonthEnvironmentalCharge);
				}
				ev = environmentalDivisor;
			} else if (options.cust == Enumerations.CustList.Macintosh) { // 0% Energy and 100% Environmental if Replacement Group
				ev = ZalrafenDecimal.addValues(environmental, y2EnvironmentalCharge);
			} else if (options.cust != Enumerations.CustList.Ziker) {

				// Regular calculation when replacement groups are not used,
				// otherwise 0% Energy; 100% Environmental Calculation for Replacement Groups
				if (options.cf_EnableReplGroups && header.cu_UseReplGroups && !options.cf_SAMEnviron && !environmental.equals(0)) {
					environmentalDivisor.setValue(environmental);
				} else {
					environmentalDivisor.setValue(acmeEnvironmental);
				}
				ev = environmentalDivisor;
			}

			// With cf_DPinEV, the program total is added to the chosen base.
			if (options.cf_DPinEV) {
				ev.add(dpEnCharge);
			}
			// Healthcare: the unit count times hh_env_pct, else the flat hh_env_chg. The cap
			// applies only when cu_ev_mxam is positive.
			if ((header.hh_healthcare && (options.cust == Enumerations.CustList.Logans || (options.cust == Enumerations.CustList.Crown && (header.hh_ec_BillType == 1)))))
			{
				if (energyChgCalcDays != 0 && !header.hh_env_pct.isEqualTo(0)) {
					if (options.cf_misc_up) {
						evAmt = ZalrafenDecimal.multiplyValues(energyChgCalcDays, header.hh_env_pct).roundUp();
					} else {
						evAmt = ZalrafenDecimal.multiplyValues(energyChgCalcDays, header.hh_env_pct).round(2);
					}
				} else {
					evAmt.setValue(header.hh_env_chg).round(2);

				}
				if (evAmt.isGreaterThan(header.cu_ev_mxam) && header.cu_ev_mxam.isGreaterThan(0)) {
					evAmt.setValue(header.cu_ev_mxam);
				}
			} else {
				// A negative base may be charged for one customer, or with cf_mc_neg when there is
				// no flat charge.
				boolean minChargeEligible = (options.cust == Enumerations.CustList.Budget || (options.cf_mc_neg && header.hh_env_chg.equals(0)));

				boolean minCharged = false;

				if (minChargeEligible) {
					minCharged = ev.isLessThan(0);

					if (options.cf_mc_neg && header.hh_env_pct.isLessThan(0)) {
						minCharged = true;
					}
				}

				// Percentage against flat, as for energy. Base 250.00 at 4 gives 10.00, which
				// beats a flat 8.00; a percentage of zero falls back to the flat charge.
				if (((ZalrafenDecimal.multiplyValues(ev, header.hh_env_pct)).divide(100).round(2).isGreaterThan(header.hh_env_chg) || minCharged)
						&& !(ZalrafenDecimal.multiplyValues(ev, header.hh_env_pct)).divide(100).round(2).equals(0))
				{
					if (options.cf_misc_up) {
						evAmt = ZalrafenDecimal.multiplyValues(ev, header.hh_env_pct).divide(Integer.valueOf(100)).roundUp();
					} else {
						evAmt = ZalrafenDecimal.multiplyValues(ev, header.hh_env_pct).divide(Integer.valueOf(100)).round(2);
					}

					if (evAmt.isGreaterThan(header.cu_ev_mxam) && !header.cu_ev_mxam.isEqualTo(0)) {
						evAmt.setValue(header.cu_ev_mxam);
					}
				} else {
					evAmt.setValue(header.hh_env_chg).round(2);
				}
			}
		}

		return evAmt;
	}

	/**
	 * Returns the discount as a negative amount: hh_disc percent of the base, rounded to two
	 * places and negated, so 5 percent of 240.00 gives -12.00. Invoices that do not qualify keep a
	 * copy of currentDisc.
	 */
	private static ZalrafenDecimal calculateDiscount(InvoiceHeaderObject header, SystemOptions options,
                                                        ZalrafenDecimal currentDisc, ZalrafenDecimal discountChg,
                                                        ZalrafenDecimal superiorDiscount, ZalrafenDecimal gvLinenDiscount,
                                                        ZalrafenDecimal dpDsCharge)
	{
		ZalrafenDecimal discount = new ZalrafenDecimal(currentDisc);

		// For one customer any non-zero header discount qualifies an S or C invoice; for other
		// customers it must be negative.
		boolean dcFromHeader = (options.cust == Enumerations.CustList.Budget) ? !header.hh_dc.equals(0) : header.hh_dc.isLessThan(0);

		if ((!header.hh_invoice.contains("S") && !header.hh_invoice.contains("C")) ||
				header.hh_healthcare || dcFromHeader) {
			ZalrafenDecimal discountDivisor = new ZalrafenDecimal();

			if (options.cust == Enumerations.CustList.SuperiorLs) {
				discountDivisor.setValue(superiorDiscount);
			} else if (options.cust == Enumerations.CustList.GeneralLinenService) {
				discountDivisor = ZalrafenDecimal.addValues(discountChg, gvLinenDiscount);
			} else {
				discountDivisor.setValue(discountChg);
			}

			// With cf_DPinDC, the program total is added into the base.
			if (options.cf_DPinDC) {
				discountDivisor.add(dpDsCharge);
			}

			discount = (ZalrafenDecimal.multiplyValues(header.hh_disc, discountDivisor).divide(100).round(2).multiply(-1));
		}

		return discount;
	}

	/**
	 * Returns the other charge. Healthcare uses a unit-count amount. Otherwise a percentage of a
	 * customer-specific basis is weighed against the custom charge hh_cstm_chg and capped by
	 * cu_cc_mxam, and for four customers also by cu_cc_max percent of the basis. Non-qualifying
	 * invoices keep a copy of total.
	 */
	private static ZalrafenDecimal calculateOther(InvoiceHeaderObject ihdo, SystemOptions sysops, ZalrafenDecimal total, ZalrafenDecimal originalTotal, ZalrafenDecimal ec, int SAM, ZalrafenDecimal SAMDP, ZalrafenDecimal costTotal, ZalrafenDecimal fuel, ZalrafenDecimal env, ZalrafenDecimal other, ZalrafenDecimal handling, ZalrafenDecimal stopmin, ZalrafenDecimal ccTotal, ZalrafenDecimal dpTotal) {
		ZalrafenDecimal result = new ZalrafenDecimal(total);
		boolean ocAmt = false;
		if (sysops.cust != CustList.Budget && sysops.cf_mc_neg == false) {
			ocAmt = ihdo.hh_oc.isGreaterThan(0);
		} else {
			ocAmt = !ihdo.hh_oc.equals(0);
		}
		if (!ihdo.hh_invoice.contains("S") && !ihdo.hh_invoice.contains("C") || ihdo.hh_healthcare || ocAmt) {
			if (ihdo.hh_healthcare && (sysops.cust == CustList.Logans || (sysops.cust == CustList.Crown && ihdo.hh_cc_BillType == 1))) {
				// The unit count times hh_other when both are non-zero, else the custom charge.
				// The result is capped when cu_cc_mxam is positive.
				if (SAM != 0 && !ihdo.hh_other.isEqualTo(0)) {
					if (sysops.cf_misc_up) {
						result = ZalrafenDecimal.multiplyValues(SAM, ihdo.hh_other).roundUp();
					} else {
						result = ZalrafenDecimal.multiplyValues(SAM, ihdo.hh_other).round(2);
					}
				} else {
					result.setValue(ihdo.hh_cstm_chg).round(2);
				}
				if (result.isGreaterThan(ihdo.cu_cc_mxam) && ihdo.cu_cc_mxam.isGreaterThan(0)) {
					result.setValue(ihdo.cu_cc_mxam);
				}
			} else {
				boolean neg = false;
				ZalrafenDecimal calculation = new ZalrafenDecimal();
				// The basis depends on the customer. The default is originalTotal, which
				// RecalculateCharges fills with prebillAll.
				if (sysops.cust == CustList.GeneralLinenService) {
					calculation = ZalrafenDecimal.addValues(originalTotal, other);
				} else if (sysops.cust == CustList.AmericanLinen) {
					calculation.setValue(SAMDP);
				} else if (sysops.cust == CustList.IronCity) {
					calculation.setValue(costTotal);
				} else if (sysops.cust == CustList.Maurers) {
					calculation.setValue(costTotal);
				} else if (sysops.cust == CustList.Millers) {
					calculation = ZalrafenDecimal.addValues(costTotal, fuel, env, other, handling, stopmin);
				} else if (sysops.cust == CustList.Doritex) {
					calculation.setValue(costTotal);
				} else if (sysops.cust == CustList.Crown && ihdo.hh_healthcare) {
					calculation.setValue(ccTotal);
					if (ihdo.hh_InclECinCC) {
						calculation.add(fuel);
					}
					if (ihdo.hh_InclEVinCC) {
						calculation.add(env);
					}
				} else if (sysops.cust == CustList.Continental) {
					calculation.setValue(costTotal);
				} else if (sysops.cust == CustList.CityLaundering || sysops.cust == CustList.ALinenConnection || sysops.cust == CustList.Olympic) {
					calculation.setValue(costTotal);
				} else if (sysops.cf_EnableReplGroups && ihdo.cu_UseReplGroups && !sysops.cf_SAMOther && !costTotal.equals(0)) {
					calculation.setValue(costTotal);
				} else {
					calculation.setValue(originalTotal);
				}
				if (sysops.cf_DPinCC) {
					calculation.add(dpTotal);
				}
				// A negative basis or rate may be charged for one customer, or with cf_mc_neg when
				// there is no custom charge.
				if (sysops.cust == CustList.Budget || (sysops.cf_mc_neg == true && ihdo.hh_cstm_chg.equals(0))) {
					neg = calculation.isLessThan(0);
					if (sysops.cf_mc_neg == true && ihdo.hh_other.isLessThan(0)) {
						neg = true;
					}
				}
				// The percentage charge is used only when it beats the custom charge (or is negative) and is not zero
				if (ZalrafenDecimal.multiplyValues(calculation, ihdo.hh_other).divide(100).round(2).isGreaterThan(ihdo.hh_cstm_chg) || neg == true) {
					if (!ZalrafenDecimal.multiplyValues(calculation, ihdo.hh_other).divide(100).round(2).equals(0)) {
						if (sysops.cf_misc_up) {
							result = ZalrafenDecimal.multiplyValues(calculation, ihdo.hh_other).divide(100).roundUp();
						} else {
							result = ZalrafenDecimal.multiplyValues(calculation, ihdo.hh_other).divide(100).round(2);
						}
						if (result.isGreaterThan(ihdo.cu_cc_mxam) && (!ihdo.cu_cc_mxam.isEqualTo(0))) {
							result.setValue(ihdo.cu_cc_mxam);
						}
						// Second cap for these customers: cu_cc_max percent of the basis. Basis
						// 500.00 at hh_other 4 gives 20.00, which beats a custom 15.00, and then
						// cu_cc_max 3 caps it at 15.00.
						if (sysops.cust == CustList.IronCity || sysops.cust == CustList.Millers || sysops.cust == CustList.Maurers || sysops.cust == CustList.Doritex) {
							if (!ihdo.cu_cc_max.isEqualTo(0)) {
								if (sysops.cf_misc_up) {
									if (result.isGreaterThan(ZalrafenDecimal.multiplyValues(ihdo.cu_cc_max, calculation).divide(100).roundUp())) {
										result = ZalrafenDecimal.multiplyValues(ihdo.cu_cc_max, calculation).divide(100).roundUp();
									}
								} else {
									if (result.isGreaterThan(ZalrafenDecimal.multiplyValues(ihdo.cu_cc_max, calculation).divide(100).round(2))) {
										result = ZalrafenDecimal.multiplyValues(ihdo.cu_cc_max, calculation).divide(100).round(2);
									}
								}
							}
						}
					} else {
						result.setValue(ihdo.hh_cstm_chg).round(2);
					}
				} else {
					result.setValue(ihdo.hh_cstm_chg).round(2);
				}
			}
		}
		return result;
	}

	// Charges the shortfall up to the stop minimum when the stop's subtotal is below it
	private static ZalrafenDecimal calculateStopMin(InvoiceHeaderObject ihdo, SystemOptions sysops, ZalrafenDecimal stopMin, ZalrafenDecimal linen, ZalrafenDecimal flat, ZalrafenDecimal ds, ZalrafenDecimal ec, ZalrafenDecimal env, ZalrafenDecimal other, ZalrafenDecimal recycle, ZalrafenDecimal textile, ZalrafenDecimal prepay) {
		// Starts from a copy of the stopMin passed in, which comes back unchanged when the
		// conditions below fail.
		ZalrafenDecimal compareValue = new ZalrafenDecimal(stopMin);
		// Applies to regular invoices, or to S and C invoices with a header stop minimum or
		// hh_spc_sm. A once-only minimum applies only on the last day.
		if ((!ihdo.hh_invoice.contains("S") && !ihdo.hh_invoice.contains("C") || !ihdo.hh_sm.isEqualTo(0) || ihdo.hh_spc_sm) && (!ihdo.cu_sm_once || ihdo.LastDay)) {
			ZalrafenDecimal subtotal = new ZalrafenDecimal();
			// The subtotal mixes bases and charges by customer. With the caller's arguments, linen
			// is prebillAll and flat is prebillSM.
			if (sysops.cust == CustList.Morgan || sysops.cust == CustList.Plymate) {
				subtotal = ZalrafenDecimal.addValues(flat, env, other, recycle, ec, ds);
			} else if (sysops.cust == CustList.Falveys || sysops.cust == CustList.Wildman || sysops.cust == CustList.Budget || sysops.cust == CustList.PlusLinen || sysops.cust == CustList.CleanUniform) {
				subtotal = new ZalrafenDecimal(flat);
			} else if (sysops.cust == CustList.SnoWhiteLinen || sysops.cust == CustList.SuperiorLs || sysops.cust == CustList.TripleD || sysops.cust == CustList.Gorman) {
				subtotal = new ZalrafenDecimal(linen);
			} else if (sysops.cust == CustList.AAA || sysops.cust == CustList.AceBeaumont) {
				subtotal = ZalrafenDecimal.addValues(linen, env);
			} else if (sysops.cust == CustList.GeneralLinenService) {
				subtotal = ZalrafenDecimal.addValues(linen, env, other, recycle, ec);
			} else if (sysops.cust == CustList.Maurers) {
				subtotal = ZalrafenDecimal.addValues(linen, env, ec, ds);
			} else if (sysops.cust == CustList.Continental) {
				subtotal = ZalrafenDecimal.addValues(linen, env, other, ec, ds);
			} else if (sysops.cust == CustList.Millers) {
				subtotal = ZalrafenDecimal.addValues(linen, env, other, ec, ds);
			} else if (sysops.cust == CustList.Monarch) {
				subtotal = ZalrafenDecimal.addValues(flat, env, ds, ec);
			} else if (sysops.cust == CustList.Macintosh) {
				subtotal = ZalrafenDecimal.addValues(linen, ds);
			} else if (sysops.cust == CustList.CrownULS) {
				subtotal = ZalrafenDecimal.addValues(flat, env, other, ds, recycle, ec);
			} else {
				subtotal = ZalrafenDecimal.addValues(linen, env, other, ds, recycle, ec);
			}
			// textile, the program SM total from the caller, is added and prepay, the
			// replacement-group exclusions, is subtracted before the comparison.
			subtotal.add(textile);
			subtotal.subtract(prepay);
			// Weekly stop minimums add hh_WeekStopMinAmt when onARA2T is set and hh_stopmin is
			// non-zero.
			if (sysops.onARA2T && ihdo.hh_WeeklyStopMin && !ihdo.hh_stopmin.isEqualTo(0)) {
				subtotal.add(ihdo.hh_WeekStopMinAmt);
			}
			// Only a subtotal between 0 and hh_stopmin is topped up. A minimum of 75.00 and a
			// subtotal of 60.00 give 15.00; a negative subtotal or one over the minimum gives 0.
			if (subtotal.isGreaterThanOrEqual(0) && subtotal.isLessThanOrEqual(ihdo.hh_stopmin)) {
				compareValue = ZalrafenDecimal.subtractValues(ihdo.hh_stopmin, subtotal).round(2);
			} else {
				compareValue.setValue(0);
			}
		}
		// Healthcare headers with hh_HealthSMByCust or hh_WeeklyStopMin keep the header's hh_sm
		// whatever the subtotal is.
		if (ihdo.hh_healthcare && (ihdo.hh_HealthSMByCust || ihdo.hh_WeeklyStopMin)) {
			compareValue.setValue(ihdo.hh_sm);
		}
		return compareValue;
	}

	/**
	 * GST is recomputed only when hh_mc_txbl, hh_taxable, cf_canada and cu_gsttxbl are all set and
	 * hh_hsttxbl is not. The flagged charges are then summed and multiplied by hh_ci_rsrt percent,
	 * rounded to four places, so EC 10.00 and SM 5.00 at 5 give 0.7500. Otherwise the header's
	 * hh_gst comes back.
	 */
	private static ZalrafenDecimal calculateGST(SystemOptions sysops, InvoiceHeaderObject ihdo, ZalrafenDecimal ec, ZalrafenDecimal env, ZalrafenDecimal other, ZalrafenDecimal dc, ZalrafenDecimal sm, ZalrafenDecimal hc) {
		ZalrafenDecimal gst = new ZalrafenDecimal(ihdo.hh_gst);
		if (ihdo.hh_mc_txbl && ihdo.hh_taxable && sysops.cf_canada && ihdo.cu_gsttxbl && !ihdo.hh_hsttxbl) {
			gst = ZalrafenDecimal.addValues((!ihdo.hh_ecgst ? 0 : ec), (!ihdo.hh_evgst ? 0 : env), (!ihdo.hh_ocgst ? 0 : other), (!ihdo.hh_dcgst ? 0 : dc), (!ihdo.hh_smgst ? 0 : sm), (!ihdo.hh_hcgst ? 0 : hc));
			gst.multiply(ihdo.hh_ci_rsrt).divide(100).round(4);
		}
		return gst;
	}

	/**
	 * Returns sales tax on the charges, split between the regular rates and the direct-sale rates.
	 * Only headers with hh_mc_txbl and hh_taxable are recalculated; others return hh_st.
	 */
	private static ZalrafenDecimal calculateST(SystemOptions sysops, InvoiceHeaderObject ihdo, ZalrafenDecimal ec, ZalrafenDecimal env, ZalrafenDecimal other, ZalrafenDecimal dc, ZalrafenDecimal sm, ZalrafenDecimal hc, ZalrafenDecimal gst, boolean usage) {
		ZalrafenDecimal result = new ZalrafenDecimal(ihdo.hh_st);
		if (ihdo.hh_mc_txbl && ihdo.hh_taxable) {
			ZalrafenDecimal stTax = new ZalrafenDecimal(0);
			ZalrafenDecimal dstTax = new ZalrafenDecimal(0);
			// usage can stay false for one customer only. It gates just the EC and other charges;
			// the remaining flagged charges are always added.
			if (sysops.cust != CustList.Doritex && usage == false) {
				usage = true;
			}
			// Each flagged charge goes to the direct-sale base when hh_DSRateOnOptions lists it,
			// and to the regular base otherwise.
			if (ihdo.hh_ecpst) {
				if (ihdo.hh_DSRateOnOptions.contains(DirectSaleTaxOptions.EnergyCharge)) {
					dstTax.add(usage ? ec : 0);
				} else {
					stTax.add(usage ? ec : 0);
				}
			}
			if (ihdo.hh_evpst) {
				if (ihdo.hh_DSRateOnOptions.contains(DirectSaleTaxOptions.EnvironmentalCharge)) {
					dstTax.add(env);
				} else {
					stTax.add(env);
				}
			}
			if (ihdo.hh_ocpst) {
				if (ihdo.hh_DSRateOnOptions.contains(DirectSaleTaxOptions.OtherCharge)) {
					dstTax.add(usage ? other : 0);
				} else {
					stTax.add(usage ? other : 0);
				}
			}
			if (ihdo.hh_dcpst) {
				if (ihdo.hh_DSRateOnOptions.contains(DirectSaleTaxOptions.Discount)) {
					dstTax.add(dc);
				} else {
					stTax.add(dc);
				}
			}
			if (ihdo.hh_smpst) {
				if (ihdo.hh_DSRateOnOptions.contains(DirectSaleTaxOptions.StopMinimum)) {
					dstTax.add(sm);
				} else {
					stTax.add(sm);
				}
			}
			if (ihdo.hh_hcpst) {
				if (ihdo.hh_DSRateOnOptions.contains(DirectSaleTaxOptions.HandlingCharge)) {
					dstTax.add(hc);
				} else {
					stTax.add(hc);
				}
			}
			ZalrafenDecimal stRate;
			ZalrafenDecimal dstRate;
			// Rates: with cf_canada, an hh_hsttxbl header uses the co rates and other headers the
			// st rates. Without cf_canada, the st, co and ci rates are added together.
			if (sysops.cf_canada) {
				if (ihdo.hh_hsttxbl) {
					stRate = ihdo.hh_co_rsrt;
					dstRate = ihdo.hh_co_dsrt;
				} else {
					stRate = ihdo.hh_st_rsrt;
					dstRate = ihdo.hh_st_dsrt;
				}
			} else {
				stRate = ZalrafenDecimal.addValues(ihdo.hh_st_rsrt, ihdo.hh_co_rsrt, ihdo.hh_ci_rsrt);
				dstRate = ZalrafenDecimal.addValues(ihdo.hh_st_dsrt, ihdo.hh_co_dsrt, ihdo.hh_ci_dsrt);
			}
			// With cf_canada, a GST-taxable header that is not HST-taxable and not cu_exc_gst also
			// pays sales tax on the GST.
			if (sysops.cf_canada && ihdo.cu_gsttxbl && !ihdo.hh_hsttxbl && !ihdo.cu_exc_gst) {
				stTax.add(gst);
			}
			// Each base is multiplied by its rate over 100 and rounded to four places: a base of
			// 20.00 at 4 + 1.5 + 0.5 = 6 gives 1.2000.
			stTax.multiply(stRate).divide(100).round(4);
			dstTax.multiply(dstRate).divide(100).round(4);
			result = ZalrafenDecimal.addValues(stTax, dstTax);
		}
		return result;
	}

	// Caps the charges described as "Delivery/Energy" or "Fuel Charge" at a combined 15
	private static ZalrafenDecimal[] recalcGormanCharges15(InvoiceHeaderObject ihdo, ZalrafenDecimal ec, ZalrafenDecimal env, ZalrafenDecimal other) {
		ZalrafenDecimal[] result = new ZalrafenDecimal[3];
		result[0] = new ZalrafenDecimal();
		result[1] = new ZalrafenDecimal();
		result[2] = new ZalrafenDecimal();
		ZalrafenDecimal temp = new ZalrafenDecimal();
		String toCharge1 = "";
		String toCharge2 = "";
		ZalrafenDecimal ecTemp = new ZalrafenDecimal();
		ZalrafenDecimal evTemp = new ZalrafenDecimal();
		ZalrafenDecimal ocTemp = new ZalrafenDecimal();
		ecTemp.setValue(ec);
		evTemp.setValue(env);
		ocTemp.setValue(other);
		if (ihdo.hh_ec_desc.toString().trim().equals("Delivery/Energy") || ihdo.hh_ec_desc.toString().trim().equals("Fuel Charge")) {
			temp = ZalrafenDecimal.addValues(temp, ecTemp);
			if (ihdo.hh_ec_desc.toString().trim().equals("Delivery/Energy")) {
				toCharge2 = "Energy";
			} else {
				toCharge1 = "Energy";
			}
		}
		if (ihdo.hh_ev_desc.toString().trim().equals("Delivery/Energy") || ihdo.hh_ev_desc.toString().trim().equals("Fuel Charge")) {
			temp = ZalrafenDecimal.addValues(temp, evTemp);
			if (ihdo.hh_ev_desc.toString().trim().equals("Delivery/Energy")) {
				toCharge2 = "Environmental";
			} else {
				toCharge1 = "Environmental";
			}
		}
		if (ihdo.hh_cc_desc.toString().trim().equals("Delivery/Energy") || ihdo.hh_cc_desc.toString().trim().equals("Fuel Charge")) {
			temp = ZalrafenDecimal.addValues(temp, ocTemp);
			if (ihdo.hh_cc_desc.toString().trim().equals("Delivery/Energy")) {
				toCharge2 = "Other";
			} else {
				toCharge1 = "Other";
			}
		}
		if (temp.isGreaterThan(15)) {

			ZalrafenDecimal left = new ZalrafenDecimal();
			if (toCharge1.trim().equals("") == false && toCharge2.trim().equals("") == false) {
				if (toCharge1.equals("Energy")) {
					left = ZalrafenDecimal.subtractValues(15, ecTemp);
				} else if (toCharge1.equals("Environmental")) {
					left = ZalrafenDecimal.subtractValues(15, evTemp);
				} else {
					left = ZalrafenDecimal.subtractValues(15, ocTemp);
				}
				if (left.isLessThan(0)) {
					if (toCharge1.equals("Energy")) {
						ecTemp.setValue(15);
					} else if (toCharge1.equals("Environmental")) {
						evTemp.setValue(15);
					} else {
						ocTemp.setValue(15);
					}
					if (toCharge2.equals("Energy")) {
						ecTemp.setValue(0);
					} else if (toCharge2.equals("Environmental")) {
						evTemp.setValue(0);
					} else {
						ocTemp.setValue(0);
					}
				} else {
					if (toCharge2.equals("Energy")) {
						ecTemp.setValue(left);
					} else if (toCharge2.equals("Environmental")) {
						evTemp.setValue(left);
					} else {
						ocTemp.setValue(left);
					}
				}
			} else if (toCharge1.trim().equals("") == false) {
				if (toCharge1.equals("Energy")) {
					ecTemp.setValue(15);
				} else if (toCharge1.equals("Environmental")) {
					evTemp.setValue(15);
				} else {
					ocTemp.setValue(15);
				}
			} else if (toCharge2.trim().equals("") == false) {
				if (toCharge2.equals("Energy")) {
					ecTemp.setValue(left);
				} else if (toCharge2.equals("Environmental")) {
					evTemp.setValue(left);
				} else {
					ocTemp.setValue(left);
				}
			}
		}
		result[0].setValue(ecTemp);
		result[1].setValue(evTemp);
		result[2].setValue(ocTemp);
		return result;
	}

	/**
	 * Returns invoices that have a start time but no stop time. 1900-01-01 counts as empty for
	 * both columns, just like NULL.
	 */
	public Bundle[] getUnendedInvoices() {
		Bundle[] invoices = adb.getRecords("SELECT hh_invoice, hh_date, hh_timestamp FROM rainvhhd WHERE "
				+ "NOT hh_starttime IS NULL AND hh_starttime<>'1900-01-01' AND (hh_stoptime IS NULL OR hh_stoptime='1900-01-01')");
		return invoices;
	}

	/**
	 * Stores the start time and resets the stop time to 1900-01-01, so getUnendedInvoices lists
	 * the invoice until a stop time is written. Returns true even when the update throws.
	 */
	public boolean setStartDeliveryTime(String invoice, String date, String timeStr) 
	{
		adb.open();
		try 
		{
			ContentValues cv = new ContentValues();
			cv.put("hh_starttime", timeStr);
			cv.put("hh_notEnded", false);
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
		// A visible settle image blocks the stop time and shows the alert.
		if(imgInvoiceTime_visibility == View.VISIBLE) 
		{
			Helper.showAlert(context, "Zalrafen Mobile", "Invoice has not been settled");
			return;
		}
		
		// The stop time is written either way. hh_notEnded is true only when completed is false.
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
	
	/**
	 * Shows an alert and returns true when the customer has another invoice whose status is not 1.
	 * Returns false when rt_unsettled is off or no such invoice exists.
	 */
	public boolean otherUnsettledInvoicesForCustomer(SystemOptions opt, Context context, String invoice, int cuid) 
	{		
		// --- customers with ability to show messages ---
		if(opt.rt_unsettled) 
		{
			// determine if there are other unsettled invoices - show a message if there are
			String sql = "SELECT * FROM rainvhhd  WHERE hh_cuid=? AND hh_status<>? AND TRIM(hh_invoice)<>?";
			String[] selArgs = new String[] { Integer.toString(cuid), Integer.toString(1), invoice.trim() };
			Cursor cur = adb.rawQuery(sql, selArgs);
			// Every matching row is fetched only to be counted.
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
	
	/**
	 * Returns false when an hd_pr_type 17 line still needs entry. Invoice numbers starting with C
	 * or S, and calls without pt17OnlyCheck, always return true.
	 */
	public boolean areAllPT17ItemsEntered(String invoiceNumber, String date, SystemOptions opt, String typ, String sigFilename, int delNoSig, boolean sigArrayIsEmpty, boolean redatedInvoice, boolean pt17OnlyCheck)
	{
		// ignore credit invoices
		if(pt17OnlyCheck && !invoiceNumber.toUpperCase().startsWith("C") && !invoiceNumber.toUpperCase().startsWith("S"))
		{
			boolean setupScreen = true;
			
			// With rt_redateSig on, typ C, delNoSig 0, no captured signature and a non-blank
			// signature file name, the check is skipped.
			if(opt.rt_redateSig && typ != null && sigFilename != null)
			{
				if(typ.trim().length() > 0 && sigFilename.trim().length() > 0)
				{
					if(delNoSig == 0 && typ.trim().equals("C") && sigArrayIsEmpty == true && sigFilename.trim().equals("") == false)
					{
						setupScreen = false;
					}
				}
			}
			
			// The check is also skipped when no signature was captured and the invoice is not
			// redated.
			if(setupScreen == true && !(sigArrayIsEmpty == true && redatedInvoice == false))
			{
				String curSql;
				// With rt_SkipASAConfirmHandheld, only lines with a non-zero hd_def_qty,
				// ei_ras_qty or hd_special need entry. Either way, only lines with ItemChanged 0,
				// an empty type and a transaction code other than AL or RC count.
				if(opt.rt_SkipASAConfirmHandheld) {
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
				// COUNT(*) always returns one row, so moving to it and reading column 0 is enough.
				// Any counted line means entry is incomplete.
				tcur.moveToFirst();
				int cnt = tcur.getInt(0);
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
	
	/**
	 * Returns false when an RS line of the listed product types with su_RequireSoilOnAccept set
	 * still has a negative hd_sc. Lines with ei_exclse set or a non-empty type are ignored.
	 */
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
		if(cur.getInt(0)>0) 
		{
			cur.deactivate();
			return false;
		}
		else
		{
			cur.deactivate();
			return true;
		}
	}
	
	/**
	 * Applies to one customer only. Returns true when a non-garment RS line with no type still has
	 * delEntered 0. The invoice number is bound untrimmed against TRIM(hd_invoice).
	 */
	public boolean isAnyNewDeliveryQtyMissing(SystemOptions opt, String invoice, String date) 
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

	/**
	 * Matches on the trimmed invoice number alone, so every date of that number gets the route.
	 * Always returns true.
	 */
	public boolean updateRedateRoute(String invoice, int route)
	{
		ContentValues cv = new ContentValues();
		cv.put("hh_rdtRoute", route);
		String[] whereVals = new String[] { invoice.trim() };
		adb.update("rainvhhd", cv, "TRIM(hh_invoice)=?", whereVals);
		return true;
	}

	/**
	 * Charge adjustments are stored as given. The tax adjustments are differences, so st 3.00 with
	 * stc 2.50 stores 0.50. Every date of the trimmed number is updated, and the method always
	 * returns true.
	 */
	public boolean updateCharges(String invoice, double sm, double ec, double ev, double oc, double dc, double hc, double st, double stc, double gst, double gstc)
	{
		ContentValues cv = new ContentValues();
		cv.put("hh_sm_adj", sm);
		cv.put("hh_ec_adj", ec);
		cv.put("hh_ev_adj", ev);
		cv.put("hh_oc_adj", oc);
		cv.put("hh_dc_adj", dc);
		cv.put("hh_hc_adj", hc);
		cv.put("hh_st_adj", st - stc);
		cv.put("hh_gst_adj", gst - gstc);
		String[] whereVals = new String[] { invoice.trim() };
		adb.update("rainvhhd", cv, "TRIM(hh_invoice)=?", whereVals);
		return true;
	}
	
	/**
	 * Exact match on the untrimmed number and the date, both quoted through Helper.aq.
	 */
	public boolean isHealthcareInvoice(String invNo, String date) 
	{
		return adb.getBoolean("SELECT hh_healthcare FROM rainvhhd WHERE hh_invoice='" + Helper.aq(invNo) + "' AND hh_date='" + Helper.aq(date) + "';");
	}
	
	
	/**
	 * Sets the pay type and records origCc in hh_origcc in the same statement.
	 */
	public void changePayType(String invNo, String invDate, String payType, String origCc)
	{
		String sql = "UPDATE rainvhhd SET hh_paytype=?, hh_origcc=?  WHERE TRIM(hh_invoice)=? AND hh_date=?";	
		String[] params = new String[] { payType, origCc, invNo.trim(), invDate };
		adb.execSQL(sql, params);
	}
	
	/**
	 * Changes only the pay type and leaves hh_origcc as it was.
	 */
	public void changePayType(String invNo, String invDate, String payType)
	{
		String sql = "UPDATE rainvhhd SET hh_paytype=?  WHERE TRIM(hh_invoice)=? AND hh_date=?";	
		String[] params = new String[] { payType, invNo.trim(), invDate };
		adb.execSQL(sql, params);
	}
	
	/**
	 * Sets the activity's content to the healthcare or default header frame and fills the header
	 * fields that exist in it. It then inflates layoutToLoad into flPlaceHolder. setContentView
	 * has to run before the findViewById calls, or none of the views would be found.
	 */
	public static void setFrame(Activity activity, ZalrafenDB adb, SystemOptions opt, String invNo, String date, int layoutToLoad) 
	{
		String strSql;
		
		// Options are loaded from the database only when none were passed in.
		if(opt == null) opt =  adb.getSystemOptions(); 
		
		strSql = "SELECT hh_name, hh_account, hh_branch, hh_dept, hh_stop, hh_healthcare, hh_stop, cu_NoShelfStock, hh_prt_lk, hh_batch FROM rainvhhd WHERE TRIM(hh_invoice)='" + Helper.aq(invNo.trim()) + "' AND hh_date='" + Helper.aq(date) + "';";
		Bundle bInv = adb.getRecord(strSql);
		
		Bundle bInv2 = null;
		boolean isHealthcare = false;
		
		if(bInv.getString("hh_healthcare").equals("1")) 
		{
			isHealthcare = true;
			// Ordering by TRIM(hd_msg)='' puts non-blank messages first, so the first line that
			// has a message supplies the delivery unit text.
			strSql = "SELECT hd_msg FROM rainvhdt WHERE TRIM(hd_invoice)='" + Helper.aq(invNo.trim()) + "' AND hd_date='" + Helper.aq(date) + "' ORDER BY TRIM(hd_msg)='' LIMIT 1;";
			bInv2 = adb.getRecord(strSql);
			activity.setContentView(R.layout.invoiceheaderframe_healthcare);
		}
		else
		{
			activity.setContentView(R.layout.invoiceheaderframe_default);
		}
		
		// Each view is filled only when the chosen layout contains it.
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
				tv.setText(bInv2.getString("hd_msg").trim());
			}
			
			tv = (TextView)activity.findViewById(R.id.txtBatch);
			if (tv != null)
			{
				tv.setText("Batch: " + bInv.getString("hh_batch").trim());
			}
		}
		
		// The caller's layout is inflated into the placeholder last and attached to it.
		FrameLayout layoutContent = (FrameLayout)activity.findViewById(R.id.flPlaceHolder);
		LayoutInflater inflater = LayoutInflater.from(activity);
		inflater.inflate(layoutToLoad, layoutContent, true);
	}
	
	/**
	 * Instance form using the stored handle.
	 */
	public String[] getServiceTypes() 
	{	
		return getServiceTypes(adb);
	}

	/**
	 * Returns the service types with a blank first entry. If the first stored value is blank it is
	 * kept; otherwise " " is prepended. ["", "A"] stays as it is, while ["A", "B"] becomes [" ",
	 * "A", "B"]. Returns null when getRecords returns null.
	 */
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
			// nStartIndex 1 means the list already starts with a blank, so no slot is reserved.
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

			// Every value moves one slot down when a blank was prepended.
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
	
	/**
	 * Same blank-first rule for the sub types of one type, matched on the trimmed type quoted
	 * through Helper.aq.
	 */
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
	
	/**
	 * Only for healthcare invoices tracking cubicle curtains, with cf_TrackCubicleCurtains and
	 * rt_ScanCurtains on. Each curtain line is readjusted to its transaction plus adjustment
	 * quantity, then the charges are recalculated; otherwise nothing happens.
	 */
	public static void recalculateInvoiceTotals (ZalrafenDB adb2, SystemOptions opt, InvoiceHeaderObject invObj) {
		boolean rollUp = false;
		
		if ((opt.cf_TrackCubicleCurtains) && (opt.rt_ScanCurtains) && (invObj.hh_healthcare) && (invObj.cu_TrackCubicleCurtains)) {
			InvoiceDetailOperations idOps = new InvoiceDetailOperations(adb2);
			InvoiceLineObject[] ilArray = idOps.getCurtainInvoiceLines(invObj.hh_invoice, invObj.hh_date);
			
			for(int i = 0; i < ilArray.length; i++) {
				InvoiceLineObject il = ilArray[i];
				// rollUp stays false for every line, and RecalculateCharges runs once after all
				// lines are adjusted.
				idOps.adjustLine(il, il.hd_trn_qty + ilArray[i].hd_adj_qty, true, rollUp);
			}
			
			RecalculateCharges(adb2, opt, invObj);
		}
	}
	
	/**
	 * Loads the header by exact number and date first.
	 */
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
				// Each qualifying line gets a QTY of transaction plus adjustment quantity and a
				// Filled counter starting at "0".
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
						// Each bundle goes to the first line whose QTY is still above its Filled
						// count, or else to the first line. Lines of 10 and 5 with bundles of 6:
						// the first two go to line one (Filled 6, then 12), the third to line two,
						// and a fourth back to line one.
						for (int i4 = 0; i4 < invoiceList.length; i4++) {
							if (Integer.parseInt(invoiceList[i4].getString("QTY")) > Integer.parseInt(invoiceList[i4].getString("Filled")) && !bundleFound) {
								nextBundle = invoiceList[i4];
								bundleFound = true;
							}
						}
						if (!bundleFound) {
							nextBundle = invoiceList[0];
						}
						
						int filled = Integer.parseInt(bundleList[i3].getString("lb_size"));
						// Filled is tracked only in the in-memory bundles. The only values written
						// are lb_InvoiceNumber and lb_InvoiceDate.
						nextBundle.putString("Filled", ("" + (Integer.parseInt(nextBundle.getString("Filled")) + filled)).trim());
						// Bundles are matched by their trimmed barcode.
						adb.execSQL("UPDATE clbundles SET lb_InvoiceNumber=? , lb_InvoiceDate=?  WHERE TRIM(lb_BundleBC)=? ", new String[] {nextBundle.getString("hd_invoice"), nextBundle.getString("hd_date"), bundleList[i3].getString("lb_BundleBC").trim()});
					}
				}	
			}
		}
	}
	
	/**
	 * Instance form using the stored handle.
	 */
	public boolean invoiceHasBundleSets(String invoice, String invoiceDate) {
		return invoiceHasBundleSets(adb, invoice, invoiceDate);
	}
	
	/**
	 * True when any line of the invoice has a non-blank hd_BundleSetSKU.
	 */
	public static boolean invoiceHasBundleSets(ZalrafenDB adb2, String invoice, String invoiceDate) {
		String sql = "SELECT COUNT(*) FROM rainvhdt WHERE TRIM(hd_invoice)=? AND hd_date=? AND TRIM(hd_BundleSetSKU)<>''"; 
		Cursor cur = adb2.rawQuery(sql, new String[] { invoice.trim(), invoiceDate });
		cur.moveToFirst();
		int cnt = cur.getInt(0);
		cur.deactivate();
		return (cnt > 0);
	}
	
	/**
	 * Instance form using the stored handle.
	 */
	public boolean invoiceHasGarmentVerificationCounts(String invoice, String invoiceDate) {
		return invoiceHasGarmentVerificationCounts(adb, invoice, invoiceDate);
	}
	
	/**
	 * True when any line of the invoice has a positive hd_GarmentVerificationCount.
	 */
	public static boolean invoiceHasGarmentVerificationCounts(ZalrafenDB adb2, String invoice, String invoiceDate) {
		String sql = "SELECT COUNT(*) FROM rainvhdt WHERE TRIM(hd_invoice)=? AND hd_date=? AND hd_GarmentVerificationCount > 0"; 
		Cursor cur = adb2.rawQuery(sql, new String[] { invoice.trim(), invoiceDate });
		cur.moveToFirst();
		int cnt = cur.getInt(0);
		cur.deactivate();
		return (cnt > 0);
	}
	
	/**
	 * Delegates to InvoiceDetailOperations with the same handle.
	 */
	public int getDeliveryUnitId(String invoice, String invoiceDate) {		
		InvoiceDetailOperations idOps = new InvoiceDetailOperations(adb); 
		return idOps.getDeliveryUnitId(invoice, invoiceDate);
	}
}
