/*
 * Tests the clean-return audit for branch 1, route 5 on 07/17. The count is taken on the item
 * screens and the audit is finalized with two signature screens. Helpers drive the UI by hand.
 * tap() clicks a list row by its first cell and returns the intent it started, which the test then
 * builds into the next activity. menu() opens the popup menu and clicks an entry by its text.
 * stroke() sends a three-event touch gesture, and sign() draws on the signature pad and accepts.
 * The results are checked in raRteCleanReturn and raRteAuditSigs.
 */
package com.zalrafen.forms.cleanreturn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrafen.OfficeFixture;
import com.zalrafen.R;
import com.zalrafen.database.ZalrafenDB;
import com.zalrafen.parents.PaintView;
import com.zalrafen.rztable.RZTableRow;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The clean-return audit of the sample office's 07/17 route (branch 1, route 5): shirts, aprons and towels. */
@RunWith(RobolectricTestRunner.class)
public class CleanReturnTest
{
	@Rule
	public OfficeFixture office = new OfficeFixture();

	/** Taps the row of the item; returns the screen it opens, if any. */
	private static Intent tap(Activity a, String description)
	{
		// Every row whose first cell matches is clicked, since the loop does not stop at the first
		// match.
		ListView lv = a.findViewById(R.id.lv_table);
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (((RZTableRow) lv.getAdapter().getItem(i)).getCell1().equals(description))
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		// Returns null when no activity was started. This is how a finalized list, whose rows open
		// nothing, is detected.
		return shadowOf(a).getNextStartedActivity();
	}

