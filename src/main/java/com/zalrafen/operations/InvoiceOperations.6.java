package com.zalrafen.operations;

import android.database.Cursor;
import android.os.Bundle;
import com.zalrafen.classes.ZalrafenDecimal;
import com.zalrafen.classes.Enumerations;
import com.zalrafen.classes.InvoiceHeaderObject;
import com.zalrafen.classes.InvoiceLineObject;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.database.ZalrafenDB;
import java.util.ArrayList;

public class InvoiceOperations {

	private ZalrafenDB adb;

	private static Bundle recalculateReplacementGroups(ZalrafenDB db, SystemOptions options, InvoiceHeaderObject header)
	{
		Bundle rtn = new Bundle();

		Cursor c;

		ZalrafenDecimal smExclusions = new ZalrafenDecimal();
		smExclusions.setValue(0);

		ZalrafenDecimal allocPrebill = new ZalrafenDecimal();
		ZalrafenDecimal finalAlloc = new ZalrafenDecimal();
		ZalrafenDecimal sameSKUTotFinAlloc = new ZalrafenDecimal();
		String sql;
		String sqlPrebill = "";

		sql = "SELECT DISTINCT sg_ReplGroup, rg_sku, rg_pct FROM rainvhdt WHERE hd_invoice = ? AND hd_date=? AND LTRIM(RTRIM(sg_ReplGroup))<>'' ";
		c = db.rawQuery(sql, new String[] {header.hh_invoice,header.hh_date});
		if(c.getCount() > 0){
			c.moveToFirst();
			for(int i=0; i< c.getCount(); i++) {
				// The group's share is the sum of the other SKUs' amounts in that group times
				// rg_pct/100. Lines of 100.00 and 50.00 at rg_pct 20 give 30.00. The group's own
				// SKU is left out so it is not counted into its own allocation.
				sqlPrebill = "SELECT SUM((hd_trn_amt+hd_imd_amt+hd_imdaamt+hd_adj_amt) * (rg_pct/100)) AS Prebill " +
						" FROM rainvhdt WHERE hd_invoice='" + header.hh_invoice + "'  AND hd_date='" + header.hh_date +
						"' AND hd_sku<>'"+c.getString(1)+"'  AND LTRIM(RTRIM(sg_ReplGroup))='" + c.getString(0).trim() + "'  AND (LTRIM(RTRIM(hd_type))=''";

				// Include the SAM line items created from the return line items together with the normal line items.
				if(options.cf_SAMLNO)
				{
					sqlPrebill += " OR LTRIM(RTRIM(hd_type)) IN ('LNO', 'LND')";
				}
				sqlPrebill += ") ";
				if(options.cf_EnableReplGroups && !options.cf_SAMTransCodes.equals(""))
				{
					// The comma list is turned into an IN list, so "A,B" matches codes A and B.
					// Each code between commas is compared exactly as written.
					sqlPrebill  =sqlPrebill + " AND LTRIM(RTRIM(hd_trn_cd)) IN ('" + options.cf_SAMTransCodes.replace(",","','") +"')";
				}
				allocPrebill.setValue(db.getString(sqlPrebill));
				allocPrebill = allocPrebill.round(2);
				InvoiceDetailOperations idetOps = new InvoiceDetailOperations(db);
				// A result of 0 or less means no line carries the group's SKU, so that group
				// adjusts nothing and adds nothing to the exclusions.
				int sameSKULine = db.getInt("SELECT hd_line FROM rainvhdt WHERE TRIM(hd_invoice)='" + header.hh_invoice.trim() + "' AND hd_date='" + header.hh_date + "' AND hd_sku = '" + c.getString(1) + "'");
				if(sameSKULine > 0)
				{
					if(options.cf_SAMExcludeSM)
					{
						smExclusions.setValue(smExclusions.add(allocPrebill));
					}
					InvoiceLineObject sameSKU = idetOps.getInvoiceLine(header.hh_invoice, header.hh_date, sameSKULine);
					// anything over what the line should be is going in adjustment amount
					sameSKU.hd_adj_amt = allocPrebill.subtract(sameSKU.hd_trn_amt);
					// A nonzero adjustment with a blank code takes the line's transaction code, so
					// the adjustment is booked under the same code.
					if(!sameSKU.hd_adj_amt.equals(0) && sameSKU.hd_adj_cd.trim().equals(""))
					{
						sameSKU.hd_adj_cd = sameSKU.hd_trn_cd;
					}
					// Tax is recomputed after the adjustment changes and before saving, so the
					// saved tax matches the new amount.
					sameSKU.recalculateSalesTax(options);
					idetOps.saveLineChanges(sameSKU, false, false, false, false);
				}
				c.moveToNext();
			}
		}

		c.deactivate();

		// This is zero unless cf_SAMExcludeSM is set and at least one group has a matching SKU
		// line.
		rtn.putString("SMExclusions", smExclusions.toString());
		return rtn;
	}

