/*
 * Decides the first screen at launch from the device's registration state. An unregistered device
 * goes to Register with whatever Branch, Route and URL are known; a registered one either asks
 * about a missing SD card, goes to Login when the database lists route users, or skips login and
 * goes straight to EnforceAppRequirements. Each branch finishes this activity, though the SD card
 * dialog first waits for the user's choice.
 */
package com.zalrafen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.zalrafen.classes.DeviceRegistered;
import com.zalrafen.forms.connect.Connect;
import com.zalrafen.forms.connect.Register;
import com.zalrafen.operations.ConnectOperations;
import com.zalrafen.operations.Helper;
import com.zalrafen.parents.ZalrafenForm;

import java.io.File;

public class Main extends ZalrafenForm
{
	@Override
	protected void setScreen()
	{
		// empty screen
	}

	@Override
	protected void initializeControls()
	{
		// no controls
	}

	@Override
	protected void startEventHandlers()
	{
		// no events
	}

	@Override
	protected void bindData()
	{
		// no data
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		DeviceRegistered registeredData = ConnectOperations.deviceRegistered(this);
		try
		{
			// A ZalrafenMobile.apk left in the internal files directory is deleted on each start;
			// failures are ignored so launch continues.
			File apk = new File(this.getFilesDir(), "ZalrafenMobile.apk");
			if (apk.exists())
				apk.delete();
		}
		catch (Exception ex)
		{
			// ignore
		}
		if (registeredData.Registered)
		{
			if (adb.SDCardNotAvailable)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
				builder.setTitle("Unable to mount SD card");
				builder.setMessage("Please make sure the SD Card is inserted fully and not in use by another application.\n\nDo you wish to continue and retrieve data to the internal memory?");
				// Yes opens Connect and No only finishes, so neither login nor the start-up checks
				// run while the card is missing.
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						startActivity(new Intent(Main.this, Connect.class));
						finish();
					}
				});
				builder.setNegativeButton("No", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						finish();
					}
				});
				builder.show();
			}
			else
			{
				String[] RouteUsers = adb.getRouteUsers();
				// An empty user list means no login is needed for this route.
				if (RouteUsers.length > 0)
				{
					Intent intent = new Intent(Main.this, Login.class);
					intent.putExtra("Branch", registeredData.Branch);
					intent.putExtra("Route", registeredData.Route);
					intent.putExtra("URL", registeredData.URL);
					intent.putExtra("RouteUsers", RouteUsers);
					startActivity(intent);
					finish();
				}
				else
				{
					// no-login required
					Intent intent = new Intent(Main.this, EnforceAppRequirements.class);
					intent.putExtra("Branch", registeredData.Branch);
					intent.putExtra("Route", registeredData.Route);
					intent.putExtra("URL", registeredData.URL);
					intent.putExtra("AllowConnect", true); // no-login, always allow connecting
					startActivity(intent);
					finish();
				}
			}
		}
		else
		{
			// Only when no URL is stored is one taken from the launching intent's URL extra,
			// defaulting to an empty string, and saved as a temporary URL before Register opens.
			if (registeredData.URL == null || registeredData.URL.trim().equals(""))
			{
				// take the url from the extras, if any
				Bundle extras = getIntent().getExtras();
				if (extras != null && extras.containsKey("URL"))
					registeredData.URL = extras.getString("URL", "");
				Helper.saveTemporaryURL(this, registeredData.URL);
			}
			Intent intent = new Intent(Main.this, Register.class);
			intent.putExtra("Branch", registeredData.Branch);
			intent.putExtra("Route", registeredData.Route);
			intent.putExtra("URL", registeredData.URL);
			startActivity(intent);
			finish();
		}
	}
}
