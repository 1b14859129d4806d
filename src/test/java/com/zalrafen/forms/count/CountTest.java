/*
 * Tests the Count screen on route 5, using RFID trigger pulls from a paired RfidReader and numbers
 * typed into the garment field. Each test starts from a freshly retrieved route with Bluetooth
 * permissions granted and the Count preferences cleared, so the session and day counters begin at
 * zero. Results are checked three ways: the screen's labels, the garmis rows the count writes, and
 * the counters persisted in the Count preferences. until idles the main looper in a loop because
 * reader events and lookups post work back to it.
 */
package com.zalrafen.forms.count;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrafen.OfficeFixture;
import com.zalrafen.R;
import com.zalrafen.classes.ZalrafenMenuItem;
import com.zalrafen.operations.Helper;
import com.zalrafen.database.ZalrafenDB;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.reader.RfidReader;

/** The Count tile's screen on the sample route (count types Active, Lost, Mending; unknown pieces kept), with the reader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CountTest
{
	@Rule
	public OfficeFixture office = new OfficeFixture();
	private ZalrafenDB adb;

	@Before
	public void route() throws Exception
	{
		// Every test needs a fresh copy of the route in the app database.
		adb = office.retrieve(1, 5, "07/15/2025");
		// Without these grants, the screen cannot reach the paired reader.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		// Clearing the Count preferences drops counters and the service code a previous test may
		// have saved.
		RuntimeEnvironment.getApplication().getSharedPreferences("Count", 0).edit().clear().commit();
	}

	static void until(BooleanSupplier done)
	{
		// Checks the condition first, so a condition that is already true returns at once.
		// Otherwise it idles the main looper and sleeps 20 ms per round, and fails with "timed
		// out" after 10 seconds.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); )
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				// Wrapping the interruption lets callers use this without a throws clause.
				throw new RuntimeException(e);
			}
		}
	}

	static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private Count count()
	{
		// Every test opens the screen with customer id 0 and Inventory off.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Count.class).putExtra("cuid", 0).putExtra("Inventory", false);
		return Robolectric.buildActivity(Count.class, i).setup().get();
	}

	@Test
	public void aTriggerPullCountsTheTagsTheReaderReads()
	{
		// the reader picked in Settings for the count station, with auto-connect
		RfidReader reader = RfidReader.pair("E28011700000021A,E28011700000021D,E2801170000002FF");
		// DeviceAddress and AutoConnect make the screen connect to the paired reader when it
		// opens.
		RuntimeEnvironment.getApplication().getSharedPreferences("RFIDReaderSettings", Context.MODE_PRIVATE).edit()
				.putString("DeviceAddress", RfidReader.ADDRESS).putBoolean("AutoConnect", true).commit();
		Count count = count();
		((Spinner) count.findViewById(R.id.cboCountType)).setSelection(1);
		// The test treats the NOF view becoming visible as the point where a trigger pull will be
		// counted.
		until(() -> count.findViewById(R.id.viewNOF).getVisibility() == View.VISIBLE);

		reader.pullTrigger();
		// Each of the three tags lands in one counter, so NOF, VS and SC each read 1. The
		// invalid-scan message is shown because two of the tags were rejected.
		until(() -> text(count, R.id.lblSesNOF).equals("1"));
		assertEquals("1", text(count, R.id.lblSesVS));
		assertEquals("1", text(count, R.id.lblSesSC));
		assertEquals("Invalid Garment(s) Scanned, See List", text(count, R.id.lblMessage));
		Bundle shirt = adb.getRecord("SELECT is_proc_st, is_scanned FROM garmis WHERE is_rfid='E28011700000021A'");
		assertEquals("A", shirt.getString("is_proc_st"));
		assertEquals("1", shirt.getString("is_scanned"));
		assertEquals("Pull garment for service", adb.getRecord("SELECT InvalidScan FROM garmis WHERE is_rfid='E28011700000021D'").getString("InvalidScan"));
		assertEquals("Not on file", adb.getRecord("SELECT InvalidScan FROM garmis WHERE is_rfid='E2801170000002FF'").getString("InvalidScan"));
		// The session counter is also persisted to the Count preferences, not only shown on
		// screen.
		assertEquals(1, count.getSharedPreferences("Count", 0).getInt("lnSesVS", 0));
	}

	private static void typeAndEnter(Count count, String number)
	{
		EditText txtGID = count.findViewById(R.id.txtGID);
		txtGID.setText(number);
		// The Enter key-down is what submits the typed number. Idling runs the work it posts, so
		// the labels are current when read.
		txtGID.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void typedNumbersAreCountedWithTheirSoundsAndResetSessionKeepsTheDay() throws Exception
	{
		// the sounds Retrieve copies from the office to the SD card; the player records what it is given
		List<DataSource> played = new ArrayList<>();
		// The provider records every DataSource the player is given and returns an empty
		// MediaInfo, so preparing the player succeeds.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> { played.add(ds); return new ShadowMediaPlayer.MediaInfo(); });
		// Empty files for sound codes 0 to 3 exist only so each sound has a file path for the
		// player to open.
		for (int code = 0; code < 4; code++)
			new File(Helper.getSDCardPath(), Helper.getSoundFilename(code)).createNewFile();
		Count count = count();
		((Spinner) count.findViewById(R.id.cboCountType)).setSelection(1);

		// The same number typed twice counts once, and the second entry is a duplicate. A third
		// number is a garment due for service.
		typeAndEnter(count, "0000000000001001");
		assertEquals("Piece Scanned", text(count, R.id.lblMessage));
		typeAndEnter(count, "0000000000001001");
		assertEquals("Duplicate Scan", text(count, R.id.lblMessage));
		typeAndEnter(count, "0000000000001004");
		assertEquals("Pull Garment For Service", text(count, R.id.lblMessage));
		assertEquals("1", text(count, R.id.lblSesVS));
		assertEquals("1", text(count, R.id.lblSesDup));
		assertEquals("1", text(count, R.id.lblSesSC));
		// Three scans play two sounds, codes 3 then 0. The list comparison pins both how many
		// sounds played and their order.
		assertEquals(Arrays.asList(sound(count, 3), sound(count, 0)), played);

		// Reset Session zeroes the session counters but keeps the day counter, which still shows
		// the one valid scan.
		count.onMenuItemSelected(new ZalrafenMenuItem("Reset Session"));
		assertEquals("0", text(count, R.id.lblSesVS));
		assertEquals("1", text(count, R.id.lblDayVS));
		// Reading with default -1 and getting 0 proves the reset wrote the duplicate counter back
		// rather than removing it.
		assertEquals(0, count.getSharedPreferences("Count", 0).getInt("lnSesDup", -1));
	}

	private static DataSource sound(Context c, int code)
	{
		// The path is built exactly as the files were created, so the result compares equal to
		// what the player recorded.
		return DataSource.toDataSource(c, Uri.fromFile(new File(Helper.getSDCardPath(), Helper.getSoundFilename(code))));
	}

	@Test
	public void aMendingCountTakesItsServiceCodeFromCountService()
	{
		Count count = count();
		((Spinner) count.findViewById(R.id.cboCountType)).setSelection(3);
		// In the Mending count type a valid scan does not finish at once; it opens CountService
		// for result to pick a service code.
		typeAndEnter(count, "0000000000001001");
		ShadowActivity.IntentForResult request = shadowOf(count).getNextStartedActivityForResult();
		assertEquals(CountService.class.getName(), request.intent.getComponent().getClassName());

		CountService service = Robolectric.buildActivity(CountService.class, request.intent).setup().get();
		((Spinner) service.findViewById(R.id.cboServiceCodeCOUNT)).setSelection(1);
		((EditText) service.findViewById(R.id.txtInitialsCOUNT)).setText("JD");
		// Save writes the garment row itself before the screen finishes, which is why garmis is
		// checked before the result goes back.
		service.onMenuItemSelected(new ZalrafenMenuItem("Save"));
		assertTrue(service.isFinishing());
		Bundle shirt = adb.getRecord("SELECT is_proc_st, is_srv_cod, is_srv_rep FROM garmis WHERE is_garment='0000000000001001'");
		assertEquals("M", shirt.getString("is_proc_st"));
		assertEquals("RP", shirt.getString("is_srv_cod"));
		assertEquals("JD", shirt.getString("is_srv_rep"));

		// The result is handed to Count by hand. Only then does Count finish the scan and remember
		// RP as its last service code.
		shadowOf(count).receiveResult(request.intent, shadowOf(service).getResultCode(), shadowOf(service).getResultIntent());
		assertEquals("Piece Scanned", text(count, R.id.lblMessage));
		assertEquals("1", text(count, R.id.lblSesSC));
		assertEquals("RP", count.getSharedPreferences("Count", 0).getString("lsServCode", ""));
	}

	@Test
	public void anInvalidScanIsLocatedWithTheFinder()
	{
		// one tag the count left as not on file, and a known shirt beside it
		RfidReader reader = RfidReader.pair("E2801170000002FF@-52,E28011700000021A@-46");
		// The row marks the tag as not on file, which is what InvalidScans lists.
		adb.execSQL("INSERT INTO garmis(is_rfid, is_garment, is_cuid, InvalidScan, ScanTime) VALUES('E2801170000002FF', '--', 0, 'Not on file', '2025-07-15 08:00:00')");
		RuntimeEnvironment.getApplication().getSharedPreferences("RFIDReaderSettings", Context.MODE_PRIVATE).edit()
				.putString("DeviceAddress", RfidReader.ADDRESS).putBoolean("AutoConnect", true).commit();
		Count count = count();
		until(() -> count.findViewById(R.id.viewNOF).getVisibility() == View.VISIBLE);
		count.findViewById(R.id.viewNOF).performClick();
		Intent next = shadowOf(count).getNextStartedActivityForResult().intent;
		InvalidScans list = Robolectric.buildActivity(InvalidScans.class, next).setup().get();
		ListView garments = list.findViewById(R.id.GarmentList);
		// Only the one invalid scan is listed, so the known shirt's tag is absent.
		assertEquals(1, garments.getAdapter().getCount());
		garments.performItemClick(null, 0, 0);

		// Tapping the list row starts RFIDFinder for that tag.
		RFIDFinder finder = Robolectric.buildActivity(RFIDFinder.class, shadowOf(list).getNextStartedActivity()).setup().get();
		assertEquals("Find garment: E2801170000002FF", text(finder, R.id.rfidScanTitle));
		reader.pullTrigger();
		// the mask the finder sets leaves only its garment's tag: -52 on the scale -75..-45
		until(() -> text(finder, R.id.rfidValue).equals("77%"));
		reader.releaseTrigger();
		// Releasing the trigger sets the prompt back.
		until(() -> text(finder, R.id.rfidValue).equals("Pull Trigger to Search"));
	}
}
