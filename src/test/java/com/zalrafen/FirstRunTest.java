/*
 * Drives the app's first-run paths end to end under Robolectric, against an office server that
 * OfficeFixture starts for each test, with Screens playing the launcher and running the services
 * the app starts. Tests that call freshInstall go through registration; those that begin with
 * retrieve already have the device registered and a route's day loaded into the app's database.
 * Each check reads the screen or dialog shown, then the state left in the "Reg" preferences or the
 * office's SQLite database.
 */
package com.zalrafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.EditText;
import android.widget.Spinner;

import com.zalrafen.database.ZalrafenDB;
import com.zalrafen.forms.connect.Connect;
import com.zalrafen.forms.connect.Register;
import com.zalrafen.forms.connect.Register2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.sql.Connection;
import java.sql.ResultSet;

/** The first run from Main: registering the device, logging in, the location gate, the SD-card prompt. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest
{
	/**
	 * Before each test the rule starts the office server; after it, the rule stops the server and
	 * deletes the app's database, so no test sees another's route.
	 */
	@Rule
	public OfficeFixture office = new OfficeFixture();
	/**
	 * JUnit makes a new instance per test, so each test starts with an empty screen stack.
	 */
	private final Screens screens = new Screens();

	private Intent main()
	{
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(Screens.app(), Main.class);
		// The URL extra points Main at the in-process office; the first test checks that Register
		// shows it in txtServerURL.
		return intent.putExtra("URL", office.url());
	}

	private static SharedPreferences reg()
	{
		// Reads default to "", so a key that registration never wrote compares equal to "".
		return Screens.app().getSharedPreferences("Reg", Context.MODE_PRIVATE);
	}

	@Test
	public void aFreshInstallRegistersThroughRegisterAndRegister2AndOpensConnect() throws Exception
	{
		Screens.freshInstall();
		assertTrue(screens.start(main()) instanceof Register);
		assertEquals(office.url(), ((EditText) screens.top().findViewById(R.id.txtServerURL)).getText().toString());
		screens.type(R.id.txtDeviceName, "HH1");
		screens.type(R.id.txtPassword, "1234");
		screens.click(R.id.cmdContinue);
		assertTrue(screens.top() instanceof Register2);
		assertEquals("5", ((Spinner) screens.top().findViewById(R.id.cboRoute)).getSelectedItem());
		screens.click(R.id.cmdRegister);
		assertEquals("Registration Complete!", Screens.dialog());
		screens.answer("Ok");

		assertTrue(screens.top() instanceof Connect);
		assertEquals("1", reg().getString("Branch", ""));
		assertEquals("5", reg().getString("Route", ""));
		// The query finds a row only if the registration reached the office under the DeviceID the
		// app saved, and its api key must equal the one kept in the preferences.
		try (Connection c = office.office(); ResultSet rs = c.createStatement().executeQuery(
				"SELECT d.name, d.api_key, r.branch, r.route FROM device d JOIN device_route r USING(device_id) WHERE d.device_id='" + reg().getString("DeviceID", "") + "'"))
		{
			assertTrue(rs.next());
			assertEquals("HH1", rs.getString(1));
			assertEquals(rs.getString(2), reg().getString("ApiKey", ""));
			assertEquals(5, rs.getInt(4));
		}
	}

	@Test
	public void registerRefusesAnEmptyFieldAndAWrongPassword() throws Exception
	{
		Screens.freshInstall();
		screens.start(main());
		screens.type(R.id.txtPassword, "1234");
		screens.click(R.id.cmdContinue);
		assertEquals("Device name is required", Screens.dialog());
		screens.answer("OK");

		screens.type(R.id.txtDeviceName, "HH1");
		screens.type(R.id.txtPassword, "999");
		screens.click(R.id.cmdContinue);
		assertEquals("Invalid password", Screens.dialog());
		assertTrue(screens.top() instanceof Register);
		// An empty Branch shows the refusals stopped registration before any preference was
		// written.
		assertEquals("", reg().getString("Branch", ""));
	}

	@Test
	public void aSecondRouteIsRegisteredBesideTheFirstWhenThePlantAllows() throws Exception
	{
		// retrieve has already registered dev-1 for branch 1 route 5, so this adds a route beside
		// an existing one.
		ZalrafenDB adb = office.retrieve(1, 5, "07/15/2025"); // branch 1 has routes 5, 6 and 7
		adb.execSQL("UPDATE amPlant SET mp_HandheldMultipleRouteRegistrations=1");
		screens.start(new Intent(Screens.app(), Connect.class));
		screens.click(R.id.cmdRegister);
		screens.type(R.id.txtPassword, "1234");
		screens.click(R.id.cmdContinue);
		// Existing registrations are listed as branch-route; only 1-5 exists so far.
		assertEquals("1-5", ((android.widget.TextView) screens.top().findViewById(R.id.lblRegistrationsList)).getText().toString());
		((Spinner) screens.top().findViewById(R.id.cboRoute)).setSelection(2);
		screens.click(R.id.cmdRegister);
		screens.answer("Ok");

		// The first registration stays the main route; the new one, index 2 of routes 5, 6 and 7,
		// is kept apart as "1-7".
		assertEquals("5", reg().getString("Route", ""));
		assertEquals("1-7", reg().getString("AdditionalRegistrations", ""));
		// Two rows: one from retrieve's registration and one from Register2.
		try (Connection c = office.office(); ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM device_route WHERE device_id='dev-1'"))
		{
			assertEquals(2, rs.getInt(1));
		}
	}

	@Test
	public void aRouteUserLogsInWithHisPasswordOnlyAndReachesHome() throws Exception
	{
		office.retrieve(1, 5, "07/15/2025");
		assertTrue(screens.start(main()) instanceof Login);
		screens.type(R.id.txtPass, "999");
		screens.click(R.id.cmdLogin);
		assertEquals("Invalid password", Screens.dialog());
		assertTrue(screens.top() instanceof Login);
		screens.answer("OK");

		screens.type(R.id.txtPass, "1234");
		screens.click(R.id.cmdLogin);
		assertTrue(screens.top() instanceof Home);
		assertTrue(screens.top().getIntent().getBooleanExtra("AllowConnect", false));
	}

	@Test
	public void aRouteWithoutUsersGoesToHomeWithoutLogin() throws Exception
	{
		// With no route users, Main skips Login.
		office.retrieve(1, 5, "07/15/2025").execSQL("DELETE FROM amRouteUsers");
		assertTrue(screens.start(main()) instanceof Home);
	}

	@Test
	public void collectingCoordinatesNeedsTheLocationPermissionsElseTheAppEnds() throws Exception
	{
		ZalrafenDB adb = office.retrieve(1, 5, "07/15/2025");
		adb.execSQL("DELETE FROM amRouteUsers");
		adb.execSQL("UPDATE raroute SET rt_CollectCustCoord=1");
		screens.start(main());
		assertTrue(screens.top() instanceof EnforceAppRequirements);
		// Denying the permission request the app sent, then answering Exit, ends every screen, so
		// neither a dialog nor a screen is left.
		screens.permit(false);
		screens.answer("Exit");
		assertNull(Screens.dialog());
		assertNull(screens.top());

		// With both permissions already granted, the second start passes the gate without asking.
		shadowOf(Screens.app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
		assertTrue(screens.start(main()) instanceof Home);
	}

	@Test
	public void withTheRouteDatabaseOnAMissingSDCardMainOffersConnect() throws Exception
	{
		office.retrieve(1, 5, "07/15/2025");
		// The card is mounted while the database location is moved onto it, then removed and the
		// database closed, so Main starts with the route's database out of reach.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ZalrafenDB adb = OfficeFixture.adb();
		adb.setDatabaseLocation("/mnt/sdcard/Zalrafen");
		try
		{
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
			adb.close();
			screens.start(main());
			assertTrue(Screens.dialog().startsWith("Please make sure the SD Card is inserted"));
			screens.answer("Yes");
			assertTrue(screens.top() instanceof Connect);
		}
		finally
		{
			// Runs even when an assertion fails, so the database location is always put back after
			// this test.
			adb.setDatabaseLocation("");
		}
	}
}
