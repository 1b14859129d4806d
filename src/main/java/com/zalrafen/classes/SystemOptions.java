package com.zalrafen.classes;

/**
 * System option flags and values.
 */
public class SystemOptions
{

    public int cf_SoilPullDays;
    public boolean CRM;

    public boolean cf_SAMDP;
    public boolean cf_SAMEnviron;
    public boolean cf_SAMDiscount;
    public boolean cf_SAMLNO;
    public boolean cf_SAMExcludeSM;
    public boolean cf_SAMOther;
    public boolean cf_SAMEnergy;
    public boolean cf_SAMMBE;
    public boolean cf_SAMRecalculate;
    public String cf_SAMTransCodes;
    public boolean cf_HCTruckSeals;
    public boolean rt_InventoryScans;
    /**
     * Defaults to an empty string rather than null, so it can be read as text before it is
     * assigned.
     */
    public String cf_CRMURL = "";
    public boolean cf_NoRecalcSRCOnHH; // no recalculation of SRC amounts on handheld

    public String SubCode;
    public boolean log_invalid_scans; //log ("every") invalid scans for users
    public Enumerations.CustList cust; //use getCustomer(CustomerCode, SubCode) to prime, use setCustomer to set both

    public boolean rt_ancillary; // ancillary product billing
    public boolean rt_rteAudit; // route audit
    public boolean rt_CODsig; //collect signatures for COD/collections
    public double rt_maxabusepct; // limits for store closed
    public int rt_maxabuseqty;
    public double rt_maxlosspct; // limits for store closed
    public int rt_maxlossqty;
    public double rt_maxsoilpct; // limits for store closed
    public int rt_maxsoilqty;
    public boolean rt_add_rc;
    public boolean rt_soil;
    public boolean rt_soilLimits;
    public boolean rt_soilRedate;
    public boolean rt_no_neg_adj_repl;
    public boolean rt_adj_inv_min;
    public int rt_maxRdtDays; // max days for selecting RDT records
    public int cf_maxRdtDays;
    public boolean rt_GarmentVerification;
    public boolean rt_GISLockNumSort; // order locations by basic sort order and location number

    public boolean rt_Unload;


    /**
     * Maps a numeric customer code to its CustList entry. Cases are not in numeric order, so a new
     * code can go anywhere in the switch, but each code may appear only once. subCode is read only
     * for code 544 and must be non-null in that case, since it is dereferenced there.
     */
    public static Enumerations.CustList getCustomer (int customerCode, String subCode)
    {
        switch (customerCode)
        {
            case 120:
                return Enumerations.CustList.CleanUniform;
            case 405:
                return Enumerations.CustList.Tipton;
            case 423:
                return Enumerations.CustList.Hughes;
            case 436:
                return Enumerations.CustList.WalkerTowel;
            case 439:
                return Enumerations.CustList.Millers;
            case 442:
                return Enumerations.CustList.ALinenConnection;
            case 445:
                return Enumerations.CustList.Logans;
            case 448:
                return Enumerations.CustList.LoopLinen;
            case 465:
                return Enumerations.CustList.Acme_Laundry;
            case 467:
                return Enumerations.CustList.CityLaundering;
            case 494:
                return Enumerations.CustList.Quintex;
            case 507:
                return Enumerations.CustList.BayTowel;
            case 513:
                return Enumerations.CustList.Yosemite;
            case 515:
                return Enumerations.CustList.Jolicoeur;
            case 516:
                return Enumerations.CustList.Economy;
            case 532:
                return Enumerations.CustList.Roscoe;
            case 534:
                return Enumerations.CustList.Olympic;
            case 538:
                return Enumerations.CustList.Falveys;
            case 542:
                return Enumerations.CustList.CleanRentalService;
            case 543:
                return Enumerations.CustList.GeneralLinenService;
            case 544:
                // The match ignores case and surrounding spaces, so "b" or " B " give AceBeaumont.
                // Any other sub-code, including an empty one, gives AAA.
                return (subCode.toUpperCase().trim().equals("B")) ? Enumerations.CustList.AceBeaumont : Enumerations.CustList.AAA;
            case 548:
                return Enumerations.CustList.Wildman;
            case 550:
                return Enumerations.CustList.FirstClass;
            case 552:
                return Enumerations.CustList.Eagle;
            case 553:
                return Enumerations.CustList.Doritex;
            case 554:
                return Enumerations.CustList.SuperiorLs;
            case 558:
                return Enumerations.CustList.TripleD;
            case 559:
                return Enumerations.CustList.IronCity;

            case 561:
                return Enumerations.CustList.Maurers;
            case 562:
                return Enumerations.CustList.Churchill;
            case 564:
                return Enumerations.CustList.Continental;
            case 565:
                return Enumerations.CustList.ModelCoverall;

            case 567:
                return Enumerations.CustList.Plymate;
            case 572:
                return Enumerations.CustList.Crown;
            case 580:
                return Enumerations.CustList.CrownULS;
            case 585:
                return Enumerations.CustList.PlusLinen;
            case 576:
                return Enumerations.CustList.Budget;
            case 590:
                return Enumerations.CustList.VogueLinen;
            case 591:
                return Enumerations.CustList.Ideal;
            case 592:
                return Enumerations.CustList.Allen;
            case 593:
                return Enumerations.CustList.Monarch;
            case 596:
                return Enumerations.CustList.Gorman;
            case 597:
                return Enumerations.CustList.Macintosh;
            case 603:
                return Enumerations.CustList.Ziker;
            case 614:
                return Enumerations.CustList.Appeara;
            case 620:
                return Enumerations.CustList.Mickeys;
            case 629:
                return Enumerations.CustList.Universal;
            case 643:
                return Enumerations.CustList.Sitex;
            case 670:
                return Enumerations.CustList.Paramount;
            case 708:
                return Enumerations.CustList.ServiceUniform;
            case 825:
                return Enumerations.CustList.ModelLinen;
            case 840:
                return Enumerations.CustList.AmericanLinen;
            case 854:
                return Enumerations.CustList.Sparkle;
            case 862:
                return Enumerations.CustList.UnitedLinen;
            case 892:
                return Enumerations.CustList.SnoWhiteLinen;

            case 925:
                return Enumerations.CustList.Progress_Linen;
            case 998:
                return Enumerations.CustList.Morgan;
            case 3003:
                return Enumerations.CustList.CadillacUniform;

        }
        // Any code not listed, including 0 or a negative value, maps to None.
        return Enumerations.CustList.None;
    }

