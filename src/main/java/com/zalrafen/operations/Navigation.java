/*
 * Builds map-direction URLs from delivery addresses in the rainvhhd table, starting from a current
 * location that the instance holds when one has been set. Each query method reads the five address
 * columns through the database wrapper. FormatAddress turns each row into one "street, city,
 * state, zip" string, and rows that format to empty are dropped. The remaining strings go to one
 * of two FormatURL overloads, which add the current location as the start and turn '#' into a
 * space. A start point appears in the URLs only if a setCurrentLocation overload was called first.
 */
package com.zalrafen.operations;

import android.database.Cursor;
import android.os.Bundle;

import com.zalrafen.database.ZalrafenDB;

import java.util.ArrayList;

public class Navigation {
	/**
	 * An empty value means no start point is known, so FormatURL either leaves out saddr or uses
	 * the first destination as the start.
	 */
	private String currentLocation = "";
	private ZalrafenDB adb;
    	
	public Navigation(ZalrafenDB db) {
		adb = db;
	}
	
	/* Set Current Location Methods*/
	public void setCurrentLocation(String addr1, String addr2, String city, String state, String zip) {
		currentLocation = FormatAddress(addr1,addr2,city,state,zip);	
	}
	
	public void setCurrentLocation(String coordinates) {
		currentLocation = coordinates;		
	}
	
