-- Office database of the stand-in for the app's office web service (stubs.office.OfficeServer).
-- Created on first start from this file, then filled from sample.sql (or a data SQL file given at start).
-- Office tables first, then one table per route-database table the app expects (columns and types as
-- the app uses them), each with scope columns: scope_branch / scope_route (0 = every branch / route)
-- and scope_date (yyyy-MM-dd, '' = every day). A row goes into a route's database when its scope
-- matches the branch, route and date retrieved. The PRIMARY KEY (less the scope columns) is the key
-- of the route-database table: its update trigger and the upsert of sent rows use it.

-- key/value settings: registration_password, android_version (default 2025.7.0), db_location (PrepareData's DBLoc:
-- the SD-card folder the route database goes to, e.g. /mnt/sdcard/Zalrafen; default '' = internal memory)
CREATE TABLE setting(key text PRIMARY KEY, value text);
-- days a route can be retrieved; sent = the day's data came back by a full send
CREATE TABLE route_day(branch integer, route integer, date text, sent integer NOT NULL DEFAULT 0,
  PRIMARY KEY(branch, route, date));
CREATE TABLE device(device_id text PRIMARY KEY, name text, api_key text, manufacturer text, model text,
  android_version text, registered text);
CREATE TABLE device_route(device_id text, branch integer, route integer, PRIMARY KEY(device_id, branch, route));
-- one row per PrepareData: its rdCount numbers the retrieve
CREATE TABLE prepared(rdCount integer PRIMARY KEY AUTOINCREMENT, branch integer, route integer, date text,
  device_id text, device_name text, created text, sent integer NOT NULL DEFAULT 0);
-- sales tax (rate) and GST (gst_rate) by zip and tax code; '*' matches any
CREATE TABLE tax_rate(zip text, tax_code text, rate real, gst_rate real, PRIMARY KEY(zip, tax_code));
-- received sends: FullSend / TransferDatabase (path = stored file) and PostTable (info = Invoices, Cuid, Emails)
CREATE TABLE upload(id integer PRIMARY KEY AUTOINCREMENT, device_id text, kind text, table_name text,
  branch integer, route integer, route_date text, rows integer, path text, info text, received text);
-- locations posted by PostAllLocations
CREATE TABLE location(device_id text, branch text, route text, trackdate text, lat text, lon text, provider text,
  speed text, accuracy text, bearing text, locationtype integer, invoice text, invoicedate text, ActualTime text,
  UsedLastLoc integer, received text);

-- route-database tables (MobileRouteListItems also carries the ri_* item definition columns the app reads from it)
CREATE TABLE raroute(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  assign_soil_bags integer DEFAULT 0, ignore_invalid_scans integer DEFAULT 0, log_invalid_scans integer DEFAULT 0, real_time_copy_add integer DEFAULT 0, real_time_inventory_changes integer DEFAULT 0,
  real_time_route_messages integer DEFAULT 0, real_time_service_notes integer DEFAULT 0, real_time_size_changes integer DEFAULT 0, real_time_soil_counts integer DEFAULT 0, real_time_special_credits integer DEFAULT 0,
  real_time_style_changes integer DEFAULT 0, rt_activeURI integer DEFAULT 0, rt_activeURI_trans text DEFAULT '', rt_add_rc integer DEFAULT 0, rt_adj_inv_min integer DEFAULT 0,
  rt_affectInv integer DEFAULT 0, rt_AllowOverFill integer DEFAULT 0, rt_ancillary integer DEFAULT 0, rt_atRisk integer DEFAULT 0, rt_AutoAddProduction integer DEFAULT 0,
  rt_branch integer DEFAULT 0, rt_cashDelay integer DEFAULT 0, rt_CashDelayCrgCusts integer DEFAULT 0, rt_ChangeInv integer DEFAULT 0, rt_changePo integer DEFAULT 0,
  rt_ChangeRoute integer DEFAULT 0, rt_ChangeStopInv integer DEFAULT 0, rt_ChippedCleanReturns integer DEFAULT 0, rt_ChippedLinen integer DEFAULT 0, rt_ChippedRecalculate integer DEFAULT 0,
  rt_CLBulkAssignmentOnSite integer DEFAULT 0, rt_cod integer DEFAULT 0, rt_CodSig integer DEFAULT 0, rt_CollectCustCoord integer DEFAULT 0, rt_CopyFNameBadgeID integer DEFAULT 0,
  rt_CopySoundsToHandheld integer DEFAULT 0, rt_count integer DEFAULT 0, rt_CountType integer DEFAULT 0, rt_CreditIAR integer DEFAULT 0, rt_CreditStopMinimum integer DEFAULT 0,
  rt_defaultToInvAmtForCHG integer DEFAULT 0, rt_dftPT17_credit integer DEFAULT 0, rt_disableAging integer DEFAULT 0, rt_disablePricingOnHandheld integer DEFAULT 0, rt_GarmentVerification integer DEFAULT 0,
  rt_garminq integer DEFAULT 0, rt_GarmScansCodes text DEFAULT '', rt_GarmScansDetail integer DEFAULT 0, rt_GarmScansNoOneTime integer DEFAULT 0, rt_GarmScansSummary integer DEFAULT 0,
  rt_GarmScansType integer DEFAULT 0, rt_GISLockNumSort integer DEFAULT 0, rt_hideInvoiceTotalsOnHandheld integer DEFAULT 0, rt_IAR integer DEFAULT 0, rt_IMD integer DEFAULT 0,
  rt_InventoryScans integer DEFAULT 0, rt_invoice integer DEFAULT 0, rt_lcreate text DEFAULT '', rt_matRoute integer DEFAULT 0, rt_MatScan integer DEFAULT 0,
  rt_maxabusepct real DEFAULT 0, rt_maxabuseqty integer DEFAULT 0, rt_maxlosspct real DEFAULT 0, rt_maxlossqty integer DEFAULT 0, rt_maxRdtDays integer DEFAULT 0,
  rt_maxsoilpct real DEFAULT 0, rt_maxsoilqty integer DEFAULT 0, rt_mileentry integer DEFAULT 0, rt_no_credit_EntInv integer DEFAULT 0, rt_no_credit_InvLine integer DEFAULT 0,
  rt_no_neg_adj_repl integer DEFAULT 0, rt_noAdj integer DEFAULT 0, rt_NoChargeInvoices integer DEFAULT 0, rt_NoCRI integer DEFAULT 0, rt_NOF integer DEFAULT 0,
  rt_NoNegativeSRC integer DEFAULT 0, rt_noRagoutWO integer DEFAULT 0, rt_noRedates integer DEFAULT 0, rt_noStopANC integer DEFAULT 0, rt_openWo integer DEFAULT 0,
  rt_payType integer DEFAULT 0, rt_paytypeCODonly integer DEFAULT 0, rt_PCRI integer DEFAULT 0, rt_prompSigRedate integer DEFAULT 0, rt_PromptDecreaseAfterStop integer DEFAULT 0,
  rt_PromptToOrder integer DEFAULT 0, rt_pt17Reason text DEFAULT '', rt_RealTime integer DEFAULT 0, rt_RealTimeGarmScans integer DEFAULT 0, rt_RecalcWeekSM integer DEFAULT 0,
  rt_RedateIAR integer DEFAULT 0, rt_redateSig integer DEFAULT 0, rt_ReplWO integer DEFAULT 0, rt_ReplWOOrdByLocker integer DEFAULT 0, rt_ReqFullNameInvoice integer DEFAULT 0,
  rt_RequireInvoiceSettlement integer DEFAULT 0, rt_RequireRouteStartEnd integer DEFAULT 0, rt_roa integer DEFAULT 0, rt_route integer DEFAULT 0, rt_routeadd integer DEFAULT 0,
  rt_routeadd_pc integer DEFAULT 0, rt_routeadd_sg integer DEFAULT 0, rt_rteAudit integer DEFAULT 0, rt_SC_Auto integer DEFAULT 0, rt_SC_cancel integer DEFAULT 0,
  rt_SC_trans text DEFAULT '', rt_ScanCurtains integer DEFAULT 0, rt_sel_code text DEFAULT '', rt_serviceNotes integer DEFAULT 0, rt_serviceNotesRequireSubtype integer DEFAULT 0,
  rt_serviceNotesRequireType integer DEFAULT 0, rt_Setatrisk integer DEFAULT 0, rt_sharedCredit integer DEFAULT 0, rt_ShowInvoiceCall integer DEFAULT 0, rt_ShowInvoiceDirections integer DEFAULT 0,
  rt_showRedateCode integer DEFAULT 0, rt_sizeChange integer DEFAULT 0, rt_SkipASAConfirmHandheld integer DEFAULT 0, rt_smNoFin integer DEFAULT 0, rt_soil integer DEFAULT 0,
  rt_soilLimits integer DEFAULT 0, rt_soilRedate integer DEFAULT 0, rt_srv_cd text DEFAULT '', rt_StartEnd integer DEFAULT 0, rt_StartEndPrompt integer DEFAULT 0,
  rt_stopEI integer DEFAULT 0, rt_stopEM integer DEFAULT 0, rt_style_cancel integer DEFAULT 0, rt_style_trans text DEFAULT '', rt_stylechange integer DEFAULT 0,
  rt_trnCD integer DEFAULT 0, rt_Unload integer DEFAULT 0, rt_unsettled integer DEFAULT 0, rt_use_srvCd integer DEFAULT 0, rt_UseDefaultGrade integer DEFAULT 0,
  rt_usePT17Reason integer DEFAULT 0, rt_UseRouteLists integer DEFAULT 0, rt_wo integer DEFAULT 0, rt_WTD integer DEFAULT 0,
  PRIMARY KEY(scope_branch, scope_route, scope_date, rt_branch, rt_route));
