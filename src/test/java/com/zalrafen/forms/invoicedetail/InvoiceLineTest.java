package com.zalrafen.forms.invoicedetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.database.ZalrafenDB;
import com.zalrafen.operations.InvoiceDetailOperations;
import com.zalrafen.parents.ZalrafenApplication;
import com.zalrafen.parents.ZalrafenMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

/** The line screen on an invoice of three garment lines of one wearer, with copy/adds allowed. */
@RunWith(RobolectricTestRunner.class)
public class InvoiceLineTest
{
	private ZalrafenDB adb()
	{
		// Tables are made on the application's own database, the one the screens open.
		return ((ZalrafenApplication) RuntimeEnvironment.getApplication()).adb;
	}

	private void table(String name, String columns)
	{
		// Dropping first means the test never meets a table with other columns already in it.
		adb().execSQL("DROP TABLE IF EXISTS " + name);
		adb().execSQL("CREATE TABLE " + name + "(" + columns + ")");
	}

	/**
	 * The column lists the line loader selects, so the tables hold what it reads. They are untyped
	 * but for hd_line, which the loader matches against a bound string.
	 */
	private static String loaderColumns(String field) throws Exception
	{
		// Reads a private static column list by reflection. Stripping the table prefix turns it
		// into column definitions: " rainvhdt.hd_line," becomes " hd_line integer,". Only a "
		// hd_line," with a space before it and a comma after it gets the type.
		Field f = InvoiceDetailOperations.class.getDeclaredField(field);
		f.setAccessible(true);
		return ((String) f.get(null)).replace("rainvhdt.", "").replace(" hd_line,", " hd_line integer,");
	}

	@Test
	public void swipingMovesToTheNextLineAndACopyHandsItsNextLineBack() throws Exception
	{
		table("raroute", "rt_invoice integer, rt_wo integer");
		adb().execSQL("INSERT INTO raroute VALUES(1, 1)");
		table("rainvhhd", loaderColumns("selectRainvhhd") + ", hh_invoice, hh_date, hh_account, hh_branch, hh_dept, hh_batch, hh_freq, hh_status");
		table("rainvhdt", loaderColumns("selectRainvhdt") + ", hd_cartNo");
		// Invoice and SKUs keep their padding; the intent extras below pass '  1001' as it is, so
		// the stored key must match it exactly.
		adb().execSQL("INSERT INTO rainvhhd(hh_invoice, hh_date, hh_name, hh_account, hh_branch, hh_dept, hh_healthcare, hh_cuid, hh_status) "
				+ "VALUES('  1001', '2024-03-05', 'First Stop', 1234, 1, '00001', 0, 12, 0)");
		adb().execSQL("INSERT INTO rainvhdt(hd_invoice, hd_date, hd_line, hd_empl, hd_sku, hd_desc, hd_size_a, hd_size_b, hd_duid, hd_trn_qty) "
				+ "VALUES('  1001', '2024-03-05', 1, '101', '  SHIRT ', 'Work shirt', 'M', '', 7, 5), "
				+ "('  1001', '2024-03-05', 2, '101', '  PANTS ', 'Work pants', '32', '30', 7, 5), "
				+ "('  1001', '2024-03-05', 3, '101', ' JACKET ', 'Jacket', 'L', '', 7, 1)");

		Intent listIntent = new Intent(RuntimeEnvironment.getApplication(), InvoiceLines.class);
		listIntent.putExtra("Invoice", "  1001");
		listIntent.putExtra("Date", "2024-03-05");
		InvoiceLines list = Robolectric.buildActivity(InvoiceLines.class, listIntent).setup().get();
		ExpandableListView lv = list.findViewById(R.id.lvLines);
		// A group view for row 0 is inflated with no recycled view and clicked as position 0,
		// which starts InvoiceLine for a result.
		View row = lv.getExpandableListAdapter().getGroupView(0, false, null, lv);
		lv.performItemClick(row, 0, 0);

		ShadowActivity.IntentForResult open = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(InvoiceLine.class.getName(), open.intent.getComponent().getClassName());
		InvoiceLine line = Robolectric.buildActivity(InvoiceLine.class, open.intent).setup().get();
		// The position label counts the three lines inserted above.
		assertEquals("Line 1 of 3", ((TextView) line.findViewById(R.id.lblLinePosition)).getText().toString());

		// swipeNext is called directly in place of a fling gesture.
		line.swipeNext();
		assertEquals("Line 2 of 3", ((TextView) line.findViewById(R.id.lblLinePosition)).getText().toString());
		assertEquals("Work pants", ((TextView) line.findViewById(R.id.txtLineDesc)).getText().toString());

		// Copy/Add opens for the line now shown.
		ZalrafenMenu menu = new ZalrafenMenu(line, line.findViewById(R.id.ivTitleBar));
		line.onPrepareZalrafenMenu(menu);
		line.onMenuItemSelected(menu.getItem("Copy/Add"));
		ShadowActivity.IntentForResult copy = shadowOf(line).getNextStartedActivityForResult();
		assertEquals(CopyAdd.class.getName(), copy.intent.getComponent().getClassName());
		assertEquals(2, copy.intent.getIntExtra("Line", 0));

		// CopyAdd's answer is made up here: the wearer copied and the line to go on with.
		Intent copied = new Intent();
		copied.putExtra("Wearer", "101");
		copied.putExtra("NextLine", 3);
		shadowOf(line).receiveResult(copy.intent, Activity.RESULT_OK, copied);

		// After a successful copy the line screen finishes and passes FromCopyAdd, NextLine and
		// Wearer up.
		assertTrue(line.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(line).getResultCode());
		Intent result = shadowOf(line).getResultIntent();
		assertTrue(result.getBooleanExtra("FromCopyAdd", false));
		assertEquals(3, result.getIntExtra("NextLine", 0));
		assertEquals("101", result.getStringExtra("Wearer"));

		// InvoiceLines offers the next item and reopens the line screen on it, straight into a copy.
		shadowOf(list).receiveResult(open.intent, Activity.RESULT_OK, result);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(3, next.getIntExtra("Line", 0));
		assertTrue(next.getBooleanExtra("OpenCopyAdd", false));
		assertEquals("101", next.getStringExtra("CopyAddWearer"));
	}
}
