/*
 * Walks the soil count screens: the customer list, the due-to-buy prompt, the items list and the
 * per-item count, checking the counts written to rainvhdt and SoilCount. Each screen is built from
 * the intent the previous one started. tap() clicks list rows by text, press() clicks a count
 * entry's plus or minus button, swipe() sends a horizontal fling, and soil() reads an item's hd_sc
 * for invoice 100021.
 */
package com.zalrafen.forms.soil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrafen.OfficeFixture;
import com.zalrafen.R;
import com.zalrafen.database.ZalrafenDB;
import com.zalrafen.rztable.RZTableRow;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Soil counts on the sample office's 07/17 route: soil limits at half the inventory, redated stops listed, Acme
 * Diner's aprons due to order, its mats counted in the office's SoilCount row.
 */
@RunWith(RobolectricTestRunner.class)
public class SoilCountTest
{
	@Rule
	public OfficeFixture office = new OfficeFixture();

	/** Taps the list row whose customer or item (cell 1, or cell 0 on DueToBuy) begins with the text; returns the screen it opens. */
	private static Intent tap(Activity a, String text)
	{
		// Every row whose cell 1 or cell 0 starts with the text is clicked, so a prefix shared by
		// several rows clicks each of them.
		ListView lv = a.findViewById(R.id.lv_table);
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (((RZTableRow) lv.getAdapter().getItem(i)).getCell1().startsWith(text) || ((RZTableRow) lv.getAdapter().getItem(i)).getCell0().startsWith(text))
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		// This returns null when the tap showed a dialog instead of starting a screen.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(a).getNextStartedActivity();
	}

	private static void press(Activity a, int countEntry, int times)
	{
		// The sign of times picks the button and its size sets the number of clicks; a value of 0
		// clicks nothing.
		for (int i = 0; i < Math.abs(times); i++)
			a.findViewById(countEntry).findViewById(times > 0 ? R.id.ce_btn_increase : R.id.ce_btn_decrease).performClick();
	}

	private static String soil(ZalrafenDB adb, String sku)
	{
		// The SKU is concatenated into the SQL text, so it must not contain a quote.
		return adb.getString("SELECT hd_sc FROM rainvhdt WHERE hd_invoice='100021' AND hd_sku='" + sku + "'");
	}