CREATE TABLE amPlant(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  ma_ClRequestedQuantityPT17 integer DEFAULT 0, ma_len2 integer DEFAULT 0, ma_len_lbl text DEFAULT '', ma_RCBundleLoad integer DEFAULT 0, ma_rf_len integer DEFAULT 0,
  ma_rf_pre text DEFAULT '', ma_rfByLength integer DEFAULT 0, ma_srv_cod text DEFAULT '', ma_trn_cod text DEFAULT '', ma_UHF integer DEFAULT 0,
  ma_UHF24 integer DEFAULT 0, mp_cs_snhh integer DEFAULT 0, mp_earlyRetrieve integer DEFAULT 0, mp_HandheldMultipleRouteRegistrations integer DEFAULT 0, mp_NoCancelledGarmsOnExchange integer DEFAULT 0,
  mp_NoRetrieve integer DEFAULT 0, mp_onlyRoute integer DEFAULT 0, mp_red_sti_uri_lns integer DEFAULT 0, mp_RequireRetrievePassword integer DEFAULT 0, mp_RetrievePassword text DEFAULT '',
  mp_rollEmpl integer DEFAULT 0, mp_rollItem integer DEFAULT 0, mp_show_inv integer DEFAULT 0);
CREATE TABLE ris_mast(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  ris_androidVersion text DEFAULT '', ris_cuscod integer DEFAULT 0, ris_cussub text DEFAULT '', ris_sys1 text DEFAULT '', ris_sys28 text DEFAULT '');
CREATE TABLE raplant(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  cf_abu_delay integer DEFAULT 0, cf_abu_freq integer DEFAULT 0, cf_abu_life integer DEFAULT 0, cf_addspin integer DEFAULT 0, cf_canada integer DEFAULT 0,
  cf_crdTMP integer DEFAULT 0, cf_crdTPP integer DEFAULT 0, cf_DPinCC integer DEFAULT 0, cf_DPinDC integer DEFAULT 0, cf_DPinEC integer DEFAULT 0,
  cf_DPinEV integer DEFAULT 0, cf_DueDays integer DEFAULT 0, cf_EnableReplGroups integer DEFAULT 0, cf_exclGRCTax integer DEFAULT 0, cf_ExcludeURICredits integer DEFAULT 0,
  cf_fridel integer DEFAULT 0, cf_HCTruckSeals integer DEFAULT 0, cf_hideContractAll integer DEFAULT 0, cf_HoldoutDays integer DEFAULT 0, cf_imd_up integer DEFAULT 0,
  cf_maxRdtDays integer DEFAULT 0, cf_mc_neg integer DEFAULT 0, cf_misc_up integer DEFAULT 0, cf_mondel integer DEFAULT 0, cf_mv_PollFreq integer DEFAULT 0,
  cf_mv_TrackStart text DEFAULT '', cf_mv_TrackStop text DEFAULT '', cf_MVUseCustLatLon integer DEFAULT 0, cf_NoRecalcSRCOnHH integer DEFAULT 0, cf_NYTax integer DEFAULT 0,
  cf_PT17CreditPrompt integer DEFAULT 0, cf_pt17req integer DEFAULT 0, cf_pt17shelf integer DEFAULT 0, cf_rnd_inv integer DEFAULT 0, cf_roundSRCUp integer DEFAULT 0,
  cf_rwo_allow integer DEFAULT 0, cf_rwo_tc text DEFAULT '', cf_rwo_tcMobile text DEFAULT '', cf_SAMDiscount integer DEFAULT 0, cf_SAMDP integer DEFAULT 0,
  cf_SAMEnergy integer DEFAULT 0, cf_SAMEnviron integer DEFAULT 0, cf_SAMExcludeSM integer DEFAULT 0, cf_SAMLNO integer DEFAULT 0, cf_SAMMBE integer DEFAULT 0,
  cf_SAMOther integer DEFAULT 0, cf_SAMRecalculate integer DEFAULT 0, cf_SAMTransCodes text DEFAULT '', cf_satdel integer DEFAULT 0, cf_sc_pct integer DEFAULT 0,
  cf_ShowMonthsOnInvAging integer DEFAULT 0, cf_SoilPullDays integer DEFAULT 0, cf_sundel integer DEFAULT 0, cf_thudel integer DEFAULT 0, cf_TrackCubicleCurtains integer DEFAULT 0,
  cf_tuedel integer DEFAULT 0, cf_weddel integer DEFAULT 0, cf_wo_appr integer DEFAULT 0);
CREATE TABLE amRouteUsers(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  ru_password text DEFAULT '', ru_SQL text DEFAULT '', ru_user text DEFAULT '',
  PRIMARY KEY(scope_branch, scope_route, scope_date, ru_user));
