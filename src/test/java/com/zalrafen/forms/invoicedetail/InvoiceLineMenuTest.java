/*
 * Robolectric tests that go from the invoice line screen's pop-up menu into each screen it starts,
 * then check what that screen writes to the retrieved route database. Before each test the
 * OfficeFixture rule retrieves a route into adb. line() opens InvoiceLine on a line, menu() taps
 * an entry by its text and returns the intent it started, and open() builds that screen.
 * Robolectric only records started activities, so each test builds the next screen itself and,
 * where the caller must see the outcome, hands the result back with receiveResult. Assertions read
 * several columns at once through row(), on SQL that joins them with '|' into one string.
 */
package com.zalrafen.forms.invoicedetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrafen.OfficeFixture;
import com.zalrafen.R;
import com.zalrafen.database.ZalrafenDB;
import com.zalrafen.forms.invoiceheader.InvoiceAddServiceAttachment;
import com.zalrafen.forms.soil.GarmentVerificationEntry;
import com.zalrafen.forms.wizards.addnewitemwizard.AniwMain;
import com.zalrafen.global.DatePrompt;
import com.zalrafen.widgets.CalendarView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;

/**
 * The line menu's screens and the add-item wizard on the sample route (stubs/sample.sql): Acme Diner's invoice 100001
 * of 07/15/2025, line 1 the shirt of wearer E001 (6 in inventory, IMD 1, lost rate 25.00), line 3 chipped-linen bath
 * towels (prebill 2) with single towels in bundles.
 */
@RunWith(RobolectricTestRunner.class)
public class InvoiceLineMenuTest
{
	@Rule
	public OfficeFixture office = new OfficeFixture();
	/**
	 * The route database from the last retrieve; row() and the tests' direct SQL both read it.
	 */
	private ZalrafenDB adb;

	@Before
	public void retrieve() throws Exception
	{
		// Retrieves the route with these arguments before every test, so each test's reads and
		// writes go to the database this call returns.
		adb = office.retrieve(1, 5, "07/15/2025");
	}

	/**
	 * Starts InvoiceLine with the invoice number, the date in yyyy-MM-dd (the retrieve took
	 * MM/dd/yyyy) and the hd_line number; setup() carries it through create, start and resume
	 * before it is returned.
	 */
	private InvoiceLine line(int hdLine)
	{
		Intent open = new Intent(RuntimeEnvironment.getApplication(), InvoiceLine.class);
		open.putExtra("Invoice", "100001");
		open.putExtra("Date", "2025-07-15");
		open.putExtra("Line", hdLine);
		return Robolectric.buildActivity(InvoiceLine.class, open).setup().get();
	}