    /**
     * Sets CustomerCode, SubCode and cust together so they stay consistent. SubCode is stored
     * upper-cased and trimmed before the lookup. For example, (544, " b") stores "B" and
     * AceBeaumont. SubCode must be non-null for every code, because it is trimmed here before the
     * switch is reached.
     */
    public void setCustomer (int customerCode, String SubCode)
    {
        CustomerCode = customerCode;
        this.SubCode = SubCode.toUpperCase().trim();
        cust = getCustomer(CustomerCode, (this.SubCode));
    }

    /**
     * Assigning this directly does not update cust. Go through setCustomer to keep both in step.
     */
    public int CustomerCode;

    /**
     * Determine if realtime transactions are accepted.
     */
    public boolean realTimeAccept ()
    {
        return rt_RealTime || real_time_copy_add || real_time_size_changes || real_time_style_changes
                || real_time_service_notes || real_time_inventory_changes || real_time_soil_counts
                || real_time_route_messages;
    }

    /**
     * Only special credits and route messages count here. Route messages also count toward
     * realTimeAccept, so turning that one flag on enables both directions.
     */
    public boolean realTimeRetrieve ()
    {
        return real_time_special_credits || real_time_route_messages;
    }

    public boolean mp_show_inv;
    public boolean mp_onlyroute;
    public boolean mp_cs_snhh; //close store send notes
    public boolean mp_rollEmpl;
    public boolean mp_rollItem;
    public boolean mp_NoCancelledGarmsOnExchange; // remove "Cancelled" garments on exchange

    public boolean rt_ChangeRoute;
    public boolean rt_cashDelay;
    public boolean rt_CashDelayCrgCusts;
    public boolean rt_usePT17Reason;
    public String rt_pt17Reason;
    public boolean rt_redateIAR;
    public boolean rt_ChangePo;
    public boolean rt_PromptDecreaseAfterStop;
    public boolean rt_activeURI;
    public String rt_activeURI_trans;
    public boolean rt_PromptToOrder;
    public boolean rt_wo;
    public boolean rt_openWo;
    public boolean rt_noRagoutWO;
    public boolean rt_hideInvoiceTotalsOnHandheld;

    public boolean avatax;
    public boolean onARA20;
    public boolean onARA2T;

    public boolean rt_ReplWO; // replenishment weekly order

