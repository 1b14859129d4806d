-- Sample office for the stand-in office web service (stubs.office.OfficeServer): one plant, branch 1
-- route 5 with two route days (2025-07-15, 2025-07-16), a few customers with invoices, garments, route
-- messages and route lists, with the route options of every Home tile on. Columns left out take the
-- office defaults (0, '' or 1900-01-01). Scope: scope_branch/scope_route 0 = all, scope_date '' = all days.
-- A customer that is not healthcare has delivery unit 0, as the app's customer search gives it.

INSERT INTO setting(key, value) VALUES('registration_password', '1234');
INSERT INTO setting(key, value) VALUES('android_version', '2025.7.0');
INSERT INTO route_day(branch, route, date) VALUES(1, 5, '2025-07-15');
INSERT INTO route_day(branch, route, date) VALUES(1, 5, '2025-07-16');
INSERT INTO tax_rate(zip, tax_code, rate, gst_rate) VALUES('*', '*', 0.0625, 0.05);

-- plant and route options
INSERT INTO ris_mast(ris_sys1, ris_cuscod, ris_cussub, ris_sys28) VALUES('ARA20', 1000, '', '');
INSERT INTO amPlant(ma_rf_len, ma_len2, ma_len_lbl) VALUES(16, 4, '      LBS ');
INSERT INTO raplant(cf_mondel, cf_tuedel, cf_weddel, cf_thudel, cf_fridel, cf_mv_PollFreq, cf_DueDays, cf_HoldoutDays, cf_SoilPullDays)
  VALUES(1, 1, 1, 1, 1, 2, 30, 7, 14);
INSERT INTO raplant2(cf_CRMURL, avatax, soil_bag_barcode_length) VALUES('', 0, 10);
INSERT INTO inmaster(ma_abu_ro) VALUES(0);
INSERT INTO raroute(scope_branch, scope_route, rt_branch, rt_route, rt_invoice, rt_soil, rt_count, rt_rteAudit, rt_garminq, rt_MatScan,
  rt_Unload, rt_ReplWO, rt_ScanCurtains, rt_UseRouteLists, rt_RequireRouteStartEnd, rt_CLBulkAssignmentOnSite, assign_soil_bags,
  rt_CountType, rt_maxRdtDays, rt_srv_cd, rt_sel_code)
  VALUES(1, 5, 1, 5, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 30, '', '');
INSERT INTO routelist(scope_branch, scope_route, rl_route) VALUES(1, 5, 6);
INSERT INTO amRouteUsers(ru_user, ru_password, ru_SQL) VALUES('DRIVER', '1234', '1');

-- codes
INSERT INTO ipctrncd(tc_code, tc_desc, tc_type) VALUES('D', 'Delivery', 'D');
INSERT INTO ipctrncd(tc_code, tc_desc, tc_type) VALUES('P', 'Pickup', 'P');
INSERT INTO raiar(rc_code, rc_desc) VALUES('01', 'Customer refused');
INSERT INTO stgrade(st_grade, st_priorty) VALUES('N', 1);
INSERT INTO insrvcod(se_code, se_descrip) VALUES('RP', 'Repair');
INSERT INTO insrvcod(se_code, se_descrip) VALUES('ST', 'Stain');
INSERT INTO instatus(st_code, st_desc, st_cs_sel) VALUES('A', 'Active', 1);
INSERT INTO instatus(st_code, st_desc, st_cs_sel) VALUES('L', 'Lost', 1);
INSERT INTO sncstype(tp_type, tp_sub_type) VALUES('Service', 'Missed delivery');
INSERT INTO NotAvailableReasons(na_code, na_desc) VALUES('CL', 'Closed');
INSERT INTO riskugrp(sg_skugrup, sg_desc, sg_garment, sg_supergr, su_desc, tax_code) VALUES('SHIRT01', 'Work shirt', 1, 'GARM', 'Garments', 'TX');
INSERT INTO riskugrp(sg_skugrup, sg_desc, sg_garment, sg_supergr, su_desc, tax_code) VALUES('MAT0305', 'Floor mat 3x5', 0, 'MATS', 'Mats', 'TX');
INSERT INTO inskusiz(ss_skugrup, ss_size_a, ss_size_b, ss_sspr) VALUES('SHIRT01', 'L', '', 12.0);
INSERT INTO inskusiz(ss_skugrup, ss_size_a, ss_size_b, ss_sspr) VALUES('SHIRT01', 'XL', '', 12.0);

