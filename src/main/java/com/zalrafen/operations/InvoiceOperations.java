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

import java.text.SimpleDateFormat;

/**
 * Header rows in rainvhhd and detail rows in rainvhdt are matched on the trimmed invoice number
 * plus the invoice date.
 */
public class InvoiceOperations {

    private ZalrafenDB adb;

    private final static String selectRainvhhd =
            "cu_stopdt, hh_spStart, hh_state, hh_ec_BillType, hh_ev_BillType, hh_cc_BillType, cu_sm_once, LastDay, hh_spc_sm, cu_ec_scale, cu_ec_once, hh_mc_txbl, hh_taxable, cu_gsttxbl, hh_hsttxbl, " +
            "hh_ecgst, hh_evgst, hh_ocgst, hh_dcgst, hh_smgst, hh_hcgst, hh_ecpst, hh_evpst, hh_ocpst, hh_dcpst, hh_smpst, hh_hcpst, cu_exc_gst, hh_healthcare, hh_HealthSMByCust, hh_WeeklyStopMin, " +
            "hh_InclIMDinEC, hh_InclIMDinEV, hh_InclIMDinCC, hh_InclSRCinEC, hh_InclSRCinEV, hh_InclSRCinCC, hh_InclECinEV, hh_InclECinCC, hh_InclEVinCC, " +
            "hh_stopmin, hh_sm, hh_hc, "
            + " hh_handlng, hh_ec, hh_energy, hh_ec_chg, cu_ec_mxam, hh_ev, hh_env_pct, hh_env_chg, cu_ev_mxam, hh_dc, hh_disc, hh_oc, hh_other, cu_cc_mxam, hh_cstm_chg, hh_ci_rsrt, hh_co_rsrt, hh_st_rsrt, hh_st, hh_gst, "
            + "cu_cc_max, hh_WeekStopMinAmt, hh_sm_adj, hh_ec_adj, hh_ev_adj, hh_hc_adj, hh_oc_adj, hh_dc_adj, hh_st_adj, hh_gst_adj, hh_tpp_pct, hh_tmp_pct, hh_ec_desc, hh_ev_desc, hh_cc_desc, hh_cuid," +
            "cu_UseReplGroups, cu_no_rs_tax, hh_DSTaxOnRepl, cu_ASALargeDays, cu_TrackCubicleCurtains, " +
            "hh_nickelRound, cu_PEPMinRevTarget, cu_PEPMaxValEnhancement, hh_stopmintype, hh_DSRateOnOptions, hh_ci_dsrt, hh_co_dsrt, hh_st_dsrt";

    public InvoiceOperations(ZalrafenDB mydb) {
        adb = mydb;
    }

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
        // COUNT(*) always returns one row. Any exception is swallowed and reads as no invoices.
        String myQuery = "SELECT Count(*) FROM rainvhhd;";
        Cursor headers = null;
        boolean returnVal = false;
        try {
            headers = myDB.rawQuery(myQuery, new String[0]);
            if (headers.getCount() > 0) {
                headers.moveToFirst();
                if (headers.getInt(0) > 0) {
                    returnVal = true;
                }
            }
        } catch (Exception e) {

        }
        if (headers != null) {
            headers.deactivate();
        }