CREATE TABLE inmaster(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  ma_abu_ro integer DEFAULT 0, ma_duplicateScanUpdate text DEFAULT '1900-01-01', ma_notOnFileUpdate text DEFAULT '1900-01-01', ma_pullGarmUpdate text DEFAULT '1900-01-01', ma_servCodeUpdate text DEFAULT '1900-01-01');
CREATE TABLE rainvhhd(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  ar_balance real DEFAULT 0, ar_collect real DEFAULT 0, cashCollected real DEFAULT 0, checkNumber text DEFAULT '', cu_AccountCurtains integer DEFAULT 0,
  cu_acid integer DEFAULT 0, cu_as_of_date text DEFAULT '1900-01-01', cu_ASALargeDays integer DEFAULT 0, cu_at_risk integer DEFAULT 0, cu_atrisk_code text DEFAULT '',
  cu_atrisk_desc text DEFAULT '', cu_atrisk_dte text DEFAULT '1900-01-01', cu_billrecycle integer DEFAULT 0, cu_cc_max real DEFAULT 0, cu_cc_mxam real DEFAULT 0,
  cu_con_exp text DEFAULT '1900-01-01', cu_contact text DEFAULT '', cu_deldays integer DEFAULT 0, cu_delvHrs text DEFAULT '', cu_delvPnt text DEFAULT '',
  cu_drvInst text DEFAULT '', cu_ec_mxam real DEFAULT 0, cu_ec_once integer DEFAULT 0, cu_ec_scale integer DEFAULT 0, cu_ev_mxam real DEFAULT 0,
  cu_exc_gst integer DEFAULT 0, cu_ft_ord integer DEFAULT 0, cu_grp_acct integer DEFAULT 0, cu_gsttxbl integer DEFAULT 0, cu_hidecontract integer DEFAULT 0,
  cu_insur integer DEFAULT 0, cu_insurActive integer DEFAULT 0, cu_insurStopped integer DEFAULT 0, cu_inv_ord integer DEFAULT 0, cu_iss_grd text DEFAULT '',
  cu_no_rs_tax integer DEFAULT 0, cu_nochk integer DEFAULT 0, cu_NoMobileAdj integer DEFAULT 0, cu_NoReplace integer DEFAULT 0, cu_NoReplMsg text DEFAULT '',
  cu_NoShelfStock integer DEFAULT 0, cu_nosig integer DEFAULT 0, cu_PEPMaxValEnhancement real DEFAULT 0, cu_PEPMinRevTarget real DEFAULT 0, cu_positiveAdjOnly integer DEFAULT 0,
  cu_pt17_rec integer DEFAULT 0, cu_RecalcSRCOnHH integer DEFAULT 0, cu_RequireLocker integer DEFAULT 0, cu_RequireLockerUnique integer DEFAULT 0, cu_signed integer DEFAULT 0,
  cu_sm_once integer DEFAULT 0, cu_spcInst text DEFAULT '', cu_stopdt text DEFAULT '', cu_stopmin real DEFAULT 0, cu_TrackCubicleCurtains integer DEFAULT 0,
  cu_upchrg integer DEFAULT 0, cu_UseReplGroups integer DEFAULT 0, entity_use_code text DEFAULT '', hh_account integer DEFAULT 0, hh_addprod integer DEFAULT 0,
  hh_addr1 text DEFAULT '', hh_addr2 text DEFAULT '', hh_ar120 real DEFAULT 0, hh_ar120n text DEFAULT '', hh_ar30 real DEFAULT 0,
  hh_ar30n text DEFAULT '', hh_ar60 real DEFAULT 0, hh_ar60n text DEFAULT '', hh_ar90 real DEFAULT 0, hh_ar90n text DEFAULT '',
  hh_batch text DEFAULT '', hh_branch integer DEFAULT 0, hh_BundleSetRevenue integer DEFAULT 0, hh_cc_BillType integer DEFAULT 0, hh_cc_desc text DEFAULT '',
  hh_ci_dsrt real DEFAULT 0, hh_ci_rsrt real DEFAULT 0, hh_city text DEFAULT '', hh_co_dsrt real DEFAULT 0, hh_co_rsrt real DEFAULT 0,
  hh_comment text DEFAULT '', hh_cstm_chg real DEFAULT 0, hh_cuid integer DEFAULT 0, hh_curBal real DEFAULT 0, hh_curBaln text DEFAULT '',
  hh_curBus real DEFAULT 0, hh_curBusn text DEFAULT '', hh_date text DEFAULT '1900-01-01', hh_dc real DEFAULT 0, hh_dc_adj real DEFAULT 0,
  hh_dcgst integer DEFAULT 0, hh_dcpst integer DEFAULT 0, hh_dept text DEFAULT '', hh_disc real DEFAULT 0, hh_DSRateOnOptions integer DEFAULT 0,
  hh_DSTaxOnRepl integer DEFAULT 0, hh_dtl_adj real DEFAULT 0, hh_ec real DEFAULT 0, hh_ec_adj real DEFAULT 0, hh_ec_BillType integer DEFAULT 0,
  hh_ec_chg real DEFAULT 0, hh_ec_desc text DEFAULT '', hh_ecgst integer DEFAULT 0, hh_ecpst integer DEFAULT 0, hh_energy real DEFAULT 0,
  hh_env_chg real DEFAULT 0, hh_env_pct real DEFAULT 0, hh_ev real DEFAULT 0, hh_ev_adj real DEFAULT 0, hh_ev_BillType integer DEFAULT 0,
  hh_ev_desc text DEFAULT '', hh_evgst integer DEFAULT 0, hh_evpst integer DEFAULT 0, hh_freq integer DEFAULT 0, hh_gmark text DEFAULT '',
  hh_gst real DEFAULT 0, hh_gst_adj real DEFAULT 0, hh_gst_adj_lines real DEFAULT 0, hh_handlng real DEFAULT 0, hh_hc real DEFAULT 0,
  hh_hc_adj real DEFAULT 0, hh_hc_desc text DEFAULT '', hh_hcgst integer DEFAULT 0, hh_hcpst integer DEFAULT 0, hh_healthcare integer DEFAULT 0,
  hh_HealthSMByCust integer DEFAULT 0, hh_hsttxbl integer DEFAULT 0, hh_InclECinCC integer DEFAULT 0, hh_InclECinEV integer DEFAULT 0, hh_InclEVinCC integer DEFAULT 0,
  hh_InclIMDinCC integer DEFAULT 0, hh_InclIMDinEC integer DEFAULT 0, hh_InclIMDinEV integer DEFAULT 0, hh_InclSRCinCC integer DEFAULT 0, hh_InclSRCinEC integer DEFAULT 0,
  hh_InclSRCinEV integer DEFAULT 0, hh_initials text DEFAULT '', hh_invmsg1 text DEFAULT '', hh_invmsg2 text DEFAULT '', hh_invmsg3 text DEFAULT '',
  hh_invoice text DEFAULT '', hh_lines integer DEFAULT 0, hh_mc_txbl integer DEFAULT 0, hh_name text DEFAULT '', hh_nickelRound integer DEFAULT 0,
  hh_notEnded integer DEFAULT 0, hh_oc real DEFAULT 0, hh_oc_adj real DEFAULT 0, hh_ocgst integer DEFAULT 0, hh_ocpst integer DEFAULT 0,
  hh_origcc text DEFAULT '', hh_origdt text DEFAULT '', hh_original_inv_date text DEFAULT '1900-01-01', hh_other real DEFAULT 0, hh_paytype text DEFAULT '',
  hh_phone text DEFAULT '', hh_po text DEFAULT '', hh_prt_lk integer DEFAULT 0, hh_pt17shelf integer DEFAULT 0, hh_rdtroute integer DEFAULT 0,
  hh_redate integer DEFAULT 0, hh_redtcod text DEFAULT '', hh_redtdt text DEFAULT '', hh_route integer DEFAULT 0, hh_settledOnRedate integer DEFAULT 0,
  hh_sharedCredit integer DEFAULT 0, hh_signature blob, hh_sm real DEFAULT 0, hh_sm_adj real DEFAULT 0, hh_sm_desc text DEFAULT '',
  hh_smgst integer DEFAULT 0, hh_smpst integer DEFAULT 0, hh_spc_sm integer DEFAULT 0, hh_special integer DEFAULT 0, hh_spStart text DEFAULT '',
  hh_st real DEFAULT 0, hh_st_adj real DEFAULT 0, hh_st_adj_lines real DEFAULT 0, hh_st_dsrt real DEFAULT 0, hh_st_rsrt real DEFAULT 0,
  hh_starttime text DEFAULT '', hh_state text DEFAULT '', hh_status integer DEFAULT 0, hh_stop integer DEFAULT 0, hh_stopmin real DEFAULT 0,
  hh_stopmintype text DEFAULT '', hh_stoptime text DEFAULT '', hh_taxable integer DEFAULT 0, hh_terms text DEFAULT '', hh_timestamp text DEFAULT '',
  hh_tmp_pct real DEFAULT 0, hh_ToCustSeal text DEFAULT '', hh_ToPlantSeal text DEFAULT '', hh_tpp_pct real DEFAULT 0, hh_WeeklyStopMin integer DEFAULT 0,
  hh_WeekStopMinAmt real DEFAULT 0, hh_zip text DEFAULT '', LastDay integer DEFAULT 0, OutstandingAdjustment integer DEFAULT 0, Prebill integer DEFAULT 0,
  PrebillGST real DEFAULT 0, PrebillTax real DEFAULT 0, rdCount integer DEFAULT 0, tax_code text DEFAULT '',
  PRIMARY KEY(scope_branch, scope_route, scope_date, hh_invoice, hh_date));
