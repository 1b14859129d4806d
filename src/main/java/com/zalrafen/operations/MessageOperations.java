/*
 * Shows pending messages stored in the amRouteMessaging table one at a time as alert dialogs and
 * writes the user's answer back to that table. A caller starts a run with displayMessages
 * (invoice-level rows, then customer-level rows) or displayRouteMessages (route-level rows). Each
 * button writes a response code and marks the row viewed. In display-all mode it then looks for
 * the next row still marked "C" and shows it, so the dialogs chain while such rows remain. The key
 * of the row on screen is kept in instance fields between showing a dialog and the click. Snoozed
 * rows ("S") are reset to "C" at the start of each run and when a run finds nothing pending, and a
 * broadcast tells listeners to refresh.
 */
package com.zalrafen.operations;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.zalrafen.classes.SystemOptions;
import com.zalrafen.database.ZalrafenDB;

public class MessageOperations  {
	
	/**
	 * Compared against rm_type; a row whose type is neither value gets no dialog, and the chain
	 * stops there.
	 */
	public static int MESSAGE_TYPE_OK = 0;
	public static int MESSAGE_TYPE_YESNO = 1;
	
	/**
	 * Only ever set to true, by the two display entry points; while true, each answer leads
	 * straight to the next pending row.
	 */
	private boolean displayAllMessages = false;
	/**
	 * Chooses route-level chaining in the response handlers and selects which broadcast action
	 * broadcastDialogFinish sends.
	 */
	private boolean RouteMsg = false;

	private Context dialogContext;
	private ZalrafenDB adb;
	private AlertDialog dialog;
	/**
	 * Key of the row currently on screen, written by the dialog methods and read by the listeners
	 * at click time; showing another dialog overwrites it.
	 */
	private String Invoice;
	private int Branch, Route, Cuid, Count;
	
	/**
	 * Opens the database at once, so the query methods can be used right after construction.
	 */
	public MessageOperations(Context context, ZalrafenDB adb) {		
		dialogContext = context;		
		this.adb = adb;
		this.adb.open();
	}
	
	/**
	 * Snoozed rows are released first, so a row snoozed in an earlier run can be shown again.
	 */
	public void displayMessages(String invoice, int branch, int cuid) {
		clearSnooze();
		displayAllMessages = true;		
		displayRemainingMessages(invoice, branch, cuid);
	}
	
	public void displayRouteMessages() {
		clearSnooze();
		displayAllMessages = true;
		RouteMsg = true;
		displayRemainingRouteMessages();
	}
	
	/**
	 * Checks the whole table first: with no rows at all the answer is true without a per-customer
	 * query.
	 */
	public boolean areAllMessagesConfirmed(int branch, int cuid, String invoice) {		
		
		int totalMessages;
		boolean result = true;
		
		adb.open();
		
		Cursor cursor = adb.rawQuery(
				"SELECT COUNT(*) FROM amRouteMessaging");
		cursor.moveToFirst();
		
		// COUNT(*) yields one row, so the guard only matters if the cursor is empty; it falls back
		// to 0.
		totalMessages = cursor.getCount() > 0 ? cursor.getInt(0) : 0;			

		if(totalMessages > 0) {
			// A -1 from checkUnconfirmed (its first query failed) is not above zero, so the result
			// stays true.
			if(checkUnconfirmed(branch, cuid, invoice) > 0) result = false;
		} else result = true;
		
		cursor.close();
		
		return result;
	}
	
	/**
	 * Records "Y" for the row identified by the five key values, then marks it viewed. In route
	 * mode it returns false before broadcasting, because displayRemainingRouteMessages broadcasts
	 * itself once no route rows remain. Otherwise the broadcast goes out after the next dialog, if
	 * any, has been queued.
	 */
	private boolean setYesResponse(String invoice, int branch, int route, int cuid, int count) {
		ContentValues row;
		
		row = new ContentValues();
		row.put("rm_response", "Y");
		// Matches on the trimmed invoice plus four numeric keys passed as strings; invoice must
		// not be null because trim is called on it.
		adb.update("amRouteMessaging", row, "TRIM(rm_invoice)=? AND rm_branch=? AND rm_route=? AND rm_cuid=? AND rm_count=?",
				new String[] {invoice.trim(), Integer.toString(branch), Integer.toString(route),
				Integer.toString(cuid), Integer.toString(count)});
		setMessageViewed(invoice, branch, route, cuid, count);
		
		if(displayAllMessages)
        {
			if(RouteMsg) {
				displayRemainingRouteMessages();
				return false;
			} else {
				displayRemainingMessages(invoice, branch, cuid);
			}
        }
		broadcastDialogFinish();

		return true;
	}
	
