/*
 * Drives each screen reachable from a stop's menu under Robolectric and checks both what the
 * screen shows and what it writes to the handheld database. Every test begins with stop(), which
 * loads a route day into the fixture's database, applies any SQL changes and builds the stop
 * activity. menu() then opens the options popup, clicks the named entry and returns the intent the
 * stop started, and open() checks that intent and builds the next screen from it. The adb field is
 * set only by stop(), so every database assertion depends on stop() having run first. idle()
 * drains the main looper after each interaction so that dialogs and popups exist before they are
 * looked up.
 */
package com.zalrafen.forms.invoiceheader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrafen.OfficeFixture;
import com.zalrafen.R;
import com.zalrafen.classes.Enumerations;
import com.zalrafen.database.ZalrafenDB;
import com.zalrafen.forms.connect.SendHelperService;
import com.zalrafen.forms.count.Count;
import com.zalrafen.forms.invoicedetail.InvoiceLines;
import com.zalrafen.forms.invoicedetail.NextDelivery;
import com.zalrafen.forms.invoicedetail.NextDeliveryEntry;
import com.zalrafen.forms.routelists.RouteLists;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * The screens the stop's menu opens, on the sample office's route: Acme Diner (cuid 1001) on 07/16 with its charges,
 * an on-demand line and garment verification counts, Mercy Clinic's cart, Acme's message on 07/15.
 */
@RunWith(RobolectricTestRunner.class)
public class StopScreensTest
{
	/**
	 * A new fixture is created for each test, because JUnit builds a new instance of the class per
	 * test method; retrieve() on it returns the database the screens read.
	 */
	@Rule
	public OfficeFixture office = new OfficeFixture();

	/**
	 * Holds the database of the last route loaded by stop(). It stays null until stop() runs.
	 */
	private ZalrafenDB adb;