CREATE TABLE rainvhdt(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  ac_DesignerPrograms text DEFAULT '', ac_DesignerProgramsBlank integer DEFAULT 0, ASAChange1 integer DEFAULT 0, ASAChange2 integer DEFAULT 0, ASAChange3 integer DEFAULT 0,
  ASAChange4 integer DEFAULT 0, ASAChange5 integer DEFAULT 0, ASAChangeDt1 text DEFAULT '', ASAChangeDt2 text DEFAULT '', ASAChangeDt3 text DEFAULT '',
  ASAChangeDt4 text DEFAULT '', ASAChangeDt5 text DEFAULT '', BillingGroup integer DEFAULT 0, BRC real DEFAULT 0, BundleSetAdjAmt real DEFAULT 0,
  BundleSetDisplayOrder real DEFAULT 0, BundleSetIMDAdjAmt real DEFAULT 0, BundleSetMinimum real DEFAULT 0, ci_DesignerPrograms text DEFAULT '', ci_DesignerProgramsBlank integer DEFAULT 0,
  delEntered integer DEFAULT 0, DeliverPieces integer DEFAULT 0, Discontinued integer DEFAULT 0, du_stopdt text DEFAULT '', ei_brc real DEFAULT 0,
  ei_del1 integer DEFAULT 0, ei_del2 integer DEFAULT 0, ei_del3 integer DEFAULT 0, ei_del4 integer DEFAULT 0, ei_del5 integer DEFAULT 0,
  ei_del6 integer DEFAULT 0, ei_DesignerPrograms text DEFAULT '', ei_exclse integer DEFAULT 0, ei_flat_rt real DEFAULT 0, ei_fri integer DEFAULT 0,
  ei_handpicked integer DEFAULT 0, ei_holdout text DEFAULT '', ei_makeup text DEFAULT '', ei_mon integer DEFAULT 0, ei_noReplaceWO integer DEFAULT 0,
  ei_notes text DEFAULT '', ei_pt17_type text DEFAULT '', ei_pt17LRC integer DEFAULT 0, ei_pu_pct real DEFAULT 0, ei_ras_qty integer DEFAULT 0,
  ei_SafetyStock integer DEFAULT 0, ei_sat integer DEFAULT 0, ei_spec1 text DEFAULT '', ei_spec2 text DEFAULT '', ei_spec3 text DEFAULT '',
  ei_spec4 text DEFAULT '', ei_stockInUse integer DEFAULT 0, ei_stop_dt text DEFAULT '1900-01-01', ei_sun integer DEFAULT 0, ei_thu integer DEFAULT 0,
  ei_tue integer DEFAULT 0, ei_wed integer DEFAULT 0, em_iss_grd text DEFAULT '', entity_use_code text DEFAULT '', hd_abused integer DEFAULT 0,
  hd_act_inv integer DEFAULT 0, hd_adj_amt real DEFAULT 0, hd_adj_amtorig real DEFAULT 0, hd_adj_cd text DEFAULT '', hd_adj_qty integer DEFAULT 0,
  hd_adj_qtyorig integer DEFAULT 0, hd_AllowPT17Credit integer DEFAULT 0, hd_amortized integer DEFAULT 0, hd_auto_ct integer DEFAULT 0, hd_bundlePieces integer DEFAULT 0,
  hd_BundleSetSKU text DEFAULT '', hd_cart integer DEFAULT 0, hd_cartNo integer DEFAULT 0, hd_clean integer DEFAULT 0, hd_custom integer DEFAULT 0,
  hd_date text DEFAULT '1900-01-01', hd_def_qty integer DEFAULT 0, hd_del_qty integer DEFAULT 0, hd_desc text DEFAULT '', hd_ds integer DEFAULT 0,
  hd_due text DEFAULT '', hd_duid integer DEFAULT 0, hd_empl text DEFAULT '', hd_exchangeCart integer DEFAULT 0, hd_firstn text DEFAULT '',
  hd_freq text DEFAULT '', hd_fri_qty integer DEFAULT 0, hd_garment integer DEFAULT 0, hd_GarmentVerificationCount integer DEFAULT 0, hd_GarmentVerificationReasonCode text DEFAULT '',
  hd_gartype text DEFAULT '', hd_gst real DEFAULT 0, hd_gst_adj real DEFAULT 0, hd_gst_adjorig real DEFAULT 0, hd_gsttxbl integer DEFAULT 0,
  hd_id text DEFAULT '', hd_imd_amt real DEFAULT 0, hd_imd_qty integer DEFAULT 0, hd_imdaamt real DEFAULT 0, hd_imdaamtorig real DEFAULT 0,
  hd_imdaqty integer DEFAULT 0, hd_imdaqtyorig integer DEFAULT 0, hd_inv_adj integer DEFAULT 0, hd_invadjdte text DEFAULT '1900-01-01', hd_invadjtc text DEFAULT '',
  hd_inventory integer DEFAULT 0, hd_invoice text DEFAULT '', hd_ItemID integer DEFAULT 0, hd_last_day integer DEFAULT 0, hd_lastn text DEFAULT '',
  hd_line integer DEFAULT 0, hd_locker text DEFAULT '', hd_lost integer DEFAULT 0, hd_min_chg real DEFAULT 0, hd_min_pcs integer DEFAULT 0,
  hd_min_pct real DEFAULT 0, hd_MinimumOnInv integer DEFAULT 0, hd_mon_qty integer DEFAULT 0, hd_msg text DEFAULT '', hd_next_delqty integer DEFAULT 0,
  hd_noDel integer DEFAULT 0, hd_NoShortageCost real DEFAULT 0, hd_note integer DEFAULT 0, hd_OneTime integer DEFAULT 0, hd_overIssue integer DEFAULT 0,
  hd_pr_freq text DEFAULT '', hd_pr_type integer DEFAULT 0, hd_PT17piecesSrv integer DEFAULT 0, hd_pu_pct real DEFAULT 0, hd_qty integer DEFAULT 0,
  hd_ragout integer DEFAULT 0, hd_ras_qty integer DEFAULT 0, hd_reason text DEFAULT '', hd_Requested integer DEFAULT 0, hd_sat_qty integer DEFAULT 0,
  hd_sbqty integer DEFAULT 0, hd_sbqty2 integer DEFAULT 0, hd_sc integer DEFAULT 0, hd_SeaNotificationQty integer DEFAULT 0, hd_SeaNotificationType integer DEFAULT 0,
  hd_shelfCnt integer DEFAULT 0, hd_size_a text DEFAULT '', hd_size_b text DEFAULT '', hd_sku text DEFAULT '', hd_soilCap integer DEFAULT 0,
  hd_soilPull text DEFAULT '', hd_special integer DEFAULT 0, hd_src_pct real DEFAULT 0, hd_st real DEFAULT 0, hd_st_adj real DEFAULT 0,
  hd_st_adjorig real DEFAULT 0, hd_sun_qty integer DEFAULT 0, hd_taxable integer DEFAULT 0, hd_taxrate real DEFAULT 0, hd_thu_qty integer DEFAULT 0,
  hd_tmp integer DEFAULT 0, hd_tpp integer DEFAULT 0, hd_trn_amt real DEFAULT 0, hd_trn_cd text DEFAULT '', hd_trn_qty integer DEFAULT 0,
  hd_tue_qty integer DEFAULT 0, hd_type text DEFAULT '', hd_unit_pr real DEFAULT 0, hd_WasCredited integer DEFAULT 0, hd_wed_qty integer DEFAULT 0,
  hd_wtd_pcs integer DEFAULT 0, IsDesignerProg integer DEFAULT 0, itemChanged integer DEFAULT 0, LargeDelivery integer DEFAULT 0, LastASADefault1 integer DEFAULT 0,
  LastASADefault2 integer DEFAULT 0, LastTarget integer DEFAULT 0, LRC real DEFAULT 0, mc_mobileRed integer DEFAULT 0, NewLine integer DEFAULT 0,
  OutstandingAdjustment integer DEFAULT 0, rdCount integer DEFAULT 0, rg_IncludeInEC integer DEFAULT 0, rg_pct real DEFAULT 0, rg_sku text DEFAULT '',
  sg_ChippedLinen integer DEFAULT 0, sg_garment integer DEFAULT 0, sg_MatTracking integer DEFAULT 0, sg_noCC integer DEFAULT 0, sg_RecalcSRCPositiveOnly integer DEFAULT 0, sg_ReplGroup text DEFAULT '',
  sg_volcls integer DEFAULT 0, su_AllowInvAdj integer DEFAULT 0, su_desc text DEFAULT '', su_excludeDiscounts integer DEFAULT 0, su_highlightChanges integer DEFAULT 0,
  su_NoMobileAdj integer DEFAULT 0, su_RequireSoilOnAccept integer DEFAULT 0, su_supergr text DEFAULT '', tax_code text DEFAULT '', vc_matlist integer DEFAULT 0,
  PRIMARY KEY(scope_branch, scope_route, scope_date, hd_invoice, hd_date, hd_line));
