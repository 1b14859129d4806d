/*
 * Holds the display values for one invoice header row, each stored as a plain string or number.
 * Each setter stores its value and returns true, or returns false if storing throws. setHHDate
 * also fills a readable form of the date. Healthcare, batch, cart count, DU name and curtain flags
 * are public fields that callers set directly.
 */
package com.zalrafen.forms.invoiceheader;

import com.zalrafen.classes.Enumerations;
import com.zalrafen.operations.Helper;

public class InvoiceHeaderListViewRow 
{
	private String lsHHName;
	private String lsHHStop;
	private String lsHHInvoice;
	private String lsHHDate;
	/**
	 * Set only inside setHHDate, from the same date string; stays null until setHHDate is called.
	 */
	private String lsReadableDate;
	private String lsPayType;
	private String lsHHgmark;
	private int lnIconId;
	private String lsHHredtcod;
	private String lsHHAmt;
	private String lsHHComment;
	/**
	 * These public fields bypass the setter pattern; DUName stays null unless a caller assigns it,
	 * so readers should expect null on rows where it was not filled.
	 */
	public boolean hh_healthcare;
	public String DUName;
	public int hh_batch;
	public int cartCount;
	
	/**
	 * Null until setAdjType is called, so a switch on getAdjType needs the setter to have run
	 * first.
	 */
	private Enumerations.AdjustmentType lnAdjType;

	/**
	 * Stays false unless a caller sets it.
	 */
	public boolean curtainsToDeliver=false;

	public String getHHName() 
	{
		return lsHHName;
	}
	public boolean setHHName(String HHName) 
	{
		try 
		{
			lsHHName = HHName;
			return true;
		}
		catch(Exception ce) 
		{
			return false;
		}
	}
	public String getHHStop() 
	{
		return lsHHStop;
	}
	public boolean setHHStop(String HHStop) 
	{
		try 
		{
			lsHHStop = HHStop;
			return true;
		}
		catch(Exception ce) 
		{
			return false;
		}
	}
	public String getHHInvoice() 
	{
		return lsHHInvoice;
	}
	public boolean setHHInvoice(String HHInvoice) 
	{
		try 
		{
			lsHHInvoice = HHInvoice;
			return true;
		}
		catch(Exception ce) 
		{
			return false;
		}
	}
	public String getHHDate() 
	{
		return lsHHDate;
	}
	public String getReadableDate() 
	{
		return lsReadableDate;
	}
	public boolean setHHDate(String HHDate) 
	{
		try 
		{
			lsHHDate = HHDate;
			// lsHHDate is assigned before this call, so if the conversion throws, the new date is
			// kept while lsReadableDate keeps its old value and the method returns false.
			lsReadableDate = Helper.sqlDateToReadableDate(HHDate);
			return true;
		}
		catch(Exception ce) 
		{
			return false;
		}
	}
	public String getHHAmt() 
	{
		return lsHHAmt;
	}
	public boolean setHHAmt(String HHAmt) 
	{
		try 
		{
			lsHHAmt = HHAmt;
			return true;
		}
		catch(Exception ce) 
		{
			return false;
		}
	}
	
	public String getHHComment() 
	{
		return lsHHComment;
	}
	public boolean setHHComment(String HHComment) 
	{
		try 
		{
			lsHHComment = HHComment;
			return true;
		}
		catch(Exception ce) 
		{
			return false;
		}
	}
	
	public String getHHredtcod() 
	{
		return lsHHredtcod;
	}
	public boolean setHHredtcod(String HHredtcod) 
	{
		try 
		{
			lsHHredtcod = HHredtcod;
			return true;
		}
		catch(Exception ce) 
		{
			return false;
		}
	}	
	
	public boolean setHHgmark(String HHgmark) 
	{
		try 
		{
			lsHHgmark = HHgmark;
			return true;
		}
		catch(Exception ce) 
		{
			return false;
		}
	}
	public String getHHgmark() 
	{
		return lsHHgmark;
	}
	
	public String getPayType() 
	{
		return lsPayType;
	}
	public boolean setPayType(String Paytype) 
	{
		try 
		{
			lsPayType = Paytype;
			return true;
		}
		catch(Exception ce) 
		{
			return false;
		}
	}
	/**
	 * Returns 0, the int default, when setIconId was never called.
	 */
	public int getIconId() 
	{
		return lnIconId;
	}
	public boolean setIconId(int IconId) 
	{
		try 
		{
			lnIconId = IconId;
			return true;
		}
		catch(Exception ce) 
		{
			return false;
		}
	}
	public Enumerations.AdjustmentType getAdjType() 
	{
		return lnAdjType;
	}
	public boolean setAdjType(Enumerations.AdjustmentType AdjType) 
	{
		try 
		{
			lnAdjType = AdjType;
			return true;
		}
		catch(Exception ce) 
		{
			return false;
		}
	}
	
}
