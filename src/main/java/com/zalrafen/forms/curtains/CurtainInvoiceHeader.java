/*
 * Loads the tax-related fields of one invoice header and of one delivery-unit detail row, then
 * derives the rates used for that invoice. The constructor stores the keys and the database and
 * takes the system options from it. It must call populateFields before getTaxRates, because the
 * rates are built from the hh_ values and system flags loaded first. All results are exposed as
 * public fields.
 */
package com.zalrafen.forms.curtains;

import android.database.Cursor;

import com.zalrafen.classes.ZalrafenDecimal;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.database.ZalrafenDB;

public class CurtainInvoiceHeader
{
    public String invoice, date, hh_freq, hh_name, hd_msg, cu_stopdt, du_stopdt, hh_state;
    public int cuid, duid, rdCount, cu_acid;
    public boolean hh_taxable, hh_hsttxbl, cu_gsttxbl, cu_AccountCurtains;
    public ZalrafenDecimal hh_st_rsrt, hh_st_dsrt, hh_ci_rsrt, hh_ci_dsrt, hh_co_rsrt, hh_co_dsrt, RSRate, DSRate, GSTRSRate, GSTDSRate, NYDSRate, CoRSpct, CoDSpct;

    // Private variables to support class processing
    private ZalrafenDB adb;
    private SystemOptions so;

    public CurtainInvoiceHeader(String invoice, String date, int cuid, int duid, ZalrafenDB adb)
    {
        this.invoice = invoice;
        this.date = date;
        this.cuid = cuid;
        this.duid = duid;
        this.adb = adb;
        this.so = adb.getSystemOptions();
        populateFields();
        getTaxRates();
    }

    private void populateFields()
    {
        Cursor c = adb.rawQuery("SELECT hh_taxable, cu_gsttxbl, hh_hsttxbl, hh_freq, rdCount, hh_st_rsrt, hh_st_dsrt, hh_ci_rsrt, hh_ci_dsrt, hh_co_rsrt, hh_co_dsrt, hh_state,cu_acid, cu_AccountCurtains, cu_stopdt, hh_name FROM rainvhhd WHERE hh_invoice=? AND hh_date=?", new String[]{invoice, date});
        // The moveToFirst result is not checked, so a header row for this invoice and date must
        // exist. Flag columns count as true only when they hold exactly 1.
        c.moveToFirst();
        hh_taxable = c.getInt(0) == 1;
        cu_gsttxbl = c.getInt(1) == 1;
        hh_hsttxbl = c.getInt(2) == 1;
        hh_freq = c.getString(3);
        rdCount = c.getInt(4);
        hh_st_rsrt = new ZalrafenDecimal(c.getString(5));
        hh_st_dsrt = new ZalrafenDecimal(c.getString(6));
        hh_ci_rsrt = new ZalrafenDecimal(c.getString(7));
        hh_ci_dsrt = new ZalrafenDecimal(c.getString(8));
        hh_co_rsrt = new ZalrafenDecimal(c.getString(9));
        hh_co_dsrt = new ZalrafenDecimal(c.getString(10));
        hh_state = c.getString(11);
        cu_acid = c.getInt(12);
        cu_AccountCurtains = c.getInt(13) == 1;
        cu_stopdt = c.getString(14);
        hh_name = c.getString(15);
        c.close();

        // The detail row is chosen by invoice, date and this delivery unit, and supplies the
        // unit's stop date and message.
        c = adb.rawQuery("SELECT du_stopdt, hd_msg FROM rainvhdt WHERE hd_invoice=? AND hd_date=? AND hd_duid=?", new String[] {invoice, date, Integer.toString(duid)});
        c.moveToFirst();
        du_stopdt = c.getString(0);
        hd_msg = c.getString(1);
        c.close();
    }

    // Compute tax rates
    private void getTaxRates()
    {
        // Every rate starts at zero, so a non-taxable invoice, or a branch that does not set a
        // rate, leaves it at zero; e.g. an HST invoice keeps both GST rates at zero.
        RSRate = new ZalrafenDecimal(0);
        DSRate = new ZalrafenDecimal(0);
        GSTRSRate = new ZalrafenDecimal(0);
        GSTDSRate = new ZalrafenDecimal(0);
        NYDSRate = new ZalrafenDecimal(0);
        CoRSpct = new ZalrafenDecimal(0);
        CoDSpct = new ZalrafenDecimal(0);

        // Only set rates if the invoice is taxable
        if(hh_taxable)
        {
            if(so.cf_canada)
            {
                // An HST-taxable invoice uses the co rates alone. Otherwise the st rates go to
                // RS and DS, and the ci rates go to GST RS and GST DS.
                if(hh_hsttxbl)
                {
                    // These assignments share the hh_ objects rather than creating new decimals.
                    RSRate = hh_co_rsrt;
                    DSRate = hh_co_dsrt;
                }
                else
                {
                    RSRate = hh_st_rsrt;
                    GSTRSRate = hh_ci_rsrt;
                    DSRate = hh_st_dsrt;
                    GSTDSRate = hh_ci_dsrt;
                }
            }
            else
            {
                // US tax
                RSRate = hh_st_rsrt.add(hh_ci_rsrt).add(hh_co_rsrt);
                // US rates sum the three components, e.g. st 4.00, ci 2.50 and co 1.00 give 7.50.
                DSRate = hh_st_dsrt.add(hh_ci_dsrt).add(hh_co_dsrt);
                // The NY delivery rate takes only the ci and co parts, and only when both system
                // flags are on and the trimmed state is exactly NY.
                if(so.onARA20 && so.cf_NYTax && hh_state.trim().equals("NY"))
                    NYDSRate = hh_ci_dsrt.add(hh_co_dsrt);
                // Company percentages are set only in the US branch; in Canada they stay zero.
                CoRSpct = hh_co_rsrt;
                CoDSpct = hh_co_dsrt;
            }
        }
    }
}