CREATE TABLE riSpecInv(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  si_cuid integer DEFAULT 0, si_due text DEFAULT '', si_duid integer DEFAULT 0, si_empl text DEFAULT '', si_holdout text DEFAULT '',
  si_ItemID integer DEFAULT 0, si_original text DEFAULT '', si_qty integer DEFAULT 0, si_size_a text DEFAULT '', si_size_b text DEFAULT '',
  si_sku text DEFAULT '', si_soilPull text DEFAULT '',
  PRIMARY KEY(scope_branch, scope_route, scope_date, si_cuid, si_duid, si_empl, si_ItemID, si_sku, si_size_a, si_size_b));
CREATE TABLE riFutureTran(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  ft_code text DEFAULT '', ft_cuid integer DEFAULT 0, ft_date text DEFAULT '1900-01-01', ft_duid integer DEFAULT 0, ft_empl text DEFAULT '',
  ft_ItemID integer DEFAULT 0, ft_qty integer DEFAULT 0, ft_size_a text DEFAULT '', ft_size_b text DEFAULT '', ft_skugrup text DEFAULT '',
  PRIMARY KEY(scope_branch, scope_route, scope_date, ft_cuid, ft_duid, ft_empl, ft_ItemID, ft_skugrup, ft_size_a, ft_size_b, ft_date, ft_code));
CREATE TABLE riempod(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  ef_date text DEFAULT '1900-01-01', ef_duid integer DEFAULT 0, ef_invoice text DEFAULT '', ef_line integer DEFAULT 0, ef_NoDel integer DEFAULT 0,
  ef_req integer DEFAULT 0, ef_week integer DEFAULT 0, rdCount integer DEFAULT 0,
  PRIMARY KEY(scope_branch, scope_route, scope_date, ef_duid, ef_invoice, ef_line, ef_week));
CREATE TABLE CashDelay(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  cd_checkno text DEFAULT '', cd_cuid integer DEFAULT 0, cd_date text DEFAULT '1900-01-01', cd_invAmt real DEFAULT 0, cd_invoice text DEFAULT '',
  cd_paid real DEFAULT 0, cd_paid_hh real DEFAULT 0, cd_paytype text DEFAULT '', cd_seq text DEFAULT '', Paid real DEFAULT 0,
  PRIMARY KEY(scope_branch, scope_route, scope_date, cd_cuid, cd_invoice, cd_seq));
CREATE TABLE ServiceNotes(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  rdCount integer DEFAULT 0, sn_create_timestamp text DEFAULT '', sn_cuid integer DEFAULT 0, sn_duid integer DEFAULT 0, sn_empl text DEFAULT '',
  sn_invDate text DEFAULT '1900-01-01', sn_invoice text DEFAULT '', sn_ItemID integer DEFAULT 0, sn_level text DEFAULT '', sn_line integer DEFAULT 0,
  sn_notes text DEFAULT '', sn_size_a text DEFAULT '', sn_size_b text DEFAULT '', sn_sku text DEFAULT '', sn_subtype text DEFAULT '',
  sn_type text DEFAULT '',
  PRIMARY KEY(scope_branch, scope_route, scope_date, sn_invoice, sn_line, sn_level, sn_cuid, sn_duid, sn_empl, sn_sku, sn_size_a, sn_size_b, sn_type, sn_subtype));
CREATE TABLE sncstype(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  tp_sub_type text DEFAULT '', tp_type text DEFAULT '',
  PRIMARY KEY(scope_branch, scope_route, scope_date, tp_type, tp_sub_type));
CREATE TABLE ipctrncd(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  tc_bill_ur integer DEFAULT 0, tc_code text DEFAULT '', tc_desc text DEFAULT '', tc_future integer DEFAULT 0, tc_NoReplMsg integer DEFAULT 0,
  tc_replwoAMA integer DEFAULT 0, tc_sr_ma integer DEFAULT 0, tc_type text DEFAULT '',
  PRIMARY KEY(scope_branch, scope_route, scope_date, tc_code));
CREATE TABLE raiar(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  rc_code text DEFAULT '', rc_desc text DEFAULT '', rc_officeOnly integer DEFAULT 0, rc_redate integer DEFAULT 0,
  PRIMARY KEY(scope_branch, scope_route, scope_date, rc_code));
CREATE TABLE stopList(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  st_date text DEFAULT '1900-01-01', st_empl text DEFAULT '', st_invoice text DEFAULT '', st_ItemID integer DEFAULT 0, st_line integer DEFAULT 0,
  st_size_a text DEFAULT '', st_size_b text DEFAULT '', st_sku text DEFAULT '', st_type text DEFAULT '',
  PRIMARY KEY(scope_branch, scope_route, scope_date, st_invoice, st_line, st_date, st_type));
CREATE TABLE stgrade(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  st_fr_wash integer DEFAULT 0, st_grade text DEFAULT '', st_priorty integer DEFAULT 0, st_to_wash integer DEFAULT 0,
  PRIMARY KEY(scope_branch, scope_route, scope_date, st_grade));
CREATE TABLE amRouteMessaging(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  rdCount integer DEFAULT 0, rm_account integer DEFAULT 0, rm_branch integer DEFAULT 0, rm_count integer DEFAULT 0, rm_cuid integer DEFAULT 0,
  rm_dept text DEFAULT '', rm_duid integer DEFAULT 0, rm_empl text DEFAULT '', rm_ent_dt text DEFAULT '1900-01-01', rm_inv_dt text DEFAULT '1900-01-01',
  rm_invoice text DEFAULT '', rm_ItemID integer DEFAULT 0, rm_LastOrderDate text DEFAULT '1900-01-01', rm_LastOrderQty integer DEFAULT 0, rm_lvl text DEFAULT '',
  rm_msg text DEFAULT '', rm_pull_dt text DEFAULT '1900-01-01', rm_response text DEFAULT '', rm_ret integer DEFAULT 0, rm_route integer DEFAULT 0,
  rm_rpt integer DEFAULT 0, rm_sent integer DEFAULT 0, rm_size_a text DEFAULT '', rm_size_b text DEFAULT '', rm_sku text DEFAULT '',
  rm_type text DEFAULT '', rm_viewed integer DEFAULT 0,
  PRIMARY KEY(scope_branch, scope_route, scope_date, rm_invoice, rm_branch, rm_route, rm_count, rm_cuid));
CREATE TABLE garmis(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  ei_brc real DEFAULT 0, ss_upchrg real DEFAULT 0, em_locker text DEFAULT '', InvalidScan text DEFAULT '', InventoryScan integer DEFAULT 0, is_account integer DEFAULT 0, is_acid integer DEFAULT 0,
  is_branch integer DEFAULT 0, is_bundlebc text DEFAULT '', is_cancel text DEFAULT '', is_CancelScan text DEFAULT '', is_changed integer DEFAULT 0,
  is_count integer DEFAULT 0, is_cuid integer DEFAULT 0, is_cust_stat text DEFAULT '', is_dept text DEFAULT '', is_desc text DEFAULT '',
  is_dt_insv text DEFAULT '1900-01-01', is_duid integer DEFAULT 0, is_empl text DEFAULT '', is_flag text DEFAULT '', is_garment text DEFAULT '',
  is_ItemID integer DEFAULT 0, is_LastBilled text DEFAULT '', is_LostCancelled integer DEFAULT 0, is_name text DEFAULT '', is_NOF integer DEFAULT 0,
  is_prev_dt text DEFAULT '1900-01-01', is_prev_st text DEFAULT '', is_proc_st text DEFAULT '', is_replace integer DEFAULT 0, is_rfid text DEFAULT '',
  is_scanned integer DEFAULT 0, is_serv_wk integer DEFAULT 0, is_size_a text DEFAULT '', is_size_b text DEFAULT '', is_skugrup text DEFAULT '',
  is_srv_cod text DEFAULT '', is_srv_rep text DEFAULT '', is_stat_dt text DEFAULT '1900-01-01', is_trn_cod text DEFAULT '', rdCount integer DEFAULT 0,
  ScanTime text DEFAULT '', sg_Curtain integer DEFAULT 0, Discontinued integer DEFAULT 0,
  PRIMARY KEY(scope_branch, scope_route, scope_date, is_garment, is_rfid));
CREATE TABLE insrvcod(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  se_code text DEFAULT '', se_descrip text DEFAULT '', se_BlockNoReplWO integer DEFAULT 0,
  PRIMARY KEY(scope_branch, scope_route, scope_date, se_code));
