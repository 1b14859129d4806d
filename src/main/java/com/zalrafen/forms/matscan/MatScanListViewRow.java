/*
 * Holds one customer row for the MatScan list: invoice, name, stop and department text, plus the
 * branch, account and cuid numbers. MatScan.getMatList fills it from a cursor, and MatScan's
 * adapter and click handler read it back.
 */
package com.zalrafen.forms.matscan;

public class MatScanListViewRow 
{
	private String lsHHName;
	private String lsHHStop;
	private String lsHHInvoice;	
	private String lsdept;
	private int lnbranch;
	private int lnaccount;
	/**
	 * MatScan treats cuid 0 together with a blank name as a row that cannot be opened.
	 */
	private int lncuid;	
	
	public String getHHName()
	{
		return this.lsHHName;
	}
	
	/**
	 * Like every setter here, it returns true once the assignment has run; none of the callers in
	 * MatScan reads the result.
	 */
	public boolean setHHName(String value)
	{
		boolean success = false;
		
		try
		{
			this.lsHHName = value;
			success = true;
		}
		catch(Exception ex) 
		{			
		}
		
		return success;
	}
	
	public String getHHStop()
	{
		return this.lsHHStop;
	}
	
	public boolean setHHStop(String value)
	{
		boolean success = false;
		
		try
		{
			this.lsHHStop = value;
			success = true;
		}
		catch(Exception ex) 
		{			
		}
		
		return success;
	}
	
	public String getHHInvoice()
	{
		return this.lsHHInvoice;
	}
	
	public boolean setHHInvoice(String value)
	{
		boolean success = false;
		
		try
		{
			this.lsHHInvoice = value;
			success = true;
		}
		catch(Exception ex) 
		{			
		}
		
		return success;
	}
	
	public int getBranch()
	{
		return this.lnbranch;
	}
	
	public boolean setBranch(int value)
	{
		boolean success = false;
		
		try
		{
			this.lnbranch = value;
			success = true;
		}
		catch(Exception ex) 
		{			
		}
		
		return success;
	}
	
	public int getAccount()
	{
		return this.lnaccount;
	}
	
	public boolean setAccount(int value)
	{
		boolean success = false;
		
		try
		{
			this.lnaccount = value;
			success = true;
		}
		catch(Exception ex) 
		{			
		}
		
		return success;
	}
	
	public String getDept()
	{
		return this.lsdept;
	}
	
	public boolean setDept(String value)
	{
		boolean success = false;
		
		try
		{
			this.lsdept = value;
			success = true;
		}
		catch(Exception ex) 
		{			
		}
		
		return success;
	}
	
	public int getCuid()
	{
		return this.lncuid;
	}
	
	public boolean setCuid(int value)
	{
		boolean success = false;
		
		try
		{
			this.lncuid = value;
			success = true;
		}
		catch(Exception ex) 
		{			
		}
		
		return success;
	}
}
