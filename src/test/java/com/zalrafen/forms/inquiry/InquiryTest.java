/*
 * Tests the Inquiry screen and the screens it opens on route 5: a garment found by reader scan or
 * by typed number, the wearer's garment list in GIS, and a bundle lookup. Each test starts from a
 * fresh retrieve, and the Bluetooth grants let the reader connect. The helpers read labels, submit
 * a typed number with an Enter key-down, and poll the main looper, because reader events post
 * their updates back to it. A number the route does not know must raise an error dialog and leave
 * the customer label empty.
 */
package com.zalrafen.forms.inquiry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrafen.OfficeFixture;
import com.zalrafen.R;
import com.zalrafen.classes.ZalrafenMenuItem;
import com.zalrafen.database.ZalrafenDB;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.reader.RfidReader;

/** The Inquiry tile on the sample route: a garment by reader scan or typed number, its wearer's GIS list, a bundle. */
@RunWith(RobolectricTestRunner.class)
public class InquiryTest
{
	@Rule
	public OfficeFixture office = new OfficeFixture();
	private ZalrafenDB adb;

	@Before
	public void route() throws Exception
	{
		// Each test works on a freshly retrieved copy of the route.
		adb = office.retrieve(1, 5, "07/15/2025");
		// Without these grants, the screen cannot reach the paired reader.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
	}

	private static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void typeAndEnter(Activity a, String number)
	{
		EditText txtGID = a.findViewById(R.id.txtGID);
		txtGID.setText(number);
		txtGID.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Checks first, then idles and sleeps 20 ms per round. It fails with "timed out" after 10
	 * seconds.
	 */
	private static void until(java.util.function.BooleanSupplier done) throws InterruptedException
	{
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20))
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void aScannedGarmentIsShownAndGisListsItsWearersGarments() throws Exception
	{
		RfidReader reader = RfidReader.pair("E28011700000021A");
		// Inquiry reads its own preference store, separate from the one the Count screen uses.
		RuntimeEnvironment.getApplication().getSharedPreferences("InquiryRFIDReaderSettings", Context.MODE_PRIVATE).edit()
				.putString("DeviceAddress", RfidReader.ADDRESS).putBoolean("AutoConnect", true).commit();
		Inquiry inquiry = Robolectric.buildActivity(Inquiry.class).setup().get();
		// Waiting for the connected toast ensures the trigger pull goes to a connected reader.
		until(() -> "Reader connected!".equals(ShadowToast.getTextOfLatestToast()));
		reader.pullTrigger();
		until(() -> text(inquiry, R.id.lblCustomer2).equals("Acme Diner"));
		// The scanned tag is written into the garment field as if it had been typed.
		assertEquals("E28011700000021A", text(inquiry, R.id.txtGID));
		assertEquals("Empl E001", text(inquiry, R.id.lblDetail1));
		// The SKU line keeps its trailing space, so the comparison includes it.
		assertEquals("SKU SHIRT01  L ", text(inquiry, R.id.lblDetail2));
		assertTrue(text(inquiry, R.id.lblStatus1).startsWith("Active - "));

		// The GIS menu item opens the list of garments for the scanned garment's wearer.
		inquiry.onMenuItemSelected(new ZalrafenMenuItem("GIS", 1));
		Intent next = shadowOf(inquiry).getNextStartedActivity();
		GIS gis = Robolectric.buildActivity(GIS.class, next).setup().get();
		// The label count and the adapter's row count must agree.
		assertEquals("4", text(gis, R.id.txtCount));
		assertEquals(4, ((ListView) gis.findViewById(R.id.lvGISLines)).getAdapter().getCount());

		// a typed number the route does not know
		typeAndEnter(inquiry, "0000000000009999");
		// The refusal comes as a dialog whose message view holds the text.
		assertEquals("Invalid Garment ID", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		assertEquals("", text(inquiry, R.id.lblCustomer2));
	}

	@Test
	public void gisSortsTheWearersGarmentsByLockerNumber()
	{
		// Wearer W1 of customer 2001 gets two garments, APRON in locker 22 and BIB in locker 11,
		// inserted APRON first.
		adb.execSQL("INSERT INTO garmis(is_cuid, is_empl, is_skugrup, is_garment, is_proc_st, is_stat_dt, em_locker) VALUES"
				+ "(2001, 'W1', 'APRON', '0000000000005001', 'A', '2025-07-10', '22'), (2001, 'W1', 'BIB', '0000000000005002', 'A', '2025-07-10', '11')");
		// Here cuid is passed as a string.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), GIS.class).putExtra("empl", "W1").putExtra("cuid", "2001");
		GIS gis = Robolectric.buildActivity(GIS.class, i).setup().get();
		ListView lv = gis.findViewById(R.id.lvGISLines);
		// Before any sort, APRON comes first, and the employee heading is shown.
		assertEquals("APRON", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.tvsku)).getText().toString());
		assertEquals(View.VISIBLE, gis.findViewById(R.id.lblEmpl).getVisibility());

		// The menu key is pressed before the item is chosen, as on a device.
		gis.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		gis.onMenuItemSelected(new ZalrafenMenuItem("Sort By Locker Number", 0));
		View first = lv.getAdapter().getView(0, null, lv);
		// Sorting by locker puts locker 11 ahead of 22, so BIB moves to the top. The locker
		// heading replaces the employee heading.
		assertEquals("BIB", ((TextView) first.findViewById(R.id.tvsku)).getText().toString());
		assertEquals("11", ((TextView) first.findViewById(R.id.tvlocker)).getText().toString());
		assertEquals(View.VISIBLE, gis.findViewById(R.id.lblLocker).getVisibility());
		assertEquals(View.GONE, gis.findViewById(R.id.lblEmpl).getVisibility());
	}

	@Test
	public void aBundleIsShownWithItsCustomerAndAnUnknownOneIsRefused()
	{
		Inquiry inquiry = Robolectric.buildActivity(Inquiry.class).setup().get();
		// Bundle Inquiry starts its own screen, which is built from the started intent.
		inquiry.onMenuItemSelected(new ZalrafenMenuItem("Bundle Inquiry", 0));
		BundleInquiry bundle = Robolectric.buildActivity(BundleInquiry.class, shadowOf(inquiry).getNextStartedActivity()).setup().get();
		// A bundle the route knows fills the customer, SKU, piece count and status.
		typeAndEnter(bundle, "BNDL0001");
		assertEquals("Acme Diner", text(bundle, R.id.lblCustomer2));
		assertEquals("SKU TOWEL01  BATH ", text(bundle, R.id.lblDetail2));
		assertEquals("Number of Pieces: 10", text(bundle, R.id.lblDetail3));
		assertTrue(text(bundle, R.id.lblStatus1).startsWith("ASSIGNED TO CUSTOMER - "));

		// An unknown bundle id is refused, and the earlier bundle's customer is cleared.
		typeAndEnter(bundle, "BNDL9999");
		assertEquals("Invalid Bundle ID", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		assertEquals("", text(bundle, R.id.lblCustomer2));
	}
}
