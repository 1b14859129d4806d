/*
 * Background worker that calls the registration web service over REST and reports back by
 * broadcast. onRetrieveResponse reads the operation code from the intent, builds the request for
 * CheckConnection, GetBranchRouteList or RegisterDevice, and executes it as GET. onParseResponse
 * turns the JSON reply into the response Bundle, and onSaveToDatabase stores a successful
 * registration locally. onComplete or onFail then broadcasts that bundle with the success or fail
 * action. The response bundle and the registration fields are filled in onRetrieveResponse and
 * read by the later steps, so that method has to run first.
 */
package com.zalrafen.forms.connect;

import android.content.Intent;
import android.os.Bundle;

import com.zalrafen.operations.ConnectOperations;
import com.zalrafen.parents.ZalrafenApplication;
import com.zalrafen.parents.ZalrafenWebServiceDB;
import com.zalrafen.wcfclient.RestClient;

import org.json.JSONArray;

public class RegisterHelperService extends ZalrafenWebServiceDB 
{
	private String URL;
	private int currentOperation;
	private String Branch;
	private String Route;
	private String DeviceName;
	private boolean MultipleRouteRegistrations;
	private String DeviceID;
	private boolean ClearPreviousRegistrations;
	private Bundle response;
	
	/**
	 * Operation codes sent as the CurrentOperation extra. Register2 sends RegisterDevice.
	 */
	public static final int CheckConnection = 0;
	public static final int GetBranchRouteList = 1;
	public static final int RegisterDevice = 2;
	
	@Override
	protected void onRetrieveResponse() 
	{
		Bundle extras = myIntent.getExtras();
		URL = extras.getString("URL");
		// The service address is the base URL followed directly by "Service.svc/", and setMethod
		// below supplies the method name.
		rc = new RestClient(getApplicationContext(), URL + "Service.svc/"); 
		currentOperation = extras.getInt("CurrentOperation");
		response = new Bundle();
		// The operation code is echoed into every reply so the receiver can tell replies apart.
		response.putInt("CurrentOperation", currentOperation);
		switch(currentOperation)
		{
		case CheckConnection:
			// Only the connection check sets a 30000 ms connection timeout. The other operations
			// keep the RestClient default.
			rc.ConnectionTimeout = 30000;
			rc.setMethod("CanRegister");
			rc.AddHeader("Content-Type", "application/json");
			rc.AddParam("password", extras.getString("password")); 
			rc.AddParam("DeviceName", extras.getString("DeviceName"));
			rc.AddParam("DeviceID", extras.getString("DeviceID"));			
			break;
		case GetBranchRouteList:
			rc.setMethod("GetBranchRouteList");
			rc.AddHeader("Content-Type", "application/json");
			break;
		case RegisterDevice:
			Branch = extras.getString("Branch");
			Route = extras.getString("Route");
			DeviceName = extras.getString("DeviceName");
			DeviceID = extras.getString("DeviceID");
			
			MultipleRouteRegistrations = extras.getBoolean("MultipleRouteRegistrations", false);
			ClearPreviousRegistrations = extras.getBoolean("ClearPreviousRegistrations", false);
			DeviceInformation deviceInfo = new DeviceInformation();
			
			// Only the multiple-route method also gets ClearPreviousRegistrations, sent as "true"
			// or "false".
			String methodName = MultipleRouteRegistrations ? "RegisterDeviceMultipleRoutes" : "RegisterDevice";
			rc.setMethod(methodName);
			
			rc.AddHeader("Content-Type", "application/json");
			// For this call the password goes in the x-zalrafen-code header. CanRegister sends it
			// as a parameter instead. Every operation is sent as GET.
			rc.AddHeader("x-zalrafen-code", extras.getString("password"));
			rc.AddParam("Branch", Branch); 
			rc.AddParam("Route", Route);
			rc.AddParam("DeviceName", DeviceName);
			rc.AddParam("DeviceID", DeviceID);
			rc.AddParam("ManufacturerName", deviceInfo.getManufacturerName());
			rc.AddParam("ModelName", deviceInfo.getModelName());
			rc.AddParam("AndroidVersion", deviceInfo.getAndroidVersion());
			
			if (MultipleRouteRegistrations)
				rc.AddParam("ClearPreviousRegistrations", Boolean.toString(ClearPreviousRegistrations));
			break;
		default:
		}
		
		try
		{
			// A transport error sets failed and a message instead of throwing.
			rc.Execute(RestClient.RequestMethod.GET);
		}
		catch (Exception e)
		{
			failed = true;
			failMessage = "Error contacting server - " + e.getMessage();
		}
	}