	// Checks whether the System Option for Replacement Groups is true, the customer uses Replacement Groups,
	// the transaction code is RC, and the invoice has replacement line items
	private static boolean isReplacementGroupLine(Bundle invoice, SystemOptions options, ArrayList<String> rcLines)
	{
		boolean rtn = false;
		// The bundle must hold cu_UseReplGroups, hd_trn_cd and hd_sku, because a missing key
		// returns null here. Any value other than "0" turns replacement groups on for the
		// customer.
		if(options.cf_EnableReplGroups && !invoice.getString("cu_UseReplGroups").equals("0"))
		{
			if(invoice.getString("hd_trn_cd").trim().equals("RC"))
			{
				if(rcLines != null && !rcLines.isEmpty())
				{
					// The SKU is trimmed before the lookup, so rcLines must hold trimmed SKUs to
					// match.
					if(rcLines.contains(invoice.getString("hd_sku").trim()))
					{
						rtn = true;
					}
				}
			}
		}
		return rtn;
	}

	public void RecalculateHeaderTax(String invoice, String date) {
		SystemOptions options = adb.getSystemOptions();
		RecalculateHeaderTax(adb, options, invoice, date);
	}
	
	public void RecalculateHeaderTax(SystemOptions systemOptions, String invoice, String date) {
		RecalculateHeaderTax(adb, systemOptions, invoice, date);
	}

	/**
	 * Recalculate the redistributed GST and ST for the invoice.
	 *
	 * @param db SQL manager
	 * @param systemOptions machine system options
	 * @param invoice invoice number
	 * @param date invoice date
	 */
	public static void RecalculateHeaderTax(ZalrafenDB db, SystemOptions systemOptions, String invoice, String date) {
		InvoiceHeaderObject header = getInvoiceHeader(db, invoice, date);
		RecalculateHeaderTax(db, systemOptions, header);
	}

