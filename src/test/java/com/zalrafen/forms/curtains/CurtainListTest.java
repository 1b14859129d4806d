/*
 * Builds, in the app database, only the route tables the curtain list and CurtainScanner read.
 * They hold two healthcare invoices, and only one of the customers tracks cubicle curtains. The
 * test checks that the list shows one row per delivery unit of the tracking customer, with counts
 * summed over its employees. It then checks that tapping the row starts CurtainScanner with
 * customer and unit ids that the scanner accepts and loads.
 */
package com.zalrafen.forms.curtains;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.database.ZalrafenDB;
import com.zalrafen.parents.ZalrafenApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Curtains tile's list on a route with one curtain-tracking hospital and one healthcare customer without tracking. */
@RunWith(RobolectricTestRunner.class)
public class CurtainListTest
{
	private ZalrafenDB adb()
	{
		// Every helper works on the application's own database, the same one the activities query.
		return ((ZalrafenApplication) RuntimeEnvironment.getApplication()).adb;
	}

	private void table(String name, String columns)
	{
		// The table is dropped first, so the schema given here replaces any table of the same
		// name.
		adb().execSQL("DROP TABLE IF EXISTS " + name);
		adb().execSQL("CREATE TABLE " + name + "(" + columns + ")");
	}

	@Test
	public void tappingADeliveryUnitOpensTheScannerOnItsInvoice()
	{
		// The header columns CurtainScanner reads default to a non-taxable invoice with no stop dates.
		table("rainvhhd", "hh_invoice text, hh_date text, hh_cuid integer, hh_name text, hh_account integer, hh_branch integer, "
				+ "hh_dept text, hh_healthcare integer, cu_TrackCubicleCurtains integer, hh_stop integer, hh_taxable integer DEFAULT 0, "
				+ "cu_gsttxbl integer DEFAULT 0, hh_hsttxbl integer DEFAULT 0, hh_freq integer DEFAULT 1, rdCount integer DEFAULT 1, "
				+ "hh_st_rsrt real DEFAULT 0, hh_st_dsrt real DEFAULT 0, hh_ci_rsrt real DEFAULT 0, hh_ci_dsrt real DEFAULT 0, "
				+ "hh_co_rsrt real DEFAULT 0, hh_co_dsrt real DEFAULT 0, hh_state text DEFAULT 'OH', cu_acid integer DEFAULT 0, "
				+ "cu_AccountCurtains integer DEFAULT 0, cu_stopdt text DEFAULT '1900-01-01'");
		// du_stopdt defaults to the same placeholder as cu_stopdt, so neither the unit nor the
		// customer counts as stopped.
		table("rainvhdt", "hd_invoice text, hd_date text, hd_duid integer, hd_msg text, du_stopdt text DEFAULT '1900-01-01'");
		// The per-employee counts are the figures the list row sums.
		table("riemploy", "em_cuid integer, em_duid integer, em_empl text, DeliveredCount integer, MovedCount integer, NOFCount integer");
		adb().execSQL("INSERT INTO rainvhhd(hh_invoice, hh_date, hh_cuid, hh_name, hh_account, hh_branch, hh_dept, hh_healthcare, cu_TrackCubicleCurtains, hh_stop) "
				+ "VALUES('  1001', '2024-03-05', 12, 'General Hospital', 1234, 1, '00001', 1, 1, 1), "
				+ "('  1002', '2024-03-05', 13, 'Clinic', 1235, 1, '00001', 1, 0, 2)");
		// Two lines of the same unit make one row.
		adb().execSQL("INSERT INTO rainvhdt(hd_invoice, hd_date, hd_duid, hd_msg) VALUES('  1001', '2024-03-05', 7, 'West Wing'), "
				+ "('  1001', '2024-03-05', 7, 'West Wing'), ('  1002', '2024-03-05', 3, 'Main')");
		// Both employees belong to customer 12, unit 7. Delivered is 2 + 1 = 3 and Moved is 1 + 0
		// = 1, as the row shows.
		adb().execSQL("INSERT INTO riemploy VALUES(12, 7, '101A', 2, 1, 0), (12, 7, '101B', 1, 0, 0)");

		CurtainList list = Robolectric.buildActivity(CurtainList.class).setup().get();
		ListView lv = list.findViewById(R.id.lvCurtainCustomers);
		// One row only: customer 13 has cu_TrackCubicleCurtains 0, and the two identical lines of
		// unit 7 collapse into one.
		assertEquals(1, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("West Wing", ((TextView) row.findViewById(R.id.tvDUName)).getText().toString());
		assertEquals("Delivered: 3  Moved: 1", ((TextView) row.findViewById(R.id.tvCounts)).getText().toString());
		// Clicking the adapter's view at position 0 stands for the user's tap.
		lv.performItemClick(row, 0, 0);

		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(CurtainScanner.class.getName(), next.getComponent().getClassName());
		assertEquals(12, next.getIntExtra("cuid", 0));
		assertEquals(7, next.getIntExtra("duid", 0));

		// The scanner accepts the extras: it loads that invoice's header and unit.
		CurtainScanner scanner = Robolectric.buildActivity(CurtainScanner.class, next).setup().get();
		assertEquals("General Hospital", ((TextView) scanner.findViewById(R.id.lblhh_name)).getText().toString());
		// The stored invoice number has leading spaces, which the scanner shows without them.
		assertEquals("1001", ((TextView) scanner.findViewById(R.id.lblhh_invoice)).getText().toString());
		assertEquals("West Wing", ((TextView) scanner.findViewById(R.id.lblhd_msg)).getText().toString());
	}
}
