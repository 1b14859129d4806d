package com.zalrafen.operations;

import android.os.Bundle;
import com.zalrafen.classes.ZalrafenDecimal;
import com.zalrafen.classes.Enumerations.CustList;
import com.zalrafen.classes.Enumerations.DirectSaleTaxOptions;
import com.zalrafen.classes.InvoiceHeaderObject;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.database.ZalrafenDB;

/**
 * Static helpers that work out an invoice's extra charges and taxes from the invoice header, the
 * system options and the running totals.
 */
public class InvoiceOperations {
	private ZalrafenDB adb;

	/**
	 * Returns total unchanged when the invoice number contains "S" or "C", unless it is a
	 * healthcare invoice or carries an other-charge amount.
	 */
	private static ZalrafenDecimal calculateOther(InvoiceHeaderObject ihdo, SystemOptions sysops, ZalrafenDecimal total, ZalrafenDecimal originalTotal, ZalrafenDecimal ec, int SAM, ZalrafenDecimal SAMDP, ZalrafenDecimal costTotal, ZalrafenDecimal fuel, ZalrafenDecimal env, ZalrafenDecimal other, ZalrafenDecimal handling, ZalrafenDecimal stopmin, ZalrafenDecimal ccTotal, ZalrafenDecimal dpTotal) {
		ZalrafenDecimal result = new ZalrafenDecimal(total);
		boolean ocAmt = false;
		// For Budget, or when cf_mc_neg is on, a negative other-charge counts as an amount;
		// otherwise only a positive one does.
		if (sysops.cust != CustList.Budget && sysops.cf_mc_neg == false) {
			ocAmt = ihdo.hh_oc.isGreaterThan(0);
		} else {
			ocAmt = !ihdo.hh_oc.equals(0);
		}
		if (!ihdo.hh_invoice.contains("S") && !ihdo.hh_invoice.contains("C") || ihdo.hh_healthcare || ocAmt) {
			// This healthcare path multiplies SAM by hh_other, with no percentage division. When
			// SAM or hh_other is zero it falls back to the custom charge.
			if (ihdo.hh_healthcare && (sysops.cust == CustList.Logans || (sysops.cust == CustList.Crown && ihdo.hh_cc_BillType == 1))) {
				if (SAM != 0 && !ihdo.hh_other.isEqualTo(0)) {
					if (sysops.cf_misc_up) {
						result = ZalrafenDecimal.multiplyValues(SAM, ihdo.hh_other).roundUp();
					} else {
						result = ZalrafenDecimal.multiplyValues(SAM, ihdo.hh_other).round(2);
					}
				} else {
					result.setValue(ihdo.hh_cstm_chg).round(2);
				}
				// The cap applies only when a positive maximum is set.
				if (result.isGreaterThan(ihdo.cu_cc_mxam) && ihdo.cu_cc_mxam.isGreaterThan(0)) {
					result.setValue(ihdo.cu_cc_mxam);
				}
			} else {
				boolean neg = false;
				ZalrafenDecimal calculation = new ZalrafenDecimal();
				// Picks the base that the hh_other percentage is applied to. The branches are
				// tried in order, so a customer listed earlier never reaches the replacement-group
				// test.
				if (sysops.cust == CustList.GeneralLinenService) {
					calculation = ZalrafenDecimal.addValues(originalTotal, other);
				} else if (sysops.cust == CustList.AmericanLinen) {
					calculation.setValue(SAMDP);
				} else if (sysops.cust == CustList.IronCity) {
					calculation.setValue(costTotal);
				} else if (sysops.cust == CustList.Maurers) {
					calculation.setValue(costTotal);
				} else if (sysops.cust == CustList.Millers) {
					calculation = ZalrafenDecimal.addValues(costTotal, fuel, env, other, handling, stopmin);
				} else if (sysops.cust == CustList.Doritex) {
					calculation.setValue(costTotal);
				} else if (sysops.cust == CustList.Crown && ihdo.hh_healthcare) {
					calculation.setValue(ccTotal);
					if (ihdo.hh_InclECinCC) {
						calculation.add(fuel);
					}
					if (ihdo.hh_InclEVinCC) {
						calculation.add(env);
					}
				} else if (sysops.cust == CustList.Continental) {
					calculation.setValue(costTotal);
				} else if (sysops.cust == CustList.CityLaundering || sysops.cust == CustList.ALinenConnection || sysops.cust == CustList.Olympic) {
					calculation.setValue(costTotal);
				} else if (sysops.cf_EnableReplGroups && ihdo.cu_UseReplGroups && !sysops.cf_SAMOther && !costTotal.equals(0)) {
					calculation.setValue(costTotal);
				} else {
					calculation.setValue(originalTotal);
				}
				if (sysops.cf_DPinCC) {
					calculation.add(dpTotal);
				}
				// neg lets a negative percentage charge through even though it is below the custom
				// charge.
				if (sysops.cust == CustList.Budget || (sysops.cf_mc_neg == true && ihdo.hh_cstm_chg.equals(0))) {
					neg = calculation.isLessThan(0);
					if (sysops.cf_mc_neg == true && ihdo.hh_other.isLessThan(0)) {
						neg = true;
					}
				}
				// The percentage charge is used only when it beats the custom charge (or is negative) and is not zero
				if (ZalrafenDecimal.multiplyValues(calculation, ihdo.hh_other).divide(100).round(2).isGreaterThan(ihdo.hh_cstm_chg) || neg == true) {
					if (!ZalrafenDecimal.multiplyValues(calculation, ihdo.hh_other).divide(100).round(2).equals(0)) {
						// cf_misc_up rounds up, otherwise to two places. Example: base 250.00 at 4
						// gives 10.00.
						if (sysops.cf_misc_up) {
							result = ZalrafenDecimal.multiplyValues(calculation, ihdo.hh_other).divide(100).roundUp();
						} else {
							result = ZalrafenDecimal.multiplyValues(calculation, ihdo.hh_other).divide(100).round(2);
						}
						// Unlike the healthcare cap, this one applies whenever the maximum is
						// non-zero.
						if (result.isGreaterThan(ihdo.cu_cc_mxam) && (!ihdo.cu_cc_mxam.isEqualTo(0))) {
							result.setValue(ihdo.cu_cc_mxam);
						}
						// A second cap for these customers, as a percentage of the base. Example:
						// cu_cc_max 5 on a base of 250.00 caps the charge at 12.50.
						if (sysops.cust == CustList.IronCity || sysops.cust == CustList.Millers || sysops.cust == CustList.Maurers || sysops.cust == CustList.Doritex) {
							if (!ihdo.cu_cc_max.isEqualTo(0)) {
								if (sysops.cf_misc_up) {
									if (result.isGreaterThan(ZalrafenDecimal.multiplyValues(ihdo.cu_cc_max, calculation).divide(100).roundUp())) {
										result = ZalrafenDecimal.multiplyValues(ihdo.cu_cc_max, calculation).divide(100).roundUp();
									}
								} else {
									if (result.isGreaterThan(ZalrafenDecimal.multiplyValues(ihdo.cu_cc_max, calculation).divide(100).round(2))) {
										result = ZalrafenDecimal.multiplyValues(ihdo.cu_cc_max, calculation).divide(100).round(2);
									}
								}
							}
						}
					} else {
						result.setValue(ihdo.hh_cstm_chg).round(2);
					}
				} else {
					result.setValue(ihdo.hh_cstm_chg).round(2);
				}
			}
		}
		return result;
	}