	@Override
	protected void onParseResponse() 
	{
		try
		{
			switch(currentOperation)
			{
			case CheckConnection:
				response.putBoolean("DatabaseAvailable", jResponse.getBoolean("DatabaseAvailable"));
				response.putBoolean("PasswordValid", jResponse.getBoolean("PasswordValid"));
				response.putBoolean("NameInUse", jResponse.getBoolean("NameInUse"));			
				break;		
			case GetBranchRouteList:
				// The server's Error field is empty on success. Any other text marks the call
				// failed and becomes the message.
				failMessage = jResponse.getString("Error");
				if (!failMessage.equals(""))
					failed = true;
				else
				{
					// Numeric IDs become strings. Branches [10,20] and Routes [[1,2],[3]] yield
					// Branches {"10","20"}, Routes0 {"1","2"} and Routes1 {"3"}, which are the
					// keys Register2.bindData reads.
					JSONArray Branches = jResponse.getJSONArray("Branches");
					JSONArray Routes = jResponse.getJSONArray("Routes");
					String[] branch = new String[Branches.length()];
					for (int i=0; i<Branches.length(); i++)
						branch[i] = Integer.toString(Branches.getInt(i));
					response.putStringArray("Branches", branch);
					for (int i=0; i<Routes.length(); i++)
					{
						JSONArray a = Routes.getJSONArray(i);
						String[] route = new String[a.length()];
						for (int j=0; j<a.length(); j++)
							route[j] = Integer.toString(a.getInt(j));
						response.putStringArray("Routes" + Integer.toString(i), route);
					}
				}
				break;
			case RegisterDevice:
				failMessage = jResponse.getString("Error");
				if (!failMessage.equals(""))
					failed = true;
				else
				{
					// Item is compared as trimmed lowercase text, so "True " counts as success. An
					// ApiKey is added only when present and non-blank.
					boolean Success = jResponse.getString("Item").toLowerCase().trim().equals("true");
					response.putBoolean("Success", Success);
					if (Success)
					{
						String ApiKey = jResponse.optString("ApiKey", "").trim();
						if (!ApiKey.isEmpty())
							response.putString("ApiKey", ApiKey);
					}
				}
				break;
			default:
			}
		}
		catch (Exception e)
		{
			failed = true;
			failMessage = "Error parsing response - " + e.getMessage();
		}
	}

	@Override
	protected void onSaveToDatabase() 
	{
		// Only a successful registration is written locally. A missing ApiKey is passed as an
		// empty string.
		if ((currentOperation == RegisterDevice) && (response.getBoolean("Success")))
		{
			try
			{
				adb = ((ZalrafenApplication) getApplication()).adb;
				adb.open();
				String ApiKey = response.containsKey("ApiKey") ? response.getString("ApiKey") : "";
				
				ConnectOperations.RegisterDevice(this, adb, URL, DeviceName, 
						Branch, Route, DeviceID, MultipleRouteRegistrations, ClearPreviousRegistrations, ApiKey);

				
			}
			catch(Exception ex)
			{
				failed = true;
				failMessage = ex.getMessage();
			}			
		}
	}

	@Override
	protected void onComplete() 
	{	
		// Notify the registering screen of the result
		Intent intent = new Intent();
		intent.setAction("com.zalrafen.custom.intent.action.service.success");
		// Setting the package limits delivery to receivers in this app.
		intent.setPackage(getPackageName());
		intent.putExtras(response);
		sendBroadcast(intent);		
	}

	@Override
	protected void onFail(String Message) 
	{
		// failMessage is reported instead of the Message argument
		response.putString("ErrorMessage", failMessage);
		Intent intent = new Intent();
		intent.setAction("com.zalrafen.custom.intent.action.service.fail");
		intent.setPackage(getPackageName());
		intent.putExtras(response);
		sendBroadcast(intent);	
	}

	@Override
	protected void onCleanUp() 
	{
		// Nothing to release
	}
}