	@Test
	public void aStopsItemsAreCountedAfterItsDueItems() throws Exception
	{
		ZalrafenDB adb = office.retrieve(1, 5, "07/17/2025");
		SoilCustomerList customers = Robolectric.buildActivity(SoilCustomerList.class).setup().get();
		// This tap is expected to show a prompt rather than start a screen; the prompt's positive
		// button starts DueToBuy.
		assertEquals(null, tap(customers, "Acme Diner"));
		AlertDialog due = (AlertDialog) ShadowDialog.getLatestDialog();
		due.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		DueToBuy dueToBuy = Robolectric.buildActivity(DueToBuy.class, shadowOf(customers).getNextStartedActivity()).setup().get();
		assertEquals(null, tap(dueToBuy, "Bib apron"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		dueToBuy.findViewById(R.id.cmdContinue).performClick();
		// After Continue, the apron's soil count is expected to read 4.
		assertEquals("4", soil(adb, "APRON01"));

		SoilItemsList items = Robolectric.buildActivity(SoilItemsList.class, shadowOf(dueToBuy).getNextStartedActivity()).setup().get();
		SoilSpecificItem shirt = Robolectric.buildActivity(SoilSpecificItem.class, tap(items, "Work shirt")).setup().get();
		assertEquals("Inventory: 10", ((TextView) shirt.findViewById(R.id.ssi_tv_inv)).getText().toString());
		// Five soil clicks and one lost click give hd_sc 5 and hd_lost 1 once OK saves.
		press(shirt, R.id.ssi_ce_soil, 5);
		press(shirt, R.id.ssi_ce_lost, 1);
		shirt.findViewById(R.id.ssi_btn_ok).performClick();

		assertTrue(shirt.isFinishing());
		assertEquals("5", soil(adb, "SHIRT01"));
		assertEquals("1", adb.getString("SELECT hd_lost FROM rainvhdt WHERE hd_invoice='100021' AND hd_sku='SHIRT01'"));
	}

	@Test
	public void aCountOverTheLimitIsRefusedAndASwipeSavesAndMovesOn() throws Exception
	{
		ZalrafenDB adb = office.retrieve(1, 5, "07/17/2025");
		SoilItemsList items = Robolectric.buildActivity(SoilItemsList.class, new Intent().putExtra("Invoice", "100021")
				.putExtra("Date", "2025-07-17").putExtra("Customer Name", "Acme Diner")).setup().get();
		SoilSpecificItem shirt = Robolectric.buildActivity(SoilSpecificItem.class, tap(items, "Work shirt")).setup().get();
		// Six soil clicks exceed the limit of 5 from an inventory of 10, so OK shows the alert,
		// the screen stays open and hd_sc stays 0.
		press(shirt, R.id.ssi_ce_soil, 6);
		shirt.findViewById(R.id.ssi_btn_ok).performClick();
		assertFalse(shirt.isFinishing());
		assertEquals("Soil Count is above maximum % limit. (5 maximum)", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertEquals("0", soil(adb, "SHIRT01"));

		// back to 5 and a swipe to the previous item, the mats of the office's soil-count row
		press(shirt, R.id.ssi_ce_soil, -1);
		// A rightward fling goes to the previous item. It is expected to save the count of 5,
		// finish the screen and start the mats item.
		swipe(shirt, false);
		assertTrue(shirt.isFinishing());
		assertEquals("5", soil(adb, "SHIRT01"));
		SoilSpecificItem mats = Robolectric.buildActivity(SoilSpecificItem.class, shadowOf(shirt).getNextStartedActivity()).setup().get();
		assertEquals("MAT0305 Floor mat 3x5", ((TextView) mats.findViewById(R.id.ssi_tv_empl)).getText().toString());
		press(mats, R.id.ssi_ce_soil, 2);
		mats.findViewById(R.id.ssi_btn_ok).performClick();
		// The mats count is stored in SoilCount under the customer and SKU.
		assertEquals("2", adb.getString("SELECT sc_soil FROM SoilCount WHERE sc_cuid=1001 AND sc_sku='MAT0305'"));
	}

	@Test
	public void redatedStopsAreListedOnlyWhenSoilRedatesAreOn() throws Exception
	{
		ZalrafenDB adb = office.retrieve(1, 5, "07/17/2025");
		ListView lv = Robolectric.buildActivity(SoilCustomerList.class).setup().get().findViewById(R.id.lv_table);
		// With soil redates on, three stops are listed. Turning rt_soilRedate off leaves two.
		assertEquals(3, lv.getAdapter().getCount());

		adb.execSQL("UPDATE raroute SET rt_soilRedate=0");
		lv = Robolectric.buildActivity(SoilCustomerList.class).setup().get().findViewById(R.id.lv_table);
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("Bay Motel", ((RZTableRow) lv.getAdapter().getItem(1)).getCell1());
	}

	@Test
	public void aHealthcareItemWithNoWardKeepsItsCleanCountWhenCounted() throws Exception
	{
		ZalrafenDB adb = office.retrieve(1, 5, "07/15/2025");
		// The lines get empty hd_msg and hd_clean 3, and route audit is turned off, before the
		// screens are built.
		adb.execSQL("UPDATE rainvhdt SET hd_msg='', hd_clean=3 WHERE hd_invoice='100002'");
		adb.execSQL("UPDATE raroute SET rt_rteAudit=0");
		SoilCustomerList customers = Robolectric.buildActivity(SoilCustomerList.class).setup().get();
		SoilItemsList items = Robolectric.buildActivity(SoilItemsList.class, tap(customers, "Mercy Clinic")).setup().get();
		SoilSpecificItem mats = Robolectric.buildActivity(SoilSpecificItem.class, tap(items, "Floor mat")).setup().get();
		press(mats, R.id.ssi_ce_lost, 1);
		mats.findViewById(R.id.ssi_btn_ok).performClick();
		assertEquals("1", adb.getString("SELECT hd_lost FROM rainvhdt WHERE hd_invoice='100002'"));
		// Counting one lost item must leave hd_clean at 3.
		assertEquals("3", adb.getString("SELECT hd_clean FROM rainvhdt WHERE hd_invoice='100002'"));
	}

	/** A quick fling across the screen: leftward for the next item, rightward for the previous. */
	private static void swipe(Activity a, boolean next)
	{
		// The fling runs horizontally across the middle of the decor view.
		float w = a.getWindow().getDecorView().getWidth(), y = a.getWindow().getDecorView().getHeight() / 2f;
		// A fling to the next item runs from 80% to 20% of the width, and a fling to the previous
		// item runs the other way; on a 1000-pixel view, next goes from 800 to 200.
		float x1 = next ? w * 0.8f : w * 0.2f, x2 = next ? w * 0.2f : w * 0.8f;
		long t = SystemClock.uptimeMillis();
		// Down, move and up events 20 ms apart span 40 ms in all, which makes the gesture fast
		// enough to count as a fling.
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, y, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x2, y, 0));
	}
}
