/*
 * Tests the Bulk Assignment screen with a stub RFID reader on the route retrieved for 07/15.
 * route() loads the route into the device database, grants the Bluetooth permissions and stores
 * the stub reader's address with auto-connect in the screen's settings. Each test pairs a reader
 * with a comma-separated list of tags before bulkAssignment() opens the screen. bulkAssignment()
 * goes through the customer search, waits for the reader connection and turns the reader toggle
 * on. After the trigger is pulled, until() idles the main looper until the item list shows the
 * scans, and the test then checks the device database's RouteLoad rows.
 */
package com.zalrafen.forms.bulkassignment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrafen.OfficeFixture;
import com.zalrafen.R;
import com.zalrafen.classes.ZalrafenMenuItem;
import com.zalrafen.database.ZalrafenDB;
import com.zalrafen.forms.count.RFIDFinder;
import com.zalrafen.global.CustomerSearch.CustomerSearch;
import com.zalrafen.global.CustomerSearch.CustomerSearchOptions;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubs.reader.RfidReader;

/** Bulk Assignment on the sample route: Acme Diner needs two chipped bath towels, both loaded to the route. */
@RunWith(RobolectricTestRunner.class)
public class BulkAssignmentTest
{
	@Rule
	public OfficeFixture office = new OfficeFixture();
	/**
	 * The device database returned by the retrieve; the tests read RouteLoad from it to see what
	 * Accept and Clear wrote.
	 */
	private ZalrafenDB adb;

	@Before
	public void route() throws Exception
	{
		// Branch 1, route 5, delivery date 07/15/2025.
		adb = office.retrieve(1, 5, "07/15/2025");
		// Granting both permissions up front lets the screen scan and connect without a permission
		// prompt.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		// commit() writes synchronously, so the address and auto-connect flag are stored before
		// the screen is built and reads them.
		RuntimeEnvironment.getApplication().getSharedPreferences("BulkAssignmentRFIDReaderSettings", Context.MODE_PRIVATE).edit()
				.putString("DeviceAddress", RfidReader.ADDRESS).putBoolean("AutoConnect", true).commit();
	}