	/**
	 * Recalculate the GST and ST taxes for the invoice.
	 * @param db SQL Manager
	 * @param options systemOptions object
	 * @param header Invoice header
	 */
	public static void RecalculateHeaderTax(ZalrafenDB db, SystemOptions options, InvoiceHeaderObject header) {
		
		boolean hasItemsTaxed;

		// GST is computed first because calculateST takes it as an input.
		ZalrafenDecimal gst = calculateGST(options, header, header.ECTotal(), header.EVTotal(), header.OCTotal(), header.DCTotal(), header.SMTotal(), header.HCTotal());

		// Only Doritex invoices in NY can end up without sales tax, and only when no detail line
		// has nonzero hd_st+hd_st_adj. Every other case is treated as taxed.
		if (options.cust == Enumerations.CustList.Doritex && header.hh_state.trim().equals("NY")) {
			String sql = "SELECT Count(*) AS Counter FROM rainvhdt "
					+ "WHERE hd_invoice='" + header.hh_invoice
					+ "' AND hd_date='" + header.hh_date
					+ "' AND (hd_st+hd_st_adj) <> 0;";
			hasItemsTaxed = db.getInt(sql) != 0;
		}
		else {
			hasItemsTaxed = true;
		}

		ZalrafenDecimal st = calculateST(options, header, header.ECTotal(), header.EVTotal(), header.OCTotal(), header.DCTotal(), header.SMTotal(), header.HCTotal(), gst, hasItemsTaxed);

		// Only the adjustment columns are written, as the difference from the stored base tax.
		// hh_st 10.00 against a recalculated 12.50 stores hh_st_adj 2.50, so base plus adjustment
		// equals the new tax.
		db.execSQL("UPDATE rainvhhd SET "
				+ "hh_st_adj=" + st.subtract(header.hh_st).toString()
				+ ", "
				+ "hh_gst_adj=" + gst.subtract(header.hh_gst).toString()
				+ " WHERE hh_invoice='" + header.hh_invoice
				+ "' AND hh_date='" + header.hh_date + "';");
	}

	/**
	 * Calculate the ST taxes for the invoice.
	 * @param db SQL Manager
	 * @param systemOptions machine systemOptions object
	 * @param invoice invoice number
	 * @param date invoice date
	 * @return new ST amount
	 */
	public static ZalrafenDecimal recalcST(SystemOptions systemOptions, ZalrafenDB db, String invoice, String date, ZalrafenDecimal ec, ZalrafenDecimal ev, ZalrafenDecimal oc, ZalrafenDecimal dc, ZalrafenDecimal sm, ZalrafenDecimal hc, ZalrafenDecimal gst) {
		InvoiceHeaderObject header = getInvoiceHeader(db, invoice, date);
		boolean hasItemsTaxed;

		// Same taxed-items rule as RecalculateHeaderTax, but this uses the caller's totals instead
		// of the header's own.
		if (systemOptions.cust == Enumerations.CustList.Doritex && header.hh_state.trim().equals("NY")) {
			String qry = "SELECT Count(*) AS Counter FROM rainvhdt "
					+ "WHERE hd_invoice='" + header.hh_invoice
					+ "' AND hd_date='" + header.hh_date
					+ "' AND (hd_st+hd_st_adj) <> 0;";
			hasItemsTaxed = db.getInt(qry) != 0;
		}
		else {
			hasItemsTaxed = true;
		}

		return calculateST(systemOptions, header, ec, ev, oc, dc, sm, hc, gst, hasItemsTaxed);
	}

	/**
	 * Recalculate the GST for the invoice.
	 * @param db SQL Manager
	 * @param systemOptions machine systemOptions object
	 * @param invoice invoice number
	 * @param date invoice date
	 * @return new GST amount
	 */
	public static ZalrafenDecimal recalcGST(SystemOptions systemOptions, ZalrafenDB db, String invoice, String date, ZalrafenDecimal ec, ZalrafenDecimal ev, ZalrafenDecimal oc, ZalrafenDecimal dc, ZalrafenDecimal sm, ZalrafenDecimal hc) {
		InvoiceHeaderObject header = getInvoiceHeader(db, invoice, date);
		return calculateGST(systemOptions, header, ec, ev, oc, dc, sm, hc);
	}

	/**
	 * The result is always the header's hh_hc. handlingChg only seeds the object before it is
	 * overwritten.
	 */
	private static ZalrafenDecimal calculateHandling(InvoiceHeaderObject header, SystemOptions options, ZalrafenDecimal handlingChg, ZalrafenDecimal linensChg) {
		ZalrafenDecimal hc = new ZalrafenDecimal(handlingChg);

		hc.setValue(header.hh_hc);

		return hc;
	}

