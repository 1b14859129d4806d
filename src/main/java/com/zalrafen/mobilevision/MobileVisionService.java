package com.zalrafen.mobilevision;

import android.Manifest;
import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.zalrafen.classes.Enumerations;
import com.zalrafen.classes.ExportTableData;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.database.ZalrafenDB;
import com.zalrafen.operations.ConnectOperations;
import com.zalrafen.parents.ZalrafenApplication;
import com.zalrafen.wcfclient.RestClient;

import cz.msebera.android.httpclient.client.ClientProtocolException;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each intent queues one location request for an invoice. Requests are processed one at a time on
 * the worker thread, stored in trackhist and uploaded.
 */
public class MobileVisionService extends IntentService {

    public MobileVisionService(){
        super("MobileVisionService");
        Log.v("ZalrafenDataBackup", "Service Constructor");
    }
    protected ZalrafenDB adb;
    private LocationManager lm;
    private Handler noGpsHandler;
    private Handler noLocationHandler;
    private PowerManager pm;
    private PowerManager.WakeLock wl;

    private Enumerations.MvLocationType locationType;
    private Location plantloc;
    private Location lastLocation;
    private Location LastSavedLoc;

    private boolean newLocationFound = false, gpsFound = false, networkFound = false;

    private String invoice;
    private String invoiceDate;
    private int tries = 3;
    private int lnUsedLastLoc;
    private static final int LOCATION_CHECK_SPEED = 65;
    /**
     * Metres, compared against Location.distanceTo.
     */
    private static final int LOCATION_CHECK_DISTANCE = 80500;
    private static final int GPS_NORMAL_WAIT_TIME = 35000;
    private static final int GPS_QUICK_WAIT_TIME = 10000;
    private static final int NETWORK_NORMAL_WAIT_TIME = 10000;
    private static final int NETWORK_QUICK_WAIT_TIME = 8000;
    /**
     * 120,000 ms.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    private LinkedList<Location> locations;
    private boolean calibrate = false;
    private String lsError;


    @Override
    public void onCreate(){
        super.onCreate();
        Log.v("ZalrafenDataBackup", "Service OnCreate");
        locationRequests = new LinkedList<>();
        getSkippedLocations();
        pm = (PowerManager)this.getSystemService(POWER_SERVICE);
        // Keeps the CPU running while waiting for fixes with the screen off. It has no timeout, so
        // it must be released in killService or onDestroy.
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zalrafen:CPUWAKELOCK");
        wl.acquire();
    }

    /**
     * Static queue shared by every instance of the service. The head is the request being worked
     * on; it leaves only through informFinish, so each request must reach informFinish exactly
     * once.
     */
    private static LinkedList<LocationRequest> locationRequests;

    /**
     * Rows with branch -1 are placeholders for requests that have no fix yet. Reloading them here
     * puts them back in the queue after a restart. Placeholders with a blank invoice are not
     * queued.
     */
    private void getSkippedLocations(){
        openDB();
        Cursor c = adb.rawQuery("SELECT invoice, invoicedate, locationtype FROM trackhist WHERE branch =-1");
        if(c.getCount() > 0){
            c.moveToFirst();
            for(int x = 0; x < c.getCount(); x++){
                if(!c.getString(c.getColumnIndexOrThrow("invoice")).trim().equals("")){
                    LocationRequest locRequest = new LocationRequest(Enumerations.MvLocationType.getLocationType(c.getInt(c.getColumnIndexOrThrow("locationtype"))),
                            c.getString(c.getColumnIndex("invoice")),
                            c.getString(c.getColumnIndexOrThrow("invoiceDate")));
                    locationRequests.add(locRequest);
                    c.moveToNext();
                }
            }
        }
            c.close();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!shouldServiceBeRunning())
            return;

