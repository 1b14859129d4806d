/*
 * Runs the screen that sends the route's data to the office, retrieves data for a chosen date, and
 * downloads and installs a new device build. Button clicks lead to doSend, doRetrieve or doUpdate.
 * Retrieve and update pass their work to RetrieveHelperService through startService, and its
 * success or fail broadcasts come back to DatesBroadcastReceiver, keyed by a CurrentOperation
 * number. doSend is a staged chain of checks in which each dialog re-enters it with a later
 * SendStartPoint, and it ends by handing off to a Sender whose results return through the
 * OnSendEventListener callbacks. Installation reports back through onNewIntent, and cleanUp shares
 * apkFile and pdialog with the download path.
 */
package com.zalrafen.forms.connect;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.zalrafen.R;
import com.zalrafen.classes.Enumerations;
import com.zalrafen.classes.Enumerations.RouteListTypes;
import com.zalrafen.classes.Enumerations.SendStartPoint;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.forms.routelists.RouteLists;
import com.zalrafen.operations.ConnectOperations;
import com.zalrafen.operations.Helper;
import com.zalrafen.operations.InvoiceOperations;
import com.zalrafen.operations.RouteListOperations;
import com.zalrafen.parents.ZalrafenFormListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SendRetrieve extends ZalrafenFormListener implements View.OnClickListener, Sender.OnSendEventListener {

	// Forms Controls
	private TextView lblBranchRoute;

	private Button cmdSend;

	private Button cmdRetrieve;
	
	private Button cmdUpdate;
	
	// Preferences
	private int ris_cuscod; 
	/**
	 * Preferences read from the extras. mp_earlyRetrieve is only forwarded to Retrieve.
	 * mp_NoRetrieve and mp_RequireRetrievePassword choose how retrieve reacts when device data has
	 * not been sent, and mp_RetrievePassword is handed to the RetrievePassword screen.
	 */
	private boolean mp_earlyRetrieve;
	private boolean mp_NoRetrieve;
	private boolean mp_RequireRetrievePassword;
	private String mp_RetrievePassword;
	
	// Bundle Variables
	private int Branch;
	private int Route;
	private String serviceURL;
	private String ris_androidVersion;
	/**
	 * Read from the "Registered" extra. When false, both the retrieve button and the Start stage
	 * of doSend stop with an alert.
	 */
	private boolean deviceStillRegistered;
	
	// Class Level Variables
	private SystemOptions so;
	/**
	 * Shown by doUpdate and doRetrieve, then dismissed by DatesBroadcastReceiver or cleanUp once
	 * the service or installer reports back.
	 */
	private ProgressDialog pdialog;
	/**
	 * Set by the receiver when a download reports a file location; cleanUp deletes it after
	 * installation ends.
	 */
	private File apkFile;

	// Forms Request Codes
	private final int RetrieveResult = 1;
	private final int MileageResult = 2;
	private final int RetrievePassword = 3;
	
	/**
	 * Holds the retrieve date in readable form for the send confirmation message.
	 */
	private String RetrieveDate;
	private RouteListOperations rlOps;
	
	// Package installed action (for Session Installer API)
	private static final String PACKAGE_INSTALLED_ACTION = "com.zalrafen.installer.SESSION_API_PACKAGE_INSTALLED";

	public SendRetrieve(){}

	/**
	 * so is read by initializeControls and doSend, so it must be loaded before either of them
	 * runs.
	 */
	@Override
	protected void setScreen() {
		// Sets content view
		setContentView(R.layout.sendretrieve);
		
		// Get system options
		so = adb.getSystemOptions();
		
		rlOps = new RouteListOperations(adb);

	}

	@Override
	protected void initializeControls() {
		// Initializes controls from layout
		lblBranchRoute = findViewById(R.id.lblBranchRoute);
		cmdSend = findViewById(R.id.cmdSend);
		cmdRetrieve = findViewById(R.id.cmdRetrieve);
		cmdUpdate = findViewById(R.id.cmdUpdate);
		// With real time accept the send button ends the day
		if (cmdSend != null && so.realTimeAccept()) {
			cmdSend.setText("End Day");
		}
	}

	@Override
	protected void startEventHandlers() {
		// Sets listener to be used when a button is clicked
		// Different actions are performed depending on what button is clicked 
		cmdSend.setOnClickListener(this);
		cmdRetrieve.setOnClickListener(this);
		cmdUpdate.setOnClickListener(this);
	}

	/**
	 * getInt and getBoolean give 0 or false for keys the launching intent did not supply, so a
	 * missing flag acts as switched off.
	 */
	@Override
	protected void bindData() {
		// Setting values on controls and variables based on Bundle values
		Bundle b = getIntent().getExtras();
		Branch = b.getInt("Branch");
		Route = b.getInt("Route");
		serviceURL = b.getString("ServiceURL");
		ris_androidVersion = b.getString("ris_androidVersion");
		mp_RequireRetrievePassword = b.getBoolean("mp_RequireRetrievePassword");
		mp_RetrievePassword = b.getString("mp_RetrievePassword");
		ris_cuscod = b.getInt("ris_cuscod");
		mp_earlyRetrieve = b.getBoolean("mp_earlyRetrieve");
		mp_NoRetrieve = b.getBoolean("mp_NoRetrieve");
		deviceStillRegistered = b.getBoolean("Registered");

		
		// Displays branch and route number
		String strRow1 = "Branch " + Integer.toString(Branch);
		strRow1 +=  "  Route " + Integer.toString(Route);
		lblBranchRoute.setText(strRow1);
		
	}

	/*========================================================================
	* newBuild: Checks if a new build is available
	* Returns true if a new build is available
	========================================================================*/
	private boolean newBuild(){
		// A build counts as new when no version was supplied or when the supplied one differs at
		// all from the literal, so any different string, older or newer, triggers the prompt.
		if (ris_androidVersion == null){
			return true;
		}
		if (!ris_androidVersion.equals("2025.7.0")){
			return true;
		}
		return false;
	}
	
	

	@Override
	public void onClick(View v) {
		// Event handler for Button clicks
		switch (v.getId()) {
			// Checks run in this order: registration, then the pending build, then whether unsent
			// data exists. Retrieve never starts while a new build is waiting to be installed.
			case R.id.cmdRetrieve:
				if (!deviceStillRegistered) {
					Helper.showAlert(SendRetrieve.this, "Zalrafen Mobile", "This device is no longer registered. Please re-register the device");
					return;
				}
				//If new build available
				if (newBuild()){
					AlertDialog.Builder dialogWarning = new AlertDialog.Builder(this);
					dialogWarning.setTitle("Zalrafen Mobile");
					dialogWarning.setMessage("A new device version is available.\n\nThis must be installed before retrieving data.\n\nDo you wish to install it now?");
					dialogWarning.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int ib)
						{
							doUpdate();
						}
					});
					dialogWarning.setNegativeButton("No", null);
					dialogWarning.show();
				}
				else{
					// If the device data was already sent, retrieve starts at once. Otherwise a
					// disabled retrieve blocks it, a required password routes through the
					// RetrievePassword screen, and failing both the user must confirm.
					if (ConnectOperations.dataSent(adb)){
						doRetrieve();
					}
					else if (mp_NoRetrieve){
						AlertDialog.Builder dialogWarning = new AlertDialog.Builder(this);
						dialogWarning.setMessage("Retrieve is currently unavailable.\n");
						dialogWarning.setPositiveButton("Dismiss", null);
						dialogWarning.show();
						
					}
					else if (mp_RequireRetrievePassword){
						Intent i = new Intent(SendRetrieve.this, RetrievePassword.class);
						i.putExtra("mp_RetrievePassword", mp_RetrievePassword);
						// onActivityResult calls doRetrieve only when the password screen returns
						// RESULT_OK.
						startActivityForResult(i, RetrievePassword);
					}
					else{
						AlertDialog.Builder dialogWarning = new AlertDialog.Builder(this);
						dialogWarning.setMessage("Current device data has not been sent to the office.\n\nDo you wish to continue?");
						// The same listener serves both buttons and acts only on the positive one.
						dialogWarning.setPositiveButton("Yes", dialogConfirmRetrieve);
						dialogWarning.setNegativeButton("No", dialogConfirmRetrieve);
						dialogWarning.show();
					}

				}
				break;
			case R.id.cmdSend:
				// Keeps the display awake while the send chain and its dialogs run.
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				doSend(SendStartPoint.Start);
				break;
			case R.id.cmdUpdate:
				AlertDialog.Builder dialogWarning = new AlertDialog.Builder(this);
				dialogWarning.setTitle("Zalrafen Mobile");
				dialogWarning.setMessage("Download and install the latest device version?");
				dialogWarning.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int ib)
					{
						doUpdate();
					}
				});
				dialogWarning.setNegativeButton("No", null);
				dialogWarning.show();
				break;
			default:
				break;
		}
	}
	
	/*========================================================================
	* doUpdate: Starts the download of the latest device version
	========================================================================*/
	private void doUpdate(){
		
		// Fetch Device URL
		pdialog = ProgressDialog.show(this, "", 
				"Downloading device version...", true);
		// The file name is appended directly, so serviceURL needs a trailing separator; a base
		// ending in a slash gives that base followed by ZalrafenMobile.apk.
		String deviceURL = serviceURL+"ZalrafenMobile.apk";
		Intent i = new Intent(SendRetrieve.this,RetrieveHelperService.class);
		// 110 is the operation number DatesBroadcastReceiver checks to treat the reply as an apk
		// download.
		i.putExtra("CurrentOperation", 110);
		i.putExtra("URL", serviceURL);
		i.putExtra("DeviceURL", deviceURL);
		startService(i);
	}
	
	/*========================================================================
	* doRetrieve: Requests the list of dates available to retrieve
	========================================================================*/
	private void doRetrieve(){

		// Fetch Date List
		pdialog = ProgressDialog.show(this, "", 
				"Getting available dates...", true);
		Intent i = new Intent(SendRetrieve.this,RetrieveHelperService.class);
		// 1 is the operation number the receiver checks to read DateList and BranchRoutesList from
		// the reply.
		i.putExtra("CurrentOperation", 1);
		i.putExtra("URL", serviceURL);
		i.putExtra("Branch", Branch);
		i.putExtra("Route", Route);
		startService(i);
		
	}

	/*========================================================================
	 * Overrides ZalrafenFormListener method to register broadcast receivers
	========================================================================*/
	@Override
	protected void registerBroadcastReceivers() {
		// One filter carries both service outcomes. On API 33 and later the receiver is registered
		// as not exported; earlier versions restrict senders with the app's own broadcast
		// permission instead.
		IntentFilter intentSendFilter = new IntentFilter("com.zalrafen.custom.intent.action.service.fail");
		intentSendFilter.addAction("com.zalrafen.custom.intent.action.service.success");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(datesReceiver, intentSendFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(datesReceiver,intentSendFilter, Enumerations.ZalrafenAction.OWN_BROADCAST_PERMISSION, null);
		}	

		// The send receiver is registered here only after a send has been set up, since
		// initNewSendBroadcastReceiver creates it and registers it the first time.
		if (sender != null && sendReceiver != null) {
			IntentFilter filter = new IntentFilter("com.zalrafen.custom.intent.action.send.fail");
			filter.addAction("com.zalrafen.custom.intent.action.send.success");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(sendReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(sendReceiver, filter, Enumerations.ZalrafenAction.OWN_BROADCAST_PERMISSION, null);
			}
		}
	}

	/*========================================================================
	 * Overrides ZalrafenFormListener method to unregister broadcast receivers
	========================================================================*/
	
	@Override
	protected void unRegisterBroadcastReceivers() {
			// datesReceiver is always registered, so it is always unregistered. sendReceiver
			// exists only once sender does, because initNewSenderAndBroadcastReceiver creates the
			// two together.
			unregisterReceiver(datesReceiver);
			if (sender != null) {
				unregisterReceiver(sendReceiver);
			}
	}

	/*========================================================================
	* DatesBroadcastReceiver: Receives broadcast messages from the 
	* RetrieveHelperService
	* If there are no dates available, an error message is displayed,
	* otherwise the Retrieve activity is started with the date list
	* If the downloaded device apk was found, its installation is started
	* If the device apk could not be downloaded, an error message is displayed
	========================================================================*/
	DatesBroadcastReceiver datesReceiver = new DatesBroadcastReceiver();
	public class DatesBroadcastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle b = intent.getExtras();
			// The operation number is read before the action check because both the success and
			// the fail branches depend on it.
			int currentOperation = b.getInt("CurrentOperation");

			if (intent.getAction().toString().equals("com.zalrafen.custom.intent.action.service.success"))
			{
				if (currentOperation == 1)
				{
					String[] dateStringList = intent.getExtras().getStringArray("DateList");
					String[] routeStringList = intent.getExtras().getStringArray("BranchRoutesList");
					// An empty date array ends the flow with an alert; a null array would throw at
					// the length check.
					if (dateStringList.length == 0){
						pdialog.dismiss();
						Helper.showAlert(SendRetrieve.this, "Zalrafen Mobile", "No dates available to retrieve");
						return;
					}
					
					// The date list, the route list and the retrieve preferences pass to Retrieve.
					// Its result comes back as RetrieveResult, and the dialog is dismissed once
					// the activity has been started.
					Intent i = new Intent(SendRetrieve.this,Retrieve.class);
					i.putExtra("Branch", Branch);
					i.putExtra("Route", Route);
					i.putExtra("DateList", dateStringList); 
					i.putExtra("ServiceURL", serviceURL);
					i.putExtra("ris_cuscod", ris_cuscod);
					i.putExtra("mp_earlyRetrieve", mp_earlyRetrieve);
					i.putExtra("BranchRoutesList", routeStringList);
					startActivityForResult(i,RetrieveResult);
					pdialog.dismiss();
				}
				else if (currentOperation == 110)
				{
					// The dialog stays open during installation; cleanUp dismisses it once the
					// installer's status arrives.
					pdialog.setMessage("Installing Zalrafen Mobile...");
					String apkLocation = b.getString("APKLocation");
					
					// If the apk location isn't blank, start the install activity
					if(apkLocation != null && !apkLocation.trim().equals("")){
						apkFile = new File(apkLocation);
						if (!apkFile.exists()){
							pdialog.dismiss();
							Helper.showAlert(SendRetrieve.this, "Zalrafen Mobile", "Unable to download device version");
						}
						else{
							// Start the update process.
							InstallAPK(apkLocation);
						}

					}
					else{
						pdialog.dismiss();
						Helper.showAlert(SendRetrieve.this, "Zalrafen Mobile", "Unable to download device version");
					}
				}
			}
			else if (intent.getAction().toString().equals("com.zalrafen.custom.intent.action.service.fail"))
			{
				// download was unsuccessful
				pdialog.dismiss();
				// Fail replies for other operation numbers only dismiss the dialog.
				if (currentOperation == 1){
					Helper.showAlert(SendRetrieve.this, "Zalrafen Mobile", "Error getting date list");
				}
				else if (currentOperation == 110){
					// The service's own error text is shown when it has any non-blank content;
					// otherwise a generic message is shown.
					String apkError = b.getString("ErrorMessage");
					if(apkError != null && !apkError.trim().equals("")){
						Helper.showAlert(SendRetrieve.this, "Zalrafen Mobile", apkError.trim());
					}
					else
					{
						Helper.showAlert(SendRetrieve.this, "Zalrafen Mobile", "Unable to download device version");	
					}
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// A Retrieve result of 2 is passed upward and closes this screen. Mileage entry resumes
		// the send at RealTimeAccept, and a correct password starts the retrieve.
		switch (requestCode){
		case RetrieveResult:
			if (resultCode == 2){
				setResult(2);
				finish();
			}
			break;
		case MileageResult:
			if (resultCode == RESULT_OK) {
				doSend(SendStartPoint.RealTimeAccept);
			} 
			break;
		case RetrievePassword:
			if (resultCode == RESULT_OK) {
				doRetrieve();
			} 
			break;
		default:
			cleanUp(false,"","");
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	DialogInterface.OnClickListener dialogConfirmRetrieve = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id)
		{
			// -1 is DialogInterface.BUTTON_POSITIVE, so the No button leaves without retrieving.
			if (id != -1) // If not yes
			{
				return;
			}
			doRetrieve();
		}
	};
	
	/*========================================================================
	* Call Send Helper Service to send data to office
	========================================================================*/
	private void doSend(SendStartPoint startPoint){

		//Check if the device is registered
		if(startPoint == SendStartPoint.Start){
			// These preliminary checks run only for Start. Later stages re-enter with other start
			// points and skip them.
			if (!deviceStillRegistered) {
				Helper.showAlert(SendRetrieve.this, "Zalrafen Mobile", "This device is no longer registered. Please re-register the device");
				return;
			}
			
			
			//Check if unconfirmed messages exist, if so, stop the send operation
			if(ConnectOperations.routeMessagesExist(adb))
			{
				Helper.showAlert(SendRetrieve.this, "Zalrafen Mobile","Please confirm all messages before sending data");
				return;
			}
			// With settlement required, unsettled invoices block the send outright; the later
			// CheckInvoiceSettlement stage only warns and lets the user continue.
			if(so.rt_RequireInvoiceSettlement)
			{
				if(!InvoiceOperations.invoicesSettled(adb))
				{
					Helper.showAlert(SendRetrieve.this,"Zalrafen Mobile","All invoices must be settled before sending data.");
					return;
				}
			}
			
			//Check if there are any optional or required route lists
			if(so.rt_UseRouteLists)
			{
				// A result above zero means route lists are available. 1 is treated as optional
				// end-of-route lists, 3 as optional lists before beginning, and any other positive
				// value as required lists.
				int routeEndLists = rlOps.CheckForAvailableRouteLists(false);
				if(routeEndLists > 0)
				{
					// there are route lists that can be completed
					boolean ignoreRouteListPrompt = false;
					
					if(routeEndLists == 1)
					{
						// check if ignoring optional route lists prompt
						int valToCheck = adb.getInt("SELECT IgnoreOptRouteEndList FROM DayInfo");
						// The DayInfo flag is consulted only for the optional end-of-route case
						// (1). Other values always prompt.
						if(valToCheck == 1)
							ignoreRouteListPrompt = true;
					}
					
					if(!ignoreRouteListPrompt)
					{
						AlertDialog.Builder builderRouteListWarningBeforeSend = new AlertDialog.Builder(this);
						builderRouteListWarningBeforeSend.setTitle("Zalrafen Mobile");
						
						if(routeEndLists == 1)
						{
							builderRouteListWarningBeforeSend.setMessage("There are optional route lists that can be completed before ending the route. Do you wish to view the route lists now?");
							builderRouteListWarningBeforeSend.setNegativeButton("No", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg, int ib)
								{
									// Ignore optional route lists before ending the route
									adb.execSQL("UPDATE DayInfo SET IgnoreOptRouteEndList=1");
									// With IgnoreOptRouteEndList now stored as 1, re-entering at
									// Start skips this prompt, so the send carries on.
									doSend(SendStartPoint.Start);
								}
							});
						}
						else if(routeEndLists == 3)
						{
							builderRouteListWarningBeforeSend.setMessage("There are optional route lists that can be completed before beginning the route. Do you wish to view the route lists now?");
							// This button opens only the incomplete route lists and does not
							// resume the send.
							builderRouteListWarningBeforeSend.setNegativeButton("Provide Incomplete Codes", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg, int ib)
								{
									// Create intent to see route lists that can be completed
									Intent i = new Intent(SendRetrieve.this, RouteLists.class);
									i.putExtra("ListType", RouteListTypes.RouteEnd);
									i.putExtra("incompleteOnly", true);
									startActivity(i);

								}
							});
						}
						else
						{
							builderRouteListWarningBeforeSend.setMessage("There are required route lists that must be completed before ending the route. Do you wish to view the route lists now?");
							// For required lists, No just closes the dialog and the send stops.
							builderRouteListWarningBeforeSend.setNegativeButton("No", null);
						}
						
						// "Yes" has the same operation for all cases
						builderRouteListWarningBeforeSend.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg, int ib)
							{
								// Create intent to see route lists that can be completed
								Intent i = new Intent(SendRetrieve.this, RouteLists.class);
								i.putExtra("ListType", RouteListTypes.RouteEnd);
								startActivity(i);
							}
						});
						
						builderRouteListWarningBeforeSend.show();
						// The send waits here. It restarts only from the No handler of the
						// optional end-list case, or when the user presses send again.
						return;
					}
					
				}
			}
		}

		// Enum compareTo follows declaration order, so each stage runs only when the send started
		// at it or at an earlier point. Each resume passes the next point, so a finished stage is
		// not asked again.
		if(startPoint.compareTo(SendStartPoint.CheckPreviousDeliveriesEnded) <= 0 && so.rt_StartEndPrompt){
			InvoiceOperations io = new InvoiceOperations(adb);
			Bundle[] unendedInvoices = io.getUnendedInvoices();
			if(unendedInvoices.length > 0)
			{
				// Get confirmation from user to close unended invoices
				AlertDialog.Builder builderUnendedInvoices = new AlertDialog.Builder(this);
				builderUnendedInvoices.setTitle("Zalrafen Mobile");
				// Only the first unended invoice is named, but Yes closes every invoice in the
				// array.
				builderUnendedInvoices.setMessage("The previous delivery for Invoice " + unendedInvoices[0].getString("hh_invoice").trim()
						+ " has not yet ended.\n\nWould you like to end the previous delivery?");
				// The lambda acts only for BUTTON_POSITIVE (-1).
				builderUnendedInvoices.setPositiveButton("Yes", (dlg, ib) -> {
					if(ib != -1) // If not yes
					{
						return;
					}

					// close all unended invoices before sending
					closeUnendedInvoices(io, unendedInvoices);
					// Resuming at CheckRouteEnded skips this stage, so the invoices are not
					// checked again.
					doSend(SendStartPoint.CheckRouteEnded);
				});
				// With only a Yes button and cancelling disabled, the dialog can be closed only by
				// agreeing to end the deliveries.
				builderUnendedInvoices.setCancelable(false);
				builderUnendedInvoices.show();
				return;
			}
		}

		if(startPoint.compareTo(SendStartPoint.CheckRouteEnded) <= 0 && so.rt_RequireRouteStartEnd)
		{
			// A null or empty EndedTime means the route has not been ended.
			String routeEndedTime = adb.getString("SELECT EndedTime FROM route;");
			if(routeEndedTime == null || routeEndedTime.equals(""))
			{
				AlertDialog.Builder dialogWarning = new AlertDialog.Builder(this);
				dialogWarning.setTitle("Zalrafen Mobile");
				dialogWarning.setMessage("The route must be ended before continuing. Do you wish to end the route now?");
				
				dialogWarning.setNegativeButton("No", null);
				dialogWarning.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int ib)
					{
						// Stores the current timestamp as the route end, then resumes at Confirm,
						// skipping the route-ended check that just passed.
						adb.execSQL("UPDATE route SET EndedTime='" + Helper.getDateTime() + "';");
						Toast.makeText(SendRetrieve.this, "Route Ended", Toast.LENGTH_SHORT).show();	
						
						// Continue with the send confirmation
						doSend(SendStartPoint.Confirm);
					}
				});
				
				dialogWarning.show();
				return;
			}
		}
		
		// Show confirm dialog for date and route
		if(startPoint.compareTo(SendStartPoint.Confirm) <= 0)
		{
			// The stored SQL-format date is converted to readable form before it appears in the
			// question.
			RetrieveDate = ConnectOperations.getRetrieveDate(adb);
			RetrieveDate = Helper.sqlDateToReadableDate(RetrieveDate);

			AlertDialog.Builder dialog = new AlertDialog.Builder(SendRetrieve.this);
			dialog.setTitle("Zalrafen Mobile");
			dialog.setMessage("Send data for " + RetrieveDate + " Route " + Integer.toString(Route) + "?");
			dialog.setPositiveButton("Yes",new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// Yes resumes at CheckBuild; No closes the dialog and the send stops.
					if(arg1 != DialogInterface.BUTTON_POSITIVE)
						return;
					else
					{
						//Continue..start send operation
						doSend(SendStartPoint.CheckBuild);
					}
				}});
			dialog.setNegativeButton("No", null);
			dialog.show();
			return;
		}

		// The new-build warning is skipped by any start point past CheckBuild, which is why the
		// Yes answer resumes at CheckInvoiceSettlement.
		if(startPoint.compareTo(SendStartPoint.CheckBuild) <= 0 && newBuild()){
			//Pop up asking them whether they want to continue with the update
			AlertDialog.Builder dialogWarning = new AlertDialog.Builder(this);
			dialogWarning.setTitle("Zalrafen Mobile");
			dialogWarning.setMessage("There is a new device version available.\n\nDo you wish to continue?");
			dialogWarning.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which != DialogInterface.BUTTON_POSITIVE){
						return;
					}
					//Continue with send
					doSend(SendStartPoint.CheckInvoiceSettlement);
				}
			});
			dialogWarning.setNegativeButton("No", null);
			// Update abandons the send and starts the apk download through doUpdate.
			dialogWarning.setNeutralButton("Update", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int ib)
				{
					doUpdate();
				}
			});
			dialogWarning.show();
			// Return and wait for user prompt before proceeding.
			return;
		}			

		// Confirm that all invoices have been settled
		if(startPoint.compareTo(SendStartPoint.CheckInvoiceSettlement) <= 0 && !InvoiceOperations.invoicesSettled(adb))
		{
			// This is a warning only. Yes continues to mileage entry even while invoices remain
			// unsettled.
			AlertDialog.Builder dialog = new AlertDialog.Builder(SendRetrieve.this);
			dialog.setTitle("Zalrafen Mobile");
			dialog.setMessage("Not all invoices have been settled.\n\nDo you wish to continue?");
			dialog.setPositiveButton("Yes",new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					if(arg1 != DialogInterface.BUTTON_POSITIVE)
						return;
					else
					{
						//Continue..start send operation
						doSend(SendStartPoint.MileageEntry);
					}
				}});
			dialog.setNegativeButton("No", null);
			dialog.show();
			return;
		}
		
		// Enter mileage
		if(startPoint.compareTo(SendStartPoint.MileageEntry) <= 0){
			// The mileage screen's RESULT_OK comes back through onActivityResult as MileageResult
			// and resumes at RealTimeAccept; any other result ends the send.
			if(so.rt_mileentry){
				// Show mileage entry
				Intent i = new Intent(SendRetrieve.this,MileageEntry.class);
				startActivityForResult(i,MileageResult);
				return;
			}
		}

		//Send rt-accepts in new sender instance
		if(startPoint.compareTo(SendStartPoint.RealTimeAccept) <= 0){
			// Real-time accepts go out first. Their completion callbacks with isParentSend true
			// call doSend(Finish), which then sends everything, whether the accepts succeeded or
			// failed.
			if(so.realTimeAccept()){
				initNewSenderAndBroadcastReceiver();
				sender.sendRealTimeAccept(true);
				return;
			}
		}

		// Every earlier start point reaches this stage, so the full send runs at the end of each
		// completed chain.
		if(startPoint.compareTo(SendStartPoint.Finish) <= 0){
			//Send all data
			initNewSenderAndBroadcastReceiver();
			sender.sendAll();
		}
	}

	/**
	 * Ends every listed delivery with the current timestamp, passing 1 and false as they stand to
	 * setEndDeliveryTime.
	 */
	private void closeUnendedInvoices(InvoiceOperations io, Bundle[] unendedInvoices)
	{
		// Iterate through all of the invoices
		for(int i = 0; i < unendedInvoices.length; i++)
		{
			io.setEndDeliveryTime(this, 1, unendedInvoices[i].getString("hh_invoice"), unendedInvoices[i].getString("hh_date"),
					Helper.getDateTime(), false);
		}
	}


	private Sender sender = null;
	private Sender.SendBroadcastReceiver sendReceiver = null;
	private Sender.SendBroadcastReceiver sendReceiverCopyAdds = null;
	/**
	 * One Sender is created lazily and reused across sends; this activity is registered as its
	 * event listener.
	 */
	private void initNewSender(){
		if(sender == null){
			sender = new Sender(SendRetrieve.this,adb,so,serviceURL);
			sender.setOnSendEventListener(SendRetrieve.this);
		}
	}
	/**
	 * Requires sender to exist, because the receiver is an inner class of Sender.
	 * initNewSenderAndBroadcastReceiver calls the two methods in that order, and registration
	 * happens only on first creation.
	 */
	private void initNewSendBroadcastReceiver(){
		if(sendReceiver == null){
			sendReceiver = sender.new SendBroadcastReceiver();
			//Register Send Broadcast Receiver
			IntentFilter filter = new IntentFilter("com.zalrafen.custom.intent.action.send.fail");
			filter.addAction("com.zalrafen.custom.intent.action.send.success");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(sendReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(sendReceiver,filter, Enumerations.ZalrafenAction.OWN_BROADCAST_PERMISSION, null);
			}
		}
	}
	private void initNewSenderAndBroadcastReceiver(){
		initNewSender();
		initNewSendBroadcastReceiver();
	}
	/**
	 * A parent send (the real-time accept pass) never alerts on its own and continues into the
	 * full send.
	 */
	@Override
	public void onSendSuccess(boolean isParentSend) {
		if(!isParentSend){
			Helper.showAlert(SendRetrieve.this,"Zalrafen Mobile","Send Complete");
		}
		else{
			doSend(SendStartPoint.Finish);
		}
	}
	/**
	 * A failure in the parent pass is not shown here; the full send still runs through
	 * doSend(Finish).
	 */
	@Override
	public void onSendFailure(int operation, String errorMessage,boolean isParentSend,boolean isCopyAdd) {
		if(!isParentSend){
			Helper.showAlert(SendRetrieve.this,"Zalrafen Mobile", "Send Failed\n" +  SendHelperService.Operation.getOperationDescription(operation) + "\n" + errorMessage);
		}
		else{
			doSend(SendStartPoint.Finish);
		}
	}
	
	@Override
	public void onSendCancelled(){
		Helper.showAlert(SendRetrieve.this,"Zalrafen Mobile", "Send Cancelled");		
	}
	
	// Installs the APK
	public void InstallAPK(String apkLoc){
		// On Android 10 and later the apk is streamed into a PackageInstaller session and
		// committed, and the outcome arrives later in onNewIntent. Earlier versions hand the file
		// to the system installer through an ACTION_VIEW intent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			PackageInstaller.Session iSession = null;
			try {
				PackageInstaller packageInstaller = getPackageManager().getPackageInstaller();
				int sessionId = packageInstaller.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
				iSession = packageInstaller.openSession(sessionId);
				File pack = new File(apkLoc);
				try (OutputStream packageInstallerSession = iSession.openWrite("package", 0, -1)) {
					try (InputStream bufferedInputStream = new FileInputStream(pack)) {
						// The file is copied in 16 KB chunks; read returns -1 at end of file,
						// which ends the loop.
						byte[] buffer = new byte[16384];
						int n;
						while ((n = bufferedInputStream.read(buffer)) >= 0) {
							packageInstallerSession.write(buffer, 0, n);
						}
					}
				}
				// The installer reports its result back to this activity
				Intent installedIntent = new Intent(this, SendRetrieve.class);
				installedIntent.setAction(PACKAGE_INSTALLED_ACTION);
				// sessionId is used as the request code so each session gets its own
				// PendingIntent. FLAG_MUTABLE on Android 12 and later lets the installer add the
				// status extras that onNewIntent reads.
				PendingIntent pendingIntent = PendingIntent.getActivity(this, sessionId, installedIntent,
						Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
				iSession.commit(pendingIntent.getIntentSender());
			} catch (IOException e) {
				// An IOException is rethrown wrapped. The RuntimeException branch abandons the
				// session before rethrowing, and finally closes any opened session either way.
				throw new RuntimeException("Couldn't install package", e);
			} catch (RuntimeException e) {
				if (iSession != null) {
					iSession.abandon();
				}
				throw e;
			} finally {
				if (iSession != null) {
					iSession.close();
				}
			}

		}

		else {
			Intent promptInstall = null;
			File file = new File(apkLoc);

			promptInstall = new Intent(Intent.ACTION_VIEW);

			Uri apkUri = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				// From Android 7 a file URI cannot be shared with another app, so a content URI is
				// built from the FileProvider whose authority is the package name plus
				// ".provider".
				apkUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
			} else {
				apkUri = Uri.fromFile(file);
			}

			promptInstall.setDataAndType(apkUri, "application/vnd.android.package-archive");
			promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(promptInstall); // installs update apk
			// Passes 3 to the calling screen and closes, since the installer takes over from here.
			setResult(3);
			finish();
		}
	}


	@Override
	protected void onNewIntent(Intent intent) {
		// Function triggered by the return of the intent from the installer
		super.onNewIntent(intent);
		String action = null;

		Bundle extras = intent.getExtras();
		action = intent.getAction();

		// Only intents with PACKAGE_INSTALLED_ACTION, which the installer sends back through the
		// committed PendingIntent, are handled.
		if (PACKAGE_INSTALLED_ACTION.equals(action)) {
			int status = extras.getInt(PackageInstaller.EXTRA_STATUS);
			String message = extras.getString(PackageInstaller.EXTRA_STATUS_MESSAGE);
			switch (status) {
				// The system needs the user to confirm, so the confirmation activity supplied in
				// EXTRA_INTENT is started. A further status arrives here once the user has
				// answered.
				case PackageInstaller.STATUS_PENDING_USER_ACTION:
					Intent i = (Intent) extras.get(Intent.EXTRA_INTENT);
					startActivity(i);
					break;
				case PackageInstaller.STATUS_SUCCESS:
					// cleanUp finishes the screen when the package is present; the app is then
					// relaunched if a launch intent exists.
					cleanUp(false, "", "");
					if (isAppInstalled("com.zalrafen")) {
						launchApp("com.zalrafen");
					}
					break;
				case PackageInstaller.STATUS_FAILURE:
				case PackageInstaller.STATUS_FAILURE_ABORTED:
				case PackageInstaller.STATUS_FAILURE_BLOCKED:
				case PackageInstaller.STATUS_FAILURE_CONFLICT:
				case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
				case PackageInstaller.STATUS_FAILURE_INVALID:
				case PackageInstaller.STATUS_FAILURE_STORAGE:
					// Every failure status, and any unknown one, reports the numeric status and
					// the installer's message through cleanUp.
					cleanUp(true, Integer.toString(status), message);
					break;
				default:
					cleanUp(true, Integer.toString(status), message);
					break;
			}
		}
	}

	// Deletes the downloaded apk and reports the result of the installation
	private void cleanUp(boolean error, String status, String statusMessage){
		// Deleting the downloaded apk is best effort; any exception from it is ignored so the
		// dialog and the result still get handled.
		try {
			if (apkFile != null) {
				if (apkFile.exists()) {
					apkFile.delete();
				}
			}
		}
		catch (Exception ex){}
		pdialog.dismiss();
		try{
			// Failure is reported when the caller flags an error or the package cannot be found.
			// Otherwise the screen finishes, and an exception on the way shows its message and
			// finishes too.
			if (error || !isAppInstalled("com.zalrafen")){
				// Empty status and message, as onActivityResult and the success path pass them,
				// give the plain failure text; otherwise both values are appended after it.
				if (status.equals("") && statusMessage.equals("")) {
					Helper.showAlert(SendRetrieve.this, "Zalrafen Mobile", "Installation of Zalrafen Mobile Failed");
				} else {
					Helper.showAlert(SendRetrieve.this, "Zalrafen Mobile", "Installation of Zalrafen Mobile Failed " + status + " " + statusMessage);
				}
			}
			else{
				finish();
			}
		}
		catch (Exception ex) {
			Helper.showAlert(SendRetrieve.this, "Zalrafen Mobile", ex.getMessage());
			finish();
		}
	}

	// Function to check whether app already exists
	private boolean isAppInstalled(String packageName) {
		// getPackageInfo throws NameNotFoundException for a package that is absent, which is
		// turned into false.
		PackageManager pm = getPackageManager();
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
		} 
		return false;
	}
	
	// Function to start opening the app automatically afterwards

	private void launchApp(String packageToLaunch) {
		PackageManager pm = getPackageManager();
			Intent launchIntent = null;
			try {
				launchIntent = pm.getLaunchIntentForPackage(packageToLaunch);
				// A package without a launch intent is treated like a missing one, and both cases
				// are ignored silently.
				if (launchIntent == null) throw new PackageManager.NameNotFoundException();
				launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				startActivity(launchIntent);
			} catch (PackageManager.NameNotFoundException e) {
			} 
	}
}
