/*
 * Tests Connect's Real Time sync and its Transfer Database menu item against the office database
 * that OfficeFixture provides over JDBC through office(). Each test first retrieves a route onto
 * the device. It then changes device rows through ZalrafenDB or inserts office rows, triggers the
 * action, and waits with OfficeFixture.runUntil for the outcome: the completion dialog, or an
 * upload row. Both sides are checked afterwards. message() and withText() read the dialog text and
 * find menu entries by their labels.
 */
package com.zalrafen.forms.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalrafen.OfficeFixture;
import com.zalrafen.R;
import com.zalrafen.database.ZalrafenDB;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/** Connect's Real Time button and its Transfer Database menu item, against the office stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest
{
	@Rule
	public OfficeFixture office = new OfficeFixture();

	/**
	 * Returns "" when there is no dialog or the latest one is no longer showing. The polling
	 * startsWith check then keeps waiting instead of failing on null.
	 */
	private static String message()
	{
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null || !d.isShowing() ? "" : shadowOf(d).getMessage().toString();
	}

	private static View withText(View v, String text)
	{
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return v;
		// The loop condition tests for ViewGroup before each child access, so a leaf view ends the
		// search without a cast.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
		{
			View found = withText(((ViewGroup) v).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Route 7 sends and retrieves in real time: the stop accepted and the message answered on the device go to the
	 * office, and the special invoice and the message the office added since the retrieve come to the device.
	 */
	@Test
	public void realTimeSendsWhatTheDeviceDidAndRetrievesWhatTheOfficeAdded() throws Exception
	{
		// Real Time is tested on route 7; the button is expected to be visible there.
		ZalrafenDB adb = office.retrieve(1, 7, "07/15/2025");
		// Status 1 with initials marks the stop as accepted on the device.
		adb.execSQL("UPDATE rainvhhd SET hh_status=1, hh_initials='JD' WHERE hh_invoice='700001'");
		adb.execSQL("UPDATE amRouteMessaging SET rm_response='Y', rm_viewed=1 WHERE rm_count=1");
		try (Connection c = office.office(); Statement st = c.createStatement())
		{
			// The scope columns tie each office row to branch 1, route 7 and 2025-07-15, the day
			// that was retrieved.
			st.executeUpdate("INSERT INTO rainvhhd(scope_branch, scope_route, scope_date, hh_invoice, hh_date, hh_route, hh_stop, hh_cuid, hh_name) "
					+ "VALUES(1, 7, '2025-07-15', '700009', '2025-07-15', 7, 2, 1002, 'Mercy Clinic')");
			st.executeUpdate("INSERT INTO rainvhdt(scope_branch, scope_route, scope_date, hd_invoice, hd_date, hd_line, hd_sku, hd_trn_qty) "
					+ "VALUES(1, 7, '2025-07-15', '700009', '2025-07-15', 1, 'MAT0305', 1)");
			// rm_count 2 is a message number the device does not have yet, so the sync retrieves
			// it. Message 1 came with the retrieve.
			st.executeUpdate("INSERT INTO amRouteMessaging(scope_branch, scope_route, scope_date, rm_invoice, rm_branch, rm_route, rm_count, rm_lvl, "
					+ "rm_msg, rm_response) VALUES(1, 7, '2025-07-15', '0', 1, 7, 2, 'R', 'One extra mat for Mercy Clinic', 'C')");
		}

		Connect connect = Robolectric.buildActivity(Connect.class).setup().get();
		assertEquals(View.VISIBLE, connect.findViewById(R.id.cmdRealTime).getVisibility());
		connect.findViewById(R.id.cmdRealTime).performClick();
		OfficeFixture.runUntil(() -> message().startsWith("Sync Complete"));
		// One invoice (700009) and one message (count 2) were added in the office, so both
		// retrieve counts are 1.
		assertEquals("Sync Complete\n\n1 Special/Credit Invoice(s) retrieved\n1 Route Message(s) retrieved", message());

		// One query reads the invoice's status and initials and, through the subselect, the
		// office's stored response to message 1.
		try (Connection c = office.office(); ResultSet rs = c.createStatement().executeQuery("SELECT hh_status, hh_initials, "
				+ "(SELECT rm_response FROM amRouteMessaging WHERE scope_route=7 AND rm_count=1) FROM rainvhhd "
				+ "WHERE hh_invoice='700001' AND scope_branch=1 AND scope_route=7 AND scope_date='2025-07-15'"))
		{
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1));
			assertEquals("JD", rs.getString(2));
			assertEquals("Y", rs.getString(3));
		}
		// The device marks each row it sent with SentRealTime = 1.
		assertEquals("1", adb.getString("SELECT SentRealTime FROM rainvhhd WHERE hh_invoice='700001'"));
		assertEquals("1", adb.getString("SELECT SentRealTime FROM amRouteMessaging WHERE rm_count=1"));
		assertEquals("Mercy Clinic", adb.getString("SELECT hh_name FROM rainvhhd WHERE hh_invoice='700009'"));
		assertEquals("MAT0305", adb.getString("SELECT hd_sku FROM rainvhdt WHERE hd_invoice='700009'"));
		assertEquals("One extra mat for Mercy Clinic", adb.getString("SELECT rm_msg FROM amRouteMessaging WHERE rm_count=2"));
	}

	/** With nothing to send, each set whose option is on says so, and the retrieve still runs from the connection check. */
	@Test
	public void realTimeWithNothingToSendStillRetrieves() throws Exception
	{
		ZalrafenDB adb = office.retrieve(1, 7, "07/15/2025");
		// Clears all five real_time options on the route. The expected text still has three "No
		// ... available to send" lines, then a blank line, then the two retrieve lines.
		adb.execSQL("UPDATE raroute SET real_time_copy_add=0, real_time_size_changes=0, real_time_style_changes=0, real_time_service_notes=0, "
				+ "real_time_inventory_changes=0");

		Connect connect = Robolectric.buildActivity(Connect.class).setup().get();
		connect.findViewById(R.id.cmdRealTime).performClick();
		OfficeFixture.runUntil(() -> message().startsWith("Sync Complete"));
		assertEquals("Sync Complete\n\nNo invoices available to send\nNo Soil Counts available to send\nNo Route Messages available to send\n\n"
				+ "No Special/Credit Invoices retrieved\nNo Route Messages retrieved", message());
	}

	@Test
	public void transferDatabaseSendsTheDevicesDatabaseToTheOffice() throws Exception
	{
		ZalrafenDB adb = office.retrieve(1, 5, "07/15/2025");
		// Changes the invoice after the retrieve, so the uploaded copy is shown to carry the
		// device's current data.
		adb.execSQL("UPDATE rainvhhd SET hh_status=1 WHERE hh_invoice='100001'");

		Connect connect = Robolectric.buildActivity(Connect.class).setup().get();
		connect.findViewById(R.id.menuButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The menu entry is found by its label in the popup and clicked through its nearest
		// clickable ancestor.
		View item = withText(menu.getContentView(), "Transfer Database to Server");
		while (!item.isClickable())
			item = (View) item.getParent();
		item.performClick();

		// A one-element array carries the path out of the lambda, whose captured variables must be
		// effectively final.
		String[] upload = new String[1];
		// Polls the office's upload table until a TransferDatabase row names the stored file. SQL
		// errors are rethrown unchecked because the supplier cannot throw checked exceptions.
		OfficeFixture.runUntil(() ->
		{
			try (Connection c = office.office(); ResultSet rs = c.createStatement().executeQuery("SELECT path FROM upload WHERE kind='TransferDatabase'"))
			{
				upload[0] = rs.next() ? rs.getString(1) : null;
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
			return upload[0] != null;
		});
		// Opens the uploaded file as an SQLite database and expects device name HH1 and the
		// updated invoice status 1.
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(upload[0]).getAbsolutePath());
				ResultSet rs = c.createStatement().executeQuery("SELECT Name, (SELECT hh_status FROM rainvhhd WHERE hh_invoice='100001') FROM DeviceInfo"))
		{
			assertTrue(rs.next());
			assertEquals("HH1", rs.getString(1));
			assertEquals(1, rs.getInt(2));
		}
	}
}