    public boolean rt_wtd;
    public boolean rt_ChangeStopInv; //allow changing inventory on the handheld without the inventory count
    public boolean rt_PCRI;
    public boolean rt_IAR;
    public boolean rt_redateSig;
    public boolean rt_prompSigRedate;
    public boolean rt_noRedates;
    public boolean rt_showRedateCode;
    public boolean rt_ChangeInv; // allow changing inventory without a full production count
    public boolean rt_NoCRI;  // prevent closing a route with unused cancels
    public boolean rt_CountType; // when taking production use letters or numbers for the count type

    public int cf_abu_freq;
    public int cf_abu_life;
    public int cf_abu_delay;
    public boolean rt_matRoute; // prompt for mats/mops at route start
    public boolean rt_sharedCredit; // credits shared between customers

    public boolean mp_red_sti_uri_lns; // red STI after URI

    public boolean rt_payType;
    public boolean rt_payTypeCODOnly;

    public int rt_route;
    public int rt_branch;

    public boolean rt_UseRouteLists; // always prompt for stop lists

    public boolean rt_noStopANC; // remove ANC button on stop screen
    public boolean rt_stopEI;
    public boolean rt_stopEM;

    public int cf_mv_PollFreq;
    public String cf_mv_TrackStart;
    public String cf_mv_TrackStop;
    public boolean cf_MVUseCustLatLon;
    public boolean cf_mc_neg; // allow negative dollar line invoices

    /**
     * These two flags drive realTimeRetrieve, and real_time_route_messages also drives
     * realTimeAccept.
     */
    public boolean real_time_special_credits;
    public boolean real_time_route_messages;

    public boolean rt_SetatRisk;
    public boolean rt_atRisk;

    /**
     * rt_sel_code and rt_srv_cd are plain strings with no default. They stay null until assigned,
     * whatever rt_use_srvCd is set to.
     */
    public String rt_sel_code; // code for incomplete stop
    public String rt_srv_cd; // code for incomplete delivery [orders]
    public boolean rt_use_srvCd; // incomplete - service codes
    /**
     * This flag and the real_time_* flags below are the terms of realTimeAccept. A category added
     * here is not accepted until it is also added to that method.
     */
    public boolean rt_RealTime;
    public boolean real_time_copy_add; // RT copy/adds
    public boolean real_time_size_changes; // RT size changes
    public boolean real_time_style_changes; // RT style changes
    public boolean real_time_service_notes; // RT service notes
    public boolean real_time_inventory_changes; // RT inventory changes
    public boolean real_time_soil_counts; // RT soil counts
    public String rt_style_trans; // real time style trans type
    public boolean rt_style_cancel;
    public boolean rt_stylechange;
    public boolean rt_sizeChange;
    public boolean rt_trnCD;
    public String rt_lcreate; // location create
    public boolean ma_UHF;
    public boolean ma_UHF24;
    public boolean ma_ClRequestedQuantityPT17; //show pt17.requested on handheld if otp plugin enabled and classic ui on
    public boolean ma_abu_ro; //read only abuse limits
    public boolean ma_RCBundleLoad; //rc bundle loading
    public boolean cf_misc_up;
    public boolean cf_imd_up;

    public boolean rt_SC_Auto; // auto-close store for signature only stops
    public String rt_SC_trans; // trans code to use for auto-close
    public boolean rt_SC_cancel;

    public boolean cf_rnd_inv; // support integer rounding of invoices

    public boolean cf_crdTMP; // credits based on tmp file
    public boolean cf_crdTPP; // credits based on tpp file
    /**
     * There is one independent flag per weekday, so any combination, including none, can be set.
     */
    public boolean cf_mondel; // monday delivery set to "Y"
    public boolean cf_tuedel; // tuesday delivery set to "Y"
    public boolean cf_weddel; // wednesday delivery set to "Y"
    public boolean cf_thudel; // thursday delivery set to "Y"
    public boolean cf_fridel; // friday delivery set to "Y"
    public boolean cf_satdel; // saturday delivery set to "Y"
    public boolean cf_sundel; // sunday delivery set to "Y"

    public boolean cf_addspin; // additional spin time


    public boolean cf_pt17shelf; // shelf pt17
    public int cf_sc_pct;
    public boolean cf_pt17req; // pt 17 requested and placeholder
    public boolean cf_exclGRCTax; // excluding general route charge from tax calculations
    public boolean cf_excludeMinOnPT17Credit;

    public boolean rt_NoNegativeSRC;

    public boolean rt_dftPT17_credit; //default pt17 quantities to credits

