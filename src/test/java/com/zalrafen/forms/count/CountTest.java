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
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrafen.OfficeFixture;
import com.zalrafen.R;
import com.zalrafen.database.ZalrafenDB;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
		adb = office.retrieve(1, 5, "07/15/2025");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		RuntimeEnvironment.getApplication().getSharedPreferences("Count", 0).edit().clear().commit();
	}

	static void until(BooleanSupplier done)
	{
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
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Count.class).putExtra("cuid", 0).putExtra("Inventory", false);
		return Robolectric.buildActivity(Count.class, i).setup().get();
	}

	@Test
	public void aTriggerPullCountsTheTagsTheReaderReads()
	{
		// the reader picked in Settings for the count station, with auto-connect
		RfidReader reader = RfidReader.pair("E28011700000021A,E28011700000021D,E2801170000002FF");
		RuntimeEnvironment.getApplication().getSharedPreferences("RFIDReaderSettings", Context.MODE_PRIVATE).edit()
				.putString("DeviceAddress", RfidReader.ADDRESS).putBoolean("AutoConnect", true).commit();
		Count count = count();
		((Spinner) count.findViewById(R.id.cboCountType)).setSelection(1);
		until(() -> count.findViewById(R.id.viewNOF).getVisibility() == View.VISIBLE);

		reader.pullTrigger();
		until(() -> text(count, R.id.lblSesNOF).equals("1"));
		assertEquals("1", text(count, R.id.lblSesVS));
		assertEquals("1", text(count, R.id.lblSesSC));
		assertEquals("Invalid Garment(s) Scanned, See List", text(count, R.id.lblMessage));
		Bundle shirt = adb.getRecord("SELECT is_proc_st, is_scanned FROM garmis WHERE is_rfid='E28011700000021A'");
		assertEquals("A", shirt.getString("is_proc_st"));
		assertEquals("1", shirt.getString("is_scanned"));
		assertEquals("Pull garment for service", adb.getRecord("SELECT InvalidScan FROM garmis WHERE is_rfid='E28011700000021D'").getString("InvalidScan"));
		assertEquals("Not on file", adb.getRecord("SELECT InvalidScan FROM garmis WHERE is_rfid='E2801170000002FF'").getString("InvalidScan"));
		assertEquals(1, count.getSharedPreferences("Count", 0).getInt("lnSesVS", 0));
	}
}
