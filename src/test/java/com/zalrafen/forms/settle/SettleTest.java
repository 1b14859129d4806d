/*
 * Checks the settlement summary and the list of unsettled stops against route days loaded by the
 * fixture. settle() builds the Settle activity, takes the SettleService intent it started, runs
 * that service by hand and drains the main looper, so the totals are filled in before the views
 * are read. The unsettled test walks from the list to a stop intent, then through the screen's
 * popup menu back to Settle.
 */
package com.zalrafen.forms.settle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrafen.OfficeFixture;
import com.zalrafen.R;
import com.zalrafen.forms.invoiceheader.InvoiceHeader;
import com.zalrafen.operations.InvoiceOperations;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Home's Settle tile on the sample office's route days: all stops settled (07/17) and two open stops (07/15). */
@RunWith(RobolectricTestRunner.class)
public class SettleTest
{
	/**
	 * A new fixture is created per test; OfficeFixture.adb() reads its database statically once
	 * retrieve() has loaded a day.
	 */
	@Rule
	public OfficeFixture office = new OfficeFixture();

	private static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Settle as Home opens it, with the SettleService it starts run as the system runs it. */
	private static Settle settle()
	{
		Settle settle = Robolectric.buildActivity(Settle.class, new Intent(RuntimeEnvironment.getApplication(), Settle.class)).setup().get();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// The test fails if Settle started a different service, and throws a NullPointerException
		// if it started none.
		assertEquals(SettleService.class.getName(), service.getComponent().getClassName());
		// Robolectric only records started services, so create() and startCommand(flags 0, start
		// id 1) run the service here.
		Robolectric.buildService(SettleService.class, service).create().startCommand(0, 1);
		// Idling delivers whatever the service posted back to the screen.
		shadowOf(Looper.getMainLooper()).idle();
		return settle;
	}

	@Test
	public void aSettledRouteShowsItsTotals() throws Exception
	{
		office.retrieve(1, 5, "07/17/2025");
		// The data precondition is checked first, so a failure points at the loaded day rather
		// than at the screen.
		assertTrue(InvoiceOperations.invoicesSettled(OfficeFixture.adb()));

		Settle settle = settle();
		assertEquals("SETTLED", text(settle, R.id.lblSettled));
		assertEquals("$12.00", text(settle, R.id.txtPrebillCOD));
		assertEquals("$20.50", text(settle, R.id.txtPrebillCharge));
		assertEquals("$12.00", text(settle, R.id.txtCashCollectedCOD));
		assertEquals("$20.50", text(settle, R.id.txtCashCollectedCharge));
		assertEquals("$30.00", text(settle, R.id.txtCashDelayCOD));
		assertEquals("$15.00", text(settle, R.id.txtCashDelayCharge));
		// The total matches cash collected plus cash delay, with the prebill amounts not added:
		// 12.00 + 20.50 + 30.00 + 15.00 = 77.50.
		assertEquals("$77.50", text(settle, R.id.txtTotalCash));
		assertEquals(View.VISIBLE, settle.findViewById(R.id.CashDelayLayout).getVisibility());
	}

	/** A special stop's adjustment counts on the COD side as on the charge side: by the redate flag, not the special one. */
	@Test
	public void aSpecialCodStopsAdjustmentIsInTheCodAdjustments() throws Exception
	{
		office.retrieve(1, 5, "07/17/2025");
		// Both invoices get hh_special=1 and a 2.50 adjustment, and the test expects 2.50 on each
		// side.
		OfficeFixture.adb().execSQL("UPDATE rainvhhd SET hh_special=1, hh_ec_adj=2.5 WHERE hh_invoice IN ('100021', '100023')");

		Settle settle = settle();
		assertEquals("$2.50", text(settle, R.id.txtAdjustmentCharge));
		assertEquals("$2.50", text(settle, R.id.txtAdjustmentCOD));
	}

	@Test
	public void openStopsAreListedAndOpenedAndTheSummaryIsOnTheMenu() throws Exception
	{
		office.retrieve(1, 5, "07/15/2025");
		assertFalse(InvoiceOperations.invoicesSettled(OfficeFixture.adb()));

		// The screen is built without an intent and lists the open stops of the loaded day.
		Unsettled unsettled = Robolectric.buildActivity(Unsettled.class).setup().get();
		ListView lv = unsettled.findViewById(R.id.lvUnSettledLines);
		assertEquals(2, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(1, null, lv);
		assertEquals("Mercy Clinic", ((TextView) row.findViewById(R.id.tvHHname)).getText().toString());
		// Row 1 is tapped with position and id both 1; the stop intent is expected to carry that
		// stop's invoice and the date as yyyy-MM-dd.
		lv.performItemClick(row, 1, 1);
		Intent stop = shadowOf(unsettled).getNextStartedActivity();
		assertEquals(InvoiceHeader.class.getName(), stop.getComponent().getClassName());
		assertEquals("100002", stop.getStringExtra("hh_invoice"));
		assertEquals("2025-07-15", stop.getStringExtra("hh_date"));

		// The screen's own menu button opens the popup, and idle() lets it appear before the
		// lookup.
		unsettled.findViewById(R.id.menuButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View item = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Cash Collected Summary");
		while (!item.isClickable())
			item = (View) item.getParent();
		item.performClick();
		assertEquals(Settle.class.getName(), shadowOf(unsettled).getNextStartedActivity().getComponent().getClassName());
		// settle() builds a fresh Settle rather than the one just started, and for this day it
		// shows UNSETTLED.
		assertEquals("UNSETTLED", text(settle(), R.id.lblSettled));
	}

	/**
	 * Depth-first label search: it returns the first view whose text equals the string exactly, or
	 * null.
	 */
	private static View find(View v, String text)
	{
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
			{
				View found = find(((android.view.ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}
}
