/*
 * Sends locally stored records to a server as a chain of numbered operations. Each step starts
 * SendHelperService with an Intent that carries the current operation and its data, and
 * SendBroadcastReceiver resumes the chain when the service broadcasts success or failure. There
 * are four entry points: sendInvoice sends one invoice, sendRealTimeAccept sends the pending
 * record sets that SystemOptions enables, sendGarmentScans sends scans for one customer, and
 * sendAll runs a single operation 100. The mode flags and the Bundle arrays filled by the prepare
 * methods are shared state. sendData reads them to build extras, getNextOperation reads them to
 * pick steps, and finishSend reads them to mark rows as sent, so they must not change while a send
 * is running. Listeners hear of success, failure or cancellation, and a progress dialog tracks
 * each step.
 */
package com.zalrafen.forms.connect;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.zalrafen.classes.InvoiceHeaderObject;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.database.ZalrafenDB;
import com.zalrafen.operations.ConnectOperations;
import com.zalrafen.operations.Helper;
import com.zalrafen.operations.InvoiceOperations;

import java.util.ArrayList;

public class Sender {
	private Context c;
	/**
	 * When false, setMessage and dismissDialog do nothing, so no progress dialog and no Cancel
	 * button are ever shown.
	 */
	public boolean ShowMessages = true;
	private ZalrafenDB adb;
	private SystemOptions so;
	private ProgressDialog pdialog;
	/**
	 * Each public entry point resets these mode flags. cancelRequest makes the receiver end the
	 * chain at the next broadcast, and cancelled keeps sendCancel from notifying listeners twice.
	 */
	private boolean sendingAll, sendGarmentScans, cancelRequest, cancelled;
	/**
	 * Only sendRealTimeAccept sets these to true, and only for a kind that has rows. They are
	 * passed to getNextOperation to choose the steps, and finishSend reads them to decide which
	 * tables get SentRealTime = 1.
	 */
	private boolean sendingRealTimeInvoices, sendingRealTimeCopyAdds, sendingRealTimeSizeChanges, sendingRealTimeAutoSizeChanges, sendingRealTimeStyleChanges, sendingRealTimeServiceNotes, sendingRealTimeServiceAttachments, sendingRealTimeInventoryChanges, sendingRealTimeSoilCounts, sendingRealTimeRouteMessages;
	/**
	 * Invoice, Date and Department identify the single invoice; they are used only when no other
	 * mode is active. emails is used only for garment scans.
	 */
	private String Invoice, Date, Department, serviceURL, emails;
	private int Cuid, Account, Duid;
	private Intent serviceI;
	/**
	 * These are snapshots of unsent rows taken when a send starts. sendData turns them into Intent
	 * extras, and finishSend uses the same rows to build its UPDATE lists.
	 */
	private Bundle[] invoices, copyAddInvoices, sizeChangeInvoices, autoSizeChangeInvoices, styleChangeInvoices, serviceNoteInvoices, serviceAttachmentInvoices, inventoryChangeInvoices, soilCountsData, routeMessagesData;
	private ArrayList<OnSendEventListener> listeners;
	/**
	 * continueFullsend is passed through unchanged to both listener callbacks.
	 * continueRealTimeRetrieve is true when a real-time accept found nothing to send and false
	 * after a failure broadcast.
	 */
	private boolean realTimeAccept, continueFullsend, continueRealTimeRetrieve;

	public Sender(Context c, ZalrafenDB adb, SystemOptions so, String serviceURL) {
		this.c = c;
		this.adb = adb;
		this.so = so;
		this.serviceURL = serviceURL;
	}

