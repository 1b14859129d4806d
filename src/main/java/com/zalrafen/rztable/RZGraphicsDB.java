/*
 * Stores and reads text values keyed by table, widget, attribute and orientation, in the table
 * defined by RZSchema. Callers construct it, call open before any other method so db is set, and
 * call close when done. getValue reads one value, insertRow adds a row, and updateOrInsertRow uses
 * getValue to choose between updating the matching rows and inserting a new one. Every method maps
 * orientation "3" to "1", so both share one key. The query and write methods log SQLite errors
 * instead of throwing them.
 */
package com.zalrafen.rztable;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

public class RZGraphicsDB {

	private static final String TAG = "GraphicsDB";
	
	/**
	 * Null until open runs; close, insertRow, updateOrInsertRow and getValue all dereference it.
	 */
	private SQLiteDatabase db;
	private final Context context;
	private final RZDBHelper dbhelper;
	
	public RZGraphicsDB(Context _context) {

	    this.context = _context;
	    
	    // Only the helper is built here; the database file is not opened until open.
	    dbhelper = new RZDBHelper(context,RZSchema.DATABASE_NAME,null, RZSchema.DATABASE_VERSION);
	}

	public void open() throws SQLiteException 
	{
	    // If a writable handle cannot be had, a read-only one is used instead, and later inserts
	    // and updates then end with -1.
	    try {
	    	db = dbhelper.getWritableDatabase();
	    	
	    } catch (SQLiteException ex) {
	    	
	    	Log.v("Open database exception", ex.getMessage());
	    	db = dbhelper.getReadableDatabase();
	    }
	}

	public void close() {

	    db.close();
	}
	
	/**
	 * Returns the new row id, or -1 when the insert fails. All five values are trimmed first. No
	 * check for an existing key is made, so repeated calls store repeated rows.
	 */
	public long insertRow(String lsTable, String lsWidget, String lsAttribute, String lsOriention, String lsValue) {
		
		long ll_rowID = -1;
		
		//3 and 1 are equivalent. insure that 1 (PORTRAIT) is used.
		if (lsOriention.equals("3"))
			lsOriention = "1";
	    
		try {
			
		    ContentValues data = new ContentValues();
		    
		    data.put(RZSchema.COL_TABLE, lsTable.trim());
		    data.put(RZSchema.COL_WIDGET, lsWidget.trim());
		    data.put(RZSchema.COL_ATTRIBUTE, lsAttribute.trim());
		    data.put(RZSchema.COL_ORIENTATION, lsOriention.trim());
		    data.put(RZSchema.COL_VALUE, lsValue.trim());
		    
		    // db.insert itself returns -1 when the row cannot be added.
		    ll_rowID = db.insert(RZSchema.TABLE_NAME, null, data);
			
			
		} catch (SQLiteException exc ) {
			
			Log.v(TAG, "Insert into database exception caught " + " table: " + lsTable + " widget" + lsWidget + " attr: " + lsAttribute + " orien: " + lsOriention + " " + exc.getMessage() );
			
		}
	    
		return ll_rowID;
	}
	
	/**
	 * On the update path the result is the number of rows changed, for example 1 when one row
	 * matches. On the insert path it is the new row id. Unlike insertRow, the update path stores
	 * lsValue and matches the keys without trimming them.
	 */
	public long updateOrInsertRow(String lsTable, String lsWidget, String lsAttribute, String lsOriention, String lsValue) {
		
		//TODO: not correct that we cannot tell the difference between no row found and exception being thrown!
		
		long ll_rowID = -1;
		
		//3 and 1 are equivalent
		if (lsOriention.equals("3"))
			lsOriention = "1";
	    
		// getValue returns "" for no matching row, for a blank stored value and for a failed query
		// alike, so all three cases take the insert branch.
		if (!getValue(lsTable, lsWidget, lsAttribute, lsOriention).trim().isEmpty()) {
		
			try {
			
			    ContentValues data = new ContentValues();
			    
			    data.put(RZSchema.COL_VALUE, lsValue);
			    
			    // Every row matching all four key values gets the new value, and update returns
			    // how many rows that was.
			    ll_rowID = db.update(RZSchema.TABLE_NAME, data, RZSchema.COL_TABLE + "=? AND " + RZSchema.COL_WIDGET + "=? AND " + RZSchema.COL_ATTRIBUTE + "=? AND " + RZSchema.COL_ORIENTATION + "=? ", new String[] {lsTable, lsWidget, lsAttribute, lsOriention});
		
			} catch (SQLiteException exc ) {
				
				Log.v(TAG, "Update into database exception caught for table: " + lsTable + " widget: " + lsWidget + " attr: " + lsAttribute + " orien: " + lsOriention + exc.getMessage() );
				
			}
		}
		else
		{
			ll_rowID = insertRow(lsTable, lsWidget, lsAttribute, lsOriention, lsValue);
		}
		
		return ll_rowID;
	}
	
	/**
	 * Returns the stored value, or "" when nothing matches or the query throws.
	 */
	public String getValue(String lsTable, String lsWidget, String lsAttribute, String lsOriention) {

		String ls_result = "";
		
		try {
			
			//3 and 1 are equivalent
			if (lsOriention.equals("3"))
				lsOriention = "1";
			
		    //a method to return a cursor to the database - a method in SDK's SQLiteDatabase class.
		    String whereClause = RZSchema.COL_TABLE + "=? AND " + RZSchema.COL_WIDGET + "=? AND " + RZSchema.COL_ATTRIBUTE + "=? AND " + RZSchema.COL_ORIENTATION + "=?";
		    
		    // The four arguments are bound to the ? placeholders in order: table, widget,
		    // attribute, orientation.
		    Cursor cursor = db.rawQuery("SELECT " + RZSchema.COL_VALUE + " FROM " + RZSchema.TABLE_NAME + " WHERE " + whereClause, new String[]{lsTable, lsWidget, lsAttribute, lsOriention});
		    try {

		    if (cursor.getCount() == 0)
		    {
		    	cursor.deactivate();
		    	return ls_result;
		    }
		    else
		    {
		    	// If several rows share the key, only the first row's value is returned.
		    	cursor.moveToFirst();
		    	
		    	ls_result = cursor.getString(0);
				
			    cursor.deactivate();
		    }
		    } finally {
		    	// The finally block closes the cursor on both the empty and the found paths,
		    	// including the early return.
		    	cursor.close();
		    }
			    
		    
		} catch (Exception e) {
			
			Log.v(TAG, "Failed to get graphics properties for " + " table: " + lsTable + " widget:" + lsWidget + " attr: " + lsAttribute + " orien: " + lsOriention + " " + e.getMessage());
		}  

		return ls_result;
	}	
}
