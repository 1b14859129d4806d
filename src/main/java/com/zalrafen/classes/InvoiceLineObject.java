/*
 * Holds one invoice line as public mutable fields and derives from them the money, tax and display
 * values read elsewhere. The amount methods sum the trn, imd and adj amount fields. The rate
 * methods pick tax percentages from the line's rate fields by country, HST flag and transaction
 * code. getSalesTax combines these rates into sales tax and GST, and recalculateSalesTax turns
 * that result into differences against the stored tax. The label and quantity methods vary by
 * customer list, and the bundle-set methods classify a line by comparing its bundle SKU with its
 * own SKU and total the direct children in BundleSetChildren.
 */
package com.zalrafen.classes;

import com.zalrafen.operations.Helper;

import java.util.EnumSet;

public class InvoiceLineObject {
    public int ASAChange1;
    public int ASAChange2;
    public int ASAChange3;
    public int ASAChange4;
    public int ASAChange5;
    public String ASAChangeDt1;
    public String ASAChangeDt2;
    public String ASAChangeDt3;
    public String ASAChangeDt4;
    public String ASAChangeDt5;
    public ZalrafenDecimal BundleSetAdjAmt;
    public ZalrafenDecimal BundleSetIMDAdjAmt;
    public ZalrafenDecimal BundleSetMinimum;
    public boolean DeliverPieces;
    public boolean Discontinued;
    public boolean IsDesignerProg;
    public boolean LargeDelivery;
    public int LastASADefault1;
    public int LastASADefault2;
    public int LastTarget;
    public boolean NewLine;
    public boolean cu_ASALargeDays;
    public boolean cu_NoMobileAdj;
    public boolean cu_RecalcSRCOnHH;
    public boolean cu_TrackCubicleCurtains;
    public boolean cu_exc_gst;
    public boolean cu_gsttxbl;
    /**
     * Read by getSalesTax and isTaxable only when the transaction code is RC (checks Loss) or AL
     * (checks Abuse). The constructor leaves it null, so it must be assigned before such a call.
     */
    public EnumSet<Enumerations.ItemTaxOptions> cu_itemTaxableOptions;
    public boolean cu_no_rs_tax;
    public boolean cu_positiveAdjOnly;
    public boolean cu_pt17_rec;
    public boolean delEntered;
    public int ei_SafetyStock;
    public int ei_del1;
    public int ei_del2;
    public int ei_del3;
    public int ei_del4;
    public int ei_del5;
    public int ei_del6;
    public boolean ei_exclse;
    public boolean ei_fri;
    public boolean ei_handpicked;
    public String ei_holdout;
    public String ei_makeup;
    public boolean ei_mon;
    public String ei_notes;
    public boolean ei_pt17LRC;
    public String ei_pt17_type;
    public int ei_ras_qty;
    public boolean ei_sat;
    public int ei_stockInUse;
    public boolean ei_sun;
    public boolean ei_thu;
    public boolean ei_tue;
    public boolean ei_wed;
    public boolean hd_AllowPT17Credit;
    public int hd_BundlePieces;
    public String hd_BundleSetSKU;
    public int hd_ItemID;
    public boolean hd_MinimumOnInv;
    public boolean hd_OneTime;
    public int hd_PT17piecesSrv;
    public int hd_Requested;
    public int hd_SeaNotificationQty;
    public int hd_SeaNotificationType;
    public boolean hd_WasCredited;
    public int hd_act_inv;
    public String hd_adj_cd;
    public int hd_adj_qty;
    public int hd_adj_qtyorig;
    public boolean hd_amortized;
    public int hd_auto_ct;
    public String hd_date;
    public int hd_def_qty;
    public int hd_del_qty;
    public String hd_desc;
    public boolean hd_ds;
    public String hd_due;
    public int hd_duid;
    public String hd_empl;
    public boolean hd_exchangeCart;
    public String hd_firstn;
    public String hd_freq;
    public int hd_fri_qty;
    public boolean hd_garment;
    public String hd_gartype;
    public boolean hd_gsttxbl;
    public String hd_id;
    public int hd_imd_qty;
    public int hd_imdaqty;
    public int hd_inv_adj;
    public String hd_invadjdte;
    public String hd_invadjtc;
    public int hd_inventory;
    public String hd_invoice;
    public boolean hd_last_day;
    public String hd_lastn;
    public int hd_line;
    public String hd_locker;
    public int hd_min_pcs;
    public int hd_mon_qty;
    public String hd_msg;
    public int hd_next_delqty;
    public boolean hd_noDel;
    public int hd_overIssue;
    public String hd_pr_freq;
    public int hd_pr_type;
    public int hd_ras_qty;
    public String hd_reason;
    public int hd_sat_qty;
    public int hd_sbqty;
    public int hd_sbqty2;
    public int hd_sc;
    public int hd_shelfCnt;
    public String hd_size_a;
    public String hd_size_b;
    public String hd_sku;
    public int hd_soilCap;
    public String hd_soilPull;
    public int hd_special;
    public int hd_sun_qty;
    public boolean hd_taxable;
    public int hd_thu_qty;
    public boolean hd_tmp;
    public boolean hd_tpp;
    public String hd_trn_cd;
    public int hd_trn_qty;
    public int hd_tue_qty;
    public String hd_type;
    public int hd_wed_qty;
    public int hd_wtd_pcs;
    public int hh_BundleSetRevenue;
    /**
     * Read by getSalesTax when the adjustment code is UR, AL or RC, or when the SKU ends in "+",
     * to switch the sales tax to the direct-sale rate. It is null until assigned.
     */
    public EnumSet<Enumerations.DirectSaleTaxOptions> hh_DSRateOnOptions;
    public boolean hh_DSTaxOnRepl;
    public int hh_cuid;
    public boolean hh_healthcare;
    public boolean hh_hsttxbl;
    public String hh_name;
    public String hh_origdt;
    public boolean hh_prt_lk;
    public boolean hh_redate;
    public String hh_state;
    public boolean hh_taxable;
    public boolean itemChanged;
    public boolean mc_mobileRed;
    public boolean sg_ChippedLinen;
    public boolean sg_RecalcSRCPositiveOnly;
    public boolean sg_garment;
    public int sg_volcls;
    public boolean su_AllowInvAdj;
    public boolean su_NoMobileAdj;
    public boolean su_RequireSoilOnAccept;
    public boolean su_highlightChanges;
    public String su_supergr;
    public String tax_code;
    public boolean vc_matlist;
    /**
     * The *_rsrt fields feed RSRate and GSTRSRate, and the *_dsrt fields feed DSRate, GSTDSRate
     * and NYDSRate. Outside Canada the three of a kind are summed. In Canada co is returned for
     * HST lines, st for PST and ci as GST.
     */
    public ZalrafenDecimal hh_co_rsrt;
    public ZalrafenDecimal hh_co_dsrt;
    public ZalrafenDecimal hh_st_rsrt;
    public ZalrafenDecimal hh_st_dsrt;
    public ZalrafenDecimal hh_ci_rsrt;
    public ZalrafenDecimal hh_ci_dsrt;
    /**
     * Percentage that getSalesTax removes from the taxable base, only for the Allen customer list:
     * 10 turns an amount of 100 into 90.
     */
    public ZalrafenDecimal hh_disc;
    /**
     * These four amounts make up the line's money: prebillAmount adds trn and imd, adjustedAmount
     * adds adj and imdaamt, and totalAmount adds all four.
     */
    public ZalrafenDecimal hd_trn_amt;
    public ZalrafenDecimal hd_adj_amt;
    public ZalrafenDecimal hd_imd_amt;
    public ZalrafenDecimal hd_imdaamt;
    public ZalrafenDecimal hd_unit_pr;
    /**
     * hd_st and hd_gst hold the stored sales tax and GST. recalculateSalesTax writes the
     * difference between a fresh calculation and these values into hd_st_adj and hd_gst_adj.
     */
    public ZalrafenDecimal hd_st;
    public ZalrafenDecimal hd_st_adj;
    public ZalrafenDecimal hd_gst;
    public ZalrafenDecimal hd_gst_adj;
    public ZalrafenDecimal hd_min_pct;
    public ZalrafenDecimal hd_min_chg;
    public ZalrafenDecimal hd_adj_amtorig;
    public ZalrafenDecimal ei_flat_rt;
    public ZalrafenDecimal ei_pu_pct;
    public ZalrafenDecimal hd_pu_pct;
    public ZalrafenDecimal hd_src_pct;
    public ZalrafenDecimal hd_NoShortageCost;
    public ZalrafenDecimal BundleSetDisplayOrder;
    /**
     * Direct child lines of a bundle set. The bundle totals and IsBundleSetChipped walk only this
     * level, never grandchildren, and the empty array set by the constructor makes those loops
     * return the parent's own value.
     */
    public InvoiceLineObject[] BundleSetChildren;
    public ZalrafenDecimal LRC;
    public ZalrafenDecimal BRC;