	private static ZalrafenDecimal calculateEnergy(InvoiceHeaderObject header, SystemOptions options,
											ZalrafenDecimal energyChg, ZalrafenDecimal acmeEnergy, ZalrafenDecimal energy,
											ZalrafenDecimal americanEnergy, ZalrafenDecimal replGroupEnergy,
											ZalrafenDecimal ironCityEnergy, ZalrafenDecimal billedEnergy,
											int energyChgCalcDays, ZalrafenDecimal crownNormalEC,
											ZalrafenDecimal dpEnCharge) {
		ZalrafenDecimal ec = new ZalrafenDecimal(energyChg);

		// For most customers only a positive header energy counts as supplied. For Budget or
		// cf_mc_neg, any nonzero value counts, negatives included.
		boolean ecFromHeader = (((options.cust != Enumerations.CustList.Budget) && !options.cf_mc_neg) ?
				header.hh_ec.isGreaterThan(0) : !header.hh_ec.equals(0));

		// An invoice number containing S or C that is not healthcare and has no header energy
		// returns energyChg unchanged.
		if ((header.hh_invoice.contains("S") || header.hh_invoice.contains("C")) && !header.hh_healthcare && !ecFromHeader) {
			//it's an off-cycle invoice, and there was no energy charges provided
			//then we shouldn't calculate an energy charge for this invoice
			return ec;
		}
		// With cu_ec_once set, energy is recomputed only on the last day. Every other day returns
		// energyChg as passed.
		if (!header.cu_ec_once || header.LastDay) {
			ZalrafenDecimal energyDivisor = new ZalrafenDecimal();

			if (options.cust == Enumerations.CustList.GeneralLinenService) {
				energyDivisor = ZalrafenDecimal.addValues(acmeEnergy, energy);
			} else if (options.cust == Enumerations.CustList.AmericanLinen) {
				energyDivisor.setValue(americanEnergy);
			} else if (options.cust == Enumerations.CustList.IronCity) {
				energyDivisor.setValue(ironCityEnergy);
			}
			else if(options.cust == Enumerations.CustList.Crown && (header.hh_healthcare))
			{
				energyDivisor.setValue(crownNormalEC);
			}
			else if (options.cust == Enumerations.CustList.Doritex || options.cust == Enumerations.CustList.ModelLinen || options.cust == Enumerations.CustList.Ideal || options.cust == Enumerations.CustList.CityLaundering || options.cust == Enumerations.CustList.ALinenConnection) {
				// Replacement Groups calculation 0% Energy; 100% Environmental Calculation
				energyDivisor.setValue(replGroupEnergy);
			} else {
				//Replacement Groups Calculation with E&E Other than 100%
				if (options.cf_EnableReplGroups && header.cu_UseReplGroups && !options.cf_SAMEnergy && !replGroupEnergy.equals(0)) {
					energyDivisor.setValue(replGroupEnergy);
				} else {
					energyDivisor.setValue(energy);
				}
			}

			if (options.cf_DPinEC) {
				energyDivisor.add(dpEnCharge);
			}

			// && binds tighter than ||, so both customers need cu_ec_scale. Each tier's upper
			// bound is inclusive: a divisor of 100 bills 4.25 and 120 bills 6. At or below 50 it
			// bills 3, unless the divisor rounds to 0.00, which bills nothing.
			if (options.cust == Enumerations.CustList.Churchill && header.cu_ec_scale || options.cust == Enumerations.CustList.Acme_Laundry && header.cu_ec_scale)
			{
				if (energyDivisor.isLessThanOrEqual(50)) {

					// use 2-place rounding
					if (ZalrafenDecimal.round(energyDivisor, 2).isEqualTo(0)) {
						ec.setValue(0);
					} else {
						ec.setValue(3);
					}
				} else if (energyDivisor.isLessThanOrEqual(100)) {
					ec.setValue(4.25);
				} else if (energyDivisor.isLessThanOrEqual(250)) {
					ec.setValue(6);
				} else if (energyDivisor.isLessThanOrEqual(500)) {
					ec.setValue(8.5);
				} else if (energyDivisor.isLessThanOrEqual(750)) {
					ec.setValue(11);
				} else if (energyDivisor.isLessThanOrEqual(1000)) {
					ec.setValue(13.5);
				} else {
					ec.setValue(15);
				}
			} else {
				boolean minChargeEligible = (options.cust == Enumerations.CustList.Budget || (options.cf_mc_neg && header.hh_ec_chg.equals(0)));

				if (header.hh_healthcare && (options.cust == Enumerations.CustList.Logans || (options.cust == Enumerations.CustList.Crown && (header.hh_ec_BillType == 1) )))
				{
					// Healthcare billing is per day: 30 days at 0.15 gives 4.50. When either
					// factor is zero the header's hh_ec_chg is used instead.
					if (energyChgCalcDays != 0 && !header.hh_energy.isEqualTo(0)) {
						if (options.cf_misc_up) {
							ec = ZalrafenDecimal.multiplyValues(energyChgCalcDays, header.hh_energy).roundUp();
						} else {
							ec = ZalrafenDecimal.multiplyValues(energyChgCalcDays, header.hh_energy).round(2);
						}
					} else {
						ec.setValue(header.hh_ec_chg).round(2);

					}

					// A zero cu_ec_mxam means no cap.
					if (ec.isGreaterThan(header.cu_ec_mxam) && !header.cu_ec_mxam.isEqualTo(0)) {
						ec.setValue(header.cu_ec_mxam);
					}
				} else {
					boolean minCharged = false;

					if (minChargeEligible) {
						minCharged = energyDivisor.isLessThan(0);

						if (options.cf_mc_neg && header.hh_energy.isLessThan(0)) {
							minCharged = true;
						}
					}

					// The charge is divisor times hh_energy over 100, so 250 at 3 gives 7.50. It
					// replaces the minimum hh_ec_chg only when it exceeds that minimum or
					// minCharged is set, and never when it rounds to zero. Otherwise the minimum
					// is billed.
					if (((ZalrafenDecimal.multiplyValues(energyDivisor, header.hh_energy).divide(100)).round(2).isGreaterThan(header.hh_ec_chg) || minCharged) && !(ZalrafenDecimal.multiplyValues(energyDivisor, header.hh_energy).divide(100)).round(2).equals(0)) {
						if (options.cf_misc_up) {
							ec = ZalrafenDecimal.multiplyValues(energyDivisor, header.hh_energy).divide(Integer.valueOf(100)).roundUp();
						} else {
							ec = ZalrafenDecimal.multiplyValues(energyDivisor, header.hh_energy).divide(Integer.valueOf(100)).round(2);
						}

						if (ec.isGreaterThan(header.cu_ec_mxam) && !header.cu_ec_mxam.isEqualTo(0)) {
							ec.setValue(header.cu_ec_mxam);
						}
					} else {
						ec.setValue(header.hh_ec_chg).round(2);
					}
				}
			}
		}

		return ec;
	}

