/*
 * Fetches one device location for a callback. getLocation checks which of the GPS and network
 * providers are enabled, registers listeners for them when fine or coarse permission is granted,
 * and arms a ten-second timer. A GPS fix cancels the timer, delivers that location and removes
 * both listeners. Otherwise the timer task removes the listeners and reports the last known GPS
 * location, else the network one, else null. The synchronized claimResult flag lets only the first
 * of these two paths deliver; getLocation resets it for each request.
 */
package com.zalrafen.classes;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import java.util.Timer;
import java.util.TimerTask;

public class ZalrafenLocation {
    Timer timer1;
    LocationManager locationManager;
    LocationResult locationResult;
    Context currentContext;

    boolean gpsLocationAvailable = false;
    boolean networkLocationAvailable = false;
    boolean resultDelivered = false;

    /**
     * Atomic test-and-set: only the first caller after a reset gets true, so the GPS listener and
     * the timer task cannot both deliver.
     */
    private synchronized boolean claimResult() {
        if (resultDelivered) {
            return false;
        }
        resultDelivered = true;
        return true;
    }

    /**
     * Returns false, with nothing registered or scheduled, when neither provider is enabled. A
     * provider check that throws leaves its flag at the previous value, which is false on first
     * use. Without permission no listener is registered, but the timer still runs and reports
     * null.
     */
    public boolean getLocation(Context context, LocationResult result) {
        locationResult = result;
        currentContext = context;
        synchronized (this) {
            resultDelivered = false;
        }

        // The manager is looked up once and reused on later calls.
        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        try {
            gpsLocationAvailable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) { }

        try {
            networkLocationAvailable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) { }

        if (!gpsLocationAvailable && !networkLocationAvailable) {
            return false;
        }

        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (gpsLocationAvailable) {
                // A minimum time and distance of 0 asks for every update the provider produces;
                // the first one ends the wait.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
            }
            if (networkLocationAvailable) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
            }
        }

        timer1 = new Timer();
        // The task copies timer1 when it is constructed, so it cancels this timer even if a later
        // call replaces the field.
        timer1.schedule(new GetLastKnowLocation(context), 10000);

        return true;
    }

    LocationListener locationListenerGps = new LocationListener() {
        public void onLocationChanged(Location location) {
            timer1.cancel();
            if (claimResult()) {
                locationResult.gotLocation(location);
            }

            locationManager.removeUpdates(this);
            locationManager.removeUpdates(locationListenerNetwork);
        }
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    /**
     * On its first fix this listener only unregisters itself. Network positions reach the callback
     * only through the last-known lookup in the timer task.
     */
    LocationListener locationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {
            locationManager.removeUpdates(this);
        }
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    /**
     * Runs on the Timer's thread, so a callback from this path does not arrive on the thread that
     * called getLocation.
     */
    class GetLastKnowLocation extends TimerTask {
        private Context context;
        private final Timer timer = timer1;

        GetLastKnowLocation(Context context) {
            this.context = context;
        }

        public void run() {
            timer.cancel();
            // Listeners are removed before the claim check, so updates stop even when the GPS
            // listener has already delivered.
            locationManager.removeUpdates(locationListenerGps);
            locationManager.removeUpdates(locationListenerNetwork);
            if (!claimResult()) {
                return;
            }

            Location net_loc = null, gps_loc = null;

            if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if(gpsLocationAvailable) {
                    gps_loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }

                if(networkLocationAvailable) {
                    net_loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            } else {
                locationResult.gotLocation(null);
                return;
            }

            if (gps_loc != null && net_loc != null) {
                // GPS is preferred when both are known
                locationResult.gotLocation(gps_loc);
            } else if (gps_loc != null) {
                locationResult.gotLocation(gps_loc);
            } else if (net_loc != null) {
                locationResult.gotLocation(net_loc);
            } else {
                locationResult.gotLocation(null);
            }
        }
    }

    /**
     * The callback receives null when no location could be obtained.
     */
    public static abstract class LocationResult {
        public abstract void gotLocation(Location location);
    }
}