	/** Opens the screen's menu, taps the item and returns the screen it starts. */
	private static Intent menu(Activity screen, String item)
	{
		screen.findViewById(R.id.menuButton).performClick();
		// Idling lets the pop-up show before the latest popup window is searched; if the text is
		// not in it, find returns null and the click throws.
		shadowOf(Looper.getMainLooper()).idle();
		View v = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), item);
		// The matching text is often a label inside a clickable row, so the search climbs parents
		// until it reaches a view that takes clicks.
		while (!v.isClickable())
			v = (View) v.getParent();
		v.performClick();
		// Idling again runs whatever the click posted; the returned intent is null when the item
		// started no activity, and callers that tap OK ignore it.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(screen).getNextStartedActivity();
	}

	/**
	 * Depth-first search for the first TextView, buttons included since they are TextViews, whose
	 * whole text equals the given string; returns null when none does.
	 */
	private static View find(View v, String text)
	{
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return v;
		// The instanceof check in the loop condition ends the loop at once on a leaf view.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
		{
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Builds the started screen from the intent menu() returned, carried through to resume as
	 * line() does.
	 */
	private static <T extends Activity> T open(Class<T> screen, Intent intent)
	{
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** A user types into a field after tapping it; Robolectric's getCurrentFocus answers what it is told. */
	private static void type(Activity screen, int id, String text)
	{
		EditText field = screen.findViewById(id);
		field.requestFocus();
		shadowOf(screen).setCurrentFocus(field);
		field.setText(text);
	}

	private static String text(Activity screen, int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Returns one value from the route database; the tests' SQL concatenates columns with '|' so
	 * one string compares a whole row.
	 */
	private String row(String sql)
	{
		return adb.getString(sql);
	}

	@Test
	public void aFutureInventoryDecreaseAsksForItsDateAndIsSavedOnTheLine()
	{
		InvoiceLine line = line(1);
		Intent change = menu(line, "Change Inventory");
		ChangeInventory screen = open(ChangeInventory.class, change);
		// D Delivery, FD Future decrease, I Inventory increase
		((Spinner) screen.findViewById(R.id.cboTranCode)).setSelection(1);
		type(screen, R.id.txtQty, "2");
		// The line's 6 in inventory less the decrease of 2 gives the 4 shown as the new inventory.
		assertEquals("4", text(screen, R.id.txtNewInv));
		// OK on a future decrease does not finish straight away: it first starts DatePrompt for
		// the date the decrease takes effect.
		screen.findViewById(R.id.cmdOK).performClick();

		Intent prompt = shadowOf(screen).getNextStartedActivity();
		assertEquals(DatePrompt.class.getName(), prompt.getComponent().getClassName());
		// the day after the last create date (rt_lcreate 2025-07-14)
		assertEquals("2025-07-15", prompt.getStringExtra("SelectedDate"));
		// The prompt answers with a date one week after the one it proposed; the screen then
		// finishes with RESULT_OK and the line holds quantity, code and that date.
		shadowOf(screen).receiveResult(prompt, Activity.RESULT_OK, new Intent().putExtra("SelectedDate", "2025-07-22"));

		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals("2|FD|2025-07-22", row("SELECT hd_inv_adj || '|' || hd_invadjtc || '|' || hd_invadjdte FROM rainvhdt WHERE hd_invoice='100001' AND hd_line=1"));
	}

	@Test
	public void theAdjustedIMDIsPricedOnTheLine()
	{
		InvoiceLine line = line(1);
		Intent adjust = menu(line, "Adjust IMD");
		AdjustIMD screen = open(AdjustIMD.class, adjust);
		// The screen opens showing the line's current IMD of 1.
		assertEquals("1", text(screen, R.id.txtCurrentIMD));
		type(screen, R.id.txtNewIMD, "3");
		screen.findViewById(R.id.cmdOK).performClick();
		// AdjustIMD's own result code and intent are handed to the line screen as Android would on
		// return; the row is read only after that.
		shadowOf(line).receiveResult(adjust, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

		// two more than the prebilled one, at the line's 1.25
		assertEquals("2|2.5", row("SELECT hd_imdaqty || '|' || hd_imdaamt FROM rainvhdt WHERE hd_invoice='100001' AND hd_line=1"));
	}

	@Test
	public void aLossReplacementAddsALineAtTheLostRate()
	{
		AddReplacementLine screen = open(AddReplacementLine.class, menu(line(1), "Add Replacement"));
		((RadioButton) screen.findViewById(R.id.rdoLost)).setChecked(true);
		// 01 Customer refused, LW Lost by wearer
		((Spinner) screen.findViewById(R.id.cboReason)).setSelection(1);
		type(screen, R.id.txtQty, "1");
		// The lost rate 25.00 times a quantity of 1 gives the 25.00 proposed as the amount.
		assertEquals("25.00", text(screen, R.id.txtAmount));
		screen.findViewById(R.id.cmdOK).performClick();

		// The new line is found by its trimmed adjustment code RC rather than by line number; the
		// amount reads 25.0 because SQLite concatenates the stored real number.
		assertEquals("E001|SHIRT01|1|25.0|LW", row("SELECT hd_empl || '|' || hd_sku || '|' || hd_adj_qty || '|' || hd_adj_amt || '|' || hd_reason "
				+ "FROM rainvhdt WHERE hd_invoice='100001' AND TRIM(hd_adj_cd)='RC'"));
	}

	@Test
	public void aLineNoteIsSavedWithThePhotoTheCameraTook() throws Exception
	{
		LineServiceNotes notes = open(LineServiceNotes.class, menu(line(1), "Service Notes"));
		((RadioButton) notes.findViewById(R.id.rdoLine)).setChecked(true);
		type(notes, R.id.txtNotes, "Torn pocket");
		// The attachment screen is reached from the notes screen's own menu while the typed note
		// is still on it.
		InvoiceAddServiceAttachment attach = open(InvoiceAddServiceAttachment.class, menu(notes, "Add Attachment"));
		attach.findViewById(R.id.isn_btn_picture).performClick();

		// the camera app writes its picture where it was told and answers RESULT_OK
		Intent camera = shadowOf(attach).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera is told where to write through EXTRA_OUTPUT; the test writes a 32×24 JPEG to
		// that URI itself, since no camera app runs here.
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (OutputStream os = attach.getContentResolver().openOutputStream(out))
		{
			Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
		}
		// The data intent is null, as it is from a camera that wrote to EXTRA_OUTPUT.
		shadowOf(attach).receiveResult(camera, Activity.RESULT_OK, null);
		// The name is typed without an extension; it is saved as pocket.jpg.
		type(attach, R.id.isn_et_filename, "pocket");
		attach.findViewById(R.id.isn_btn_save).performClick();

		assertEquals("L|1|Torn pocket", row("SELECT sn_level || '|' || sn_line || '|' || sn_notes FROM ServiceNotes WHERE sn_invoice='100001'"));
		assertEquals("L|1|pocket.jpg", row("SELECT sa_level || '|' || sa_line || '|' || sa_filename FROM ServiceAttach WHERE sa_invoice='100001'"));
		// A LENGTH above zero shows the picture's bytes were stored in sa_attachment.
		assertTrue(adb.getInt("SELECT LENGTH(sa_attachment) FROM ServiceAttach WHERE sa_invoice='100001'") > 0);
	}

	@Test
	public void theHoldoutAndSoilPullDatesAreSavedAndASoilPullAfterTheHoldoutIsRefused()
	{
		InvoiceLine line = line(1);
		Intent dates = menu(line, "Holdout Dates");
		LineDatePrompts screen = open(LineDatePrompts.class, dates);
		CalendarView cv = screen.findViewById(R.id.cvDate);
		// The holdout date is set on the calendar and confirmed through the screen's own menu OK.
		cv.setSelectedDate("2025-08-01");
		menu(screen, "OK");
		// After that OK the same screen asks for the soil pull date.
		assertEquals("Soil Pull Date", text(screen, R.id.lblTitle));
		cv.setSelectedDate("2025-08-04");
		menu(screen, "OK");
		// A soil pull three days after the holdout is refused with this dialog, and the screen
		// keeps asking.
		assertEquals("Soil pull date cannot be greater than the holdout date", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A soil pull one week before the holdout is accepted, and the screen's result is then
		// handed to the line.
		cv.setSelectedDate("2025-07-25");
		menu(screen, "OK");
		shadowOf(line).receiveResult(dates, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

		assertEquals("2025-08-01|2025-07-25", row("SELECT ei_holdout || '|' || hd_soilPull FROM rainvhdt WHERE hd_invoice='100001' AND hd_line=1"));
	}

	@Test
	public void theLinesSpecialInventoriesAndFutureTransactionsAreListed()
	{
		InvoiceLine line = line(1);
		// getView gets no recycled view, so each row is inflated from the adapter; the single
		// special inventory row shows its holdout in MM/dd/yyyy.
		ListView special = open(SpecialInventories.class, menu(line, "Special Inventories")).findViewById(R.id.lvLines);
		assertEquals(1, special.getAdapter().getCount());
		assertEquals("08/01/2025", ((TextView) special.getAdapter().getView(0, null, special).findViewById(R.id.txtHoldout)).getText().toString());
		// Future transactions use the same list id and read the row's txtHoldout label, which here
		// shows the transaction code FD.
		ListView future = open(FutureTransactions.class, menu(line, "Future Transactions")).findViewById(R.id.lvLines);
		assertEquals(1, future.getAdapter().getCount());
		assertEquals("FD", ((TextView) future.getAdapter().getView(0, null, future).findViewById(R.id.txtHoldout)).getText().toString());
	}

	@Test
	public void scannedBundlesFillTheLineUpToItsPrebill()
	{
		AssignBundles screen = open(AssignBundles.class, menu(line(3), "Assign Bundles"));
		for (String bundle : new String[] { "101", "102", "103" })
		{
			EditText gid = screen.findViewById(R.id.txtGID);
			gid.setText(bundle);
			// Each number is taken by an Enter key-down on the field.
			gid.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		}
		// three bundles of one on a prebill of 2
		assertEquals("Bundle not assigned. Over-fill not allowed.", text(screen, R.id.lblMessage));
		// OK on the screen's menu ends the scanning; the returned intent is not needed.
		menu(screen, "OK");

		// Only the first two bundles are stored, their numbers zero-padded to eight digits; the
		// inner ORDER BY gives GROUP_CONCAT a fixed order.
		assertEquals("00000101,00000102", row("SELECT GROUP_CONCAT(lb_BundleBC) FROM (SELECT lb_BundleBC FROM clBundles WHERE lb_cuid=1001 "
				+ "AND lb_InvoiceNumber='100001' ORDER BY lb_BundleBC)"));
	}

	@Test
	public void theInstallNotesShowTheLinesNote()
	{
		assertEquals("Hem sleeves one inch", text(open(InstallNotes.class, menu(line(1), "Install Notes")), R.id.in_tv_note));
	}

	@Test
	public void theGarmentVerificationCountAndReasonAreSavedOnTheLine()
	{
		GarmentVerificationEntry screen = open(GarmentVerificationEntry.class, menu(line(1), "Garment Verification"));
		// Two taps on increase take the count from 0 to 2.
		screen.findViewById(R.id.ce_btn_increase).performClick();
		screen.findViewById(R.id.ce_btn_increase).performClick();
		// MS Missing, SH Short, WO Worn out
		((Spinner) screen.findViewById(R.id.gve_cboReason)).setSelection(2);
		screen.findViewById(R.id.gve_btn_ok).performClick();

		assertEquals("2|WO", row("SELECT hd_GarmentVerificationCount || '|' || hd_GarmentVerificationReasonCode FROM rainvhdt WHERE hd_invoice='100001' AND hd_line=1"));
	}

	@Test
	public void garmentVerificationOnALockerInvoiceNamesTheLocker()
	{
		adb.execSQL("UPDATE rainvhhd SET hh_prt_lk=1 WHERE hh_invoice=?", new Object[] { "100001" });
		adb.execSQL("UPDATE rainvhdt SET hd_locker=? WHERE hd_invoice=? AND hd_line=1", new Object[] { "12", "100001" });
		GarmentVerificationEntry screen = open(GarmentVerificationEntry.class, menu(line(1), "Garment Verification"));
		assertEquals("Locker: 12", text(screen, R.id.gve_tv_empl));
	}

	@Test
	public void aNewRecurringItemAddedToTheDeliveryWritesItsLineAndCopyAddRow()
	{
		// Add New Item is on the invoice's lines screen, so that screen is opened here rather than
		// a single line.
		Intent open = new Intent(RuntimeEnvironment.getApplication(), InvoiceLines.class);
		open.putExtra("Invoice", "100001");
		open.putExtra("Date", "2025-07-15");
		InvoiceLines lines = open(InvoiceLines.class, open);
		Intent add = menu(lines, "Add New Item");
		AniwMain wizard = open(AniwMain.class, add);

		// A recurring item added to this delivery; the next page lists SKUs and the first is
		// picked.
		wizard.findViewById(R.id.rb_recurring).performClick();
		wizard.findViewById(R.id.cb_add_to_del).performClick();
		next(wizard);
		ListView skus = wizard.findViewById(R.id.lvSkus);
		skus.performItemClick(skus.getAdapter().getView(0, null, skus), 0, 0);
		next(wizard);
		next(wizard);
		// A new wearer is typed by name rather than picked from the invoice's wearers.
		wizard.findViewById(R.id.rb_new_wearer).performClick();
		type(wizard, R.id.aet_First_Name, "Ann");
		type(wizard, R.id.aet_Last_Name, "Lee");
		// transaction code, quantity and price; frequency, delivery days and first delivery: their defaults
		for (int i = 0; i < 8 && wizard.findViewById(R.id.cb_sat_del_day) == null; i++)
			next(wizard);
		// only the customer's days (MTWHF) can be ticked
		assertFalse(wizard.findViewById(R.id.cb_sat_del_day).isEnabled());
		assertTrue(wizard.findViewById(R.id.cb_mon_del_day).isEnabled());
		// Each skip loop stops once the page with the wanted view shows, after at most 8 pages; if
		// it never shows, the lookup returns null and the next step throws.
		for (int i = 0; i < 8 && wizard.findViewById(R.id.aet_spec_ins_1) == null; i++)
			next(wizard);
		type(wizard, R.id.aet_spec_ins_1, "Hem to 30 inches");
		// Pages advance until the Next button reads Finish; the press after that finishes the
		// wizard and asks for confirmation.
		for (int i = 0; i < 8 && !text(wizard, R.id.cmdNext).equals("Finish"); i++)
			next(wizard);
		next(wizard);
		// The confirmation's positive button saves; idling runs what the click posted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
		// one shirt of size L at its size price, delivered now, and the route add for the office
		assertEquals("Ann Lee|SHIRT01|L|1|12.0|RS", row("SELECT hd_firstn || ' ' || hd_lastn || '|' || hd_sku || '|' || hd_size_a || '|' || hd_adj_qty "
				+ "|| '|' || hd_adj_amt || '|' || hd_trn_cd FROM rainvhdt WHERE hd_invoice='100001' AND hd_firstn='Ann'"));
		// The copy/add row flags a route add that is both recurring and one-time, with delivery
		// code D and the special instruction typed in the wizard.
		assertEquals("1|1|1|D|Hem to 30 inches", row("SELECT ca_routeadd || '|' || ca_recurringadd || '|' || ca_onetimeadd || '|' || ca_trn_cd || '|' || ca_specIns1 "
				+ "FROM copyadd WHERE ca_invoice='100001'"));

		// InvoiceLines gets the wizard's RESULT_OK before Review New Items opens; the review then
		// lists the one new item.
		shadowOf(lines).receiveResult(add, Activity.RESULT_OK, null);
		ListView review = open(ReviewCopyAdds.class, menu(lines, "Review New Items")).findViewById(R.id.lvLines);
		assertEquals(1, review.getAdapter().getCount());
	}

	private static void next(Activity wizard)
	{
		// Clicks Next and idles the main looper so the page change is done before the caller looks
		// for the next page's views.
		wizard.findViewById(R.id.cmdNext).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
