/*
 * Holds one location fix for a branch and route and converts it to ContentValues keyed by column
 * name. The constructor fills in defaults: current local time, NORMAL type, single-space invoice
 * fields and UsedLastLoc 0. Setters replace these before getContentValues is read.
 */
package com.zalrafen.mobilevision;

import android.content.ContentValues;
import android.text.format.Time;

import com.zalrafen.classes.Enumerations;

public class LocationData {
	private int lnBranch;
	private int lnRoute;
	private String lsTrackdate;
	private  Enumerations.MvLocationType lLocationtype;
	private double ldLatitude;
	private double ldLongitude;
	private String lsProvider;
	private float ldSpeed;
	private float ldBearing;
	private float ldAccuracy;
	private String lsInvoice;
	private String lsInvoiceDate;
	private String lsActualTime;
	private int lnUsedLastLoc;

	public LocationData(int lnBranchIn, int lnRouteIn, String lsTrackdateIn, double ldLatitudeIn, double ldLongitudeIn, String lsProviderIn) {
		final Time lTimeNow;

		lTimeNow = new Time();
		// Captures the creation moment; setActualTime can overwrite it with another timestamp
		// string.
		lTimeNow.setToNow();
		lnBranch = lnBranchIn;
		lnRoute = lnRouteIn;
		lsTrackdate = lsTrackdateIn;
		lLocationtype = Enumerations.MvLocationType.NORMAL; // by default
		ldLatitude = ldLatitudeIn;
		ldLongitude = ldLongitudeIn;
		lsProvider = lsProviderIn;
		// Single spaces, not empty strings, are written when no invoice is attached.
		lsInvoice = " ";
		lsInvoiceDate = " ";
		// Formats as year-month-day then 24-hour hours:minutes:seconds.
		lsActualTime = lTimeNow.format("%Y-%m-%d %H:%M:%S");
		lnUsedLastLoc = 0; // No
	}
	
	public ContentValues getContentValues() {
		ContentValues values;
		
		values = new ContentValues();
		values.put("branch", lnBranch);
		values.put("route", lnRoute);
		values.put("trackdate", lsTrackdate);
		// Stores the enum's getValue result rather than its name.
		values.put("locationtype", lLocationtype.getValue());
		values.put("lat", ldLatitude);
		values.put("lon", ldLongitude);
		values.put("provider", lsProvider);
		// Speed, bearing and accuracy stay at the float default 0 unless their setters ran.
		values.put("speed", ldSpeed);
		values.put("bearing", ldBearing);
		values.put("accuracy", ldAccuracy);
		values.put("invoice", lsInvoice);
		values.put("invoicedate", lsInvoiceDate);
		values.put("ActualTime", lsActualTime);
		values.put("UsedLastLoc", lnUsedLastLoc);
		return values;
	}
	
	public void setProvider(String providerIn)
	{
		lsProvider = providerIn;
	}
	
	public void setSpeed(float speedIn)
	{
		ldSpeed = speedIn;
	}
	
	public void setBearing(float bearingIn)
	{
		ldBearing = bearingIn;
	}
	
	public void setAccuracy(float accuracyIn)
	{
		ldAccuracy = accuracyIn;
	}
	
	public void setLocationType(Enumerations.MvLocationType locationtypeIn)
	{
		lLocationtype = locationtypeIn;
	}
	
	public void setInvoiceNumber(String invoice)
	{
		lsInvoice = invoice;
	}
	
	public void setInvoiceDate(String invoicedate)
	{
		lsInvoiceDate = invoicedate;
	}
	
	public void setActualTime(String sActualTime) {
		lsActualTime = sActualTime;
	}
	
	public void setUsedLastLocation(int usedLastLoc) {
		lnUsedLastLoc = usedLastLoc;
	}
}
