/*
 * Holds every answer gathered across the wizard steps, grouped by the step that sets it; AniwMain
 * reads these to route steps and write invoice lines and the copyadd row. Strings default to
 * empty, so the trim and blank checks in AniwMain work even for steps that were skipped.
 */
package com.zalrafen.forms.wizards.addnewitemwizard;

import android.os.Bundle;

import com.zalrafen.classes.ZalrafenDecimal;

public class AniwResponseData {
	// Step 1
	public boolean oneTime = false;
	public boolean recurring = false;
	public boolean addToDelivery = false;

	// Step 2
	public String sku = "";
	public String skuDescription = "";
	public boolean garment = false;
	public boolean directSale = false;

	/**
	 * Null until a step sets it; writeInvoiceLine needs an array here, empty for a SKU that is not
	 * a bundle set.
	 */
	public Bundle[] bundleSetChildren = null;	
	public ZalrafenDecimal bundleSetSuggestedPrice = new ZalrafenDecimal(0);
	public ZalrafenDecimal bundleSetChildrenTotal = new ZalrafenDecimal(0);

	// Step 3
	public String sizeA = "";
	public String sizeB = "";
	// Step 4
	public String empl = "";
	public String firstName = "";
	public String lastName = "";
	public String emblem = "";
	public String locker = "";
	public String badge = "";
	public String requestGrade = "";
	public String minimumGrade = "";
	// Step 5
	public String transactionCode = "";
	public String recurringQuantity = "", recurringPrice = "";
	// Step 6
	public String deliveryFrequency = "";
	public boolean sundayDelivery = false, mondayDelivery = false, tuesdayDelivery = false, wednesdayDelivery = false, thursdayDelivery = false, fridayDelivery = false, saturdayDelivery = false;
	public String firstDeliveryDate = "";
	// Step 7
	public String specialInstructions1 = "", specialInstructions2 = "", specialInstructions3 = "", specialInstructions4 = "";
	// Step 8
	public String deliveryQuantity = "", deliveryPrice = "";
}
