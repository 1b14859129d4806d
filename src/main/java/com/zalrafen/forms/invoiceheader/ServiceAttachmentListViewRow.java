/*
 * Holds the text fields of one service attachment row, plus a flag for whether it was sent in real
 * time. Each setter stores its value and returns true. setSADATE first converts its input with
 * Helper.sqlDateToReadableDate; if that call throws, it returns false and keeps the earlier value.
 */
package com.zalrafen.forms.invoiceheader;

import com.zalrafen.operations.Helper;

public class ServiceAttachmentListViewRow {

	private String lsSACUID;
	private String lsSAID;
	private String lsSADESC;
	private String lsSADATE;
	private String lsSALEVEL;
	private String FileName;
	private boolean sentRealTime;
	
	public ServiceAttachmentListViewRow() { }
	
	public String getSACUID() {
		return this.lsSACUID;
	}
	
	public boolean setSACUID(String sacuid) {
		try {
			this.lsSACUID = sacuid;
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	public String getSAID() {
		return this.lsSAID;
	}
	
	public boolean setSAID(String said) {
		try {
			this.lsSAID = said;
			return true;
		} catch (Exception e) {
			return false;
		}
	}	
	
	public String getSADESC() {
		return this.lsSADESC;
	}
	
	public boolean setSADESC(String saDesc) {
		try {
			this.lsSADESC = saDesc;
			return true;
		} catch (Exception e) {
			return false;
		}
	}
		
	/**
	 * Returns the readable form made by setSADATE, not the SQL date that was passed in.
	 */
	public String getSADATE() {
		return this.lsSADATE;
	}
	
	public boolean setSADATE(String saDate) {
		try {
			this.lsSADATE = Helper.sqlDateToReadableDate(saDate);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
		
	public String getSALEVEL() {
		return this.lsSALEVEL;
	}
	
	public boolean setSALEVEL(String saLevel) {
		try {
			this.lsSALEVEL = saLevel;
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	public String getFileName() {
		return this.FileName;
	}
	
	public boolean setFileName(String fileName) {
		try {
			this.FileName = fileName;
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	public boolean getSentRealTime() {
		return this.sentRealTime;
	}
	
	public boolean setSentRealTime(boolean SentRealTime) {
		try {
			this.sentRealTime = SentRealTime;
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