    /**
     * Sets every ZalrafenDecimal field to zero except BundleSetAdjAmt, BundleSetIMDAdjAmt and
     * BundleSetMinimum, which stay null. All Strings and EnumSets stay null, so the size, label,
     * SKU, bundle and tax methods that trim or query them need those fields assigned first.
     */
    public InvoiceLineObject() {
        this.hh_co_rsrt = new ZalrafenDecimal(0);
        this.hh_co_dsrt = new ZalrafenDecimal(0);
        this.hh_st_rsrt = new ZalrafenDecimal(0);
        this.hh_st_dsrt = new ZalrafenDecimal(0);
        this.hh_ci_rsrt = new ZalrafenDecimal(0);
        this.hh_ci_dsrt = new ZalrafenDecimal(0);
        this.hh_disc = new ZalrafenDecimal(0);
        this.hd_trn_amt = new ZalrafenDecimal(0);
        this.hd_adj_amt = new ZalrafenDecimal(0);
        this.hd_imd_amt = new ZalrafenDecimal(0);
        this.hd_imdaamt = new ZalrafenDecimal(0);
        this.hd_unit_pr = new ZalrafenDecimal(0);
        this.hd_st = new ZalrafenDecimal(0);
        this.hd_st_adj = new ZalrafenDecimal(0);
        this.hd_gst = new ZalrafenDecimal(0);
        this.hd_gst_adj = new ZalrafenDecimal(0);
        this.hd_min_pct = new ZalrafenDecimal(0);
        this.hd_min_chg = new ZalrafenDecimal(0);
        this.hd_adj_amtorig = new ZalrafenDecimal(0);
        this.ei_flat_rt = new ZalrafenDecimal(0);
        this.ei_pu_pct = new ZalrafenDecimal(0);
        this.hd_pu_pct = new ZalrafenDecimal(0);
        this.hd_src_pct = new ZalrafenDecimal(0);
        this.hd_NoShortageCost = new ZalrafenDecimal(0);
        this.BundleSetDisplayOrder = new ZalrafenDecimal(0);
        this.BundleSetChildren = new InvoiceLineObject[0];
        this.LRC = new ZalrafenDecimal(0);
        this.BRC = new ZalrafenDecimal(0);
    }