        Log.v("ZalrafenDataBackup", "Intent sent to MobileVision service. Queue length: " + Integer.toString(locationRequests.size()));
        Enumerations.MvLocationType locationType = Enumerations.MvLocationType.getLocationType(intent.getExtras().getInt("LocationType"));
        String invoice = intent.getExtras().getString("Invoice");
        String invoicedate = intent.getExtras().getString("InvoiceDate");
        // A placeholder row is written only for a positive location type with a non-null,
        // non-blank invoice and a non-null date. saveLocation deletes it once a real fix for that
        // invoice is stored.
        if(!(locationType.getValue() <= 0) && !(invoice == null) && !(invoicedate == null) && !invoice.trim().equals(""))
            insertEmptyLocation(locationType, invoice, invoicedate);

        LastSavedLoc = new Location("");

        // Placeholder rows (branch -1) hold no position, so only saved fixes are read.
        Cursor ds = adb.rawQuery("SELECT trackdate,lat,lon FROM trackhist WHERE branch >-1 ORDER BY trackdate DESC");

        // The three extra entries plus the one added below make four queue entries for the same
        // request. That matches the four fixes getCalibratedLocation waits for. The null check
        // limits this to the first request seen by this instance.
        if (ds.getCount() == 0) {

            // No history yet: queue extra requests so the first fix can be calibrated
            if(locations == null) {
                LocationRequest locationRequest = new LocationRequest(locationType, invoice, invoicedate);
                locationRequests.add(locationRequest);
                locationRequests.add(locationRequest);
                locationRequests.add(locationRequest);
                calibrate = true;
                locations = new LinkedList<Location>();
            }

        } else {
            ds.moveToFirst();

            LastSavedLoc.setLatitude(ds.getDouble(1));
            LastSavedLoc.setLongitude(ds.getDouble(2));

            SimpleDateFormat df = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");

            try {
                // A missing date falls back to now. A parse failure leaves the time at 0.
                Date ad = ds.getString(0) == null || ds.getString(0) == "" ? new Date()
                          : df.parse(ds.getString(0));
                LastSavedLoc.setTime(ad.getTime());
            } catch (ParseException ex) {
            }
        }
        ds.close();

        tries = 3;
        LocationRequest locationRequest = new LocationRequest(locationType, invoice, invoicedate);
        locationRequests.add(locationRequest);

