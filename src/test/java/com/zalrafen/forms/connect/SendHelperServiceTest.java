/*
 * Runs one full send from start to finish. It starts an OfficeServer on a temporary directory and
 * registers the same device id and key in two places: the office's device table and the app's Reg
 * preferences. It seeds the app database with a route day and one invoice. It then starts
 * SendHelperService with operation 100 and the URL built from the server's port. The test waits
 * for the success or fail broadcast, then reads the office database back to prove the invoice
 * arrived. The invoice must carry the branch, route and date the day was created with.
 */
package com.zalrafen.forms.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.zalrafen.database.ZalrafenDB;
import com.zalrafen.parents.ZalrafenApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import stubs.office.OfficeServer;

/** A full send (operation 100) of the route database to the office stand-in, started in-process. */
@RunWith(RobolectricTestRunner.class)
public class SendHelperServiceTest
{
	@Test
	public void fullSendIsAnsweredWithSuccessAndTheOfficeHoldsTheSentRows() throws Exception
	{
		File data = Files.createTempDirectory("office").toFile();
		// The port is not fixed here. It is read back with getPort when the service URL is built,
		// and the finally block stops the server even if an assertion fails.
		OfficeServer server = OfficeServer.start(0, data, null);
		try
		{
			// A device the office knows, registered in the app with its key.
			try (Connection office = DriverManager.getConnection("jdbc:sqlite:" + server.getOfficeDatabase().getPath()))
			{
				office.createStatement().executeUpdate("INSERT INTO device(device_id, name, api_key) VALUES('dev-1', 'Truck 5', 'key-1')");
			}
			Application app = RuntimeEnvironment.getApplication();
			// These must match the device row just inserted, since the office refuses a send whose
			// key it does not hold. commit writes them synchronously, so they are in place before
			// the service starts.
			app.getSharedPreferences("Reg", Context.MODE_PRIVATE).edit().putString("DeviceID", "dev-1").putString("ApiKey", "key-1").commit();

			// The route day and one invoice changed on the route.
			ZalrafenDB adb = ((ZalrafenApplication) app).adb;
			adb.createDayInfo(1, 5, "2025-07-15", 0);
			// Dropping and recreating the table leaves exactly one invoice row. Modified defaults
			// to 1, so the insert below sets it without naming the column.
			adb.execSQL("DROP TABLE IF EXISTS rainvhhd");
			adb.execSQL("CREATE TABLE rainvhhd(hh_invoice text, hh_date text, hh_cuid integer, hh_status integer, Modified BIT NOT NULL DEFAULT 1)");
			// The invoice number keeps its leading spaces. The office query at the end matches the
			// same padded value.
			adb.execSQL("INSERT INTO rainvhhd(hh_invoice, hh_date, hh_cuid, hh_status) VALUES('  9001', '2025-07-15', 12, 1)");

			List<Intent> answers = new ArrayList<>();
			// Both the success and the fail action are registered, so a failure ends the wait at
			// once with its ErrorMessage instead of running out the loop.
			IntentFilter filter = new IntentFilter("com.zalrafen.custom.intent.action.send.success");
			filter.addAction("com.zalrafen.custom.intent.action.send.fail");
			app.registerReceiver(new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					answers.add(intent);
				}
			}, filter, Context.RECEIVER_NOT_EXPORTED);

			// The extras Sender.fullSend puts.
			Intent start = new Intent(app, SendHelperService.class);
			start.putExtra("CurrentOperation", 100);
			start.putExtra("URL", "http://127.0.0.1:" + server.getPort() + "/");
			start.putExtra("SendingAll", true);
			start.putExtra("RealTimeAccept", false);
			// Flags 0 and start id 1 deliver the start intent once, as a first start of the
			// service.
			Robolectric.buildService(SendHelperService.class, start).create().startCommand(0, 1);

			// The service works on its own thread; its broadcast arrives through the main looper.
			for (int i = 0; i < 400 && answers.isEmpty(); i++)
			{
				// The loop allows at most 400 rounds of 50 ms, about 20 seconds. Each round drains
				// the main looper so a broadcast queued from the service thread reaches the
				// receiver.
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}

			assertEquals(1, answers.size());
			Intent answer = answers.get(0);
			// ErrorMessage is passed as the assertion's failure text, so a fail broadcast reports
			// its reason.
			assertEquals(answer.getStringExtra("ErrorMessage"), "com.zalrafen.custom.intent.action.send.success", answer.getAction());
			assertEquals(100, answer.getIntExtra("CurrentOperation", -1));
			assertEquals("", answer.getStringExtra("ErrorMessage"));

			// The office stores sent rows with scope columns. These must equal branch 1 and route
			// 5 as given to createDayInfo, plus the day's date.
			try (Connection office = DriverManager.getConnection("jdbc:sqlite:" + server.getOfficeDatabase().getPath());
					ResultSet rs = office.createStatement().executeQuery("SELECT hh_cuid, hh_status FROM rainvhhd "
							+ "WHERE hh_invoice='  9001' AND hh_date='2025-07-15' AND scope_branch=1 AND scope_route=5 AND scope_date='2025-07-15'"))
			{
				assertTrue(rs.next());
				assertEquals(12, rs.getInt(1));
				assertEquals(1, rs.getInt(2));
			}
		}
		finally
		{
			// Stopping here frees the server's port and files whether the test passed or not.
			server.stop();
		}
	}
}