    /* returns both size parts joined by a space */
    public String formattedSize() {
        // Trims each part before joining and trims the result, so sizes "M" and "" give "M" rather
        // than "M ".
        return (this.hd_size_a.trim() + " " + this.hd_size_b.trim()).trim();
    }

    public boolean isPoundageLine() {
        // A line counts as poundage only under a healthcare header and only when its trimmed SKU
        // is exactly LBS or LBS+.
        return this.hh_healthcare && (this.hd_sku.trim().equals("LBS") || this.hd_sku.trim().equals("LBS+"));
    }

    /* returns invoice item's value prior to adjustment */
    public ZalrafenDecimal prebillAmount() {
        // Sums first and then rounds to 2 places; trn 12.50 and imd 3.25 give 15.75.
        return ZalrafenDecimal.addValues(this.hd_trn_amt, this.hd_imd_amt).round(2);
    }

    /* returns invoice item's adjusted value */
    public ZalrafenDecimal adjustedAmount() {
        return ZalrafenDecimal.addValues(this.hd_adj_amt, this.hd_imdaamt).round(2);
    }

    /* returns invoice item's total post adjustment */
    public ZalrafenDecimal totalAmount() {
        // Equals prebillAmount plus adjustedAmount before rounding: 12.50 + 3.25 - 2.00 + 0.50
        // gives 14.25. recalculateSalesTax taxes this whole figure.
        return ZalrafenDecimal.addValues(this.hd_trn_amt, this.hd_imd_amt, this.hd_adj_amt, this.hd_imdaamt).round(2);
    }

