/*
 * Adds one item to the invoice named by the Invoice and Date extras, through an eight-step wizard
 * whose steps all fill one shared AniwResponseData. setScreen loads the customer's header row.
 * getNextStep and toggleAddToDelivery then reroute around steps that do not apply to the chosen
 * add type. On finish, one-time and add-to-delivery items first become invoice detail lines, with
 * a bundle set split into child lines plus a parent line, all priced by a common factor. Every
 * finish then inserts one copyadd row holding the answers and the new line number.
 */
package com.zalrafen.forms.wizards.addnewitemwizard;

import android.os.Bundle;

import com.zalrafen.classes.ZalrafenDecimal;
import com.zalrafen.classes.InvoiceLineObject;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.forms.wizards.WizardForm;
import com.zalrafen.forms.wizards.WizardStep;
import com.zalrafen.operations.Helper;
import com.zalrafen.operations.InvoiceDetailOperations;
import com.zalrafen.operations.InvoiceOperations;

import java.util.ArrayList;

public class AniwMain extends WizardForm {	 
	/**
	 * Invoice number and date taken from the launching intent; they key the header query and every
	 * invoice line written.
	 */
	public String Invoice;
	public String Date;
	
	// Steps
	private AniwChooseType AniwChooseType = new AniwChooseType();
	private AniwChooseSku AniwChooseSku = new AniwChooseSku();
	private AniwChooseSize AniwChooseSize = new AniwChooseSize();
	private AniwChooseWearer AniwChooseWearer = new AniwChooseWearer();
	private AniwChooseTransCodeQtyPrice AniwChooseTransCodeQtyPrice = new AniwChooseTransCodeQtyPrice();
	private AniwChooseFreqDelDaysFirstDel AniwChooseFreqDelDaysFirstDel = new AniwChooseFreqDelDaysFirstDel();
	private AniwEnterSpecialInstructions AniwEnterSpecialInstructions = new AniwEnterSpecialInstructions();
	private AniwEnterQtyPrice AniwEnterQtyPrice = new AniwEnterQtyPrice();
	
	/**
	 * Header row for this invoice and date, loaded once in setScreen; writeInvoiceLine reads
	 * hh_freq from it, so it must be loaded before finishing.
	 */
	private Bundle customerInfo;
    /**
     * Raw size rows for the chosen SKU and their display strings, both rebuilt on each getSizeData
     * call.
     */
    private Bundle[] sizeData;
    private ArrayList<String> sizes;

    // Data to process later on
    protected AniwResponseData responseData = new AniwResponseData();
    
    @Override
    protected void setScreen() {
    	final Bundle extras = getIntent().getExtras();
    	
    	// Invoice and Date must be set before getCustomerInfoData, because its query is built from
    	// them.
    	Invoice = extras.getString("Invoice");
    	Date = extras.getString("Date");
    	
    	getCustomerInfoData();
    	setFinishMessage("Add new item?");
        super.setScreen();
    }
    
    @Override
    protected void bindData() {
    }
    
    public SystemOptions getSystemOptions() {
    	return so;
    }
    
    /**
     * A purely recurring add, neither one-time nor added to delivery, ends at the
     * special-instructions step; the quantity and price step is only reached when a line goes on
     * the delivery.
     */
    protected void toggleAddToDelivery() {
    	if(!responseData.oneTime && !responseData.addToDelivery) {
    		setFinalStep(AniwEnterSpecialInstructions);
    	} else {
    		setFinalStep(AniwEnterQtyPrice);
    	}
    }

    @Override
    public ArrayList<WizardStep> getSteps() {
    	return new ArrayList<WizardStep>(){
    		{
    			add(AniwChooseType);
    			add(AniwChooseSku);
    			add(AniwChooseSize);
    			add(AniwChooseWearer);
    			add(AniwChooseTransCodeQtyPrice);
    			add(AniwChooseFreqDelDaysFirstDel);
    			add(AniwEnterSpecialInstructions);
    			add(AniwEnterQtyPrice);
    		}
    	};
    }
    