    public boolean rt_RequireRouteStartEnd; //requires route start and end transactions be sent before route can be submitted
    public boolean rt_StartEnd; //enter new style 
    public boolean rt_StartEndPrompt; //enable prompting for miles on new style
    public boolean rt_mileentry;

    public boolean cf_rwo_allow; //allow rwo transactions on TPP
    public String cf_rwo_tc;
    public String cf_rwo_tcMobile;

    public boolean cf_roundSRCUp; //always round up SRC per garment

    public boolean cf_ShowMonthsOnInvAging; //How invoices aging is shown (all detail by month or current, 1-30, 31-60, over 60)
    public boolean cf_EnableReplGroups; //enable replgroups functionality - "repl tables" option
    /**
     * The four dropship flags are separate fields, and no method here combines them. Each must be
     * checked on its own.
     */
    public boolean cf_DPinCC; // Enable dropship
    public boolean cf_DPinDC;// Enable dropship
    public boolean cf_DPinEC;// Enable dropship
    public boolean cf_DPinEV;// Enable dropship

    public boolean cf_TrackCubicleCurtains; //WO tracks cubicle
    public boolean rt_ScanCurtains; //RT allow scan curtains

    public boolean cf_PT17CreditPrompt; //prompts for credit code if not matching pt17 code

    public int cf_DueDays;
    public boolean cf_ExcludeURICredits; //exclude any uri style-inv=budget, non-excess and non-future credits from route list

    public int cf_HoldoutDays;
    public boolean cf_canada;
    public boolean cf_NYTax;
    public boolean cf_PT17editmobile;
    public boolean cf_hideContractAll;
    public boolean cf_wo_appr;

    public boolean rt_MatScan;                    //scan mats, items in tmpscat
    public boolean rt_ShowInvoiceCall;        //show invoice phone number or any phone number on stops
    public boolean rt_ShowInvoiceDirections;            //show invoice directions on stops
    public boolean rt_garminq;
    public boolean assign_soil_bags; //require soil bags transaction to be created
    /**
     * Starts at 0 like every other int here, so a check against this length sees 0 until it is
     * assigned.
     */
    public int soil_bag_barcode_length;

    public boolean rt_ReplWOOrdByLocker; //order repl by locker items
    public boolean rt_ChippedLinen; //display decimals
    public boolean rt_ChippedCleanReturns;//allow decimals on clean returns
    public boolean rt_ChippedRecalculate;//allow adjustments for  onscreen production count plugin
    public boolean rt_NOF;
    public boolean rt_UseDefaultGrade;
    public boolean rt_disablePricingOnHandheld;
    public boolean ignore_invalid_scans; //ignore invalid scans
    public boolean rt_CollectCustCoord; //collect customer coordinates during stop location changes

    public boolean rt_RequireInvoiceSettlement; // do not complete stops if balances remain unsettled.
    public boolean rt_CLBulkAssignmentOnSite; //bulk assignment occurs on new line and inventory is affected only on route submit
    public boolean rt_ReqFullNameInvoice;

    public boolean rt_AutoAddProduction;

    public boolean rt_CreditStopMinimum;
    public boolean rt_CreditIAR;
    public boolean rt_SkipASAConfirmHandheld;

    public boolean rt_AllowOverFill;
    public boolean rt_CopyFNameBadgeID;
    public boolean rt_CopySoundsToHandheld;
    public String rt_GarmScansCodes;
    public boolean rt_GarmScansDetail;
    public boolean rt_GarmScansNoOneTime;
    public boolean rt_GarmScansSummary;
    public boolean rt_GarmScansType;
    public boolean rt_RealTimeGarmScans;
    public boolean rt_NoChargeInvoices;
    public boolean rt_RecalcWeekSM;
    public boolean rt_affectInv;
    public boolean rt_cod;
    public boolean rt_count;
    public boolean rt_defaultToInvAmtForCHG;
    public boolean rt_disableAging;
    public boolean rt_imd;
    public boolean rt_invoice;
    public boolean rt_noAdj;
    public boolean rt_no_credit_EntInv;
    public boolean rt_no_credit_InvLine;
    public boolean rt_roa;
    public boolean rt_routeadd;
    public boolean rt_routeadd_pc;
    public boolean rt_routeadd_sg;
    public boolean rt_serviceNotes;
    public boolean rt_serviceNotesRequireSubtype;
    public boolean rt_serviceNotesRequireType;
    public boolean rt_smNofin;
    public boolean rt_unsettled;
}