    /* when passed <cf_Canada> as true, takes the RS tax amount */
    public ZalrafenDecimal RSRate(boolean cf_Canada) {
        // A non-taxable header gives 0. In Canada a single field is returned (co for HST, st for
        // PST). Elsewhere state, city and county are summed and rounded to 4 places, so 6.0 + 1.5
        // + 0.875 gives 8.375.
        if (this.hh_taxable) {
            if (cf_Canada) {
                if (this.hh_hsttxbl) {
                    // HST
                    return new ZalrafenDecimal(this.hh_co_rsrt);
                } else {
                    // PST
                    return new ZalrafenDecimal(this.hh_st_rsrt);
                }
            } else {
                // Sum state, county, and city tax for standard invoice items.
                return ZalrafenDecimal.addValues(this.hh_st_rsrt, this.hh_ci_rsrt, this.hh_co_rsrt).round(4);
            }
        } else {
            // return 0 if item is not taxable
            return new ZalrafenDecimal(0.0);
        }
    }

    /**
     * Same selection as RSRate, over the direct-sale fields. getSalesTax uses it for DS lines, for
     * lines flagged hd_ds and in its override cases.
     */
    public ZalrafenDecimal DSRate(boolean cf_Canada) {
        if (this.hh_taxable) {
            if (cf_Canada) {
                if (this.hh_hsttxbl) {
                    // HST
                    return new ZalrafenDecimal(this.hh_co_dsrt);
                } else {
                    // PST
                    return new ZalrafenDecimal(this.hh_st_dsrt);
                }
            } else {
                // Sum state, county, and city tax for standard invoice items.
                return ZalrafenDecimal.addValues(this.hh_st_dsrt, this.hh_ci_dsrt, this.hh_co_dsrt).round(4);
            }
        } else {
            // return 0 if item is not taxable
            return new ZalrafenDecimal(0.0);
        }
    }

    /**
     * When the NY option is on and the trimmed state is NY, sums only the city and county
     * direct-sale rates and drops the state share, so 6.0 + 1.5 + 0.875 gives 2.375. Any other
     * case returns 0.
     */
    public ZalrafenDecimal NYDSRate(SystemOptions options) {
        if (this.hh_taxable) {
            if (options.cf_NYTax && this.hh_state.trim().equals("NY")) {
                // Sum county and city tax
                return ZalrafenDecimal.addValues(this.hh_ci_dsrt, this.hh_co_dsrt).round(4);
            } else {
                // return 0 if NY tax does not apply
                return new ZalrafenDecimal();
            }
        } else {
            // return 0 if item is not taxable
            return new ZalrafenDecimal();
        }
    }

    /**
     * Returns the city rental field as GST only for a taxable Canadian line without HST. Every
     * other combination falls through to 0, so this rate is 0 outside Canada.
     */
    public ZalrafenDecimal GSTRSRate(boolean cf_Canada) {
        if (this.hh_taxable) {
            if (cf_Canada) {
                if (!this.hh_hsttxbl) {
                    // GST
                    return new ZalrafenDecimal(this.hh_ci_rsrt);
                }
            }
        }
        return new ZalrafenDecimal(0.0);
    }