-- invoices: Acme Diner (customer 1001) and Mercy Clinic (customer 1002, healthcare) on each day
INSERT INTO rainvhhd(scope_branch, scope_route, scope_date, hh_invoice, hh_date, hh_branch, hh_route, hh_stop, hh_cuid, hh_account, hh_dept,
  hh_name, hh_addr1, hh_city, hh_state, hh_zip, hh_phone, hh_paytype, hh_terms, hh_lines, hh_freq, hh_taxable, tax_code, hh_healthcare,
  hh_starttime, hh_stoptime, hh_timestamp, hh_original_inv_date)
  VALUES(1, 5, '2025-07-15', '100001', '2025-07-15', 1, 5, 1, 1001, 1001, '', 'Acme Diner', '12 Main St', 'Springfield', 'IL', '62701', '5550100', 'CHG', 'NET30', 2, 1, 1, 'TX', 0, '1900-01-01', '1900-01-01', '1900-01-01', '2025-07-15'),
        (1, 5, '2025-07-15', '100002', '2025-07-15', 1, 5, 2, 1002, 1002, '', 'Mercy Clinic', '40 Oak Ave', 'Springfield', 'IL', '62702', '5550200', 'CHG', 'NET30', 1, 1, 1, 'TX', 1, '1900-01-01', '1900-01-01', '1900-01-01', '2025-07-15'),
        (1, 5, '2025-07-16', '100011', '2025-07-16', 1, 5, 1, 1001, 1001, '', 'Acme Diner', '12 Main St', 'Springfield', 'IL', '62701', '5550100', 'CHG', 'NET30', 1, 1, 1, 'TX', 0, '1900-01-01', '1900-01-01', '1900-01-01', '2025-07-16'),
        (1, 5, '2025-07-16', '100012', '2025-07-16', 1, 5, 2, 1002, 1002, '', 'Mercy Clinic', '40 Oak Ave', 'Springfield', 'IL', '62702', '5550200', 'CHG', 'NET30', 1, 1, 1, 'TX', 1, '1900-01-01', '1900-01-01', '1900-01-01', '2025-07-16');
INSERT INTO rainvhdt(scope_branch, scope_route, scope_date, hd_invoice, hd_date, hd_line, hd_sku, hd_size_a, hd_size_b, hd_desc, hd_duid, hd_empl,
  hd_trn_cd, hd_trn_qty, hd_unit_pr, hd_trn_amt, hd_pr_type, hd_taxable, tax_code, hd_type, sg_garment)
  VALUES(1, 5, '2025-07-15', '100001', '2025-07-15', 1, 'SHIRT01', 'L', '', 'Work shirt', 0, 'E001', 'D', 10, 1.25, 12.5, 1, 1, 'TX', '', 1),
        (1, 5, '2025-07-15', '100001', '2025-07-15', 2, 'MAT0305', '', '', 'Floor mat 3x5', 0, '', 'D', 2, 4.0, 8.0, 1, 1, 'TX', '', 0),
        (1, 5, '2025-07-15', '100002', '2025-07-15', 1, 'MAT0305', '', '', 'Floor mat 3x5', 2, '', 'D', 3, 4.0, 12.0, 1, 1, 'TX', '', 0),
        (1, 5, '2025-07-16', '100011', '2025-07-16', 1, 'SHIRT01', 'L', '', 'Work shirt', 0, 'E001', 'D', 10, 1.25, 12.5, 1, 1, 'TX', '', 1),
        (1, 5, '2025-07-16', '100012', '2025-07-16', 1, 'MAT0305', '', '', 'Floor mat 3x5', 2, '', 'D', 3, 4.0, 12.0, 1, 1, 'TX', '', 0);
INSERT INTO SoilCount(scope_branch, scope_route, sc_cuid, sc_duid, sc_sku, sc_size_a, sc_size_b, sc_desc, sc_ID)
  VALUES(1, 5, 1001, 0, 'MAT0305', '', '', 'Floor mat 3x5', 1);

-- garments of Acme Diner's wearer E001
INSERT INTO garmis(scope_branch, scope_route, is_garment, is_rfid, is_cuid, is_duid, is_account, is_dept, is_name, is_empl, em_locker, is_skugrup,
  is_size_a, is_size_b, is_desc, is_proc_st, is_cust_stat, is_ItemID, is_branch)
  VALUES(1, 5, '0000000000001001', 'E28011700000021A', 1001, 0, 1001, '', 'Acme Diner', 'E001', '12', 'SHIRT01', 'L', '', 'Work shirt', 'A', 'A', 1, 1),
        (1, 5, '0000000000001002', 'E28011700000021B', 1001, 0, 1001, '', 'Acme Diner', 'E001', '12', 'SHIRT01', 'L', '', 'Work shirt', 'A', 'A', 1, 1),
        (1, 5, '0000000000001003', 'E28011700000021C', 1001, 0, 1001, '', 'Acme Diner', 'E001', '12', 'SHIRT01', 'L', '', 'Work shirt', 'A', 'A', 1, 1);
