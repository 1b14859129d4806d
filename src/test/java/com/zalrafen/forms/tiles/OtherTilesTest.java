/*
 * Runs Home's other tiles with Robolectric on a route retrieved from the office, then checks what
 * each screen shows and what it saved in the device database. Most tests start a list screen and
 * follow a tapped row into the screen it starts with tap(). They feed scanner input through scan()
 * and read refusals from the latest alert dialog or toast. The @Before step changes the office's
 * raplant before office.retrieve is called, so the adb it returns comes after that change. Each
 * test then shapes its own case with direct SQL on adb.
 */
package com.zalrafen.forms.tiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrafen.Home;
import com.zalrafen.OfficeFixture;
import com.zalrafen.R;
import com.zalrafen.Screens;
import com.zalrafen.database.ZalrafenDB;
import com.zalrafen.forms.curtains.CurtainList;
import com.zalrafen.forms.curtains.CurtainScanner;
import com.zalrafen.forms.curtains.CurtianReviewCustList;
import com.zalrafen.forms.curtains.CurtianReviewRoomList;
import com.zalrafen.forms.matscan.MatScan;
import com.zalrafen.forms.matscan.MatScanRFIDBarcode;
import com.zalrafen.forms.replacementwo.ReplacementWO;
import com.zalrafen.forms.routelists.RouteListItem;
import com.zalrafen.forms.routelists.RouteLists;
import com.zalrafen.forms.routelists.RouteListsMain;
import com.zalrafen.forms.soilbags.AssignSoilBags;
import com.zalrafen.forms.unloadcarts.UnloadCart;
import com.zalrafen.forms.unloadcarts.UnloadCartsCust;
import com.zalrafen.global.CustomerSearch.CustomerSearch;
import com.zalrafen.global.CustomerSearch.CustomerSearchOptions;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The other tiles of Home (mat scan, unload, replacement work orders, curtains, route lists, soil bags) on the sample office's route. */
@RunWith(RobolectricTestRunner.class)
public class OtherTilesTest
{
	/**
	 * A JUnit rule, so each test gets its own fixture; office() hands out a JDBC connection to the
	 * office data and retrieve() returns the device database.
	 */
	@Rule
	public OfficeFixture office = new OfficeFixture();

	/**
	 * Device database from retrieve(); tests read it back to see what a screen stored and write it
	 * to set up their case.
	 */
	private ZalrafenDB adb;

	@Before
	public void retrieve() throws Exception
	{
		// This update goes to the office side over JDBC, not to adb, which is why it must run
		// before retrieve below.
		try (java.sql.Statement st = office.office().createStatement())
		{
			st.executeUpdate("UPDATE raplant SET cf_wo_appr=1"); // work orders need their approver
		}
		// Route 5 of branch 1 on 07/15/2025; all the customers, invoices and garments the tests
		// name come from this retrieval.
		adb = office.retrieve(1, 5, "07/15/2025");
	}

