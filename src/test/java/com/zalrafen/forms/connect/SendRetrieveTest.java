/*
 * Exercises sending a route day from the SendRetrieve screen to the office fixture. Each test
 * first retrieves route 5 of branch 1 into the app database, then edits rows there or in the
 * office to set up its case. openFromConnect reaches the screen through Connect's connect button,
 * and message and answer read and click whichever AlertDialog is newest. The tests walk the
 * confirmation dialogs in order and follow the mileage entry hand-off. They check the local
 * DayInfo flag and the office's copy of what was sent.
 */
package com.zalrafen.forms.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.zalrafen.OfficeFixture;
import com.zalrafen.R;
import com.zalrafen.database.ZalrafenDB;
import com.zalrafen.forms.routelists.RouteLists;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.sql.Connection;
import java.sql.ResultSet;

/** Sending the day from Connect's Send/Retrieve screen to the office stand-in (route 5 of the sample office). */
@RunWith(RobolectricTestRunner.class)
public class SendRetrieveTest
{
	/**
	 * Each test gets its own office from this rule: retrieve loads a route day into the app, and
	 * office() opens the office's database.
	 */
	@Rule
	public OfficeFixture office = new OfficeFixture();

	private static String message()
	{
		// Returns null when no dialog has been shown or the newest one is closed, so runUntil can
		// poll it while a send is still running.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
	}

	private static void answer(int button)
	{
		// A dialog must be showing or this throws. Idling after the click lets the next dialog in
		// the chain open before message is read.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Send/Retrieve as Connect opens it after the office has checked the connection and the registration. */
	private static SendRetrieve openFromConnect() throws Exception
	{
		Connect connect = Robolectric.buildActivity(Connect.class).setup().get();
		connect.findViewById(R.id.cmdConnect).performClick();
		// Waits until Connect's checks start an activity for result. The plain started-activity
		// entry is popped before the for-result intent is used to build SendRetrieve.
		OfficeFixture.runUntil(() -> shadowOf(connect).peekNextStartedActivityForResult() != null);
		shadowOf(connect).getNextStartedActivity();
		return Robolectric.buildActivity(SendRetrieve.class, shadowOf(connect).getNextStartedActivityForResult().intent).setup().get();
	}

	@Test
	public void endingTheRouteAndEnteringTheMileageSendsTheDayToTheOffice() throws Exception
	{
		ZalrafenDB adb = office.retrieve(1, 5, "07/15/2025");
		// Turning on rt_mileentry makes the send open MileageEntry after its confirmations.
		adb.execSQL("UPDATE raroute SET rt_mileentry=1");
		SendRetrieve screen = openFromConnect();

		screen.findViewById(R.id.cmdSend).performClick();
		// Three dialogs come in this order: end the route, confirm the day and route, then
		// unsettled invoices. Each is answered Yes.
		assertEquals("The route must be ended before continuing. Do you wish to end the route now?", message());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Send data for 07/15/2025 Route 5?", message());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Not all invoices have been settled.\n\nDo you wish to continue?", message());
		answer(DialogInterface.BUTTON_POSITIVE);

		// After the last Yes, the screen has started MileageEntry for result instead of sending at
		// once.
		ShadowActivity.IntentForResult mileage = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(MileageEntry.class.getName(), mileage.intent.getComponent().getClassName());
		MileageEntry entry = Robolectric.buildActivity(MileageEntry.class, mileage.intent).setup().get();
		// OK with a blank field shows that field's message. The fields are filled one at a time in
		// the order the screen checks them: vehicle, initials, ending mileage.
		entry.findViewById(R.id.cmdOk).performClick();
		assertEquals("Vehicle ID is required", message());
		((EditText) entry.findViewById(R.id.txtVehicleID)).setText("VAN5");
		entry.findViewById(R.id.cmdOk).performClick();
		assertEquals("Initials are required", message());
		((EditText) entry.findViewById(R.id.txtInitials)).setText("JD");
		entry.findViewById(R.id.cmdOk).performClick();
		assertEquals("Ending mileage is required", message());
		((EditText) entry.findViewById(R.id.txtEndingMileage)).setText("48211");
		entry.findViewById(R.id.cmdOk).performClick();
		assertTrue(entry.isFinishing());
		// The entry's result is handed back to the screen by hand, since the two activities are
		// built separately. Only then does the send go on.
		shadowOf(screen).receiveResult(mileage.intent, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());

		// The send runs off the main thread, so the test polls until the completion dialog shows.
		OfficeFixture.runUntil(() -> "Send Complete".equals(message()));
		// DataSent becomes 1 only after a successful send.
		assertEquals("1", adb.getString("SELECT DataSent FROM DayInfo"));
		// The subquery reads the office's route_day sent flag in the same row as the VehicleMaint
		// fields sent for this route day.
		try (Connection c = office.office(); ResultSet rs = c.createStatement().executeQuery("SELECT vm_Initials, vm_EndingMileage, "
				+ "(SELECT sent FROM route_day WHERE branch=1 AND route=5 AND date='2025-07-15') FROM VehicleMaint "
				+ "WHERE vm_VehicleID='VAN5' AND scope_branch=1 AND scope_route=5 AND scope_date='2025-07-15'"))
		{
			assertTrue(rs.next());
			assertEquals("JD", rs.getString(1));
			assertEquals(48211, rs.getInt(2));
			assertEquals(1, rs.getInt(3));
		}

		// A later retrieve of the day brings the ended route and the mileage back.
		adb = office.retrieve(1, 5, "07/15/2025");
		// A second retrieve reloads the day from the office. A non-empty EndedTime and the mileage
		// coming back show the office stored them.
		assertFalse(adb.getString("SELECT EndedTime FROM route").isEmpty());
		assertEquals("48211", adb.getString("SELECT CAST(vm_EndingMileage AS integer) FROM VehicleMaint WHERE vm_VehicleID='VAN5'"));
	}