	/**
	 * Polls every 20 ms for up to 10000 ms, idling the main looper each round so that work posted
	 * from other threads runs. The condition is checked first, so a condition that is already true
	 * returns without idling. Past the deadline the assertion fails with "timed out".
	 */
	private static void until(java.util.function.BooleanSupplier done) throws InterruptedException
	{
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20))
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The customer search Home opens (chipped items only), its one customer picked, and the screen Home opens with the result. */
	private BulkAssignment bulkAssignment() throws Exception
	{
		CustomerSearchOptions options = new CustomerSearchOptions();
		// Limits the search to customers with chipped items; the sample route has exactly one,
		// which is asserted below.
		options.ChippedItemsOnly = true;
		CustomerSearch search = Robolectric.buildActivity(CustomerSearch.class,
				new Intent(RuntimeEnvironment.getApplication(), CustomerSearch.class).putExtra("Options", options)).setup().get();
		ListView customers = search.findViewById(R.id.lvCustomers);
		assertEquals(1, customers.getAdapter().getCount());
		customers.performItemClick(null, 0, 0);
		// The search returns its options in the result intent with Cuid and Duid filled in by the
		// pick. They are passed on as the CuID and DuID extras, as Home would pass them.
		CustomerSearchOptions picked = (CustomerSearchOptions) shadowOf(search).getResultIntent().getSerializableExtra("Options");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), BulkAssignment.class).putExtra("CuID", picked.Cuid).putExtra("DuID", picked.Duid);
		BulkAssignment screen = Robolectric.buildActivity(BulkAssignment.class, i).setup().get();
		// The toggle is switched on only after the status text reports the reader connected.
		until(() -> ((TextView) screen.findViewById(R.id.ba_tv_ConnectionStatus)).getText().toString().equals("Reader connected!"));
		((CompoundButton) screen.findViewById(R.id.ba_tb_ReaderToggle)).setChecked(true);
		return screen;
	}

	/**
	 * Group i of the item list: group 0 is the needed item, and in the invalid-tag test group 1 is
	 * the "Invalid Scans" group.
	 */
	private static BulkAssignmentRowObject row(BulkAssignment screen, int i)
	{
		return (BulkAssignmentRowObject) ((ExpandableListView) screen.findViewById(R.id.ba_elv_Items)).getExpandableListAdapter().getGroup(i);
	}

	@Test
	public void scannedTowelsAreAssignedToTheCustomerAndClearedAgain() throws Exception
	{
		// Two towel chips, so the towel row's scanned quantity is expected to reach 2.
		RfidReader reader = RfidReader.pair("E28011700000051A,E28011700000051B");
		BulkAssignment screen = bulkAssignment();
		assertEquals("Acme Diner", ((TextView) screen.findViewById(R.id.ba_tv_CustomerName)).getText().toString());
		assertEquals("Bath towel", row(screen, 0).GetDescription());
		reader.pullTrigger();
		until(() -> row(screen, 0).GetQtyScanned() == 2);

		// Accept writes one RouteLoad row per scan, so customer 1001 and SKU TOWEL01 have 2 rows
		// afterwards.
		screen.findViewById(R.id.ba_b_Accept).performClick();
		assertEquals("2 Scans Accepted", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		assertEquals("2", adb.getRecord("SELECT COUNT(*) AS n FROM RouteLoad WHERE CuID=1001 AND SKU='TOWEL01'").getString("n"));

		// The menu item is picked by its title; the positive button of the confirmation does the
		// clearing.
		screen.onMenuItemSelected(new ZalrafenMenuItem("Clear all scans"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the clear run before both the row count and the RouteLoad rows are checked
		// for 0.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, row(screen, 0).GetQtyScanned());
		assertEquals("0", adb.getRecord("SELECT COUNT(*) AS n FROM RouteLoad WHERE CuID=1001 AND SKU='TOWEL01'").getString("n"));
	}

	@Test
	public void invalidTagsBlockTheAcceptAndOneIsLocatedWithTheFinder() throws Exception
	{
		// a shirt loaded to the route but not chipped linen the customer needs, and a chip nobody loaded
		RfidReader reader = RfidReader.pair("E28011700000041A,E2801170000002FF");
		BulkAssignment screen = bulkAssignment();
		reader.pullTrigger();
		// A second group appears only when invalid scans are present.
		until(() -> ((ExpandableListView) screen.findViewById(R.id.ba_elv_Items)).getExpandableListAdapter().getGroupCount() == 2);
		BulkAssignmentRowObject invalid = row(screen, 1);
		assertEquals("Invalid Scans", invalid.GetDescription());
		// The scan messages follow the tag order given to the reader: the shirt chip first, then
		// the unloaded chip.
		assertEquals("SKU SHIRT01 L not needed for this customer.", invalid.GetScannedRFIDs().get(0).GetScanMessage());
		assertEquals("Chip not loaded to the route.", invalid.GetScannedRFIDs().get(1).GetScanMessage());

		screen.findViewById(R.id.ba_b_Accept).performClick();
		assertEquals("Invalid scans must be cleared before accepting.", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

		// Child (1, 1) is the unloaded chip. The click needs its flat list position, which counts
		// the group headers and any expanded children before it, so group 1 is expanded first.
		ExpandableListView elv = screen.findViewById(R.id.ba_elv_Items);
		elv.expandGroup(1);
		ExpandableListAdapter a = elv.getExpandableListAdapter();
		shadowOf(Looper.getMainLooper()).idle();
		int flat = elv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1));
		elv.performItemClick(a.getChildView(1, 1, true, null, elv), flat, a.getChildId(1, 1));
		// Advances the main looper's clock two seconds so that delayed work posted by the click
		// runs before the started activity is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent finder = shadowOf(screen).getNextStartedActivity();
		assertEquals(RFIDFinder.class.getName(), finder.getComponent().getClassName());
		// trim() removes any padding around the chip id in the "garment" extra.
		assertEquals("E2801170000002FF", finder.getStringExtra("garment").trim());
	}
}
