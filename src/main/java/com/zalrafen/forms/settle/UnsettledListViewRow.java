/*
 * Holds one invoice header for the unsettled list: invoice number, raw and readable date, name,
 * stop and mark. Each setter stores its value and returns true, or false if storing throws;
 * setHHDate also derives the readable date through Helper.
 */
package com.zalrafen.forms.settle;

import com.zalrafen.operations.Helper;

public class UnsettledListViewRow {
	private String lsHHInvoice;
	private String lsHHDate;
	private String lsReadableDate;
	private String lsHHName;
	private String lsHHStop;
	private String lsHHGMark;
	
	public String getHHName() {
		return lsHHName;
	}
	public boolean setHHName(String pHHName) {
		try {
			lsHHName=pHHName;
		} catch(Exception ex) {
			return false;
		}
		return true;
	}

	public String getHHStop() {
		return lsHHStop;
	}
	public boolean setHHStop(String pHHStop) {
		try {
			lsHHStop=pHHStop;
		} catch(Exception ex) {
			return false;
		}
		return true;
	}

	public String getHHInvoice() {
		return lsHHInvoice;
	}
	public boolean setHHInvoice(String pHHInvoice) {
		try {
			lsHHInvoice=pHHInvoice;
		} catch(Exception ex) {
			return false;
		}
		return true;
	}

	public String getHHDate() {
		return lsHHDate;
	}
	public String getReadableDate() {
		return lsReadableDate;
	}
	/**
	 * If Helper throws, the raw date is already stored, the readable date keeps its old value, and
	 * false is returned.
	 */
	public boolean setHHDate(String pHHDate) {
		try {
			lsHHDate=pHHDate;
			lsReadableDate=Helper.sqlDateToReadableDate(pHHDate);
		} catch(Exception ex) {
			return false;
		}
		return true;
	}
	
	public String getHHGMark() {
		return lsHHGMark;
	}
	public boolean setHHGMark(String pHHGMark) {
		try {
			lsHHGMark=pHHGMark;
		} catch(Exception ex) {
			return false;
		}
		return true;
	}
	
}
