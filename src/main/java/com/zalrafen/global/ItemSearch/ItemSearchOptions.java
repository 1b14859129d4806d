/*
 * Carries search settings into ItemSearch and the chosen item's keys back out; it is Serializable
 * so it can travel as the "Options" intent extra.
 */
package com.zalrafen.global.ItemSearch;

import java.io.Serializable;

public class ItemSearchOptions implements Serializable {
	public int Cuid;
	/**
	 * A value below zero disables the delivery-unit filter and the delivery-unit header line.
	 */
	public int Duid;
	public String Empl;
	public String SKU;
	public String SizeA;
	public String SizeB;
	public int ItemID;
	public boolean ShowPrompt = true;
	public boolean ShowCustomer = true;
	public boolean GarmentsOnly = false;
	public boolean WearersOnly = false;
	public boolean WearerZeroOnly = false;
	public boolean AllowedReplacementsOnly = false;
	public boolean IncludeDiscontinued = true;
	public String PromptText = "";
	public boolean IsReplacementWorkOrder = false;
	
	public ItemSearchOptions(int nCuid, int nDuid) {
		Cuid = nCuid;
		Duid = nDuid;
	}
	
}