	/**
	 * setup() takes the activity through create, start and resume; idling the main looper then
	 * runs work it posted, such as list loading, before the test asserts anything.
	 */
	private static <T extends Activity> T start(Class<T> screen, Intent intent)
	{
		T a = Robolectric.buildActivity(screen, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/** The screen a tap on row `row` of the list starts, started with its intent. */
	private static <T extends Activity> T tap(Activity a, int list, int row, Class<T> next)
	{
		AdapterView<?> lv = a.findViewById(list);
		View v = lv.getAdapter().getView(row, null, lv);
		if (v.hasOnClickListeners())
			v.performClick();
		else
			lv.performItemClick(v, row, lv.getAdapter().getItemId(row));
		shadowOf(Looper.getMainLooper()).idle();
		// Pops the intent the tap started; if the tap started nothing this is null and the next
		// line fails the test.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(next.getName(), i.getComponent().getClassName());
		// Starting the next screen with the captured intent carries its extras, such as the chosen
		// customer, into it.
		return start(next, i);
	}

	/**
	 * Mimics a scanner: the code is typed, then Enter is pressed and released, which is what the
	 * screens' key handlers react to.
	 */
	private static void scan(Activity a, int field, String code)
	{
		EditText e = a.findViewById(field);
		e.setText(code);
		e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		// Lets whatever the Enter handler posted, such as saves, messages or dialogs, run before
		// the caller checks results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String alert()
	{
		// Always the newest dialog, so a second refusal in the same test is read instead of the
		// first.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void aMatScannedAtAStopIsKeptForItsCustomerAndAnOverlongCodeIsRefused()
	{
		// Row 0 of the mat lines opens the scanning screen for that stop.
		MatScanRFIDBarcode s = tap(start(MatScan.class, new Intent()), R.id.lvMatLines, 0, MatScanRFIDBarcode.class);
		scan(s, R.id.txtGID, "MAT000123");
		assertEquals("Mat Scanned", text(s, R.id.lblMessage));
		// The scan is filed under customer 1001, the customer of the tapped line.
		assertEquals(1001, adb.getInt("SELECT ms_cuid FROM MatScans WHERE ms_id='MAT000123'"));
		// Each scan also records the device's current rdCount as returned by getRDCount().
		assertEquals(adb.getRDCount(), adb.getInt("SELECT rdCount FROM MatScans WHERE ms_id='MAT000123'"));

		// A 25-character code is refused as too long.
		scan(s, R.id.txtGID, "1234567890123456789012345");
		assertEquals("Invalid RFID/Barcode Length", alert());
		// Still one row, so the refused code was never written.
		assertEquals(1, adb.getInt("SELECT COUNT(*) FROM MatScans"));
	}

	@Test
	public void aCartAddedToADeliveryUnitIsSavedWithItsWeightAndNeedsAnId()
	{
		// Row 0 of UnloadCartsCust is customer 1002, as the saved cart at the end shows.
		UnloadCart cart = tap(start(UnloadCartsCust.class, new Intent()), R.id.UnloadCartsCustList, 0, UnloadCart.class);
		// Back is where the screen validates and saves, so pressing it with an empty Cart ID is
		// refused.
		cart.onBackPressed();
		assertEquals("Cart ID required.", alert());
		((EditText) cart.findViewById(R.id.UnloadCartsEditCart)).setText("CART-1");
		cart.onBackPressed();
		// CART-1 is already on file, so a duplicate ID is refused before anything is saved.
		assertEquals("Cart with this ID already exists.", alert());

		((EditText) cart.findViewById(R.id.UnloadCartsEditCart)).setText("CART-2");
		((EditText) cart.findViewById(R.id.UnloadCartsEditWeight)).setText("120.5");
		cart.onBackPressed();
		// A valid ID lets Back save and close the screen.
		assertTrue(cart.isFinishing());
		// The new cart is stored with its typed weight of 120.5 under customer 1002 as cart number
		// 2.
		assertEquals(120.5, adb.getDouble("SELECT uc_GrossWeight FROM UnloadCarts WHERE uc_cart='CART-2' AND uc_cuid=1002 AND uc_CartNo=2"), 0.001);
	}

	@Test
	public void aReplacementWorkOrderIsCreatedForAScannedGarmentWithItsApprover()
	{
		ReplacementWO wo = start(ReplacementWO.class, new Intent());
		// A 16-digit garment scan looks up the garment's customer, shown as Acme Diner.
		scan(wo, R.id.txtGarment, "0000000000001001");
		assertEquals("Acme Diner", text(wo, R.id.lblCustomerName));
		wo.findViewById(R.id.cmdCreateWO).performClick();
		// Without an approver no order is created.
		assertEquals("Approved by field is required", alert());

		((EditText) wo.findViewById(R.id.txtApprovedBy)).setText("MGR");
		wo.findViewById(R.id.cmdCreateWO).performClick();
		// The toast is posted, so the looper must run before it can be read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Work Order Created", ShadowToast.getTextOfLatestToast());
		assertEquals("MGR", adb.getString("SELECT wo_ApprovedBy FROM ReplWO WHERE wo_GarmentID='0000000000001001'"));
	}

	@Test
	public void aCurtainScannedAtItsBedIsDeliveredAndShowsInTheReview() throws Exception
	{
		// Row 0 of the curtain customers opens the scanner for that customer.
		CurtainScanner cs = tap(start(CurtainList.class, new Intent()), R.id.lvCurtainCustomers, 0, CurtainScanner.class);
		// A bed barcode selects its room: CUR101 shows room RM101.
		scan(cs, R.id.txtBedScan, "CUR101");
		assertEquals("RM101", text(cs, R.id.txtRoom));
		scan(cs, R.id.txtCurtainScan, "E28011700000031A");
		assertEquals("Curtain Delivered.", text(cs, R.id.txtMsg));
		// sesDel counts curtains delivered in this session, here 1.
		assertEquals("1", text(cs, R.id.sesDel));
		assertEquals(1, adb.getInt("SELECT scanned FROM garmwh WHERE wa_rfid='E28011700000031A'"));

		CurtianReviewCustList review = start(CurtianReviewCustList.class, new Intent());
		// The review puts its customers as child views of flPlaceHolder, not in a list, so the
		// first child is read and tapped directly.
		View customer = ((android.view.ViewGroup) review.findViewById(R.id.flPlaceHolder)).getChildAt(0);
		assertEquals("Mercy Clinic", ((TextView) customer.findViewById(R.id.tvCustName)).getText().toString());
		customer.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent rooms = shadowOf(review).getNextStartedActivity();
		assertEquals(CurtianReviewRoomList.class.getName(), rooms.getComponent().getClassName());
		// The room list is started with the tapped customer's id, 1002.
		assertEquals(1002, rooms.getIntExtra("cuid", 0));

		// Complete Room marks every bed of the room: 102A's room 102 holds 102B too
		adb.execSQL("INSERT INTO riemploy(EmplId, em_cuid, em_duid, em_empl, em_barcode) VALUES(2, 1002, 2, '102A', 'CUR102A'), (3, 1002, 2, '102B', 'CUR102B')");
		// A second scanner is started from the first one's intent, so it serves the same customer.
		Screens screens = new Screens();
		scan(screens.start(cs.getIntent()), R.id.txtBedScan, "CUR102A");
		screens.menu("Complete Room");
		screens.answer("Yes");
		// LIKE '102_' matches both 102A and 102B, so a count of 2 shows that the room's other bed
		// was completed too.
		assertEquals(2, adb.getInt("SELECT COUNT(*) FROM riemploy WHERE em_empl LIKE '102_' AND em_LastCurtainChangeDt <> ''"));
	}

	@Test
	public void aSecondCurtainOfTheSameSizeAddsToItsInvoiceLine()
	{
		// sizes come padded to their width, as the office stores them
		adb.execSQL("UPDATE garmwh SET wa_size_a='72 '");
		// A second curtain for room RM101 with the same padded size and the CURTAIN sku.
		adb.execSQL("INSERT INTO garmwh(wa_garment, wa_rfid, wa_cuid, wa_duid, wa_empl, wa_skugrup, wa_size_a, wa_size_b) VALUES('0000000000002002', 'E28011700000031B', 1002, 2, 'RM101', 'CURTAIN', '72 ', '')");
		CurtainScanner cs = tap(start(CurtainList.class, new Intent()), R.id.lvCurtainCustomers, 0, CurtainScanner.class);
		scan(cs, R.id.txtBedScan, "CUR101");
		scan(cs, R.id.txtCurtainScan, "E28011700000031A");
		scan(cs, R.id.txtCurtainScan, "E28011700000031B");
		assertEquals("2", text(cs, R.id.sesDel));
		// Same sku and size, so the second delivery raises the quantity of the existing invoice
		// line instead of adding one: one line with hd_adj_qty 2.
		assertEquals(1, adb.getInt("SELECT COUNT(*) FROM rainvhdt WHERE hd_sku='CURTAIN'"));
		assertEquals(2, adb.getInt("SELECT hd_adj_qty FROM rainvhdt WHERE hd_sku='CURTAIN'"));
	}

	@Test
	public void aCurtainDeliveryLineOfACanadianInvoiceTakesTheProvincialDeliveryRate()
	{
		// Turns on the Canadian tax handling that the invoice fields below feed.
		adb.execSQL("UPDATE raplant SET cf_canada=1");
		adb.execSQL("UPDATE rainvhhd SET hh_taxable=1, hh_hsttxbl=0, hh_st_dsrt=7, hh_ci_dsrt=5 WHERE hh_invoice='100002'");
		// the stop's curtain line that the delivered piece's line copies: a taxable delivery charge
		adb.execSQL("INSERT INTO rainvhdt(hd_invoice, hd_date, hd_line, hd_empl, hd_sku, hd_size_a, hd_size_b, hd_desc, hd_trn_cd, hd_taxable, hd_ds, hd_type, hd_duid) "
				+ "VALUES('100002', '2025-07-15', 2, '', 'CURTAIN', '72', '', 'Curtain', 'D', 1, 1, '', 2)");
		CurtainScanner cs = tap(start(CurtainList.class, new Intent()), R.id.lvCurtainCustomers, 0, CurtainScanner.class);
		scan(cs, R.id.txtBedScan, "CUR101");
		scan(cs, R.id.txtCurtainScan, "E28011700000031A");
		assertEquals(7, adb.getDouble("SELECT hd_taxrate FROM rainvhdt WHERE hd_sku='CURTAIN' AND hd_line=3"), 0.001);
	}

	@Test
	public void aRouteStartListAnsweredToItsEndIsCompleted()
	{
		// The main list and the lists screen both use lvRouteListsMain, so the same id is tapped
		// twice.
		RouteLists lists = tap(start(RouteListsMain.class, new Intent()), R.id.lvRouteListsMain, 0, RouteLists.class);
		RouteListItem item = tap(lists, R.id.lvRouteListsMain, 0, RouteListItem.class);
		assertEquals("Tires and lights checked?", text(item, R.id.tvPrompt));
		item.findViewById(R.id.cmdNext).performClick();
		// Next with no answer is refused.
		assertEquals("Response is required!", alert());

		((android.widget.RadioButton) ((android.view.ViewGroup) item.findViewById(R.id.radiogroup)).getChildAt(0)).setChecked(true);
		item.findViewById(R.id.cmdNext).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(item.isFinishing());
		assertEquals("Yes", adb.getString("SELECT ri_Response FROM RouteListItems WHERE ri_Item=1"));
		// Answering the list's last item stamps the PRE list with a completion time.
		assertTrue(!adb.getString("SELECT rl_CompleteTime FROM RouteLists WHERE rl_code='PRE'").isEmpty());
	}

	@Test
	public void aTileOpensOnARouteUsingRouteListsWithoutTheirTable()
	{
		// Route lists are turned on and the route start/end requirement is turned off, while the
		// MobileRouteLists table is removed.
		adb.execSQL("UPDATE raroute SET rt_UseRouteLists=1, rt_RequireRouteStartEnd=0");
		adb.execSQL("DROP TABLE MobileRouteLists");
		Home home = start(Home.class, new Intent().putExtra("AllowConnect", true));
		GridView grid = home.findViewById(R.id.gridview);
		// Tiles are found by label, not position, and the matching tile is clicked with its
		// position as id.
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
		{
			View tile = grid.getAdapter().getView(i, null, grid);
			if (((TextView) tile.findViewById(R.id.icon_text)).getText().toString().equals("Mat Scan"))
				grid.performItemClick(tile, i, i);
		}
		// Home must still open Mat Scan rather than fail on the missing table.
		assertEquals(MatScan.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theSoilBagsCustomerSearchOffersEachDeliveryUnitOfAHealthcareCustomer()
	{
		// Mercy Clinic's second unit, named on its second line only
		adb.execSQL("INSERT INTO rainvhdt(hd_invoice, hd_date, hd_line, hd_sku, hd_duid, hd_msg) VALUES('100002', '2025-07-15', 2, 'MAT0305', 3, ''), ('100002', '2025-07-15', 3, 'MAT0305', 3, 'East wing')");
		CustomerSearchOptions options = new CustomerSearchOptions();
		// A fixed sort order keeps row positions stable for the index read below.
		options.SortOrder = CustomerSearchOptions.SortOrderOptions.ACCOUNT_BRANCH_CUSTOMER;
		CustomerSearch search = start(CustomerSearch.class, new Intent().putExtra("Options", options));
		ListView customers = search.findViewById(R.id.lvCustomers);
		// Three rows in all, the third being delivery unit 3 from the inserted lines.
		assertEquals(3, customers.getAdapter().getCount());
		View unit = customers.getAdapter().getView(2, null, customers);
		// The unit's name comes from the line that carries a message, not from the first line with
		// its empty hd_msg.
		assertEquals("East wing", ((TextView) unit.findViewById(R.id.lblDeliveryUnitName)).getText().toString());
	}

	@Test
	public void aSoilBagOfThePlantsLengthIsAssignedAndAShortOneRefused()
	{
		// The screen takes the customer and delivery unit from these extras.
		Intent customer = new Intent().putExtra("customer_id", 1002).putExtra("delivery_unit_id", 2);
		AssignSoilBags bags = start(AssignSoilBags.class, customer);
		scan(bags, R.id.asb_aet_barcode, "12AB");
		// A 4-character barcode is refused; the plant's length is 10.
		assertEquals("Soil bag barcode must be 10 characters.", alert());
		scan(bags, R.id.asb_aet_barcode, "2000000002");
		// TRIM lets the match ignore padding stored around the barcode.
		assertEquals(1002, adb.getInt("SELECT customer_id FROM soil_bag WHERE TRIM(barcode)='2000000002'"));
	}
}