	/**
	 * Same flow as setYesResponse, storing "N".
	 */
	private boolean setNoResponse(String invoice, int branch, int route, int cuid, int count) {
		ContentValues row;
		
		row = new ContentValues();
		row.put("rm_response", "N");
		adb.update("amRouteMessaging", row, "TRIM(rm_invoice)=? AND rm_branch=? AND rm_route=? AND rm_cuid=? AND rm_count=?",
				new String[] {invoice.trim(), Integer.toString(branch), Integer.toString(route),
				Integer.toString(cuid), Integer.toString(count)});
		setMessageViewed(invoice, branch, route, cuid, count);
		
		if(displayAllMessages)
        {
			if(RouteMsg) {
				displayRemainingRouteMessages();
				return false;
			} else {
				displayRemainingMessages(invoice, branch, cuid);
			}
        }
		broadcastDialogFinish();

		return true;
	}
	
	/**
	 * Same flow as setYesResponse, storing "O" for the single-button dialog.
	 */
	private boolean setOkResponse(String invoice, int branch, int route, int cuid, int count) {
		ContentValues row;
		
		row = new ContentValues();
		row.put("rm_response", "O");
		adb.update("amRouteMessaging", row, "TRIM(rm_invoice)=? AND rm_branch=? AND rm_route=? AND rm_cuid=? AND rm_count=?",
				new String[] {invoice.trim(), Integer.toString(branch), Integer.toString(route),
				Integer.toString(cuid), Integer.toString(count)});
		setMessageViewed(invoice, branch, route, cuid, count);
		
		if(displayAllMessages)
        {
			if(RouteMsg) {
				displayRemainingRouteMessages();
				return false;
			} else {
				displayRemainingMessages(invoice, branch, cuid);
			}
        }
		broadcastDialogFinish();
		
		return true;
	}
	
	/**
	 * Storing "S" keeps the row out of every query that looks for "C", so the chain moves past it
	 * until clearSnooze runs.
	 */
	private boolean setSnoozeResponse(String invoice, int branch, int route, int cuid, int count) {
		ContentValues row;
		
		row = new ContentValues();
		row.put("rm_response", "S");
		adb.update("amRouteMessaging", row, "TRIM(rm_invoice)=? AND rm_branch=? AND rm_route=? AND rm_cuid=? AND rm_count=?",
				new String[] {invoice.trim(), Integer.toString(branch), Integer.toString(route),
				Integer.toString(cuid), Integer.toString(count)});
		setMessageViewed(invoice, branch, route, cuid, count);
		
		if(displayAllMessages)
        {
			if(RouteMsg) {
				displayRemainingRouteMessages();
				return false;
			} else {
				displayRemainingMessages(invoice, branch, cuid);
			}
        }
		broadcastDialogFinish();
		
		return true;
	}
	
	private boolean setMessageViewed(String invoice, int branch, int route, int cuid, int count) {
		ContentValues row;
		
		row = new ContentValues();
		row.put("rm_viewed", true);
		adb.update("amRouteMessaging", row, "TRIM(rm_invoice)=? AND rm_branch=? AND rm_route=? AND rm_cuid=? AND rm_count=?",
				new String[] {invoice.trim(), Integer.toString(branch), Integer.toString(route),
				Integer.toString(cuid), Integer.toString(count)});
		
		return true;
	}
	
	/**
	 * Counts invoice-level rows for this invoice still marked "C" by taking the row count of a
	 * SELECT *.
	 */
	private int getRemainingInvoiceMessageCount(String invoice) {
		int totalMessages = 0;
		
		Cursor cursor = adb.rawQuery(
				"SELECT * FROM amRouteMessaging WHERE rm_lvl=? AND TRIM(rm_invoice)=? AND rm_response=?",
				new String[]{"I", invoice.trim(), "C"});
		
		totalMessages = cursor.getCount();
		cursor.close();
		
		return totalMessages;
	}
	
	/**
	 * Counts invoice-level rows for the invoice whatever their response.
	 */
	public int getTotalInvoiceMessageCount(String invoice) {
		int totalMessages = 0;
		
		Cursor cursor = adb.rawQuery(
				"SELECT * FROM amRouteMessaging WHERE rm_lvl=? AND TRIM(rm_invoice)=? ",
				new String[]{"I", invoice.trim()});
		
		totalMessages = cursor.getCount();
		cursor.close();
		
		return totalMessages;
	}
	