    /**
     * Direct-sale counterpart of GSTRSRate, reading the city direct-sale field under the same
     * three conditions.
     */
    public ZalrafenDecimal GSTDSRate(boolean cf_Canada) {
        if (this.hh_taxable) {
            if (cf_Canada) {
                if (!this.hh_hsttxbl) {
                    // GST
                    return new ZalrafenDecimal(this.hh_ci_dsrt);
                }
            }
        }
        return new ZalrafenDecimal(0.0);
    }

    /**
     * The prefix is the locker when hh_prt_lk is set, otherwise the employee number with "0"
     * blanked. Hughes gets only the prefix plus a space. Other lists append the trimmed first and
     * last names, so a blank prefix leaves a leading space.
     */
    public String getWearerLabel(Enumerations.CustList list) {
        String label;
        if (!this.hh_prt_lk) {
            label = this.hd_empl.trim();
            if (label.equals("0")) {
                label = "";
            }
        } else {
            label = this.hd_locker.trim();
        }
        if (list == Enumerations.CustList.Hughes) {
            return label + " ";
        }
        return label + " " + this.hd_firstn.trim() + " " + this.hd_lastn.trim();
    }

    /**
     * Only the Hughes list shows an ID, and it is returned untrimmed. Every other list gets an
     * empty string.
     */
    public String getIDLabel(Enumerations.CustList list) {
        if (list == Enumerations.CustList.Hughes) {
            return this.hd_id;
        }
        return "";
    }

    public String getSKULabel(Enumerations.CustList list) {
        String sku = this.hd_sku.trim();
        // Builds the same size text as formattedSize. For IronCity a trimmed SKU of NEW is shown
        // as "IMG" plus the size. Otherwise SKU and size are joined by one space, which leaves a
        // trailing space when the size is blank.
        String size = (this.hd_size_a.trim() + " " + this.hd_size_b.trim()).trim();
        if (list == Enumerations.CustList.IronCity && sku.equals("NEW")) {
            return "IMG " + size;
        }
        return sku + " " + size;
    }

    public int getDisplayQty(Enumerations.CustList list) {
        // for non-credit invoices of this price type the auto count replaces a smaller transaction quantity
        if (list == Enumerations.CustList.UnitedLinen && this.hd_pr_type == 2 && !this.hd_invoice.startsWith("C")
                && this.hd_trn_qty <= this.hd_auto_ct) {
            // With trn 5, auto 8 and adj -1 this returns 7 instead of 4. hd_invoice is read only
            // after the list and price-type tests pass, and it must then be non-null.
            return this.hd_auto_ct + this.hd_adj_qty;
        }
        return this.hd_trn_qty + this.hd_adj_qty;
    }

    public void recalculateSalesTax(SystemOptions options) {
        if (!options.avatax) {
            // Does nothing under the avatax option. Otherwise it taxes the line's full total and
            // stores only the change from hd_st and hd_gst: a fresh ST of 1.20 against a stored
            // 1.00 sets hd_st_adj to 0.20.
            ZalrafenDecimal taxes[] = getSalesTax(this.totalAmount(), this.hd_trn_cd, options);
            this.hd_gst_adj = ZalrafenDecimal.subtractValues(taxes[1], this.hd_gst).round(4);
            this.hd_st_adj = ZalrafenDecimal.subtractValues(taxes[0], this.hd_st).round(4);

            // When the adjustment amounts sum to zero, any tax difference is discarded, so tax
            // adjustments exist only alongside an amount adjustment.
            if (this.adjustedAmount().equals(0)) {
                this.hd_gst_adj.setValue(0);
                this.hd_st_adj.setValue(0);
            }
        }
    }

