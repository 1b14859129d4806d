/*
 * Names the database, its version, its single table and that table's five columns, which
 * RZDBHelper's create statement and RZGraphicsDB's queries share.
 */
package com.zalrafen.rztable;

/**
 * Define the database
 *
 */
public class RZSchema {

	public static final String DATABASE_NAME = "graphicsdatabase";
	
	/**
	 * Raising this makes RZDBHelper.onUpgrade drop the table and recreate it empty.
	 */
	public static final int DATABASE_VERSION = 2;
	
	public static final String TABLE_NAME = "diaries";
	
	public static final String COL_TABLE = "col_table";
	
	public static final String COL_WIDGET = "col_widget";
    	
	public static final String COL_ATTRIBUTE = "col_attribute";
	
	public static final String COL_VALUE = "col_value";
	
	public static final String COL_ORIENTATION = "col_orientation";
}