	// Charges the shortfall up to the stop minimum when the stop's subtotal is below it
	private static ZalrafenDecimal calculateStopMin(InvoiceHeaderObject ihdo, SystemOptions sysops, ZalrafenDecimal stopMin, ZalrafenDecimal linen, ZalrafenDecimal flat, ZalrafenDecimal ds, ZalrafenDecimal ec, ZalrafenDecimal env, ZalrafenDecimal other, ZalrafenDecimal recycle, ZalrafenDecimal textile, ZalrafenDecimal prepay) {
		// When the outer test fails, the stopMin passed in is returned as is.
		ZalrafenDecimal compareValue = new ZalrafenDecimal(stopMin);
		// cu_sm_once limits the minimum to the last day.
		if ((!ihdo.hh_invoice.contains("S") && !ihdo.hh_invoice.contains("C") || !ihdo.hh_sm.isEqualTo(0) || ihdo.hh_spc_sm) && (!ihdo.cu_sm_once || ihdo.LastDay)) {
			ZalrafenDecimal subtotal = new ZalrafenDecimal();
			if (sysops.cust == CustList.Morgan || sysops.cust == CustList.Plymate) {
				subtotal = ZalrafenDecimal.addValues(flat, env, other, recycle, ec, ds);
			} else if (sysops.cust == CustList.Falveys || sysops.cust == CustList.Wildman || sysops.cust == CustList.Budget || sysops.cust == CustList.PlusLinen || sysops.cust == CustList.CleanUniform) {
				subtotal = new ZalrafenDecimal(flat);
			} else if (sysops.cust == CustList.SnoWhiteLinen || sysops.cust == CustList.SuperiorLs || sysops.cust == CustList.TripleD || sysops.cust == CustList.Gorman) {
				subtotal = new ZalrafenDecimal(linen);
			} else if (sysops.cust == CustList.AAA || sysops.cust == CustList.AceBeaumont) {
				subtotal = ZalrafenDecimal.addValues(linen, env);
			} else if (sysops.cust == CustList.GeneralLinenService) {
				subtotal = ZalrafenDecimal.addValues(linen, env, other, recycle, ec);
			} else if (sysops.cust == CustList.Maurers) {
				subtotal = ZalrafenDecimal.addValues(linen, env, ec, ds);
			} else if (sysops.cust == CustList.Continental) {
				subtotal = ZalrafenDecimal.addValues(linen, env, other, ec, ds);
			} else if (sysops.cust == CustList.Millers) {
				subtotal = ZalrafenDecimal.addValues(linen, env, other, ec, ds);
			} else if (sysops.cust == CustList.Monarch) {
				subtotal = ZalrafenDecimal.addValues(flat, env, ds, ec);
			} else if (sysops.cust == CustList.Macintosh) {
				subtotal = ZalrafenDecimal.addValues(linen, ds);
			} else if (sysops.cust == CustList.CrownULS) {
				subtotal = ZalrafenDecimal.addValues(flat, env, other, ds, recycle, ec);
			} else {
				subtotal = ZalrafenDecimal.addValues(linen, env, other, ds, recycle, ec);
			}
			// Textile is always counted and prepay is always deducted, whichever customer base was
			// chosen.
			subtotal.add(textile);
			subtotal.subtract(prepay);
			if (sysops.onARA2T && ihdo.hh_WeeklyStopMin && !ihdo.hh_stopmin.isEqualTo(0)) {
				subtotal.add(ihdo.hh_WeekStopMinAmt);
			}
			// A negative subtotal, or one above the minimum, gives no charge. Example: minimum
			// 50.00 and subtotal 35.20 gives 14.80.
			if (subtotal.isGreaterThanOrEqual(0) && subtotal.isLessThanOrEqual(ihdo.hh_stopmin)) {
				compareValue = ZalrafenDecimal.subtractValues(ihdo.hh_stopmin, subtotal).round(2);
			} else {
				compareValue.setValue(0);
			}
		}
		// Runs after the calculation and outside the outer test, so healthcare per-customer or
		// weekly minimums always take the stored hh_sm.
		if (ihdo.hh_healthcare && (ihdo.hh_HealthSMByCust || ihdo.hh_WeeklyStopMin)) {
			compareValue.setValue(ihdo.hh_sm);
		}
		return compareValue;
	}