    /* returns array of ZalrafenDecimal taxes of passed <amount> and <hd_trn_cd> */
    public ZalrafenDecimal[] getSalesTax(ZalrafenDecimal amount, String hd_trn_cd, SystemOptions options) {
        // Index 0 holds sales tax and index 1 holds GST. Both start at zero and are returned as
        // zero under avatax.
        ZalrafenDecimal taxes[] = new ZalrafenDecimal[2];
        taxes[0] = new ZalrafenDecimal();// ST
        taxes[1] = new ZalrafenDecimal();// GST

        ZalrafenDecimal btValue = amount;
        ZalrafenDecimal taxable = amount;

        if (!options.avatax) {
            ZalrafenDecimal zero = new ZalrafenDecimal(0);

            // With hh_disc 10, an amount of 100 becomes 90. Every other list taxes the amount
            // unchanged.
            if (options.cust == Enumerations.CustList.Allen) {
                /* taxable = amount * (1 - hh_disc / 100) */
                btValue = ZalrafenDecimal.multiplyValues(amount,
                        ZalrafenDecimal.subtractValues(1, ZalrafenDecimal.divideValues(this.hh_disc, 100)));
                taxable = btValue;
            } else {
                taxable = btValue;
            }


            // GST is the rate times the base over 100, rounded to 4 places, so 5 on 90 gives 4.5.
            // Because the GST rate methods return 0 outside Canada, taxes[1] stays 0 there.
            if (this.hd_gsttxbl && this.cu_gsttxbl && !this.hh_hsttxbl) {
                /* GST applies when it is taxable and HST is not */
                ZalrafenDecimal ratePrctg = ZalrafenDecimal.multiplyValues((hd_trn_cd.trim().equals("DS")) ? GSTDSRate(options.cf_canada) : GSTRSRate(options.cf_canada), taxable).divide(100).round(4);
                taxes[1].setValue(ratePrctg).round(4);
            }

            // The header must be taxable, and either the item is taxable or the code is RC or AL
            // with the matching option set. Otherwise taxes[0] stays 0. isTaxable repeats this
            // test.
            if (((hd_trn_cd.trim().equals("RC") && this.cu_itemTaxableOptions.contains(Enumerations.ItemTaxOptions.Loss)) ||
                    (hd_trn_cd.trim().equals("AL") && this.cu_itemTaxableOptions.contains(Enumerations.ItemTaxOptions.Abuse)) ||
                    this.hd_taxable) && this.hh_taxable) {
                // Each later step may replace the rate chosen earlier, so the last matching rule
                // wins. The order is: the base DS/RS choice, then Doritex SKUs, then NY garments,
                // then the RS exemption, then the DSRateOn options, then hh_DSTaxOnRepl.
                ZalrafenDecimal ratePercentage;
                // Standard Direct Sales rate
                if (hd_trn_cd.trim().equals("DS") || this.hd_ds)
                    ratePercentage = this.DSRate(options.cf_canada);
                else
                    ratePercentage = this.RSRate(options.cf_canada);

                // For these two Doritex SKUs only the county field is used, in place of the rate
                // method's sum or HST/PST choice.
                if (options.cust == Enumerations.CustList.Doritex)
                    if (this.hd_sku.trim().equals("DSBOOT") || this.hd_sku.trim().equals("DSGARM")) {
                        if (hd_trn_cd.trim().equals("DS") || this.hd_ds) {
                            // Assigns the field object itself, not a new ZalrafenDecimal as the
                            // rate methods return.
                            ratePercentage = this.hh_co_dsrt;
                        } else {
                            ratePercentage = this.hh_co_rsrt;
                        }
                    }

                /* NY tax: garments below 110 use the NY direct sale rate */
                if (options.cf_NYTax && this.hh_state.trim().equals("NY")) {
                    /* direct sale of a garment below 110 uses the NY direct sale rate */
                    if ((hd_trn_cd.trim().equals("DS") || this.hd_ds) &&
                            this.sg_garment && taxable.isLessThan(110)) {
                        // The 110 limit is tested on the possibly discounted amount, before the RS
                        // step below can replace taxable: 109.99 qualifies and 110.00 does not.
                        ratePercentage = this.NYDSRate(options);
                    } else {
                        /* UR, AL and RC lines use the NY rate for garments below 110, else the direct sale rate */
                        if (Helper.InList(hd_trn_cd.trim(), "UR", "AL", "RC")) {
                            if (this.sg_garment && taxable.isLessThan(110)) {
                                ratePercentage = this.NYDSRate(options);
                            } else {
                                // A non-garment, or an amount of 110 or more, on UR, AL or RC
                                // falls back to the full direct-sale rate.
                                ratePercentage = this.DSRate(options.cf_canada);
                            }
                        }
                    }
                }

                // With cu_no_rs_tax on an RS line, an adjustment code of RS gives a zero rate.
                // Otherwise only hd_adj_amt is taxed, while the GST already computed from the full
                // base is kept.
                if (this.cu_no_rs_tax && hd_trn_cd.trim().equals("RS"))
                    if (this.hd_adj_cd.trim().equals("RS"))
                        ratePercentage = new ZalrafenDecimal(0);
                    else
                        taxable = this.hd_adj_amt;

                // Switches to the direct-sale rate by adjustment code (UR with Loss, AL with
                // Abuse, RC with Replacements), or for any SKU ending in "+" when Abuse is set.
                // This can override the NY and RS choices above.
                if (this.hd_adj_cd.trim().equals("UR") && this.hh_DSRateOnOptions.contains(Enumerations.DirectSaleTaxOptions.Loss) ||
                        this.hd_adj_cd.trim().equals("AL") && this.hh_DSRateOnOptions.contains(Enumerations.DirectSaleTaxOptions.Abuse) ||
                        this.hd_adj_cd.trim().equals("RC") && this.hh_DSRateOnOptions.contains(Enumerations.DirectSaleTaxOptions.Replacements) ||
                        (this.hd_sku.trim().endsWith("+") && this.hh_DSRateOnOptions.contains(Enumerations.DirectSaleTaxOptions.Abuse))) {
                    ratePercentage = this.DSRate(options.cf_canada);
                }

                // Checked last, so for UR, AL and RC transaction codes it overrides every earlier
                // choice, including the NY garment rate.
                if (this.hh_DSTaxOnRepl && Helper.InList(hd_trn_cd.trim(), "UR", "AL", "RC")) {
                    ratePercentage = this.DSRate(options.cf_canada);
                }

                // When GST applies and cu_exc_gst is off, sales tax is charged on the base plus
                // GST: rate 8 on 90 + 4.5 gives 7.56. Otherwise rate 8 on 90 gives 7.20.
                ZalrafenDecimal calculated = this.hd_gsttxbl && this.cu_gsttxbl && !this.hh_hsttxbl && !this.cu_exc_gst ?
                        ZalrafenDecimal.multiplyValues(ratePercentage, ZalrafenDecimal.addValues(taxable, taxes[1])).divide(Integer.valueOf(100)).round(4) :
                        ZalrafenDecimal.multiplyValues(ratePercentage, taxable).divide(Integer.valueOf(100)).round(4);

                /* return the calculated tax for the line item */
                taxes[0].setValue(calculated).round(4);
            }
        }

        return taxes;
    }