CREATE TABLE instatus(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  st_code text DEFAULT '', st_cs_sel integer DEFAULT 0, st_desc text DEFAULT '',
  PRIMARY KEY(scope_branch, scope_route, scope_date, st_code));
CREATE TABLE inskusiz(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  ss_discontinued integer DEFAULT 0, ss_size_a text DEFAULT '', ss_size_b text DEFAULT '', ss_skugrup text DEFAULT '', ss_sspr real DEFAULT 0,
  ss_upchrg real DEFAULT 0,
  PRIMARY KEY(scope_branch, scope_route, scope_date, ss_skugrup, ss_size_a, ss_size_b));
CREATE TABLE SizeChange(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  id_empl text DEFAULT '', id_invoice text DEFAULT '', id_ItemID integer DEFAULT 0, id_newa text DEFAULT '', id_newb text DEFAULT '',
  id_newSKU text DEFAULT '', id_size_a text DEFAULT '', id_size_b text DEFAULT '', id_sku text DEFAULT '', id_Trans text DEFAULT '',
  rdCount integer DEFAULT 0,
  PRIMARY KEY(scope_branch, scope_route, scope_date, id_invoice, id_empl, id_ItemID, id_sku, id_size_a, id_size_b));
CREATE TABLE CopyAdd(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  ca_duid integer DEFAULT 0, ca_emblem text DEFAULT '', ca_empl text DEFAULT '', ca_firstn text DEFAULT '', ca_freq integer DEFAULT 0,
  ca_fri integer DEFAULT 0, ca_invoice text DEFAULT '', ca_lastn text DEFAULT '', ca_line integer DEFAULT 0, ca_locker text DEFAULT '',
  ca_mingrd text DEFAULT '', ca_mon integer DEFAULT 0, ca_onetimeadd integer DEFAULT 0, ca_onetimeprice real DEFAULT 0, ca_onetimeqty integer DEFAULT 0,
  ca_origempl text DEFAULT '', ca_origItemID integer DEFAULT 0, ca_origsizea text DEFAULT '', ca_origsizeb text DEFAULT '', ca_prebill integer DEFAULT 0,
  ca_price real DEFAULT 0, ca_qty integer DEFAULT 0, ca_recurringadd integer DEFAULT 0, ca_reqgrd text DEFAULT '', ca_routeadd integer DEFAULT 0,
  ca_sat integer DEFAULT 0, ca_size_a text DEFAULT '', ca_size_b text DEFAULT '', ca_sku text DEFAULT '', ca_specIns1 text DEFAULT '',
  ca_specIns2 text DEFAULT '', ca_specIns3 text DEFAULT '', ca_specIns4 text DEFAULT '', ca_ss_num text DEFAULT '', ca_sun integer DEFAULT 0,
  ca_thu integer DEFAULT 0, ca_trn_cd text DEFAULT '', ca_tue integer DEFAULT 0, ca_wed integer DEFAULT 0, cell_number text DEFAULT '',
  email text DEFAULT '', phone_number text DEFAULT '', rdCount integer DEFAULT 0,
  PRIMARY KEY(scope_branch, scope_route, scope_date, ca_invoice, ca_line));
CREATE TABLE raRteCleanReturn(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  cr_branch integer DEFAULT 0, cr_cleanRtn integer DEFAULT 0, cr_date text DEFAULT '1900-01-01', cr_route integer DEFAULT 0, cr_size_a text DEFAULT '',
  cr_size_b text DEFAULT '', cr_sku text DEFAULT '', rdCount integer DEFAULT 0, skuab text DEFAULT '',
  PRIMARY KEY(scope_branch, scope_route, scope_date, cr_branch, cr_route, cr_date, cr_sku, cr_size_a, cr_size_b));
CREATE TABLE raRteAuditSigs(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  rdCount integer DEFAULT 0, rs_branch integer DEFAULT 0, rs_date text DEFAULT '1900-01-01', rs_mgrInits text DEFAULT '', rs_mgrSig blob,
  rs_mgrSigDate text DEFAULT '1900-01-01', rs_route integer DEFAULT 0, rs_rtemanInits text DEFAULT '', rs_rtemanSig blob, rs_rtemanSigDate text DEFAULT '1900-01-01',
  PRIMARY KEY(scope_branch, scope_route, scope_date, rs_branch, rs_route, rs_date));
CREATE TABLE MatScans(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  ms_cuid integer DEFAULT 0, ms_datetime text DEFAULT '1900-01-01', ms_id integer DEFAULT 0, rdCount integer DEFAULT 0,
  PRIMARY KEY(scope_branch, scope_route, scope_date, ms_id));
CREATE TABLE VehicleMaint(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  rdCount integer DEFAULT 0, vm_Cost real DEFAULT 0, vm_EndingMileage real DEFAULT 0, vm_GallonsPumped real DEFAULT 0, vm_Initials text DEFAULT '',
  vm_TankID integer DEFAULT 0, vm_UseTank integer DEFAULT 0, vm_VehicleID text DEFAULT '',
  PRIMARY KEY(scope_branch, scope_route, scope_date, vm_VehicleID));
CREATE TABLE UnloadCarts(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  rdCount integer DEFAULT 0, uc_cart text DEFAULT '', uc_CartNo integer DEFAULT 0, uc_cuid integer DEFAULT 0, uc_date text DEFAULT '1900-01-01',
  uc_duid integer DEFAULT 0, uc_GrossWeight text DEFAULT '',
  PRIMARY KEY(scope_branch, scope_route, scope_date, uc_cuid, uc_duid, uc_CartNo, uc_date));
CREATE TABLE UnloadItems(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  ui_CartNo integer DEFAULT 0, ui_CleanCount integer DEFAULT 0, ui_cuid integer DEFAULT 0, ui_duid integer DEFAULT 0, ui_ItemNo integer DEFAULT 0,
  PRIMARY KEY(scope_branch, scope_route, scope_date, ui_cuid, ui_duid, ui_CartNo, ui_ItemNo));
CREATE TABLE ReplWO(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  rdCount integer DEFAULT 0, wo_abuse integer DEFAULT 0, wo_ApprovedBy text DEFAULT '', wo_BadgeID text DEFAULT '', wo_Emblem text DEFAULT '',
  wo_GarmentID text DEFAULT '', wo_grade text DEFAULT '', wo_NotFound integer DEFAULT 0, wo_order integer DEFAULT 0, wo_ragout integer DEFAULT 0,
  wo_TC text DEFAULT '',
  PRIMARY KEY(scope_branch, scope_route, scope_date, wo_GarmentID));
CREATE TABLE SoilCount(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  rdCount integer DEFAULT 0, sc_abused integer DEFAULT 0, sc_clean integer DEFAULT 0, sc_cuid integer DEFAULT 0, sc_desc text DEFAULT '',
  sc_duid integer DEFAULT 0, sc_empl text DEFAULT '', sc_firstn text DEFAULT '', sc_ID integer DEFAULT 0, sc_ItemID integer DEFAULT 0,
  sc_lastn text DEFAULT '', sc_locker text DEFAULT '', sc_lost integer DEFAULT 0, sc_pr_type real DEFAULT 0, sc_ragout integer DEFAULT 0,
  sc_ras_qty integer DEFAULT 0, sc_size_a text DEFAULT '', sc_size_b text DEFAULT '', sc_sku text DEFAULT '', sc_soil integer DEFAULT 0,
  PRIMARY KEY(scope_branch, scope_route, scope_date, sc_cuid, sc_duid, sc_empl, sc_ItemID, sc_sku, sc_size_a, sc_size_b));
CREATE TABLE routelist(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  rl_route integer DEFAULT 0,
  PRIMARY KEY(scope_branch, scope_route, scope_date, rl_route));
