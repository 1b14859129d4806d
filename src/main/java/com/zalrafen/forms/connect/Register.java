package com.zalrafen.forms.connect;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zalrafen.R;
import com.zalrafen.classes.Enumerations;
import com.zalrafen.classes.DeviceRegistered;
import com.zalrafen.operations.ConnectOperations;
import com.zalrafen.operations.Helper;
import com.zalrafen.parents.ZalrafenFormListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class Register extends ZalrafenFormListener implements View.OnClickListener {

	private Button cmdContinue;


	private EditText txtDeviceName;


	private EditText txtServerURL;


	private EditText txtPassword;


	private ProgressDialog pdialog;

	
	//** Private member variables ***
	private String URL = "";
	private String Password = "";
	private String DeviceName = "";
	

	@Override
	protected void setScreen() {
		setContentView(R.layout.register);
	}

	@Override
	protected void initializeControls() {
		cmdContinue = (Button) findViewById(R.id.cmdContinue);
		txtDeviceName = (EditText) findViewById(R.id.txtDeviceName);
		txtServerURL = (EditText) findViewById(R.id.txtServerURL);
		txtPassword = (EditText) findViewById(R.id.txtPassword);
	}

	@Override
	protected void startEventHandlers() {
		cmdContinue.setOnClickListener(this);
	}

	@Override
	protected void bindData() {
		
		// Get URL and device name passed in by the caller
		Intent myIntent = getIntent(); // get Intent that started this Activity
		URL = myIntent.getExtras().getString("URL");
		DeviceName = myIntent.getExtras().getString("DeviceName");
		
		if (URL.trim().equals("")) {
			// Get server url from the installer package's URL.txt file
			try {
				File rootPath = createPackageContext("com.zalrafen.installer",0).getFilesDir();
				File file = new File(rootPath, "URL.txt");
				FileInputStream fis = new FileInputStream(file);
			    InputStreamReader isr = new InputStreamReader(fis);
			    BufferedReader buff = new BufferedReader(isr);
			    
			    URL = buff.readLine();
			    if (URL == null) {
			    	URL = ""; // empty file
			    }
				
			    buff.close();
			    isr.close();
			    fis.close();
			} catch (Exception e) {
			}
			if (URL.trim().equals("")) {
				// next try to get url from Shared Preferences
				try {
					URL = getSharedPreferences("URLInfo",Context.MODE_PRIVATE).getString("URL","");
				} catch (Exception e) {
					
				}
			}
		}
		
		if (!URL.trim().equals("")) {
			txtServerURL.setText(URL); // display URL on Register screen
		}
		
		txtDeviceName.setText(DeviceName); // display device name on Register screen
	}


	// ** Start -  Register BroadcastReceiver for special events this form is concerned with
	protected void registerBroadcastReceivers() {
		// Register broadcast receivers for events this form is concerned with
		IntentFilter filter = new IntentFilter("com.zalrafen.custom.intent.action.service.fail");
	    filter.addAction("com.zalrafen.custom.intent.action.service.success");		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(brRegister, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(brRegister, filter, Enumerations.ZalrafenAction.OWN_BROADCAST_PERMISSION, null);
		}
	}
	
	protected void unRegisterBroadcastReceivers() {
		// Un-Register broadcast receivers that we previously registered
		unregisterReceiver(brRegister);
	}
	
	// ** End -  Register BroadcastReceiver for special events this form is concerned with

	
	
	// *** Start - Event Handlers
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.cmdContinue: 
			// Validate: Device Name
			DeviceName = txtDeviceName.getText().toString().trim();
			if (DeviceName.equals("")) {
				showAlert("Zalrafen Mobile", "Device name is required");
				txtDeviceName.requestFocus();
				return;
			}
			
			// Validate: server URL
			URL = txtServerURL.getText().toString().trim();
			if (URL.equals("")) {
				showAlert("Zalrafen Mobile", "Server URL is required");
				txtServerURL.requestFocus();
				return;
			}
			
			// Validate: Password
			Password = txtPassword.getText().toString().trim();
			if (Password.equals("")) {
				showAlert("Zalrafen Mobile", "Password is required");
				txtPassword.requestFocus();
				return;
			}
			
			pdialog = ProgressDialog.show(Register.this, "", "Verifying server connection...", true); // Show progress dialog while connecting to server
			
			// add http:// if necessary
			if (!URL.toLowerCase().trim().startsWith("http://") && !URL.toLowerCase().trim().startsWith("https://")) {
				URL = "http://" + URL.trim();
			}
				
			// add / to the end of the URL is necessary
			if (!URL.trim().endsWith("/")) {
				URL = URL.trim() + "/";
			}
			
			// Save URL temporarily
			Helper.saveTemporaryURL(this, URL);
			
			DeviceRegistered dr = ConnectOperations.deviceRegistered(this); // see if device is already registered and if so return DeviceID and ApiKey
			Intent intent = new Intent(Register.this,RegisterHelperService.class);
			intent.putExtra("CurrentOperation", 0); // check password and device name
			intent.putExtra("URL", URL);
			intent.putExtra("password", Password);
			intent.putExtra("DeviceName", DeviceName);
			// send DeviceID and ApiKey if device already registered
			if (dr.DeviceID == null || dr.DeviceID.trim().equals("")) {
				intent.putExtra("DeviceID", "");
			} else {
				intent.putExtra("DeviceID", dr.DeviceID);
			}
			if (dr.ApiKey == null || dr.ApiKey.trim().equals("")) {
				intent.putExtra("ApiKey", "");
			} else {
				intent.putExtra("ApiKey", dr.ApiKey);
			}
			startService(intent);
			break;
		
		}
		
	}

	
	// *** Start - Private Helper Methods
	
	private void showAlert(String caption, String message) {
		AlertDialog alertDialog = null;

      alertDialog = new AlertDialog.Builder(this).create();
      alertDialog.setTitle(caption); 
      alertDialog.setMessage(message);
      alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
         }
      });
      alertDialog.show();

	}
	// *** End - Private Helper Methods	
	

	// ** Start - RegisterBroadcastReceiver Broadcast Reciever
	
	/**
	 * Registration broadcast receiver This class is used to receive messages from RegisterHelperService to continue registration
	 */
	private final int RegisterResult = 1;
	private RegisterBroadcastReceiver brRegister = new RegisterBroadcastReceiver();
	
	public class RegisterBroadcastReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	Bundle myBundle = intent.getExtras(); // get the bundle that was sent to us
	    	int CurrentOperation = myBundle.getInt("CurrentOperation");
	    	if (intent.getAction().toString().equals("com.zalrafen.custom.intent.action.service.success")) {
	    		
	    		if (CurrentOperation==0) {
	    			
					if (!myBundle.getBoolean("DatabaseAvailable")) {
						pdialog.dismiss(); // dismiss progress dialog
						showAlert("Zalrafen Mobile", "Server database unavailable");
						txtServerURL.requestFocus(); // Set input focus to server URL field
						return;
					}
					
					if (!myBundle.getBoolean("PasswordValid")) {
						pdialog.dismiss(); // dismiss progress dialog
						showAlert("Zalrafen Mobile", "Invalid password");
						txtPassword.requestFocus(); // Set input focus to password field
						return;
					}
					
					if (myBundle.getBoolean("NameInUse")) {
						pdialog.dismiss(); // dismiss progress dialog
				        AlertDialog.Builder adb = new AlertDialog.Builder(Register.this);
				        adb.setTitle("Zalrafen Mobile");
				        adb.setMessage("Another device is registered with this name. \n\nRegistering this device using the same name will unregister the other device.\n\nDo you wish to continue?");
				        adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				            @Override
				            public void onClick(DialogInterface dialog, int which) {
								pdialog.show(); // show progress dialog again while loading
								continueRegistration();
				            }
				        });
					     adb.setNegativeButton("No", new DialogInterface.OnClickListener() {
					            @Override
					            public void onClick(DialogInterface dialog, int which) {
									txtDeviceName.requestFocus(); // Set input focus to device name field
					            }
					        });
					        adb.show();
						
						return;
					}
					
					continueRegistration();
	    		} else if (CurrentOperation == 1) {
	    			// Pass the branches and their routes on to Register2
	    			Intent rintent = new Intent(Register.this,Register2.class); // Launch Register2 activity
					rintent.putExtra("DeviceName", DeviceName);
					rintent.putExtra("URL", URL);
					rintent.putExtra("password", Password);
					String[] branches = myBundle.getStringArray("Branches");
					rintent.putExtra("Branches",branches); // routes of branch i are passed as "Routes" + i
					for (int i=0; i<branches.length; i++) {
						rintent.putExtra("Routes"+Integer.toString(i), myBundle.getStringArray("Routes"+Integer.toString(i)));
					}
					
					startActivityForResult(rintent, RegisterResult);
					pdialog.dismiss(); // dismiss progress dialog
	    		}
	    		
	    	} else {
	    		// Error
	    		
	    		if (CurrentOperation == 0) {
					pdialog.dismiss(); // dismiss progress dialog
					showAlert("Zalrafen Mobile", "Unable to connect to server");
					txtServerURL.requestFocus(); // Set input focus to server URL field
	    		} else if (CurrentOperation == 1) {
	    			pdialog.dismiss(); // dismiss progress dialog
					showAlert("Zalrafen Mobile", "Error getting route list\n" + myBundle.getString("ErrorMessage"));
					txtServerURL.requestFocus(); // Set input focus to server URL field
					
	    		}
	    	}
	    }
	}	
	// ** End - RegisterBroadcastReceiver Broadcast Reciever
	
	@Override
	protected void onActivityResult(int resultCode, int resultValue, Intent returnedIntent) {
		super.onActivityResult(resultCode, resultValue, returnedIntent);

		switch (resultCode) {
		case RegisterResult: {
			// Two answers to be handled here
			if (!(resultValue==2 || resultValue==3)) break;

			setResult(resultValue); // This can only be 2 or 3
			finish();
			break;
		}
		}
	}
	

	/**
	 * Continue registration. This method is called after the user has entered server URL, password, and a new device name
	 */
	protected void continueRegistration() {
		pdialog.setMessage("Getting route list..."); // change message in progress dialog
		
		// Get route list from server
		Intent intent = new Intent(Register.this,RegisterHelperService.class);
		intent.putExtra("CurrentOperation", 1); // get route list
		intent.putExtra("URL", URL);
		startService(intent);
	}
}