	/**
	 * Creates the list on first use and ignores a listener that is already registered, so no
	 * callback fires twice for the same listener.
	 */
	public void setOnSendEventListener(OnSendEventListener listener) {
		if(listeners == null)
			listeners = new ArrayList<OnSendEventListener>();
		if(!listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeOnSendEventListener(OnSendEventListener listener) {
		if(listeners != null)
			listeners.remove(listener);
	}

	/** Escapes single quotes so the value can be placed inside a SQL string literal. */
	private static String sqlQuote(String value) {
		// For example, O'Neil becomes O''Neil, which SQLite reads back as O'Neil inside a quoted
		// literal.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Sends one invoice: it clears every real-time flag, loads the header keys, and starts the
	 * chain at operation 0.
	 */
	public void sendInvoice(String invoice, String date) {
		sendingAll = false;
		Invoice = invoice;
		Date = date;
		cancelRequest = false;
		cancelled = false;
		continueFullsend = false;
		sendGarmentScans = false;
		realTimeAccept = false;
		
		sendingRealTimeInvoices = sendingRealTimeCopyAdds = sendingRealTimeSizeChanges = sendingRealTimeAutoSizeChanges = sendingRealTimeStyleChanges = sendingRealTimeServiceNotes = sendingRealTimeServiceAttachments = sendingRealTimeInventoryChanges = sendingRealTimeSoilCounts = sendingRealTimeRouteMessages = false;
		Bundle idata = adb.getRecord("SELECT hh_cuid, hh_account, hh_dept, hh_healthcare FROM rainvhhd WHERE hh_invoice='" + sqlQuote(invoice) + "' AND hh_date='" + sqlQuote(date) + "';");
		// Customer and account are stored as text and parsed here, so a non-numeric value throws
		// NumberFormatException before anything is sent.
		Cuid = Integer.parseInt(idata.getString("hh_cuid"));
		Account = Integer.parseInt(idata.getString("hh_account"));
		Department = idata.getString("hh_dept");
		// Healthcare invoices take their duid from the first detail row; all other invoices send
		// 0.
		if(idata.getInt("hh_healthcare") == 1)
			Duid = adb.getInt("SELECT hd_duid FROM rainvhdt WHERE hd_invoice='" + sqlQuote(invoice) + "' AND hd_date='" + sqlQuote(date) + "' LIMIT 1;");
		else
			Duid = 0;

		sendData(0);
	}

	private void prepareUnsentInvoices() {
		// The join with detail rows supplies hd_duid. DISTINCT still returns one row per distinct
		// duid, so one invoice can appear more than once in the list.
		invoices = adb.getRecords("SELECT DISTINCT hh_invoice, hh_date, hh_cuid, hh_account, hh_dept, hh_healthcare, hd_duid FROM rainvhhd INNER JOIN rainvhdt ON hh_invoice=hd_invoice AND hh_date=hd_date WHERE hh_status<>0 AND SentRealTime=0;");
	}

	private void prepareUnsentCopyAdds() {
		copyAddInvoices = adb.getRecords("SELECT CopyAdd.* FROM CopyAdd INNER JOIN rainvhhd ON rainvhhd.rdCount=CopyAdd.rdCount AND hh_invoice=ca_invoice WHERE CopyAdd.SentRealTime=0 AND CopyAdd.Modified=1 AND hh_status<>0");
	}

	private void prepareUnsentSizeChanges() {
		sizeChangeInvoices = adb.getRecords("SELECT SizeChange.* FROM SizeChange INNER JOIN rainvhhd ON rainvhhd.rdCount=SizeChange.rdCount AND hh_invoice=id_invoice WHERE SizeChange.SentRealTime=0 AND SizeChange.Modified=1 AND hh_status<>0");
	}

	private void prepareUnsentAutoSizeChanges() {
		// Auto size changes and style changes share the SC_WO table. An empty or blank trimmed
		// sc_newSKU marks an auto size change, and a non-blank one marks a style change.
		autoSizeChangeInvoices = adb.getRecords("SELECT SC_WO.* FROM SC_WO INNER JOIN rainvhhd ON rainvhhd.rdCount=SC_WO.rdCount AND hh_invoice=sc_invoice WHERE SC_WO.SentRealTime=0 AND SC_WO.Modified=1 AND hh_status<>0 AND TRIM(sc_newSKU)=''");
	}

	private void prepareUnsentStyleChanges() {
		styleChangeInvoices = adb.getRecords("SELECT SC_WO.* FROM SC_WO INNER JOIN rainvhhd ON rainvhhd.rdCount=SC_WO.rdCount AND hh_invoice=sc_invoice WHERE SC_WO.SentRealTime=0 AND SC_WO.Modified=1 AND hh_status<>0 AND TRIM(sc_newSKU)<>''");
	}

	private void prepareUnsentServiceNotes() {
		serviceNoteInvoices = adb.getRecords("SELECT serviceNotes.* FROM serviceNotes INNER JOIN rainvhhd ON rainvhhd.rdCount=serviceNotes.rdCount AND hh_invoice=sn_invoice WHERE serviceNotes.SentRealTime=0 AND serviceNotes.Modified=1 AND hh_status<>0");
	}

	private void prepareUnsentServiceAttachments() {
		// Only key columns are read, because only sa_invoice is sent and used for marking.
		serviceAttachmentInvoices = adb.getRecords("SELECT sa_cuid, sa_id, sa_level, sa_invoice, sa_line FROM ServiceAttach INNER JOIN rainvhhd ON rainvhhd.rdCount=ServiceAttach.rdCount AND hh_invoice=sa_invoice WHERE ServiceAttach.SentRealTime=0 AND ServiceAttach.Modified=1 AND hh_status<>0");
	}

	private void prepareUnsentInventoryChanges() {
		// Selects invoices that have a detail line with a nonzero inventory adjustment or a
		// non-empty adjustment code, limited to modified lines that have not been sent.
		inventoryChangeInvoices = adb.getRecords("SELECT DISTINCT hh_invoice, hh_date, hh_cuid, hh_account, hh_dept, hd_duid FROM rainvhhd INNER JOIN rainvhdt ON hh_invoice=hd_invoice AND hh_date=hd_date WHERE (hd_inv_adj <> 0 OR (NOT hd_invadjtc IS NULL AND hd_invadjtc <> '')) AND hh_status <> 0 AND SentRealTime = 0 AND rainvhdt.Modified = 1;");
	}

	private void prepareUnsentSoilCounts() {
		// Unlike the other sets, soil counts are not joined to invoice headers, so invoice status
		// does not filter them.
		soilCountsData=adb.getRecords("SELECT SoilCount.* FROM SoilCount WHERE SoilCount.SentRealTime = 0 AND SoilCount.Modified = 1;");
	}

	private void prepareUnsentRouteMessages() {
		// Only viewed messages whose response is not 'C' qualify.
		routeMessagesData = adb.getRecords("SELECT * FROM amRouteMessaging WHERE rm_Viewed = 1 AND rm_response <> 'C' AND SentRealTime = 0 AND Modified = 1;");
	}
	
	/**
	 * For each kind enabled in SystemOptions, this loads the unsent rows and sets the kind's flag
	 * only when rows exist. It also collects one line of text for each empty kind. If every flag
	 * ends up false, it reports a failure instead of starting the service.
	 */
	public void sendRealTimeAccept(boolean continueFullsend) {
		sendingAll = false;
		cancelRequest = false;
		cancelled = false;
		this.continueFullsend = continueFullsend;
		sendGarmentScans = false;
		realTimeAccept = true;

		// Each later message starts with a newline, and the trim before sendFail removes the
		// leading one. For example, if only copy/adds are enabled and none exist, the text becomes
		// "No Copy/Adds available to send".
		String noDataMessage = "";
		if(so.rt_RealTime) {
			prepareUnsentInvoices();
			if(invoices.length == 0) {
				sendingRealTimeInvoices = false;
				noDataMessage = "No invoices available to send";
			}
			else
				sendingRealTimeInvoices = true;
		}
		if(so.real_time_copy_add) {
			prepareUnsentCopyAdds();
			if(copyAddInvoices.length == 0) {
				noDataMessage += "\nNo Copy/Adds available to send";
				sendingRealTimeCopyAdds = false;
			}
			else
				sendingRealTimeCopyAdds = true;
		}
		if(so.real_time_size_changes) {
			prepareUnsentSizeChanges();
			if(sizeChangeInvoices.length == 0) {
				noDataMessage += "\nNo Size Changes available to send";
				sendingRealTimeSizeChanges = false;
			}
			else
				sendingRealTimeSizeChanges = true;

			// Auto size changes are checked only when size changes are enabled.
			if(so.rt_SC_Auto) {
				prepareUnsentAutoSizeChanges();
				if(autoSizeChangeInvoices.length == 0) {
					noDataMessage += "\nNo Auto Size Changes available to send";
					sendingRealTimeAutoSizeChanges = false;
				}
				else
					sendingRealTimeAutoSizeChanges = true;
			}
		}
		if(so.real_time_style_changes) {
			prepareUnsentStyleChanges();
			if(styleChangeInvoices.length == 0) {
				noDataMessage += "\nNo Style Changes available to send";
				sendingRealTimeStyleChanges = false;
			}
			else
				sendingRealTimeStyleChanges = true;
		}
		if(so.real_time_service_notes) {
			prepareUnsentServiceNotes();
			if(serviceNoteInvoices.length == 0) {
				noDataMessage += "\nNo Service Notes available to send";
				sendingRealTimeServiceNotes = false;
			}
			else
				sendingRealTimeServiceNotes = true;

			// Reduces to: not CRM, or CRM with mp_cs_snhh set. Attachments are checked only inside
			// the service-notes option.
			if(!so.CRM || (so.CRM && so.mp_cs_snhh)) {
				prepareUnsentServiceAttachments();
				if(serviceAttachmentInvoices.length == 0) {
					noDataMessage += "\nNo Service Attachments available to send";
					sendingRealTimeServiceAttachments = false;
				}
				else
					sendingRealTimeServiceAttachments = true;
			}
		}
		if(so.real_time_inventory_changes) {
			prepareUnsentInventoryChanges();
			if(inventoryChangeInvoices.length == 0) {
				noDataMessage += "\nNo Inventory Changes available to send";
				sendingRealTimeInventoryChanges = false;
			}
			else
				sendingRealTimeInventoryChanges = true;
		}
		if(so.real_time_soil_counts) {
			prepareUnsentSoilCounts();
			if(soilCountsData.length==0) {
				noDataMessage+="\nNo Soil Counts available to send";
				sendingRealTimeSoilCounts = false;
			}
			else
				sendingRealTimeSoilCounts = true;
		}
		if(so.real_time_route_messages) {
			prepareUnsentRouteMessages();
			if(routeMessagesData.length == 0) {
				noDataMessage+="\nNo Route Messages available to send";
				sendingRealTimeRouteMessages = false;
			}
			else
				sendingRealTimeRouteMessages = true;
		}

		// The failure path uses operation 0 and sets continueRealTimeRetrieve, so listeners can
		// tell that there was no data from a server error.
		if(!sendingRealTimeInvoices && !sendingRealTimeCopyAdds && !sendingRealTimeSizeChanges && !sendingRealTimeAutoSizeChanges && !sendingRealTimeStyleChanges && !sendingRealTimeServiceNotes && !sendingRealTimeServiceAttachments && !sendingRealTimeInventoryChanges && !sendingRealTimeSoilCounts && !sendingRealTimeRouteMessages) {
			continueRealTimeRetrieve = true;
			sendFail(0, noDataMessage.trim());
		}
		else
			sendData(0);
	}
	
	/**
	 * Only the customer id and the email string travel with this send. The invoice fields keep
	 * whatever values they had before.
	 */
	public void sendGarmentScans(int cuid, String emails) {
		sendingAll = false;
		cancelRequest = false;
		cancelled = false;
		continueFullsend = false;
		sendGarmentScans = true;
		realTimeAccept = false;
		
		sendingRealTimeInvoices = sendingRealTimeCopyAdds = sendingRealTimeSizeChanges = sendingRealTimeAutoSizeChanges = sendingRealTimeStyleChanges = sendingRealTimeServiceNotes = sendingRealTimeServiceAttachments = sendingRealTimeInventoryChanges = sendingRealTimeSoilCounts = sendingRealTimeRouteMessages = false;
		Cuid = cuid;
		this.emails = emails;
		sendData(0);
	}
	
	/**
	 * Skips the operation chain: fullSend starts the service once with operation 100.
	 */
	public void sendAll() {
		sendingAll = true;
		cancelRequest = false;
		cancelled = false;
		continueFullsend = false;
		sendGarmentScans = false;
		realTimeAccept = false;
		
		sendingRealTimeInvoices = sendingRealTimeCopyAdds = sendingRealTimeSizeChanges = sendingRealTimeAutoSizeChanges = sendingRealTimeStyleChanges = sendingRealTimeServiceNotes = sendingRealTimeServiceAttachments = sendingRealTimeInventoryChanges = sendingRealTimeSoilCounts = sendingRealTimeRouteMessages = false;
		fullSend();
	}
	
	/**
	 * Operations 2 and 3 run on the device and then recurse straight into the next operation
	 * chosen by getNextOperation. Every other operation starts SendHelperService with extras
	 * chosen by mode, and the chain continues in the receiver.
	 */
	private void sendData(int operation) {
		if(operation == 2) {
			setMessage("Preparing Data...");
			sendData(SendHelperService.Operation.getNextOperation(operation, so, sendingAll, sendGarmentScans, sendingRealTimeInvoices, sendingRealTimeCopyAdds, sendingRealTimeSizeChanges, sendingRealTimeAutoSizeChanges, sendingRealTimeStyleChanges, sendingRealTimeServiceNotes, sendingRealTimeServiceAttachments, sendingRealTimeInventoryChanges, sendingRealTimeSoilCounts, sendingRealTimeRouteMessages));
		}
		else if(operation == 3) {
			finalizeCurtains();
			sendData(SendHelperService.Operation.getNextOperation(operation, so, sendingAll, sendGarmentScans, sendingRealTimeInvoices, sendingRealTimeCopyAdds, sendingRealTimeSizeChanges, sendingRealTimeAutoSizeChanges, sendingRealTimeStyleChanges, sendingRealTimeServiceNotes, sendingRealTimeServiceAttachments, sendingRealTimeInventoryChanges, sendingRealTimeSoilCounts, sendingRealTimeRouteMessages));
		}
		else {
			setMessage(SendHelperService.Operation.getOperationDescription(operation) + "...");
			serviceI = new Intent(c, SendHelperService.class);
			serviceI.putExtra("CurrentOperation", operation);
			serviceI.putExtra("URL", serviceURL);
			serviceI.putExtra("SendingAll", sendingAll);
			serviceI.putExtra("SendingGarmentScans", sendGarmentScans);
			serviceI.putExtra("RealTimeAccept", realTimeAccept);
			// The mode order matters: garment scans come first, then all or real-time accept, and
			// otherwise the single invoice fields are sent.
			if(sendGarmentScans) {
				serviceI.putExtra("Cuid", Cuid);
				serviceI.putExtra("Emails", emails);
			}
			else if(sendingAll || realTimeAccept) {
				// && binds tighter than ||. Invoice lists are sent for operations 4, 5 and 40 when
				// invoices are pending, and for 4 and 5 when only inventory changes are pending.
				// If both are pending, the invoice rows win.
				if(sendingRealTimeInvoices && Helper.InList(operation, 4, 5, 40) || sendingRealTimeInventoryChanges && Helper.InList(operation, 4, 5)) {
					int length = sendingRealTimeInvoices ? invoices.length : this.inventoryChangeInvoices.length;
					// These local arrays shadow the field of the same name, which is why the field
					// is read through this.
					String[] inventoryChangeInvoices = new String[length];
					String[] inventoryChangeDates = new String[length];
					String[] inventoryChangeCuids = new String[length];
					String[] inventoryChangeDuids = new String[length];
					String[] inventoryChangeAccounts = new String[length];
					String[] inventoryChangeDepartments = new String[length];
					if(sendingRealTimeInvoices) {
						for(int i = 0; i < length; i++) {
							inventoryChangeInvoices[i] = invoices[i].getString("hh_invoice");
							inventoryChangeDates[i] = invoices[i].getString("hh_date");
							inventoryChangeCuids[i] = invoices[i].getString("hh_cuid");
							inventoryChangeDuids[i] = invoices[i].getString("hd_duid");
							inventoryChangeAccounts[i] = invoices[i].getString("hh_account");
							inventoryChangeDepartments[i] = invoices[i].getString("hh_dept");
						}
					}
					else {
						for(int i = 0; i < length; i++) {
							inventoryChangeInvoices[i] = this.inventoryChangeInvoices[i].getString("hh_invoice");
							inventoryChangeDates[i] = this.inventoryChangeInvoices[i].getString("hh_date");
							inventoryChangeCuids[i] = this.inventoryChangeInvoices[i].getString("hh_cuid");
							inventoryChangeDuids[i] = this.inventoryChangeInvoices[i].getString("hd_duid");
							inventoryChangeAccounts[i] = this.inventoryChangeInvoices[i].getString("hh_account");
							inventoryChangeDepartments[i] = this.inventoryChangeInvoices[i].getString("hh_dept");
						}
					}
						
					serviceI.putExtra("invoiceList", inventoryChangeInvoices);
					serviceI.putExtra("dateList", inventoryChangeDates);
					serviceI.putExtra("cuidList", inventoryChangeCuids);
					serviceI.putExtra("duidList", inventoryChangeDuids);
					serviceI.putExtra("accountList", inventoryChangeAccounts);
					serviceI.putExtra("deptList", inventoryChangeDepartments);
				}
				else if(sendingRealTimeCopyAdds && Helper.InList(operation, 12, 31)) {
					// Removes duplicate invoice numbers while keeping first-seen order. For
					// example, rows A, A, B become [A, B].
					ArrayList<String> copyAddInvoices = new ArrayList<String>();
					for(Bundle copyAdd : this.copyAddInvoices) {
						String copyAddInvoice = copyAdd.getString("ca_invoice");
						if(!copyAddInvoices.contains(copyAddInvoice))
							copyAddInvoices.add(copyAddInvoice);
					}
					serviceI.putExtra("copyAddInvoices", copyAddInvoices);
				}
				else if(sendingRealTimeSizeChanges && Helper.InList(operation, 10, 32)) {
					ArrayList<String> sizeChangeInvoices = new ArrayList<String>();
					for(Bundle sizeChange : this.sizeChangeInvoices) {
						String sizeChangeInvoice = sizeChange.getString("id_invoice");
						if(!sizeChangeInvoices.contains(sizeChangeInvoice))
							sizeChangeInvoices.add(sizeChangeInvoice);
					}
					serviceI.putExtra("sizeChangeInvoices", sizeChangeInvoices);
				}
				else if(sendingRealTimeAutoSizeChanges && Helper.InList(operation, 11, 33)) {
					ArrayList<String> autoSizeChangeInvoices = new ArrayList<String>();
					for(Bundle autoSizeChange : this.autoSizeChangeInvoices) {
						String autoSizeChangeInvoice = autoSizeChange.getString("sc_invoice");
						if(!autoSizeChangeInvoices.contains(autoSizeChangeInvoice))
							autoSizeChangeInvoices.add(autoSizeChangeInvoice);
					}
					serviceI.putExtra("autoSizeChangeInvoices", autoSizeChangeInvoices);
				}
				else if(sendingRealTimeStyleChanges && Helper.InList(operation, 11, 34)) {
					ArrayList<String> styleChangeInvoices = new ArrayList<String>();
					for(Bundle styleChange : this.styleChangeInvoices) {
						String styleChangeInvoice = styleChange.getString("sc_invoice");
						if(!styleChangeInvoices.contains(styleChangeInvoice))
							styleChangeInvoices.add(styleChangeInvoice);
					}
					serviceI.putExtra("styleChangeInvoices", styleChangeInvoices);
				}
				else if(sendingRealTimeServiceNotes && Helper.InList(operation, 7, 23, 35)) {
					ArrayList<String> serviceNoteInvoices = new ArrayList<String>();
					for(Bundle serviceNote : this.serviceNoteInvoices) {
						String serviceNoteInvoice = serviceNote.getString("sn_invoice");
						if(!serviceNoteInvoices.contains(serviceNoteInvoice))
							serviceNoteInvoices.add(serviceNoteInvoice);
					}
					serviceI.putExtra("serviceNoteInvoices", serviceNoteInvoices);
				}
				else if(sendingRealTimeServiceAttachments && Helper.InList(operation, 23, 36)) {
					ArrayList<String> serviceAttachmentInvoices = new ArrayList<String>();
					for(Bundle serviceAttachment : this.serviceAttachmentInvoices) {
						String serviceAttachmentInvoice = serviceAttachment.getString("sa_invoice");
						if(!serviceAttachmentInvoices.contains(serviceAttachmentInvoice))
							serviceAttachmentInvoices.add(serviceAttachmentInvoice);
					}
					serviceI.putExtra("serviceAttachmentInvoices", serviceAttachmentInvoices);
				}
				else if(sendingRealTimeInventoryChanges && Helper.InList(operation, 37)) {
					ArrayList<String> inventoryChangeInvoices = new ArrayList<String>();
					for(Bundle inventoryChange : this.inventoryChangeInvoices) {
						String inventoryChangeInvoice = inventoryChange.getString("hh_invoice");
						if(!inventoryChangeInvoices.contains(inventoryChangeInvoice))
							inventoryChangeInvoices.add(inventoryChangeInvoice);
					}
					serviceI.putExtra("inventoryChangeInvoices", inventoryChangeInvoices);
				}
				else if(sendingRealTimeSoilCounts && Helper.InList(operation, 22,38)) {
					ArrayList<String> soilCountsData = new ArrayList<String>();
					for(Bundle b:this.soilCountsData) {
						// Builds a pipe-joined key with a trailing pipe, such as
						// 7|12|3|5|SKU|M|L|9|. finishSend must build exactly the same string to
						// match its SQL concatenation.
						String soilCount=b.getString("rdCount") + "|" + b.getString("sc_cuid") + "|" + b.getString("sc_duid") + "|" + b.getString("sc_empl") + "|" + b.getString("sc_sku") + "|" + b.getString("sc_size_a") + "|" + b.getString("sc_size_b") + "|" + b.getString("sc_itemID") + "|";
						if(!soilCountsData.contains(soilCount))
							soilCountsData.add(soilCount);
					}
					serviceI.putExtra("soilCountsData", soilCountsData);
				}
				else if(sendingRealTimeRouteMessages && Helper.InList(operation, 20,39)) {
					ArrayList<String> routeMessagesList = new ArrayList<String>();
					for(Bundle b:this.routeMessagesData) {
						// This key has no trailing pipe; finishSend's concatenation is built to
						// match it.
						String routeMessage=b.getString("rdCount") + "|" + b.getString("rm_invoice") + "|" + b.getString("rm_branch") + "|" + b.getString("rm_route") + "|" + b.getString("rm_count") + "|" + b.getString("rm_cuid");
						if(!routeMessagesList.contains(routeMessage))
							routeMessagesList.add(routeMessage);
					}
					serviceI.putExtra("routeMessagesList", routeMessagesList);
				}
			}
			else {
				serviceI.putExtra("Invoice", Invoice);
				serviceI.putExtra("Date", Date);
				serviceI.putExtra("Cuid", Cuid);
				serviceI.putExtra("Account", Account);
				serviceI.putExtra("Department", Department);
				serviceI.putExtra("Duid", Duid);
			}
			// The service runs the operation and reports back through a broadcast that
			// SendBroadcastReceiver handles.
			c.startService(serviceI);
		}
	}
	
	/**
	 * With rt_StartEnd on, this sets end times for all data, for each pending real-time invoice,
	 * or for the single invoice, depending on the mode.
	 */
	private void startEnd() {
		if(so.rt_StartEnd) {
			if(sendingAll)
				ConnectOperations.setEndTimes(adb);
			else if(sendingRealTimeInvoices) {
				for(Bundle invoice : invoices)
					ConnectOperations.setEndTimes(adb, invoice.getString("hh_invoice"), invoice.getString("hh_date"));
			}
			else
				ConnectOperations.setEndTimes(adb, Invoice, Date);
		}
	}
	
	/**
	 * Recalculates totals for open healthcare invoices that track curtains and have untyped lines
	 * that are new or whose adjusted quantity changed. Totals are then current before upload.
	 */
	private void finalizeCurtains() {
		if(so.rt_ScanCurtains) {
			setMessage("Finalizing curtain scans...");
			Bundle[] invoices = adb.getRecords("SELECT DISTINCT hh_invoice, hh_date FROM rainvhhd INNER JOIN rainvhdt ON hh_invoice=hd_invoice AND hh_date=hd_date WHERE hh_healthcare=1 AND cu_TrackCubicleCurtains=1 AND hh_status=0 AND TRIM(hd_type)='' AND (NewLine = 1 OR hd_adj_qty <> hd_adj_qtyorig)");
			for(int i = 0; i < invoices.length; i++) {
				InvoiceHeaderObject iho = InvoiceOperations.getInvoiceHeader(adb, invoices[i].getString("hh_invoice"), invoices[i].getString("hh_date"));
				InvoiceOperations.recalculateInvoiceTotals(adb, so, iho);
			}
		}
	}
	
	/**
	 * End times and curtain totals are written before the service starts, so the upload includes
	 * them. These two steps run outside the try, so only logging and service start errors reach
	 * the alert.
	 */
	private void fullSend() {
		setMessage("Preparing Data");
		startEnd();
		finalizeCurtains();
		
		try {
			setMessage("Sending data to server...");
			ConnectOperations.logSendingDevice(c, adb);
			
			serviceI = new Intent(c, SendHelperService.class);
			serviceI.putExtra("CurrentOperation", 100);
			serviceI.putExtra("URL", serviceURL);
			serviceI.putExtra("SendingAll", sendingAll);
			serviceI.putExtra("RealTimeAccept", realTimeAccept);
			c.startService(serviceI);
		}
		catch (Exception e) {
			dismissDialog();
			
			android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(c);
			alert.setMessage("Error\n\n" + e.getMessage());
			alert.setTitle("Zalrafen Mobile");
			alert.setPositiveButton("Ok", null);
			alert.show();
		}
	}
	
	/**
	 * Marks the captured rows as sent and then notifies listeners. Each IN list ends with ", ",
	 * which substring(length - 2) removes. For example, A and B produce IN ('A', 'B');.
	 */
	private void finishSend() {
		if(sendingAll)
			adb.execSQL("UPDATE DayInfo SET DataSent = 1");
		
		// Marks every header that matches the selection rule at this moment, not only the captured
		// rows.
		if(sendingRealTimeInvoices)
			adb.execSQL("UPDATE rainvhhd SET SentRealTime = 1 WHERE hh_status<>0 AND SentRealTime=0;");
		if(sendingRealTimeCopyAdds) {
			String sql = "UPDATE copyadd SET SentRealTime = 1 WHERE SentRealTime=0 AND ca_invoice IN (";
			for(Bundle copyAdd : copyAddInvoices)
				sql += "'" + sqlQuote(copyAdd.getString("ca_invoice")) + "', ";
			sql = sql.substring(0, sql.length() - 2) + ");";

			adb.execSQL(sql);
		}
		if(sendingRealTimeSizeChanges) {
			String sql = "UPDATE SizeChange SET SentRealTime = 1 WHERE SentRealTime=0 AND id_invoice IN (";
			for(Bundle sizeChange : sizeChangeInvoices)
				sql += "'" + sqlQuote(sizeChange.getString("id_invoice")) + "', ";
			sql = sql.substring(0, sql.length() - 2) + ");";

			adb.execSQL(sql);
		}
		if(sendingRealTimeAutoSizeChanges) {
			String sql = "UPDATE SC_WO SET SentRealTime = 1 WHERE SentRealTime=0 AND sc_invoice IN (";
			for(Bundle autoSizeChange : autoSizeChangeInvoices)
				sql += "'" + sqlQuote(autoSizeChange.getString("sc_invoice")) + "', ";
			sql = sql.substring(0, sql.length() - 2) + ");";

			adb.execSQL(sql);
		}
		if(sendingRealTimeStyleChanges) {
			// Matches on invoice alone, so every unsent SC_WO row on those invoices is marked,
			// whichever kind it is.
			String sql = "UPDATE SC_WO SET SentRealTime = 1 WHERE SentRealTime=0 AND sc_invoice IN (";
			for(Bundle styleChange : styleChangeInvoices)
				sql += "'" + sqlQuote(styleChange.getString("sc_invoice")) + "', ";
			sql = sql.substring(0, sql.length() - 2) + ");";

			adb.execSQL(sql);
		}
		if(sendingRealTimeServiceNotes) {
			String sql = "UPDATE serviceNotes SET SentRealTime = 1 WHERE SentRealTime=0 AND sn_invoice IN (";
			for(Bundle serviceNote : serviceNoteInvoices)
				sql += "'" + sqlQuote(serviceNote.getString("sn_invoice")) + "', ";
			sql = sql.substring(0, sql.length() - 2) + ");";
			
			adb.execSQL(sql);
		}
		if(sendingRealTimeServiceAttachments) {
			String sql = "UPDATE ServiceAttach SET SentRealTime = 1 WHERE SentRealTime=0 AND sa_invoice IN (";
			for(Bundle serviceAttachment : serviceAttachmentInvoices)
				sql += "'" + sqlQuote(serviceAttachment.getString("sa_invoice")) + "', ";
			sql = sql.substring(0, sql.length() - 2) + ");";
			
			adb.execSQL(sql);
		}
		if(sendingRealTimeInventoryChanges) {
			String sql = "UPDATE rainvhhd SET SentRealTime = 1 WHERE SentRealTime=0 AND hh_invoice IN (";
			for(Bundle inventoryChange : inventoryChangeInvoices)
				sql += "'" + sqlQuote(inventoryChange.getString("hh_invoice")) + "', ";
			sql = sql.substring(0, sql.length() - 2) + ");";
			
			adb.execSQL(sql);
		}
		if(sendingRealTimeSoilCounts) {
			// SQLite's || builds the same key that sendData built on the device, so each captured
			// row can be matched without a primary key.
			String sql="UPDATE SoilCount SET SentRealTime = 1 WHERE SentRealTime=0 AND rdCount || '|' || sc_cuid || '|' || sc_duid || '|' || sc_empl || '|' || sc_sku || '|' || sc_size_a || '|' || sc_size_b || '|' || sc_itemID || '|' IN (";
			for(Bundle b : soilCountsData)
				sql+="'" + sqlQuote(b.getString("rdCount") + "|" + b.getString("sc_cuid") + "|" + b.getString("sc_duid") + "|" + b.getString("sc_empl") + "|" + b.getString("sc_sku") + "|" + b.getString("sc_size_a") + "|" + b.getString("sc_size_b") + "|" + b.getString("sc_itemID") + "|") + "', ";
			sql = sql.substring(0, sql.length() - 2) + ");";
			adb.execSQL(sql);
		}
		if(sendingRealTimeRouteMessages) {
			String sql="UPDATE amRouteMessaging SET SentRealTime = 1 WHERE SentRealTime=0 AND rdCount || '|' || rm_invoice || '|' || rm_branch || '|' || rm_route || '|' || rm_count || '|' || rm_cuid IN (";
			for(Bundle b : routeMessagesData)
				sql+="'" + sqlQuote(b.getString("rdCount") + "|" + b.getString("rm_invoice") + "|" + b.getString("rm_branch") + "|" + b.getString("rm_route") + "|" + b.getString("rm_count") + "|" + b.getString("rm_cuid")) + "', ";
			sql = sql.substring(0, sql.length() - 2) + ");";
			adb.execSQL(sql);
		}
		
		// The dialog is closed before listeners run, so a listener can start another send with a
		// new dialog.
		dismissDialog();

		if(listeners != null) {
			for(OnSendEventListener listener : listeners)
				listener.onSendSuccess(continueFullsend);
		}
	}
	
	/**
	 * Closes the progress dialog and passes the failed operation and message to every listener.
	 */
	private void sendFail(int operation, String errorMessage) {
		dismissDialog();
		
		if(listeners != null) {
			for(OnSendEventListener listener : listeners)
				listener.onSendFailure(operation, errorMessage, continueFullsend, continueRealTimeRetrieve);
		}
	}
	
	/**
	 * The cancelled guard makes this run once per send. The service is stopped after listeners are
	 * told, and any error from stopService is ignored.
	 */
	private void sendCancel() {
		if(!cancelled) {
			cancelled = true;
			cancelRequest = true;
			dismissDialog();
			if(listeners != null) {
				for(OnSendEventListener listener : listeners)
					listener.onSendCancelled();
			}
			
			try {
				if(serviceI != null)
					c.stopService(serviceI);
			}
			catch (Exception e) {}
		}
	}
	
	/**
	 * Creates the dialog on the first message and only updates its text afterwards. The dialog
	 * cannot be dismissed with the back key. A Cancel button is added unless sending all, so a
	 * full send cannot be cancelled here.
	 */
	private void setMessage(String message) {
		if(ShowMessages) {
			if(pdialog == null) {
				pdialog = new ProgressDialog(c);
				pdialog.setTitle("");
				pdialog.setMessage(message);
				pdialog.setIndeterminate(true);
				pdialog.setCancelable(false);
				if(!sendingAll) {
					pdialog.setButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							sendCancel();
						}
					});
				}
				pdialog.show();
			}
			else
				pdialog.setMessage(message);
		}
	}
	