INSERT INTO Tags(scope_branch, scope_route, tag) VALUES(1, 5, 'E28011700000021A'), (1, 5, 'E28011700000021B'), (1, 5, 'E28011700000021C');

-- route messages: one for a customer, one for the route, on the first day
INSERT INTO amRouteMessaging(scope_branch, scope_route, scope_date, rm_invoice, rm_branch, rm_route, rm_count, rm_cuid, rm_account, rm_lvl, rm_type,
  rm_msg, rm_ent_dt, rm_inv_dt)
  VALUES(1, 5, '2025-07-15', '100001', 1, 5, 1, 1001, 1001, 'C', 'M', 'Use the back door after 10am', '2025-07-14', '2025-07-15'),
        (1, 5, '2025-07-15', '0', 1, 5, 2, 0, 0, 'R', 'M', 'Road work on Main St this week', '2025-07-14', '2025-07-15');

-- route audit, mats, unload, replacement work orders, curtains, bulk assignment, soil bags
INSERT INTO raRteCleanReturn(scope_branch, scope_route, scope_date, cr_branch, cr_route, cr_date, cr_sku, cr_size_a, cr_size_b, skuab)
  VALUES(1, 5, '2025-07-15', 1, 5, '2025-07-15', 'SHIRT01', 'L', '', 'SHIRT01L');
INSERT INTO UnloadCarts(scope_branch, scope_route, uc_cuid, uc_duid, uc_CartNo, uc_cart, uc_date) VALUES(1, 5, 1002, 2, 1, 'CART-1', '2025-07-15');
INSERT INTO UnloadItems(scope_branch, scope_route, ui_cuid, ui_duid, ui_CartNo, ui_ItemNo, ui_CleanCount) VALUES(1, 5, 1002, 2, 1, 1, 20);
INSERT INTO ReplWO(scope_branch, scope_route, wo_GarmentID, wo_order, wo_TC, wo_grade) VALUES(1, 5, '0000000000001003', 1, 'D', 'N');
INSERT INTO riemploy(scope_branch, scope_route, EmplId, em_cuid, em_duid, em_empl, em_firstn, em_lastn, em_locker, em_barcode, em_CurtainChangeFreq)
  VALUES(1, 5, 1, 1002, 2, 'RM101', 'Room', '101', '101', 'CUR101', 30);
INSERT INTO garmwh(scope_branch, scope_route, wa_garment, wa_rfid, wa_cuid, wa_duid, wa_empl, wa_skugrup, wa_size_a, wa_size_b)
  VALUES(1, 5, '0000000000002001', 'E28011700000031A', 1002, 2, 'RM101', 'CURTAIN', '72', '');
INSERT INTO RouteLoad(scope_branch, scope_route, scope_date, Branch, Route, RouteDate, CuID, DuID, RFID, SKU, SizeA, SizeB, OperatorID, ScanDate)
  VALUES(1, 5, '2025-07-15', 1, 5, '2025-07-15', 1001, 0, '        E28011700000041A', 'SHIRT01', 'L', '', 'OP1', '2025-07-14');
-- a soil bag right-aligned in 16 places, as the app stores and looks bags up
INSERT INTO soil_bag(scope_branch, scope_route, barcode, customer_id, delivery_unit_id) VALUES(1, 5, '      1000000001', 1001, 0);

-- route lists: a yes/no pre-trip check at route start
INSERT INTO MobileRouteLists(rl_code, rl_desc, rl_type, rl_PromptAtRouteStart, ml_customers) VALUES('PRE', 'Pre-trip inspection', '0', 1, 'All');
INSERT INTO MobileRouteListItems(ri_code, ri_Item, ri_Order, ri_Prompt, ri_Type, ri_AllowEdits, ri_AllowMultipleResponses, ri_ResponseRequired)
  VALUES('PRE', 1, 1, 'Tires and lights checked?', 0, 1, '0', 1);
INSERT INTO RouteListIncompleteCodes(ic_incompleteCode, ic_description) VALUES('NT', 'No time');

-- RFID reader jobs (count, finder, inquiry, bundle inquiry, bulk assignment): 16-digit UHF tags, count types Active, Lost and
-- Mending (service and transaction codes asked for), unknown pieces kept, the office's sounds copied to the
-- handheld, a shirt of E001 to pull for repair, a bundle assigned to Acme Diner, and on the first day a
-- chipped towel line for Acme Diner with two towels loaded to the route for bulk assignment (RouteLoad keeps an
-- RFID right-aligned in 24 places, as the app stores its scans)
UPDATE raroute SET rt_sel_code = 'ALM', rt_NOF = 1, rt_CopySoundsToHandheld = 1, rt_ChippedLinen = 1;
UPDATE amPlant SET ma_srv_cod = '1', ma_trn_cod = '1', ma_UHF = 1;
UPDATE inmaster SET ma_servCodeUpdate = '2025-07-01 08:00:00', ma_notOnFileUpdate = '2025-07-01 08:00:00',
  ma_pullGarmUpdate = '2025-07-01 08:00:00', ma_duplicateScanUpdate = '2025-07-01 08:00:00';
