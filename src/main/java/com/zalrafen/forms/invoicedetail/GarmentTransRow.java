/*
 * Holds one garment row for the picker: checked flag, barcode, RFID, chosen garment id, status
 * code and two dates. Each setter returns true after storing its value. Only the date setters can
 * fail; when Helper.sqlDateToReadableDate throws, they return false and keep the old value. The
 * display methods strip "--" and turn nulls into empty strings for the list.
 */
package com.zalrafen.forms.invoicedetail;

import com.zalrafen.operations.Helper;

public class GarmentTransRow {
	private int lsISChecked;
	private String lsISBARCODE;
	private String lsISRFID; 
	private String lsISGARMENT;
	private String lsISDATE;
	private String lsISSTAT;
	private String lsISSERVDATE;
	
	public int getISChecked() { return lsISChecked; }
	
	public boolean setISChecked(int _ISChecked) {
		try {
			lsISChecked = _ISChecked;
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
	
	public String getISBARCODE() { return lsISBARCODE; }
	
	public boolean setISBARCODE(String _ISBARCODE) {
		try {
			lsISBARCODE = _ISBARCODE;
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public String getISRFID() { return lsISRFID; }
	
	public boolean setISRFID(String _ISRFID) {
		try {
			lsISRFID = _ISRFID;
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public String getISGARMENT() { return lsISGARMENT; }
	
	public boolean setISGARMENT(String _ISGARMENT) {
		try {
			lsISGARMENT = _ISGARMENT;
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public String BarcodeForDisplay() {
		if (lsISBARCODE == null) return "";
		// Removes every "--", so a barcode of only "--" becomes "", as does a null barcode.
		return lsISBARCODE.trim().replace("--", "");
	}

	public String RFIDForDisplay() {
		if (lsISRFID == null) return "";
		return lsISRFID.trim().replace("--", "");
	}
	
	public String getISDATE() {	return lsISDATE; }
	
	public boolean setISDATE(String _ISDATE) {
		try {
			// Dates are stored already converted, so getISDATE returns the readable text, not the
			// SQL value.
			lsISDATE = Helper.sqlDateToReadableDate(_ISDATE);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public String getISSERVDATE() { return lsISSERVDATE; }
	
	public boolean setISSERVDATE(String _ISSERVDATE ) {
		try {
			lsISSERVDATE = Helper.sqlDateToReadableDate(_ISSERVDATE );
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
		
	public String getISSTAT() { return lsISSTAT; }
	
	public boolean setISSTAT(String _ISSTAT) {
		try {
			lsISSTAT = _ISSTAT;
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
}
