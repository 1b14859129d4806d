/*
 * Tests the Connect, SendRetrieve and Retrieve flow, app updates, and the database export, import
 * and email items of Connect's menu. All of it is driven through the Screens helper against the
 * office that OfficeFixture runs. Before each test the app is freshly installed and external
 * storage is mounted, so SD-card paths exist. A test adjusts the office with office(sql),
 * registers the device or retrieves a route, and then goes through connect(). The app's
 * registration lives in the "Reg" preferences that reg() reads and edits. InstallerSession from
 * AppLauncher is added as a shadow for the update tests.
 */
package com.zalrafen.forms.connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.widget.Spinner;

import com.zalrafen.Login;
import com.zalrafen.OfficeFixture;
import com.zalrafen.R;
import com.zalrafen.Screens;
import com.zalrafen.database.ZalrafenDB;
import com.zalrafen.dev.AppLauncher;
import com.zalrafen.operations.Helper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;

/** Connect to the office, retrieve the day's route, update the app, database maintenance from Connect's menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppLauncher.InstallerSession.class)
public class RetrieveTest
{
	@Rule
	public OfficeFixture office = new OfficeFixture();
	private final Screens screens = new Screens();

	@Before
	public void freshInstallWithSDCard()
	{
		Screens.freshInstall();
		// Without a mounted external directory, the SD-card export and sound-file paths would have
		// nowhere to write.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.addExternalDir("sdcard");
	}

	private static SharedPreferences reg()
	{
		return Screens.app().getSharedPreferences("Reg", Context.MODE_PRIVATE);
	}

	/**
	 * Runs one update statement against the office database and closes the connection.
	 */
	private void office(String sql) throws Exception
	{
		try (Connection c = office.office())
		{
			c.createStatement().executeUpdate(sql);
		}
	}

	/** Connect opened and its Connect button pressed: SendRetrieve on top. */
	private void connect() throws Exception
	{
		screens.start(new Intent(Screens.app(), Connect.class));
		screens.click(R.id.cmdConnect);
	}

	/** Retrieve's Retrieve button, confirmed, until the retrieve ends. */
	private void retrieve() throws Exception
	{
		screens.click(R.id.cmdRetrieve);
		// "Yes" confirms the retrieve prompt.
		screens.answer("Yes");
		// the completion dialog may come before the retrieve's last steps (on their own thread) end
		screens.until(() -> Screens.dialog() != null && !Screens.dialog().endsWith("...")
				&& (!Screens.dialog().equals("Retrieve Complete!") || OfficeFixture.adb().getInt("SELECT RetrieveFinished FROM DayInfo") == 1));
		// settle() runs whatever the retrieve left pending before the test continues.
		screens.settle();
	}

	@Test
	public void connectChecksConnectionAndRegistrationThenOffersSendAndRetrieve() throws Exception
	{
		office.register(1, 5);
		connect();
		assertTrue(screens.top() instanceof SendRetrieve);
		Intent in = screens.top().getIntent();
		assertTrue(in.getBooleanExtra("Registered", false));
		// Version and customer code come from the office's answer to the connection check.
		assertEquals("2025.7.0", in.getStringExtra("ris_androidVersion"));
		assertEquals(1000, in.getIntExtra("ris_cuscod", 0));
	}

	@Test
	public void aDeviceTheOfficeNoLongerKnowsMayNotRetrieveAndAnOfficeDownIsSaid() throws Exception
	{
		office.register(1, 5);
		// Removing every device_route row makes the office no longer know the device, so Retrieve
		// is refused.
		office("DELETE FROM device_route");
		connect();
		screens.click(R.id.cmdRetrieve);
		assertEquals("This device is no longer registered. Please re-register the device", Screens.dialog());

		// Port 1 on the local host has no office listening, so the connection check fails.
		reg().edit().putString("URL", "http://127.0.0.1:1/").commit();
		connect();
		assertEquals("Unable to connect to office", Screens.dialog());
	}

	@Test
	public void retrieveReplacesTheRouteDatabaseWithTheDayChosenAndRestartsAtMain() throws Exception
	{
		office.register(1, 5);
		connect();
		screens.click(R.id.cmdRetrieve);
		assertTrue(screens.top() instanceof Retrieve);
		Spinner dates = screens.top().findViewById(R.id.spDate);
		assertEquals(3, dates.getCount());
		// Index 1 of the three dates is the one the assertions below expect, 2025-07-16.
		dates.setSelection(1);
		retrieve();
		assertEquals("Retrieve Complete!", Screens.dialog());
		ZalrafenDB adb = OfficeFixture.adb();
		// GROUP_CONCAT(DISTINCT ...) returning a single date means every invoice on the device is
		// from the chosen day.
		assertEquals("2025-07-16", adb.getString("SELECT GROUP_CONCAT(DISTINCT hh_date) FROM rainvhhd"));
		assertEquals(1, adb.getInt("SELECT RetrieveFinished FROM DayInfo WHERE Date='2025-07-16'"));

		// "Ok" restarts the app at Login with only that one screen on the stack.
		screens.answer("Ok");
		assertTrue(screens.top() instanceof Login);
		assertEquals(1, screens.depth());
	}

	@Test
	public void unsentDataNeedsTheRetrievePasswordTheOfficeAsksFor() throws Exception
	{
		office("UPDATE amPlant SET mp_RequireRetrievePassword=1, mp_RetrievePassword='Dock7'");
		// The retrieved route leaves unsent data on the device, which triggers the password
		// requirement set on the plant.
		office.retrieve(1, 5, "07/15/2025");
		connect();
		screens.click(R.id.cmdRetrieve);
		assertTrue(screens.top() instanceof RetrievePassword);
		// "dock8" is refused while "dock7" passes below, though the office stores "Dock7"; case is
		// not compared.
		screens.type(R.id.txtRetrievePassword, "dock8");
		screens.click(R.id.cmdOk);
		assertEquals("Invalid password", Screens.dialog());
		screens.type(R.id.txtRetrievePassword, "dock7");
		screens.click(R.id.cmdOk);
		assertTrue(screens.top() instanceof Retrieve);
	}

	@Test
	public void aRouteCopyingSoundsGetsTheUpdatedSoundFilesOnTheSDCard() throws Exception
	{
		office("UPDATE raroute SET rt_CopySoundsToHandheld=1");
		// The service-code and duplicate-scan sounds carry a 2025-07-01 update date, and
		// not-on-file carries 1900-01-01. Only the first two files are expected on the SD card.
		office("UPDATE inmaster SET ma_servCodeUpdate='2025-07-01', ma_duplicateScanUpdate='2025-07-01', ma_notOnFileUpdate='1900-01-01'");
		office.register(1, 5);
		connect();
		screens.click(R.id.cmdRetrieve);
		retrieve();
		assertEquals("Retrieve Complete!", Screens.dialog());
		File sounds = new File(Helper.getSDCardPath());
		// A WAV file begins with the four bytes "RIFF".
		assertArrayEquals("RIFF".getBytes(), java.util.Arrays.copyOf(Files.readAllBytes(new File(sounds, "ServiceCode.wav").toPath()), 4));
		assertTrue(new File(sounds, "DuplicateScan.wav").exists());
		assertFalse(new File(sounds, "NotOnFile.wav").exists());
	}

	@Test
	public void aSecondRegisteredRouteIsRetrievedAndBecomesTheRegisteredOne() throws Exception
	{
		office.register(1, 5);
		office("INSERT INTO device_route(device_id, branch, route) VALUES('dev-1', 1, 6)");
		// The second route is registered both in the office and in the device's "Reg" preferences,
		// as "branch-route".
		reg().edit().putString("AdditionalRegistrations", "1-6").commit();
		connect();
		screens.click(R.id.cmdRetrieve);
		Spinner routes = screens.top().findViewById(R.id.spBranchRoute);
		assertEquals("1-5", routes.getItemAtPosition(0));
		routes.setSelection(1);
		// Selecting route 1-6 fills the date spinner with that route's day.
		assertEquals("07/16/2025", ((Spinner) screens.top().findViewById(R.id.spDate)).getSelectedItem());
		retrieve();
		assertEquals("Retrieve Complete!", Screens.dialog());
		// After the retrieve, the chosen route becomes the registered Route and 1-5 moves into
		// AdditionalRegistrations.
		assertEquals("6", reg().getString("Route", ""));
		assertEquals("1-5", reg().getString("AdditionalRegistrations", ""));
		assertEquals(6, OfficeFixture.adb().getInt("SELECT Route FROM DayInfo"));
	}

	@Test
	public void aNewerVersionInTheOfficeIsDownloadedAndInstalledBeforeRetrieving() throws Exception
	{
		// 2025.8.0 is newer than the 2025.7.0 the device reports.
		office("INSERT OR REPLACE INTO setting(key, value) VALUES('android_version', '2025.8.0')");
		// Places a four-byte file starting with the zip signature next to the office database,
		// where the office serves the device package from.
		Files.write(new File(office.server.getOfficeDatabase().getParentFile(), "ZalrafenMobile.apk").toPath(), new byte[] { 'P', 'K', 3, 4 });
		office.register(1, 5);
		connect();
		screens.click(R.id.cmdRetrieve);
		assertTrue(Screens.dialog().startsWith("A new device version is available."));
		Context sendRetrieve = screens.top();
		screens.answer("Yes");

		// The download ends in one package-installer session. The downloaded file is not left in
		// the files directory, and SendRetrieve is no longer on top.
		assertEquals(1, sendRetrieve.getPackageManager().getPackageInstaller().getAllSessions().size());
		assertFalse(new File(Screens.app().getFilesDir(), "ZalrafenMobile.apk").exists());
		assertFalse(screens.top() instanceof SendRetrieve);
	}

	@Test
	public void withoutAnUpdateInTheOfficeTheDownloadErrorIsShown() throws Exception
	{
		office.register(1, 5);
		connect();
		screens.click(R.id.cmdUpdate);
		screens.answer("Yes");
		// With no package in the office, the download fails with a FileNotFoundException, and no
		// installer session is opened.
		assertTrue(Screens.dialog(), Screens.dialog().startsWith("Error downloading device version - java.io.FileNotFoundException"));
		assertTrue(Screens.app().getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
	}

	@Test
	public void theDatabaseIsExportedToTheSDCardImportedBackAndEmailed() throws Exception
	{
		ZalrafenDB adb = office.retrieve(1, 5, "07/15/2025");
		screens.start(new Intent(Screens.app(), Connect.class));
		screens.menu("Export Database to SD Card");
		// permit(true) grants the storage permission the export asks for.
		screens.permit(true);
		assertEquals("Database file exported successfully", Screens.dialog());
		File exported = new File(Helper.getSDCardPath(), "Zalrafen.db");
		assertTrue(exported.length() > 0);

		// Deleting the invoices before the import shows that the imported file restores both rows.
		adb.execSQL("DELETE FROM rainvhhd");
		screens.menu("Import Database from SD Card");
		screens.answer("Yes");
		assertEquals("Database file imported successfully", Screens.dialog());
		assertEquals(2, adb.getInt("SELECT COUNT(*) FROM rainvhhd"));

		screens.menu("Email Database");
		// The last system intent wraps the send intent in EXTRA_INTENT; it attaches the exported
		// file.
		Intent mail = screens.system.get(screens.system.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(Uri.fromFile(exported), mail.getParcelableExtra(Intent.EXTRA_STREAM));
		// The subject carries the branch and route as 1/5.
		assertEquals("Android Database - Branch/Route: 1/5", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
