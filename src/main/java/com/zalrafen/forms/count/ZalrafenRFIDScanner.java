/*
 * Base class for Bluetooth RFID scanners. initialize opens an RFCOMM socket to the device and
 * starts a thread that reads its text lines. Lines are gathered into batches that end with an OK:
 * or ER:nnn line. Each batch goes to the subclass's incomingMessage, and then the scans list is
 * posted to the handler. Subclasses supply the device commands and can send them as
 * CRLF-terminated lines with sendMessage; closeDevice interrupts the reader and closes the socket.
 */
package com.zalrafen.forms.count;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zalrafen.classes.SystemOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;

/*
 * This is the model for all RFID scanners
 * 
 */
public abstract class ZalrafenRFIDScanner 
{
	
	/**
	 * When true, a batch that ends with an ER: code is dropped without reaching incomingMessage or
	 * the handler.
	 */
	protected boolean OKLinesOnly = false;
	private BufferedReader br;
	private InputStreamReader isr;
	protected ArrayList<String> scans;
	protected Handler handler;
	protected ListenThread lt;	
	protected BluetoothAdapter mAdapter;
	protected BluetoothDevice device;
	protected BluetoothSocket mSocket;
	protected SystemOptions so;
	
	public boolean initialize(BluetoothDevice d, Handler h, SystemOptions s)
	{
		Method m;
	
		try {
				handler = h;
				device = d;
				so = s;
				// createRfcommSocket is looked up by reflection and called with channel 1.
				m = d.getClass().getMethod("createRfcommSocket", new Class[] { int.class } );
				mSocket = (BluetoothSocket)m.invoke(d, 1);
				
				// Blocks until connected or throws; any failure here closes the socket and returns
				// false, with no thread started.
				mSocket.connect();

				// set up the ListenThread to monitor the connection
				lt = new ListenThread(mSocket);
			    lt.start();
				
		 } catch (Exception e) {
			  try
			  {
				  mSocket.close();
			  }
			  catch (Exception e1){}
			  return false;
		  }
		 	
		return true;
	}

	private class ListenThread extends Thread
	{
		private BluetoothSocket socket;
		public ListenThread(BluetoothSocket s)
		{
			socket = s;
		}
		
		
		@Override
		public void run()
		{
			ArrayList<String> messages = new ArrayList<String>();			
	     	   
			// The interrupt flag is checked only between passes, so interrupting alone does not
			// end a readLine that is blocked.
			while(!this.isInterrupted())
			{
				try
				{
					// a message from the device ends with "OK:" or with an "ER:nnn" error code, so that's what we're looking for here
					isr = new InputStreamReader(socket.getInputStream());
					br = new BufferedReader(isr);
					
					String received;
					while((received = br.readLine()) != null)
					{
					      if(!received.equals("")){
					    	      messages.add(received);
					    	      // The (?s) flag lets the dot match line breaks, and the line
					    	      // must end exactly in OK: or in ER: plus three digits, so "TAG
					    	      // OK:" closes a batch but "OK: " does not.
					    	      if(received.matches("(?s).*OK:$") || (received.matches("(?s).*ER:\\d\\d\\d$"))){
					    	    	  if(OKLinesOnly && !received.matches("(?s).*OK:$")){
					    	    		messages.clear();
					    	    		continue;
					    	    	  }
					    	    	  incomingMessage(messages);		// process the messages, then clear the temporary
					    	    	  messages.clear();									// array out to wait for the next batch
					    		      
					    		      Message msg = new Message();
					    		      // Sends the same scans list object, so the handler shares it
					    		      // with whatever the next batch does to it.
					    		      msg.obj = scans;
					    		      handler.sendMessage(msg);
					    	      }
					      }
					}
					break;		// the stream has ended, so there is nothing more to read
				}catch(IOException e){
					Log.e("RFID scanner error", "Connection to the device was lost", e);
					break;
				}catch(Exception e){
					// Other exceptions are logged and the outer loop runs again with a new reader,
					// while lines already gathered stay in messages.
					Log.e("RFID scanner error", "Failed to process a batch of scans", e);
				}
			}
		}
	}
	
	public abstract void incomingMessage(ArrayList<String> messages);
	public abstract void setBuzzer(boolean onOff);
	public abstract void setVibrate(boolean onOff);
	public abstract void setAlerts(boolean onOff, boolean beep);
	public abstract void resetInventory();
	public abstract void setPower(int power);
	public abstract void setPowerByPct(int percent);
			
	public void sendMessage(CharSequence msg)
	{
		String msgname;
		
		try
		{
			msgname = msg.toString() + "\r\n";
			// The string is encoded with the platform default charset; any failure is only logged.
			mSocket.getOutputStream().write(msgname.getBytes());
		}
		catch(Exception e)
		{
			Log.d("RFID scanner error", e.getMessage());
		}
	}
	
	public void closeDevice()
	{
		try
		{
			if(lt != null) lt.interrupt();
			// Any exception here is ignored, including one from a socket that was never created.
			mSocket.close();
		}
		catch(Exception e) {}
	}

}