	/**
	 * Counts customer-level rows for this branch and cuid still marked "C".
	 */
	private int getRemaingingCustomerMessageCount(int branch, int cuid) {
		int totalMessages = 0;
		
		Cursor cursor = adb.rawQuery(
				"SELECT * FROM amRouteMessaging WHERE rm_lvl=? AND rm_branch=? AND rm_cuid=? AND rm_response=?",
				new String[]{"C", Integer.toString(branch), Integer.toString(cuid), "C"});
		
		totalMessages = cursor.getCount();
		cursor.close();
		
		return totalMessages;
	}
	
	/**
	 * Counts customer-level rows for the branch and cuid whatever their response.
	 */
	public int getTotalCustomerMessageCount(int branch, int cuid) {
		int totalMessages = 0;
		
		Cursor cursor = adb.rawQuery(
				"SELECT * FROM amRouteMessaging WHERE rm_lvl=? AND rm_branch=? AND rm_cuid=? ",
				new String[]{"C", Integer.toString(branch), Integer.toString(cuid)});
		
		totalMessages = cursor.getCount();
		cursor.close();
		
		return totalMessages;
	}
	
	// Returns the number of unconfirmed route messages, or -1 when there are no route messages at all.
	public int getTotalRouteMessageCount() {
		int totalMessages = 0;
		
		// Every count may first insert the retrieve-error row, so calling this method can change
		// the table.
		RetrieveErrorInsertRouteMessage();
				
		Cursor cursor = adb.rawQuery(
				"SELECT rm_response FROM amRouteMessaging WHERE rm_lvl=? ORDER BY rm_count ",
				new String[]{"R"});
		
		if(cursor.getCount() > 0) {
			cursor.moveToFirst();
			totalMessages = 0;
			for(int i = 0; i < cursor.getCount(); i++) {
				// The response is trimmed before comparing and null responses are skipped; for
				// responses C, S and Y the result is 1.
				if(!cursor.isNull(0) && cursor.getString(0).trim().equals("C")) {
					totalMessages++;
				}
				cursor.moveToNext();
			}
		} else totalMessages = -1;
				
		cursor.close(); 
		
		return totalMessages;
	}

