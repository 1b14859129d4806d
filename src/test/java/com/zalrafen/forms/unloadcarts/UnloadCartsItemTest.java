/*
 * Checks the clean-count round trip between UnloadCartsItems and UnloadCartsItem on tables the
 * test builds itself. Three tables are recreated with only the columns used, and one healthcare
 * invoice with two lines is seeded. The items list is then opened for cart 2 of that customer and
 * unit. enterCount follows a row tap into UnloadCartsItem, submits a count and then pauses and
 * resumes the list so it reloads. A second count for the same item must overwrite the first and
 * leave one UnloadItems row.
 */
package com.zalrafen.forms.unloadcarts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.database.ZalrafenDB;
import com.zalrafen.parents.ZalrafenApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Clean counts of cart 2 of a hospital delivery unit whose invoice has two items. */
@RunWith(RobolectricTestRunner.class)
public class UnloadCartsItemTest
{
	/**
	 * The application's own database, not an office retrieval.
	 */
	private ZalrafenDB adb()
	{
		return ((ZalrafenApplication) RuntimeEnvironment.getApplication()).adb;
	}

	/**
	 * Dropping first makes each table hold exactly these columns, in this order, which the
	 * positional INSERTs below rely on.
	 */
	private void table(String name, String columns)
	{
		adb().execSQL("DROP TABLE IF EXISTS " + name);
		adb().execSQL("CREATE TABLE " + name + "(" + columns + ")");
	}

	private String shownCount(ListView lv, int position)
	{
		// Reads from a freshly built row view, so it reflects the adapter's current data.
		return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(R.id.UnloadcartsItemCleanCount)).getText().toString();
	}

	/** Taps the item in the list, checks the count it opens with, types the new count and presses OK. */
	private void enterCount(ActivityController<UnloadCartsItems> items, int position, String before, String count)
	{
		ListView lv = items.get().findViewById(R.id.UnloadCartsItemList);
		// The row view carries its own click listener, so it is clicked directly rather than
		// through the list.
		lv.getAdapter().getView(position, null, lv).performClick();
		Intent next = shadowOf(items.get()).getNextStartedActivity();
		assertEquals(UnloadCartsItem.class.getName(), next.getComponent().getClassName());

		// Built from the captured intent so the edit screen gets the same item and cart extras.
		Activity item = Robolectric.buildActivity(UnloadCartsItem.class, next).setup().get();
		EditText edit = item.findViewById(R.id.UnloadCartsEditCleanCount);
		assertEquals(before, edit.getText().toString());
		edit.setText(count);
		item.findViewById(R.id.cmdOk).performClick();
		assertTrue(item.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(item).getResultCode());
		// Back on the items screen, which reloads in onResume.
		items.pause().resume();
	}

	@Test
	public void aSavedCleanCountIsShownOnItsItemAndEditedInPlace()
	{
		table("rainvhhd", "hh_invoice text, hh_date text, hh_cuid integer, hh_healthcare integer");
		table("rainvhdt", "hd_invoice text, hd_date text, hd_duid integer, hd_empl text, hd_sku text, hd_size_a text, "
				+ "hd_size_b text, hd_desc text, hd_ItemID integer, hd_type text");
		table("UnloadItems", "ui_cuid integer, ui_duid integer, ui_CartNo integer, ui_ItemNo integer, ui_CleanCount integer");
		// Invoice and sku values keep their leading spaces as inserted.
		adb().execSQL("INSERT INTO rainvhhd VALUES('  1001', '2024-03-05', 12, 1)");
		adb().execSQL("INSERT INTO rainvhdt VALUES('  1001', '2024-03-05', 7, '', '  GOWN', ' M', ' ', 'Patient gown', 41, ''), "
				+ "('  1001', '2024-03-05', 7, '', ' TOWEL', ' ', ' ', 'Bath towel', 42, '')");

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UnloadCartsItems.class);
		// CUID and DUID are put as strings while CartNo is an int; the screen reads them with
		// those types.
		intent.putExtra("CUID", "12");
		intent.putExtra("DUID", "7");
		intent.putExtra("CustomerName", "General Hospital");
		intent.putExtra("DUName", "West Wing");
		intent.putExtra("CartNo", 2);
		ActivityController<UnloadCartsItems> items = Robolectric.buildActivity(UnloadCartsItems.class, intent).setup();
		ListView lv = items.get().findViewById(R.id.UnloadCartsItemList);
		// Row 1 is the towel, which has no count yet and shows 0.
		assertEquals("0", shownCount(lv, 1));

		enterCount(items, 1, "0", "14");
		lv = items.get().findViewById(R.id.UnloadCartsItemList);
		assertEquals("0", shownCount(lv, 0));
		assertEquals("14", shownCount(lv, 1));

		// A second count of the same item replaces the first.
		enterCount(items, 1, "14", "9");
		lv = items.get().findViewById(R.id.UnloadCartsItemList);
		assertEquals("9", shownCount(lv, 1));
		// Row 1 is stored as item number 2 (not its hd_ItemID 42), and one row left proves the
		// second count replaced the first.
		assertEquals(1, adb().getInt("SELECT COUNT(*) FROM UnloadItems WHERE ui_cuid=12 AND ui_duid=7 AND ui_CartNo=2 AND ui_ItemNo=2"));
	}
}
