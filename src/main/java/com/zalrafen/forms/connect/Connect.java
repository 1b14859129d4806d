/*
 * Drives the connect screen: it shows the branch and route stored for the registered device, pings
 * the office through RetrieveHelperService and, on success, requests the XML table before handing
 * the collected values to the SendRetrieve activity. A real-time button, hidden unless system
 * options allow real-time accept or retrieve (or when reading them fails), sends through a Sender
 * and then, from the send callbacks, may start a RetrieveRealTime run. The keep-screen-on flag set
 * on that click is cleared where the chain ends with an alert, a cancellation or retrieve
 * completion. Results 2 or 3 from child activities close this screen with result 2, and a menu
 * offers database export, import, upload and email.
 */
package com.zalrafen.forms.connect;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.classes.Enumerations;
import com.zalrafen.classes.ZalrafenMenuItem;
import com.zalrafen.classes.DeviceRegistered;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.mobilevision.MobileVisionService;
import com.zalrafen.operations.ConnectOperations;
import com.zalrafen.operations.Helper;
import com.zalrafen.operations.PermissionUtil.CallbackFunction;
import com.zalrafen.parents.ZalrafenApplication;
import com.zalrafen.parents.ZalrafenFormListener;
import com.zalrafen.parents.ZalrafenMenu;

import java.io.File;

