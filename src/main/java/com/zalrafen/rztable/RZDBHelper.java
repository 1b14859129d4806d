/*
 * Creates and upgrades the SQLite database that holds one five-column text table, using the names
 * in RZSchema. RZGraphicsDB builds this helper. The framework calls onCreate when the database
 * file is new and onUpgrade when RZSchema.DATABASE_VERSION rises above the stored version.
 */
package com.zalrafen.rztable;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Initialize the database
 */
public class RZDBHelper extends SQLiteOpenHelper
{
	/**
	 * Every column is text not null, so each insert must supply all five values.
	 */
	public static final String CREATE_TABLE = "create table " + RZSchema.TABLE_NAME + " ( "
	
        + RZSchema.COL_TABLE + " text not null, "
            
        + RZSchema.COL_WIDGET + " text not null, "
        
        + RZSchema.COL_ATTRIBUTE + " text not null, "
        
        + RZSchema.COL_ORIENTATION + " text not null, "
    
        + RZSchema.COL_VALUE + " text not null"
        
    + " ) ;";
 
	public RZDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
	    	super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase _db) {
	    
		Log.v("MyDBhelper onCreate", "Creating all the tables");
		
	    try 
	    {
   		    // A failure is logged and swallowed, so the database can end up without the table.
   		    _db.execSQL(CREATE_TABLE);

	    } catch (SQLiteException e) {
	    	
	    	Log.v(" Create table exception", e.getMessage());
	    }
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase _db, int oldVersion, int newVersion) {
	    
		Log.w("TaskDBAdapter", "Upgrading from version " + 
	                               oldVersion + " to " +
	                               newVersion + ", which will destroy all old data");

		// The drop must come before onCreate, or the create statement fails because the table
		// already exists; all stored rows are lost.
		_db.execSQL("drop table if exists " + RZSchema.TABLE_NAME);

	    onCreate(_db);
	}    
}
