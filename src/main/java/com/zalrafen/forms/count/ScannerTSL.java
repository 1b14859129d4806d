package com.zalrafen.forms.count;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.zalrafen.classes.SystemOptions;
import com.zalrafen.operations.Helper;

import java.util.ArrayList;

/**
 * Reader wrapper that turns raw response lines into the scan list. It either keeps every line or
 * only garment IDs from EP lines.
 */
public class ScannerTSL extends ZalrafenRFIDScanner
{
	private int GarmentIDLength;
	public boolean rfidOnly = true;
	
	@Override
	public boolean initialize(BluetoothDevice device, Handler callback, SystemOptions so)
	{
		boolean result = super.initialize(device, callback, so);
		if (result)
		{
			// Only sent, and the ID length only set, after the base initialize succeeds.
			sendMessage(".vr"); //get version

			//set garmentIDLength so it knows whether to use 16 or 24 character garment id
			if (so.ma_UHF24)
				GarmentIDLength = 24;
			else
				GarmentIDLength = 16;
		}
		return result;
	}

	
	@Override
	public void incomingMessage(ArrayList<String> responseMessage)
	{
		// The scan list is rebuilt for every response, so earlier results are not kept.
		scans = new ArrayList<String>();
		
		//do your special processing on the incoming message
		for(String s : responseMessage) 
		{
			if (!rfidOnly)
			{
				scans.add(s);
			}
			else
			{
				//we have an EPC
				if (s.length() >= 28 && s.substring(0, 2).equals("EP")) 
				{
					//get rightmost characters from message. Length of garment id depends on system options
					s = s.substring(28 - GarmentIDLength, 28);
					if (!scans.contains(s))
						scans.add(s);
				}
			}
		}
		
	}
	
	@Override
	public void resetInventory()
	{
		sendMessage(".iv -x -n"); //reset inventory
	}

	
	@Override
	public void setVibrate(boolean status)
	{
		sendMessage(".al -v" + (status ? "on" : "off"));
	}
	
	@Override
	public void setBuzzer(boolean status)
	{
		sendMessage(".al -b" + (status ? "on" : "off"));
	}
	
	@Override
	public void setAlerts(boolean vibrate, boolean buzzer)
	{
		sendMessage(".al -v" + (vibrate ? "on" : "off") + " -b" + (buzzer ? "on" : "off"));
	}
	
	@Override
	public void setPowerByPct(int pct)
	{
		pct = pct < 0 ? 0 : pct; //bound it at 0
		pct = pct > 100 ? 100 : pct; //bound it at 100
		// 0% maps to 10 and 100% to 29.
		setPower(10 + (int)Helper.round((pct * 19.0)/100, 0)); //RFID power range is between 10 and 29 and most slider have 0-19 range
	}

	@Override
	public void setPower(int setting)
	{
		// Settings below 10 are sent as 0, and anything above 29 as 29.
		setting = setting < 10 ? 0 : setting; //below 10 becomes 0
		setting = setting > 29 ? 29 : setting; //bound it up at 29
		sendMessage(".iv -o " + Integer.toString(setting) + " -n");		
	}

}