    @Override
    public WizardStep getNextStep(WizardStep currentStep){
		if(responseData.oneTime) {
			// Because && binds tighter than ||, a one-time item jumps straight to quantity and
			// price from the SKU step when the SKU has no sizes, or from the size step, skipping
			// the wearer, transaction, frequency and instruction steps. sizes must already be
			// filled by getSizeData.
			if(currentStep.equals(AniwChooseSku) && sizes.isEmpty() || currentStep.equals(AniwChooseSize)) {
				return AniwEnterQtyPrice;
			}
		} else {
			// Recurring paths skip only the size step when the SKU has no sizes.
			if(currentStep.equals(AniwChooseSku) && sizes.isEmpty()) {
            	return AniwChooseWearer;
			} else if(responseData.addToDelivery) {
	        	if(currentStep.equals(AniwEnterSpecialInstructions)) {
			    	return AniwEnterQtyPrice;
	        	}
			}
		}
    	// Every other case falls back to WizardForm's default step order.
    	return super.getNextStep(currentStep);
    }

    private void getCustomerInfoData() {   
        final String sql = "SELECT cu_iss_grd, cu_RequireLocker, cu_RequireLockerUnique, hh_freq, cu_deldays, hh_cuid FROM rainvhhd WHERE TRIM(hh_invoice)='" + sqlText(Invoice.trim()) + "' AND hh_date='" + sqlText(Date) + "';";        
        customerInfo = adb.getRecord(sql);
    }
    
    protected Bundle getCustomerInfo() {
    	return customerInfo;
    }

    /**
     * Doubles each single quote so the value can sit inside a quoted SQL literal, for example it's
     * becomes it''s; null is returned unchanged.
     */
    private static String sqlText(String value) {
    	return value == null ? null : value.replace("'", "''");
    }

    /**
     * Must run after the SKU is chosen, since it filters on responseData.sku; only sizes that are
     * not discontinued are read, sorted by both size parts.
     */
    public void getSizeData() {
        sizes = new ArrayList<>();
        String sizeA, sizeB;

        String sql = "SELECT ss_size_a, ss_size_b FROM inskusiz WHERE ss_discontinued=0 AND ss_skugrup='" + sqlText(responseData.sku) + "' ORDER BY ss_size_a, ss_size_b;";
        sizeData = adb.getRecords(sql);

        // A single row with both parts blank marks an unsized SKU, so sizes stays empty and
        // getNextStep skips the size step.
        if(sizeData.length == 1 && sizeData[0].getString("ss_size_a").trim().equals("") && sizeData[0].getString("ss_size_b").trim().equals("")) {
        	return;
        }
        
        for(int i = 0; i < sizeData.length; i++) {
            sizeA = sizeData[i].getString("ss_size_a");
            sizeB = sizeData[i].getString("ss_size_b");

            // Each entry is the trimmed A and B parts, each passed through Helper.padRight with
            // width 3, joined by one space.
            sizes.add(Helper.padRight(sizeA.trim(), 3) + " " + Helper.padRight(sizeB.trim(), 3));
        }
    }
    
    protected Bundle[] getSizesBundle() {
    	return sizeData;
    }
    
    protected ArrayList<String> getSizes() {
    	return sizes;
    }
    
    /**
     * Ratio of the entered amount to suggested price plus children total, for example 50 over 10 +
     * 30 gives 1.25; a zero total returns 1, which avoids dividing by zero and leaves prices
     * unscaled.
     */
    private ZalrafenDecimal calculateBundleSetFactor(ZalrafenDecimal amount) {
    	ZalrafenDecimal nonAdjusted = calculateBundleSetNonAdjustedTotal();
    	
    	if(nonAdjusted.equals(0))
    	{
    		return new ZalrafenDecimal(1);
    	} else {
    		return ZalrafenDecimal.divideValues(amount, nonAdjusted);
    	}
    }
    
    private ZalrafenDecimal calculateBundleSetNonAdjustedTotal() {
    	return ZalrafenDecimal.addValues(responseData.bundleSetSuggestedPrice, responseData.bundleSetChildrenTotal);
    }
    
    private ZalrafenDecimal calculateBundleSetAdjustedTotal(ZalrafenDecimal factor) {
    	return ZalrafenDecimal.multiplyValues(calculateBundleSetNonAdjustedTotal(), factor);
    }
    
    @Override
    public void finishWizard() {
    	// line stays 0 for recurring-only adds, and writeToCopyAdd stores that as NULL.
    	int line = 0;
    	if(responseData.oneTime || responseData.addToDelivery)
    	{
    		line = writeInvoiceLine();
    	}
    	writeToCopyAdd(line);
    }
    
