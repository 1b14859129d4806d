/*
 * Drives a chain of numbered real-time retrieve operations. Each operation is run by starting
 * RetrieveHelperService with an intent, and the service answers with a success or fail broadcast
 * that the inner receiver catches. startRetrieveRealTime snapshots the local invoices, the route
 * messages and the rd count, then retrieve sends one operation. onReceive records what each reply
 * says and asks getNextRealTimeRetrieveOperation for the next allowed number, until 59 ends the
 * chain. A progress dialog stays up through the chain, and the listener gets one summary or error
 * text at the end. registerBroadcastReceiver must be called before starting, or no reply is ever
 * seen.
 */
package com.zalrafen.forms.connect;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.zalrafen.classes.Enumerations;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.database.ZalrafenDB;
import com.zalrafen.operations.Helper;

import java.util.ArrayList;

public class RetrieveRealTime
{
	private final Context c;
	private final ZalrafenDB adb;
	private final SystemOptions so;
	private final String deviceName,serviceURL,date;
	private final int branch, route;
	/**
	 * Snapshots sent to the service as CurrentData; each holds unique entries only.
	 */
	private final ArrayList<String> invoiceList, routeMessagesList;
	/**
	 * Set from the replies to operations 2 and 3; they decide whether operations 4, 11, 12 and 23
	 * run, and both are sent as extras with operation 4.
	 */
	private boolean RealTimeInvoicesAvailableToRetrieve, RealTimeRouteMessagesAvailableToRetrieve;
	/**
	 * Counts of records reported by operations 11 and 23, used only to build the completion text.
	 */
	private int rdCount,numInvoicesRetrieved,numRouteMessagesRetrieved;
	/**
	 * Put ahead of the summary or error text, separated by a blank line, when it is not empty.
	 */
	private String messageFromSend;
	
	/**
	 * Created on the first retrieve, reused for each following operation, and set back to null
	 * once dismissed.
	 */
	private ProgressDialog pdialog;
	private OnRetrieveRealTimeEventListener listener;
	
	/**
	 * Public so the owner can reach it; registerBroadcastReceiver and unregisterBroadcastReceiver
	 * both use this one instance.
	 */
	public RetrieveBroadcastReceiver retrieveReceiver;

	public RetrieveRealTime(Context c, ZalrafenDB adb, SystemOptions so, String deviceName, String serviceURL, int branch, int route, String date)
	{
		this.c = c;
		this.adb = adb;
		this.so = so;
		this.deviceName = deviceName;
		this.serviceURL = serviceURL;
		this.branch = branch;
		this.route = route;
		this.date = date;
		invoiceList = new ArrayList<String>();
		routeMessagesList = new ArrayList<String>();
		retrieveReceiver = new RetrieveBroadcastReceiver();
		messageFromSend = "";
	}

	// listeners