INSERT INTO instatus(st_code, st_desc, st_cs_sel) VALUES('M', 'Mending', 1);
INSERT INTO garmis(scope_branch, scope_route, is_garment, is_rfid, is_cuid, is_duid, is_account, is_dept, is_name, is_empl, em_locker, is_skugrup,
  is_size_a, is_size_b, is_desc, is_proc_st, is_cust_stat, is_srv_cod, is_ItemID, is_branch)
  VALUES(1, 5, '0000000000001004', 'E28011700000021D', 1001, 0, 1001, '', 'Acme Diner', 'E001', '12', 'SHIRT01', 'L', '', 'Work shirt', 'A', 'A', 'RP', 1, 1);
INSERT INTO clBundles(scope_branch, scope_route, lb_BundleBC, lb_cuid, lb_duid, lb_sku, lb_size_a, lb_size, lb_Status, lb_StatusDate)
  VALUES(1, 5, 'BNDL0001', 1001, 0, 'TOWEL01', 'BATH', 10, 'R', '2025-07-14');
INSERT INTO rainvhdt(scope_branch, scope_route, scope_date, hd_invoice, hd_date, hd_line, hd_sku, hd_size_a, hd_size_b, hd_desc, hd_duid,
  hd_trn_cd, hd_trn_qty, hd_unit_pr, hd_trn_amt, hd_pr_type, hd_type, sg_ChippedLinen)
  VALUES(1, 5, '2025-07-15', '100001', '2025-07-15', 3, 'TOWEL01', 'BATH', '', 'Bath towel', 0, 'D', 2, 0.5, 1.0, 1, '', 1);
INSERT INTO RouteLoad(scope_branch, scope_route, scope_date, Branch, Route, RouteDate, CuID, DuID, RFID, SKU, SizeA, SizeB, OperatorID, ScanDate)
  VALUES(1, 5, '2025-07-15', 1, 5, '2025-07-15', 0, 0, '        E28011700000051A', 'TOWEL01', 'BATH', '', 'OP1', '2025-07-14'),
        (1, 5, '2025-07-15', 1, 5, '2025-07-15', 0, 0, '        E28011700000051B', 'TOWEL01', 'BATH', '', 'OP1', '2025-07-14');

-- invoice stops (list, delivery, redate, credit): Acme Diner pays cash on delivery and signs; Mercy Clinic is
-- charged, signs nothing and gives truck seals; start/end of delivery, cash and signature on COD, redate with a
-- signature on COD and a prompt for it on charge, a redate route, redate and credit reasons required; Mercy tracks curtains
UPDATE raroute SET rt_StartEnd=1, rt_cod=1, rt_CodSig=1, rt_redateSig=1, rt_prompSigRedate=1, rt_RedateIAR=1, rt_CreditIAR=1,
  rt_ChangeRoute=1, rt_showRedateCode=1 WHERE scope_branch=1 AND scope_route=5;
UPDATE raplant SET cf_HCTruckSeals=1;
UPDATE rainvhhd SET hh_paytype='C' WHERE hh_cuid=1001;
UPDATE rainvhhd SET hh_paytype='L', cu_nosig=1, cu_TrackCubicleCurtains=1 WHERE hh_cuid=1002;
INSERT INTO raiar(rc_code, rc_desc, rc_redate) VALUES('02', 'Closed for the day', 1);

-- send, real time and database transfer: route 7 works in real time ("End Day", each accepted stop sent at
-- once, special/credit invoices and route messages retrieved during the day) and asks for the mileage at
-- the end of the day (one gas tank); its route message waits for an answer.
INSERT INTO route_day(branch, route, date) VALUES(1, 7, '2025-07-15');
INSERT INTO raroute(scope_branch, scope_route, rt_branch, rt_route, rt_invoice, rt_RealTime, real_time_copy_add, real_time_size_changes,
  real_time_style_changes, real_time_service_notes, real_time_inventory_changes, real_time_soil_counts, real_time_route_messages,
  real_time_special_credits, rt_mileentry, rt_maxRdtDays, rt_srv_cd, rt_sel_code)
  VALUES(1, 7, 1, 7, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 30, '', '');