	/**
	 * The checks in the code's order: each stops the send with its message until its cause is dealt with; an optional
	 * route-end list declined and an open delivery ended let the send go on to the next check.
	 */
	@Test
	public void theSendChecksStopTheSendInTheirOrder() throws Exception
	{
		ZalrafenDB adb = office.retrieve(1, 5, "07/15/2025");
		// These flags turn on the settlement and start/end checks, and rl_PromptAtRouteEnd makes
		// the route list optional at route end.
		adb.execSQL("UPDATE raroute SET rt_RequireInvoiceSettlement=1, rt_StartEndPrompt=1");
		// Setting message 2's response to C is what makes the first check stop the send.
		adb.execSQL("UPDATE amRouteMessaging SET rm_response='C' WHERE rm_count=2");
		adb.execSQL("UPDATE MobileRouteLists SET rl_PromptAtRouteEnd=1");
		SendRetrieve screen = openFromConnect();

		screen.findViewById(R.id.cmdSend).performClick();
		assertEquals("Please confirm all messages before sending data", message());
		// Response O together with rm_viewed clears the message check.
		adb.execSQL("UPDATE amRouteMessaging SET rm_response='O', rm_viewed=1 WHERE rm_count=2");

		screen.findViewById(R.id.cmdSend).performClick();
		assertEquals("All invoices must be settled before sending data.", message());
		// Settling every invoice clears the settlement check. Giving invoice 100002 a start time
		// with no stop time leaves its delivery open.
		adb.execSQL("UPDATE rainvhhd SET hh_status=1");
		adb.execSQL("UPDATE rainvhhd SET hh_starttime='2025-07-15 08:00:00' WHERE hh_invoice='100002'");

		screen.findViewById(R.id.cmdSend).performClick();
		assertEquals("There are optional route lists that can be completed before ending the route. Do you wish to view the route lists now?", message());
		// Yes opens RouteLists and ends this send attempt, so Send is pressed again below.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(RouteLists.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		screen.findViewById(R.id.cmdSend).performClick();
		// No is stored as IgnoreOptRouteEndList=1 in DayInfo, which lets this attempt go straight
		// on to the open-delivery check.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("1", adb.getString("SELECT IgnoreOptRouteEndList FROM DayInfo"));
		assertEquals("The previous delivery for Invoice 100002 has not yet ended.\n\nWould you like to end the previous delivery?", message());
		answer(DialogInterface.BUTTON_POSITIVE);
		// Yes ends the open delivery: its stop time no longer has the placeholder 1900 prefix.
		assertFalse(adb.getString("SELECT hh_stoptime FROM rainvhhd WHERE hh_invoice='100002'").startsWith("1900"));
		assertEquals("The route must be ended before continuing. Do you wish to end the route now?", message());
		// Declining to end the route stops the send.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("", adb.getString("SELECT IFNULL(EndedTime, '') FROM route"));
		// Declining leaves EndedTime empty and starts no activity, so nothing was sent.
		assertEquals(null, shadowOf(screen).getNextStartedActivity());
	}

	/** The send ends a started stop that has no time stamp yet (1900-01-01) at the time of the send. */
	@Test
	public void theSendEndsAStartedStopAtTheTimeOfTheSend() throws Exception
	{
		ZalrafenDB adb = office.retrieve(1, 5, "07/15/2025");
		// With the start/end requirement off and every invoice settled, only the send confirmation
		// remains, and one Yes starts the send.
		adb.execSQL("UPDATE raroute SET rt_RequireRouteStartEnd=0");
		adb.execSQL("UPDATE rainvhhd SET hh_status=1");
		// A start time with no stop time makes invoice 100002 a started stop that the send must
		// close.
		adb.execSQL("UPDATE rainvhhd SET hh_starttime='2025-07-15 08:00:00' WHERE hh_invoice='100002'");
		SendRetrieve screen = openFromConnect();

		screen.findViewById(R.id.cmdSend).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		OfficeFixture.runUntil(() -> "Send Complete".equals(message()));
		// The send gave the stop a real stop time in place of the placeholder.
		assertFalse(adb.getString("SELECT hh_stoptime FROM rainvhhd WHERE hh_invoice='100002'").startsWith("1900"));
	}

	@Test
	public void aSendTheOfficeRefusesLeavesTheDayUnsent() throws Exception
	{
		ZalrafenDB adb = office.retrieve(1, 5, "07/15/2025");
		adb.execSQL("UPDATE raroute SET rt_RequireRouteStartEnd=0");
		adb.execSQL("UPDATE rainvhhd SET hh_status=1");
		SendRetrieve screen = openFromConnect();
		// The office drops the device's key after the connect check.
		try (Connection c = office.office())
		{
			// The key is changed after openFromConnect has passed the registration check, so only
			// the send itself meets the refusal.
			c.createStatement().executeUpdate("UPDATE device SET api_key='another'");
		}

		screen.findViewById(R.id.cmdSend).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		// The error dialog is polled for by its prefix because the send runs off the main thread.
		OfficeFixture.runUntil(() -> message() != null && message().startsWith("Error sending"));
		assertEquals("Error sending: This device is not registered with the office.", message());
		// DataSent stays 0, so the day can be sent again.
		assertEquals("0", adb.getString("SELECT DataSent FROM DayInfo"));
	}
}