    /* returns whether or not an item is considered "taxable" for the given transaction type */
    public boolean isTaxable(String transactionType) {
        // Uses the same gate as the sales-tax branch of getSalesTax, and also returns false for
        // the cu_no_rs_tax RS-on-RS case that gets a zero rate there. It does not look at avatax
        // or at the rate values.
        return ((transactionType.trim().equals("RC") && this.cu_itemTaxableOptions.contains(Enumerations.ItemTaxOptions.Loss)) ||
                (transactionType.trim().equals("AL") && this.cu_itemTaxableOptions.contains(Enumerations.ItemTaxOptions.Abuse)) ||
                this.hd_taxable) && this.hh_taxable && (!this.cu_no_rs_tax || !transactionType.trim().equals("RS") || !this.hd_adj_cd.trim().equals("RS"));
    }

    public boolean isBundleSet() {
        // Unlike the checks below, this has no null test, so hd_BundleSetSKU must be assigned.
        return !hd_BundleSetSKU.trim().equals("");
    }

    public boolean isBundleSetParent() {
        // A parent and a child are told apart by whether the bundle SKU equals the line's own
        // trimmed SKU, so a line with a non-blank bundle SKU is exactly one of them.
        return hd_BundleSetSKU != null && !hd_BundleSetSKU.trim().equals("") && hd_BundleSetSKU.trim().equals(hd_sku.trim());
    }