INSERT INTO raGasTankList(scope_branch, scope_route, gl_default, gl_ID, gl_Name) VALUES(1, 7, 1, 1, 'Yard tank');
INSERT INTO rainvhhd(scope_branch, scope_route, scope_date, hh_invoice, hh_date, hh_branch, hh_route, hh_stop, hh_cuid, hh_account, hh_dept,
  hh_name, hh_addr1, hh_city, hh_state, hh_zip, hh_phone, hh_paytype, hh_terms, hh_lines, hh_freq, hh_taxable, tax_code, hh_healthcare,
  hh_starttime, hh_stoptime, hh_timestamp, hh_original_inv_date)
  VALUES(1, 7, '2025-07-15', '700001', '2025-07-15', 1, 7, 1, 1001, 1001, '', 'Acme Diner', '12 Main St', 'Springfield', 'IL', '62701', '5550100', 'CHG', 'NET30', 1, 1, 1, 'TX', 0, '1900-01-01', '1900-01-01', '1900-01-01', '2025-07-15');
INSERT INTO rainvhdt(scope_branch, scope_route, scope_date, hd_invoice, hd_date, hd_line, hd_sku, hd_size_a, hd_size_b, hd_desc, hd_duid, hd_empl,
  hd_trn_cd, hd_trn_qty, hd_unit_pr, hd_trn_amt, hd_pr_type, hd_taxable, tax_code, hd_type, sg_garment)
  VALUES(1, 7, '2025-07-15', '700001', '2025-07-15', 1, 'MAT0305', '', '', 'Floor mat 3x5', 0, '', 'D', 2, 4.0, 8.0, 1, 1, 'TX', 'R', 0);
INSERT INTO amRouteMessaging(scope_branch, scope_route, scope_date, rm_invoice, rm_branch, rm_route, rm_count, rm_cuid, rm_lvl, rm_type, rm_msg,
  rm_response, rm_ent_dt, rm_inv_dt)
  VALUES(1, 7, '2025-07-15', '0', 1, 7, 1, 0, 'R', '1', 'Can you take the van in for service tomorrow?', 'C', '2025-07-14', '2025-07-15');

-- other tiles: Mercy Clinic's mats are exchanged by cart (the Unload tile's items)
UPDATE rainvhdt SET hd_exchangeCart=1 WHERE hd_invoice IN ('100002', '100012');
-- Mercy Clinic tracks its cubicle curtains (the Curtains tile)
UPDATE rainvhhd SET cu_TrackCubicleCurtains=1 WHERE hh_cuid=1002;
INSERT INTO ricustitm(scope_branch, scope_route, ci_cuid, ci_sku, ci_size_a, ci_size_b, ci_pr_type, ci_unit_pr) VALUES(1, 5, 1002, 'CURTAIN', '72', '', 1, 15.0);

-- invoice stop screens: the options of the stop menu, Acme Diner's instructions, PO, cash-delay balance, open work
-- order, at-risk codes, e-mail contact and chipped-linen bundle; on the second day its charges, an on-demand line and
-- garment verification counts, and Mercy Clinic's cart with its LBS line
UPDATE raroute SET rt_serviceNotes=1, rt_changePo=1, rt_cashDelay=1, rt_Setatrisk=1, rt_openWo=1, rt_RealTimeGarmScans=1,
  rt_GarmentVerification=1, rt_ChippedLinen=1, rt_ShowInvoiceCall=1, rt_ShowInvoiceDirections=1, rt_InventoryScans=1 WHERE scope_branch=1 AND scope_route=5;
UPDATE rainvhhd SET hh_po='PO-7781', hh_comment='Gate code 4411', cu_contact='Dana Ruiz', cu_spcInst='Hang the shirts in the back office',
  cu_drvInst='Park on Elm St', cu_delvPnt='Kitchen door', cu_delvHrs='6am-10am' WHERE hh_cuid=1001;
UPDATE rainvhhd SET hh_ec=1.5, hh_ec_desc='Fuel', hh_st=0.88, PrebillTax=0.88 WHERE hh_invoice='100011';
INSERT INTO CashDelay(scope_branch, scope_route, cd_cuid, cd_invoice, cd_date, cd_seq, cd_invAmt, cd_paid, cd_paytype)
  VALUES(1, 5, 1001, '099901', '2025-07-08', '1', 45.0, 10.0, 'C');
INSERT INTO sncsatrisk(csa_code, csa_desc) VALUES('PR', 'Price complaint'), ('SV', 'Service complaint');
INSERT INTO openWo(scope_branch, scope_route, ow_cuid, ow_duid, ow_wo, ow_iss_dt, ow_delv_dt, ow_skugrup, ow_desc, ow_size_a, ow_empl, ow_firstn,
  ow_lastn, ow_q_order, ow_q_assgn, ow_tran_cd, ow_tc_desc)
  VALUES(1, 5, 1001, 0, '5001', '2025-07-10', '2025-07-22', 'SHIRT01', 'Work shirt', 'XL', 'E001', 'Sam', 'Lee', 2, 1, 'A', 'Add');