	// Adds a route message asking to retrieve again when the last retrieve did not finish.
	private void RetrieveErrorInsertRouteMessage() {

		Cursor c = null;
		try {
			SystemOptions sop = adb.getSystemOptions();
			
			// MaxCnt comes from a subquery over route rows, attached to the DayInfo row.
			String sql = "SELECT RetrieveFinished, RetrieveErrorMsg,"
					+ " (SELECT MAX(rm_count) FROM amRouteMessaging WHERE rm_lvl = 'R')"
					+ " AS MaxCnt "
					+ " FROM DayInfo";

			c = adb.rawQuery(sql);
			if (c.getCount() > 0) {
				c.moveToFirst();
				int fin = c.getInt(0);
				int err = c.getInt(1);
				// The new row takes the next rm_count after the highest route count, so it sorts
				// last under ORDER BY rm_count; a maximum of 4 gives 5.
				int max = c.getInt(2) + 1;
				// The row is inserted only while both flags are 0.
				if (fin == 0 && err == 0) {

					sql = "INSERT INTO amRouteMessaging"
							+ " (rm_ent_dt, rm_msg, rm_sent, rm_ret, rm_lvl, rm_invoice, rm_branch,"
							+ " rm_route,rm_account, rm_dept, rm_type, rm_inv_dt, rm_count, rm_rpt, rdCount,"
							+ " rm_viewed, rm_response, rm_cuid, rm_pull_dt, rm_duid, rm_empl, rm_sku,"
							+ " rm_size_a, rm_size_b, rm_LastOrderDate, rm_LastOrderQty, was_sent"
							+ (sop.onARA2T ? ", rm_ItemID" : "")
							+ ")"
							+ "  VALUES('"+Helper.getDate()+"', 'This device did not retrieve correctly. Please retrieve again.', "
							+ "0, 0, 'R', '0', "
							+ String.valueOf(adb.getBranch())
							+ ", "
							+ String.valueOf(adb.getRoute())
							+ ", "
							+ "0, '0', 0, '1900-01-01', "
							+ String.valueOf(max)
							+ ", "
							+ "0, "
							+ String.valueOf(adb.getRDCount())
							+ ", 0, 'C', 0, '"
							+ Helper.getDate()
							+ "', 0, '', '', '', '', '1900-01-01', 0, 1"
							+ (sop.onARA2T ? ", 0" : "") + ");";
					adb.execSQL(sql);
					
					// Setting the flag to 1 makes later calls skip the insert for as long as it
					// stays 1.
					adb.execSQL("UPDATE DayInfo SET RetrieveErrorMsg=1;");
				}
			}
		} catch (Exception e) {
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
	
	/**
	 * Invoice-level rows take priority; customer rows are looked at only when no invoice row for
	 * this invoice is pending.
	 */
	private void displayRemainingMessages(String invoice, int branch, int cuid) {
		if(getRemainingInvoiceMessageCount(invoice) > 0) {
			// No ORDER BY, so the row shown is whichever one the query returns first.
			Cursor cursor = adb.rawQuery(
					"SELECT rm_msg, rm_route, rm_count, rm_type, " +
					"rm_invoice, rm_branch, rm_route " +
					" FROM amRouteMessaging " +
					" WHERE rm_lvl=? AND TRIM(rm_invoice)=? AND rm_response=?",									  
					new String[]{"I", invoice.trim(), "C"});
			
			cursor.moveToFirst();
			String message = cursor.getString(0);
			int route = cursor.getInt(1);
			int count = cursor.getInt(2);
			int type = cursor.getInt(3);
			String invoiceNum = cursor.getString(4);
			int branchNum = cursor.getInt(5);
			int routeNum = cursor.getInt(6);
			cursor.close();
			
			if(type == MESSAGE_TYPE_YESNO) {
				// The caller's cuid is passed on rather than a value from the row, keeping later
				// chained lookups on the same customer.
				displayYesNoDialog(message, invoiceNum, branchNum, routeNum, cuid, count);
				return;
			} else {
				if(type == MESSAGE_TYPE_OK) {
					displayOkDialog(message, invoiceNum, branchNum, routeNum, cuid, count);
					return;
				}
			}		
		} else {
			if(getRemaingingCustomerMessageCount(branch, cuid) > 0) {
				Cursor cursor = adb.rawQuery(
						"SELECT rm_msg, rm_route, rm_count, rm_type, " +
						"rm_invoice, rm_branch, rm_route " +
						" FROM amRouteMessaging " +
						" WHERE rm_lvl=? AND rm_branch=? AND rm_cuid=? AND rm_response=?",									  
						new String[]{"C", Integer.toString(branch), Integer.toString(cuid), "C"});
				
				cursor.moveToFirst();
				String message = cursor.getString(0);
				int route = cursor.getInt(1);
				int count = cursor.getInt(2);
				int type = cursor.getInt(3);
				String invoiceNum = cursor.getString(4);
				int branchNum = cursor.getInt(5);
				int routeNum = cursor.getInt(6);
				cursor.close();
				
				if(type == MESSAGE_TYPE_YESNO) {
					displayYesNoDialog(message, invoiceNum, branchNum, routeNum, cuid, count);
					return;
				} else {
					if(type == MESSAGE_TYPE_OK) {
						displayOkDialog(message, invoiceNum, branchNum, routeNum, cuid, count);
						return;
					}
				}		

			} else {
				// Nothing pending at either level: snoozed rows go back to "C" so they count as
				// pending again.
				clearSnooze();
			}
		}	
	}
	
	private void displayRemainingRouteMessages() {
		// A positive count means at least one route row is "C"; -1 (no route rows) and 0 both end
		// the run.
		if(getTotalRouteMessageCount() > 0) {
			Cursor cursor = adb.rawQuery(
					"SELECT rm_msg, rm_route, rm_count, rm_type, " +
					"rm_invoice, rm_branch, rm_route, rm_cuid " +
					" FROM amRouteMessaging " +
					" WHERE rm_lvl=? " +
					" AND TRIM(rm_response)=? ORDER BY rm_count ",									  
					new String[]{"R", "C"});
			
			cursor.moveToFirst();
			String message = cursor.getString(0);
			int route = cursor.getInt(1);
			int count = cursor.getInt(2);
			int type = cursor.getInt(3);
			String invoiceNum = cursor.getString(4);
			int branchNum = cursor.getInt(5);
			int routeNum = cursor.getInt(6);
			// Unlike the invoice path, the cuid comes from the row itself.
			int cuidNum = cursor.getInt(7);
			cursor.close();
			
			if(type == MESSAGE_TYPE_YESNO) {
				displayYesNoDialog(message, invoiceNum, branchNum, routeNum, cuidNum, count);
			} else {
				if(type == MESSAGE_TYPE_OK) {
					displayOkDialog(message, invoiceNum, branchNum, routeNum, cuidNum, count);
				}
			}		
		} else {
			// The run is over: release snoozed rows and signal listeners.
			clearSnooze();
			broadcastDialogFinish();
		}	
	}
	
	/**
	 * The key values are stored before the dialog is shown, because the listeners only receive the
	 * dialog and button, not the row.
	 */
	public void displayYesNoDialog(String message, String invoice, int branch, 
			int route, int cuid, int count) {
		Invoice = invoice;
		Branch = branch;
		Route = route;
		Cuid = cuid;
		Count = count;
		
		dialog = new AlertDialog.Builder(dialogContext).create();
		dialog.setTitle("Zalrafen Mobile");
		dialog.setMessage(message);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", yesListener);
		// "No" sits on the neutral button and "Snooze" on the negative one; each button has its
		// own listener.
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "No", noListener);
    	dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Snooze", snoozeListener);
		dialog.show();
	}
	
	/**
	 * Same key handling as the yes/no dialog, with only Ok and Snooze buttons.
	 */
	public void displayOkDialog(String message, String invoice, int branch, 
			int route, int cuid, int count) {
		Invoice = invoice;
		Branch = branch;
		Route = route;
		Cuid = cuid;
		Count = count;
		
		dialog = new AlertDialog.Builder(dialogContext).create();
		dialog.setTitle("Zalrafen Mobile");
		dialog.setMessage(message);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", okListener);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Snooze", snoozeListener);
		dialog.show();
	}
	