    private void writeToCopyAdd(int line) {
    	// Blank quantities and prices are written as 0, and a blank empl is written as
    	// Helper.padLeft("0", 6). Each non-blank price is multiplied by calculateBundleSetFactor
    	// of that same price and rounded to 4 places. The one-time flag is 1 whenever invoice
    	// lines were written.
    	String query = "INSERT INTO copyadd ( "
    		+ "ca_invoice, rdCount, ca_duid, ca_origItemID, ca_routeadd, ca_line, ca_onetimeadd, "
    		+ "ca_recurringadd, ca_sku, ca_size_a, ca_size_b, ca_empl, ca_firstn, ca_lastn, "
    		+ "ca_emblem, ca_locker, ca_ss_num, ca_reqgrd, ca_mingrd, ca_trn_cd, ca_qty, ca_price, "
    		+ "ca_freq, ca_sun, ca_mon, ca_tue, ca_wed, ca_thu, ca_fri, ca_sat, ca_prebill, "
    		+ "ca_specIns1, ca_specIns2, ca_specIns3, ca_specIns4, "
    		+ "ca_onetimeqty, ca_onetimeprice "
    		+ ") VALUES ( "
    		+ "'" + sqlText(Invoice) + "', " // Invoice
    		+ Integer.toString(adb.getRDCount()) + ", " // RD Count
    		+ "0, " // DUID
    		+ "0, " // Original Item ID
    		+ "1, " // Route Add
    		+ (line == 0 ? "NULL" : line) + ", " // Line
    		+ ((responseData.oneTime || responseData.addToDelivery) ? 1 : 0) + ", " // OneTime Add
    		+ (responseData.recurring ? 1 : 0) + ", " // Recurring Add
    		+ "'" + sqlText(responseData.sku) + "', " // Sku
    		+ "'" + sqlText(responseData.sizeA) + "', " // Size A
    		+ "'" + sqlText(responseData.sizeB) + "', " // Size B
    		+ "'" + sqlText(responseData.empl.trim().equals("") ? Helper.padLeft("0", 6) : responseData.empl) + "', " // Empl
    		+ "'" + sqlText(responseData.firstName) + "', " // First Name
    		+ "'" + sqlText(responseData.lastName) + "', " // Last Name
    		+ "'" + sqlText(responseData.emblem) + "', " // Emblem
    		+ "'" + sqlText(responseData.locker) + "', " // Locker
    		+ "'" + sqlText(responseData.badge) + "', " // SS Num
    		+ "'" + sqlText(responseData.requestGrade) + "', " // Required Grade
    		+ "'" + sqlText(responseData.minimumGrade) + "', " // Minimum Grade
    		+ "'" + sqlText(responseData.transactionCode) + "', " // Transaction Code
    		+ (responseData.recurringQuantity.trim().equals("") ? 0 : responseData.recurringQuantity) + ", " // Recurring Qty
    		+ (responseData.recurringPrice.trim().equals("") ? 0 : ZalrafenDecimal.multiplyValues(responseData.recurringPrice, calculateBundleSetFactor(new ZalrafenDecimal(responseData.recurringPrice))).round(4)) + ", " // Recurring Price
    		+ "'" + sqlText(responseData.deliveryFrequency) + "', " // Frequency
    		+ (responseData.sundayDelivery ? 1 : 0) + ", " // Sunday
    		+ (responseData.mondayDelivery ? 1 : 0) + ", " // Monday
    		+ (responseData.tuesdayDelivery ? 1 : 0) + ", " // Tuesday
    		+ (responseData.wednesdayDelivery ? 1 : 0) + ", " // Wednesday
    		+ (responseData.thursdayDelivery ? 1 : 0) + ", " // Thursday
    		+ (responseData.fridayDelivery ? 1 : 0) + ", " // Friday
    		+ (responseData.saturdayDelivery ? 1 : 0) + ", " // Saturday
    		+ "'" + sqlText(responseData.firstDeliveryDate) + "', " // Pre Bill Date
    		+ "'" + sqlText(responseData.specialInstructions1) + "', " // Special Ins 1
    		+ "'" + sqlText(responseData.specialInstructions2) + "', " // Special Ins 2
    		+ "'" + sqlText(responseData.specialInstructions3) + "', " // Special Ins 3
    		+ "'" + sqlText(responseData.specialInstructions4) + "', " // Special Ins 4
    		+ (responseData.deliveryQuantity.trim().equals("") ? 0 : responseData.deliveryQuantity) + ", " // OneTime Qty
    		+ (responseData.deliveryPrice.trim().equals("") ? 0 : ZalrafenDecimal.multiplyValues(responseData.deliveryPrice, calculateBundleSetFactor(new ZalrafenDecimal(responseData.deliveryPrice))).round(4)) // OneTime Price
    		+ ");";
    		
    	adb.execSQL(query);
    }
    