	private static ZalrafenDecimal calculateGST(SystemOptions sysops, InvoiceHeaderObject ihdo, ZalrafenDecimal ec, ZalrafenDecimal env, ZalrafenDecimal other, ZalrafenDecimal dc, ZalrafenDecimal sm, ZalrafenDecimal hc) {
		// Unless every flag holds, the stored hh_gst is returned.
		ZalrafenDecimal gst = new ZalrafenDecimal(ihdo.hh_gst);
		if (ihdo.hh_mc_txbl && ihdo.hh_taxable && sysops.cf_canada && ihdo.cu_gsttxbl && !ihdo.hh_hsttxbl) {
			// Each charge goes into the GST base only when its own GST flag is set. Example: 20.00
			// taxable at rate 5 gives 1.0000.
			gst = ZalrafenDecimal.addValues((!ihdo.hh_ecgst ? 0 : ec), (!ihdo.hh_evgst ? 0 : env), (!ihdo.hh_ocgst ? 0 : other), (!ihdo.hh_dcgst ? 0 : dc), (!ihdo.hh_smgst ? 0 : sm), (!ihdo.hh_hcgst ? 0 : hc));
			gst.multiply(ihdo.hh_ci_rsrt).divide(100).round(4);
		}
		return gst;
	}

	private static ZalrafenDecimal calculateST(SystemOptions sysops, InvoiceHeaderObject ihdo, ZalrafenDecimal ec, ZalrafenDecimal env, ZalrafenDecimal other, ZalrafenDecimal dc, ZalrafenDecimal sm, ZalrafenDecimal hc, ZalrafenDecimal gst, boolean usage) {
		ZalrafenDecimal result = new ZalrafenDecimal(ihdo.hh_st);
		if (ihdo.hh_mc_txbl && ihdo.hh_taxable) {
			ZalrafenDecimal stTax = new ZalrafenDecimal(0);
			ZalrafenDecimal dstTax = new ZalrafenDecimal(0);
			// usage is forced on for every customer but Doritex, so only Doritex can leave energy
			// and other charges out of the tax base.
			if (sysops.cust != CustList.Doritex && usage == false) {
				usage = true;
			}
			// Each taxable charge goes either to the direct-sale base or to the regular base,
			// depending on hh_DSRateOnOptions.
			if (ihdo.hh_ecpst) {
				if (ihdo.hh_DSRateOnOptions.contains(DirectSaleTaxOptions.EnergyCharge)) {
					dstTax.add(usage ? ec : 0);
				} else {
					stTax.add(usage ? ec : 0);
				}
			}
			if (ihdo.hh_evpst) {
				if (ihdo.hh_DSRateOnOptions.contains(DirectSaleTaxOptions.EnvironmentalCharge)) {
					dstTax.add(env);
				} else {
					stTax.add(env);
				}
			}
			if (ihdo.hh_ocpst) {
				if (ihdo.hh_DSRateOnOptions.contains(DirectSaleTaxOptions.OtherCharge)) {
					dstTax.add(usage ? other : 0);
				} else {
					stTax.add(usage ? other : 0);
				}
			}
			if (ihdo.hh_dcpst) {
				if (ihdo.hh_DSRateOnOptions.contains(DirectSaleTaxOptions.Discount)) {
					dstTax.add(dc);
				} else {
					stTax.add(dc);
				}
			}
			if (ihdo.hh_smpst) {
				if (ihdo.hh_DSRateOnOptions.contains(DirectSaleTaxOptions.StopMinimum)) {
					dstTax.add(sm);
				} else {
					stTax.add(sm);
				}
			}
			if (ihdo.hh_hcpst) {
				if (ihdo.hh_DSRateOnOptions.contains(DirectSaleTaxOptions.HandlingCharge)) {
					dstTax.add(hc);
				} else {
					stTax.add(hc);
				}
			}
			ZalrafenDecimal stRate;
			ZalrafenDecimal dstRate;
			// In Canada, HST invoices use the co rates and others use the st rates. Elsewhere, the
			// state, county and city rates are summed.
			if (sysops.cf_canada) {
				if (ihdo.hh_hsttxbl) {
					stRate = ihdo.hh_co_rsrt;
					dstRate = ihdo.hh_co_dsrt;
				} else {
					stRate = ihdo.hh_st_rsrt;
					dstRate = ihdo.hh_st_dsrt;
				}
			} else {
				stRate = ZalrafenDecimal.addValues(ihdo.hh_st_rsrt, ihdo.hh_co_rsrt, ihdo.hh_ci_rsrt);
				dstRate = ZalrafenDecimal.addValues(ihdo.hh_st_dsrt, ihdo.hh_co_dsrt, ihdo.hh_ci_dsrt);
			}
			// GST is added to the regular base, so provincial tax is charged on the GST as well.
			if (sysops.cf_canada && ihdo.cu_gsttxbl && !ihdo.hh_hsttxbl && !ihdo.cu_exc_gst) {
				stTax.add(gst);
			}
			// Each base is rounded to four places before the two are summed. Example: base 30.00
			// at 7 gives 2.1000.
			stTax.multiply(stRate).divide(100).round(4);
			dstTax.multiply(dstRate).divide(100).round(4);
			result = ZalrafenDecimal.addValues(stTax, dstTax);
		}
		return result;
	}