        if(locationRequests.size() > 0) {
            doBackgroundWork();
        }
    }

    public void insertEmptyLocation(Enumerations.MvLocationType locationType, String invoice, String invoicedate){

        ContentValues ds = new ContentValues();

        ds.put("locationtype", locationType.getValue());
        ds.put("invoice", invoice);
        ds.put("invoicedate", invoicedate);
        ds.put("branch", -1);
        adb.insert("trackhist", ds);
    }

    /**
     * True when the current time of day lies inside the configured start and stop times, both ends
     * inclusive. Times parse as "h:mm a", for example "6:00 AM". An unparsable start means
     * midnight and an unparsable stop means 23:59:59. A stop earlier than the start never matches.
     */
    public boolean shouldServiceBeRunning(){
        openDB();
        SystemOptions options = adb.getSystemOptions();
        SimpleDateFormat df = new SimpleDateFormat("h:mm a");
        Calendar Start = GregorianCalendar.getInstance();
        try {
            Start.setTime(df.parse(options.cf_mv_TrackStart));
        } catch (ParseException e) {
            Start.set(Calendar.HOUR_OF_DAY, 0);
            Start.set(Calendar.MINUTE, 0);
            Start.set(Calendar.SECOND, 0);
            e.printStackTrace();
        }
        Calendar Stop = GregorianCalendar.getInstance();
        try {
            Stop.setTime(df.parse(options.cf_mv_TrackStop));
        } catch (ParseException e) {
            Stop.set(Calendar.HOUR_OF_DAY, 23);
            Stop.set(Calendar.MINUTE, 59);
            Stop.set(Calendar.SECOND, 59);
            e.printStackTrace();
        }

        Calendar Current = GregorianCalendar.getInstance();

        // Fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH. A parsed time carries the epoch
        // date, so it is moved to today before comparing.
        Start.set(Calendar.YEAR, Current.get(1));
        Start.set(Calendar.MONTH, Current.get(2));
        Start.set(Calendar.DAY_OF_MONTH, Current.get(5));

        Stop.set(Calendar.YEAR, Current.get(1));
        Stop.set(Calendar.MONTH, Current.get(2));
        Stop.set(Calendar.DAY_OF_MONTH, Current.get(5));

        return Current.compareTo(Start) >= 0 && Current.compareTo(Stop) <= 0;
    }

    /**
     * Drops the finished head. Starts the next request or stops the service, which releases the
     * wake lock.
     */
    public void informFinish(){
        locationRequests.remove();
        if(locationRequests.size() > 0) {
            Log.v("ZalrafenDataBackup", "Processing another request. Queue size = " + Integer.toString(locationRequests.size()));
            doBackgroundWork();
        }
        else{
            killService();
        }
    }

    public void killService(){
        if(wl != null && wl.isHeld()) {
            wl.release();
        }
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.v("ZalrafenDataBackup", "Service OnDestroy");
        if (lm != null) {
            if (gpsLocationListener != null)
                lm.removeUpdates(gpsLocationListener);

            if (networkLocationListener != null)
                lm.removeUpdates(networkLocationListener);
        }
        lm = null;

        if(wl != null && wl.isHeld()) {
            wl.release();
        }
        wl = null;
    }

    protected RestClient rc;

    /**
     * Uploads every unsent real row (sent=0, branch above -1). The server is expected to answer
     * JSON with a boolean "Item" and, on failure, an "Error" string. Rows are marked sent only
     * after "Item" is true. rc is cleared only on success, so a failed client is reused next time.
     */
    private boolean sendLocations() {
        if (rc == null) {
            String lsURL = this.getSharedPreferences("Reg", 0).getString("URL", "");
            rc = new RestClient(getApplicationContext(), lsURL + "Service.svc/");
        }

        try {
            ExportTableData etd = ConnectOperations.exportTable(adb, "trackhist", " SELECT branch, route, trackdate, lat, lon, provider, speed, accuracy, bearing, locationtype, invoice, invoicedate, ActualTime, UsedLastLoc FROM trackhist WHERE sent=0 AND branch >-1", "", false);
            rc.setMethod("PostAllLocations");
            JSONObject jobj = new JSONObject();
            jobj.put("TableName", "trackhist");
            jobj.put("ColumnNames", etd.columns.toString());
            jobj.put("Data", etd.data.toString());
            rc.AddHeader("Content-Type", "application/json");
            Log.v("ZalrafenDataBackup", "Request" + jobj.toString());
            rc.entity = (jobj.toString());
        } catch (JSONException ex) {
            Log.v("ZalrafenDataBackup", "Error parse data to send locations. " + ex.getMessage());
            ex.printStackTrace();
            lsError = ex.getMessage();
            return false;
        }
        try {
            Log.v("ZalrafenDataBackup", "Sending locations.");
            rc.Execute(RestClient.RequestMethod.POST);
        } catch (ClientProtocolException ex) {
            Log.v("ZalrafenDataBackup", "Sending location ClientProtocolException error " + ex.getMessage());
            ex.printStackTrace();
            lsError = ex.getMessage();
            return false;
        } catch (IOException ex) {
            Log.v("ZalrafenDataBackup", "Sending location IOException error " + ex.getMessage());
            ex.printStackTrace();
            lsError = ex.getMessage();
            return false;
        } catch (Exception ex) {
            Log.v("ZalrafenDataBackup", "Sending location Exception error " + ex.getMessage());
            ex.printStackTrace();
            lsError = ex.getMessage();
            return false;
        }
        String response = rc.getResponse();
        try {
            JSONObject jobj = new JSONObject(response);
            if (!jobj.getBoolean("Item")) {
                lsError = jobj.getString("Error").trim();
                Log.v("ZalrafenDataBackup", "Sending location Cloud Service error " + lsError);
                return false;
            }
        } catch (JSONException ex) {
            Log.v("ZalrafenDataBackup", "Sending location JSONException error " + ex.getMessage());
            Log.v("ZalrafenDataBackup", "Raw message: " + response.trim());
            ex.printStackTrace();
            lsError = ex.getMessage();
            return false;
        }

        lastLocation = null;
        rc = null;
        // Placeholder rows (branch -1) are never uploaded or marked.
        adb.execSQL("UPDATE trackhist SET sent=1 WHERE branch >-1");

        return true;
    }

    /**
     * Peeks rather than removes, so the request stays queued until informFinish. A null invoice or
     * date is replaced by an empty string.
     */
    protected void doBackgroundWork() {
        Log.v("ZalrafenDataBackup", "doBackgroundwork");
        openDB();
        lsError = "";
        gpsFound = false;
        networkFound = false;
        newLocationFound = false;
         LocationRequest request = locationRequests.peek();
        this.locationType = request.getLocationType();
        this.invoice = request.getInvoice();
        if(invoice == null)
            invoice = "";
        this.invoiceDate= request.getInvoiceDate();
        if(invoiceDate == null)
            invoiceDate = "";
        Log.v("ZalrafenDataBackup", "Processing: " + Integer.toString(locationType.getValue()) + " : '" + invoice.trim() + "' : '" + invoiceDate + "'");
        if (!collectLocation())
            LogError();
    }

    private void LogError() {
        Log.v("ZalrafenDataBackup", lsError);
    }

    private boolean collectLocation() {
        if (!getLocation(this)) {
            lsError = "GPS and network locations are both currently unavailable";
            return false;
        }
        return true;
    }

    /**
     * Tries GPS first, then network, within a time budget. NORMAL waits 35 s for GPS and 45 s in
     * total; any other type waits 10 s for GPS and 18 s in total. If GPS is disabled, network is
     * requested at once. Without location permission only the overall timeout is posted.
     */
    public boolean getLocation(Context context) {
        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        int lnWaitGPS = this.locationType == Enumerations.MvLocationType.NORMAL ? GPS_NORMAL_WAIT_TIME : GPS_QUICK_WAIT_TIME;
        int lnWaitNetwork = this.locationType == Enumerations.MvLocationType.NORMAL ? NETWORK_NORMAL_WAIT_TIME : NETWORK_QUICK_WAIT_TIME;

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsLocationListener);
                noGpsHandler = new Handler();
                noGpsHandler.postDelayed(getNetworkLocation, lnWaitGPS);
            } else if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkLocationListener);
            }
        }
        if (noLocationHandler == null)
            noLocationHandler = new Handler();
        noLocationHandler.removeCallbacks(noNewLocationFound);
        noLocationHandler.postDelayed(noNewLocationFound, lnWaitGPS + lnWaitNetwork);

        // Blocks this worker thread while the listeners and timeouts run
        Looper.loop();
        if (noGpsHandler != null) {
            noGpsHandler.removeCallbacks(getNetworkLocation);
            noGpsHandler = null;
        }

        if (noLocationHandler != null) {
            noLocationHandler.removeCallbacks(noNewLocationFound);
            noLocationHandler = null;
        }
        return true;
    }

    /**
     * Overall timeout. It runs only if no listener delivered a fix first. It stops both listeners,
     * then falls back to each provider's last known fix and keeps the better one. When neither
     * provider has one, nothing is saved and the request is finished.
     */
    Runnable noNewLocationFound = new Runnable() {
        @Override
        public void run() {
            if (lm != null) {
                lm.removeUpdates(gpsLocationListener);
                lm.removeUpdates(networkLocationListener);
                if (!gpsFound && !networkFound && !newLocationFound) {
                    Location gpsloc = null, netloc = null;
                    if (ActivityCompat.checkSelfPermission(MobileVisionService.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(MobileVisionService.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        gpsloc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        netloc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }

                    if (gpsloc != null && netloc == null)
                        lastLocation = gpsloc;
                    else if (gpsloc == null && netloc != null)
                        lastLocation = netloc;
                    else if (gpsloc == null && netloc == null)
                        lastLocation = null;
                    else {

                        if (isBetterLocation(gpsloc, netloc))
                            lastLocation = gpsloc;
                        else
                            lastLocation = netloc;
                    }
                    if (lastLocation != null && LastSavedLoc != null) {

                        lnUsedLastLoc = 0;

                        // While calibrating, each fix is only collected until four exist; the
                        // request is still consumed through informFinish.
                        if(calibrate){
                            locations.add(lastLocation);
                            if(!getCalibratedLocation()){
                                informFinish();
                                return;
                            }
                        }

                        if (lastLocation != null) {
                            saveLocation(lastLocation);
                            sendLocations();
                        }
                    }
                    informFinish();
                }
            }
        }
    };

    /**
     * Runs after the GPS wait. It adds network updates while the GPS listener stays registered, so
     * whichever fix arrives first is used.
     */
    Runnable getNetworkLocation = new Runnable() {
        @Override
        public void run() {
            if (lm != null) {
                if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    if ((ActivityCompat.checkSelfPermission(MobileVisionService.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(MobileVisionService.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkLocationListener);
                    }
                }
            }
        }
    };

    /**
     * The first fix cancels both pending timeouts and both listeners, so exactly one fix is
     * handled per request. gpsFound and networkFound follow the fix's reported provider, not the
     * listener it came through.
     */
    LocationListener gpsLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if ((location != null) && (lm != null)) {
                newLocationFound = true;
                if (noLocationHandler != null) {
                    noLocationHandler.removeCallbacks(noNewLocationFound);
                }
                if (noGpsHandler != null) {
                    noGpsHandler.removeCallbacks(getNetworkLocation);
                }
                if (networkLocationListener != null) {
                    lm.removeUpdates(networkLocationListener);
                }
                // Unregistered before saving so no second callback arrives for the same request.
                lm.removeUpdates(this);
                if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                    gpsFound = true;
                }
                if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
                    networkFound = true;
                }

                lastLocation = location;

                lnUsedLastLoc = 0;

                if(calibrate){
                    locations.add(location);
                    if(!getCalibratedLocation()){
                        informFinish();
                        return;
                    }
                }

                try {
                    saveLocation(lastLocation);
                    sendLocations();
                } catch (Exception ete) {
                    ete.printStackTrace();
                }

                informFinish();
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {
        }
    };
    LocationListener networkLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if ((location != null) && (lm != null)) {
                newLocationFound = true;

                if (noLocationHandler != null) {
                    noLocationHandler.removeCallbacks(noNewLocationFound);
                }

                if (gpsLocationListener != null) {
                    lm.removeUpdates(gpsLocationListener);
                }

                lm.removeUpdates(this);

                if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                    gpsFound = true;
                }
                if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
                    networkFound = true;
                }
                lastLocation = location;

                lnUsedLastLoc = 0;

                if(calibrate){
                    locations.add(lastLocation);
                    if(!getCalibratedLocation()){
                        informFinish();
                        return;
                    }
                }

                try {
                    saveLocation(lastLocation);
                    sendLocations();
                } catch (Exception ete) {
                    ete.printStackTrace();
                } catch (Throwable throwable) {
                    throw throwable;
                }

                informFinish();
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {
        }
    };

    /**
     * Reuses the application's shared database object and calls open on every use.
     */
    protected void openDB() {
        if (adb == null) {
            ZalrafenApplication aa = (ZalrafenApplication) getApplication();
            adb = aa.adb;
        }
        adb.open();
    }

    protected void closeDB() {
        if (adb != null)
            adb = null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returns true when location0 should be preferred. More than two minutes newer wins and more
     * than two minutes older loses. Otherwise more accurate wins, newer and not less accurate
     * wins, and newer, same provider and at most 200 m less accurate also wins. A null location1
     * always loses.
     */
    protected boolean isBetterLocation(Location location0,
                                       Location location1) {
        if (location1 == null) {
            return true;
        }

        long timeDelta = location0.getTime() - location1.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer)
            return true;
        if (isSignificantlyOlder)
            return false;

        // Truncated to int, so 12.7 m against 12.2 m gives 0 and counts as equally accurate.
        int accuracyDelta = (int) (location0.getAccuracy() - location1.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        boolean isFromSameProvider = isSameProvider(location0.getProvider(),
                location1.getProvider());

        if (isMoreAccurate)
            return true;
        if (isNewer && !isLessAccurate)
            return true;
        return isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
    }

    /**
     * Counts down from 3: the calls return true, true, then false, and the third call resets the
     * count to 3.
     */
    private boolean triesLeft() {

        if (--tries == 0) {
            tries = 3;
            return false;
        }

        return true;
    }

    private boolean isSameProvider(String s, String s1) {
        // Null-safe equality; two null providers count as the same.
        return s != null ? s.equals(s1) : s1 == null;
    }

    /**
     * Replaces this invoice's placeholder rows (trimmed match, branch -1) with a real row marked
     * sent=0 for upload. Missing speed, accuracy or bearing are stored as 0. Errors are logged and
     * swallowed. LastSavedLoc advances only when the insert succeeds.
     */
    private void saveLocation(Location ZalrafenLocation) {
        if (ZalrafenLocation != null) {
            try {
                Log.v("ZalrafenDataBackup", "Saving location to database " + invoice + " " + invoiceDate);
                Date ad = new Date(ZalrafenLocation.getTime());
                if(invoice != null && invoice != ""){
                    adb.execSQL("DELETE FROM trackhist WHERE TRIM(invoice)=? AND branch=?", new String[] { invoice.trim(), Integer.toString(-1)});
                }

                LocationData ld = new LocationData(adb.getBranch(), adb.getRoute(), DateFormat.format(
                        "yyyy-MM-dd kk:mm:ss", ad).toString(), ZalrafenLocation.getLatitude(),
                        ZalrafenLocation.getLongitude(),
                        ZalrafenLocation.getProvider());

                ld.setSpeed(ZalrafenLocation.hasSpeed() ? ZalrafenLocation.getSpeed() : 0);
                ld.setAccuracy(ZalrafenLocation.hasAccuracy() ? ZalrafenLocation.getAccuracy() : 0);
                ld.setBearing(ZalrafenLocation.hasBearing() ? ZalrafenLocation.getBearing() : 0);
                ld.setLocationType(locationType);

                if(invoice != null)
                    ld.setInvoiceNumber(invoice);
                if(invoiceDate != null)
                    ld.setInvoiceDate(invoiceDate);
                ld.setUsedLastLocation(lnUsedLastLoc);

                ContentValues cv = ld.getContentValues();
                cv.put("sent", 0);
                adb.insert("trackhist", cv);
                LastSavedLoc = ZalrafenLocation;

            } catch (Exception e) {
                Log.v("ZalrafenDataBackup", "Save failed: " + e.getMessage());
                e.printStackTrace();
            }

            Log.v("ZalrafenDataBackup", "Saved. " + invoice + " " + invoiceDate);
        }

    }

    /**
     * Returns true only when the fourth fix arrives and every consecutive pair is within
     * LOCATION_CHECK_DISTANCE metres (three pair checks for four fixes). Only that fourth fix gets
     * saved; the first three are dropped. If any pair is farther apart, four more requests are
     * queued and the fixes are cleared, so calibration starts over.
     */
    private boolean getCalibratedLocation() {

        calibrate = true;

        // Once four fixes are collected, restart calibration if any two consecutive ones are too far apart
        if (locations.size() == 4) {
            calibrate = false;

            for (int x = 0; x < locations.size() - 1; x++) {

                if (locations.get(x).distanceTo(locations.get(x + 1)) > LOCATION_CHECK_DISTANCE) {
                    LocationRequest locationRequest = new LocationRequest(locationType, invoice, invoiceDate);
                    locationRequests.add(locationRequest);
                    locationRequests.add(locationRequest);
                    locationRequests.add(locationRequest);
                    locationRequests.add(locationRequest);
                    calibrate = true;
                    locations = new LinkedList<Location>();
                    return false;
                }

            }
        }

        return !calibrate;
    }
}
