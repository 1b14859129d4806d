/*
 * Builds a small handheld schema in the application's own database and opens the stop list, then
 * clicks into the first stop. The test starts delivery, accepts with a signature, and checks that
 * the same screen moves on to the second stop. Each table is dropped and recreated, so rows from
 * the application's startup or an earlier run do not leak in. The list is polled because its rows
 * arrive from a loader thread. The signature result is fed straight back to the stop screen, and
 * both rows are then read to see the first settled and the second untouched.
 */
package com.zalrafen.forms.invoiceheader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.database.ZalrafenDB;
import com.zalrafen.operations.Helper;
import com.zalrafen.parents.ZalrafenApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The stop screen on a route of two charge stops, with delivery start and end recorded. */
@RunWith(RobolectricTestRunner.class)
public class InvoiceHeaderTest
{
	/**
	 * This is the database instance the activities read, taken from the application, so rows
	 * written here are exactly what the screens load.
	 */
	private ZalrafenDB adb()
	{
		return ((ZalrafenApplication) RuntimeEnvironment.getApplication()).adb;
	}

	/**
	 * Dropping first keeps the test independent of whatever schema exists. The column text is
	 * pasted verbatim into CREATE TABLE.
	 */
	private void table(String name, String columns)
	{
		adb().execSQL("DROP TABLE IF EXISTS " + name);
		adb().execSQL("CREATE TABLE " + name + "(" + columns + ")");
	}