	/**
	 * Unboxes both values, so a null argument throws; 40.5 and -74.25 give "40.5,-74.25".
	 */
	public void setCurrentLocation(Double latitude, Double longitude) {
		currentLocation = Double.toString(latitude) + "," + Double.toString(longitude);		
	}

	
	/* Get Route Methods*/
	public String getRouteAddressList() {
		ArrayList<String> results = new ArrayList<>();
		Cursor c = null;
		try {
			// Takes only rows with hh_status 0, in stop, invoice and date order, and caps them at
			// 24 rows; skipped blank addresses can leave fewer stops than rows.
			c = adb.rawQuery("SELECT hh_addr1, hh_addr2, hh_city, hh_state, hh_zip "
					+ "FROM rainvhhd WHERE hh_status = 0"
					+ " " 
					+" ORDER BY hh_stop, "
					+"hh_invoice, "
					+"hh_date "
					+ "LIMIT 24;");
			if (c.getCount() > 0) {
				c.moveToFirst();
				// moveToFirst must come before the loop so that index 0 reads the first row; the
				// count, not moveToNext's return value, bounds the loop.
				for (int i = 0; i < c.getCount(); i++) {
					String s = FormatAddress(c.getString(0),c.getString(1),c.getString(2),c.getString(3),c.getString(4));
					if (!s.equals(""))
						results.add(s);
					
					c.moveToNext();
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		// Returns an empty string rather than a URL that has no destination.
		if (results.isEmpty()) {
			return "";
		}
		else { 
			return FormatURL(results.toArray(new String[results.size()]));			
		}
	}
	
	/* Get Invoice Address Methods*/
	public String getInvoiceAddress(String invoice_no, String invoice_date) {
		Cursor c = null;
		boolean success = false;
		Bundle addr = new Bundle();
		
		try {
			// If several rows share the invoice number and date, only the first one is read.
			c = adb.rawQuery("SELECT hh_addr1, hh_addr2, hh_city, hh_state, hh_zip "
				+ "FROM rainvhhd WHERE hh_invoice='" + escapeSql(invoice_no) + "' AND hh_date='" + escapeSql(invoice_date) + "';");
			if (c.getCount() > 0) {
				c.moveToFirst();
				addr.putString("hh_addr1", c.getString(0));
				addr.putString("hh_addr2", c.getString(1));
				addr.putString("hh_city", c.getString(2));
				addr.putString("hh_state", c.getString(3));
				addr.putString("hh_zip", c.getString(4));
				// got the address
				success = true;
			} 
		} finally {
			if (c != null) {
				c.close();
			}
		}
	    
		// success stays false when no row matched, so the caller gets an empty string.
		if (!success)	return "";
	    else return getInvoiceAddress(addr);
	}
	
	public String getInvoiceAddress(Bundle addr) {
		// FormatAddress trims addr1, city, state and zip, so these keys must hold non-null values;
		// addr2 is read only when addr1 is not a street or PO box line.
		String result = FormatAddress(addr.getString("hh_addr1"),addr.getString("hh_addr2"),addr.getString("hh_city"),addr.getString("hh_state"),addr.getString("hh_zip")); 
	    if (result.equals("")) {
	    	return "";
		} else {
			return FormatURL(result);	    		
		}
	}
	/* Get Invoice Address Methods*/
	public String getInvoiceAdresses(String[][] invoice_nos) {
		ArrayList<String> results = new ArrayList<>();

		String sql="";
		// Each inner array is {invoice, date}; {{"A1","X"},{"B3","Y"}} gives (hh_invoice='A1' AND
		// hh_date='X') OR (hh_invoice='B3' AND hh_date='Y').
		for (int i=0; i < invoice_nos.length; i++) {
			sql += "(hh_invoice='" + escapeSql(invoice_nos[i][0]) + "' AND hh_date='" + escapeSql(invoice_nos[i][1]) + "')";
			if (i<invoice_nos.length-1) sql += " OR ";
		}
		
		Cursor c = null;
		try {
			// Unlike the route query, this one has no status filter and no row limit.
			c = adb.rawQuery("SELECT hh_addr1, hh_addr2, hh_city, hh_state, hh_zip "
					+ "FROM rainvhhd WHERE " + sql
					+" ORDER BY hh_stop, "
					+"hh_invoice, "
					+"hh_date;");
			if (c.getCount() > 0) {
				c.moveToFirst();
				for (int i = 0; i < c.getCount(); i++) {
					String s = FormatAddress(c.getString(0),c.getString(1),c.getString(2),c.getString(3),c.getString(4));
					if (!s.equals(""))
						results.add(s);
					
					c.moveToNext();
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		if (results.isEmpty()) {
			return "";
		}
		else { 
			return FormatURL(results.toArray(new String[results.size()]));			
		}
	}
	
	// Doubles single quotes so a value cannot leave its SQL string literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}
		
	public static String FormatAddress(String addr1, String addr2, String city, String state, String zip) {
		//If address line 1, city, state and zip are all empty, return empty
		if ((addr1.trim()).equals("") && (city.trim()).equals("") && (state.trim()).equals("") && (zip.trim()).equals("")) {
			return "";
		}
		
		StringBuilder addr = new StringBuilder();
		//If the first address line starts with a number or a PO box, then add it, otherwise use the second line
		if (isAddress1Valid(addr1)) {
			addr.append(RemoveAptOrSuite(addr1.trim()));
		} else {
			addr.append(RemoveAptOrSuite(addr2.trim()));			
		}
		//Add city, state, zip
		addr.append(", "+city.trim()+", "+state.trim()+", "+zip.trim()) ;
		
		return addr.toString();
	}
	
	public String getCoordinateURL(String latitude, String longitude) {
		return FormatURL(latitude + "," + longitude);
	}
	
	private static boolean isAddress1Valid(String addr1) {
		// Accepts a line that starts with a digit or with one of three PO box spellings, matched
		// without regard to case; anything else, even a blank line, sends FormatAddress to addr2.
		if (addr1.trim().toLowerCase().startsWith("po box") || 
				addr1.trim().toLowerCase().startsWith("p.o. box") || 
				addr1.trim().toLowerCase().startsWith("p.o box") || 
				addr1.trim().startsWith("1") || 
				addr1.trim().startsWith("2") || 
				addr1.trim().startsWith("3") || 
				addr1.trim().startsWith("4") || 
				addr1.trim().startsWith("5") || 
				addr1.trim().startsWith("6") || 
				addr1.trim().startsWith("7") || 
				addr1.trim().startsWith("8") || 
				addr1.trim().startsWith("9") || 
				addr1.trim().startsWith("0")
				) {
				return true;
		}
		return false;
	}
	
	/**
	 * Every cut is taken from the original addr and replaces result, so the last marker that
	 * matches decides the output. The +1 keeps the space before the word, so "12 Main St Apt 4"
	 * gives "12 Main St ". Markers need a space on both sides, so "12 Main St Apt4" is left
	 * unchanged.
	 */
	private static String RemoveAptOrSuite(String addr) {
		String result = addr;
		//# APT SUITE STE STE.
		//Remove anything after a # symbol
		if(addr.toLowerCase().contains("#")) {
			result = addr.substring(0, addr.toLowerCase().indexOf("#")); 
		}
		//Remove anything after an apt (case insensitive)
		if(addr.toLowerCase().contains(" apt ")) {
			result = addr.substring(0, addr.toLowerCase().indexOf(" apt ") +1); 
		}
		//Remove anything after a suite (case insensitive)
		if(addr.toLowerCase().contains(" suite ")) {
			result = addr.substring(0, addr.toLowerCase().indexOf(" suite ") +1); 
		}
		//Remove anything after ste (case insensitive)
		if(addr.toLowerCase().contains(" ste ")) {
			result = addr.substring(0, addr.toLowerCase().indexOf(" ste ") +1); 
		}
		//Remove anything after ste. (case insensitive)
		if(addr.toLowerCase().contains(" ste. ")) {
			result = addr.substring(0, addr.toLowerCase().indexOf(" ste. ") +1); 
		}
		//Remove anything after apt. (case insensitive)
		if(addr.toLowerCase().contains(" apt. ")) {
			result = addr.substring(0, addr.toLowerCase().indexOf(" apt. ") +1); 
		}
					
		
		return result;
	}

	
	private String FormatURL(String address) {
		StringBuilder sb = new StringBuilder("http://maps.google.com/maps?");
		if (!currentLocation.trim().equals("")) {
			// Adds a start point only when a current location is set; otherwise the map has only
			// the destination.
			sb.append("saddr=" + currentLocation);
			sb.append("&");	
		}			
		sb.append("daddr=" +address);
		return removeIllegalCharacters(sb.toString());
	}	

	private String FormatURL(String[] address) {
		StringBuilder sb = new StringBuilder("http://maps.google.com/maps?");
		boolean set=false;
		// With location L and addresses A, B, C this gives saddr=L&daddr=A to: B to: C. Without a
		// location, A becomes the start and B to: C the destinations. A single address with no
		// location leaves daddr empty.
		if (!currentLocation.trim().equals("")) {
			sb.append("saddr=" + currentLocation);
			sb.append("&daddr=");
			set=true;
		}
		
		for (int i=0; i < address.length; i++) {
			if (!set) {
				sb.append("saddr=" + address[i]);
				sb.append("&daddr=");
				set=true;
			} else {
				sb.append(address[i]);
				// Adds no separator after the last address, so the URL never ends with " to: ".
				if (i<address.length-1) sb.append(" to: ");
			}	
		}
		return removeIllegalCharacters(sb.toString());
	}
	
	private String removeIllegalCharacters(String url) {
		// A literal '#' would begin a URL fragment and cut off everything after it, so it is
		// turned into a space.
		final char[] BANNED_CHARS = { '#' }; // More banned characters could be added here
	 
	    for (char bc : BANNED_CHARS)
	        url = url.replace(bc, ' ');
	    return url;
	}
		
}
