/*
 * Imports tables shaped like the server's JSON into the application's shared database through
 * ConnectOperations, then checks what reads back. Checks use raw SQL or getSystemOptions. Each
 * test imports its tables before any query, because the assertions read only what those imports
 * wrote.
 */
package com.zalrafen.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.zalrafen.classes.SystemOptions;
import com.zalrafen.operations.ConnectOperations;
import com.zalrafen.parents.ZalrafenApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The route database as the app builds and reads it: tables imported from the server's JSON, options read back. */
@RunWith(RobolectricTestRunner.class)
public class ZalrafenDBTest
{
	private ZalrafenDB adb()
	{
		return ((ZalrafenApplication) RuntimeEnvironment.getApplication()).adb;
	}

	private void importTable(String json) throws Exception
	{
		new ConnectOperations(adb()).importTable(new JSONObject(json), true);
	}

	@Test
	public void importedTableGetsItsRowsAndAnUpdateTriggerOnItsKeys() throws Exception
	{
		// Row A's apostrophe checks that text is stored as given, and row B's string "null" is
		// expected to land as SQL NULL, not as text.
		importTable("{\"TableName\":\"stgrade\",\"ColumnNames\":[\"sg_code\",\"sg_desc\",\"sg_rate\"],"
				+ "\"DataTypes\":[\"text\",\"text\",\"real\"],\"PrimaryKeys\":[\"sg_code\"],"
				+ "\"Data\":[[\"A\",\"O'Brien grade\",1.5],[\"B\",\"null\",2]],\"moreResultsLeft\":false}");
		ZalrafenDB adb = adb();
		assertEquals("O'Brien grade", adb.getString("SELECT sg_desc FROM stgrade WHERE sg_code='A'"));
		// Freshly imported rows must start with Modified unset, so only later local edits are
		// flagged.
		assertEquals(0, adb.getInt("SELECT COUNT(*) FROM stgrade WHERE Modified=1"));
		assertEquals(1, adb.getInt("SELECT COUNT(*) FROM stgrade WHERE sg_desc IS NULL"));

		// After this update, the query below expects exactly one flagged row, B, while A stays
		// unflagged.
		adb.execSQL("UPDATE stgrade SET sg_rate=3 WHERE sg_code='B'");
		Cursor c = adb.rawQuery("SELECT sg_code FROM stgrade WHERE Modified=1");
		assertTrue(c.moveToFirst());
		assertEquals("B", c.getString(0));
		assertFalse(c.moveToNext());
		c.close();
	}

	@Test
	public void systemOptionsComeFromTheFirstRowOfTheRouteTables() throws Exception
	{
		importTable("{\"TableName\":\"ris_mast\",\"ColumnNames\":[\"ris_sys1\",\"ris_cuscod\",\"ris_cussub\",\"ris_sys28\"],"
				+ "\"DataTypes\":[\"text\",\"integer\",\"text\",\"text\"],\"PrimaryKeys\":[],"
				+ "\"Data\":[[\" ara2t \",0,\"\",\"rs2h1\"]],\"moreResultsLeft\":false}");
		// Two raplant rows differ on purpose: options must come from the first, so cf_maxRdtDays
		// is 5, not 9, and cf_canada is 1.
		importTable("{\"TableName\":\"raplant\",\"ColumnNames\":[\"cf_canada\",\"cf_maxRdtDays\"],"
				+ "\"DataTypes\":[\"integer\",\"integer\"],\"PrimaryKeys\":[],"
				+ "\"Data\":[[1,5],[0,9]],\"moreResultsLeft\":false}");
		SystemOptions so = adb().getSystemOptions();
		assertTrue(so.onARA20);
		assertTrue(so.onARA2T);
		assertTrue(so.CRM);
		assertTrue(so.cf_canada);
		assertEquals(5, so.cf_maxRdtDays);
		// cf_NYTax has no column in either table and is expected to stay false.
		assertFalse(so.cf_NYTax);
	}
}
