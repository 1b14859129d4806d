/*
 * Walks the stop screens of the fixture's route 5 end to end. It covers delivering with signature,
 * cash and truck seals; redating; crediting, including shared and taxed credits; the stop list's
 * icons and scroll restore; and the signature prompt's checks. Each test first calls retrieve,
 * which applies raw SQL to the office database and only then loads the route into the handheld, so
 * per-test office setup must go in through its arguments. Started screens are only recorded, so
 * each next screen is built from the recorded intent, and handBack returns its result to the
 * caller, unwinding the chain innermost first.
 */
package com.zalrafen.forms.invoiceheader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrafen.OfficeFixture;
import com.zalrafen.R;
import com.zalrafen.database.ZalrafenDB;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.sql.Statement;

/**
 * A stop of the sample office's route (07/15/2025) delivered, redated and credited through its screens: Acme Diner
 * (100001) pays cash on delivery and signs, Mercy Clinic (100002) is a charged healthcare stop that signs nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class InvoiceStopsTest
{
	@Rule
	public OfficeFixture office = new OfficeFixture();

	/**
	 * Set by retrieve; header and the database asserts read through it, so retrieve must run
	 * before them in each test.
	 */
	private ZalrafenDB adb;

	/**
	 * The office statements run before the route is loaded, so they become part of what the
	 * handheld receives. Changes made after loading must go to adb directly, as the list test
	 * does.
	 */
	private ZalrafenDB retrieve(String... officeUpdates) throws Exception
	{
		try (Statement st = office.office().createStatement())
		{
			for (String sql : officeUpdates)
				st.executeUpdate(sql);
		}
		adb = office.retrieve(1, 5, "07/15/2025");
		return adb;
	}

	/**
	 * Idles the main looper after setup so work posted during creation has run before the test
	 * touches any view.
	 */
	private static <T extends Activity> T start(Class<T> screen, Intent intent)
	{
		T a = Robolectric.buildActivity(screen, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/**
	 * The stop screen's extras, hh_invoice and hh_date, always on the route's date.
	 */
	private static Intent stop(String invoice)
	{
		return new Intent().putExtra("hh_invoice", invoice).putExtra("hh_date", "2025-07-15");
	}

	/** The intent of the invoice's stop screens ("Invoice" and "Date"), as the stop screen's menu gives it. */
	private static Intent invoice(String invoice)
	{
		return new Intent().putExtra("Invoice", invoice).putExtra("Date", "2025-07-15");
	}

	/**
	 * Takes the next activity started for a result and fails unless it is the expected class. Each
	 * call consumes one recorded start, so the calls must follow the order the screens started.
	 */
	private static ShadowActivity.IntentForResult next(Activity a, Class<?> screen)
	{
		ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(screen.getName(), next.intent.getComponent().getClassName());
		return next;
	}

	/** The finished screen's result handed back to the screen that asked for it. */
	private static void handBack(Activity caller, ShadowActivity.IntentForResult request, Activity done)
	{
		// The finished screen's own result code and data go back as the system would return them.
		// The looper is then idled so any start that follows is recorded.
		assertTrue(done.isFinishing());
		shadowOf(caller).receiveResult(request.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A stroke on the signature pad, and the initials typed, then Accept. */
	private static void sign(SignaturePrompt sp, String initials)
	{
		// The pad is the frame's first child. A down, move and up spread over 40 ms draw one
		// stroke across it, so the prompt sees a drawn signature.
		View pad = ((FrameLayout) sp.findViewById(R.id.frameLayout1)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 40, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 80, 30, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 140, 50, 0));
		((EditText) sp.findViewById(R.id.txtInitials)).setText(initials);
		sp.findViewById(R.id.cmdAccept).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first search that returns the first TextView whose text equals the label, or null.
	 * Buttons are TextViews, so any labelled view can be found this way.
	 */
	private static View withText(View root, String text)
	{
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
			{
				View v = withText(((ViewGroup) root).getChildAt(i), text);
				if (v != null)
					return v;
			}
		return null;
	}

	private static void click(Activity a, String text)
	{
		// The search is confined to the redate screen's date picker, so a day number elsewhere on
		// screen cannot be hit. A label that is not there makes the click throw
		// NullPointerException.
		withText(a.findViewById(R.id.ir_dp_redate), text).performClick();
	}

	/** The message of the alert shown, which is then closed. */
	private static String alert()
	{
		// Only the most recent alert is read, so each test checks an alert before the next one is
		// raised.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(d).getMessage().toString();
		d.dismiss();
		return message;
	}

	private String header(String column, String invoice)
	{
		// The query is built by concatenation, so it suits only the fixed column names and invoice
		// numbers these tests pass.
		return adb.getString("SELECT " + column + " FROM rainvhhd WHERE hh_invoice='" + invoice + "'");
	}

	@Test
	public void deliveringACodStopTakesTheSignatureAndTheCashAndOffersTheNextStop() throws Exception
	{
		retrieve();
		InvoiceHeader stop = start(InvoiceHeader.class, stop("100001"));
		stop.findViewById(R.id.cmdStart).performClick();
		stop.findViewById(R.id.cmdAccept).performClick();

		ShadowActivity.IntentForResult signing = next(stop, SignaturePrompt.class);
		SignaturePrompt sp = start(SignaturePrompt.class, signing.intent);
		sign(sp, "JD");

		ShadowActivity.IntentForResult cashing = next(sp, CashCollected.class);
		CashCollected cash = start(CashCollected.class, cashing.intent);
		// 21.5 is the whole invoice; the full credit test below takes off the same 21.50.
		assertEquals("21.5", ((EditText) cash.findViewById(R.id.cc_et_cash)).getText().toString());
		((EditText) cash.findViewById(R.id.cc_et_cash)).setText("2O.50");
		cash.findViewById(R.id.cc_btn_ok).performClick();
		assertEquals("Invalid cash amount", alert());
		assertFalse(cash.isFinishing());
		((EditText) cash.findViewById(R.id.cc_et_cash)).setText("20.50");
		((EditText) cash.findViewById(R.id.cc_et_check)).setText("1234");
		cash.findViewById(R.id.cc_btn_ok).performClick();
		// Results go back innermost first: cash to the signature prompt, then the prompt to the
		// stop screen.
		handBack(sp, cashing, cash);
		handBack(stop, signing, sp);

		assertEquals("1", header("hh_status", "100001"));
		assertEquals("JD", header("hh_initials", "100001"));
		assertTrue(adb.getInt("SELECT length(hh_signature) FROM rainvhhd WHERE hh_invoice='100001'") > 0);
		assertEquals(20.5, adb.getDouble("SELECT cashCollected FROM rainvhhd WHERE hh_invoice='100001'"), 0.001);
		assertEquals("1234", header("checkNumber", "100001"));
		// A prefix of 20 tells a time written now apart from a 1900 default without pinning the
		// clock.
		assertTrue(header("hh_stoptime", "100001").startsWith("20"));
		// After acceptance the same screen shows the route's next stop, 100002.
		assertEquals("Mercy Clinic", ((TextView) stop.findViewById(R.id.txt_hh_name)).getText().toString());
		assertEquals("Open", ((TextView) stop.findViewById(R.id.txtStatus)).getText().toString());
	}

	@Test
	public void aHealthcareStopSignedByNobodyGivesItsTruckSeals() throws Exception
	{
		retrieve();
		InvoiceHeader stop = start(InvoiceHeader.class, stop("100002"));
		stop.findViewById(R.id.cmdAccept).performClick();

		ShadowActivity.IntentForResult signing = next(stop, SignaturePrompt.class);
		// The prompt is returned unsigned, and the flow must still continue, to truck seals for
		// this stop.
		handBack(stop, signing, start(SignaturePrompt.class, signing.intent));
		ShadowActivity.IntentForResult sealing = next(stop, TruckSeals.class);
		TruckSeals seals = start(TruckSeals.class, sealing.intent);
		((EditText) seals.findViewById(R.id.txtToCustSeal)).setText("S100");
		((EditText) seals.findViewById(R.id.txtToPlantSeal)).setText("S200");
		seals.findViewById(R.id.cmdSealsOk).performClick();
		handBack(stop, sealing, seals);

		assertEquals("1", header("hh_status", "100002"));
		assertEquals("S100", header("hh_ToCustSeal", "100002"));
		assertEquals("S200", header("hh_ToPlantSeal", "100002"));
		// the last stop: nothing to offer next
		assertTrue(stop.isFinishing());
	}

	@Test
	public void aCodStopIsRedatedWithASignatureToTheRedateRoute() throws Exception
	{
		retrieve();
		// The controller is kept so the redate screen can be stopped and restarted around the
		// signature, as leaving the screen would do.
		ActivityController<InvoiceRedate> c = Robolectric.buildActivity(InvoiceRedate.class, invoice("100001")).setup();
		InvoiceRedate redate = c.get();
		((Spinner) redate.findViewById(R.id.ir_sp_reason)).setSelection(1);
		// Day 18 of the shown month, three days after the 07/15 route date, as the 2025-07-18
		// assert confirms.
		click(redate, "18");
		redate.findViewById(R.id.ir_btn_ok).performClick();

		ShadowActivity.IntentForResult signing = next(redate, SignaturePrompt.class);
		assertEquals("InvoiceRedate", signing.intent.getStringExtra("PreviousActivity"));
		// the signature screen stops the redate, which starts again (its reasons bound anew) before the result
		c.pause().stop();
		SignaturePrompt sp = start(SignaturePrompt.class, signing.intent);
		sign(sp, "JD");
		c.restart();
		handBack(redate, signing, sp);

		assertTrue(redate.isFinishing());
		assertEquals("3", header("hh_status", "100001"));
		assertEquals("2025-07-18", header("hh_redtdt", "100001"));
		assertEquals("02", header("hh_redtcod", "100001"));
		// The redate lands on route 6, not the retrieved route 5.
		assertEquals("6", header("hh_rdtroute", "100001"));
		assertEquals("JD", header("hh_initials", "100001"));
		assertTrue(adb.getInt("SELECT length(hh_signature) FROM rainvhhd WHERE hh_invoice='100001'") > 0);
	}

	@Test
	public void aChargedStopIsRedatedWithoutTheSignatureDeclined() throws Exception
	{
		retrieve();
		InvoiceRedate redate = start(InvoiceRedate.class, invoice("100002"));
		((Spinner) redate.findViewById(R.id.ir_sp_reason)).setSelection(1);
		click(redate, "18");
		redate.findViewById(R.id.ir_btn_ok).performClick();

		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you require a signature for the redate?", shadowOf(ask).getMessage().toString());
		// Answering no skips the signature prompt: the redate is saved and the screen finishes
		// without starting another activity.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(redate.isFinishing());
		assertEquals("3", header("hh_status", "100002"));
		assertEquals("2025-07-18", header("hh_redtdt", "100002"));
		assertEquals("02", header("hh_redtcod", "100002"));
		// A zero length shows that no signature was stored in the declined case.
		assertEquals(0, adb.getInt("SELECT length(hh_signature) FROM rainvhhd WHERE hh_invoice='100002'"));
	}

	@Test
	public void aRedateNeedsAReasonAndADeliveryDayWithinTheMaximumDays() throws Exception
	{
		retrieve();
		InvoiceRedate redate = start(InvoiceRedate.class, invoice("100002"));
		// No reason is chosen yet, so the reason check fires first even though the day is valid.
		click(redate, "18");
		redate.findViewById(R.id.ir_btn_ok).performClick();
		assertEquals("Please enter a redate reason", alert());

		((Spinner) redate.findViewById(R.id.ir_sp_reason)).setSelection(1);
		click(redate, "19"); // a Saturday
		redate.findViewById(R.id.ir_btn_ok).performClick();
		assertEquals("We do not make deliveries on that day of the week.", alert());

		// 30 days, and a day more for each weekend day passed: Friday 08/29 is past them
		click(redate, ">");
		// The picker is now on the next month after the > click, so 29 means 08/29.
		click(redate, "29");
		redate.findViewById(R.id.ir_btn_ok).performClick();
		assertEquals("Invoice cannot be redated more than 30  days from the original date", alert());

		// None of the three rejected attempts finishes the screen or changes the stop's status
		// from 0.
		assertFalse(redate.isFinishing());
		assertEquals("0", header("hh_status", "100002"));
	}

	@Test
	public void aSignedCreditCreditsEveryLineWithItsReason() throws Exception
	{
		retrieve();
		// With sharedCredit false, the whole amount of each line is credited.
		Intent i = invoice("100001").putExtra("sharedCredit", false);
		InvoiceCredit credit = start(InvoiceCredit.class, i);
		((Spinner) credit.findViewById(R.id.ic_sp_reason)).setSelection(1);
		credit.findViewById(R.id.ic_btn_ok).performClick();

		ShadowActivity.IntentForResult signing = next(credit, SignaturePrompt.class);
		assertEquals("InvoiceCredit", signing.intent.getStringExtra("PreviousActivity"));
		SignaturePrompt sp = start(SignaturePrompt.class, signing.intent);
		sign(sp, "JD");
		handBack(credit, signing, sp);

		assertTrue(credit.isFinishing());
		assertEquals("2", header("hh_status", "100001"));
		assertEquals("JD", header("hh_initials", "100001"));
		assertEquals(-21.5, adb.getDouble("SELECT hh_dtl_adj FROM rainvhhd WHERE hh_invoice='100001'"), 0.001);
		assertEquals(-12.5, adb.getDouble("SELECT hd_adj_amt FROM rainvhdt WHERE hd_invoice='100001' AND hd_line=1"), 0.001);
		assertEquals(-10, adb.getInt("SELECT hd_adj_qty FROM rainvhdt WHERE hd_invoice='100001' AND hd_line=1"));
		assertEquals("01", adb.getString("SELECT hd_reason FROM rainvhdt WHERE hd_invoice='100001' AND hd_line=1"));
	}

	@Test
	public void aSharedCreditWithoutSignatureCreditsHalfOfEachLine() throws Exception
	{
		retrieve();
		InvoiceCredit credit = start(InvoiceCredit.class, invoice("100002").putExtra("sharedCredit", true));
		// Without a stop minimum set up for the stop, the stop-minimum checkbox stays hidden.
		assertEquals(View.GONE, credit.findViewById(R.id.ic_chk_stopmin).getVisibility());
		((Spinner) credit.findViewById(R.id.ic_sp_reason)).setSelection(1);
		credit.findViewById(R.id.ic_btn_ok).performClick();

		assertTrue(credit.isFinishing());
		assertEquals("2", header("hh_status", "100002"));
		assertEquals("1", header("hh_sharedCredit", "100002"));
		// Half of the stop's single 12.00 line gives -6.00, and the header adjustment matches it
		// exactly.
		assertEquals(-6.0, adb.getDouble("SELECT hd_adj_amt FROM rainvhdt WHERE hd_invoice='100002'"), 0.001);
		assertEquals(-6.0, adb.getDouble("SELECT hh_dtl_adj FROM rainvhhd WHERE hh_invoice='100002'"), 0.001);
	}

	@Test
	public void aCreditOfATaxedStopMinimumUnderAvaTaxLeavesTheTaxOutstandingAndEndsTheStopAgain() throws Exception
	{
		// Office setup before loading: the raplant2 avatax flag on, the route allowed to credit
		// stop minimums, and stop 100002 given a taxable 25.00 stop minimum with a delivery
		// already ended at 08:30.
		retrieve("UPDATE raplant2 SET avatax=1", "UPDATE raroute SET rt_CreditStopMinimum=1",
				"UPDATE rainvhhd SET hh_stopmin=25, hh_mc_txbl=1, hh_taxable=1, hh_smpst=1, hh_starttime='2025-07-15 08:00:00',"
						+ " hh_stoptime='2025-07-15 08:30:00' WHERE hh_invoice='100002'");
		InvoiceCredit credit = start(InvoiceCredit.class, invoice("100002").putExtra("sharedCredit", false));
		// With the route allowing it and a stop minimum on the invoice, the checkbox opens already
		// checked.
		assertTrue(((CheckBox) credit.findViewById(R.id.ic_chk_stopmin)).isChecked());
		((Spinner) credit.findViewById(R.id.ic_sp_reason)).setSelection(1);
		credit.findViewById(R.id.ic_btn_ok).performClick();

		assertTrue(credit.isFinishing());
		assertEquals("2", header("hh_status", "100002"));
		assertEquals("1", header("OutstandingAdjustment", "100002"));
		assertEquals(1, adb.getInt("SELECT OutstandingAdjustment FROM rainvhdt WHERE hd_invoice='100002'"));
		// The line is credited its full 12.00, as in the shared test where half of it came to
		// -6.00.
		assertEquals(-12.0, adb.getDouble("SELECT hd_adj_amt FROM rainvhdt WHERE hd_invoice='100002'"), 0.001);
		// the ended delivery ends at the credit, as an accepted one does at its acceptance
		assertNotEquals("2025-07-15 08:30:00", header("hh_stoptime", "100002"));
	}

	@Test
	public void aCanadianCreditOfAStopMinimumKeepsTheGstOnIt() throws Exception
	{
		// Canadian tax is switched on at plant level, and the stop gets a GST-taxable 25.00 stop
		// minimum.
		retrieve("UPDATE raplant SET cf_canada=1", "UPDATE raroute SET rt_CreditStopMinimum=1",
				"UPDATE rainvhhd SET hh_stopmin=25, hh_mc_txbl=1, hh_taxable=1, hh_smpst=1, cu_gsttxbl=1, cu_exc_gst=1, hh_ci_rsrt=5 WHERE hh_invoice='100002'");
		InvoiceCredit credit = start(InvoiceCredit.class, invoice("100002").putExtra("sharedCredit", false));
		((Spinner) credit.findViewById(R.id.ic_sp_reason)).setSelection(1);
		credit.findViewById(R.id.ic_btn_ok).performClick();

		assertTrue(credit.isFinishing());
		// 5% GST of the 25.00 stop minimum
		assertEquals(1.25, adb.getDouble("SELECT hh_gst+hh_gst_adj FROM rainvhhd WHERE hh_invoice='100002'"), 0.001);
	}

	@Test
	public void theListShowsEachStopsStateAndComesBackWhereItWas() throws Exception
	{
		// Adds stops 3 to 30 to the office route so the list is long enough to scroll. The numbers
		// are padded to six digits, e.g. n=3 gives 100003 and n=30 gives 100030.
		StringBuilder more = new StringBuilder("INSERT INTO rainvhhd(scope_branch, scope_route, scope_date, hh_invoice, hh_date, hh_stop, hh_name, hh_paytype) VALUES");
		for (int n = 3; n <= 30; n++)
			more.append(n == 3 ? "" : ",").append("(1, 5, '2025-07-15', '1000").append(n < 10 ? "0" : "").append(n).append("', '2025-07-15', ").append(n).append(", 'Stop ").append(n).append("', 'L')");
		retrieve(more.toString());
		adb.execSQL("UPDATE rainvhhd SET hh_status=3, hh_redtcod='02' WHERE hh_invoice='100001'");
		adb.execSQL("UPDATE rainvhhd SET hh_status=1 WHERE hh_invoice='100002'");
		adb.execSQL("UPDATE rainvhdt SET hd_adj_amt=-8 WHERE hd_invoice='100001' AND hd_line=2");

		ActivityController<InvoiceHeaderList> c = Robolectric.buildActivity(InvoiceHeaderList.class).setup();
		ListView lv = c.get().getListView();
		// Waits up to about five seconds for all 30 rows from the loader thread.
		for (int i = 0; i < 250 && (lv.getAdapter() == null || lv.getAdapter().getCount() < 30); i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View first = lv.getAdapter().getView(0, null, lv);
		// The right-hand icon is checked by resource id: arrow_9 for the redated stop, yes for the
		// accepted one.
		assertEquals(R.drawable.arrow_9, shadowOf(((ImageView) first.findViewById(R.id.icon_image_inv_right)).getDrawable()).getCreatedFromResId());
		assertEquals("COD", ((TextView) first.findViewById(R.id.tvHHpaytype)).getText().toString());
		assertEquals("02", ((TextView) first.findViewById(R.id.tvHHredtcod)).getText().toString());
		assertEquals("$13.50", ((TextView) first.findViewById(R.id.tvHHinvamt)).getText().toString());
		assertEquals(Color.RED, ((TextView) first.findViewById(R.id.tvHHinvamt)).getCurrentTextColor());
		View second = lv.getAdapter().getView(1, null, lv);
		assertEquals(R.drawable.yes, shadowOf(((ImageView) second.findViewById(R.id.icon_image_inv_right)).getDrawable()).getCreatedFromResId());

		// scrolled down, a stop opened and closed: the list is read again, at the same place
		lv.setSelection(20);
		shadowOf(Looper.getMainLooper()).idle();
		// The first visible row is captured before the screen is stopped, to compare with the
		// relaunch extra.
		int shown = lv.getFirstVisiblePosition();
		assertTrue(shown > 0);
		// On restart the list finishes and starts itself again with the scroll position as the
		// position extra, instead of refreshing in place.
		c.pause().stop().restart();
		assertTrue(c.get().isFinishing());
		Intent again = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(shown, again.getIntExtra("position", -1));
	}

	@Test
	public void aSignatureNeedsAStrokeAndInitialsOrAFullNameWhenTheRouteAsks() throws Exception
	{
		// Requiring a full name relabels the initials field as Name and adds a three-character
		// minimum.
		retrieve("UPDATE raroute SET rt_ReqFullNameInvoice=1");
		// The prompt is started directly with the extras a stop screen would send, including the
		// total as text.
		SignaturePrompt sp = start(SignaturePrompt.class, stop("100001").putExtra("View", false).putExtra("Total", "20.50"));
		assertEquals("Name", ((TextView) sp.findViewById(R.id.textView2)).getText().toString());
		// The checks run in order: a stroke first, then a name, then its length. Each failing tap
		// leaves one alert, which is read and closed before the next.
		sp.findViewById(R.id.cmdAccept).performClick();
		assertEquals("Signature is required", alert());
		sign(sp, "");
		assertEquals("Name is required", alert());
		sign(sp, "JD");
		assertEquals("Minimum of 3 characters", alert());
		assertFalse(sp.isFinishing());
		// Jane Doe passes the three-character minimum that JD failed.
		sign(sp, "Jane Doe");
		// signed and named: the cash on delivery comes next
		next(sp, CashCollected.class);
	}
}
