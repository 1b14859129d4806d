/*
 * Holds one row for RZTableAdapter: six cell strings, a width for each cell, and a highlight flag.
 * Each setter stores its argument and returns true. The adapter reads the cell strings and the
 * highlight flag, and takes column widths from its own setWidths rather than from the width fields
 * here.
 */
package com.zalrafen.rztable;

public class RZTableRow 
{
	/**
	 * Null until setCell0 runs. The adapter trims each shown cell's text, so every column it
	 * displays must be set; the same holds for cells 1 to 5.
	 */
	private String lsCell0;
	
	/**
	 * Stored and returned only; 0 until set. The other width fields behave the same way.
	 */
	private int lnCell0Width;
	
	public String getCell0()
	{  
		return this.lsCell0;
	}
	
	public boolean setCell0(String value)
 	{
		try
		{ 
			this.lsCell0 = value;
		
			return true;
		}	 
		catch (Exception e)
		{
			return false;
		}
	}
	
	public int getCell0Width()
	{  
		return this.lnCell0Width;
	}
	
	public boolean setCell0Width(int value)
 	{
		try
		{ 
			this.lnCell0Width = value;
		
			return true;
		}	 
		catch (Exception e)
		{
			return false;
		}
	}

	private String lsCell1;
	
	private int lnCell1Width;
	
	public String getCell1()
	{  
		return this.lsCell1;
	}
	
	public boolean setCell1(String value)
 	{
		try
		{ 
			this.lsCell1 = value;
		
			return true;
		}	 
		catch (Exception e)
		{
			return false;
		}
	}	
	
	
	public int getCell1Width()
	{  
		return this.lnCell1Width;
	}
	
	public boolean setCell1Width(int value)
 	{
		try
		{ 
			this.lnCell1Width = value;
		
			return true;
		}	 
		catch (Exception e)
		{
			return false;
		}
	}
	

	private String lsCell2;
	
	private int lnCell2Width;
	
	public String getCell2()
	{  
		return this.lsCell2;
	}
	
	public boolean setCell2(String value)
 	{
		try
		{ 
			this.lsCell2 = value;
		
			return true;
		}	 
		catch (Exception e)
		{
			return false;
		}
	}
		
	
	public int getCell2Width()
	{  
		return this.lnCell2Width;
	}
	
	public boolean setCell2Width(int value)
 	{
		try
		{ 
			this.lnCell2Width = value;
		
			return true;
		}	 
		catch (Exception e)
		{
			return false;
		}
	}
	
	
	private String lsCell3;
	
	private int lnCell3Width;
	
	
	public String getCell3()
	{  
		return this.lsCell3;
	}
	
	public boolean setCell3(String value)
 	{
		try
		{ 
			this.lsCell3 = value;
		
			return true;
		}	 
		catch (Exception e)
		{
			return false;
		}
	}
		
	
	public int getCell3Width()
	{  
		return this.lnCell3Width;
	}
	
	public boolean setCell3Width(int value)
 	{
		try
		{ 
			this.lnCell3Width = value;
		
			return true;
		}	 
		catch (Exception e)
		{
			return false;
		}
	}
	

	private String lsCell4;
	
	private int lnCell4Width;
	
	public String getCell4()
	{  
		return this.lsCell4;
	}
	
	public boolean setCell4(String value)
 	{
		try
		{ 
			this.lsCell4 = value;
		
			return true;
		}	 
		catch (Exception e)
		{
			return false;
		}
	}
			
	
	public int getCell4Width()
	{  
		return this.lnCell4Width;
	}
	
	public boolean setCell4Width(int value)
 	{
		try
		{ 
			this.lnCell4Width = value;
		
			return true;
		}	 
		catch (Exception e)
		{
			return false;
		}
	}
	
	
	private String lsCell5;
	
	private int lnCell5Width;
	
	public String getCell5()
	{  
		return this.lsCell5;
	}
	
	public boolean setCell5(String value)
 	{
		try
		{ 
			this.lsCell5 = value;
		
			return true;
		}	 
		catch (Exception e)
		{
			return false;
		}
	}
		
	public int getCell5Width()
	{  
		return this.lnCell5Width;
	}
	
	public boolean setCell5Width(int value)
 	{
		try
		{ 
			this.lnCell5Width = value;
		
			return true;
		}	 
		catch (Exception e)
		{
			return false;
		}
	}
	
	/**
	 * When true, the adapter draws the row with bluebuttonbackground instead of its alternating
	 * background.
	 */
	private boolean llHighlightRow;
	
	public boolean getHighlightRow()
	{  
		return this.llHighlightRow;
	}
	
	public boolean setHighlightRow(boolean value)
 	{
		try
		{ 
			this.llHighlightRow = value;
		
			return true;
		}	 
		catch (Exception e)
		{
			return false;
		}
	}
}
