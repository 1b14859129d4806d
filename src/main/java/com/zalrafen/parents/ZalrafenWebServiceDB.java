package com.zalrafen.parents;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.zalrafen.database.ZalrafenDB;
import com.zalrafen.wcfclient.RestClient;

import org.json.JSONObject;

/**
 * Service that runs a retrieve, parse, save and clean-up sequence on a background thread, then
 * stops itself.
 */
public abstract class ZalrafenWebServiceDB extends Service {
	protected Intent myIntent;
	protected Bundle intentBundle;
	protected RestClient rc;
	protected ZalrafenDB adb;
	protected String rawResponse;
	protected JSONObject jResponse;
	protected String failMessage;
	protected boolean failed = false;
	private int currentStartId = -1;
	
	public boolean RawResponseOnly = false;
	public boolean useRestClient = true;
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	

	protected void openDB() {
	    if (adb == null) {
	    	// Uses the application's shared ZalrafenDB. closeDB() only drops this reference and
	    	// does not close the database.
	    	adb = ((ZalrafenApplication) getApplication()).adb;
		}
		adb.open();
	}
	protected void closeDB() {
	    if (adb != null) {
	    	adb = null;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		this.myIntent = intent;
		
	    // Each start command spawns a new thread. Overlapping starts share the same response and
	    // failure fields, so runs are serialized.
	    final Intent startIntent = intent;
	    final int runStartId = startId;
	    Thread thread = new Thread() { 
			@Override
			public void run() {
				synchronized (ZalrafenWebServiceDB.this) {
					myIntent = startIntent;
					currentStartId = runStartId;
					failed = false;
					failMessage = null;
					tryRetrieve();
				}
			}
	   	};
	   	thread.start();
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	public void tryRetrieve() {
		try {
			onRetrieveResponse();
			// When useRestClient is true, onRetrieveResponse must leave rc ready to return a
			// response.
			if (useRestClient) {
			    // Get the response from the rest client
			    rawResponse = rc.getResponse();
			    // Parse the raw response to a JSON object if detailed parsing is needed
			    if (!RawResponseOnly) {
			    	// With RawResponseOnly, jResponse stays null and subclasses must parse
			    	// rawResponse themselves.
			    	jResponse = new JSONObject(rawResponse);
			    }
			}
		    // Parse the response
		    onParseResponse();
		    // Save the information to the database
		    onSaveToDatabase();
		    // Clean up variables used in this process
		    onCleanUp();
		    rawResponse = null;
		    jResponse = null;
		    // Check for failure
		    if(failed) {
		    	// Subclasses report failure by setting failed and failMessage instead of throwing.
		    	onFail(failMessage);
		    }
		    else {
			    // Return to the callback method
			    onComplete();
		    }
		    stopSelf(currentStartId);
		}
		catch (Exception ex) {
			// onCleanUp runs on exceptions too. A failMessage already set by a subclass takes
			// precedence over the exception text.
			onCleanUp();
			jResponse = null;
			if(failMessage == null) {
				failMessage = "Unknown Failure - " + ex.getMessage();
			}
			onFail(failMessage);
			stopSelf(currentStartId);
		}
	}
	
	protected abstract void onRetrieveResponse();
	protected abstract void onParseResponse();
	protected abstract void onSaveToDatabase();
	protected abstract void onCleanUp();
	protected abstract void onComplete();
	protected abstract void onFail(String message);
}