    private int writeInvoiceLine() {
    	ZalrafenDecimal unitPrice;
    	ZalrafenDecimal qty;
    	// A single factor, taken from the delivery price, scales every child and parent price so
    	// the set adds up to about that price.
    	ZalrafenDecimal bundleSetFactor = calculateBundleSetFactor(new ZalrafenDecimal(responseData.deliveryPrice));
    	ZalrafenDecimal bundleSetTotal = new ZalrafenDecimal(0);
    	ZalrafenDecimal adj_amt;
    	InvoiceDetailOperations invoiceDetailOperations = new InvoiceDetailOperations(adb);
    	
    	// The loop runs children.length + 1 times. Lower indexes write one child line each, and
    	// the last index writes the parent line under the main SKU. With no children, the single
    	// pass writes a plain line at the delivery price. bundleSetChildren must therefore be
    	// non-null.
    	InvoiceLineObject lastInvoiceLine = null;
    	
    	// Bundle Sets
    	for(int i = 0; i <= responseData.bundleSetChildren.length; i++) {
    		InvoiceLineObject invoiceLine;
    		
    		if(responseData.bundleSetChildren.length > 0) {
				if(i == responseData.bundleSetChildren.length) {
					unitPrice = new ZalrafenDecimal(responseData.bundleSetSuggestedPrice).multiply(bundleSetFactor).round(4);
					qty = new ZalrafenDecimal(responseData.deliveryQuantity);
				} else {
					unitPrice = new ZalrafenDecimal(responseData.bundleSetChildren[i].getString("bs_price")).multiply(bundleSetFactor).round(4);
					// A child's quantity is its per-set piece count times the number of sets
					// delivered.
					qty = new ZalrafenDecimal(responseData.bundleSetChildren[i].getString("bs_qty")).multiply(responseData.deliveryQuantity);
				}
			} else {
	    		unitPrice = new ZalrafenDecimal(responseData.deliveryPrice).round(4);
	    		qty = new ZalrafenDecimal(responseData.deliveryQuantity);
	        }
    		// Each line amount is rounded to cents and added to bundleSetTotal, so the parent pass
    		// can compare the set's sum with the expected price.
    		adj_amt = ZalrafenDecimal.multiplyValues(unitPrice, qty).round(2);
    		bundleSetTotal.add(adj_amt);
    		
    		// The last (parent) line of a bundle set takes up any shortfall left by rounding
    		if(responseData.bundleSetChildren.length > 0) {
	    		// Example: delivery price 1, qty 1, three children each priced 1 with qty 1,
	    		// suggested price 0. The factor is 1/3, so each child is 0.3333 × 1 = 0.33 and the
	    		// sum is 0.99. The 0.01 shortfall is divided by the parent qty of 1 and added to
	    		// the parent unit price, giving a parent amount of 0.01.
	    		if(i == responseData.bundleSetChildren.length && bundleSetTotal.isLessThan(ZalrafenDecimal.multiplyValues(responseData.deliveryPrice, responseData.deliveryQuantity))) {
	    			ZalrafenDecimal diff = ZalrafenDecimal.subtractValues(ZalrafenDecimal.multiplyValues(responseData.deliveryPrice, responseData.deliveryQuantity), bundleSetTotal);
	    			unitPrice.add(ZalrafenDecimal.divideValues(diff, qty));
	    			adj_amt.setValue(ZalrafenDecimal.multiplyValues(unitPrice, qty).round(2));
	    		}
    		}

	    	// A fresh line object is fetched with line -1 on each pass and then filled in;
	    	// addNewLine assigns the real line.
	    	invoiceLine = invoiceDetailOperations.getInvoiceLine(Invoice, Date, -1);
	    	
        	if(responseData.bundleSetChildren.length > 0 && i != responseData.bundleSetChildren.length) {
    	    	invoiceLine.hd_sku = responseData.bundleSetChildren[i].getString("bs_sku");
    	    	invoiceLine.hd_desc = responseData.bundleSetChildren[i].getString("sg_desc");
    	    	invoiceLine.hd_size_a = responseData.bundleSetChildren[i].getString("bs_size_a");
    	    	invoiceLine.hd_size_b = responseData.bundleSetChildren[i].getString("bs_size_b");
	    	} else {
		    	invoiceLine.hd_sku = responseData.sku;
		    	invoiceLine.hd_desc = responseData.skuDescription;
		    	invoiceLine.hd_size_a = responseData.sizeA;
		    	invoiceLine.hd_size_b = responseData.sizeB;
	    	}
	    	
	    	invoiceLine.hd_empl = responseData.empl;
	    	invoiceLine.hd_firstn = responseData.firstName;
	    	invoiceLine.hd_lastn = responseData.lastName;
	    	
	    	invoiceLine.hd_locker = responseData.locker;
	    	
	    	// A blank frequency answer falls back to the customer's trimmed hh_freq.
	    	invoiceLine.hd_freq = "".equals(responseData.deliveryFrequency) ? customerInfo.getString("hh_freq").trim() : responseData.deliveryFrequency;
	    	invoiceLine.hd_pr_freq = invoiceLine.hd_freq;
	    	
	    	invoiceLine.hd_adj_qty = qty.intValue();
	    	invoiceLine.hd_unit_pr.setValue(unitPrice);
	    	invoiceLine.hd_adj_amt.setValue(adj_amt);
	    	
	    	invoiceLine.hd_pr_type = 1;
	    	
	    	// Direct sales use DS for both transaction and adjustment codes, and all other sales
	    	// use RS.
	    	invoiceLine.hd_trn_cd = responseData.directSale ? "DS" : "RS";
	    	invoiceLine.hd_adj_cd = responseData.directSale ? "DS" : "RS";
	    	
	    	invoiceLine.hd_taxable = invoiceLine.hh_taxable;
	    	// A line is GST-taxable only when the customer is GST-taxable and the header is not
	    	// HST-taxable.
	    	invoiceLine.hd_gsttxbl = invoiceLine.cu_gsttxbl && !invoiceLine.hh_hsttxbl;
	    	invoiceLine.hd_sc = -1;
	    	invoiceLine.hd_due = "1900-01-01";
	    	invoiceLine.hd_soilPull = "1900-01-01";
	    	invoiceLine.hd_invadjdte = "1900-01-01";
	    	invoiceLine.sg_garment = responseData.garment;
	    	
	    	invoiceLine.hd_OneTime = responseData.oneTime;
	    	
	    	// SKU group attributes are copied onto the line when the group row exists; "1" flags
	    	// become true. If there is no row, the fetched defaults are kept.
	    	final Bundle skuReg = adb.getRecord("SELECT sg_supergr, sg_volcls, sg_tmp, sg_tpp, tax_code FROM riskugrp WHERE sg_skugrup='" + sqlText(invoiceLine.hd_sku) + "';");
	        if(skuReg != null)
	        {
	        	invoiceLine.su_supergr = skuReg.getString("sg_supergr");
	        	invoiceLine.sg_volcls = Integer.parseInt(skuReg.getString("sg_volcls"));
	        	invoiceLine.hd_tmp = skuReg.getString("sg_tmp").equals("1");
	        	invoiceLine.hd_tpp = skuReg.getString("sg_tpp").equals("1");
	        	invoiceLine.tax_code = skuReg.getString("tax_code");
	        }
	        
	    	if(responseData.bundleSetChildren.length > 0) { 
		    	// Every line of a set records the parent SKU, and child lines also record their
		    	// piece count.
		    	invoiceLine.hd_BundleSetSKU = responseData.sku;
		    	if(i != responseData.bundleSetChildren.length) {
		    		invoiceLine.hd_BundlePieces = Integer.parseInt(responseData.bundleSetChildren[i].getString("bs_qty"));
		    	}
	    	}
	    	
    		invoiceLine = invoiceDetailOperations.addNewLine(invoiceLine, false);
    		// The parent line, or the single plain line, is written last, so its line number is
    		// the one returned.
    		lastInvoiceLine = invoiceLine;
    	}
  	
		if(lastInvoiceLine == null)
			return -1;

  		// Charges are recalculated once, after all lines of the set are written.
  		InvoiceOperations.RecalculateCharges(adb, so, lastInvoiceLine.hd_invoice, lastInvoiceLine.hd_date);
	    return lastInvoiceLine.hd_line;
    }
}
