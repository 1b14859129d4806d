package com.zalrafen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.zalrafen.database.ZalrafenDB;
import com.zalrafen.operations.ConnectOperations;
import com.zalrafen.parents.ZalrafenApplication;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubs.office.OfficeServer;

/**
 * Test rule: the office server stand-in started in-process on a free port (its sample office, or the data SQL file
 * given), the app registered with it as Register2 leaves it, and the route of a day retrieved from it into the app's
 * database as Retrieve does (PrepareData, FullRetrieve).
 */
public class OfficeFixture extends ExternalResource
{
	public OfficeServer server;
	private final String dataSql;

	public OfficeFixture()
	{
		this(null);
	}

	/** dataSql: a file replacing stubs/sample.sql, or null. */
	public OfficeFixture(String dataSql)
	{
		this.dataSql = dataSql;
	}

	@Override
	protected void before() throws Throwable
	{
		server = OfficeServer.start(0, Files.createTempDirectory("office").toFile(), dataSql == null ? null : new File(dataSql));
	}

	@Override
	protected void after()
	{
		server.stop();
	}

	public String url()
	{
		return "http://127.0.0.1:" + server.getPort() + "/";
	}

	public Connection office() throws Exception
	{
		return DriverManager.getConnection("jdbc:sqlite:" + server.getOfficeDatabase().getPath());
	}

	/** The device HH1 known to the office for the route, and the app's registration prefs as Register2 writes them. */
	public void register(int branch, int route) throws Exception
	{
		try (Connection office = office(); Statement st = office.createStatement())
		{
			st.executeUpdate("INSERT OR REPLACE INTO device(device_id, name, api_key) VALUES('dev-1', 'HH1', 'key-1')");
			st.executeUpdate("INSERT OR REPLACE INTO device_route(device_id, branch, route) VALUES('dev-1', " + branch + ", " + route + ")");
		}
		Application app = RuntimeEnvironment.getApplication();
		ConnectOperations.RegisterDevice(app, adb(), url(), "HH1", "" + branch, "" + route, "dev-1", false, false, "key-1");
	}

	/** Registers, retrieves the route of the date (MM/dd/yyyy) and opens it as the app's database. */
	public ZalrafenDB retrieve(int branch, int route, String date) throws Exception
	{
		register(branch, route);
		String q = "?Branch=" + branch + "&Route=" + route;
		read(call("PrepareData" + q + "&Date=" + date + "&Device=HH1"));
		byte[] body = read(call("FullRetrieve" + q + "&date=" + date));
		if (!new String(body, 0, 1024).trim().equals("Success"))
			throw new IllegalStateException(new String(body, 0, 1024).trim());
		ZalrafenDB adb = adb();
		adb.close();
		File db = new File(Environment.getDataDirectory(), "data/com.zalrafen/databases/Zalrafen");
		db.getParentFile().mkdirs();
		Files.write(db.toPath(), Arrays.copyOfRange(body, 1024, body.length));
		adb.open();
		return adb;
	}

	private HttpURLConnection call(String method) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL(url() + "Service.svc/" + method).openConnection();
		c.setRequestProperty("x-device-id", "dev-1");
		c.setRequestProperty("x-api-key", "key-1");
		return c;
	}

	private static byte[] read(HttpURLConnection c) throws Exception
	{
		try (InputStream in = c.getInputStream())
		{
			return in.readAllBytes();
		}
	}

	public static ZalrafenDB adb()
	{
		return ((ZalrafenApplication) RuntimeEnvironment.getApplication()).adb;
	}

	/**
	 * The Android system's part while the app works with the office: runs the main looper and each service the app
	 * starts (their answers come back as broadcasts) until done holds, or fails after 30 s.
	 */
	@SuppressWarnings("unchecked")
	public static void runUntil(BooleanSupplier done) throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); Thread.sleep(20))
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the app did not get there in 30 s");
			shadowOf(Looper.getMainLooper()).idle();
			Intent si;
			while ((si = shadowOf(app).getNextStartedService()) != null)
				Robolectric.buildService((Class<? extends Service>) Class.forName(si.getComponent().getClassName()), si).create().startCommand(0, 1);
		}
	}
}