	/** The route of the date retrieved, the given changes made to it, then the stop opened. */
	private InvoiceHeader stop(String date, String invoice, String... changes) throws Exception
	{
		// The date comes in as yyyy-MM-dd for the intent and is rearranged by substrings into
		// MM/dd/yyyy for retrieve(): characters 5-6 give the month, 8 onward the day, and 0-3 the
		// year. The changes run after the retrieve so that they edit the loaded rows, and before
		// the activity is built so that it reads them.
		adb = office.retrieve(1, 5, date.substring(5, 7) + "/" + date.substring(8) + "/" + date.substring(0, 4));
		for (String sql : changes)
			adb.execSQL(sql);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), InvoiceHeader.class);
		i.putExtra("hh_invoice", invoice);
		// The stop screen receives the date in the unconverted yyyy-MM-dd form.
		i.putExtra("hh_date", date);
		// setup() takes the activity through create, start and resume, so its views and menu exist
		// when it is returned.
		return Robolectric.buildActivity(InvoiceHeader.class, i).setup().get();
	}

	/** Taps Menu and the item, as the driver does; returns the screen it starts. */
	private static Intent menu(Activity a, String item)
	{
		// The Menu key opens the stop's options as a popup window; idle() drains anything the key
		// posted before the latest popup is fetched.
		a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		idle();
		// The entry is matched by its exact label. If no label matches, find() returns null and
		// the loop below throws a NullPointerException.
		View v = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), item);
		// The matched TextView may not be clickable itself, so the search climbs to the first
		// clickable ancestor, which is the row that handles the tap.
		while (!v.isClickable())
			v = (View) v.getParent();
		v.performClick();
		idle();
		// This returns null when the item started no activity, for example when it showed a
		// dialog. Reading the intent also removes it from the shadow's queue, so a second call
		// will not return it.
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Searches the view tree depth-first for a TextView, buttons included, whose text equals the
	 * string exactly. It returns the first match in child order, or null.
	 */
	private static View find(View root, String text)
	{
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text))
			return root;
		// Because the loop condition also checks the type, leaf views skip the loop without a
		// separate instanceof branch.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
		{
			View v = find(((ViewGroup) root).getChildAt(i), text);
			if (v != null)
				return v;
		}
		return null;
	}

	private static <T extends Activity> T open(Class<T> screen, Intent i)
	{
		// The test fails early if the menu item started a different screen; a null intent fails
		// here with a NullPointerException.
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(screen, i).setup().get();
	}

	private static void idle()
	{
		// Runs the tasks pending on the main looper so that posted UI work takes effect before the
		// next check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String text)
	{
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Clicks whichever of the latest alert's three buttons carries the exact label. Absent buttons
	 * return null and are skipped, and an unmatched label clicks nothing.
	 */
	private static void dialog(String button)
	{
		// The cast fails if the latest dialog is not an AlertDialog.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int b : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL })
			if (d.getButton(b) != null && d.getButton(b).getText().toString().equals(button))
				d.getButton(b).performClick();
		idle();
	}

	private static void enter(View v)
	{
		// Both halves of the Enter key are sent, so a listener that reacts to either key-down or
		// key-up is triggered.
		v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		idle();
	}

	@Test
	public void infoShowsTheCustomerAndItsInstructions() throws Exception
	{
		// cu_stopmin is set to 37.5 to check the screen's money formatting, which is expected to
		// show it as $37.50.
		InvoiceHeader stop = stop("2025-07-16", "100011", "UPDATE rainvhhd SET cu_stopmin=37.5");
		InvoiceInfo info = open(InvoiceInfo.class, menu(stop, "Customer Info"));
		assertEquals("12 Main St", text(info, R.id.ii_tv_addr1));
		assertEquals("COD", text(info, R.id.ii_tv_info1));
		assertEquals("Contact: Dana Ruiz", text(info, R.id.ii_tv_info2));
		assertEquals("Customer stop min.: $37.50", text(info, R.id.ii_tv_info5));
		assertEquals("Gate code 4411", text(info, R.id.ii_tv_comment));

		// Driving Instructions also opens InvoiceInfo; the instructions are expected in the first
		// address line.
		info = open(InvoiceInfo.class, menu(stop, "Driving Instructions"));
		assertEquals("Park on Elm St", text(info, R.id.ii_tv_addr1));
	}

	@Test
	public void chargesShowTheHeaderChargesAndForCanadaTheGst() throws Exception
	{
		InvoiceHeader stop = stop("2025-07-16", "100011");
		InvoiceCharges charges = open(InvoiceCharges.class, menu(stop, "Charges"));
		assertEquals("Fuel", text(charges, R.id.chg_lbl_energy));
		assertEquals("1.50", text(charges, R.id.chg_et_energy));
		assertEquals("Sales Tax", text(charges, R.id.chg_lbl_st));
		assertEquals("0.88", text(charges, R.id.chg_et_st));
		// Before the plant is marked Canadian, the GST panel is hidden.
		assertEquals(View.GONE, charges.findViewById(R.id.chg_panel_gst).getVisibility());

		// A Canadian plant taxing through AvaTax: provincial tax and the GST the office worked out.
		adb.execSQL("UPDATE raplant SET cf_canada=1");
		// Both plant flags are set, so the tax label is expected to switch to PST.
		adb.execSQL("UPDATE raplant2 SET avatax=1");
		adb.execSQL("UPDATE rainvhhd SET PrebillGST=0.7 WHERE hh_invoice='100011'");
		// The charges screen is reopened so that it is built after the updates. The same stop
		// activity is reused to open it.
		charges = open(InvoiceCharges.class, menu(stop, "Charges"));
		assertEquals("PST", text(charges, R.id.chg_lbl_st));
		assertEquals(View.VISIBLE, charges.findViewById(R.id.chg_panel_gst).getVisibility());
		// A PrebillGST of 0.7 is expected back with two decimals, as 0.70.
		assertEquals("0.70", text(charges, R.id.chg_et_gst));
	}

	@Test
	public void aServiceNoteWithAPhotoIsStoredForTheInvoice() throws Exception
	{
		InvoiceHeader stop = stop("2025-07-16", "100011");
		InvoiceServiceNotes notes = open(InvoiceServiceNotes.class, menu(stop, "Service Notes"));
		// Choosing the invoice level makes the note the 'N' level row tied to hh_invoice that is
		// queried at the end.
		notes.findViewById(R.id.isn_r_invoice).performClick();
		type(notes, R.id.isn_et_notes, "Torn mat at the door");
		notes.findViewById(R.id.ibAddAttachment).performClick();
		// The attachment screen is started by the notes screen, not by the stop, so its intent is
		// taken from the notes screen's shadow.
		InvoiceAddServiceAttachment add = open(InvoiceAddServiceAttachment.class, shadowOf(notes).getNextStartedActivity());

		// The camera writes its picture to the FileProvider uri given and answers OK.
		add.findViewById(R.id.isn_btn_picture).performClick();
		// The picture button starts the camera for a result, and the test plays the camera's part
		// in the lines below.
		ShadowActivity.IntentForResult camera = shadowOf(add).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The output uri must belong to the app's FileProvider authority.
		assertEquals("com.zalrafen.provider", out.getAuthority());
		// Writing through the content resolver puts real JPEG bytes at the uri the screen was
		// given, so the stored attachment has a non-zero length.
		try (OutputStream os = add.getContentResolver().openOutputStream(out))
		{
			// A 32 by 24 bitmap is enough, because only the stored length is checked, not the
			// image.
			Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
		}
		// The result is RESULT_OK with no data intent; the picture is reached only through the
		// uri.
		shadowOf(add).receiveResult(camera.intent, Activity.RESULT_OK, null);
		type(add, R.id.isn_et_filename, "door");
		type(add, R.id.isn_et_desc, "Torn mat");
		add.findViewById(R.id.isn_btn_save).performClick();
		// Saving finishes the attachment screen. The note text is still expected in ServiceNotes,
		// even though OK on the notes screen was never pressed.
		assertTrue(add.isFinishing());

		assertEquals("Torn mat at the door", adb.getString("SELECT sn_notes FROM ServiceNotes WHERE sn_cuid=1001 AND sn_level='N' AND sn_invoice='100011'"));
		android.os.Bundle photo = adb.getRecord("SELECT sa_filename, sa_desc, sa_type, sa_id, sa_size, length(sa_attachment) AS len FROM ServiceAttach WHERE sa_cuid=1001 AND sa_level='N'");
		// The typed name "door" is expected to be stored with a .jpg extension.
		assertEquals("door.jpg", photo.getString("sa_filename"));
		assertEquals("Torn mat", photo.getString("sa_desc"));
		// The first attachment of the invoice is expected to be numbered 1.
		assertEquals("1", photo.getString("sa_id"));
		// sa_size must equal the blob's length as reported by SQLite's length(), and that length
		// must be positive.
		assertEquals(photo.getString("len"), photo.getString("sa_size"));
		assertTrue(Integer.parseInt(photo.getString("len")) > 0);
	}

	@Test
	public void theInvoicesNoteIsSavedAfterTheCustomersNoteSentInRealTimeWasShown() throws Exception
	{
		// the customer's note already sent
		InvoiceHeader stop = stop("2025-07-16", "100011", "UPDATE raroute SET real_time_service_notes=1",
				"INSERT INTO ServiceNotes(sn_cuid, sn_level, sn_notes, sn_type, SentRealTime) VALUES(1001, 'C', 'Gate code 1234', '', 1)");
		// With real_time_service_notes=1 and a customer note inserted with SentRealTime=1, the
		// customer-level note counts as already sent.
		InvoiceServiceNotes notes = open(InvoiceServiceNotes.class, menu(stop, "Service Notes"));
		notes.findViewById(R.id.isn_r_customer).performClick();
		// An already sent customer-level note is expected to be shown read-only.
		assertFalse(notes.findViewById(R.id.isn_et_notes).isEnabled());
		notes.findViewById(R.id.isn_r_invoice).performClick();
		type(notes, R.id.isn_et_notes, "Torn mat at the door");
		notes.findViewById(R.id.isn_btn_ok).performClick();
		// Only the invoice-level note is checked here.
		assertEquals("Torn mat at the door", adb.getString("SELECT sn_notes FROM ServiceNotes WHERE sn_cuid=1001 AND sn_level='N'"));
	}

	@Test
	public void thePurchaseOrderNumberIsChanged() throws Exception
	{
		PurchaseOrder po = open(PurchaseOrder.class, menu(stop("2025-07-16", "100011"), "Purchase Order"));
		assertEquals("PO-7781", text(po, R.id.po_et_po));
		// The spaces around the number are expected to be trimmed before it is written to hh_po.
		type(po, R.id.po_et_po, " PO-9000 ");
		po.findViewById(R.id.po_btn_ok).performClick();
		assertEquals("PO-9000", adb.getString("SELECT hh_po FROM rainvhhd WHERE hh_invoice='100011'"));
	}

	@Test
	public void aCashDelayBalanceIsCollected() throws Exception
	{
		CashDelay cd = open(CashDelay.class, menu(stop("2025-07-16", "100011"), "Cash Delay"));
		// The screen shows the invoice that carries the balance, not the stop's own invoice
		// 100011.
		assertEquals("099901", text(cd, R.id.cd_tv_invoice));
		assertEquals("45.00", text(cd, R.id.cd_et_amt));
		type(cd, R.id.cd_et_collected, "20");
		// Due is expected to follow the typed amount: 45.00 - 20 = 15.00.
		assertEquals("15.00", text(cd, R.id.cd_et_due));
		type(cd, R.id.cd_et_check, "1234");
		cd.findViewById(R.id.cd_btn_ok).performClick();
		android.os.Bundle row = adb.getRecord("SELECT cd_paid_hh, cd_checkno FROM CashDelay WHERE cd_cuid=1001 AND cd_invoice='099901'");
		// cd_paid_hh is compared as a double within 0.001 rather than as text.
		assertEquals(20.0, Double.parseDouble(row.getString("cd_paid_hh")), 0.001);
		assertEquals("1234", row.getString("cd_checkno"));
	}

	@Test
	public void theAtRiskCodeIsSetForTheCustomer() throws Exception
	{
		Intent i = menu(stop("2025-07-16", "100011"), "At Risk");
		// The customer id travels as an int extra; 0 is the default returned when it is missing.
		assertEquals(1001, i.getIntExtra("cuid", 0));
		AtRiskEntry risk = open(AtRiskEntry.class, i);
		((Spinner) risk.findViewById(R.id.sar_cboCode)).setSelection(1);
		risk.findViewById(R.id.sar_cmdOK).performClick();
		// The entry screen reports RESULT_OK to its caller after OK.
		assertEquals(Activity.RESULT_OK, shadowOf(risk).getResultCode());
		android.os.Bundle row = adb.getRecord("SELECT cu_at_risk, cu_atrisk_code, cu_atrisk_desc FROM rainvhhd WHERE hh_invoice='100011'");
		assertEquals("1", row.getString("cu_at_risk"));
		assertEquals("PR", row.getString("cu_atrisk_code"));
		assertEquals("Price complaint", row.getString("cu_atrisk_desc"));
	}

	@Test
	public void theOpenWorkOrdersOfTheCustomerAreListed() throws Exception
	{
		OpenWorkOrders wo = open(OpenWorkOrders.class, menu(stop("2025-07-16", "100011"), "Open Work Orders"));
		// The loader reads on its own thread and hands the orders to the main thread.
		for (int i = 0; i < 200 && wo.findViewById(R.id.owo_tv_wo) == null; i++)
		{
			// The loop polls up to 200 times, 20 ms apart (about 4 seconds). Each pass sleeps so
			// the loader thread can run, then idles the main looper to deliver its result; the
			// order row appears only once the orders arrive.
			Thread.sleep(20);
			idle();
		}
		assertEquals("WO 5001", text(wo, R.id.owo_tv_wo));
		// The owol_ fields belong to the order line's view inside the screen.
		assertEquals("SKU SHIRT01", text(wo, R.id.owol_tv_sku));
		assertEquals("Sam Lee", text(wo, R.id.owol_tv_name));
	}

	@Test
	public void theNextDeliveryOfAnOnDemandItemIsBooked() throws Exception
	{
		NextDeliveryItems items = open(NextDeliveryItems.class, menu(stop("2025-07-16", "100011"), "On Demand Items"));
		((ViewGroup) items.findViewById(R.id.llPlaceHolder)).getChildAt(0).performClick();
		// Tapping the first on-demand item opens the date picker, which is expected to default to
		// the day after the stop.
		NextDelivery day = open(NextDelivery.class, shadowOf(items).getNextStartedActivity());
		assertEquals("07/17/2025", text(day, R.id.txtNextDelivery));
		// The picker's OK is a menu item, so menu() is used to press it; the intent it returns
		// starts the quantity entry screen.
		Intent i = menu(day, "OK");
		NextDeliveryEntry entry = open(NextDeliveryEntry.class, i);
		type(entry, R.id.txtRequestQty, "12");
		// The entry screen's OK saves and finishes; the intent that menu() returns is not needed
		// here.
		menu(entry, "OK");
		assertTrue(entry.isFinishing());
		android.os.Bundle row = adb.getRecord("SELECT ef_date, ef_req, ef_NoDel, ef_line FROM riempod WHERE ef_invoice='100011'");
		assertEquals("2025-07-17", row.getString("ef_date"));
		assertEquals("12", row.getString("ef_req"));
		assertEquals("2", row.getString("ef_line"));
	}

	@Test
	public void aCartOfAnAcceptedHealthcareStopOpensItsLinesAsAccepted() throws Exception
	{
		// Setting hh_status=1 is done before the screen is built, so the stop opens with that
		// status.
		InvoiceHeader stop = stop("2025-07-16", "100012", "UPDATE rainvhhd SET hh_status=1 WHERE hh_invoice='100012'");
		stop.findViewById(R.id.cmdLines).performClick();
		InvoiceCarts carts = open(InvoiceCarts.class, shadowOf(stop).getNextStartedActivity());
		ListView lv = (ListView) carts.findViewById(R.id.lvCarts);
		assertEquals(1, lv.getAdapter().getCount());
		// Clicking the adapter's own row view at position 0 acts as a tap on the single cart.
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		Intent lines = shadowOf(carts).getNextStartedActivity();
		assertEquals(InvoiceLines.class.getName(), lines.getComponent().getClassName());
		assertEquals("1", lines.getStringExtra("CartNo"));
		// The status is passed on to the lines screen as the int extra Status.
		assertEquals(1, lines.getIntExtra("Status", 0));
	}

	@Test
	public void garmentScansAreMailedToTheCustomersContactsThroughTheOffice() throws Exception
	{
		Intent i = menu(stop("2025-07-16", "100011"), "Email Garment Scans");
		EmailGarmentScans mail = open(EmailGarmentScans.class, i);
		mail.findViewById(R.id.SendGarmScansEmail).performClick();
		// The sender runs its operations (connection check, then the mail) through the send service.
		for (int n = 0; n < 300 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)); n++)
		{
			// Each pass takes any service the sender queued and runs SendHelperService by hand,
			// because Robolectric only records started services. The loop stops when a plain
			// AlertDialog is showing, or after 300 passes of 20 ms. ProgressDialog is excluded
			// because it extends AlertDialog.
			Intent s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (s != null)
				Robolectric.buildService(SendHelperService.class, s).create().startCommand(0, 1);
			Thread.sleep(20);
			idle();
		}
		// The final alert is closed with Ok before the result code is read.
		dialog("Ok");
		assertEquals(2, shadowOf(mail).getResultCode());
		// The mail request is checked on the office side: the office database's upload table must
		// hold a PostTable row whose info contains the contact's address.
		try (Statement st = office.office().createStatement(); ResultSet rs = st.executeQuery("SELECT info FROM upload WHERE kind='PostTable'"))
		{
			assertTrue(rs.next());
			assertTrue(rs.getString("info"), rs.getString("info").contains("dana@acme.example"));
		}
	}

	@Test
	public void garmentVerificationCountsAreShownWithTheLockerAndCancelledCountsCleared() throws Exception
	{
		InvoiceHeader stop = stop("2025-07-16", "100011");
		// The flag is set after the stop is built but before the verification screen opens, which
		// is expected to show the locker line.
		adb.execSQL("UPDATE rainvhhd SET hh_prt_lk=1 WHERE hh_invoice='100011'");
		GarmentVerificationConfirmation gv = open(GarmentVerificationConfirmation.class, menu(stop, "Garment Verification"));
		ListView lv = (ListView) gv.findViewById(R.id.gvc_lv_counts);
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("Count: 9", ((TextView) row.findViewById(R.id.tv_GarmentVerificationCount)).getText().toString());
		TextView locker = (TextView) row.findViewById(R.id.tv_AlternateWearerID);
		assertEquals(View.VISIBLE, locker.getVisibility());
		assertEquals("Locker: 12", locker.getText().toString());

		// Cancel asks for confirmation. Answering Yes is expected to leave result code 0, which is
		// RESULT_CANCELED, and to clear the invoice's verification counts.
		gv.findViewById(R.id.gvc_btn_cancel).performClick();
		dialog("Yes");
		assertEquals(0, shadowOf(gv).getResultCode());
		// The SUM over the invoice's lines is 0 only when no positive count remains.
		assertEquals("0", adb.getString("SELECT SUM(hd_GarmentVerificationCount) FROM rainvhdt WHERE hd_invoice='100011'"));
	}

	@Test
	public void aScannedBundleIsDeassignedFromTheInvoice() throws Exception
	{
		InvoiceHeader stop = stop("2025-07-16", "100011");
		DeassignBundles bundles = open(DeassignBundles.class, menu(stop, "Deassign Bundles"));
		EditText gid = (EditText) bundles.findViewById(R.id.txtGID);
		gid.setText("1");
		// Enter submits the typed bundle id before OK is pressed from the menu.
		enter(gid);
		menu(bundles, "OK");
		assertEquals(Activity.RESULT_OK, shadowOf(bundles).getResultCode());
		// The result intent is expected to list the deassigned SKUs, with MAT0305 first.
		assertEquals("MAT0305", shadowOf(bundles).getResultIntent().getStringArrayListExtra("DeassignedSkus").get(0));
		android.os.Bundle b = adb.getRecord("SELECT lb_InvoiceNumber, lb_cuid FROM clBundles WHERE lb_BundleBC='00000001'");
		// Deassigning is expected to blank the bundle's invoice number and set its customer to 0.
		assertEquals("", b.getString("lb_InvoiceNumber"));
		assertEquals("0", b.getString("lb_cuid"));
	}

	@Test
	public void aCustomerMessageIsAnsweredFromTheStop() throws Exception
	{
		InvoiceHeader stop = stop("2025-07-15", "100001");
		// The menu label carries the message count in parentheses, so the exact text to match
		// includes "(1)".
		Intent i = menu(stop, "Customer Messages (1)");
		assertEquals("C", i.getStringExtra("MessageType"));
		MessageList list = open(MessageList.class, i);
		ListView lv = (ListView) list.findViewById(R.id.lv_table);
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		idle();
		dialog("Ok");
		// The answered message is expected to store O as its response.
		assertEquals("O", adb.getString("SELECT rm_response FROM amRouteMessaging WHERE rm_lvl='C' AND rm_cuid=1001"));
	}

	@Test
	public void theCustomerIsCalledOnceCallingIsAllowed() throws Exception
	{
		InvoiceHeader stop = stop("2025-07-15", "100001");
		// The permission is granted before the tap, so the stop is expected to start ACTION_CALL
		// directly.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		Intent call = menu(stop, "Call Customer");
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5550100", call.getDataString());
	}

	@Test
	public void directionsOpenAMapToTheStopsAddress() throws Exception
	{
		Intent map = menu(stop("2025-07-15", "100001"), "Directions");
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// contains() is used because the uri holds more than the daddr part; the message argument
		// prints the full uri if the check fails.
		assertTrue(map.getDataString(), map.getDataString().contains("daddr=12 Main St, Springfield, IL, 62701"));
	}

	@Test
	public void theCustomersRouteListsAreOffered() throws Exception
	{
		Intent i = menu(stop("2025-07-15", "100001"), "Route Lists (1)");
		// The list type arrives as a serializable enum extra.
		assertEquals(Enumerations.RouteListTypes.CustomerStart, i.getSerializableExtra("ListType"));
		RouteLists lists = open(RouteLists.class, i);
		ListView lv = (ListView) lists.findViewById(R.id.lvRouteListsMain);
		assertEquals(1, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("Delivery check", ((TextView) row.findViewById(R.id.tvListDescription)).getText().toString());
		lv.performItemClick(row, 0, 0);
		assertNotNull(shadowOf(lists).getNextStartedActivity());
		// Opening the list is expected to record the customer's id on the DLV list row.
		assertEquals("1001", adb.getString("SELECT rl_Cuid FROM RouteLists WHERE rl_code='DLV'"));
	}

	@Test
	public void anInventoryCountMarksTheScannedGarmentOfTheCustomer() throws Exception
	{
		InvoiceHeader stop = stop("2025-07-15", "100001");
		Count count = open(Count.class, menu(stop, "Inventory Count"));
		EditText gid = (EditText) count.findViewById(R.id.txtGID);
		gid.setText("0000000000001001");
		// The 16-digit garment id is scanned by typing it and pressing Enter.
		enter(gid);
		assertEquals("1", text(count, R.id.lblSesVS));
		android.os.Bundle g = adb.getRecord("SELECT is_cuid, InventoryScan FROM garmis WHERE is_garment='0000000000001001'");
		assertEquals("1001", g.getString("is_cuid"));
		assertEquals("1", g.getString("InventoryScan"));
		// The count screen stays open for further scans.
		assertFalse(count.isFinishing());
	}

	@Test
	public void theStopScreensSayWhatIsMissingAndWriteNothing() throws Exception
	{
		InvoiceHeader stop = stop("2025-07-16", "100011");

		// A service note needs its level and its text.
		InvoiceServiceNotes notes = open(InvoiceServiceNotes.class, menu(stop, "Service Notes"));
		// OK is tapped before any level is chosen, and then again with the customer level and no
		// text; each tap gives its own message and no row is written.
		notes.findViewById(R.id.isn_btn_ok).performClick();
		assertEquals("Please choose either customer or invoice", alert());
		notes.findViewById(R.id.isn_r_customer).performClick();
		notes.findViewById(R.id.isn_btn_ok).performClick();
		assertEquals("Notes are required", alert());
		assertFalse(notes.isFinishing());
		assertEquals(0, adb.getInt("SELECT COUNT(*) FROM ServiceNotes"));

		// An attachment needs a picture.
		notes.findViewById(R.id.ibAddAttachment).performClick();
		InvoiceAddServiceAttachment add = open(InvoiceAddServiceAttachment.class, shadowOf(notes).getNextStartedActivity());
		type(add, R.id.isn_et_filename, "door");
		add.findViewById(R.id.isn_btn_save).performClick();
		assertEquals("Please add a picture to attach.", alert());
		assertEquals(0, adb.getInt("SELECT COUNT(*) FROM ServiceAttach"));

		// The plant delivers Monday to Friday: a Saturday is refused.
		NextDeliveryItems items = open(NextDeliveryItems.class, menu(stop, "On Demand Items"));
		((ViewGroup) items.findViewById(R.id.llPlaceHolder)).getChildAt(0).performClick();
		NextDelivery day = open(NextDelivery.class, shadowOf(items).getNextStartedActivity());
		((com.zalrafen.widgets.CalendarView) day.findViewById(R.id.cvDate)).setSelectedDate(7, 19, 2025);
		// The chosen day is refused with an alert, and riempod stays empty.
		menu(day, "OK");
		assertEquals("Invalid delivery day", alert());
		assertEquals(0, adb.getInt("SELECT COUNT(*) FROM riempod"));

		// A one-time address must be an e-mail address; nothing is sent.
		EmailGarmentScans mail = open(EmailGarmentScans.class, menu(stop, "Email Garment Scans"));
		// In one-time mode the typed value is validated, and it is refused before any send service
		// is queued.
		mail.findViewById(R.id.GarmentScansOneTime).performClick();
		type(mail, R.id.EmailAddress, "dana.acme.example");
		mail.findViewById(R.id.SendGarmScansEmail).performClick();
		assertEquals("Please enter a valid email", alert());
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	/**
	 * Drains the looper, then returns the latest alert's message. It throws a NullPointerException
	 * if no alert was shown.
	 */
	private static String alert()
	{
		idle();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
