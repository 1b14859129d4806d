/*
 * Describes a requested location capture: a location type, plus an optional invoice number and
 * date it belongs to. The one-argument constructor sets both to empty strings, and no setters
 * exist after construction.
 */
package com.zalrafen.mobilevision;

import com.zalrafen.classes.Enumerations;

public class LocationRequest {
	
	private Enumerations.MvLocationType lLocType;
	private String lsInvoice;
	private String lsDate;
	
	public LocationRequest(Enumerations.MvLocationType locationtypeIn) {
		lLocType = locationtypeIn;
		lsInvoice = "";
		lsDate = "";
	}
	
	public LocationRequest(Enumerations.MvLocationType locationtypeIn, String invoiceIn, String dateIn) {
		lLocType = locationtypeIn;
		lsInvoice = invoiceIn;
		lsDate = dateIn;
	}
	
	public Enumerations.MvLocationType getLocationType() {return lLocType;}
	public String getInvoice() {return lsInvoice;}
	public String getInvoiceDate() {return lsDate;}
}