	private static ZalrafenDecimal calculateEnvironmental(InvoiceHeaderObject header, SystemOptions options,
											ZalrafenDecimal environmentalChg, ZalrafenDecimal acmeEnvironmental,
											ZalrafenDecimal environmental, ZalrafenDecimal americanEnvironmental,
											ZalrafenDecimal y2EnvironmentalCharge, ZalrafenDecimal y2MonthEnvironmentalCharge,
											ZalrafenDecimal partialEnvironmental, ZalrafenDecimal billedEnvironmental,
											ZalrafenDecimal trxEnvironmental, int energyChgCalcDays,
											ZalrafenDecimal crownNormalEnviron, ZalrafenDecimal dpEnCharge) {
		// ev starts as the environmental argument itself. For Ziker no branch replaces it.
		ZalrafenDecimal ev = environmental;
		ZalrafenDecimal evAmt = new ZalrafenDecimal(environmentalChg);

		boolean evFromHeader = (((options.cust != Enumerations.CustList.Budget) && !options.cf_mc_neg) ?
				header.hh_ev.isGreaterThan(0) : !header.hh_ev.equals(0));

		// An off-cycle invoice (S or C in the number) that is not healthcare and has no header
		// environmental amount returns environmentalChg unchanged.
		if ((!header.hh_invoice.contains("S") &&
				!header.hh_invoice.contains("C")) ||
				header.hh_healthcare || evFromHeader) {
			ZalrafenDecimal environmentalDivisor = new ZalrafenDecimal();

			if (options.cust == Enumerations.CustList.Eagle || options.cust == Enumerations.CustList.IronCity || options.cust == Enumerations.CustList.CrownULS || options.cust == Enumerations.CustList.Doritex || options.cust == Enumerations.CustList.ModelLinen || options.cust == Enumerations.CustList.Ideal || options.cust == Enumerations.CustList.CityLaundering || options.cust == Enumerations.CustList.ALinenConnection) {
				environmentalDivisor.setValue(environmental);
				ev = environmentalDivisor;
			} else if (options.cust == Enumerations.CustList.Maurers) {
				ev = ZalrafenDecimal.addValues(environmental, y2MonthEnvironmentalCharge);
			} else if (options.cust == Enumerations.CustList.GeneralLinenService) {
				ev = ZalrafenDecimal.addValues(acmeEnvironmental, y2EnvironmentalCharge);
			} else if (options.cust == Enumerations.CustList.AmericanLinen) {
				environmentalDivisor.setValue(americanEnvironmental);
				ev = environmentalDivisor;
			} else if (options.cust == Enumerations.CustList.Monarch) {
				ev = ZalrafenDecimal.addValues(environmental, y2MonthEnvironmentalCharge);
			} else if (options.cust == Enumerations.CustList.AAA || options.cust == Enumerations.CustList.Falveys || options.cust == Enumerations.CustList.AceBeaumont) {
				ev = ZalrafenDecimal.addValues(acmeEnvironmental, trxEnvironmental, partialEnvironmental, billedEnvironmental, y2EnvironmentalCharge, y2MonthEnvironmentalCharge);
			} else if (options.cust == Enumerations.CustList.Churchill || options.cust == Enumerations.CustList.Acme_Laundry) {

				ev = ZalrafenDecimal.addValues(acmeEnvironmental, partialEnvironmental, billedEnvironmental, y2EnvironmentalCharge, y2MonthEnvironmentalCharge);
			} else if (options.cust == Enumerations.CustList.Crown && (header.hh_healthcare)) {
				environmentalDivisor.setValue(crownNormalEnviron);
				if (header.hh_InclECinEV) {
					environmentalDivisor.add(y2MonthEnvironmentalCharge);
				}
				ev = environmentalDivisor;
			} else if (options.cust == Enumerations.CustList.Macintosh) { // 0% Energy and 100% Environmental if Replacement Group
				ev = ZalrafenDecimal.addValues(environmental, y2EnvironmentalCharge);
			} else if (options.cust != Enumerations.CustList.Ziker) {

				// Regular calculation when replacement groups are not used,
				// otherwise 0% Energy; 100% Environmental Calculation for Replacement Groups
				if (options.cf_EnableReplGroups && header.cu_UseReplGroups && !options.cf_SAMEnviron && !environmental.equals(0)) {
					environmentalDivisor.setValue(environmental);
				} else {
					environmentalDivisor.setValue(acmeEnvironmental);
				}
				ev = environmentalDivisor;
			}

			if (options.cf_DPinEV) {
				ev.add(dpEnCharge);
			}
			if ((header.hh_healthcare && (options.cust == Enumerations.CustList.Logans || (options.cust == Enumerations.CustList.Crown && (header.hh_ec_BillType == 1)))))
			{
				if (energyChgCalcDays != 0 && !header.hh_env_pct.isEqualTo(0)) {
					if (options.cf_misc_up) {
						evAmt = ZalrafenDecimal.multiplyValues(energyChgCalcDays, header.hh_env_pct).roundUp();
					} else {
						evAmt = ZalrafenDecimal.multiplyValues(energyChgCalcDays, header.hh_env_pct).round(2);
					}
				} else {
					evAmt.setValue(header.hh_env_chg).round(2);

				}
				// In this branch the cap applies only when cu_ev_mxam is positive. The percentage
				// branch below caps on any nonzero maximum.
				if (evAmt.isGreaterThan(header.cu_ev_mxam) && header.cu_ev_mxam.isGreaterThan(0)) {
					evAmt.setValue(header.cu_ev_mxam);
				}
			} else {
				boolean minChargeEligible = (options.cust == Enumerations.CustList.Budget || (options.cf_mc_neg && header.hh_env_chg.equals(0)));

				boolean minCharged = false;

				if (minChargeEligible) {
					minCharged = ev.isLessThan(0);

					if (options.cf_mc_neg && header.hh_env_pct.isLessThan(0)) {
						minCharged = true;
					}
				}

				if (((ZalrafenDecimal.multiplyValues(ev, header.hh_env_pct)).divide(100).round(2).isGreaterThan(header.hh_env_chg) || minCharged)
						&& !(ZalrafenDecimal.multiplyValues(ev, header.hh_env_pct)).divide(100).round(2).equals(0))
				{
					if (options.cf_misc_up) {
						evAmt = ZalrafenDecimal.multiplyValues(ev, header.hh_env_pct).divide(Integer.valueOf(100)).roundUp();
					} else {
						evAmt = ZalrafenDecimal.multiplyValues(ev, header.hh_env_pct).divide(Integer.valueOf(100)).round(2);
					}

					if (evAmt.isGreaterThan(header.cu_ev_mxam) && !header.cu_ev_mxam.isEqualTo(0)) {
						evAmt.setValue(header.cu_ev_mxam);
					}
				} else {
					evAmt.setValue(header.hh_env_chg).round(2);
				}
			}
		}

		return evAmt;
	}