	public void setOnRetrieveEventListener(OnRetrieveRealTimeEventListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Called once per chain, on success or on failure; the text is empty when the context class is
	 * InvoiceHeader, on any error and on an empty result.
	 */
	public interface OnRetrieveRealTimeEventListener
	{
		void onRetrieveRealTimeComplete(String message);
	}
	
	// preparations
	
	// build an arraylist of current invoices
	private void prepareInvoiceList()
	{
		String query = "SELECT hh_invoice FROM rainvhhd";
		String invoice;
		Bundle[] r = adb.getRecords(query);
		invoiceList.clear();
		for(Bundle b:r){
			invoice = b.getString("hh_invoice");
			// Rows can repeat an invoice number, and the contains check keeps each number once.
			if(!invoiceList.contains(invoice)) invoiceList.add(invoice);
		}
	}
	
	// build an arraylist of current route messages
	private void prepareRouteMessagesList()
	{
		String query;
		String rmRecord;
		Bundle[] r;
		query = "SELECT * FROM amRouteMessaging;";
		r = adb.getRecords(query);
		routeMessagesList.clear();
		for(Bundle b:r){
			// Each row becomes one pipe-joined string of six fields in a fixed order, so two rows
			// that differ in any field stay separate entries.
			rmRecord = b.getString("rdCount") + "|" + b.getString("rm_invoice") + "|" + b.getString("rm_branch") + "|" + b.getString("rm_route") + "|" + b.getString("rm_count") + "|" + b.getString("rm_cuid");
			if(!routeMessagesList.contains(rmRecord)) routeMessagesList.add(rmRecord);
		}
	}
		
	// realtime handlers
	// operation numbers are those used by RetrieveHelperService.Operation; 59 ends the sequence
	
	public void startRetrieveRealTime(int operation, String messageFromSend)
	{
		// Counts are reset and snapshots rebuilt only for the features switched on in
		// SystemOptions.
		if(so.real_time_special_credits){
			numInvoicesRetrieved = 0;
			prepareInvoiceList();
	    }
		if(so.real_time_route_messages){
			numRouteMessagesRetrieved = 0;
			prepareRouteMessagesList();
	    }
		// Read once per chain and sent unchanged with every operation.
		rdCount = adb.getRDCount();
		this.messageFromSend = messageFromSend;
	
		// The caller chooses the starting number; starting at 0 makes the chain begin with an
		// availability check.
		retrieve(operation);
	
	}
	
	
	public void retrieve(int operation)
	{
		// Opens the dialog if none is shown; otherwise it only changes the dialog's text to the
		// current operation.
		setProgressDialog(RetrieveHelperService.Operation.getOperationDescription(operation));
		Intent msgIntent = new Intent(c, RetrieveHelperService.class);
		msgIntent.putExtra("CurrentOperation", operation);
	    msgIntent.putExtra("URL", serviceURL);
	    msgIntent.putExtra("deviceName", deviceName);
	    msgIntent.putExtra("Branch", branch);
	    msgIntent.putExtra("Route", route);
	    msgIntent.putExtra("Date", date);
	    msgIntent.putExtra("rdCount", rdCount);
	    msgIntent.putExtra("RealTime", true);
	    // Only operation 4 carries both availability flags, as gathered from the replies to
	    // operations 2 and 3.
	    if(operation == 4){
	    	msgIntent.putExtra("SpecialCredits", RealTimeInvoicesAvailableToRetrieve);
	    	msgIntent.putExtra("RouteMessages", RealTimeRouteMessagesAvailableToRetrieve);
	    }
	    // Operations 2, 11 and 12 get the invoice snapshot, and 3 and 23 get the route message
	    // snapshot; other operations carry no CurrentData.
	    if(Helper.InList(operation, 2, 11, 12)) msgIntent.putExtra("CurrentData", invoiceList);
	    else if(Helper.InList(operation, 3, 23)) msgIntent.putExtra("CurrentData", routeMessagesList);
	    // Returns at once; the result arrives later as a broadcast to retrieveReceiver.
	    c.startService(msgIntent);
	}
	
	private void retrieveComplete()
	{
		dismissProgressDialog();
		if(listener != null){
			listener.onRetrieveRealTimeComplete(getCompleteMessage());
		}
	}
	
	private void retrieveFail(int operation, String errorMessage)
	{
		// Closing the dialog and reporting here stops the chain, because no further operation is
		// sent after a failure.
		dismissProgressDialog();
		if(listener != null){
			listener.onRetrieveRealTimeComplete(getErrorMessage(operation, errorMessage));
		}
	}

	// progress dialog
	
	private void setProgressDialog(String message)
	{
		if(pdialog == null)
		{
			pdialog = new ProgressDialog(c);
			pdialog.setTitle("");
			pdialog.setMessage(message);
			pdialog.setIndeterminate(true);
			pdialog.setCancelable(false);
			pdialog.show();
		}else{
			pdialog.setMessage(message);
		}
	}
	
	private void dismissProgressDialog()
	{
		if(pdialog != null){
			// The field is cleared so that the next chain opens a fresh dialog.
			pdialog.hide();
			pdialog.dismiss();
			pdialog = null;
		}
	}

	// modal messages
	
	private String getCompleteMessage()
	{
		String completeMessage = "";
		// When nothing was retrieved, this writes one line per enabled feature; otherwise one line
		// per feature with a non-zero count, so 3 invoices and 0 messages give "3 Special/Credit
		// Invoice(s) retrieved".
		if(numInvoicesRetrieved == 0 && numRouteMessagesRetrieved == 0){
			if(c.getClass().getSimpleName().equals("InvoiceHeader")) return "";		// no pop-up when called from an invoice
			if(so.real_time_special_credits) completeMessage += "No Special/Credit Invoices retrieved\n";
			if(so.real_time_route_messages) completeMessage += "No Route Messages retrieved\n";
		}else{
			if(numInvoicesRetrieved != 0) completeMessage += numInvoicesRetrieved + " Special/Credit Invoice(s) retrieved\n";
			if(numRouteMessagesRetrieved != 0) completeMessage += numRouteMessagesRetrieved + " Route Message(s) retrieved\n";
		}
		// Every line added above ends with a newline, and this drops the last one.
		completeMessage = completeMessage.substring(0, completeMessage.length()-1);
		
		if(!messageFromSend.equals("")) completeMessage = messageFromSend + "\n\n" + completeMessage;
		return completeMessage;
	}
	
	private String getErrorMessage(int operation, String errorMessage)
	{
		String completeMessage = "";
		if(c.getClass().getSimpleName().equals("InvoiceHeader")) return "";		// no pop-up when called from an invoice
		// Uses the same operation description that the progress dialog showed.
		completeMessage += "Error: " + RetrieveHelperService.Operation.getOperationDescription(operation) + ". " + errorMessage;
		if(!messageFromSend.equals("")) completeMessage = messageFromSend + "\n\n" + completeMessage;
		return completeMessage;
	}
	
	// broadcast receiver
	
	public void registerBroadcastReceiver()
	{
		IntentFilter iFilter = new IntentFilter("com.zalrafen.custom.intent.action.retrieve_realtime.fail");
		iFilter.addAction("com.zalrafen.custom.intent.action.retrieve_realtime.success");
		// From Android 13 the receiver is registered as not exported; on older versions senders
		// must hold the app's own broadcast permission.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) 
        {
			c.registerReceiver(retrieveReceiver, iFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else 
        {
        	c.registerReceiver(retrieveReceiver, iFilter, Enumerations.ZalrafenAction.OWN_BROADCAST_PERMISSION, null);
		}
	}
	
	public void unregisterBroadcastReceiver()
	{
		// Must pair with registerBroadcastReceiver on the same context.
		c.unregisterReceiver(retrieveReceiver);
	}
	
	public class RetrieveBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Bundle b = intent.getExtras();
			int operation = 0;
			String error = "";
			// With no extras, operation stays 0 and error stays empty.
			if(b != null){
				operation = b.getInt("CurrentOperation");
				error = b.getString("Error");
			}
			// A non-empty Error extra ends the chain as a failure, whatever the action is.
			if(error != null && !error.equals(""))
			{
				retrieveFail(operation, error);
				return;
			}
			if(intent.getAction().toString().equals("com.zalrafen.custom.intent.action.retrieve_realtime.success"))
			{
				try{
					switch(operation)
					{
					// Operation 0 is a check. The chain goes on only when the reply has
					// "Available" set; otherwise nothing more is sent and completion is
					// reported.
					case 0:
						if(b != null && b.getBoolean("Available")){
							retrieve(getNextRealTimeRetrieveOperation(operation));
						}
						else retrieveComplete();
						return;
					// Each reply stores its result before the chain moves on; a missing key reads
					// as false or 0.
					case 2:
						RealTimeInvoicesAvailableToRetrieve = b.getBoolean("RealTimeInvoicesAvailableToRetrieve");
						break;
					case 11:
						numInvoicesRetrieved = b.getInt("NumRecordsRetrieved");
						break;
					case 3:
						RealTimeRouteMessagesAvailableToRetrieve = b.getBoolean("RealTimeRouteMessagesAvailableToRetrieve");
						break;
					case 23:
						numRouteMessagesRetrieved = b.getInt("NumRecordsRetrieved");
						break;
					}
					
					// For example, after operation 3 with only invoices available, 4 runs, then 11
					// and 12, 23 is skipped, and 59 ends the chain.
					int nextOperation = getNextRealTimeRetrieveOperation(operation);
					if(nextOperation == 59){
						retrieveComplete();
						return;
					}

					retrieve(nextOperation);
				}
				catch(Exception e)
				{
					// Any exception while handling a reply, including one from starting the next
					// operation, reports a failure for the current operation.
					retrieveFail(operation, e.getMessage());
				}
				return;
			}
			if(intent.getAction().toString().equals("com.zalrafen.custom.intent.action.retrieve_realtime.fail"))
			{
				// A fail broadcast carries its text in ErrorMessage rather than Error.
				String mes = (b != null) ? b.getString("ErrorMessage") : error;
				retrieveFail(operation, mes);
			}
		}
	}
	
	/**
	 * Steps up one number at a time from the current one and returns the first number that
	 * canDoRealTimeRetrieveOperation allows, stopping at 59.
	 */
	public int getNextRealTimeRetrieveOperation(int currentOperation)
	{
		do{
			currentOperation++;
		}while(!canDoRealTimeRetrieveOperation(currentOperation) && currentOperation != 59); 
		return currentOperation;
	}
	
	private boolean canDoRealTimeRetrieveOperation(int operation)
	{
		// Only 2, 3, 4, 11, 12 and 23 can pass; 2 and 3 depend on the settings, and the rest
		// depend on the flags set from the replies.
		boolean valid = false;
		switch(operation){
		case 2:
			if(so.real_time_special_credits) valid = true;
			break;
		case 3:
			if(so.real_time_route_messages) valid = true;
			break;
		case 4:
			if(RealTimeInvoicesAvailableToRetrieve || RealTimeRouteMessagesAvailableToRetrieve) valid = true;
			break;
		case 11:
		case 12:
			if(RealTimeInvoicesAvailableToRetrieve) valid = true;
			break;
		case 23:
			if(RealTimeRouteMessagesAvailableToRetrieve) valid = true;
			break;
		}
		return valid;
	}
}
