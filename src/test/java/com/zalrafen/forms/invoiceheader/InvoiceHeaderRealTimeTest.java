/*
 * Opens the stop screen on one invoice of a real-time route, presses Accept, and hands back a
 * signature result by hand, since Robolectric only records the signature screen it starts. It then
 * waits until the screen finishes. Finally it checks that the acceptance reached both the handheld
 * database and the office database, which is read directly through the fixture's office
 * connection.
 */
package com.zalrafen.forms.invoiceheader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zalrafen.OfficeFixture;
import com.zalrafen.R;
import com.zalrafen.database.ZalrafenDB;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.sql.Connection;
import java.sql.ResultSet;

/** A stop accepted on a route that sends in real time (route 7 of the sample office) goes to the office at once. */
@RunWith(RobolectricTestRunner.class)
public class InvoiceHeaderRealTimeTest
{
	@Rule
	public OfficeFixture office = new OfficeFixture();

	@Test
	public void anAcceptedStopIsSentToTheOfficeBeforeTheScreenMovesOn() throws Exception
	{
		// The fixture takes branch, route and a MM/dd/yyyy date, while the intent below carries
		// the same day as yyyy-MM-dd.
		ZalrafenDB adb = office.retrieve(1, 7, "07/15/2025");
		Intent open = new Intent(RuntimeEnvironment.getApplication(), InvoiceHeader.class);
		open.putExtra("hh_invoice", "700001");
		open.putExtra("hh_date", "2025-07-15");
		InvoiceHeader stop = Robolectric.buildActivity(InvoiceHeader.class, open).setup().get();

		stop.findViewById(R.id.cmdAccept).performClick();
		ShadowActivity.IntentForResult sign = shadowOf(stop).getNextStartedActivityForResult();
		assertEquals(SignaturePrompt.class.getName(), sign.intent.getComponent().getClassName());
		Intent signed = new Intent();
		signed.putExtra("initials", "JD");
		signed.putExtra("signatureData", new byte[] { 1, 2, 3 });
		signed.putExtra("UnsettledCheck", true);
		// The returned signature is three bytes, which is why the office row's signature length
		// must come out as 3 below.
		shadowOf(stop).receiveResult(sign.intent, Activity.RESULT_OK, signed);

		// The send, then the real-time retrieve; the only stop of the route done, the screen closes.
		OfficeFixture.runUntil(stop::isFinishing);
		assertEquals("1", adb.getString("SELECT hh_status FROM rainvhhd WHERE hh_invoice='700001'"));
		// The office row is matched on its scope branch, route and date as well as the invoice, so
		// the assert proves the send landed on this route's day.
		try (Connection c = office.office(); ResultSet rs = c.createStatement().executeQuery("SELECT hh_status, hh_initials, length(hh_signature) "
				+ "FROM rainvhhd WHERE hh_invoice='700001' AND scope_branch=1 AND scope_route=7 AND scope_date='2025-07-15'"))
		{
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1));
			assertEquals("JD", rs.getString(2));
			assertEquals(3, rs.getInt(3));
		}
	}
}
