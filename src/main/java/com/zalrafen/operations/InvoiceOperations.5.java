package com.zalrafen.operations;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import com.zalrafen.classes.ZalrafenDecimal;
import com.zalrafen.classes.Enumerations.CustList;
import com.zalrafen.classes.InvoiceHeaderObject;
import com.zalrafen.classes.InvoiceLineObject;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.database.ZalrafenDB;

public class InvoiceOperations {
	
    /**
     * Builds the prebill totals for the invoice according to the customer's rules and writes the
     * adjusted stop minimum, energy, environmental, handling, other, discount and tax charges back
     * to the invoice header. Nothing is done for "SI" invoices or when a stop date is set.
     */
    public static void RecalculateCharges(ZalrafenDB entDB, SystemOptions options, InvoiceHeaderObject object)
	{		
		// Invoices whose hh_spStart trims to "SI", and customers with any stop date, keep their
		// header charges exactly as stored; nothing below runs and nothing is written.
		if (object.hh_spStart.trim().equals("SI") || !Helper.EmptyDate(object.cu_stopdt))
		{
			return;
		}
		
		Bundle bundle;
		int lbs=0;
		String invoiceLiteral = DatabaseUtils.sqlEscapeString(String.valueOf(object.hh_invoice));
		String dateLiteral = DatabaseUtils.sqlEscapeString(String.valueOf(object.hh_date));
		
		ZalrafenDecimal totalMisc = new ZalrafenDecimal();
		ZalrafenDecimal totalSM = new ZalrafenDecimal();
		ZalrafenDecimal adjSM = new ZalrafenDecimal();
		// Stop-minimum exclusions are zero unless the replacement-group recalculation supplies
		// SMExclusions.
		adjSM.setValue("0");
		
		if (options.cf_EnableReplGroups && object.cu_UseReplGroups && options.cf_SAMRecalculate)
		{
			// Replacement groups are recalculated before program charges; the same bundle variable
			// is then reused for the program totals.
			bundle = recalculateReplacementGroups(entDB, options, object);
            if(bundle.containsKey("SMExclusions")){adjSM.setValue(bundle.getString("SMExclusions"));}
        }
		
		bundle=recalculateProgramCharges(entDB, options, object, false);

        // Missing keys leave the totals at their initial values.
        if(bundle.containsKey("MiscTotal")){totalMisc.setValue(bundle.getString("MiscTotal"));}
        if(bundle.containsKey("SMTotal")){totalSM.setValue(bundle.getString("SMTotal"));}
		
		// Base prebill for the invoice. Finance charges, rounding and designer-program lines never
		// count toward any charge base. It is kept without a terminating ";" so that filters can
		// be appended, and the default branches below reuse it.
		String sql =
			"SELECT SUM(hd_trn_amt+hd_imd_amt+hd_imdaamt+hd_adj_amt) AS Prebill " +
			" FROM rainvhdt b " +
			"WHERE hd_invoice=" + invoiceLiteral +
			" AND hd_date=" + dateLiteral +
			" AND LTRIM(RTRIM(hd_sku))<>'FINCHG'" +
			" AND LTRIM(RTRIM(hd_sku))<>'FINCH'"+
            " AND LTRIM(RTRIM(hd_sku))<>'TTLROUND'"+
            " AND IsDesignerProg=0";
        // URI lines with a negative total are dropped, so URI credits do not reduce the base;
        // positive URI lines still count.
        if(options.cf_ExcludeURICredits){
            sql +=" AND 1 = CASE WHEN hd_trn_amt+hd_imd_amt+hd_imdaamt+hd_adj_amt < 0 AND hd_type = 'URI' THEN 0 ELSE 1 END ";
        }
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
		
		ZalrafenDecimal superiorPrebill = new ZalrafenDecimal();
		if(options.cust==CustList.SuperiorLs)
		{
			// SuperiorLs base counts only RS transactions and only their transaction and IMD
			// amounts, without adjustments.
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
			superiorPrebill.setValue(entDB.getString((options.cust==CustList.SuperiorLs)?sql2:""));
		}
		
		// Discount base: lines marked su_excludeDiscounts are never discounted.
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
		
		if(options.cf_EnableReplGroups && object.cu_UseReplGroups && !options.cf_SAMDiscount)
		{
			// The subquery drops any line whose SKU appears as an rg_sku on any rainvhdt row, not
			// only rows on this invoice.
			sql3 += "  AND (SELECT COUNT(*) FROM rainvhdt a WHERE b.hd_sku = a.rg_sku) = 0 ";
		}
		
		sql3 += ";";
		ZalrafenDecimal prebillDiscount = new ZalrafenDecimal();
		prebillDiscount.setValue(entDB.getString(sql3));
		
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
		
		// For customers outside this list and without the replacement-group condition,
		// prebillEnviro keeps its initial value.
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
			// Cases such as Ideal, CityLaundering, ALinenConnection and Olympic are reached only
			// through the replacement-group condition, since the outer test does not name them.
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
                // Lines with no employee, transaction code RC and no type are excluded from the
                // base.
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
			
			if(options.cf_EnableReplGroups && object.cu_UseReplGroups && ! options.cf_SAMEnviron)
			{
				if (!sql3.equals("")) sql3 += " AND (SELECT COUNT(*) FROM rainvhdt a WHERE b.hd_sku = a.rg_sku) = 0;";
			}
			
			prebillEnviro.setValue(entDB.getString(sql3));
		} //end custom program
		