	/** Opens the screen's menu through its Menu button and picks the item; false when the menu has no such item. */
	private static boolean menu(Activity a, String text)
	{
		a.findViewById(R.id.menuButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The menu is shown in a popup window, so the entry is searched for in the latest popup's
		// content view rather than in the activity.
		View item = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), text);
		if (item == null)
			return false;
		// The matching text may sit inside a non-clickable view, so the search climbs to the
		// nearest clickable ancestor.
		while (!item.isClickable())
			item = (View) item.getParent();
		// performClick() returns true only when a click listener ran.
		return item.performClick();
	}

	/**
	 * Depth-first search; the first TextView in child order with exactly this text wins.
	 */
	private static View find(View v, String text)
	{
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** A quick horizontal stroke across a view, or across the screen of an activity. */
	private static void stroke(Object target, float x1, float x2, float y)
	{
		long t = SystemClock.uptimeMillis();
		// All three events share the down time t and are spaced 20 ms apart. The MOVE is at the
		// midpoint, 5 px higher. For example, x1 = 80 and x2 = 20 give a MOVE at x = 50.
		MotionEvent[] events = { MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y, 0),
				MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, y - 5, 0),
				MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x2, y, 0) };
		for (MotionEvent e : events)
			if (target instanceof Activity)
				((Activity) target).dispatchTouchEvent(e);
			else
				((View) target).dispatchTouchEvent(e);
	}

	/** Signs on the screen's pad (when sign) with the initials and accepts. */
	private static void sign(CleanReturnSignature screen, boolean sign, String initials)
	{
		// The signature pad is the first child of frameLayout1; the assertion guards against the
		// layout placing something else there.
		View pad = ((ViewGroup) screen.findViewById(R.id.frameLayout1)).getChildAt(0);
		assertTrue(pad instanceof PaintView);
		// Draws from a quarter to three quarters of the width at mid height, so a 400-px pad gets
		// a stroke from 100 to 300. Passing false leaves the pad blank, which lets the
		// empty-signature check be tested.
		if (sign)
			stroke(pad, pad.getWidth() / 4f, pad.getWidth() * 3 / 4f, pad.getHeight() / 2f);
		((EditText) screen.findViewById(R.id.txtInitials)).setText(initials);
		screen.findViewById(R.id.cmdAccept).performClick();
	}

	@Test
	public void returnsAreCountedAndTheAuditIsSignedByRouteRepAndManager() throws Exception
	{
		ZalrafenDB adb = office.retrieve(1, 5, "07/17/2025");
		CleanReturnList list = Robolectric.buildActivity(CleanReturnList.class).setup().get();
		// The intent tap() returns is what builds the item screen, because Robolectric does not
		// launch started activities by itself.
		CleanReturnItem shirts = Robolectric.buildActivity(CleanReturnItem.class, tap(list, "Work shirt")).setup().get();
		// Two presses take the shirt count to 2, checked in cr_cleanRtn below.
		shirts.findViewById(R.id.ce_btn_increase).performClick();
		shirts.findViewById(R.id.ce_btn_increase).performClick();
		// a swipe to the left saves the count and opens the next item
		float w = shirts.getWindow().getDecorView().getWidth();
		// Goes from 80% to 20% of the window width, which is a right-to-left swipe.
		stroke(shirts, w * 0.8f, w * 0.2f, shirts.getWindow().getDecorView().getHeight() / 2f);
		assertTrue(shirts.isFinishing());
		// The swipe starts the next item, which the SKU label shows to be the towels.
		CleanReturnItem towels = Robolectric.buildActivity(CleanReturnItem.class, shadowOf(shirts).getNextStartedActivity()).setup().get();
		assertEquals("SKU TOWEL01", ((TextView) towels.findViewById(R.id.cri_tv_sku)).getText().toString());
		towels.findViewById(R.id.ce_btn_increase).performClick();
		// OK saves the towel count of 1.
		towels.findViewById(R.id.cri_btn_ok).performClick();

		Bundle shirt = adb.getRecord("SELECT cr_cleanRtn, cr_branch, cr_route, cr_date FROM raRteCleanReturn WHERE TRIM(cr_sku)='SHIRT01' AND TRIM(cr_size_a)='L'");
		assertEquals("2", shirt.getString("cr_cleanRtn"));
		assertEquals("1", shirt.getString("cr_branch"));
		assertEquals("5", shirt.getString("cr_route"));
		// The date entered as 07/17/2025 is stored as 2025-07-17.
		assertEquals("2025-07-17", shirt.getString("cr_date"));
		assertEquals("1", adb.getString("SELECT cr_cleanRtn FROM raRteCleanReturn WHERE TRIM(cr_sku)='TOWEL01'"));

		assertTrue(menu(list, "Finalize"));
		// Accepting the rep's signature starts the manager's screen from the same flow, so each
		// screen is built from the intent its predecessor started.
		CleanReturnSignature rep = Robolectric.buildActivity(CleanReturnSignature.class, shadowOf(list).getNextStartedActivity()).setup().get();
		assertEquals("Route Service Rep's Signature", ((TextView) rep.findViewById(R.id.lblInvoice)).getText().toString());
		sign(rep, true, "JD");
		CleanReturnSignature manager = Robolectric.buildActivity(CleanReturnSignature.class, shadowOf(rep).getNextStartedActivity()).setup().get();
		assertEquals("Manager's Signature", ((TextView) manager.findViewById(R.id.lblInvoice)).getText().toString());
		sign(manager, true, "MM");
		assertTrue(manager.isFinishing());

		// Comparing length() > 0 yields 1 or 0, so the test checks that both signature images were
		// stored without reading their bytes.
		Bundle sigs = adb.getRecord("SELECT rs_branch, rs_route, rs_date, rs_rtemanInits, rs_mgrInits, length(rs_rtemanSig) > 0 AS rep, "
				+ "length(rs_mgrSig) > 0 AS mgr FROM raRteAuditSigs");
		assertEquals("1", sigs.getString("rs_branch"));
		assertEquals("5", sigs.getString("rs_route"));
		assertEquals("2025-07-17", sigs.getString("rs_date"));
		assertEquals("JD", sigs.getString("rs_rtemanInits"));
		assertEquals("MM", sigs.getString("rs_mgrInits"));
		assertEquals("1", sigs.getString("rep"));
		assertEquals("1", sigs.getString("mgr"));

		// finalized: the items no longer open, and the menu offers the signatures to view
		list = Robolectric.buildActivity(CleanReturnList.class).setup().get();
		assertNull(tap(list, "Bib apron"));
		assertFalse(menu(list, "Finalize"));
		assertTrue(menu(list, "View Signatures"));
	}

	@Test
	public void aSignatureNeedsTheDrawingAndTheInitials() throws Exception
	{
		ZalrafenDB adb = office.retrieve(1, 5, "07/17/2025");
		// The signature screen is opened directly with View = false and the rep type, without
		// going through the list's Finalize.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CleanReturnSignature.class).putExtra("View", false)
				.putExtra("SignatureType", CleanReturnSignature.SignatureType.RouteServiceRep);
		CleanReturnSignature rep = Robolectric.buildActivity(CleanReturnSignature.class, intent).setup().get();

		// Initials without a drawing are rejected first with "Signature is required".
		sign(rep, false, "JD");
		assertEquals("Signature is required", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		// An initials field holding only a space counts as empty.
		sign(rep, true, " ");
		assertEquals("Initials are required", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		// After both rejections the screen stays open and no signature row is written.
		assertFalse(rep.isFinishing());
		assertEquals(0, adb.getInt("SELECT COUNT(*) FROM raRteAuditSigs"));
	}
}
