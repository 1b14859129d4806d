package com.zalrafen.forms.invoicedetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrafen.OfficeFixture;
import com.zalrafen.R;
import com.zalrafen.classes.ZalrafenMenuItem;
import com.zalrafen.database.ZalrafenDB;
import com.zalrafen.forms.connect.RetrieveHelperService;
import com.zalrafen.parents.ZalrafenMenu;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Statement;

/**
 * The line requests and reviews of the sample office's first stop (Acme Diner, invoice 100001 of 07/15/2025, line 1:
 * wearer E001's shirts, size L, four garments), made from the line screens and their menus as the driver makes them.
 */
@RunWith(RobolectricTestRunner.class)
public class LineRequestsTest
{
	/**
	 * The office database and its retrieve call; as a JUnit rule it wraps each test.
	 */
	@Rule
	public OfficeFixture office = new OfficeFixture();

	/**
	 * Set by openLine(), or by a test that retrieves the route itself; every query in the tests
	 * reads this database.
	 */
	private ZalrafenDB adb;

	/** The sample prebills one IMD shirt on line 1; the adjustment tests start from none. */
	private static final String NO_IMD = "UPDATE rainvhdt SET hd_imd_qty=0 WHERE hd_invoice='100001' AND hd_line=1";

	/** The route retrieved after the office statements given, and the line screen as InvoiceLines opens it. */
	private ActivityController<InvoiceLine> openLine(String... officeSql) throws Exception
	{
		// The office statements run, and their connection closes, before the retrieve, so the
		// route carries their changes.
		try (Connection c = office.office(); Statement st = c.createStatement())
		{
			for (String sql : officeSql)
				st.executeUpdate(sql);
		}
		adb = office.retrieve(1, 5, "07/15/2025");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), InvoiceLine.class);
		i.putExtra("Invoice", "100001");
		i.putExtra("Date", "2025-07-15");
		i.putExtra("Line", 1);
		// Both Copy/Add extras are given their off values.
		i.putExtra("OpenCopyAdd", false);
		i.putExtra("CopyAddWearer", "");
		// The controller is returned rather than the activity, so giveResult() can move the screen
		// through its lifecycle.
		return Robolectric.buildActivity(InvoiceLine.class, i).setup();
	}

	private static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent)
	{
		// Fails at once if the menu item started a different screen from the one the test expects.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup();
	}

	/** The menu item picked as the screen's Menu button offers it; false when the menu has no such item. */
	private static boolean menu(Activity screen, String item) throws Exception
	{
		// The menu is attached to the title bar view and filled by the screen's own
		// onPrepareZalrafenMenu.
		ZalrafenMenu menu = new ZalrafenMenu(screen, screen.findViewById(R.id.ivTitleBar));
		call(screen, "onPrepareZalrafenMenu", ZalrafenMenu.class, menu);
		ZalrafenMenuItem mi = menu.getItem(item);
		// A missing or disabled item returns false without selecting anything; the tests use this
		// to show that an action is not offered.
		if (mi == null || !mi.enabled)
			return false;
		call(screen, "onMenuItemSelected", ZalrafenMenuItem.class, mi);
		shadowOf(Looper.getMainLooper()).idle();
		return true;
	}

	private static void call(Activity screen, String name, Class<?> type, Object arg) throws Exception
	{
		// Looks for the method on the screen's class and then on each superclass, since the hook
		// may be declared on a parent; the first match is invoked with access forced. If no class
		// declares it, nothing is called.
		for (Class<?> c = screen.getClass(); c != null; c = c.getSuperclass())
			try
			{
				Method m = c.getDeclaredMethod(name, type);
				m.setAccessible(true);
				m.invoke(screen, arg);
				return;
			}
			catch (NoSuchMethodException e)
			{
				// declared further up
			}
	}

	private static ShadowActivity.IntentForResult started(Activity screen)
	{
		// Returns null when the screen started nothing for a result.
		return shadowOf(screen).getNextStartedActivityForResult();
	}

	/** Hands a finished screen's result back as Android does: the caller starts again, then gets it. */
	private static void giveResult(ActivityController<? extends Activity> caller, ShadowActivity.IntentForResult request, Activity done)
	{
		// Only a screen that is already finishing is handed back.
		assertTrue(done.isFinishing());
		// Android stops the caller while another screen is in front and restarts it before
		// delivering the result and resuming; this replays that order.
		caller.pause().stop().restart();
		shadowOf(caller.get()).receiveResult(request.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		caller.resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void yes()
	{
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs what the positive button posted, such as a delete and its list refresh.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Line 1's IMD set to newImd through Adjust IMD. */
	private void adjustIMD(ActivityController<InvoiceLine> line, String newImd) throws Exception
	{
		// Adjust IMD must be offered on the line's menu.
		assertTrue(menu(line.get(), "Adjust IMD"));
		ShadowActivity.IntentForResult req = started(line.get());
		AdjustIMD imd = open(AdjustIMD.class, req.intent).get();
		((TextView) imd.findViewById(R.id.txtNewIMD)).setText(newImd);
		imd.findViewById(R.id.cmdOK).performClick();
		// The line screen receives AdjustIMD's result through the full lifecycle round trip.
		giveResult(line, req, imd);
	}

	/** ReviewAdjustments as the lines' menu opens it. */
	private ReviewAdjustments reviewAdjustments() throws Exception
	{
		// A fresh InvoiceLines is opened for the invoice, and Review Adjustments is taken from its
		// menu.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), InvoiceLines.class);
		i.putExtra("Invoice", "100001");
		i.putExtra("Date", "2025-07-15");
		InvoiceLines lines = Robolectric.buildActivity(InvoiceLines.class, i).setup().get();
		assertTrue(menu(lines, "Review Adjustments"));
		return open(ReviewAdjustments.class, shadowOf(lines).getNextStartedActivity()).get();
	}

	@Test
	public void aLineAdjustmentIsReviewedWithTheTotalsAndDeletedThere() throws Exception
	{
		// NO_IMD is applied on the office before the retrieve, so setting the IMD to 2 is an
		// adjustment of 2 at 1.25 each.
		ActivityController<InvoiceLine> line = openLine(NO_IMD);
		adjustIMD(line, "2");

		ReviewAdjustments review = reviewAdjustments();
		ListView lv = review.findViewById(R.id.lvLines);
		assertEquals(1, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(0, null, lv);
		// The row shows the prebill of 10 shirts at $12.50 and the adjustment of 2 at $2.50.
		assertEquals("SHIRT01  L | 10 $12.50 | 2 $2.50", ((TextView) row.findViewById(R.id.lblSKUSize)).getText() + " | "
				+ ((TextView) row.findViewById(R.id.lblPrebillQty)).getText() + " " + ((TextView) row.findViewById(R.id.lblPrebillAmt)).getText() + " | "
				+ ((TextView) row.findViewById(R.id.lblAdjQty)).getText() + " " + ((TextView) row.findViewById(R.id.lblAdjAmt)).getText());
		// Subtotal and total of $24.00 are the invoice's other charges of $21.50 plus the $2.50
		// adjustment, which is also the net charge.
		assertEquals("$24.00 $24.00 $2.50", text(review, R.id.txtSubtotal) + " " + text(review, R.id.txtTotal) + " " + text(review, R.id.txtNetCharge));

		// Delete acts on the row selected here and asks for confirmation first.
		lv.performItemClick(row, 0, 0);
		assertTrue(menu(review, "Delete"));
		yes();
		assertEquals(0, lv.getAdapter().getCount());
		// Deleting removes the row, takes the totals back to $21.50 with no net charge, and zeroes
		// the line's IMD adjustment quantity and amount.
		assertEquals("$21.50 $21.50 $0.00", text(review, R.id.txtSubtotal) + " " + text(review, R.id.txtTotal) + " " + text(review, R.id.txtNetCharge));
		assertEquals("0 0.0", adb.getString("SELECT hd_imdaqty || ' ' || hd_imdaamt FROM rainvhdt WHERE hd_invoice='100001' AND hd_line=1"));
	}

	@Test
	public void underAvaTaxTheAdjustmentsTaxComesFromTheOffice() throws Exception
	{
		// The office's avatax flag is turned on together with NO_IMD before the retrieve.
		ActivityController<InvoiceLine> line = openLine("UPDATE raplant2 SET avatax=1", NO_IMD);
		adjustIMD(line, "2");
		// An adjustment made under this flag marks the header as having an outstanding adjustment.
		assertEquals("1", adb.getString("SELECT OutstandingAdjustment FROM rainvhhd WHERE hh_invoice='100001'"));

		ReviewAdjustments review = reviewAdjustments();
		// Opening the review starts a service with operation 500; Robolectric does not run it, so
		// the test builds and starts it by hand.
		Intent si = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(500, si.getIntExtra("CurrentOperation", 0));
		Robolectric.buildService(RetrieveHelperService.class, si).create().startCommand(0, 1);
		// The tax arrives asynchronously, so the loop idles the main looper every 20 ms, up to 250
		// times, until the label leaves $0.00.
		for (int i = 0; i < 250 && text(review, R.id.txtTax).equals("$0.00"); i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// 6.25% of the shirts' $15.00, from the office's tax rate
		assertEquals("$0.94 $24.94", text(review, R.id.txtTax) + " " + text(review, R.id.txtTotal));
		// Once the tax has been fetched, the outstanding flag is cleared.
		assertEquals("0", adb.getString("SELECT OutstandingAdjustment FROM rainvhhd WHERE hh_invoice='100001'"));
	}

	@Test
	public void underAvaTaxAnAcceptedInvoicesTaxIsPending() throws Exception
	{
		ActivityController<InvoiceLine> line = openLine("UPDATE raplant2 SET avatax=1", NO_IMD);
		adjustIMD(line, "2");
		// Status 1 marks the invoice accepted before the review opens.
		adb.execSQL("UPDATE rainvhhd SET hh_status=1 WHERE hh_invoice='100001'");

		ReviewAdjustments review = reviewAdjustments();
		// No service is started for an accepted invoice; the tax reads Pending and the total stays
		// at the untaxed $24.00.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertEquals("Pending $24.00 $2.50", text(review, R.id.txtTax) + " " + text(review, R.id.txtTotal) + " " + text(review, R.id.txtNetCharge));
		// Delete is not offered on an accepted invoice.
		assertFalse(menu(review, "Delete"));
	}

	@Test
	public void copyToANewWearerWritesTheCopyAddRowAndItsEmblem() throws Exception
	{
		ActivityController<InvoiceLine> line = openLine();
		assertTrue(menu(line.get(), "Copy/Add"));
		ShadowActivity.IntentForResult req = started(line.get());
		ActivityController<CopyAdd> cc = open(CopyAdd.class, req.intent);
		CopyAdd copy = cc.get();
		Spinner wearer = copy.findViewById(R.id.cboWearer);
		// The last wearer entry is picked; idling lets the selection's handlers run before the
		// fields are filled.
		wearer.setSelection(wearer.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		((TextView) copy.findViewById(R.id.txtFirstName)).setText("Bob");
		((TextView) copy.findViewById(R.id.txtLastName)).setText("Ray");
		((Spinner) copy.findViewById(R.id.cboSize)).setSelection(2);
		((TextView) copy.findViewById(R.id.txtQuantity)).setText("3");
		// D Delivery, N New issue
		((Spinner) copy.findViewById(R.id.cboTranCode)).setSelection(1);

		// OK on CopyAdd leads on to AncillaryCharges instead of finishing at once.
		assertTrue(menu(copy, "OK"));
		ShadowActivity.IntentForResult charges = started(copy);
		AncillaryCharges anc = open(AncillaryCharges.class, charges.intent).get();
		ExpandableListView list = anc.findViewById(R.id.GarmList);
		// The first garment's charge box and its first child's emblem box are ticked on views
		// inflated from the adapter.
		list.getExpandableListAdapter().getGroupView(0, true, null, list).findViewById(R.id.ancCheck).performClick();
		list.getExpandableListAdapter().getChildView(0, 0, false, null, list).findViewById(R.id.embCheck).performClick();
		assertTrue(menu(anc, "OK"));

		// AncillaryCharges' result goes back to CopyAdd, which then writes its rows and finishes
		// with RESULT_OK.
		giveResult(cc, charges, anc);
		// The copy is for the new wearer code NEW2, size M, quantity 3, code N, and keeps E001 as
		// the wearer it was copied from.
		Bundle row = adb.getRecord("SELECT ca_empl, ca_firstn, ca_lastn, ca_sku, ca_size_a, ca_qty, ca_trn_cd, ca_origempl FROM copyadd WHERE ca_invoice='100001'");
		assertEquals("NEW2 Bob Ray SHIRT01 M 3 N E001", row.getString("ca_empl") + " " + row.getString("ca_firstn") + " " + row.getString("ca_lastn") + " "
				+ row.getString("ca_sku") + " " + row.getString("ca_size_a") + " " + row.getString("ca_qty") + " " + row.getString("ca_trn_cd") + " " + row.getString("ca_origempl"));
		// The emblem is written as an item-level option for the same new wearer, SKU and size.
		Bundle emblem = adb.getRecord("SELECT op_empl, op_skugrup, op_size_a, op_ac_code, op_ee_code, op_trn_cds FROM snoption WHERE op_level='I'");
		assertEquals("NEW2 SHIRT01 M EMB LOGO N", emblem.getString("op_empl") + " " + emblem.getString("op_skugrup") + " " + emblem.getString("op_size_a") + " "
				+ emblem.getString("op_ac_code") + " " + emblem.getString("op_ee_code") + " " + emblem.getString("op_trn_cds"));
		assertEquals(Activity.RESULT_OK, shadowOf(copy).getResultCode());
	}

	/** Opens the request screen from the line's menu, goes on to the garments, checks the first and saves. */
	private Activity requestForFirstGarment(String item, Class<? extends Activity> screen) throws Exception
	{
		ActivityController<InvoiceLine> line = openLine();
		assertTrue(menu(line.get(), item));
		ShadowActivity.IntentForResult req = started(line.get());
		ActivityController<? extends Activity> rc = open(screen, req.intent);
		// Next on the request screen starts GarmentTrans for the line's four garments.
		rc.get().findViewById(R.id.cmdNext).performClick();
		ShadowActivity.IntentForResult garms = started(rc.get());
		GarmentTrans trans = open(GarmentTrans.class, garms.intent).get();
		ListView lv = trans.findViewById(R.id.GarmList);
		assertEquals(4, lv.getAdapter().getCount());
		// Only the first garment's change box is ticked.
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.chkChangeGarm).performClick();
		assertTrue(menu(trans, "OK"));
		// GarmentTrans returns to the request screen, which must then finish with RESULT_OK; that
		// screen is returned so callers can read its result intent.
		giveResult(rc, garms, trans);
		assertEquals(Activity.RESULT_OK, shadowOf(rc.get()).getResultCode());
		return rc.get();
	}

	@Test
	public void aSizeExchangeWritesARequestForTheCheckedGarment() throws Exception
	{
		Activity sc = requestForFirstGarment("Size Change", SizeChange.class);
		assertEquals("Size Change Request Created", shadowOf(sc).getResultIntent().getStringExtra("Message"));
		// One request for the first garment, with its id padded to 16 digits, from size L to M,
		// quantity 1, transaction SZ.
		Bundle[] rows = adb.getRecords("SELECT sc_garmentID, TRIM(sc_sku) AS sku, sc_empl, sc_size_a, sc_newA, sc_qty, sc_trans FROM SC_WO");
		assertEquals(1, rows.length);
		assertEquals("0000000000001001 SHIRT01 E001 L M 1 SZ", rows[0].getString("sc_garmentID") + " " + rows[0].getString("sku") + " " + rows[0].getString("sc_empl") + " "
				+ rows[0].getString("sc_size_a") + " " + rows[0].getString("sc_newA") + " " + rows[0].getString("sc_qty") + " " + rows[0].getString("sc_trans"));
	}

	@Test
	public void aGarmentDecreaseWritesAnInventoryChangeForTheCheckedGarment() throws Exception
	{
		requestForFirstGarment("Garment Decrease", ActiveURI.class);
		Bundle[] rows = adb.getRecords("SELECT ic_garmentID, ic_cuid, ic_empl, ic_sku, ic_trn_cd, ic_line, ic_date FROM InventoryChanges");
		assertEquals(1, rows.length);
		assertEquals("0000000000001001 1001 E001 SHIRT01 UD 1 2025-07-15", rows[0].getString("ic_garmentID") + " " + rows[0].getString("ic_cuid") + " "
				+ rows[0].getString("ic_empl") + " " + rows[0].getString("ic_sku") + " " + rows[0].getString("ic_trn_cd") + " " + rows[0].getString("ic_line") + " "
				+ rows[0].getString("ic_date"));
	}

	@Test
	public void aSizeChangeForAnItemWithoutGarmentsEndsWithoutTheGarmentScreen() throws Exception
	{
		ActivityController<InvoiceLine> line = openLine("DELETE FROM garmis");
		assertTrue(menu(line.get(), "Size Change"));
		SizeChange sc = open(SizeChange.class, started(line.get()).intent).get();
		sc.findViewById(R.id.cmdNext).performClick();
		// Next finishes at once with this message and starts no GarmentTrans.
		assertEquals("No garments assigned for this item.", shadowOf(sc).getResultIntent().getStringExtra("Message"));
		assertNull(started(sc));
	}

	@Test
	public void copyAddIsCancelledBeforeAWearerIsChosen() throws Exception
	{
		ActivityController<InvoiceLine> line = openLine();
		assertTrue(menu(line.get(), "Copy/Add"));
		CopyAdd copy = open(CopyAdd.class, started(line.get()).intent).get();
		// Cancel is offered before any wearer is chosen, and it finishes with RESULT_CANCELED.
		assertTrue(menu(copy, "Cancel"));
		assertTrue(copy.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(copy).getResultCode());
	}

	@Test
	public void deletingAGarmentDecreaseKeepsTheLinesOtherRequests() throws Exception
	{
		// openLine() is used here only for the retrieve that sets adb.
		openLine();
		for (String size : new String[] { "L", "XL" })
			adb.execSQL("INSERT INTO InventoryChanges (ic_cuid, ic_empl, ic_sku, ic_size_a, ic_size_b, ic_trn_cd, ic_invoice, ic_date, ic_line) "
					+ "VALUES (1001, 'E001', 'SHIRT01', ?, '', 'UD', '100001', '2025-07-15', 1)", new Object[] { size });
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ReviewActiveURI.class);
		i.putExtra("Invoice", "100001");
		i.putExtra("Date", "2025-07-15");
		ReviewActiveURI review = Robolectric.buildActivity(ReviewActiveURI.class, i).setup().get();
		ListView lv = review.findViewById(R.id.lvLines);
		assertEquals(2, lv.getAdapter().getCount());
		// The first listed row, size L, is selected and deleted, and only XL remains.
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		assertTrue(menu(review, "Delete"));
		yes();
		assertEquals("XL", adb.getString("SELECT GROUP_CONCAT(ic_size_a) FROM InventoryChanges"));
	}

	@Test
	public void theReviewsDeleteNothingForACustomerWhoTakesNoAdjustments() throws Exception
	{
		// cu_NoMobileAdj=1 is set on the office's header before the retrieve.
		openLine("UPDATE rainvhhd SET cu_NoMobileAdj=1 WHERE hh_invoice='100001'");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ReviewStopped.class);
		i.putExtra("Invoice", "100001");
		i.putExtra("Date", "2025-07-15");
		ReviewStopped stopped = Robolectric.buildActivity(ReviewStopped.class, i).setup().get();
		// The stopped line is still listed, but Un-Stop is not offered.
		assertEquals(1, ((ListView) stopped.findViewById(R.id.lvLines)).getAdapter().getCount());
		assertFalse(menu(stopped, "Un-Stop"));
	}

	/** The delivered quantity typed on the line screen and taken with Enter, as a keyboard or scanner ends it. */
	private static void enterQuantity(InvoiceLine line, String qty)
	{
		// Both the key-down and the key-up of Enter are sent, so a screen that acts on either one
		// sees the entry.
		TextView txtQty = line.findViewById(R.id.txtQty);
		txtQty.setText(qty);
		txtQty.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		txtQty.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	@Test
	public void aDeliveredQuantityIsPricedAsTheLinesAdjustmentAndReviewed() throws Exception
	{
		// Delivering 12 against the prebill of 10 gives an adjustment of 2 at 1.25 each, or 2.5.
		// It also marks the line as entered and puts the 2.5 on the header.
		enterQuantity(openLine().get(), "12");
		assertEquals("2 2.5 1 2.5", adb.getString("SELECT hd_adj_qty || ' ' || hd_adj_amt || ' ' || delEntered || ' ' || hh_dtl_adj FROM rainvhdt "
				+ "JOIN rainvhhd ON hh_invoice=hd_invoice AND hh_date=hd_date WHERE hd_invoice='100001' AND hd_line=1"));
		ListView lv = reviewAdjustments().findViewById(R.id.lvLines);
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("2 $2.50", ((TextView) row.findViewById(R.id.lblAdjQty)).getText() + " " + ((TextView) row.findViewById(R.id.lblAdjAmt)).getText());
	}

	@Test
	public void anAcceptedStopsLinesKeepTheirQuantities() throws Exception
	{
		// The route is retrieved directly, because the line screen must be reached through
		// InvoiceLines with Status 1.
		adb = office.retrieve(1, 5, "07/15/2025");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), InvoiceLines.class);
		i.putExtra("Invoice", "100001");
		i.putExtra("Date", "2025-07-15");
		i.putExtra("Status", 1);
		InvoiceLines lines = Robolectric.buildActivity(InvoiceLines.class, i).setup().get();
		ExpandableListView lv = lines.findViewById(R.id.lvLines);
		// The line is opened from the first row of the lines list, so it starts from the intent
		// InvoiceLines builds.
		lv.performItemClick(lv.getExpandableListAdapter().getGroupView(0, false, null, lv), 0, 0);
		InvoiceLine line = open(InvoiceLine.class, started(lines).intent).get();
		enterQuantity(line, "12");
		// Entering 12 on an accepted stop is refused with this dialog.
		assertEquals("Adjustments for this line cannot be made", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The field goes back to the prebilled 10, and the line's adjustment quantity stays 0.
		assertEquals("10 0", text(line, R.id.txtQty) + " " + adb.getString("SELECT hd_adj_qty FROM rainvhdt WHERE hd_invoice='100001' AND hd_line=1"));
	}
}