	private static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void acceptingAStopSettlesItAndShowsTheNextStop() throws Exception
	{
		// A single route row whose rt_StartEnd is 1, matching the delivery start and end this test
		// records.
		table("raroute", "rt_invoice integer, rt_StartEnd integer");
		adb().execSQL("INSERT INTO raroute VALUES(1, 1)");
		table("rainvhhd", "hh_invoice text, hh_date text, hh_name text, hh_account integer, hh_branch integer, hh_dept text, hh_stop integer, "
				+ "hh_cuid integer, hh_status integer DEFAULT 0, hh_paytype text DEFAULT 'L', hh_origcc text DEFAULT '', hh_route integer DEFAULT 5, "
				+ "hh_healthcare integer DEFAULT 0, hh_starttime text DEFAULT '1900-01-01', hh_stoptime text DEFAULT '1900-01-01', "
				+ "hh_notEnded integer DEFAULT 0, hh_phone text DEFAULT '', hh_redate integer DEFAULT 0, hh_initials text DEFAULT '', "
				+ "hh_addprod integer DEFAULT 0, hh_pt17shelf integer DEFAULT 0, OutstandingAdjustment integer DEFAULT 0, hh_comment text DEFAULT '', "
				+ "hh_batch text DEFAULT '', hh_gmark text DEFAULT '', hh_redtcod text DEFAULT '', cu_TrackCubicleCurtains integer DEFAULT 0, "
				+ "cu_NoShelfStock integer DEFAULT 0, hh_prt_lk integer DEFAULT 0, cu_nosig integer DEFAULT 0, hh_timestamp text DEFAULT '1900-01-01', "
				+ "hh_signature blob, checkNumber text, cashCollected real, hh_ToCustSeal text, hh_ToPlantSeal text");
		// The columns of the accept checks (required soil counts); no line needs one.
		table("rainvhdt", "hd_invoice text, hd_date text, hd_pr_type integer, hd_trn_cd text, su_RequireSoilOnAccept integer, hd_sc integer, "
				+ "ei_exclse integer, hd_type text");
		// The invoice numbers carry two leading spaces, and every later WHERE uses the same padded
		// text, so a trimmed literal would match no row.
		adb().execSQL("INSERT INTO rainvhhd(hh_invoice, hh_date, hh_name, hh_account, hh_branch, hh_dept, hh_stop, hh_cuid) "
				+ "VALUES('  1001', '2024-03-05', 'First Stop', 1234, 1, '00001', 1, 12), "
				+ "('  1002', '2024-03-05', 'Second Stop', 1235, 1, '00001', 2, 13)");

		// The list builds its rows on a loader thread and posts them to the main thread.
		InvoiceHeaderList list = Robolectric.buildActivity(InvoiceHeaderList.class).setup().get();
		ListView lv = list.getListView();
		// Polls up to 250 rounds of 20 ms, about five seconds, idling the main looper each round
		// so the posted rows reach the adapter. The count assert after the loop reports a timeout.
		for (int i = 0; i < 250 && (lv.getAdapter() == null || lv.getAdapter().getCount() < 2); i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(2, lv.getAdapter().getCount());
		// The row view is built through the adapter and passed to performItemClick, which does not
		// rely on the list's laid-out children.
		View row = lv.getAdapter().getView(0, null, lv);
		lv.performItemClick(row, 0, 0);

		// Robolectric records the started activity instead of launching it, so the stop screen is
		// built from that recorded intent.
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(InvoiceHeader.class.getName(), open.getComponent().getClassName());
		InvoiceHeader stop = Robolectric.buildActivity(InvoiceHeader.class, open).setup().get();
		assertEquals("First Stop", text(stop, R.id.txt_hh_name));
		assertEquals("Stop 1", text(stop, R.id.txtStop));
		assertEquals("Open", text(stop, R.id.txtStatus));

		stop.findViewById(R.id.cmdStart).performClick();
		// Start must replace the column's 1900-01-01 default with a date that Helper.EmptyDate
		// does not count as empty.
		assertFalse(Helper.EmptyDate(adb().getString("SELECT hh_starttime FROM rainvhhd WHERE hh_invoice='  1001'")));
		assertEquals(View.GONE, stop.findViewById(R.id.cmdStart).getVisibility());

		stop.findViewById(R.id.cmdAccept).performClick();
		ShadowActivity.IntentForResult sign = shadowOf(stop).getNextStartedActivityForResult();
		assertEquals(SignaturePrompt.class.getName(), sign.intent.getComponent().getClassName());
		assertEquals("2024-03-05", sign.intent.getStringExtra("hh_date"));
		// The default of true makes the assert fail when the extra is missing, so it proves View
		// was sent as false.
		assertFalse(sign.intent.getBooleanExtra("View", true));

		Intent signed = new Intent();
		signed.putExtra("initials", "JD");
		signed.putExtra("signatureData", new byte[] { 1, 2, 3 });
		signed.putExtra("UnsettledCheck", true);
		// The shadow delivers the result to the stop screen directly, and the database reads below
		// then see what its result handling wrote.
		shadowOf(stop).receiveResult(sign.intent, Activity.RESULT_OK, signed);

		// The first stop is accepted with the signature, and its delivery ended.
		Bundle first = adb().getRecord("SELECT hh_status, hh_initials, hh_timestamp, hh_stoptime, length(hh_signature) AS sig FROM rainvhhd WHERE hh_invoice='  1001'");
		assertEquals("1", first.getString("hh_status"));
		assertEquals("JD", first.getString("hh_initials"));
		assertEquals("3", first.getString("sig"));
		assertFalse(Helper.EmptyDate(first.getString("hh_timestamp")));
		assertFalse(Helper.EmptyDate(first.getString("hh_stoptime")));

		// The same screen now shows the second stop, still open.
		assertFalse(stop.isFinishing());
		assertEquals("Second Stop", text(stop, R.id.txt_hh_name));
		assertEquals("Stop 2", text(stop, R.id.txtStop));
		assertEquals("Open", text(stop, R.id.txtStatus));
		assertEquals(View.VISIBLE, stop.findViewById(R.id.cmdStart).getVisibility());
		assertTrue(stop.findViewById(R.id.cmdAccept).isEnabled());
		// Status 0 is the column default, so accepting the first stop left the second stop's row
		// unchanged.
		assertEquals("0", adb().getString("SELECT hh_status FROM rainvhhd WHERE hh_invoice='  1002'"));
	}
}
