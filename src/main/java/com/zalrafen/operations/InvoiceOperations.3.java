package com.zalrafen.operations;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import com.zalrafen.classes.ZalrafenDecimal;
import com.zalrafen.classes.InvoiceHeaderObject;
import com.zalrafen.classes.InvoiceLineObject;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.database.ZalrafenDB;
import java.util.ArrayList;

public class InvoiceOperations {
    public static InvoiceHeaderObject getInvoiceHeader(ZalrafenDB db, String invoice, String date)
    {
        // A fresh header is always returned. When no row matches or the query throws, hh_invoice
        // and hh_date stay unset, and the error is only logged.
        InvoiceHeaderObject tmpItem = new InvoiceHeaderObject();
        Cursor rs = null;
        try{
            String sql = "SELECT cu_stopdt, hh_spStart, hh_state, hh_ec_BillType, hh_ev_BillType, hh_cc_BillType, cu_sm_once, LastDay, hh_spc_sm, cu_ec_scale, cu_ec_once, hh_mc_txbl, hh_taxable, cu_gsttxbl, hh_hsttxbl, hh_ecgst, hh_evgst, hh_ocgst, hh_dcgst, hh_smgst, hh_hcgst, hh_ecpst, hh_evpst, hh_ocpst, hh_dcpst, hh_smpst, hh_hcpst, cu_exc_gst, hh_healthcare, hh_HealthSMByCust, hh_WeeklyStopMin, hh_InclIMDinEC, hh_InclIMDinEV, hh_InclIMDinCC, hh_InclSRCinEC, hh_InclSRCinEV, hh_InclSRCinCC, hh_InclECinEV, hh_InclECinCC, hh_InclEVinCC, hh_stopmin, hh_sm, hh_hc,  hh_handlng, hh_ec, hh_energy, hh_ec_chg, cu_ec_mxam, hh_ev, hh_env_pct, hh_env_chg, cu_ev_mxam, hh_dc, hh_disc, hh_oc, hh_other, cu_cc_mxam, hh_cstm_chg, hh_ci_rsrt, hh_co_rsrt, hh_st_rsrt, hh_st, hh_gst, cu_cc_max, hh_WeekStopMinAmt, hh_sm_adj, hh_ec_adj, hh_ev_adj, hh_hc_adj, hh_oc_adj, hh_dc_adj, hh_st_adj, hh_gst_adj, hh_tpp_pct, hh_tmp_pct, hh_ec_desc, hh_ev_desc, hh_cc_desc, hh_cuid,cu_UseReplGroups, cu_no_rs_tax, hh_DSTaxOnRepl, cu_ASALargeDays, cu_TrackCubicleCurtains, hh_nickelRound, cu_PEPMinRevTarget, cu_PEPMaxValEnhancement, hh_stopmintype, hh_DSRateOnOptions, hh_ci_dsrt, hh_co_dsrt, hh_st_dsrt FROM rainvhhd ";
            // Both key values go through escapeSqlLiteral so embedded quotes stay inside the
            // literals.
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
        return value == null ? null : value.replace("'", "''");
    }

    //Retun a bundle with MiscTotal, SMTotal
    public static Bundle recalculateProgramCharges(ZalrafenDB db, SystemOptions systemOptions, InvoiceHeaderObject header, boolean isPreBill) {
        Bundle retn = new Bundle();
        InvoiceDetailOperations invoiceDetailOperations = new InvoiceDetailOperations(db);
        ZalrafenDecimal amount = new ZalrafenDecimal();
        Integer zero = 0;

        // Pre-bill skips the TPP/TMP percentage lines entirely and only evaluates programs with
        // bill mode 3.
        if (!isPreBill) {
            //recalculate TPP
            if (!header.hh_tpp_pct.isEqualTo(zero)) {
                int line = db.getInt("SELECT hd_line FROM rainvhdt WHERE TRIM(hd_invoice)='" + escapeSqlLiteral(header.hh_invoice.trim()) + "' AND hd_date='" + escapeSqlLiteral(header.hh_date) + "' AND TRIM(hd_sku)='TPP'");
                if (line > 0) {
                    InvoiceLineObject invoiceLine = invoiceDetailOperations.getInvoiceLine(header.hh_invoice, header.hh_date, line);

                    // A line counts as reversed when it has a reason and its transaction plus
                    // adjustment nets to zero. Such a line is left as is.
                    if (!invoiceLine.hd_reason.trim().equals("") && ZalrafenDecimal.addValues(invoiceLine.hd_trn_amt, invoiceLine.hd_adj_amt).equals(zero))
                        ; // We do not modify this TPP as it has been Reversed
                    else {
                        // The base is every employee or one-time line flagged for TPP, leaving out
                        // the finance charge, insurance and late fee SKUs. An empty result reaches
                        // setValue as whatever getString returns for a NULL sum.
                        amount.setValue(db.getString("SELECT SUM(hd_trn_amt+hd_imd_amt+hd_imdaamt+hd_adj_amt) AS Amount FROM rainvhdt WHERE TRIM(hd_invoice)='" + escapeSqlLiteral(header.hh_invoice.trim()) + "' AND hd_date='" + escapeSqlLiteral(header.hh_date) + "' AND (TRIM(hd_empl)<>'' OR hd_OneTime = 1) AND TRIM(hd_sku) NOT IN ('FINCHG','INSPGM','INSURI','LATEFEE') AND hd_tpp=1"));
                        // amount is one shared object. It is reused for TMP below and then passed
                        // to every program evaluation as the running Amount.
                        amount.multiply(header.hh_tpp_pct)
                                .divide(100)
                                .round(2);
                        //the following TPP line (if any) that was NOT reversed
                        if (!amount.isEqualTo(invoiceLine.adjustedAmount())) {
                            // Sets the adjustment so the prebill amount plus adjustment reaches
                            // the target. For example, a qualifying sum of 1250.00 at 3% gives
                            // 37.50; with a prebill amount of 30.00, hd_adj_amt becomes 7.50.
                            invoiceLine.hd_adj_amt.setValue(ZalrafenDecimal.subtractValues(amount, invoiceLine.prebillAmount()));
                            // Cleared so the whole difference to the target is carried in
                            // hd_adj_amt.
                            invoiceLine.hd_imdaamt.setValue(zero);
                            invoiceLine.recalculateSalesTax(systemOptions);
                            invoiceDetailOperations.saveLineChanges(invoiceLine, false, false, false, false);
                        }
                    }
                }
            }
            //recalculate TMP
            if (!header.hh_tmp_pct.isEqualTo(zero)) {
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


        Bundle[] billings = (isPreBill ?
                db.getRecords("SELECT * FROM DPCustomer WHERE dc_cuid=" + header.hh_cuid + " AND dp_BillMode = 3 ORDER BY dp_BillingGroup") :
                db.getRecords("SELECT * FROM DPCustomer WHERE dc_cuid=" + header.hh_cuid + " ORDER BY dp_BillingGroup"));
        // With no programs, the returned Bundle has no MiscTotal or SMTotal keys.
        if(billings.length > 0) {
            ZalrafenDecimal miscTotal = new ZalrafenDecimal(zero);
            ZalrafenDecimal smTotal = new ZalrafenDecimal(zero);
            ArrayList<String> prodGroupNames = null;

            // prodGroupNames stays null unless replacement groups are enabled. When enabled, it
            // holds the distinct non-blank rg_sku values in first-seen order.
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

            for (Bundle billing : billings) {
                if (billing.getString("dw_BillByWearer").toString().equals("1")) {
                    Bundle[] invWearers = GetWearersForProgram(billing.getString("dp_sku"), db, systemOptions, header);
                    for (int j = 0; j < invWearers.length; j++) {
                        // One evaluation per wearer on the invoice for this program's SKU. Each
                        // call gets the totals left by the previous one and hands back the new
                        // ones.
                        Bundle retn2 = EvaulateProgram(billing, db, systemOptions, header, miscTotal, smTotal, 0, prodGroupNames, invoiceDetailOperations, amount, isPreBill, invWearers[j].getString("hd_duid"), invWearers[j].getString("hd_empl"));
                        miscTotal.setValue(retn2.getString("MiscTotal"));
                        smTotal.setValue(retn2.getString("SMTotal"));
                        amount.setValue(retn2.getString("Amount"));
                    }
                }
            }
            // Wearer-billed programs (dw_BillByWearer "1") are all evaluated before the "0"
            // programs. The running MiscTotal, SMTotal and Amount are threaded through every call,
            // so this order decides which totals each later program sees. Rows with any other flag
            // value are skipped by both loops.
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

    private static Bundle EvaulateProgram(Bundle billing, ZalrafenDB db, SystemOptions systemOptions, InvoiceHeaderObject header, ZalrafenDecimal miscTotal, ZalrafenDecimal smTotal, int type, ArrayList<String> prodGroupNames, InvoiceDetailOperations invoiceDetailOperations, ZalrafenDecimal tmpTotal, boolean isPreBill) {
        // Non-wearer evaluation: the wearer id is passed as "0" and the employee as null.
        return EvaulateProgram(billing, db, systemOptions, header, miscTotal, smTotal, type, prodGroupNames, invoiceDetailOperations, tmpTotal, isPreBill, "0", null);
    }

}