public class Connect extends ZalrafenFormListener implements View.OnClickListener, 
		Sender.OnSendEventListener, RetrieveRealTime.OnRetrieveRealTimeEventListener {
	/**
	 * Filled from the ping reply (operation 0) and forwarded unchanged to SendRetrieve once the
	 * XML table reply (operation 100) arrives.
	 */
	private boolean mp_RequireRetrievePassword;
	private String mp_RetrievePassword;
	private boolean mp_NoRetrieve;
	private boolean mp_earlyRetrieve;
	/**
	 * Branch, Route, URL and DeviceName are loaded from the stored device registration in bindData
	 * and reused for the services and activities started here.
	 */
	private int Branch;
	private int Route;
	private String URL;
	private String DeviceName;
	/**
	 * Shown while connecting; PingBroadcastReceiver dismisses it on failure or after the XML table
	 * step.
	 */
	private ProgressDialog pdialog;
	/**
	 * Request code for both Register and SendRetrieve; onActivityResult only reacts to this code.
	 */
	private final int ConnectResult = 1;
	/**
	 * Ping reply values held between the two service replies, since the operation 100 reply is
	 * read only for Registered.
	 */
	private int ris_cuscod;
	private String ris_androidVersion;
	private String ris_sys1;
	private String ris_cussub;
	private Button cmdConnect;
	private Button cmdRegister;
	private Button cmdRealTime;
	/**
	 * Created on the first real-time click; once non-null, registerBroadcastReceivers registers it
	 * again along with the ping receiver.
	 */
	private Sender.SendBroadcastReceiver sendReceiver;
	/**
	 * Created only once a DayInfo table exists, then kept so later runs reuse it and its receiver.
	 */
	private RetrieveRealTime realTimeRetriever;
	private PingBroadcastReceiver pingReceiver = new PingBroadcastReceiver();
	private Sender invoiceSender;
	/**
	 * Failure message from a send, passed into startRetrieveRealTime; reset to empty in bindData
	 * and on send success.
	 */
	private String onSendMessage;
	/**
	 * Read once in initializeControls; if that read throws it stays null, but the real-time button
	 * is then hidden, so onClick never reaches it.
	 */
	private SystemOptions systemOptions;

	/**
	 * IDs for the custom menu items; onMenuItemSelected switches on these values.
	 */
	private static final int miDeviceVersion = 0;
	private static final int miExportDatabase = 1;
	private static final int miImportDatabase = 2;
	private static final int miTransferDatabase = 3;
	private static final int miEmailDatabase = 4;
	
	@Override
	protected void setScreen() {
		setContentView(R.layout.connect);
	}

	@Override
	protected void initializeControls() {
		cmdConnect = (Button) findViewById(R.id.cmdConnect);
		cmdRegister = (Button) findViewById(R.id.cmdRegister);
		cmdRealTime = (Button) findViewById(R.id.cmdRealTime);

		//Is there a need to display this button?
		try {
			// The real-time button is shown only if accept or retrieve is enabled; any exception
			// while loading options hides it as well.
			systemOptions = adb.getSystemOptions();
			if (!systemOptions.realTimeAccept() && !systemOptions.realTimeRetrieve()) {
				cmdRealTime.setVisibility(View.GONE);
			}
		}
		catch (Exception e) {
			cmdRealTime.setVisibility(View.GONE);
		}
	}

	@Override
	protected void startEventHandlers() {
		cmdConnect.setOnClickListener(this);
		cmdRegister.setOnClickListener(this);
		cmdRealTime.setOnClickListener(this);
	}

	@Override
	protected void bindData() {
		//Turn off mobile tracking
		((ZalrafenApplication) getApplicationContext()).stopMobileVisionTracking();
		// Tracking is stopped in the application object and its service is stopped too, so neither
		// keeps running on this screen.
		stopService(new Intent(this, MobileVisionService.class));


		DeviceRegistered dr = ConnectOperations.deviceRegistered(this);
		Branch = dr.Branch;
		Route = dr.Route;
		URL = dr.URL;
		DeviceName = dr.DeviceName;

		// Cleared so a stale send failure message is not passed to the next retrieve.
		onSendMessage="";
		
		TextView label = (TextView) findViewById(R.id.lblBranchRoute);
		// Example: Branch 3 and Route 12 give the label "Branch 3  Route 12".
		label.setText("Branch " + Integer.toString(Branch) + "  Route " + Integer.toString(Route));
	}
	
	@Override
	protected void registerBroadcastReceivers() {
		//Connection check
		IntentFilter filter = new IntentFilter("com.zalrafen.custom.intent.action.service.fail");
		filter.addAction("com.zalrafen.custom.intent.action.service.success");
		// On API 33 and later the receiver is registered as not exported; older versions instead
		// limit senders by the app's own broadcast permission.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(pingReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(pingReceiver, filter, Enumerations.ZalrafenAction.OWN_BROADCAST_PERMISSION, null);
		}
		
		//SendService
		if (invoiceSender!=null) {
			if (sendReceiver!=null) {
				IntentFilter sendFilter = new IntentFilter("com.zalrafen.custom.intent.action.send.fail");
				sendFilter.addAction("com.zalrafen.custom.intent.action.send.success");
				if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
					registerReceiver(sendReceiver, sendFilter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					registerReceiver(sendReceiver, sendFilter, Enumerations.ZalrafenAction.OWN_BROADCAST_PERMISSION, null);
				}
			}
		}

		//RetrieveRealTime
		if (realTimeRetriever!=null) {
			realTimeRetriever.registerBroadcastReceiver();
		}
	}
	@Override
	protected void unRegisterBroadcastReceivers() {
		// The ping receiver is registered without condition, so it is unregistered without a null
		// check; the other two only when created.
		unregisterReceiver(pingReceiver);
		if (sendReceiver!=null) {
			unregisterReceiver(sendReceiver);
		}
		if (realTimeRetriever!=null) {
			realTimeRetriever.unregisterBroadcastReceiver();
		}
		
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cmdConnect:
			// Step one of the connect flow: operation 0 pings the office at URL, and
			// PingBroadcastReceiver continues with operation 100 on success.
			pdialog =  ProgressDialog.show(this,"", "Connecting to Office...",true);
			//operation 0 checks the connection to the office
			Intent pingServer = new Intent(this, RetrieveHelperService.class);
			pingServer.putExtra("CurrentOperation", 0);
			pingServer.putExtra("URL", URL);
			startService(pingServer);
			break;
			
		case R.id.cmdRegister:
			// Register gets the current registration; a result of 2 or 3 from it closes this
			// screen through onActivityResult.
			Intent nextActivity = new Intent(this, com.zalrafen.forms.connect.Register.class);
			nextActivity.putExtra("Branch", Branch);
			nextActivity.putExtra("Route", Route);
			nextActivity.putExtra("URL", URL);
			nextActivity.putExtra("DeviceName", DeviceName);
			startActivityForResult(nextActivity, ConnectResult);
			break;

		case R.id.cmdRealTime:
			// The screen stays on for the send and retrieve chain; the callbacks below clear the
			// flag where the chain ends.
			getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// The Sender is built once with the registration URL read at that moment and reused by
			// later clicks.
			if (invoiceSender==null)
			{
				DeviceRegistered dr = ConnectOperations.deviceRegistered(this);
				invoiceSender = new Sender(this, adb, systemOptions, dr.URL);
				invoiceSender.setOnSendEventListener(this);
			}

			// Registered here on first use; afterwards registerBroadcastReceivers takes care of
			// it.
			if (sendReceiver==null) {
				sendReceiver = invoiceSender.new SendBroadcastReceiver();
				IntentFilter sendFilter = new IntentFilter("com.zalrafen.custom.intent.action.send.fail");
				sendFilter.addAction("com.zalrafen.custom.intent.action.send.success");
				if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
					registerReceiver(sendReceiver, sendFilter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					registerReceiver(sendReceiver, sendFilter, Enumerations.ZalrafenAction.OWN_BROADCAST_PERMISSION, null);
				}
			}

			// Accept mode sends first and continues in onSendSuccess or onSendFailure; otherwise
			// retrieve starts directly, and without a DayInfo table the sync ends at once with
			// Sync Complete.
			if (systemOptions.realTimeAccept()) {
				invoiceSender.sendRealTimeAccept(false);
			}
			else {
				if (systemOptions.realTimeRetrieve()) {
					if (!startRealTimeRetrieve(false)) {
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						Helper.showAlert(this, "Zalrafen Mobile", "Sync Complete");
					}
				}
			}
			break;
		}
	}



	/**
	 * Starts a real-time retrieve only when a DayInfo table exists, checked through sqlite_master,
	 * and returns false otherwise so callers end the sync themselves. With fromSend true the start
	 * operation comes from getNextRealTimeRetrieveOperation(0); otherwise it is 0.
	 */
	private boolean startRealTimeRetrieve(boolean fromSend) {
		Cursor c = adb.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name='DayInfo';");
		boolean dayInfoExists = c.getCount() > 0;
		c.close();
		if (dayInfoExists) {
			// The retriever is created once, so the retrieve date from getRetrieveDate is fixed at
			// its first creation and reused by later runs.
			if (realTimeRetriever == null) {
				realTimeRetriever = new RetrieveRealTime(this, adb, systemOptions, DeviceName, URL, Branch, Route, ConnectOperations.getRetrieveDate(adb));
				realTimeRetriever.setOnRetrieveEventListener(this);
				realTimeRetriever.registerBroadcastReceiver();
			}

			int startOp = 0;
			if (fromSend) {
				startOp = realTimeRetriever.getNextRealTimeRetrieveOperation(0);
			}

			realTimeRetriever.startRetrieveRealTime(startOp, onSendMessage);
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Clears any earlier failure message, then tries a retrieve if enabled, passing fromSend true.
	 * The sync ends here only when fromSend is false and no retrieve began; when a retrieve began,
	 * onRetrieveRealTimeComplete ends it.
	 */
	public void onSendSuccess(boolean fromSend) {
		boolean startRetrieve = false;
		onSendMessage = "";

		if (systemOptions.realTimeRetrieve()) {
			startRetrieve = startRealTimeRetrieve(true);
		}

		if (!fromSend) {
			if (startRetrieve) {
				//do nothing. flags are cleared when the retrieve completes
			}
			else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				Helper.showAlert(this, "Zalrafen Mobile", "Sync Complete");
			}
		}
	}

	/**
	 * When retrieve is enabled and fromSend is true, the failure message is kept and a retrieve
	 * starts from operation 0; if that does not start, or those conditions fail, the sync ends
	 * here with an alert.
	 */
	public void onSendFailure(int operation, String message, boolean cancelled, boolean fromSend) {
		boolean startRetrieve = false;

		if (systemOptions.realTimeRetrieve() && fromSend) {
			onSendMessage = message;
			startRetrieve = startRealTimeRetrieve(false);
		}

		if (!startRetrieve) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			String msg = "Sync Failed";
			if (fromSend) {
				msg = "Sync Complete";
			}
			// Example: fromSend false and message "timeout" give "Sync Failed", the failed
			// operation's description and "timeout", each separated by a blank line; an empty or
			// null message adds nothing.
			msg += "\n\n" + SendHelperService.Operation.getOperationDescription(operation);

			if (message!=null && !message.equals("")) {
				msg += "\n\n" + message;
			}
			Helper.showAlert(this, "Zalrafen Mobile", msg);
		}
	}

	/**
	 * Cancellation only drops the keep-screen-on flag; no alert is shown.
	 */
	public void onSendCancelled() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}


	/**
	 * Ends a retrieve chain by showing the retriever's summary under Sync Complete.
	 */
	public void onRetrieveRealTimeComplete(String message) {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		message = "Sync Complete" + "\n\n" + message;

		Helper.showAlert(this, "Zalrafen Mobile", message);

	}


	/**
	 * Handles both replies of RetrieveHelperService: success with operation 0 stores the ping
	 * values and requests the XML table as operation 100; success with operation 100 opens
	 * SendRetrieve with the saved values and closes the dialog; failure closes the dialog and
	 * shows an error.
	 */
	public class PingBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().toString().equals("com.zalrafen.custom.intent.action.service.success"))
			{
				Bundle extras = intent.getExtras();

				//operation 0: connection check, operation 100: xml table
				if (extras.getInt("CurrentOperation")==0)
				{
					ris_cuscod = extras.getInt("ris_cuscod");
					ris_androidVersion = extras.getString("ris_androidVersion");
					ris_sys1 = extras.getString("ris_sys1");
					ris_cussub = extras.getString("ris_cussub");
					mp_RequireRetrievePassword = extras.getBoolean("mp_RequireRetrievePassword"); 
					mp_RetrievePassword = extras.getString("mp_RetrievePassword");
					mp_earlyRetrieve = extras.getBoolean("mp_earlyRetrieve"); 
					mp_NoRetrieve = extras.getBoolean("mp_NoRetrieve");

					// Registration is read again here for DeviceID and ApiKey, which bindData does
					// not keep.
					DeviceRegistered dr = ConnectOperations.deviceRegistered(Connect.this);
					Intent getxmltable = new Intent(Connect.this, RetrieveHelperService.class);
					getxmltable.putExtra("CurrentOperation", 100);
					getxmltable.putExtra("Branch", Branch);
					getxmltable.putExtra("Route", Route);
					getxmltable.putExtra("DeviceName", dr.DeviceName);
					getxmltable.putExtra("DeviceID", dr.DeviceID);
					getxmltable.putExtra("ApiKey", dr.ApiKey);
					getxmltable.putExtra("URL", URL);
					startService(getxmltable);
				}

				else if (extras.getInt("CurrentOperation")==100)
				{
					Intent nextActivity = new Intent(Connect.this, com.zalrafen.forms.connect.SendRetrieve.class);
					nextActivity.putExtra("Branch", Branch);
					nextActivity.putExtra("Route", Route);
					nextActivity.putExtra("ServiceURL", URL);
					nextActivity.putExtra("ris_cuscod", ris_cuscod);
					nextActivity.putExtra("ris_androidVersion", ris_androidVersion);
					nextActivity.putExtra("ris_sys1", ris_sys1);
					nextActivity.putExtra("ris_cussub", ris_cussub);
					nextActivity.putExtra("mp_RequireRetrievePassword", mp_RequireRetrievePassword);
					nextActivity.putExtra("mp_RetrievePassword", mp_RetrievePassword);
					// Registered is the only value taken from the operation 100 reply itself.
					nextActivity.putExtra("Registered", extras.getBoolean("Registered"));
					nextActivity.putExtra("mp_earlyRetrieve", mp_earlyRetrieve);
					nextActivity.putExtra("mp_NoRetrieve", mp_NoRetrieve);
					startActivityForResult(nextActivity, ConnectResult);
					pdialog.dismiss();
				}
			}

			else if (intent.getAction().toString().equals("com.zalrafen.custom.intent.action.service.fail"))
			{
				pdialog.dismiss();
				Helper.showAlert(Connect.this, "Error", "Unable to connect to office");
			}
		}
	}

	/**
	 * A result of 2 or 3 from Register or SendRetrieve closes this form and reports 2 upward, so 3
	 * also becomes 2 for the caller; any other result leaves the screen open.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case ConnectResult:
			//close this form and pass result 2 on
			if (resultCode==2 ||
				resultCode==3) {
				setResult(2);
				finish();
			}
			break;
		}
	}

	@Override
	protected void onPrepareZalrafenMenu(ZalrafenMenu menu) {
		super.onPrepareZalrafenMenu(menu);
		// Items are cleared first so that preparing the menu again does not add duplicates.
		menu.clearItems();
		menu.addItem("Device Version", miDeviceVersion);
		menu.addItem("Export Database to SD Card", miExportDatabase);
		menu.addItem("Import Database from SD Card", miImportDatabase);
		menu.addItem("Transfer Database to Server", miTransferDatabase);
		menu.addItem("Email Database", miEmailDatabase);
	}

	@Override
	protected void onMenuItemSelected(ZalrafenMenuItem item) {
		super.onMenuItemSelected(item);

		switch(item.ID) {
			case miDeviceVersion:
				Helper.showAlert(this, "Device Version", "2025.7.0");
				break;

			case miExportDatabase:
				// Export runs only inside the callback after SD card access is granted, writing to
				// the fixed name Zalrafen.db under the SD card path.
				checkForSDCardAccess(new CallbackFunction() {		//ask for and obtain access to save file to SD Card
					@Override
					public void call() {
						if (!Helper.SDCardAvailable()) {
							Helper.showAlert(Connect.this, "Cannot export", "SD Card not available");
							return;
						}

						String file = Helper.getSDCardPath() + "/Zalrafen.db";

						if (adb.exportDatabase(file)) {
							Helper.showAlert(Connect.this, "Zalrafen Mobile", "Database file exported successfully");
						}
						else {
							Helper.showAlert(Connect.this, "Zalrafen Mobile", "Database file failed to export");
						}
					}
				});
				break;

			case miImportDatabase:
				// Card availability and file existence are checked before access is requested, and
				// the import replaces device data only after the user confirms.
				if (!Helper.SDCardAvailable()) {
					Helper.showAlert(Connect.this, "Cannot import", "SD Card not available");
					break;
				}

				String file = Helper.getSDCardPath() + "/Zalrafen.db";
				File f = new File (file);

				if (!f.exists()) {
					Helper.showAlert(Connect.this, "Cannot import", "Zalrafen.db file not found on the SD card");
					break;
				}

				checkForSDCardAccess(new CallbackFunction() {	//ask for and obtain access to import file from SD Card
					@Override
					public void call() {
						AlertDialog.Builder builder = new AlertDialog.Builder(Connect.this);
						builder.setTitle("Zalrafen Mobile");
						builder.setMessage("Importing the database file will replace all data on the device. This cannot be undone.\n\nAre you sure you wish to continue?");
						builder.setNegativeButton("No",null);
						builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if(adb.importDatabase(file)) {
									Helper.showAlert(Connect.this, "Zalrafen Mobile", "Database file imported successfully");
								}
								else {
									Helper.showAlert(Connect.this, "Zalrafen Mobile", "Database file failed to import");
								}
							}
						});
						builder.show();
					}
				});
				break;

			// Logs the sending device, then asks SendHelperService to upload the database as
			// operation 200; an exception while starting shows its message.
			case miTransferDatabase:
				try {	
					ConnectOperations.logSendingDevice(Connect.this, adb);
					Intent pingServer = new Intent(this, SendHelperService.class);
					pingServer = new Intent(this, SendHelperService.class);
					//operation 200 sends the database file
					pingServer.putExtra("CurrentOperation", 200);
					pingServer.putExtra("URL", URL);
					startService(pingServer);				
				} catch (Exception e) {
					if (pdialog != null) {
						pdialog.hide();
						pdialog.dismiss();
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage("Error\n\n" + e.getMessage());
					builder.setTitle("Zalrafen Mobile");
					builder.setPositiveButton("Ok",null);
					builder.show();
				}
				break;

			case miEmailDatabase:
				try 
				{
					// The database is exported to the SD card first and that file is attached to
					// the email; a failed export stops before any chooser opens.
					String BackUpFile = Helper.getSDCardPath() + "/Zalrafen.db";
					if (!adb.exportDatabase(BackUpFile)) {
						Helper.showAlert(this, "Zalrafen Mobile", "Database file failed to export");
						break;
					}

					File backUp = new File(BackUpFile);
					Uri uri = Uri.fromFile(backUp);

					final Intent mailer = new Intent(Intent.ACTION_SEND);
					String emailAddress = "support@vendor.example";
					// Example: Branch 3 and Route 12 give subject and body "Android Database -
					// Branch/Route: 3/12".
					String emailSubject = "Android Database - Branch/Route: " + Integer.toString(Branch) + "/" + Integer.toString(Route);
					String emailMessage = "Android Database - Branch/Route: " + Integer.toString(Branch) + "/" + Integer.toString(Route);
					mailer.setType("text/plain");
					mailer.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddress });
					mailer.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
					mailer.putExtra(Intent.EXTRA_TEXT, emailMessage);
					mailer.putExtra(Intent.EXTRA_STREAM, uri);
					startActivity(Intent.createChooser(mailer, "Sending email..."));
				} catch(Exception e) {
					if (pdialog != null) {
						pdialog.hide();
						pdialog.dismiss();
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage("Error\n\n" + e.getMessage());
					builder.setTitle("Zalrafen Mobile");
					builder.setPositiveButton("Ok",null);
					builder.show();
				}
				break;
		}
	}
}
