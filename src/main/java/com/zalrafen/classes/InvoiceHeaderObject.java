/*
 * Holds one invoice header's settings and amounts as public fields that other code fills in and
 * reads directly. Boolean flags, integer bill types, String values and ZalrafenDecimal amounts are
 * kept side by side, with no validation on assignment. The include methods turn a charge code into
 * the matching flag for IMD or SRC inclusion. The total methods pair each of eight base amounts
 * with its _adj counterpart through ZalrafenDecimal.addValues, so they depend on both fields being
 * non-null when called.
 */
package com.zalrafen.classes;

import java.util.EnumSet;

public class InvoiceHeaderObject {

    /**
     * An EnumSet keeps its DirectSaleTaxOptions members in enum declaration order and rejects null
     * elements; callers must assign a set before iterating or querying it.
     */
    public EnumSet<Enumerations.DirectSaleTaxOptions> hh_DSRateOnOptions;
    public boolean hh_DSTaxOnRepl;
    public boolean hh_InclECinCC;
    public boolean hh_InclEVinCC;
    public boolean hh_InclIMDinCC;
    public boolean hh_InclIMDinEC;
    public boolean hh_InclIMDinEV;
    public boolean hh_InclSRCinCC;
    public boolean hh_InclSRCinEC;
    public boolean hh_InclSRCinEV;
    public boolean hh_WeeklyStopMin;
    public boolean LastDay;
    public boolean OutstandingAdjustment;
    public int hh_cc_BillType;
    public int hh_ec_BillType;
    public int hh_ev_BillType;
    public String hh_cc_desc;
    public String hh_ec_desc;
    public String hh_ev_desc;
    public boolean cu_ASALargeDays;
    public boolean cu_TrackCubicleCurtains;
    public boolean cu_UseReplGroups;
    public boolean hh_HealthSMByCust;
    public boolean hh_InclECinEV;
    public boolean hh_spc_sm;
    public String hh_spStart;
    public boolean cu_ec_once;
    public boolean cu_ec_scale;
    public boolean cu_exc_gst;
    public boolean cu_gsttxbl;
    public boolean cu_no_rs_tax;
    public boolean cu_sm_once;
    public String cu_stopdt;
    public boolean hh_dcgst;
    public boolean hh_dcpst;
    public boolean hh_ecgst;
    public boolean hh_ecpst;
    public boolean hh_evgst;
    public boolean hh_evpst;
    public boolean hh_hcgst;
    public boolean hh_hcpst;
    public String hh_state;
    public boolean hh_healthcare;
    public String hh_stopmintype;
    public boolean hh_taxable;
    public int hh_cuid;
    public String hh_date;
    public String hh_invoice;
    public boolean hh_smpst;
    public boolean hh_smgst;

    /**
     * Leaves booleans false, ints zero, Strings and hh_DSRateOnOptions null. Only the
     * ZalrafenDecimal fields get objects, from their own initializers.
     */
    public InvoiceHeaderObject () {
    }

    /**
     * Picks the IMD flag for the code by exact, case-sensitive comparison. For example, "EV"
     * returns hh_InclIMDinEV, while "ev" or any other unmatched code returns false. A null code
     * throws NullPointerException, because equals is called on it.
     */
    public boolean includeIMDInCharge(String code) {
        boolean include = false;
        if (code.equals("EC"))
            include = hh_InclIMDinEC;
        else if (code.equals("EV"))
            include = hh_InclIMDinEV;
        else if (code.equals("CC"))
            include = hh_InclIMDinCC;
        return include;
    }

    /**
     * Uses the same code-to-flag mapping as includeIMDInCharge but reads the SRC flags. Unmatched
     * codes give false and a null code throws.
     */
    public boolean includeSRCInCharge(String code) {
        boolean include = false;
        if (code.equals("EC"))
            include = hh_InclSRCinEC;
        else if (code.equals("EV"))
            include = hh_InclSRCinEV;
        else if (code.equals("CC"))
            include = hh_InclSRCinCC;
        return include;
    }

    /**
     * Each total passes the base amount and its adjustment to addValues in that order. These
     * fields are public, so setting either one to null before the call is passed straight into
     * addValues.
     */
    public ZalrafenDecimal SMTotal() {
        return ZalrafenDecimal.addValues(hh_sm, hh_sm_adj);
    }
    public ZalrafenDecimal ECTotal() {
        return ZalrafenDecimal.addValues(hh_ec, hh_ec_adj);
    }
    public ZalrafenDecimal EVTotal() {
        return ZalrafenDecimal.addValues(hh_ev, hh_ev_adj);
    }
    public ZalrafenDecimal HCTotal() {
        return ZalrafenDecimal.addValues(hh_hc, hh_hc_adj);
    }
    public ZalrafenDecimal OCTotal() {
        return ZalrafenDecimal.addValues(hh_oc, hh_oc_adj);
    }
    public ZalrafenDecimal DCTotal() {
        return ZalrafenDecimal.addValues(hh_dc, hh_dc_adj);
    }
    public ZalrafenDecimal GSTTotal() {
        return ZalrafenDecimal.addValues(hh_gst, hh_gst_adj);
    }
    public ZalrafenDecimal STTotal() {
        return ZalrafenDecimal.addValues(hh_st, hh_st_adj);
    }

