package com.zalrafen.mobilevision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.zalrafen.EnforceAppRequirements;
import com.zalrafen.OfficeFixture;
import com.zalrafen.classes.Enumerations;
import com.zalrafen.database.ZalrafenDB;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.time.Duration;

/** GPS breadcrumbs: the tracking EnforceAppRequirements starts on a route that collects coordinates, against the office stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MobileVisionServiceTest
{
	@Rule
	public OfficeFixture office = new OfficeFixture();

	private final Application app = RuntimeEnvironment.getApplication();

	/** Route 5 with rt_CollectCustCoord on and the tracking window of the options given, passed by the location check; the tracking alarm then goes off. */
	private ZalrafenDB trackingAlarmGoesOff(String window) throws Exception
	{
		ZalrafenDB adb = office.retrieve(1, 5, "07/15/2025");
		adb.execSQL("UPDATE raroute SET rt_CollectCustCoord=1");
		adb.execSQL("UPDATE raplant SET " + window);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Robolectric.buildActivity(EnforceAppRequirements.class, new Intent().putExtra("Login", "DRIVER")).setup();
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		return adb;
	}

	@Test
	public void aFixOfTheTrackingIsPostedToTheOffice() throws Exception
	{
		trackingAlarmGoesOff("cf_mv_TrackStart='', cf_mv_TrackStop=''");
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(41.8781);
		fix.setLongitude(-87.6298);
		fix.setTime(System.currentTimeMillis());
		// the GPS gives its position until the first fix, calibrated over four, reaches the office
		OfficeFixture.runUntil(() ->
		{
			shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
			try (Connection c = office.office(); ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM location"))
			{
				return rs.next() && rs.getInt(1) > 0;
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		try (Connection c = office.office(); ResultSet rs = c.createStatement().executeQuery("SELECT branch, route, lat, lon, provider, locationtype FROM location"))
		{
			assertTrue(rs.next());
			assertEquals("1", rs.getString(1));
			assertEquals("5", rs.getString(2));
			assertEquals(41.8781, rs.getDouble(3), 1e-6);
			assertEquals(-87.6298, rs.getDouble(4), 1e-6);
			assertEquals("gps", rs.getString(5));
			assertEquals(Enumerations.MvLocationType.NORMAL.getValue(), rs.getInt(6));
		}
	}

	@Test
	public void withoutAnyFixTheTrackingStopsAndLetsTheDeviceSleep() throws Exception
	{
		trackingAlarmGoesOff("cf_mv_TrackStart='', cf_mv_TrackStop=''");
		Service s = Robolectric.buildService(MobileVisionService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
		// the GPS gives no fix and knows no last position: each of the four requests of the first fix waits out its 45 s
		for (int i = 0; i < 250 && !shadowOf(s).isStoppedBySelf(); i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			Thread.sleep(20);
		}
		assertTrue(shadowOf(s).isStoppedBySelf());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void outsideTheTrackingWindowNothingIsTracked() throws Exception
	{
		// a window stopping before it starts holds no time of day
		ZalrafenDB adb = trackingAlarmGoesOff("cf_mv_TrackStart='11:59 PM', cf_mv_TrackStop='12:00 AM'");
		Service s = Robolectric.buildService(MobileVisionService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
		for (int i = 0; i < 250 && !shadowOf(s).isStoppedBySelf(); i++)
			Thread.sleep(20);
		assertTrue(shadowOf(s).isStoppedBySelf());
		assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		assertEquals(0, adb.getInt("SELECT COUNT(*) FROM trackhist"));
	}
}