	/**
	 * Clearing the field lets the next setMessage build a fresh dialog.
	 */
	private void dismissDialog() {
		if(ShowMessages && pdialog != null) {
			pdialog.hide();
			pdialog.dismiss();
			pdialog = null;
		}
	}
	
	public interface OnSendEventListener {
		/** Called when the send is complete and the transaction is finished. */
		public void onSendSuccess(boolean continueFullsend);
		/** Called when there was an error in sending. */
		public void onSendFailure(int operation, String errorMessage, boolean continueFullsend, boolean continueRealTimeRetrieve);
		/** Called if the send is cancelled */
		public void onSendCancelled();
	}
	
	/**
	 * Inner class, so it reads and changes the Sender's mode flags and arrays directly.
	 */
	public class SendBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// After a cancel, any broadcast still coming from the service ends here. sendCancel
			// has already run once, so this call only drops the result.
			if(cancelRequest) {
				sendCancel();
				return;
			}
			
			Bundle extras = intent.getExtras();
			int operation = extras.getInt("CurrentOperation");
			
			// Operation 100 comes only from fullSend. An empty error message finishes the send;
			// otherwise an alert is shown and listeners are not called.
			if(operation == 100) {
				String errorMessage = extras.getString("ErrorMessage");
				if(errorMessage.equals(""))
					finishSend();
				else {
					dismissDialog();
					
					android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(c);
					alert.setMessage("Error sending: " + errorMessage);
					alert.setTitle("Zalrafen Mobile");
					alert.setPositiveButton("Ok", null);
					alert.show();
				}
				
				return;
			}
			
			if(intent.getAction().toString().equals("com.zalrafen.custom.intent.action.send.success")) {
				int nextOperation = SendHelperService.Operation.getNextOperation(operation, so, sendingAll, sendGarmentScans, sendingRealTimeInvoices, sendingRealTimeCopyAdds, sendingRealTimeSizeChanges, sendingRealTimeAutoSizeChanges, sendingRealTimeStyleChanges, sendingRealTimeServiceNotes, sendingRealTimeServiceAttachments, sendingRealTimeInventoryChanges, sendingRealTimeSoilCounts, sendingRealTimeRouteMessages);
				
				// When getNextOperation returns 42, the chain is finished and the rows are marked
				// as sent.
				if(nextOperation == 42)
					finishSend();
				else
					sendData(nextOperation);
			}
			else if(intent.getAction().toString().equals("com.zalrafen.custom.intent.action.send.fail")) {
				// Clears the retrieve flag so listeners know this failure came from the server,
				// not from a lack of data.
				continueRealTimeRetrieve = false;
				sendFail(operation, extras.getString("ErrorMessage"));
			}
		}
	}
}