CREATE TABLE DPCustomer(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  dc_cuid integer DEFAULT 0, dc_flat_rt real DEFAULT 0, dc_InventoryRate real DEFAULT 0, dc_maxamt real DEFAULT 0, dc_maxpct real DEFAULT 0,
  dc_name text DEFAULT '', dc_pct real DEFAULT 0, dc_pctMin real DEFAULT 0, dp_afterSM integer DEFAULT 0, dp_BillingGroup integer DEFAULT 0,
  dp_BillMode integer DEFAULT 0, dp_BothFlatPct real DEFAULT 0, dp_DSOnly integer DEFAULT 0, dp_excludeCustomGarments text DEFAULT '', dp_ExcludeRevClases text DEFAULT '',
  dp_IncludeAbuse integer DEFAULT 0, dp_IncludeANC integer DEFAULT 0, dp_IncludeARC integer DEFAULT 0, dp_IncludeLoss integer DEFAULT 0, dp_IncludeLowerGroups integer DEFAULT 0,
  dp_IncludeRepl integer DEFAULT 0, dp_IncludeSRC integer DEFAULT 0, dp_IncludeURI integer DEFAULT 0, dp_MBE integer DEFAULT 0, dp_recalc integer DEFAULT 0,
  dp_recalcAddToInvoice integer DEFAULT 0, dp_recalcPositiveOnly integer DEFAULT 0, dp_RSOnly integer DEFAULT 0, dp_sku text DEFAULT '', dp_TransCodes text DEFAULT '',
  dw_BillByWearer integer DEFAULT 0,
  PRIMARY KEY(scope_branch, scope_route, scope_date, dc_cuid, dp_sku));
CREATE TABLE openWo(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  ow_cuid integer DEFAULT 0, ow_delv_dt text DEFAULT '1900-01-01', ow_desc text DEFAULT '', ow_duid integer DEFAULT 0, ow_empl text DEFAULT '',
  ow_firstn text DEFAULT '', ow_iss_dt text DEFAULT '1900-01-01', ow_ItemID integer DEFAULT 0, ow_lastn text DEFAULT '', ow_q_assgn integer DEFAULT 0,
  ow_q_order integer DEFAULT 0, ow_size_a text DEFAULT '', ow_size_b text DEFAULT '', ow_skugrup text DEFAULT '', ow_tc_desc text DEFAULT '',
  ow_tran_cd text DEFAULT '', ow_wo text DEFAULT '', ow_wo_msg text DEFAULT '',
  PRIMARY KEY(scope_branch, scope_route, scope_date, ow_wo));
CREATE TABLE ServiceAttach(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  rdCount integer DEFAULT 0, sa_attachment blob, sa_cuid integer DEFAULT 0, sa_date text DEFAULT '1900-01-01', sa_desc text DEFAULT '',
  sa_filename text DEFAULT '', sa_id integer DEFAULT 0, sa_invoice text DEFAULT '', sa_level text DEFAULT '', sa_line integer DEFAULT 0,
  sa_size integer DEFAULT 0, sa_type text DEFAULT '',
  PRIMARY KEY(scope_branch, scope_route, scope_date, sa_id));
CREATE TABLE riskugrp(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  sg_damage integer DEFAULT 0, sg_desc text DEFAULT '', sg_DesignerPrograms text DEFAULT '', sg_ds text DEFAULT '', sg_expLife integer DEFAULT 0,
  sg_garment integer DEFAULT 0, sg_max real DEFAULT 0, sg_min integer DEFAULT 0, sg_routeadd integer DEFAULT 0, sg_skugrup text DEFAULT '',
  sg_sspr real DEFAULT 0, sg_supergr text DEFAULT '', sg_tmp integer DEFAULT 0, sg_tpp integer DEFAULT 0, sg_volcls integer DEFAULT 0,
  su_desc text DEFAULT '', tax_code text DEFAULT '',
  PRIMARY KEY(scope_branch, scope_route, scope_date, sg_skugrup));
CREATE TABLE snoption(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  op_ac_code text DEFAULT '', op_ac_desc text DEFAULT '', op_billcde text DEFAULT '', op_CUID integer DEFAULT 0, op_duid integer DEFAULT 0,
  op_ee_code text DEFAULT '', op_emb_flg integer DEFAULT 0, op_empl text DEFAULT '', op_level text DEFAULT '', op_size_a text DEFAULT '',
  op_size_b text DEFAULT '', op_skugrup text DEFAULT '', op_supergr text DEFAULT '', op_trn_cds text DEFAULT '', rdcount integer DEFAULT 0,
  PRIMARY KEY(scope_branch, scope_route, scope_date, op_CUID, op_duid, op_empl, op_skugrup, op_size_a, op_size_b, op_ac_code));
CREATE TABLE snembmas(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  ee_ac_code text DEFAULT '', ee_code text DEFAULT '', ee_gendesc text DEFAULT '', ee_type text DEFAULT '',
  PRIMARY KEY(scope_branch, scope_route, scope_date, ee_code));
CREATE TABLE riemploy(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  changed integer DEFAULT 0, DeliveredCount integer DEFAULT 0, em_barcode text DEFAULT '', em_cuid integer DEFAULT 0, em_CurtainChangeFreq integer DEFAULT 0,
  em_CurtainChangeStart text DEFAULT '', em_duid integer DEFAULT 0, em_empl text DEFAULT '', em_firstn text DEFAULT '', em_iss_grd text DEFAULT '',
  em_LastCurtainChangeBy text DEFAULT '', em_LastCurtainChangeDt text DEFAULT '', em_lastn text DEFAULT '', em_locker text DEFAULT '', em_NotAvailable text DEFAULT '1900-01-01',
  em_NotAvailableReason text DEFAULT '', em_stop_dt text DEFAULT '1900-01-01', em_TempChange text DEFAULT '1900-01-01', EmplId integer DEFAULT 0, MovedCount integer DEFAULT 0, New integer DEFAULT 0,
  NOFCount integer DEFAULT 0, rdCount integer DEFAULT 0,
  PRIMARY KEY(scope_branch, scope_route, scope_date, EmplId));
CREATE TABLE garmwh(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  BilledDate text DEFAULT '1900-01-01', scanned integer DEFAULT 0, wa_acid integer DEFAULT 0, wa_cuid integer DEFAULT 0, wa_duid integer DEFAULT 0, wa_empl text DEFAULT '',
  wa_garment text DEFAULT '', wa_prev_dt text DEFAULT '1900-01-01', wa_prev_st real DEFAULT 0, wa_proc_st real DEFAULT 0, wa_rfid text DEFAULT '',
  wa_size_a text DEFAULT '', wa_size_b text DEFAULT '', wa_skugrup text DEFAULT '', wa_stat_dt text DEFAULT '1900-01-01',
  PRIMARY KEY(scope_branch, scope_route, scope_date, wa_garment));
CREATE TABLE ricustitm(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  ci_brc real DEFAULT 0, ci_cuid integer DEFAULT 0, ci_DesignerPrograms text DEFAULT '', ci_DesignerProgramsBlank integer DEFAULT 0, ci_flat_rt real DEFAULT 0,
  ci_lrc real DEFAULT 0, ci_min_chg real DEFAULT 0, ci_min_pct real DEFAULT 0, ci_pr_type real DEFAULT 0, ci_size_a text DEFAULT '',
  ci_size_b text DEFAULT '', ci_sku text DEFAULT '', ci_unit_pr real DEFAULT 0, sg_desc text DEFAULT '', sg_discontinued integer DEFAULT 0,
  PRIMARY KEY(scope_branch, scope_route, scope_date, ci_cuid, ci_sku, ci_size_a, ci_size_b));
CREATE TABLE NotAvailableReasons(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  na_code text DEFAULT '', na_desc text DEFAULT '',
  PRIMARY KEY(scope_branch, scope_route, scope_date, na_code));
CREATE TABLE clBundles(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  lb_BundleBC text DEFAULT '', lb_cuid integer DEFAULT 0, lb_duid integer DEFAULT 0, lb_empl text DEFAULT '', lb_InvoiceDate text DEFAULT '1900-01-01',
  lb_InvoiceNumber text DEFAULT '', lb_ItemID integer DEFAULT 0, lb_size integer DEFAULT 0, lb_size_a text DEFAULT '', lb_size_b text DEFAULT '',
  lb_sku text DEFAULT '', lb_Status text DEFAULT '', lb_StatusDate text DEFAULT '1900-01-01',
  PRIMARY KEY(scope_branch, scope_route, scope_date, lb_BundleBC));
CREATE TABLE sncsatrisk(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  csa_code text DEFAULT '', csa_desc text DEFAULT '',
  PRIMARY KEY(scope_branch, scope_route, scope_date, csa_code));