INSERT INTO EmailContacts(scope_branch, scope_route, co_CUID, co_Email, co_Name, co_Title) VALUES(1, 5, 1001, 'dana@acme.example', 'Dana Ruiz', 'Manager');
INSERT INTO clBundles(scope_branch, scope_route, lb_BundleBC, lb_cuid, lb_duid, lb_InvoiceNumber, lb_InvoiceDate, lb_sku, lb_size, lb_Status)
  VALUES(1, 5, '00000001', 1001, 0, '100011', '2025-07-16', 'MAT0305', 10, 'A');
INSERT INTO GarmentVerificationReason(gv_code, gv_desc) VALUES('SH', 'Short');
UPDATE rainvhdt SET hd_GarmentVerificationCount=9, hd_GarmentVerificationReasonCode='SH', hd_locker='12' WHERE hd_invoice='100011' AND hd_line=1;
INSERT INTO rainvhdt(scope_branch, scope_route, scope_date, hd_invoice, hd_date, hd_line, hd_sku, hd_desc, hd_duid, hd_trn_cd, hd_trn_qty, hd_ras_qty,
  hd_pr_type, hd_type)
  VALUES(1, 5, '2025-07-16', '100011', '2025-07-16', 2, 'TOWEL01', 'Shop towel', 0, 'RS', 0, 50, 17, '');
UPDATE rainvhdt SET hd_cartNo=1 WHERE hd_invoice='100012';
INSERT INTO rainvhdt(scope_branch, scope_route, scope_date, hd_invoice, hd_date, hd_line, hd_sku, hd_desc, hd_duid, hd_trn_cd, hd_trn_qty, hd_cartNo,
  hd_cart, hd_msg, hd_type)
  VALUES(1, 5, '2025-07-16', '100012', '2025-07-16', 2, '      LBS ', 'Pounds', 2, 'D', 120, 1, 'CART-1', '3 West', 'R');
UPDATE rainvhhd SET hh_paytype='L' WHERE hh_paytype='CHG';
INSERT INTO MobileRouteLists(rl_code, rl_desc, rl_type, rl_PromptAtCustomerStart, ml_customers) VALUES('DLV', 'Delivery check', '0', 1, '1001');
INSERT INTO MobileRouteListItems(ri_code, ri_Item, ri_Order, ri_Prompt, ri_Type, ri_AllowEdits, ri_AllowMultipleResponses, ri_ResponseRequired)
  VALUES('DLV', 1, 1, 'Soiled bin emptied?', 0, 1, '0', 1);

-- first run (register, connect, retrieve): the plant lets a handheld register more than one route, and
-- branch 1 has a second route (6) with a day to retrieve
UPDATE amPlant SET mp_HandheldMultipleRouteRegistrations=1;
INSERT INTO raroute(scope_branch, scope_route, rt_branch, rt_route, rt_invoice) VALUES(1, 6, 1, 6, 1);
INSERT INTO route_day(branch, route, date) VALUES(1, 6, '2025-07-16');

-- invoice lines, part 2: the line menu's inventory change, IMD, replacement, service notes, dates, special
-- inventories, future transactions, bundles, install notes, garment verification, and the add-item wizard.
-- Acme Diner's shirt line (100001 line 1) allows inventory changes; single towels in bundles for its towel line (line 3).
UPDATE raroute SET rt_ChangeInv=1, rt_IMD=1, rt_add_rc=1, rt_serviceNotes=1, rt_GarmentVerification=1,
  rt_routeadd=1, rt_lcreate='2025-07-14' WHERE scope_branch=1 AND scope_route=5;
UPDATE rainvhdt SET su_AllowInvAdj=1, hd_ras_qty=6, hd_imd_qty=1, LRC=25.0, BRC=15.0, ei_notes='Hem sleeves one inch',
  ei_mon=1, ei_tue=1, ei_wed=1, ei_thu=1, ei_fri=1 WHERE hd_invoice='100001' AND hd_line=1;
INSERT INTO clBundles(scope_branch, scope_route, lb_BundleBC, lb_sku, lb_size_a, lb_size) VALUES(1, 5, '00000101', 'TOWEL01', 'BATH', 1),
  (1, 5, '00000102', 'TOWEL01', 'BATH', 1), (1, 5, '00000103', 'TOWEL01', 'BATH', 1);
INSERT INTO ipctrncd(tc_code, tc_desc, tc_type) VALUES('I', 'Inventory increase', 'I');
INSERT INTO ipctrncd(tc_code, tc_desc, tc_type, tc_future) VALUES('FD', 'Future decrease', 'D', 1);
INSERT INTO raiar(rc_code, rc_desc, rc_redate) VALUES('LW', 'Lost by wearer', '0');
INSERT INTO riSpecInv(scope_branch, scope_route, si_cuid, si_duid, si_empl, si_sku, si_size_a, si_holdout, si_soilPull, si_qty, si_original)
  VALUES(1, 5, 1001, 0, 'E001', 'SHIRT01', 'L', '2025-08-01', '2025-07-25', 2, '3');
