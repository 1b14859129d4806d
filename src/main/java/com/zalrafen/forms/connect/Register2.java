/*
 * Second registration screen. It takes the server URL, password, device name and branch/route
 * lists from its launching intent, lets the user pick a branch and one of that branch's routes,
 * and starts RegisterHelperService to register the device. Choosing a branch refills the route
 * spinner from the Routes array built in bindData. A flag in the local database decides whether
 * current registrations are listed and which server call the service makes. The service's success
 * or fail broadcast comes back to RegisterBroadcastReceiver, which dismisses the progress dialog
 * opened in onClick and then either reports the error or, after confirmation, returns to Connect.
 */
package com.zalrafen.forms.connect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.classes.Enumerations;
import com.zalrafen.classes.DeviceRegistered;
import com.zalrafen.database.ZalrafenDB;
import com.zalrafen.operations.ConnectOperations;
import com.zalrafen.operations.Helper;
import com.zalrafen.parents.ZalrafenApplication;
import com.zalrafen.parents.ZalrafenFormListener;

public class Register2 extends ZalrafenFormListener implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	private Spinner cboBranch;
	private Spinner cboRoute;
	private Button cmdRegister;
	private TableLayout tableRegistrations;
	private TextView lblRegistrationsList;
	private CheckBox chkClearPreviousRegistrations;
	
	private ProgressDialog pdialog;
	private String DeviceName;
	/**
	 * Route lists per branch, indexed by the branch's position in the branch spinner.
	 */
	private String[][] Routes;
	private String URL;
	
	private String Password;
	
	/**
	 * Read from amPlant in bindData. It stays false when the query throws or returns no row, and
	 * it is forwarded to the service.
	 */
	private boolean MultipleRouteRegistrations;
	
	/**
	 * Handles both actions registered in registerBroadcastReceivers. The success action can still
	 * carry Success=false, and any other action (the fail action) shows the ErrorMessage extra
	 * instead.
	 */
	public class RegisterBroadcastReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			Bundle bundle = intent.getExtras();
			if (intent.getAction().toString().equals("com.zalrafen.custom.intent.action.service.success"))
			{
				boolean IsRegistered = intent.getExtras().getBoolean("Success");
				// pdialog is created in onClick before the service starts, so it is dismissed on
				// both paths.
				pdialog.dismiss();
				if (!IsRegistered)
					Helper.showAlert(Register2.this, "Zalrafen Mobile", "Unable to register device");
				else
				{
					AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(Register2.this);
					alertDialog2.setMessage("Registration Complete!");
					alertDialog2.setTitle("Zalrafen Mobile");
					alertDialog2.setPositiveButton("Ok",dialogComplete);
					alertDialog2.show();					
				}
			}
			else
			{
				pdialog.dismiss();
				Helper.showAlert(Register2.this, "Zalrafen Mobile", "Unable to register device\n" + bundle.getString("ErrorMessage"));
			}
		}
	}
    
    /**
     * Positive button of the completion dialog: opens Connect with the activities above it
     * cleared, then closes this screen with result code RESULT_FIRST_USER + 1, which is 2, for its
     * caller.
     */
    DialogInterface.OnClickListener dialogComplete= new DialogInterface.OnClickListener()
    {
		@Override
		public void onClick(DialogInterface dialog, int which) 
		{
			switch (which)
			{
			case DialogInterface.BUTTON_POSITIVE:
				Intent intent = new Intent(Register2.this, Connect.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				
				setResult(Activity.RESULT_FIRST_USER + 1);
				finish();
				break;	
			}
		}
    };
    
	private RegisterBroadcastReceiver brRegister = new RegisterBroadcastReceiver();
	
	@Override
	protected void setScreen() {
		setContentView(R.layout.register2);
	}

	@Override
	protected void initializeControls() {
		cboBranch = (Spinner) findViewById(R.id.cboBranch);
		cboRoute = (Spinner) findViewById(R.id.cboRoute);
		cmdRegister = (Button) findViewById(R.id.cmdRegister);
		tableRegistrations = (TableLayout) findViewById(R.id.tableRegistrations);
		lblRegistrationsList = (TextView) findViewById(R.id.lblRegistrationsList);
		chkClearPreviousRegistrations = (CheckBox) findViewById(R.id.chkClearPreviousRegistrations);
	}

	@Override
	protected void startEventHandlers() 
	{
		cmdRegister.setOnClickListener(this);
		cboBranch.setOnItemSelectedListener(this);
	}

	@Override
	protected void bindData() {
		Bundle info = getIntent().getExtras();
		DeviceName = info.getString("DeviceName");
		URL = info.getString("URL");
		Password = info.getString("password");
		String[] Branches = info.getStringArray("Branches");
		// Branch i has its route list under the extra key "Routes" + i. For Branches {"10","20"}
		// the keys are Routes0 and Routes1, matching how RegisterHelperService fills its response.
		Routes = new String[Branches.length][];
		for (int i=0; i<Branches.length; i++)
			Routes[i] = info.getStringArray("Routes" + Integer.toString(i));
		ArrayAdapter<String> aa = new ArrayAdapter<String>(this, R.layout.spinner_entry, Branches); 
		aa.setDropDownViewResource(R.layout.spinner_entry); 
		cboBranch.setAdapter(aa);
		cboBranch.setSelection(0);
		
		//Check if multiple route registrations is allowed
		Cursor c = null;
		try
		{
			adb = ((ZalrafenApplication) getApplication()).adb;
			adb.open();			
			// Only the first amPlant row is read.
			c = adb.rawQuery("SELECT mp_HandheldMultipleRouteRegistrations FROM amPlant");
			if (c.moveToFirst())
				MultipleRouteRegistrations = ZalrafenDB.getBooleanValue(c, "mp_HandheldMultipleRouteRegistrations");
		}
		catch (Exception ex)
		{
		}
		finally
		{
			if (c != null)
				c.close();
		}
		
		if (MultipleRouteRegistrations)
		{
			// Lists current registrations as Branch-Route followed by any additional ones. For
			// example, branch 10, route 5 and additional "12-3" give "10-5, 12-3". An unregistered
			// device shows an empty label.
			DeviceRegistered dr = ConnectOperations.deviceRegistered(this);
			String RegisteredRoutesText = "";
			if (dr.Registered)
			{
				RegisteredRoutesText += (dr.Branch + "-" + dr.Route);
				if (!dr.AdditionalRegistrations.isEmpty())
				{
					RegisteredRoutesText += (", " + dr.AdditionalRegistrations);	
				}				
			}
			lblRegistrationsList.setText(RegisteredRoutesText);
		}
		else
		{
			// Without multiple-route support the registrations table is hidden entirely.
			tableRegistrations.setVisibility(View.GONE);
		}
	}

	@Override
	protected void registerBroadcastReceivers() 
	{
		IntentFilter filter = new IntentFilter("com.zalrafen.custom.intent.action.service.fail");
		filter.addAction("com.zalrafen.custom.intent.action.service.success");
		// From Android 13 the receiver is registered as not exported. Earlier versions instead
		// require senders to hold the app's own broadcast permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(brRegister, filter, RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(brRegister, filter, Enumerations.ZalrafenAction.OWN_BROADCAST_PERMISSION, null);
	}

	@Override
	protected void unRegisterBroadcastReceivers() 
	{
		unregisterReceiver(brRegister);	
	}

	public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
    {
		// Only cboBranch has this listener, so the selected branch position indexes Routes
		// directly, and the route spinner is reset to its first entry.
		String[] Route = Routes[cboBranch.getSelectedItemPosition()];
		ArrayAdapter<String> aa = new ArrayAdapter<String>(this, R.layout.spinner_entry, Route); 
		aa.setDropDownViewResource(R.layout.spinner_entry); 
		cboRoute.setAdapter(aa);
		cboRoute.setSelection(0);
    }

	public void onNothingSelected(AdapterView<?> parentView)
    {
        cboBranch.setSelection(0);
    }

	public void onClick(View v) 
	{
		int id = v.getId();
		if  (id == R.id.cmdRegister)
		{
			String Branch = (String) cboBranch.getSelectedItem();
			String Route = (String) cboRoute.getSelectedItem();
			
			String DeviceID = "";
			String ApiKey = "";

			// A device ID and API key stored by an earlier registration are reused. Without a
			// stored ID a new one comes from Helper, and without a stored key the API key is sent
			// empty.
			DeviceRegistered dr= ConnectOperations.deviceRegistered(this);
			if (dr.DeviceID != null && !dr.DeviceID.trim().equals(""))
			{
				DeviceID = dr.DeviceID;
			}
			else
			{
				DeviceID  = Helper.getDeviceID(this);
			}
			
			if (dr.ApiKey != null && !dr.ApiKey.trim().equals(""))
			{
				ApiKey = dr.ApiKey;
			}
			
			// The indeterminate dialog stays up until RegisterBroadcastReceiver handles the
			// service's reply.
			pdialog = ProgressDialog.show(this, "", "Registering device...", true);
			
			Intent intent = new Intent(Register2.this, RegisterHelperService.class);
	    	intent.putExtra("CurrentOperation", RegisterHelperService.RegisterDevice);
			intent.putExtra("password", Password);
			intent.putExtra("DeviceName", DeviceName);
			intent.putExtra("URL", URL);
			intent.putExtra("Branch", Branch);
			intent.putExtra("Route", Route);
			intent.putExtra("DeviceID", DeviceID);
			intent.putExtra("ApiKey", ApiKey);
			// The service uses this flag to choose between the single-route and multiple-route
			// server methods. The checkbox value reaches the server only in the multiple-route
			// case.
			intent.putExtra("MultipleRouteRegistrations", MultipleRouteRegistrations);
			intent.putExtra("ClearPreviousRegistrations", chkClearPreviousRegistrations.isChecked());
			startService(intent);
		}
	}
}