	/**
	 * Compares the trimmed response, so snoozed values with padding are reset too.
	 */
	public void clearSnooze() {
		adb.execSQL(
				"UPDATE amRouteMessaging SET rm_response=? WHERE TRIM(rm_response)=?",
				new String[]{"C", "S"});
	}
	
	/**
	 * Adds invoice-matched rows of any level except route that are still "C" to customer-level "C"
	 * rows for the branch and cuid. A customer-level row that also carries the invoice is counted
	 * in both queries; callers only test for a result above zero.
	 */
	private int checkUnconfirmed(int branch, int cuid, String invoice) {
		Cursor cursor;
		int messageCount = 0;
		
		adb.open();
		try {
			cursor = adb.rawQuery(
					"SELECT * FROM amRouteMessaging " +
					" WHERE rm_lvl <> 'R' " +
					" AND trim(rm_invoice)=? AND rm_response='C'",
					new String[]{invoice.trim()});
		}
		catch(Exception e) {
			Log.v("InvoiceHeader.java", "Failed to retrieve route messages: " + e.getMessage());
			// Returns -1 at once if the first query fails, before the customer query runs.
			return -1;
		}

		messageCount = cursor.getCount();	
		cursor.close();
		
		try {
			cursor = adb.rawQuery(
					"SELECT * FROM amRouteMessaging " +
					" WHERE rm_lvl = 'C' " +
					" AND rm_response='C' " +
					" AND rm_branch=? " +
					" AND rm_cuid=? ",	
					new String[]{Integer.toString(branch), Integer.toString(cuid)});
		}
		catch(Exception e) {
			Log.v("InvoiceHeader.java", "Failed to retrieve route messages: " + e.getMessage());
		}

		messageCount += cursor.getCount();	
		cursor.close();
		
		return messageCount;	

	}	
		
	/**
	 * Route runs ask the home list to refresh; invoice and customer runs ask the message list to
	 * refresh.
	 */
	private void broadcastDialogFinish() {
		
		Intent refreshList = new Intent();
		if(RouteMsg) {
			refreshList.setAction("com.zalrafen.custom.intent.action.refreshhomelist");
		} else {
			refreshList.setAction("com.zalrafen.custom.intent.action.refreshmessages");
		}
		dialogContext.sendBroadcast(refreshList);
		
	}
	
	/**
	 * Each listener passes the key fields as they are at click time, so they must still belong to
	 * the dialog that was clicked.
	 */
	DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			setYesResponse(Invoice, Branch, Route, Cuid, Count);			
		}
	};
	
	DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			setOkResponse(Invoice, Branch, Route, Cuid, Count);				
		}
	};
	
	DialogInterface.OnClickListener snoozeListener = new DialogInterface.OnClickListener() {		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			setSnoozeResponse(Invoice, Branch, Route, Cuid, Count);			
		}
	};
	
	DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			setNoResponse(Invoice, Branch, Route, Cuid, Count);			
		}
	};
}
