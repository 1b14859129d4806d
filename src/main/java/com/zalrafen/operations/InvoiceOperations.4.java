package com.zalrafen.operations;
import android.database.DatabaseUtils;
import android.os.Bundle;
import com.zalrafen.classes.ZalrafenDecimal;
import com.zalrafen.classes.DesignerProgramSettings;
import com.zalrafen.classes.Enumerations;
import com.zalrafen.classes.InvoiceHeaderObject;
import com.zalrafen.classes.InvoiceLineObject;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.database.ZalrafenDB;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class InvoiceOperations {

    private ZalrafenDB adb = null;

    /**
     * Quotes and escapes any value for inline SQL. A null value becomes the quoted text 'null',
     * not SQL NULL.
     */
    private static String sqlText(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Recalculates one designer program on an invoice, limited to one wearer when empl is given.
     * It updates progRow with "Skip" and "ProgramLine", adds the program's charge to MiscTotal and
     * SMTotal, and may add, rewrite or remove the program's invoice line.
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
        // Without an employee the queries cover the whole invoice. With one, they are limited to
        // that hd_duid and hd_empl.
        if(empl != null) wearerFilter = " AND hd_duid = " + sqlText(duid) + " AND hd_empl=" + sqlText(empl);
        existRow = db.getRecord("SELECT hd_line, hd_trn_amt, hd_adj_amt, hd_imd_amt, hd_imdaamt FROM rainvhdt WHERE TRIM(hd_invoice)=" + sqlText(obj.hh_invoice.trim()) + " AND hd_date=" + sqlText(obj.hh_date) + " AND TRIM(hd_sku)=" + sqlText(progRow.getString("dp_sku").trim()) + wearerFilter + ";");
        // && binds tighter than ||, so this reads as (an existing program line with hd_line) OR
        // (dp_recalcAddToInvoice is "1"). A program with no line on the invoice still goes on when
        // it may be added.
        if(existRow != null && existRow.containsKey("hd_line") || progRow.getString("dp_recalcAddToInvoice").equals("1")) {  //Program line is on the invoice or may be added, lets see if this is a recalculation
            // Recalculation happens only when dp_recalc is "1" and the bill mode is 0, 2 or 3. Any
            // other program keeps its existing amount.
            if(!(progRow.getString("dp_recalc").equals("1") && (progRow.getString("dp_BillMode").equals("0") || progRow.getString("dp_BillMode").equals("2") || progRow.getString("dp_BillMode").equals("3")))) { //not a recalculate program with eligible billed amt, so we forget about it
                skipCalc = true;
                progRow.putBoolean("Skip", skipCalc);
                progRow.putString("ProgramLine", existRow.getString("hd_line"));
                // A program that is not recalculated still adds its full existing line, all four
                // amount columns, to the running totals.
                tempSum = ZalrafenDecimal.addValues(existRow.getString("hd_trn_amt"), existRow.getString("hd_adj_amt"), existRow.getString("hd_imd_amt"), existRow.getString("hd_imdaamt"));
                MiscTotal.add(tempSum);
                // Programs flagged dp_afterSM are left out of SMTotal but still count toward
                // MiscTotal.
                if(!progRow.getString("dp_afterSM").equals("1")) SMTotal.add(tempSum);
            } else {  //This is a program we should be fixing up, lets see what sku settings are accumulating and then see what we need to fix for this wearer
                skipCalc = false;
                progRow.putBoolean("Skip", skipCalc);
                progRow.putString("ProgramLine", existRow != null ? existRow.getString("hd_line") : null);

                // An empty setting splits into one empty entry, so it matches a line whose trimmed
                // code is blank.
                ExcludeRevClases.put(masterProgram, progRow.getString("dp_ExcludeRevClases").split(","));
                TransCodes.put(masterProgram, progRow.getString("dp_TransCodes").split(","));
                invSum = new ZalrafenDecimal();
                tempSum = new ZalrafenDecimal();
                // The round-off and PEP lines are never part of the eligible base. The left join
                // yields '' for SKUs without a group, so the settings constructor never receives
                // null from this column.
                tempRow = db.getRecords("SELECT hd_trn_amt, hd_adj_amt, hd_imd_amt, hd_imdaamt, hd_trn_cd, hd_adj_cd, hd_type, IsDesignerProg, hd_sku, CASE WHEN sg_DesignerPrograms IS NULL THEN '' ELSE sg_DesignerPrograms END AS 'sg_DesignerPrograms', hd_note, rainvhdt.sg_volcls, hd_pr_type, ei_DesignerPrograms, hd_trn_qty, hd_adj_qty, hd_unit_pr, LRC, BRC, cu_UseReplGroups, sg_ReplGroup, BillingGroup,  ac_DesignerPrograms, ac_DesignerProgramsBlank, ci_DesignerPrograms, ci_DesignerProgramsBlank, hd_custom FROM rainvhdt INNER JOIN rainvhhd ON hh_invoice=hd_invoice AND hh_date=hd_date LEFT OUTER JOIN riskugrp ON hd_sku=sg_skugrup WHERE TRIM(hd_invoice)=" + sqlText(obj.hh_invoice.trim()) + " AND hd_date=" + sqlText(obj.hh_date) + " AND LTRIM(RTRIM(hd_sku))<>'TTLROUND' AND LTRIM(RTRIM(hd_sku))<>'PEP'" + wearerFilter + " ORDER BY hd_line;");
                for(Bundle row : tempRow) {
                    // Settings are cached per trimmed SKU from the first row seen for it. Later
                    // rows with the same SKU reuse that object.
                    if(!SKUSettings.containsKey(row.get("hd_sku").toString().trim())) SKUSettings.put(row.get("hd_sku").toString().trim(), new DesignerProgramSettings(row.getString("sg_DesignerPrograms")));
                    // The transaction side combines the trn and imd amounts, and the adjustment
                    // side combines the adj and imda amounts. Each side can be accepted or
                    // rejected on its own.
                    ZalrafenDecimal trnValue = ZalrafenDecimal.addValues(row.getString("hd_trn_amt"), row.getString("hd_imd_amt"));
                    ZalrafenDecimal adjValue = ZalrafenDecimal.addValues(row.getString("hd_adj_amt"), row.getString("hd_imdaamt"));
                    // Lines that belong to other designer programs count only when
                    // dp_IncludeLowerGroups is "1".
                    if(!row.getString("IsDesignerProg").equals("1") || progRow.getString("dp_IncludeLowerGroups").equals("1")) { //This line is an eligible invoice line
                        tempSum.add(trnValue);
                        tempSum.add(adjValue);
                        // Only bill mode "2" with skipCalc false passes; the "0" and "3" tests can
                        // never both fail alongside an equals("2"). Every other mode goes to the
                        // else branch below.
                        if(!progRow.getString("dp_BillMode").equals("0") && !progRow.getString("dp_BillMode").equals("3") && progRow.getString("dp_BillMode").equals("2") && (skipCalc != true)) { //If we're calculating it on this line
                            //What settings do we have on this line for this program?
                            lineSettings.ApplySettings(row.getString("ei_DesignerPrograms"));
                            String transCD = row.getString("hd_trn_cd").trim();
                            String adjCD = row.getString("hd_adj_cd").trim();
                            // A blank adjustment code inherits the transaction code, so both sides
                            // are judged by the same code.
                            if(adjCD.equals("")) {
                                adjCD = transCD;
                            }
                            boolean validTrans = false, validAdj = false;
                            if(Arrays.asList(TransCodes.get(masterProgram)).indexOf(transCD) >= 0) validTrans = true;
                            if(Arrays.asList(TransCodes.get(masterProgram)).indexOf(adjCD) >= 0) validAdj = true;


                            // In mode 2 a negative adjustment is dropped whenever
                            // dp_recalcPositiveOnly is set; unlike the other path, isReturning is
                            // not consulted here.
                            if(validAdj && progRow.getString("dp_recalcPositiveOnly").equals("1") && adjValue.isLessThan(0)) validAdj = false;

                            if(Objects.equals(progRow.getString("dp_excludeCustomGarments"), "1") && Objects.equals(row.getString("hd_custom"), "1")) {
                                validTrans = false;
                                validAdj = false;
                            }

                            if(validTrans || validAdj) {
                                int trnRv = 0;
                                // The length check comes before substring(0, 8), so that call
                                // cannot run past the note. For an ANC line the note "   12345xyz"
                                // gives revenue class 12345. A non-numeric class here or in
                                // sg_volcls throws NumberFormatException.
                                if(transCD.equals("ANC") && row.getString("hd_note").length() >= 8 && !row.getString("hd_note").trim().equals("")) {
                                    trnRv = Integer.parseInt(row.getString("hd_note").substring(0, 8).trim());
                                } else {
                                    trnRv = Integer.parseInt(row.getString("sg_volcls").trim());
                                }

                                // The class is compared as Integer.toString, so a listed value
                                // with a leading zero such as "05" never matches class 5.
                                if(SKUSettings.get(row.getString("hd_sku").trim()).GetProgramValueBoolean(masterProgram, "ExcludeSKU", false) || Arrays.asList((String[])ExcludeRevClases.get(masterProgram)).indexOf(Integer.toString(trnRv)) >= 0) {
                                    validTrans = false;
                                    validAdj = false;
                                }

                            }

                            int invLineQty = 0;

                            if(validTrans) invLineQty += Integer.parseInt(row.getString("hd_trn_qty"));
                            if(validAdj) invLineQty += Integer.parseInt(row.getString("hd_adj_qty"));

                            //What percentage are we using?
                            ZalrafenDecimal billPct = new ZalrafenDecimal(0);
                            // Percent and pieces are looked up level by level: item, category
                            // (ci), blank category, ac, blank ac, SKU delivery, then the program's
                            // dc_pct. A level is used as soon as it gives a non-zero percent or
                            // non-zero pieces. billPct is passed as the default, so a missing key
                            // keeps the current value.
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
                                                    billPct.setValue(progRow.getString("dc_pct"));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Explicit pieces win. Otherwise pieces come from the percentage of
                            // the eligible quantity, e.g. 25 percent of 12 pieces gives 25 * 12 /
                            // 100 = 3. The percent fallback to dc_pct above sets only the
                            // percentage, so pieces stay 0 there and are always derived here.
                            if(billPieces <= 0) {
                                billPieces = billPct.multiply(new ZalrafenDecimal(invLineQty)).divide(new ZalrafenDecimal(100)).round(0).intValue();
                            }

                            //Now, determine which rate to bill at
                            boolean validCharges = false;
                            ZalrafenDecimal billRate = new ZalrafenDecimal(0);
                            // Rate codes go by first character. L uses LRC, A uses BRC, U uses the
                            // unit price, C uses a custom rate, and N bills nothing. D, or an
                            // empty code, defers to the next level in the same order as the
                            // percentage lookup. The program's dc_InventoryRate is last.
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
                            // An unknown letter, or a rate column that holds zero, leaves billRate
                            // at 0 with validCharges true, so the inventory rate is used. Only N
                            // keeps a zero rate.
                            if(billRate.equals(0) && validCharges) {
                                billRate.setValue(progRow.getString("dc_InventoryRate"));
                            }
                            invSum.add(billRate.multiply(billPieces));
                        }
                    } else {  //Not a billing mode 2 program
                        if(!progRow.getBoolean("Skip")) { //We are calculating it on this line, so track it
                            String transCD = row.getString("hd_trn_cd").trim();
                            String adjCD = row.getString("hd_adj_cd").trim();
                            String resType = row.getString("hd_type").trim();
                            if(adjCD.equals("")) {
                                adjCD = transCD;
                            }
                            boolean validTrans = false, validAdj = false;

                            // Each enabled category can only turn a side on. The checks are ORed,
                            // and the program's own TransCodes list is checked last.
                            if(progRow.getString("dp_RSOnly").equals("1") && transCD.equals("RS")) {
                                validTrans = true;
                            }
                            if(progRow.getString("dp_DSOnly").equals("1") && transCD.equals("DS")) {
                                validTrans = true;
                            }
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

                            // Returning invoices keep negative adjustments even for positive-only
                            // programs.
                            if(progRow.getString("dp_recalcPositiveOnly").equals("1") && adjValue.isLessThan(0) && !isReturning) validAdj = false;

                            // For this customer setting, a repair line with blank type and price
                            // type 0 is excluded; the next block does the opposite for another
                            // setting.
                            if(op.cust == Enumerations.CustList.Ideal) {
                                if (resType.equals("") && transCD.equals("RC") && row.getInt("hd_pr_type") == 0) {
                                    validAdj = false;
                                    validTrans = false;
                                }
                            }
                            if(op.cust == Enumerations.CustList.Olympic) {
                                if (resType.equals("") && transCD.equals("RC") && row.getInt("hd_pr_type") == 0) {
                                    validAdj = true;
                                    validTrans = true;
                                }
                            }

                            // For another designer program's line the billing group alone decides.
                            // It counts only when its group is strictly lower than this program's,
                            // and this overrides every code rule above.
                            if(row.getString("IsDesignerProg").equals("1")) {
                                if (Integer.parseInt(row.getString("BillingGroup")) < Integer.parseInt(progRow.getString("dp_BillingGroup"))) {
                                    validAdj = true;
                                    validTrans = true;
                                } else {
                                    validAdj = false;
                                    validTrans = false;
                                }
                            }
                            // Finance charges and late fees are not counted by the rules up to
                            // here.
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
                            // Only for dp_MBE programs. Running after the cf_SAMDP step means
                            // cf_SAMMBE decides a replacement-group line whenever both apply.
                            if(op.cf_SAMMBE != (validTrans && validAdj) && progRow.getString("dp_MBE").equals("1")) { //This is only necessary if we're not already including the params
                                if (isReplacementGroupLine(row, op, repMats)) { //Use the mbe
                                    validTrans = op.cf_SAMMBE;
                                    validAdj = op.cf_SAMMBE;
                                }
                            }


                            if(validTrans || validAdj) {
                                int trnRv = 0;
                                if(transCD.equals("ANC") && row.getString("hd_note").length() >= 8 && !row.getString("hd_note").trim().equals("")) {
                                    trnRv = Integer.parseInt(row.getString("hd_note").substring(0, 8).trim());
                                } else {
                                    trnRv = Integer.parseInt(row.getString("sg_volcls").trim());
                                }

                                if(SKUSettings.get(row.getString("hd_sku").trim()).GetProgramValueBoolean(masterProgram, "ExcludeSKU", false) || Arrays.asList((String[])ExcludeRevClases.get(masterProgram)).indexOf(Integer.toString(trnRv)) >= 0) {
                                    validTrans = false;
                                    validAdj = false;
                                }
                            }

                            if(validTrans) {
                                invSum.add(trnValue);
                            }
                            if(validAdj) {
                                invSum.add(adjValue);
                            }

                        }
                    }
                }
                if(!skipCalc) { //This is an eligible line
                    InvoiceLineObject line = new InvoiceLineObject();
                    if(progRow.getString("ProgramLine") != null) line = dtlops.getInvoiceLine(obj.hh_invoice, obj.hh_date, Integer.parseInt(progRow.getString("ProgramLine")));
                    if (progRow.getString("dp_BillMode").equals("0")) {
                        ZalrafenDecimal misc = new ZalrafenDecimal(invSum); //grab the total eligible sum
                        // amount refers to the same object as misc. The in-place operations below
                        // change it too, so "Amount" reports the final capped charge, not the raw
                        // eligible sum.
                        amount = misc;
                        boolean wasNegative = false;

                        // Mode 0 works on the absolute value and restores the sign at the end.
                        // With invSum -200 and dc_pct 5 the charge is computed as 10 and then
                        // saved as -10.
                        if (misc.isLessThan(0)) {
                            misc.multiply(-1);
                            wasNegative = true;
                        }
                        //tack on the misc charge
                        misc.multiply(progRow.getString("dc_pct")).divide(100);
                        if (op.cf_misc_up) {
                            misc.roundUp();
                        } else {
                            misc.round(2);
                        }
                        // The minimum percentage charge applies before the flat rate.
                        if (misc.isLessThan(progRow.getString("dc_pctMin"))) {
                            misc.setValue(progRow.getString("dc_pctMin"));
                        }

                        // With dp_BothFlatPct the flat rate is added on top. Otherwise it acts as
                        // a floor.
                        if (progRow.getString("dp_BothFlatPct").equals("1")) {
                            misc.add(progRow.getString("dc_flat_rt"));
                        } else {
                            if (misc.isLessThan(progRow.getString("dc_flat_rt"))) {
                                misc.setValue(progRow.getString("dc_flat_rt"));
                            }
                        }

                        // The cap is a percentage of the absolute eligible sum; 0 means no cap.
                        // With invSum 1000 and dc_maxpct 3 the charge is limited to 30.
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

                        // A dc_maxamt of 0 means no fixed cap.
                        tempMax.setValue(progRow.getString("dc_maxamt"));
                        if (!tempMax.isEqualTo(0)) {
                            if (misc.isGreaterThan(tempMax)) {
                                misc.setValue(tempMax);
                            }
                        }

                        // The sign is restored only when the charge is positive, so a zero stays
                        // zero.
                        if (wasNegative) {
                            if (misc.isGreaterThan(0)) {
                                misc.multiply(-1);
                            }
                        }

                        MiscTotal.add(misc);
                        if(!progRow.getString("dp_afterSM").equals("1")) SMTotal.add(misc);
                        // MiscTotal and SMTotal already include misc whether or not the line is
                        // saved. A credited line is never rewritten.
                        if(!misc.isEqualTo(line.totalAmount()) && !line.hd_WasCredited) { //Only update the line if the amount changed and it wasn't credited
                            // A new line is created only when no program line was found and adding
                            // is allowed; ProgramLine is null only in that case.
                            if(progRow.getString("ProgramLine") == null && progRow.getString("dp_recalcAddToInvoice").equals("1")) line = dtlops.addDesignerProgramLine(obj, progRow);
                            // The adjustment is the target minus the prebill amount, so the line
                            // total lands on misc. With a prebill of 40 and misc of 55 the
                            // adjustment is 15.
                            line.hd_adj_amt.setValue(ZalrafenDecimal.subtractValues(misc, line.prebillAmount()));
                            // Zeroing hd_imdaamt leaves the whole difference in hd_adj_amt;
                            // otherwise a stale amount would be added on top of the target.
                            line.hd_imdaamt.setValue(0);
                            // Only mode 0 copies the transaction code into the adjustment code.
                            line.hd_adj_cd = line.hd_trn_cd;
                            line.recalculateSalesTax(op);
                            dtlops.saveLineChanges(line, false, false, false, false);
                            // A line that was just created for a zero charge is removed again, so
                            // no empty program line is left behind.
                            if(misc.isEqualTo(0) && line.NewLine) dtlops.removeDesignerProgramLine(line.hd_invoice, line.hd_date, progRow.getString("ProgramLine"));
                        }

                    } else if (progRow.getString("dp_BillMode").equals("2")) {
                        boolean wasNegative = false;
                        // invSum itself is flipped here, and the sign lives only in wasNegative.
                        // Mode 2 applies no percentage or minimum, only the dc_maxamt cap.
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
                        if(!misc.isEqualTo(line.totalAmount()) && !line.hd_WasCredited) { //Only update the line if the amount changed and it wasn't credited
                            if(progRow.getString("ProgramLine") == null && progRow.getString("dp_recalcAddToInvoice").equals("1")) line = dtlops.addDesignerProgramLine(obj, progRow);
                            line.hd_adj_amt.setValue(ZalrafenDecimal.subtractValues(misc, line.prebillAmount()));
                            line.hd_imdaamt.setValue(0);
                            line.recalculateSalesTax(op);
                            dtlops.saveLineChanges(line, false, false, false, false);
                            if(misc.isEqualTo(0) && line.NewLine) dtlops.removeDesignerProgramLine(line.hd_invoice, line.hd_date, progRow.getString("ProgramLine"));
                        }

                    } else if (progRow.getString("dp_BillMode").equals("3")) {
                        // Mode 3 tops the eligible sum up to the flat rate. With dc_flat_rt 100
                        // and invSum 70 the line becomes 30, and with invSum 120 it becomes 0.
                        // amtRecalc is the caller's object and is overwritten here. It is also
                        // what "Amount" returns, since amount still points to it. Mode 3 adds
                        // nothing to MiscTotal or SMTotal.
                        if(invSum.isGreaterThanOrEqual(progRow.getString("dc_flat_rt"))) {
                            amtRecalc.setValue(0);
                        } else {
                            amtRecalc.setValue(ZalrafenDecimal.subtractValues(progRow.getString("dc_flat_rt"), invSum));
                        }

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
            // "0" marks a program absent from the invoice; null is used above for a program that
            // may still be added.
            skipCalc = true;
            progRow.putBoolean("Skip", skipCalc);
            progRow.putString("ProgramLine", "0");
        }

        // MiscTotal and SMTotal are also changed in place for the caller; the bundle returns their
        // string values.
        result.putString("MiscTotal", MiscTotal.toString());
        result.putString("SMTotal", SMTotal.toString());
        result.putString("Amount", amount.toString());
        return result;
    }

    /**
     * Lists each designer-program line for this SKU on the invoice with its wearer, in line order.
     */
    private static Bundle[] GetWearersForProgram(String program, ZalrafenDB db, SystemOptions op, InvoiceHeaderObject obj) {
        Bundle[] wearerList = db.getRecords("SELECT hd_duid, hd_empl, hd_line FROM rainvhdt WHERE TRIM(hd_invoice)=" + sqlText(obj.hh_invoice.trim()) + " AND hd_date=" + sqlText(obj.hh_date) + " AND LTRIM(RTRIM(hd_sku))=" + sqlText(program.trim()) + " AND IsDesignerProg = 1 ORDER BY hd_line;");
        return wearerList;
    }


    /**
     * Reads the system options again on every call.
     */
    public void recalculateCharges(String invoice, String date) {
        SystemOptions so = adb.getSystemOptions();
        RecalculateCharges(adb, so, invoice, date);
    }

    public void recalculateCharges(SystemOptions op, String invoice, String date) {
        RecalculateCharges(adb, op, invoice, date);
    }

    /**
     * Loads the invoice header and recalculates charges for that header.
     */
    public static void RecalculateCharges(ZalrafenDB db, SystemOptions op, String invoice, String date) {
        InvoiceHeaderObject obj = getInvoiceHeader(db, invoice, date);
        RecalculateCharges(db, op, obj);
    }

}