	// Caps the charges described as "Delivery/Energy" or "Fuel Charge" at a combined 15
	private static ZalrafenDecimal[] recalcGormanCharges15(InvoiceHeaderObject ihdo, ZalrafenDecimal ec, ZalrafenDecimal env, ZalrafenDecimal other) {
		// Returns the energy, environmental and other charges in that order, with the cap applied.
		ZalrafenDecimal[] result = new ZalrafenDecimal[3];
		result[0] = new ZalrafenDecimal();
		result[1] = new ZalrafenDecimal();
		result[2] = new ZalrafenDecimal();
		ZalrafenDecimal temp = new ZalrafenDecimal();
		// toCharge1 holds the "Fuel Charge" slot and toCharge2 the "Delivery/Energy" slot. If two
		// charges share a description, the later one takes the slot, though both are counted in
		// temp.
		String toCharge1 = "";
		String toCharge2 = "";
		ZalrafenDecimal ecTemp = new ZalrafenDecimal();
		ZalrafenDecimal evTemp = new ZalrafenDecimal();
		ZalrafenDecimal ocTemp = new ZalrafenDecimal();
		ecTemp.setValue(ec);
		evTemp.setValue(env);
		ocTemp.setValue(other);
		if (ihdo.hh_ec_desc.toString().trim().equals("Delivery/Energy") || ihdo.hh_ec_desc.toString().trim().equals("Fuel Charge")) {
			temp = ZalrafenDecimal.addValues(temp, ecTemp);
			if (ihdo.hh_ec_desc.toString().trim().equals("Delivery/Energy")) {
				toCharge2 = "Energy";
			} else {
				toCharge1 = "Energy";
			}
		}
		if (ihdo.hh_ev_desc.toString().trim().equals("Delivery/Energy") || ihdo.hh_ev_desc.toString().trim().equals("Fuel Charge")) {
			temp = ZalrafenDecimal.addValues(temp, evTemp);
			if (ihdo.hh_ev_desc.toString().trim().equals("Delivery/Energy")) {
				toCharge2 = "Environmental";
			} else {
				toCharge1 = "Environmental";
			}
		}
		if (ihdo.hh_cc_desc.toString().trim().equals("Delivery/Energy") || ihdo.hh_cc_desc.toString().trim().equals("Fuel Charge")) {
			temp = ZalrafenDecimal.addValues(temp, ocTemp);
			if (ihdo.hh_cc_desc.toString().trim().equals("Delivery/Energy")) {
				toCharge2 = "Other";
			} else {
				toCharge1 = "Other";
			}
		}
		if (temp.isGreaterThan(15)) {

			ZalrafenDecimal left = new ZalrafenDecimal();
			// With both present, the fuel charge keeps priority and delivery gets what is left of
			// 15. Example: fuel 10 and delivery 8 gives delivery 5. A fuel charge above 15 is cut
			// to 15 and delivery to 0.
			if (toCharge1.trim().equals("") == false && toCharge2.trim().equals("") == false) {
				if (toCharge1.equals("Energy")) {
					left = ZalrafenDecimal.subtractValues(15, ecTemp);
				} else if (toCharge1.equals("Environmental")) {
					left = ZalrafenDecimal.subtractValues(15, evTemp);
				} else {
					left = ZalrafenDecimal.subtractValues(15, ocTemp);
				}
				if (left.isLessThan(0)) {
					if (toCharge1.equals("Energy")) {
						ecTemp.setValue(15);
					} else if (toCharge1.equals("Environmental")) {
						evTemp.setValue(15);
					} else {
						ocTemp.setValue(15);
					}
					if (toCharge2.equals("Energy")) {
						ecTemp.setValue(0);
					} else if (toCharge2.equals("Environmental")) {
						evTemp.setValue(0);
					} else {
						ocTemp.setValue(0);
					}
				} else {
					if (toCharge2.equals("Energy")) {
						ecTemp.setValue(left);
					} else if (toCharge2.equals("Environmental")) {
						evTemp.setValue(left);
					} else {
						ocTemp.setValue(left);
					}
				}
			} else if (toCharge1.trim().equals("") == false) {
				if (toCharge1.equals("Energy")) {
					ecTemp.setValue(15);
				} else if (toCharge1.equals("Environmental")) {
					evTemp.setValue(15);
				} else {
					ocTemp.setValue(15);
				}
			} else if (toCharge2.trim().equals("") == false) {
				if (toCharge2.equals("Energy")) {
					ecTemp.setValue(left);
				} else if (toCharge2.equals("Environmental")) {
					evTemp.setValue(left);
				} else {
					ocTemp.setValue(left);
				}
			}
		}
		result[0].setValue(ecTemp);
		result[1].setValue(evTemp);
		result[2].setValue(ocTemp);
		return result;
	}

	public Bundle[] getUnendedInvoices() {
		// An invoice counts as unended when it has a real start time and no real stop time.
		// '1900-01-01' is treated as no time.
		Bundle[] invoices = adb.getRecords("SELECT hh_invoice, hh_date, hh_timestamp FROM rainvhhd WHERE "
				+ "NOT hh_starttime IS NULL AND hh_starttime<>'1900-01-01' AND (hh_stoptime IS NULL OR hh_stoptime='1900-01-01')");
		return invoices;
	}
}