CREATE TABLE EmailContacts(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  co_CUID integer DEFAULT 0, co_Email text DEFAULT '', co_Name text DEFAULT '', co_Title text DEFAULT '',
  PRIMARY KEY(scope_branch, scope_route, scope_date, co_CUID, co_Email));
CREATE TABLE BadgeID(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  bg_ID integer DEFAULT 0,
  PRIMARY KEY(scope_branch, scope_route, scope_date, bg_ID));
CREATE TABLE EnergyScale(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  es_InvSub real DEFAULT 0,
  PRIMARY KEY(scope_branch, scope_route, scope_date, es_InvSub));
CREATE TABLE SC_WO(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  rdCount integer DEFAULT 0, sc_cancel text DEFAULT '', sc_duid integer DEFAULT 0, sc_empl text DEFAULT '', sc_garmentID text DEFAULT '',
  sc_invoice text DEFAULT '', sc_ItemID integer DEFAULT 0, sc_newA text DEFAULT '', sc_newB text DEFAULT '', sc_newSKU text DEFAULT '',
  sc_qty integer DEFAULT 0, sc_size_a text DEFAULT '', sc_size_b text DEFAULT '', sc_sku text DEFAULT '', sc_trans text DEFAULT '',
  PRIMARY KEY(scope_branch, scope_route, scope_date, sc_invoice, sc_duid, sc_empl, sc_ItemID, sc_garmentID));
CREATE TABLE raplant2(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  avatax integer DEFAULT 0, cf_CRMURL text DEFAULT '', cf_excludeMinOnPT17Credit integer DEFAULT 0, cf_PT17editmobile integer DEFAULT 0, soil_bag_barcode_length integer DEFAULT 0);
CREATE TABLE InventoryChanges(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  ic_cuid integer DEFAULT 0, ic_date text DEFAULT '1900-01-01', ic_duid integer DEFAULT 0, ic_empl text DEFAULT '', ic_garmentID text DEFAULT '',
  ic_invoice text DEFAULT '', ic_ItemID integer DEFAULT 0, ic_line integer DEFAULT 0, ic_size_a text DEFAULT '', ic_size_b text DEFAULT '',
  ic_sku text DEFAULT '', ic_trn_cd text DEFAULT '', rdCount integer DEFAULT 0,
  PRIMARY KEY(scope_branch, scope_route, scope_date, ic_invoice, ic_line, ic_garmentID));
CREATE TABLE GarmentVerificationReason(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  gv_code text DEFAULT '', gv_desc text DEFAULT '',
  PRIMARY KEY(scope_branch, scope_route, scope_date, gv_code));
CREATE TABLE soil_bag(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  barcode text DEFAULT '', customer_id integer DEFAULT 0, delivery_unit_id integer DEFAULT 0, in_service_date text DEFAULT '1900-01-01', label_scan_date text DEFAULT '1900-01-01',
  last_scan_date text DEFAULT '1900-01-01', rdCount integer DEFAULT 0,
  PRIMARY KEY(scope_branch, scope_route, scope_date, barcode));
CREATE TABLE route(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  EndedTime text, StartedTime text);
CREATE TABLE RouteLists(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  rdCount integer DEFAULT 0, rl_code text DEFAULT '', rl_CompleteTime text DEFAULT '', rl_Cuid integer DEFAULT 0, rl_desc text DEFAULT '',
  rl_ID integer DEFAULT 0, rl_incompleteCode text DEFAULT '', rl_Initials text DEFAULT '', rl_PromptAtAccept integer DEFAULT 0, rl_PromptAtCustomerStart integer DEFAULT 0,
  rl_PromptAtRouteEnd integer DEFAULT 0, rl_PromptAtRouteStart integer DEFAULT 0, rl_PromptForSignature integer DEFAULT 0, rl_requireReasonCode integer DEFAULT 0, rl_Signature blob,
  rl_SignatureRequired integer DEFAULT 0, rl_type text DEFAULT '',
  PRIMARY KEY(scope_branch, scope_route, scope_date, rl_ID));
CREATE TABLE RouteListItems(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  rdCount integer DEFAULT 0, ri_AllowEdits integer DEFAULT 0, ri_AllowMultipleResponses text DEFAULT '', ri_DecimalPlaces integer DEFAULT 0, ri_GenerateSystemEvent integer DEFAULT 0,
  ri_ID integer DEFAULT 0, ri_Item integer DEFAULT 0, ri_Order integer DEFAULT 0, ri_Prompt text DEFAULT '', ri_Response text DEFAULT '',
  ri_ResponseRequired integer DEFAULT 0, ri_ResponseValues text DEFAULT '', ri_Signature blob, ri_SystemEventValues text DEFAULT '', ri_Type integer DEFAULT 0,
  PRIMARY KEY(scope_branch, scope_route, scope_date, ri_ID, ri_Item));
CREATE TABLE MobileRouteLists(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  ml_customers text DEFAULT '', rl_AllowMultiple integer DEFAULT 0, rl_code text DEFAULT '', rl_desc text DEFAULT '', rl_PromptAtAccept integer DEFAULT 0, rl_PromptAtCustomerStart integer DEFAULT 0,
  rl_PromptAtRouteEnd integer DEFAULT 0, rl_PromptAtRouteStart integer DEFAULT 0, rl_PromptForSignature integer DEFAULT 0, rl_requireReasonCode integer DEFAULT 0, rl_SignatureRequired integer DEFAULT 0,
  rl_type text DEFAULT '',
  PRIMARY KEY(scope_branch, scope_route, scope_date, rl_code));
CREATE TABLE MobileRouteListItems(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  ri_code text DEFAULT '', ri_Item integer DEFAULT 0, ri_Order integer DEFAULT 0, ri_AllowEdits integer DEFAULT 0, ri_AllowMultipleResponses text DEFAULT '',
  ri_DecimalPlaces integer DEFAULT 0, ri_GenerateSystemEvent integer DEFAULT 0, ri_Prompt text DEFAULT '', ri_ResponseRequired integer DEFAULT 0, ri_ResponseValues text DEFAULT '',
  ri_SystemEventValues text DEFAULT '', ri_Type integer DEFAULT 0,
  PRIMARY KEY(scope_branch, scope_route, scope_date, ri_code, ri_Item));
CREATE TABLE RouteListIncompleteCodes(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  ic_description text DEFAULT '', ic_incompleteCode text DEFAULT '',
  PRIMARY KEY(scope_branch, scope_route, scope_date, ic_incompleteCode));
CREATE TABLE RouteLoad(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  Branch integer DEFAULT 0, CuID integer DEFAULT 0, DuID integer DEFAULT 0, OperatorID text DEFAULT '', RFID text DEFAULT '',
  Route integer DEFAULT 0, RouteDate text DEFAULT '1900-01-01', ScanDate text DEFAULT '1900-01-01', SizeA text DEFAULT '', SizeB text DEFAULT '',
  SKU text DEFAULT '',
  PRIMARY KEY(scope_branch, scope_route, scope_date, RFID));
CREATE TABLE Tags(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  tag text DEFAULT '',
  PRIMARY KEY(scope_branch, scope_route, scope_date, tag));
CREATE TABLE raGasTankList(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  gl_default integer DEFAULT 0, gl_ID integer DEFAULT 0, gl_Name text DEFAULT '',
  PRIMARY KEY(scope_branch, scope_route, scope_date, gl_ID));
CREATE TABLE BundleSetSKUs(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  bs_price real DEFAULT 0, bs_qty integer DEFAULT 0, bs_SetSKU text DEFAULT '', bs_size_a text DEFAULT '', bs_size_b text DEFAULT '',
  bs_sku text DEFAULT '',
  PRIMARY KEY(scope_branch, scope_route, scope_date, bs_SetSKU, bs_sku, bs_size_a, bs_size_b));
CREATE TABLE DueToBuy(
  scope_branch integer NOT NULL DEFAULT 0, scope_route integer NOT NULL DEFAULT 0, scope_date text NOT NULL DEFAULT '',
  dt_Alert integer DEFAULT 0, dt_date text DEFAULT '1900-01-01', dt_desc text DEFAULT '', dt_DueToOrder integer DEFAULT 0, dt_invoice text DEFAULT '',
  dt_OrderQuantity integer DEFAULT 0, dt_skugrup text DEFAULT '',
  PRIMARY KEY(scope_branch, scope_route, scope_date, dt_invoice, dt_skugrup, dt_date));