    /**
     * The initializers run before the empty constructor body, so every ZalrafenDecimal field
     * already holds an object once construction finishes. This lets the total methods be called on
     * a fresh header without any prior setup.
     */
    public ZalrafenDecimal hh_stopmin = new ZalrafenDecimal();
    public ZalrafenDecimal hh_sm = new ZalrafenDecimal();
    public ZalrafenDecimal hh_hc = new ZalrafenDecimal();
    public ZalrafenDecimal hh_handlng = new ZalrafenDecimal();
    public ZalrafenDecimal hh_ec = new ZalrafenDecimal();
    public ZalrafenDecimal hh_energy = new ZalrafenDecimal();
    public ZalrafenDecimal hh_ec_chg = new ZalrafenDecimal();
    public ZalrafenDecimal cu_ec_mxam = new ZalrafenDecimal();
    public ZalrafenDecimal hh_ev = new ZalrafenDecimal();
    public ZalrafenDecimal hh_env_pct = new ZalrafenDecimal();
    public ZalrafenDecimal hh_env_chg = new ZalrafenDecimal();
    public ZalrafenDecimal cu_ev_mxam = new ZalrafenDecimal();
    public ZalrafenDecimal hh_dc = new ZalrafenDecimal();
    public ZalrafenDecimal hh_disc = new ZalrafenDecimal();
    public ZalrafenDecimal hh_oc = new ZalrafenDecimal();
    public ZalrafenDecimal hh_other = new ZalrafenDecimal();
    public ZalrafenDecimal cu_cc_mxam = new ZalrafenDecimal();
    public ZalrafenDecimal hh_cstm_chg = new ZalrafenDecimal();
    public ZalrafenDecimal hh_ci_rsrt = new ZalrafenDecimal();
    public ZalrafenDecimal hh_co_rsrt = new ZalrafenDecimal();
    public ZalrafenDecimal hh_st_rsrt = new ZalrafenDecimal();
    /**
     * These two flags sit among the decimal fields and, like every other boolean here, start false
     * until assigned.
     */
    public boolean hh_ocgst;
    public boolean hh_ocpst;
    public ZalrafenDecimal hh_st = new ZalrafenDecimal();
    public ZalrafenDecimal hh_gst = new ZalrafenDecimal();

    public boolean hh_mc_txbl;
    public boolean hh_hsttxbl;
    public boolean hh_nickelRound;
    public ZalrafenDecimal cu_cc_max = new ZalrafenDecimal();

    public ZalrafenDecimal cu_PEPMinRevTarget = new ZalrafenDecimal();
    public ZalrafenDecimal cu_PEPMaxValEnhancement = new ZalrafenDecimal();
    public ZalrafenDecimal hh_WeekStopMinAmt = new ZalrafenDecimal();

    /**
     * The first eight fields below are the adjustments that the total methods add to hh_sm, hh_ec,
     * hh_ev, hh_hc, hh_oc, hh_dc, hh_st and hh_gst. The rest of the block is not read by any
     * method in this class.
     */
    public ZalrafenDecimal hh_sm_adj = new ZalrafenDecimal();
    public ZalrafenDecimal hh_ec_adj = new ZalrafenDecimal();
    public ZalrafenDecimal hh_ev_adj = new ZalrafenDecimal();
    public ZalrafenDecimal hh_hc_adj = new ZalrafenDecimal();
    public ZalrafenDecimal hh_oc_adj = new ZalrafenDecimal();
    public ZalrafenDecimal hh_dc_adj = new ZalrafenDecimal();
    public ZalrafenDecimal hh_st_adj = new ZalrafenDecimal();
    public ZalrafenDecimal hh_gst_adj = new ZalrafenDecimal();
    public ZalrafenDecimal hh_tpp_pct = new ZalrafenDecimal();
    public ZalrafenDecimal hh_tmp_pct = new ZalrafenDecimal();
    public ZalrafenDecimal hh_ci_dsrt = new ZalrafenDecimal();
    public ZalrafenDecimal hh_co_dsrt = new ZalrafenDecimal();
    public ZalrafenDecimal hh_st_dsrt = new ZalrafenDecimal();



}