		// prebillOther starts as the full base, except for Continental and Doritex, which start at
		// zero and get their value only from the query below.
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
			// These numbers follow the declaration order of CustList. Inserting, removing or
			// reordering its constants changes which query a customer gets, with no compile error.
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
			
			if(options.cf_EnableReplGroups && object.cu_UseReplGroups && !options.cf_SAMOther)
			{
				if (!sql3.equals("")) sql3 += " AND (SELECT COUNT(*) FROM rainvhdt a WHERE b.hd_sku = a.rg_sku) = 0;";
			}
			
			prebillOther.setValue(entDB.getString(sql3));
		}
		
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
			// Adjustment and IMD-adjustment amounts count only when hd_adj_cd is not DS, UR or AL.
			// Only lines flagged rg_IncludeInEC are included.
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
				if (!sql3.equals("")) sql3 += " AND (SELECT COUNT(*) FROM rainvhdt a WHERE b.hd_sku = a.rg_sku) = 0;";
			}
			
			prebillEnergy.setValue(entDB.getString(sql3));
		}
		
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
				// With stop-minimum type "G", only garment lines count toward the stop-minimum
				// base.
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
			
			prebillSM.setValue(entDB.getString(sql3));
		}
		
		// Pounds are counted only for Logans healthcare invoices, or Crown healthcare invoices
		// with any bill type of 1; otherwise lbs stays 0 for the energy, environmental and other
		// calculations.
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
		
		boolean applySTValue = true;
		// For Doritex in NY, sales tax is applied only if at least one line carries sales tax or a
		// sales-tax adjustment. Every other case keeps applySTValue true.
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

		// For Crown healthcare invoices, each of EC, EV and CC gets its own base amount.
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

				// When IMD is not included for a category, IMD amounts still count on the pound
				// lines but not on other lines.
				sql = (object.includeIMDInCharge(item))
						? "SELECT SUM(hd_trn_amt + hd_adj_amt + hd_imd_amt + hd_imdaamt) AS Amt"
						: "SELECT SUM((CASE WHEN hd_sku='      LBS ' OR hd_sku='      LBS+' THEN hd_trn_amt + hd_adj_amt + hd_imd_amt + hd_imdaamt ELSE hd_trn_amt + hd_adj_amt END)) AS Amt";
				sql += " FROM rainvhdt ";
				sql += "WHERE hd_invoice=" + invoiceLiteral;
				sql += " AND hd_date=" + dateLiteral;
				sql += " AND IsDesignerProg=0";
				sql += " AND LTRIM(RTRIM(hd_sku))<>'TTLROUND'";
				// SRC and SRR lines count only if the category includes them.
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

		// The order of the calculate calls matters. Each takes earlier results as inputs, and a
		// charge not yet computed is passed at its initial value. Per-customer branches below move
		// stop minimum, other, environmental and energy earlier or later in the chain.
		ZalrafenDecimal StopMin = new ZalrafenDecimal();
		ZalrafenDecimal EC = new ZalrafenDecimal();
		ZalrafenDecimal EV = new ZalrafenDecimal();
		ZalrafenDecimal HC = new ZalrafenDecimal();
		ZalrafenDecimal OC = new ZalrafenDecimal();
		ZalrafenDecimal DC = new ZalrafenDecimal();
		ZalrafenDecimal ST = new ZalrafenDecimal();
		ZalrafenDecimal GST = new ZalrafenDecimal();
		
		// For TripleD and Budget, stop minimum is computed first and added into prebillAll. Every
		// later charge based on prebillAll then includes it, and the stop-minimum call after the
		// other charges is skipped for them.
		if(options.cust==CustList.TripleD || options.cust==CustList.Budget){
			StopMin.setValue(calculateStopMin(object,options,StopMin,prebillAll,prebillSM,HC,DC,EC,EV,OC,totalSM,adjSM));
			prebillAll.add(StopMin);
		}
		
		HC.setValue(calculateHandling(object,options,HC,totalMisc));
		
		if(options.cust != CustList.Churchill && options.cust != CustList.Acme_Laundry)
		{
			EC.setValue(calculateEnergy(object,options,EC,HC,prebillAll,americanLinenPrebill,prebillEnergy,prebillOther,StopMin,lbs,ecValue,totalMisc));
		}
		
		if(options.cust != CustList.Falveys &&
		   options.cust != CustList.AAA &&
	       options.cust != CustList.AceBeaumont &&
		   options.cust != CustList.Churchill && options.cust != CustList.Acme_Laundry)
		{
			EV.setValue(calculateEnvironmental(object,options,EV,prebillAll,prebillEnviro,americanLinenPrebill,HC,EC,OC,DC,StopMin,lbs,evValue,totalMisc));
		}
		
		DC.setValue(calculateDiscount(object,options,DC,prebillDiscount,superiorPrebill,HC,totalMisc));
		
		if(options.cust != CustList.Millers &&
		   options.cust != CustList.Doritex)
		{
			OC.setValue(calculateOther(object,options,OC,prebillAll,superiorPrebill,lbs,americanLinenPrebill,prebillOther,EC,EV,HC,DC,StopMin,ccValue,totalMisc));
		}
		
		if(options.cust != CustList.TripleD &&
		   options.cust != CustList.Budget)
		{
			StopMin.setValue(calculateStopMin(object,options,StopMin,prebillAll,prebillSM,HC,DC,EC,EV,OC,totalSM,adjSM));
		}
		
		// Millers and Doritex compute the other charge only after stop minimum, so it sees the
		// final StopMin.
		if(options.cust==CustList.Millers ||
		   options.cust==CustList.Doritex)
		{
			OC.setValue(calculateOther(object,options,OC,prebillAll,superiorPrebill,lbs,americanLinenPrebill,prebillOther,EC,EV,HC,DC,StopMin,ccValue,totalMisc));
		}
		
		// These customers compute environmental last, after other, discount and stop minimum are
		// known.
		if(options.cust==CustList.Falveys ||
			options.cust==CustList.AAA ||
			options.cust==CustList.AceBeaumont||
			options.cust==CustList.Churchill || options.cust == CustList.Acme_Laundry)
		{
			EV.setValue(calculateEnvironmental(object,options,EV,prebillAll,prebillEnviro,americanLinenPrebill,HC,EC,OC,DC,StopMin,lbs,evValue,totalMisc));
		}
		// Churchill and Acme_Laundry compute energy after environmental, reversing the usual
		// order.
		if(options.cust==CustList.Churchill || options.cust == CustList.Acme_Laundry)
		{
			EC.setValue(calculateEnergy(object,options,EC,HC,prebillAll,americanLinenPrebill,prebillEnergy,prebillOther,StopMin,lbs,ecValue,totalMisc));
		}
		
		// SuperiorLs with an energy scale replaces the computed energy charge with a tier amount.
		// The tier is looked up on prebillEnergy plus OC, DC, HC, StopMin and EV, so it must run
		// after those charges are final.
		if(options.cust==CustList.SuperiorLs && object.cu_ec_scale)
		{
			// energy charge taken from the EnergyScale tier reached by the invoice subtotal
			prebillEnergy.add(new Object[]{OC, DC, HC, StopMin, EV});
			// With cu_ec_once set, the scale charge applies only on LastDay; every other invoice
			// gets zero energy.
			if(object.cu_ec_once && !object.LastDay)
			{
				EC.setValue(0);
			}
			else
			{
				// Rows are read in ascending es_InvSub order, and every tier at or below the
				// subtotal overwrites EC, so the highest tier reached wins. With tiers 0→5, 500→10
				// and 1000→15, a subtotal of 750 gives 10. If no tier is reached, EC keeps the
				// value from calculateEnergy.
				Cursor cursor = entDB.rawQuery("SELECT * FROM EnergyScale ORDER BY es_InvSub ASC");
				if(cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					cursor.moveToFirst();
					while(!cursor.isAfterLast())
					{
						// Columns are read by position (1 = threshold, 2 = charge) from SELECT *,
						// so this depends on the column order of EnergyScale.
						if(prebillEnergy.isGreaterThanOrEqual(cursor.getDouble(1)))
						{
							EC.setValue(cursor.getDouble(2));
						}
						cursor.moveToNext();
					}
				}
			}
		}
		
		GST.setValue(calculateGST(options,object,EC,EV,OC,DC,StopMin,HC));//Calculate GST before ST because it is a component of ST

		ST.setValue(calculateST(options,object,EC,EV,OC,DC,StopMin,HC,GST,applySTValue));
		
		// Each charge is stored as a difference from the base header value, so that base plus
		// adjustment equals the recomputed charge. For example, a computed EC of 12.50 over an
		// hh_ec of 10.00 writes hh_ec_adj = 2.50.
		sql="UPDATE rainvhhd SET hh_st_adj=" + ST.subtract(object.hh_st).toString() + ", ";
		sql+="hh_gst_adj=" + GST.subtract(object.hh_gst).toString() + ", ";
		
		sql+="hh_ec_adj=" + EC.subtract(object.hh_ec).toString() + ", ";
		sql+="hh_ev_adj=" + EV.subtract(object.hh_ev).toString() + ", ";
		sql+="hh_oc_adj=" + OC.subtract(object.hh_oc).toString() + ", ";
		sql+="hh_dc_adj=" + DC.subtract(object.hh_dc).toString() + ", ";
		sql+="hh_sm_adj=" + StopMin.subtract(object.hh_sm).toString() + ", ";
		sql+="hh_hc_adj=" + HC.subtract(object.hh_hc).toString();
		sql+=" WHERE hh_invoice=" + invoiceLiteral + " AND hh_date=" + dateLiteral;
		
		// This UPDATE must run before the PEP and nickel-rounding blocks, because both read hh_* +
		// hh_*_adj back from rainvhhd.
		entDB.execSQL(sql);
		
		// PEP runs only when both the minimum revenue target and the maximum enhancement are
		// positive.
		if(object.cu_PEPMinRevTarget.isGreaterThan(0) && object.cu_PEPMaxValEnhancement.isGreaterThan(0))
		{
			ZalrafenDecimal prebillPEP = new ZalrafenDecimal();
			ZalrafenDecimal pepAdj = new ZalrafenDecimal();
			ZalrafenDecimal subTotal = new ZalrafenDecimal();
			
			// The PEP line itself and TTLROUND are left out, so the enhancement is measured
			// against the invoice without its own previous value.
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
			// An enhancement applies only when no stop minimum was charged. It is the target minus
			// the total, capped at the maximum and floored at zero. With a target of 100 and a
			// maximum of 15, a total of 80 gives 15, 90 gives 10, and 120 gives 0.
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
			
			// Only an existing PEP line numbered above zero receives the enhancement; otherwise
			// the computed pepAdj is not posted.
			if(linenum>0)
			{
				line = lineOps.getInvoiceLine(object.hh_invoice, object.hh_date, linenum);
				// Setting adj = pepAdj - trn makes the line total equal pepAdj. A trn of 5.00 and
				// a pepAdj of 12.00 give an adj of 7.00.
				line.hd_adj_amt.setValue(ZalrafenDecimal.subtractValues(pepAdj, line.hd_trn_amt));
				// The line's sales tax follows its amount, so it is recomputed before saving.
				line.recalculateSalesTax(options);
				lineOps.saveLineChanges(line, false, false, false, false);
			}//end if
		}//end pep
		
		// Nickel rounding sums the detail lines (excluding TTLROUND), the header charges with
		// their adjustments, and sales tax and GST. It posts the gap to the nearest 0.05, so it
		// must run after the header UPDATE and the PEP line change.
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
			
			// hh_st comes from the header joined to every detail row of the same invoice and date,
			// so it is added once to the summed line tax.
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
			
			// Line and header tax are rounded to cents separately from their adjustments before
			// summing, so the total matches the printed tax amounts.
			stTotal.round(2).add(stAdjTotal.round(2));
			
			gstTotal.round(2).add(gstAdjTotal.round(2));

			stTotal.add(gstTotal);

			currentTotal.add(stTotal, tempTotal);
			
			roundTotal.setValue(currentTotal);
			
			// For example, 123.47 / 0.05 = 2469.4, which rounds to 2469, giving 123.45 and a
			// difference of -0.02. A total of 123.48 gives 2469.6, then 2470, then 123.50 and
			// +0.02.
			roundTotal.setValue(roundTotal.divide(0.05).round(0).multiply(0.05));
			
			// post the difference to the nearest nickel on the TTLROUND line
			sql="UPDATE rainvhdt SET hd_adj_amt=" + roundTotal.subtract(currentTotal).toString();
			sql+=" - hd_trn_amt WHERE hd_invoice=" + invoiceLiteral + " AND hd_date=" + dateLiteral + " AND " +
					"LTRIM(RTRIM(hd_sku))='TTLROUND'";
			entDB.execSQL(sql);
		}//end if round
	}
	
}
