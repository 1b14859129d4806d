/*
 * Follows a reader choice from Settings through BluetoothDeviceList and back. The test grants the
 * Bluetooth permissions, gives raroute one row with rt_count=1 so the reader row appears, and
 * pairs a single shadow device with the default adapter. Tapping Settings' first row starts the
 * picker for a result. That result is handed back by hand, after which the RFIDReaderSettings
 * preferences and the row's subtitle must name the reader with auto-connect.
 */
package com.zalrafen.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.Settings;
import com.zalrafen.database.ZalrafenDB;
import com.zalrafen.parents.ZalrafenApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Collections;
import java.util.HashSet;

/** The reader picker as Settings starts it from the Count Station row, with one paired reader. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothDeviceListTest
{
	@Test
	public void aPickedPairedReaderIsSavedBySettingsWithAutoConnect()
	{
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		// Settings shows the reader rows only with rt_count.
		ZalrafenDB adb = ((ZalrafenApplication) app).adb;
		// raroute is rebuilt with just the column Settings checks.
		adb.execSQL("DROP TABLE IF EXISTS raroute");
		adb.execSQL("CREATE TABLE raroute(rt_count integer)");
		adb.execSQL("INSERT INTO raroute VALUES(1)");

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice reader = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(reader).setName("Reader1");
		// The picker lists bonded devices, so this one paired reader is its only row.
		shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(reader)));

		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		ListView lvSettings = settings.findViewById(R.id.lvSettings);
		// Row 0 is the reader row.
		lvSettings.performItemClick(lvSettings.getAdapter().getView(0, null, lvSettings), 0, 0);
		ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(BluetoothDeviceList.class.getName(), request.intent.getComponent().getClassName());

		BluetoothDeviceList picker = Robolectric.buildActivity(BluetoothDeviceList.class, request.intent).setup().get();
		CheckBox chkAlwaysUse = picker.findViewById(R.id.chkAlwaysUse);
		assertEquals("Connect to reader automatically", chkAlwaysUse.getText().toString());
		// Checked before the device is tapped, so the result the tap returns carries auto-connect.
		chkAlwaysUse.setChecked(true);
		ListView lvDevices = picker.findViewById(R.id.lvDevices);
		assertEquals(1, lvDevices.getAdapter().getCount());
		lvDevices.performItemClick(lvDevices.getAdapter().getView(0, null, lvDevices), 0, 0);
		// Tapping a device sets the result and closes the picker.
		assertTrue(picker.isFinishing());

		// Robolectric does not pass results back on its own; this calls Settings with the picker's
		// result code and intent.
		shadowOf(settings).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		SharedPreferences prefs = app.getSharedPreferences("RFIDReaderSettings", Context.MODE_PRIVATE);
		assertEquals("Reader1", prefs.getString("Device", ""));
		assertEquals("00:11:22:33:44:55", prefs.getString("DeviceAddress", ""));
		assertTrue(prefs.getBoolean("AutoConnect", false));
		// A newly built row shows the saved reader name followed by " - Auto Connect".
		TextView status = lvSettings.getAdapter().getView(0, null, lvSettings).findViewById(R.id.tvSubText2);
		assertEquals("Reader1 - Auto Connect", status.getText().toString());
	}
}