INSERT INTO riFutureTran(scope_branch, scope_route, ft_cuid, ft_duid, ft_empl, ft_skugrup, ft_size_a, ft_date, ft_code, ft_qty)
  VALUES(1, 5, 1001, 0, 'E001', 'SHIRT01', 'L', '2025-07-22', 'FD', 1);
INSERT INTO GarmentVerificationReason(gv_code, gv_desc) VALUES('MS', 'Missing'), ('WO', 'Worn out');
-- the add-item wizard offers the SKUs flagged for route adds; the delivery code is a route-add code
UPDATE riskugrp SET sg_routeadd=1 WHERE sg_skugrup='SHIRT01';
UPDATE ipctrncd SET tc_sr_ma=1 WHERE tc_code='D';
UPDATE rainvhhd SET cu_deldays='MTWHF' WHERE hh_cuid=1001;

-- invoice lines: copy/add with an emblem charge, size and style exchanges, garment decreases, IMD adjustments,
-- and a stopped shirt on Acme Diner's first invoice
UPDATE raroute SET rt_wo=1, rt_ancillary=1, rt_sizeChange=1, rt_stylechange=1, rt_activeURI=1, rt_activeURI_trans='UD',
  rt_SC_trans='SZ', rt_style_trans='SS', rt_IMD=1 WHERE scope_branch=1 AND scope_route=5;
UPDATE rainvhdt SET hd_ItemID=1, su_supergr='GARM', hd_firstn='Sam', hd_lastn='Lee' WHERE hd_sku='SHIRT01';
INSERT INTO ipctrncd(tc_code, tc_desc, tc_type, tc_sr_ma, tc_bill_ur) VALUES('N', 'New issue', 'N', 1, 0), ('SZ', 'Size exchange', 'Z', 0, 0),
  ('SS', 'Style exchange', 'S', 0, 0), ('UD', 'Garment decrease', 'D', 0, 1);
INSERT INTO inskusiz(ss_skugrup, ss_size_a, ss_size_b, ss_sspr) VALUES('SHIRT01', 'M', '', 12.0), ('PANT01', '32', '30', 14.0), ('PANT01', '34', '32', 14.0);
INSERT INTO riskugrp(sg_skugrup, sg_desc, sg_garment, sg_supergr, su_desc, tax_code) VALUES('PANT01', 'Work pants', 1, 'GARM', 'Garments', 'TX');
INSERT INTO ricustitm(scope_branch, scope_route, ci_cuid, ci_sku, sg_desc) VALUES(1, 5, 1001, 'PANT01', 'Work pants');
INSERT INTO snoption(scope_branch, scope_route, op_CUID, op_level, op_supergr, op_trn_cds, op_ac_code, op_ac_desc, op_billcde)
  VALUES(1, 5, 1001, 'S', 'GARM', 'N', 'EMB', 'Emblem sewing', 'E');
INSERT INTO snembmas(ee_ac_code, ee_code, ee_gendesc, ee_type) VALUES('EMB', 'LOGO', 'Company logo', 'L'), ('EMB', 'NAME', 'Name patch', 'N');
INSERT INTO stopList(scope_branch, scope_route, scope_date, st_invoice, st_date, st_empl, st_sku, st_size_a, st_line, st_type)
  VALUES(1, 5, '2025-07-15', '100001', '2025-07-15', 'E001', 'SHIRT01', 'L', 1, 'S');
-- Mercy Clinic's first-day mats in cart 1 (3 West), with the cart's pounds line
UPDATE rainvhdt SET hd_cartNo=1 WHERE hd_invoice='100002';
INSERT INTO rainvhdt(scope_branch, scope_route, scope_date, hd_invoice, hd_date, hd_line, hd_sku, hd_desc, hd_duid, hd_trn_cd, hd_trn_qty, hd_cartNo,
  hd_cart, hd_msg)
  VALUES(1, 5, '2025-07-15', '100002', '2025-07-15', 2, '      LBS ', 'Pounds', 2, 'D', 120, 1, 'CART-1', '3 West');

-- settle, soil, messages and clean return: a third day (2025-07-17) whose stops are all settled (Acme Diner on
-- charge, paid by check; Bay Motel COD; Harbor Grill redated), with cash-delay payments, aprons due to order,
-- two route messages waiting for an answer and ordinary lines to soil-count and audit. The route keeps cash
-- delay (also for charge customers), asks to order due items, lists redated stops and limits soil counts to
-- half the inventory; the office's soil-count row of Acme Diner's mats carries its negative ID.
UPDATE raroute SET rt_cashDelay=1, rt_CashDelayCrgCusts=1, rt_PromptToOrder=1, rt_soilRedate=1, rt_soilLimits=1, rt_maxsoilpct=50
  WHERE scope_branch=1 AND scope_route=5;