        return returnVal;
    }

    /**
     * Status 0 counts as unsettled. Statuses 2 (credit) and 3 (redate) set in this class do not
     * count. A failed query is swallowed and reports settled.
     */
    public static boolean invoicesSettled(ZalrafenDB myDB) {
        String myQuery = "SELECT COUNT(*) FROM rainvhhd WHERE hh_status=0;";
        Cursor headers = null;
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
            // True means no exception was thrown, not that a row changed. The update result is not
            // checked.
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
        try {
            adb.open();
            // sig must not be null. A null sig throws and the method returns false. The routine is
            // shared with acceptInvoice, which passes false and no reason or new date.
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
    public boolean creditInvoiceWithSignature(SystemOptions myOptions, String invoiceNumber, InvoiceSignature sig, String reason, double sm, double st, double gst, double origSM, double origST, double origGST, String origInvoiceDate, boolean credit_lines_finch_only_tf, boolean partial_credit_bln, boolean rt_processASASrtList) {
        try {
            adb.open();
            //update rainvhhd's status and signature
            String timestamp = (sig.timestamp == null ? Helper.getDateTime() : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(sig.timestamp));
            // This stores an empty string instead of null for the initials bound below.
            if (sig.initials == null) sig.initials = "";
            if (partial_credit_bln) {
                //retrieve the appropriate FULL invoice amount to calculate the credited amount
                Cursor temp = adb.rawQuery("SELECT hh_invoice FROM rainvhhd WHERE TRIM(hh_invoice)=? AND hh_date=?", new String[]{invoiceNumber, origInvoiceDate});
                temp.moveToFirst();
                String origInvNum = temp.getString(0);
                temp.close();
                InvoiceHeaderObject _ivh = this.getInvoiceHeader(origInvNum, origInvoiceDate);
                boolean applyStRule = true;
                // For this customer in NY, sales tax is recomputed only when at least one detail
                // line still carries net sales tax (hd_st plus hd_st_adj not zero).
                if (myOptions.cust == Enumerations.CustList.Doritex) {
                    if (_ivh.hh_state.trim().equals("NY")) {
                        applyStRule = false;
                        if (adb.getInt("SELECT Count(*) AS Counter FROM rainvhdt WHERE hd_invoice='" + _ivh.hh_invoice + "' AND hd_date='" + _ivh.hh_date + "' AND (hd_st+hd_st_adj) <> 0;") != 0) {
                            applyStRule = true;
                        }
                    }
                }

                // A partial credit negates half of each charge but the full stop minimum, so hh_ec
                // 10.00 gives ec -5.00 while hh_sm 8.00 gives sm1 -8.00.
                ZalrafenDecimal ec = ZalrafenDecimal.subtractValues(0, (ZalrafenDecimal.divideValues(_ivh.hh_ec, 2))); // for credit, need to make these -ve values
                ZalrafenDecimal ev = ZalrafenDecimal.subtractValues(0, (ZalrafenDecimal.divideValues(_ivh.hh_ev, 2)));
                ZalrafenDecimal oc = ZalrafenDecimal.subtractValues(0, (ZalrafenDecimal.divideValues(_ivh.hh_oc, 2)));
                ZalrafenDecimal dc = ZalrafenDecimal.subtractValues(0, (ZalrafenDecimal.divideValues(_ivh.hh_dc, 2)));
                ZalrafenDecimal sm1 = ZalrafenDecimal.subtractValues(0, (_ivh.hh_sm));
                ZalrafenDecimal hc = ZalrafenDecimal.subtractValues(0, (ZalrafenDecimal.divideValues(_ivh.hh_hc, 2)));
                // In this path the computed GST and ST values are stored directly as the
                // adjustments, with no current total subtracted.
                ZalrafenDecimal new_gst_adj = calculateGST(myOptions, _ivh, ec, ev, oc, dc, sm1, hc);
                ZalrafenDecimal new_st_adj = calculateST(myOptions, _ivh, ec, ev, oc, dc, sm1, hc, new_gst_adj, applyStRule);

                // Charge adjustments are rounded to two places and tax adjustments to four.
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
            // The signature is written in its own update after either branch, keyed on the same
            // trimmed invoice and original date.
            ContentValues values = new ContentValues();
            values.put("hh_signature", sig.signature);
            adb.update("rainvhhd", values, "trim(hh_invoice)=? AND hh_date=?", new String[]{invoiceNumber.trim(), origInvoiceDate});

        } catch (Exception e) {
            Log.v("InvoiceOperations.java", "Error saving credited invoice to database: " + e.getMessage());
            return false;
        }
        // Header fields that failed to save return false before the lines are touched. The
        // resulting total is sm plus st plus gst, with no cash credited and no check number.
        return updateDetailLinesAfterCredit(myOptions, "", invoiceNumber, origInvoiceDate, sm + st + gst, 0, reason, credit_lines_finch_only_tf, partial_credit_bln, rt_processASASrtList);
    }

    /*
     * Saves a credited invoice to the rainvhhd table, setting up the invoice to be transmitted.
     */
    public boolean creditInvoiceWithoutSignature(SystemOptions myOptions, String invoiceNumber, double sm, double st, double gst, double origSM, double origST, double origGST, String origInvoiceDate, String reason, boolean credit_lines_finch_only_tf, boolean partial_credit_bln, boolean rt_processASASrtList) {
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

                // Same halving as the signed path, but it starts from the header totals, and the
                // tax adjustments are the computed tax minus the current GST and ST totals, so the
                // ST calculation receives that difference.
                ZalrafenDecimal ec = ZalrafenDecimal.subtractValues(0, (ZalrafenDecimal.divideValues(_ivh.ECTotal(), 2))); // for credit, need to make these -ve values
                ZalrafenDecimal ev = ZalrafenDecimal.subtractValues(0, (ZalrafenDecimal.divideValues(_ivh.EVTotal(), 2)));
                ZalrafenDecimal oc = ZalrafenDecimal.subtractValues(0, (ZalrafenDecimal.divideValues(_ivh.OCTotal(), 2)));
                ZalrafenDecimal dc = ZalrafenDecimal.subtractValues(0, (ZalrafenDecimal.divideValues(_ivh.DCTotal(), 2)));
                ZalrafenDecimal sm1 = ZalrafenDecimal.subtractValues(0, _ivh.SMTotal());
                ZalrafenDecimal hc = ZalrafenDecimal.subtractValues(0, (ZalrafenDecimal.divideValues(_ivh.HCTotal(), 2)));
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
        } catch (Exception e) {
            Log.v("InvoiceOperations.java", "Error saving credited invoice to database: " + e.getMessage());
            return false;
        }
        if (!updateDetailLinesAfterCredit(myOptions, "", invoiceNumber, origInvoiceDate, sm + st + gst, 0, reason, credit_lines_finch_only_tf, partial_credit_bln, rt_processASASrtList)) {
            String myQuery = "SELECT hh_cuid, hh_stoptime FROM rainvhhd WHERE TRIM(hh_invoice)=? AND hh_date=?";
            Cursor inv = null;
            try {
                inv = adb.rawQuery(myQuery, new String[]{invoiceNumber.trim(), origInvoiceDate});
            } catch (Exception e) {
                Log.v("InvoiceOperations.java", "Error retrieving invoice info" + e.getMessage());
                return false;
            }
            // If the header row is missing, the method returns false without setting an end time.
            if (inv.getCount() > 0) {
                inv.moveToFirst();
                int customerID = inv.getInt(0);
                String stopTime = inv.getString(1);

                this.setEndTime(invoiceNumber, origInvoiceDate, myOptions, stopTime);
                this.checkForOtherUnsettledInvoices(invoiceNumber, customerID, myOptions);
                return true;
            }
        }
        return false;
    }

    private boolean updateDetailLinesAfterCredit(SystemOptions myOptions, String strINV_check, String invoiceNumber, String origInvoiceDate, double resTotal, double credited, String reason, boolean credit_lines_finch_only_tf, boolean partial_credit_bln, boolean rt_processASASrtList) {
        boolean rt_usePT17Reason = myOptions.rt_usePT17Reason;
        String rt_pt17Reason = myOptions.rt_pt17Reason;
        boolean rt_smNofin = myOptions.rt_smNofin;

        // Only a zero total records the check number and cash, and the comparison is an exact
        // double equality.
        if (resTotal == 0) {
            adb.execSQL("UPDATE rainvhhd SET checkNumber=?, cashCollected=? WHERE trim(hh_invoice)=? AND hh_date=?", new String[]{Helper.aq(strINV_check), Double.toString(credited), invoiceNumber.trim(), origInvoiceDate});
        }
        // A partial credit writes negated half quantities and amounts on each line and swaps SI
        // and SD codes. ANC, URI, URS, LRC and DRC lines are never touched, SRR, SRC, ARC and ARR
        // lines are skipped when the code is RC, and LRR and DRR lines are only adjusted when the
        // code is RS. SQLite divides integers by truncating, so a stored quantity of 5 gives -2,
        // not -2.5.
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
                            + " WHERE trim(hd_invoice)=?"
                            + " AND hd_date=?"
                            + " AND TRIM(hd_type) NOT IN ('ANC', 'URI', 'URS', 'LRC', 'DRC')"
                            + " AND (TRIM(hd_type) NOT IN ('SRR', 'SRC', 'ARC', 'ARR') OR TRIM(hd_trn_cd)<>'RC')"
                            + " AND (TRIM(hd_type) NOT IN ('LRR', 'DRR') OR TRIM(hd_trn_cd)='RS')",
                    new String[]{reason, invoiceNumber.trim(), origInvoiceDate});
        } else {
            // A full credit negates every line in full, with no type or code exclusions.
            adb.execSQL("UPDATE rainvhdt"
                            + " SET hd_reason=?, "
                            + " hd_adj_qty= (-1 * hd_trn_qty), "
                            + " hd_imdaqty= (-1 * hd_imd_qty), "
                            + " hd_adj_cd= CASE WHEN trim(hd_trn_cd) = 'SI' THEN 'SD' WHEN trim(hd_trn_cd) = 'SD' THEN 'SI' ELSE hd_trn_cd END, "
                            + " hd_adj_amt= (-1*hd_trn_amt), "
                            + " hd_imdaamt= (-1*hd_imd_amt), "
                            + " hd_st_adj= (-1*hd_st), "
                            + " hd_gst_adj = (-1*hd_gst)"
                            + " WHERE trim(hd_invoice)=?"
                            + " AND hd_date=?",
                    new String[]{reason, invoiceNumber.trim(), origInvoiceDate});
        }
        // FINCH lines keep no adjustment amounts
        if (rt_smNofin || credit_lines_finch_only_tf) {
            String myQuery =
                    " UPDATE rainvhdt "
                            + " SET hd_adj_amt=0,hd_imdaamt=0,hd_st_adj=0,hd_gst_adj=0 "
                            + " WHERE TRIM(hd_invoice)=?"
                            + " AND hd_date=?"
                            + " AND hd_sku like '%FINCH%'";
            // This and the later statements bind invoiceNumber untrimmed against a trimmed column,
            // so they only match when the caller passes it already trimmed.
            adb.execSQL(myQuery, new String[]{invoiceNumber, origInvoiceDate});
        }
        // Fill empty reasons on type 17 lines with the configured reason
        if (rt_usePT17Reason) {
            // Lines whose reason is NULL are left alone, because LENGTH of NULL is NULL and fails
            // the test.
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
        // These sums cover every line of the invoice, including the types excluded from a partial
        // credit. An aggregate always returns one row, so with no lines the sums come back NULL
        // and the "0" defaults are not used.
        String myQuery = " SELECT SUM(hd_adj_amt+hd_imdaamt) AS adj, "
                + " SUM(hd_st_adj) as hd_st_adj, "
                + " SUM(hd_gst_adj) AS hd_gst_adj "
                + " FROM rainvhdt "
                + " WHERE TRIM(hd_invoice)=?"
                + " AND hd_date=?";
        Cursor sum = adb.rawQuery(myQuery, new String[]{invoiceNumber, origInvoiceDate});
        String sa = "0", ssta = "0", sgsta = "0";
        if (sum.moveToFirst()) {
            sa = sum.getString(0);
            ssta = sum.getString(1);
            sgsta = sum.getString(2);
        }
        sum.deactivate();
        // Header line totals are written from the sums just read, after the FINCH and reason
        // updates, so they reflect the zeroed amounts.
        myQuery = " UPDATE rainvhhd "
                + " SET hh_dtl_adj=?, hh_st_adj_lines=?, hh_gst_adj_lines=? "
                + " WHERE TRIM(hh_invoice)=?"
                + " AND hh_date=?";
        adb.execSQL(myQuery, new String[]{sa, ssta, sgsta, invoiceNumber, origInvoiceDate});

        // The program recalculation runs last so it sees the updated header and line adjustments.
        if (rt_processASASrtList) {
            this.recalculateSMDesignerProgram(myOptions, invoiceNumber, origInvoiceDate);
        }
        return true;
    }

    public void recalculateSMDesignerProgram(SystemOptions myOptions, String invoiceNumber, String origInvoiceDate) {
        // The header key is padded to 10 characters so it compares equal to the stored invoice
        // number.
        InvoiceHeaderObject _ivh = getInvoiceHeader(adb, Helper.padRight(invoiceNumber, 10), origInvoiceDate); //make sure it's padded to 10 characters for comparison purposes
        recalculateProgramCharges(adb, myOptions, _ivh, true);
    }

    /*
     * Always returns an empty string.
     */
    public String acceptInvoice(String invoiceNumber, String invoiceDate, InvoiceSignature signature, double cashCollected, String checkNumber, String activeFinchSetupOnly_SM_csv_tf, String strINV_check) {
        // The signature may be null here, unlike the redate and credit paths, which dereference
        // it.
        this.finishAcceptOrRedate(invoiceNumber, invoiceDate, signature, (signature == null || signature.timestamp == null ? Helper.getDateTime() : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(signature.timestamp)), cashCollected, checkNumber, false, null, null, false, activeFinchSetupOnly_SM_csv_tf, strINV_check);
        return ""; //no error
    }

}