	private static ZalrafenDecimal calculateDiscount(InvoiceHeaderObject header, SystemOptions options,
                                                        ZalrafenDecimal currentDisc, ZalrafenDecimal discountChg,
                                                        ZalrafenDecimal superiorDiscount, ZalrafenDecimal gvLinenDiscount,
                                                        ZalrafenDecimal dpDsCharge)
	{
		ZalrafenDecimal discount = new ZalrafenDecimal(currentDisc);

		// Budget takes any nonzero header discount. Other customers take only a negative one,
		// since discounts are carried as negative amounts.
		boolean dcFromHeader = (options.cust == Enumerations.CustList.Budget) ? !header.hh_dc.equals(0) : header.hh_dc.isLessThan(0);

		if ((!header.hh_invoice.contains("S") && !header.hh_invoice.contains("C")) ||
				header.hh_healthcare || dcFromHeader) {
			ZalrafenDecimal discountDivisor = new ZalrafenDecimal();

			if (options.cust == Enumerations.CustList.SuperiorLs) {
				discountDivisor.setValue(superiorDiscount);
			} else if (options.cust == Enumerations.CustList.GeneralLinenService) {
				discountDivisor = ZalrafenDecimal.addValues(discountChg, gvLinenDiscount);
			} else {
				discountDivisor.setValue(discountChg);
			}

			if (options.cf_DPinDC) {
				discountDivisor.add(dpDsCharge);
			}

			// The discount is negated: hh_disc 5 on a divisor of 200.00 gives -10.00.
			discount = (ZalrafenDecimal.multiplyValues(header.hh_disc, discountDivisor).divide(100).round(2).multiply(-1));
		}

		return discount;
	}

}