UPDATE SoilCount SET sc_ID=-1, sc_ItemID=-1, sc_empl='0', sc_ras_qty=4 WHERE sc_cuid=1001 AND sc_sku='MAT0305';
-- a healthcare stop is soil-counted by its batch, numbered as the invoice, under its lines' message (the ward)
UPDATE rainvhhd SET hh_batch=hh_invoice WHERE hh_healthcare=1;
UPDATE rainvhdt SET hd_msg='Ward 3' WHERE hd_invoice IN ('100002', '100012');
INSERT INTO route_day(branch, route, date) VALUES(1, 5, '2025-07-17');
INSERT INTO rainvhhd(scope_branch, scope_route, scope_date, hh_invoice, hh_date, hh_branch, hh_route, hh_stop, hh_cuid, hh_account, hh_name,
  hh_addr1, hh_city, hh_state, hh_zip, hh_paytype, hh_lines, hh_freq, hh_status, hh_redate, Prebill, cashCollected, checkNumber, hh_original_inv_date)
  VALUES(1, 5, '2025-07-17', '100021', '2025-07-17', 1, 5, 1, 1001, 1001, 'Acme Diner', '12 Main St', 'Springfield', 'IL', '62701', 'CHG', 1, 1, 1, 0, 20.5, 20.5, '1045', '2025-07-17'),
        (1, 5, '2025-07-17', '100023', '2025-07-17', 1, 5, 2, 1003, 1003, 'Bay Motel', '8 Shore Rd', 'Springfield', 'IL', '62703', 'C', 1, 1, 1, 0, 12.0, 12.0, '', '2025-07-17'),
        (1, 5, '2025-07-17', '100024', '2025-07-17', 1, 5, 3, 1004, 1004, 'Harbor Grill', '2 Pier St', 'Springfield', 'IL', '62704', 'CHG', 1, 1, 2, 1, 0, 0, '', '2025-07-10');
INSERT INTO rainvhdt(scope_branch, scope_route, scope_date, hd_invoice, hd_date, hd_line, hd_sku, hd_size_a, hd_desc, hd_duid, hd_empl,
  hd_trn_cd, hd_trn_qty, hd_ras_qty, hd_unit_pr, hd_trn_amt, hd_pr_type, sg_garment)
  VALUES(1, 5, '2025-07-17', '100021', '2025-07-17', 1, 'SHIRT01', 'L', 'Work shirt', 0, 'E001', 'D', 10, 10, 1.25, 12.5, 1, 1),
        (1, 5, '2025-07-17', '100021', '2025-07-17', 2, 'APRON01', '', 'Bib apron', 0, '0', 'D', 8, 8, 1.0, 8.0, 1, 0),
        (1, 5, '2025-07-17', '100023', '2025-07-17', 1, 'TOWEL01', 'BATH', 'Bath towel', 0, '0', 'D', 24, 24, 0.5, 12.0, 1, 0),
        (1, 5, '2025-07-17', '100024', '2025-07-17', 1, 'APRON01', '', 'Bib apron', 0, '0', 'D', 6, 6, 1.0, 6.0, 1, 0);
INSERT INTO CashDelay(scope_branch, scope_route, scope_date, cd_cuid, cd_invoice, cd_date, cd_invAmt, cd_paid_hh, cd_paytype, cd_seq, cd_checkno)
  VALUES(1, 5, '2025-07-17', 1003, '099871', '2025-06-30', 30.0, 30.0, 'C', '1', ''),
        (1, 5, '2025-07-17', 1001, '099702', '2025-06-23', 15.0, 15.0, 'L', '1', '1044');
INSERT INTO DueToBuy(scope_branch, scope_route, scope_date, dt_invoice, dt_date, dt_skugrup, dt_desc, dt_OrderQuantity, dt_DueToOrder)
  VALUES(1, 5, '2025-07-17', '100021', '2025-07-17', 'APRON01', 'Bib apron', 4, 1);
INSERT INTO amRouteMessaging(scope_branch, scope_route, scope_date, rm_invoice, rm_branch, rm_route, rm_count, rm_cuid, rm_lvl, rm_type,
  rm_msg, rm_response, rm_ent_dt, rm_inv_dt)
  VALUES(1, 5, '2025-07-17', '0', 1, 5, 3, 0, 'R', '1', 'Truck 12 is due for service. Can you bring it in at 3pm?', 'C', '2025-07-16', '2025-07-17'),
        (1, 5, '2025-07-17', '0', 1, 5, 4, 0, 'R', '0', 'Safety meeting Friday at 7am.', 'C', '2025-07-16', '2025-07-17');