    public boolean isBundleSetParentRental() {
        // The rental variants additionally require a blank hd_type.
        return hd_BundleSetSKU != null && !hd_BundleSetSKU.trim().equals("") && hd_BundleSetSKU.trim().equals(hd_sku.trim()) && hd_type.trim().equals("");
    }

    public boolean isBundleSetChild() {
        return hd_BundleSetSKU != null && !hd_BundleSetSKU.trim().equals("") && !hd_BundleSetSKU.trim().equals(hd_sku.trim());
    }

    public boolean isBundleSetChildRental() {
        return hd_BundleSetSKU != null && !hd_BundleSetSKU.trim().equals("") && !hd_BundleSetSKU.trim().equals(hd_sku.trim()) && hd_type.trim().equals("");
    }

    /* this retrieves a sum of a line item's total amount and it's children's total amounts */
    public ZalrafenDecimal BundleSetTotalAmount() {
        // Adds each direct child's total into the value returned by totalAmount. A parent of 10.00
        // with children of 2.50 and 1.25 gives 13.75. The prebill and adjusted versions below
        // follow the same pattern.
        ZalrafenDecimal total = totalAmount();
        for (InvoiceLineObject child : BundleSetChildren)
            total.add(child.totalAmount());
        return total;
    }

    /* this retrieves a sum of a line item's prebill amount and it's children's prebill amounts */
    public ZalrafenDecimal BundleSetPrebillAmount() {
        ZalrafenDecimal total = prebillAmount();
        for (InvoiceLineObject child : BundleSetChildren)
            total.add(child.prebillAmount());
        return total;
    }

    /* this retrieves a sum of a line item's adjusted amount and it's children's adjusted amounts */
    public ZalrafenDecimal BundleSetAdjustedAmount() {
        ZalrafenDecimal total = adjustedAmount();
        for (InvoiceLineObject child : BundleSetChildren)
            total.add(child.adjustedAmount());
        return total;
    }

    /* this retrieves a sum of a line item's unit price and it's children's unit prices */
    public ZalrafenDecimal BundleSetUnitPrice() {
        // Starts from a new value built from the parent's unit price and adds each child's pieces
        // times its unit price, rounded to 2 places. A parent at 1.00 with a child of 3 pieces at
        // 0.25 gives 1.75.
        ZalrafenDecimal total = new ZalrafenDecimal(hd_unit_pr);
        for (InvoiceLineObject child : BundleSetChildren)
            total.add(ZalrafenDecimal.multiplyValues(child.hd_BundlePieces, child.hd_unit_pr).round(2));
        return total;
    }

    /* returns true if any of the item's bundle's items are chipped */
    public boolean IsBundleSetChipped() {
        /* for each child of the bundle set
         * if sg_ChippedLinen is true, return true.
         */
        for (InvoiceLineObject child : BundleSetChildren) {
            // Only direct children are checked, and the first chipped one ends the loop.
            if (child.sg_ChippedLinen) {
                return true;
            }
        }
        // Reached when no child is chipped or when there are no children. CanAssignBundles then
        // rejects a parent whose own chipped flag is off.
        return false;
    }

    /* Returns: true if bundles can be assigned to this line. */
    public boolean CanAssignBundles() {
        /* ((sg_ChippedLinen is true) && (isBundleSetChild is false)) || (isBundleSetParent && IsBundleSetChipped) */
        return (sg_ChippedLinen && !this.isBundleSetChild()) || (isBundleSetParent() && IsBundleSetChipped());
    }

} // End of Class
