/*
 * Drives one stop's invoice screen. loadHeader copies the invoice's header row from rainvhhd into
 * the header Bundle and into the status, cuid, branch and route fields, and bindData redraws the
 * text, button visibility and enablement from them after each change. Acceptance is a chain:
 * acceptClick runs its gates, requestSignature starts the prompts, and onActivityResult routes the
 * signature, cash and seal results into shared fields until accept writes them. After accepting,
 * the invoice may be sent in real time. Each send outcome ends in moveToNextStop, which, like a
 * swipe, swaps Invoice and Date and rebuilds the same screen through showInvoice.
 */
package com.zalrafen.forms.invoiceheader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrafen.R;
import com.zalrafen.ReceiverRegistrar;
import com.zalrafen.classes.DeviceRegistered;
import com.zalrafen.classes.Enumerations;
import com.zalrafen.classes.InvoiceSignature;
import com.zalrafen.classes.InvoiceTotal;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.classes.ZalrafenMenuItem;
import com.zalrafen.forms.connect.RetrieveRealTime;
import com.zalrafen.forms.connect.Sender;
import com.zalrafen.forms.count.Count;
import com.zalrafen.forms.invoicedetail.InvoiceLines;
import com.zalrafen.forms.routelists.RouteLists;
import com.zalrafen.forms.soil.SoilItemsList;
import com.zalrafen.mobilevision.MobileVisionService;
import com.zalrafen.operations.ConnectOperations;
import com.zalrafen.operations.Helper;
import com.zalrafen.operations.InvoiceOperations;
import com.zalrafen.operations.MessageOperations;
import com.zalrafen.operations.Navigation;
import com.zalrafen.operations.RouteListOperations;
import com.zalrafen.parents.ZalrafenFormListener;
import com.zalrafen.parents.ZalrafenMenu;

import java.util.ArrayList;

/**
 * Stop screen for one invoice, opened with the extras hh_invoice and hh_date. It shows the header,
 * status and totals, starts and ends the delivery, accepts the invoice and opens the stop-level
 * screens. A swipe moves to the next or previous stop in stop order, in place, so a caller waiting
 * for a result keeps waiting on this same screen.
 */
public class InvoiceHeader extends ZalrafenFormListener implements Sender.OnSendEventListener, RetrieveRealTime.OnRetrieveRealTimeEventListener
{
	//region FIELDS
	private static final int REQUEST_SIGNATURE				= 1;
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them, so each must
	 * stay distinct.
	 */
	private static final int REQUEST_CASH					= 2;
	private static final int REQUEST_SEALS					= 3;
	private static final int REQUEST_GARMENT_VERIFICATION	= 4;
	private static final int REQUEST_LINES					= 5;
	private static final int REQUEST_DEASSIGN				= 6;

	/**
	 * Item IDs given to menu.addItem and matched in onMenuItemSelected; an item is only added when
	 * its option or data condition holds in onPrepareZalrafenMenu.
	 */
	private static final int MENU_CUSTOMERINFO			= 0;
	private static final int MENU_SPECIALINSTRUCTIONS	= 1;
	private static final int MENU_DRIVINGINSTRUCTIONS	= 2;
	private static final int MENU_DELIVERYINFO			= 3;
	private static final int MENU_CHARGES				= 4;
	private static final int MENU_CREDIT				= 5;
	private static final int MENU_REDATE				= 6;
	private static final int MENU_VIEWSIGNATURE			= 7;
	private static final int MENU_PAYTYPE				= 8;
	private static final int MENU_SERVICENOTES			= 9;
	private static final int MENU_PURCHASEORDER			= 10;
	private static final int MENU_CASHDELAY				= 11;
	private static final int MENU_ATRISK				= 12;
	private static final int MENU_OPENWORKORDERS		= 13;
	private static final int MENU_NEXTDELIVERY			= 14;
	private static final int MENU_EMAILSCANS			= 15;
	private static final int MENU_GARMENTVERIFICATION	= 16;
	private static final int MENU_DEASSIGNBUNDLES		= 17;
	private static final int MENU_CUSTOMERMESSAGES		= 18;
	private static final int MENU_INVOICEMESSAGES		= 19;
	private static final int MENU_ROUTELISTS			= 20;
	private static final int MENU_CALL					= 21;
	private static final int MENU_DIRECTIONS			= 22;
	private static final int MENU_INVENTORYCOUNT		= 23;

	/**
	 * Rebuilt by each setScreen call; every option check on this screen reads this copy.
	 */
	private SystemOptions so;
	private InvoiceOperations invOp;
	private String Invoice, Date;
	/**
	 * Header columns as strings, keyed by column name; reloaded by every bindData.
	 */
	private Bundle header;
	/**
	 * A missing header row or non-numeric text parses to 0, so an absent invoice also shows as
	 * status 0, Open.
	 */
	private int status, cuid, branch, route;

	private TextView txtStop, txtStatus, txtPayType, txtTotal, txtTimes;
	private ImageView imgInvoiceTime;
	private Button cmdStart, cmdEnd, cmdLines, cmdAccept;

	// Collected by the acceptance steps, then written by acceptInvoice.
	private InvoiceSignature signature;
	/**
	 * Cleared by requestSignature at the start of each acceptance run, so values from a cancelled
	 * attempt are not written.
	 */
	private double cashCollected;
	private String checkNumber, toCustSeal, toPlantSeal;

	/**
	 * Built on the first real-time send and reused for later stops; sendReceiver belongs to it.
	 */
	private Sender invoiceSender;
	private Sender.SendBroadcastReceiver sendReceiver;
	private RetrieveRealTime realTimeRetriever;
	/**
	 * True between onResume and onPause. A receiver made while paused (acceptance runs from
	 * onActivityResult) is registered by the next onResume only, never twice.
	 */
	private boolean receiversRegistered = false;
	//endregion

	//region LIFE CYCLE
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The message query uses branch, cuid and Invoice, so it needs the header already loaded.
		showUnconfirmedMessages();
	}
	//endregion

	//region SET SCREEN
	@Override
	protected void setScreen()
	{
		// The extras name the first invoice only; a swipe sets Invoice and Date before calling
		// this again.
		if (Invoice == null)
		{
			// The screen must be started with both extras, because getExtras() is used without a
			// check.
			Invoice = getIntent().getExtras().getString("hh_invoice");
			Date = getIntent().getExtras().getString("hh_date");
		}

		// The options and the operations object are rebuilt on every call, including after a
		// swipe.
		so = adb.getSystemOptions();
		invOp = new InvoiceOperations(adb);

		InvoiceOperations.setFrame(this, adb, so, Invoice, Date, R.layout.invoiceheader);
		// Fills status, cuid, branch and route before any handler or menu reads them.
		loadHeader();
	}
	//endregion

	//region INITIALIZE CONTROLS
	@Override
	protected void initializeControls()
	{
		txtStop = (TextView) findViewById(R.id.txtStop);
		txtStatus = (TextView) findViewById(R.id.txtStatus);
		txtPayType = (TextView) findViewById(R.id.txtPayType);
		txtTotal = (TextView) findViewById(R.id.txtTotal);
		txtTimes = (TextView) findViewById(R.id.txtTimes);
		imgInvoiceTime = (ImageView) findViewById(R.id.imgInvoiceTime);
		cmdStart = (Button) findViewById(R.id.cmdStart);
		cmdEnd = (Button) findViewById(R.id.cmdEnd);
		cmdLines = (Button) findViewById(R.id.cmdLines);
		cmdAccept = (Button) findViewById(R.id.cmdAccept);

		// This runs again for each stop, because showInvoice calls initializeControls again on the
		// new views.
		initGestures(null);
	}
	//endregion

	//region START EVENT HANDLERS
	@Override
	protected void startEventHandlers()
	{
		// Listeners go on the newly found buttons; showInvoice calls this again after rebuilding
		// the views.
		cmdStart.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				startDelivery();
			}
		});

		cmdEnd.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// A visible imgInvoiceTime (open invoice) makes setEndDeliveryTime refuse with an
				// alert. Only an accepted invoice counts as a completed delivery.
				invOp.setEndDeliveryTime(InvoiceHeader.this, imgInvoiceTime.getVisibility(), Invoice, Date, Helper.getDateTime(), status == 1);
				// Location is tracked only when the end was allowed, that is, when the invoice was
				// no longer open at the click; with status 0 nothing is tracked.
				if (imgInvoiceTime.getVisibility() != View.VISIBLE)
					trackDelivery(Enumerations.MvLocationType.ENDDELIVERY);
				// Rebinding shows the stop time and hides cmdEnd once hh_stoptime is set.
				bindData();
			}
		});

		cmdLines.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				openLines(false);
			}
		});

		cmdAccept.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				acceptClick();
			}
		});
	}
	//endregion

	//region BIND DATA
	@Override
	protected void bindData()
	{
		// Reloading first means every redraw reflects what invOp wrote since the last bind.
		loadHeader();

		// A missing or non-numeric hh_stop shows as Stop 0.
		txtStop.setText("Stop " + Integer.toString(headerInt("hh_stop")));

		// Codes 0 to 3 have names; any other value leaves the label blank.
		switch (status)
		{
			case 0:
				txtStatus.setText("Open");
				break;
			case 1:
				txtStatus.setText("Accepted");
				break;
			case 2:
				txtStatus.setText("Credited");
				break;
			case 3:
				txtStatus.setText("Redated");
				break;
			default:
				txtStatus.setText("");
				break;
		}

		String payType = h("hh_paytype").trim().toUpperCase();
		// Example: " c " trims and upper-cases to C and shows COD; L shows CHG; any other code
		// shows as stored, in upper case.
		txtPayType.setText(payType.equals("C") ? "COD" : (payType.equals("L") ? "CHG" : payType));

		InvoiceTotal total = invOp.getInvoiceTotal(Invoice, Date);
		txtTotal.setText("Prebill " + total.PrebillTotal.toString("$#0.00") + "   Total " + total.ActualTotal.toString("$#0.00"));
		// Totals are hidden whenever pricing is disabled, and for healthcare invoices when the
		// hide option is set; INVISIBLE keeps the view's space in the layout.
		if (so.rt_disablePricingOnHandheld || (so.rt_hideInvoiceTotalsOnHandheld && h("hh_healthcare").equals("1")))
			txtTotal.setVisibility(View.INVISIBLE);
		else
			txtTotal.setVisibility(View.VISIBLE);

		// started and ended drive both the times text and which of Start and End is offered.
		boolean started = !Helper.EmptyDate(h("hh_starttime"));
		boolean ended = !Helper.EmptyDate(h("hh_stoptime"));
		// Example: started only gives "Started <time>"; both give "Started <time>   Ended <time>";
		// neither gives an empty line.
		txtTimes.setText((started ? "Started " + h("hh_starttime") : "") + (ended ? "   Ended " + h("hh_stoptime") : ""));

		// Stays visible while the invoice is not settled; setEndDeliveryTime reads it.
		imgInvoiceTime.setVisibility(status == 0 ? View.VISIBLE : View.GONE);

		// Start is offered only for an open, unstarted stop. End is offered between start and stop
		// whatever the status, so an accepted stop that was started can still be ended.
		cmdStart.setVisibility(so.rt_StartEnd && status == 0 && !started ? View.VISIBLE : View.GONE);
		cmdEnd.setVisibility(so.rt_StartEnd && started && !ended ? View.VISIBLE : View.GONE);
		// Accept stays visible but is disabled once the invoice is no longer open.
		cmdAccept.setEnabled(status == 0);
	}

	private void loadHeader()
	{
		// A new Bundle each time, so columns from the previous invoice never carry over when the
		// row is missing.
		header = new Bundle();
		// TRIM on hh_invoice matches padded stored keys against the trimmed Invoice; hh_date must
		// match exactly.
		Cursor c = adb.rawQuery("SELECT hh_name, hh_account, hh_branch, hh_dept, hh_stop, hh_status, hh_paytype, hh_origcc, hh_cuid, hh_route, "
				+ "hh_healthcare, hh_starttime, hh_stoptime, hh_phone, hh_redate, hh_initials, hh_addprod, hh_pt17shelf, OutstandingAdjustment "
				+ "FROM rainvhhd WHERE TRIM(hh_invoice)=? AND hh_date=?", new String[] { Invoice.trim(), Date });
		// Only the first matching row is used; with no row the Bundle stays empty and the fields
		// below become 0.
		if (c.moveToFirst())
		{
			for (int i = 0; i < c.getColumnCount(); i++)
			{
				// Every column is stored as text, numeric ones included, so callers parse them
				// with headerInt.
				header.putString(c.getColumnName(i), c.getString(i));
			}
		}
		c.close();

		status = headerInt("hh_status");
		cuid = headerInt("hh_cuid");
		branch = headerInt("hh_branch");
		route = headerInt("hh_route");
	}

	/**
	 * A header column as text; a missing row or NULL gives "".
	 */
	private String h(String column)
	{
		return header.getString(column, "");
	}

	private int headerInt(String column)
	{
		try
		{
			// Example: " 12 " trims to 12; "" or "12.0" throws, and the result is 0.
			return Integer.parseInt(h(column).trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}
	//endregion

	//region DELIVERY
	private void startDelivery()
	{
		// The time is written before tracking and rebinding, so bindData sees hh_starttime set and
		// swaps Start for End.
		invOp.setStartDeliveryTime(Invoice, Date, Helper.getDateTime());
		trackDelivery(Enumerations.MvLocationType.STARTDELIVERY);
		bindData();

		// Any available list for the customer prompts here, while at acceptance only a count of 2
		// or more blocks.
		if (routeListsInUse() && new RouteListOperations(adb).CheckForAvailableCustomerLists(cuid) > 0)
			askForRouteLists("There are route lists for this customer. Do you wish to view them now?");
	}

	/**
	 * Healthcare invoices are worked cart by cart. highlightPT17 asks InvoiceLines to mark the
	 * on-demand lines that still need entering.
	 */
	private void openLines(boolean highlightPT17)
	{
		Intent i;

		if (invOp.isHealthcareInvoice(Invoice, Date))
		{
			i = new Intent(this, InvoiceCarts.class);
		}
		else
		{
			i = new Intent(this, InvoiceLines.class);
		}
		// InvoiceCarts hands these on to InvoiceLines with the cart.
		i.putExtra("Status", status);
		// The flag is sent as the text "1" only when asked for; otherwise the extra is absent.
		if (highlightPT17)
			i.putExtra("HighlightPT17Lines", "1");
		i.putExtra("Invoice", Invoice);
		i.putExtra("Date", Date);
		// On return, onActivityResult recalculates charges if the invoice is still open.
		startActivityForResult(i, REQUEST_LINES);
	}

	/**
	 * While the tracking is on (rt_CollectCustCoord), MobileVisionService takes a fix for this
	 * invoice's start or end of delivery.
	 */
	private void trackDelivery(Enumerations.MvLocationType locationType)
	{
		if (so.rt_CollectCustCoord)
			startService(new Intent(this, MobileVisionService.class).putExtra("LocationType", locationType.getValue())
					.putExtra("Invoice", Invoice).putExtra("InvoiceDate", Date));
	}
	//endregion

	//region ACCEPT
	/**
	 * Checks run in order and stop at the first that fails: messages, on-demand items, required
	 * soil counts, delivery quantities, route lists, then garment verification counts, which are
	 * confirmed on their own screen before the signature.
	 */
	private void acceptClick()
	{
		// The message check runs only when the messaging table exists on the device.
		if (adb.checkTable("amRouteMessaging"))
		{
			MessageOperations msgOp = new MessageOperations(this, adb);
			if (!msgOp.areAllMessagesConfirmed(branch, cuid, Invoice))
			{
				// Both the toast and the message list appear, and acceptance stops until the
				// driver answers and taps Accept again.
				Toast.makeText(this, "Messages must be answered before accepting", Toast.LENGTH_LONG).show();
				msgOp.displayMessages(Invoice, branch, cuid);
				return;
			}
		}

		// Same arguments as the redate check in InvoiceRedate.
		if (h("hh_pt17shelf").equals("1") && !invOp.areAllPT17ItemsEntered(Invoice, Date, so, h("hh_paytype"), h("hh_initials"), status, h("hh_redate").equals("1"), h("hh_addprod").equals("1"), true))
		{
			// Reopens the lines with the on-demand entries highlighted instead of accepting.
			openLines(true);
			return;
		}

		if (!invOp.areAllSupergroupSoilCountsEntered(Invoice, Date))
		{
			// Started without waiting for a result, so the driver taps Accept again after entering
			// the soil counts.
			Intent i = new Intent(this, SoilItemsList.class);
			i.putExtra("Invoice", Invoice);
			i.putExtra("Date", Date);
			i.putExtra("Customer Name", h("hh_name"));
			i.putExtra("HighlightRequireSoil", "1");
			startActivity(i);
			return;
		}

		if (invOp.isAnyNewDeliveryQtyMissing(so, Invoice, Date))
		{
			Helper.showAlert(this, "Zalrafen Mobile", "There are delivery quantities that must be entered before accepting.");
			return;
		}

		// 2 and 3 mean a required list, or one needing an incomplete code, is outstanding.
		if (routeListsInUse() && new RouteListOperations(adb).CheckForAvailableCustomerLists(cuid, "rl_PromptAtAccept") >= 2)
		{
			askForRouteLists("There are route lists that must be completed before accepting. Do you wish to view them now?");
			return;
		}

		if (so.rt_GarmentVerification && invOp.invoiceHasGarmentVerificationCounts(Invoice, Date))
		{
			// The signature is not requested here; the result continues the chain in
			// onActivityResult.
			startActivityForResult(invoiceIntent(GarmentVerificationConfirmation.class, "Date"), REQUEST_GARMENT_VERIFICATION);
			return;
		}

		// Reached only when every gate above passes.
		requestSignature();
	}

	private void requestSignature()
	{
		// Clears any earlier attempt, so a result that leaves out cash or seals accepts with 0, an
		// empty check number and null seals.
		signature = null;
		cashCollected = 0;
		checkNumber = "";
		toCustSeal = null;
		toPlantSeal = null;

		InvoiceTotal total = invOp.getInvoiceTotal(Invoice, Date);
		Intent i = new Intent(this, SignaturePrompt.class);
		// View false opens the prompt to capture a signature; viewSignature passes true to show a
		// stored one.
		i.putExtra("View", false);
		i.putExtra("hh_invoice", Invoice);
		i.putExtra("hh_date", Date);
		// Taxes still to be calculated by AvaTax are left out of the total shown for signing.
		if (so.avatax && h("OutstandingAdjustment").equals("1"))
		{
			i.putExtra("Total", total.ActualSubtotal.toString());
			i.putExtra("TaxesPending", true);
		}
		else
			i.putExtra("Total", total.ActualTotal.toString());
		// Handled under REQUEST_SIGNATURE, which either accepts or first asks for cash and seals.
		startActivityForResult(i, REQUEST_SIGNATURE);
	}

	private void requestCash()
	{
		// Reached only when the signature screen returned no data, so no cash was taken there.
		Intent i = new Intent(this, CashCollected.class);
		i.putExtra("Invoice", Invoice);
		i.putExtra("Date", Date);
		i.putExtra("InvoiceTotal", invOp.getInvoiceTotal(Invoice, Date).ActualTotal.toString());
		startActivityForResult(i, REQUEST_CASH);
	}

	private boolean sealsRequired()
	{
		// Seals are asked for only on healthcare invoices with the truck seals option on.
		return so.cf_HCTruckSeals && h("hh_healthcare").equals("1");
	}

	private void accept()
	{
		// The last two arguments are stored as the to-customer and to-plant seals.
		invOp.acceptInvoice(Invoice, Date, signature, cashCollected, checkNumber, toCustSeal, toPlantSeal);
		// Rebinding reloads the header, so the checks below see the new status and the stored
		// times.
		bindData();

		// A delivery started here ends when the invoice is accepted.
		if (so.rt_StartEnd && !Helper.EmptyDate(h("hh_starttime")) && Helper.EmptyDate(h("hh_stoptime")))
		{
			// Passes the visibility after the rebind: once the status is no longer 0 it is GONE,
			// so the end time is allowed, and true marks it a completed delivery.
			invOp.setEndDeliveryTime(this, imgInvoiceTime.getVisibility(), Invoice, Date, Helper.getDateTime(), true);
			trackDelivery(Enumerations.MvLocationType.ENDDELIVERY);
			bindData();
		}

		// Runs before moving on, whatever the real-time setting.
		invOp.otherUnsettledInvoicesForCustomer(so, this, Invoice, cuid);

		// With real time on, moving on waits for the send callbacks; otherwise it happens at once.
		if (so.rt_RealTime)
			sendInvoice();
		else
			moveToNextStop();
	}

	/**
	 * After acceptance the next stop is shown, or the screen closes after the last one.
	 */
	private void moveToNextStop()
	{
		// The stop is passed as text; next[0] is the invoice and next[1] its date, and an empty
		// invoice means there is no further stop.
		String[] next = invOp.getNextPreviousInvoice(true, Invoice, Date, Integer.toString(headerInt("hh_stop")));
		// After the last stop the screen closes and returns to whatever started it.
		if (next[0].equals(""))
			finish();
		else
			showInvoice(next[0], next[1]);
	}
	//endregion

	//region REAL TIME
	private void sendInvoice()
	{
		// Built once per screen and reused for the following stops.
		if (invoiceSender == null)
		{
			DeviceRegistered dr = ConnectOperations.deviceRegistered(this);
			invoiceSender = new Sender(this, adb, so, dr.URL);
			invoiceSender.setOnSendEventListener(this);
			sendReceiver = invoiceSender.new SendBroadcastReceiver();
			// While paused, registration is left to registerBroadcastReceivers.
			if (receiversRegistered)
				registerSendReceiver();
		}
		// The outcome comes back through onSendSuccess, onSendFailure or onSendCancelled.
		invoiceSender.sendInvoice(Invoice, Date);
	}

	private void registerSendReceiver()
	{
		// One receiver listens for both send outcomes.
		IntentFilter filter = new IntentFilter("com.zalrafen.custom.intent.action.send.fail");
		filter.addAction("com.zalrafen.custom.intent.action.send.success");
		// From TIRAMISU on, the receiver is registered as not exported; on earlier versions,
		// senders are limited by permission instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			ReceiverRegistrar.registerReceiver(this, sendReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(sendReceiver, filter, Enumerations.ZalrafenAction.OWN_BROADCAST_PERMISSION, null);
	}

	@Override
	protected void registerBroadcastReceivers()
	{
		// Set before registering, so a sender or retriever created later in this active period
		// registers itself.
		receiversRegistered = true;
		if (sendReceiver != null)
			registerSendReceiver();
		if (realTimeRetriever != null)
			realTimeRetriever.registerBroadcastReceiver();
	}

	@Override
	protected void unRegisterBroadcastReceivers()
	{
		receiversRegistered = false;
		// Only receivers that exist are unregistered, matching the registration above.
		if (sendReceiver != null)
			unregisterReceiver(sendReceiver);
		if (realTimeRetriever != null)
			realTimeRetriever.unregisterBroadcastReceiver();
	}

	/**
	 * With real-time retrieve on, the retrieve runs after the send, as on the Connect screen;
	 * called from this screen it shows no pop-up of its own.
	 */
	@Override
	public void onSendSuccess(boolean continueFullsend)
	{
		// Retrieval needs both the option and the DayInfo table; without them the next stop shows
		// straight away.
		if (so.realTimeRetrieve() && adb.checkTable("DayInfo"))
		{
			if (realTimeRetriever == null)
			{
				DeviceRegistered dr = ConnectOperations.deviceRegistered(this);
				// Created once from the device registration and the retrieve date, then reused.
				realTimeRetriever = new RetrieveRealTime(this, adb, so, dr.DeviceName, dr.URL, dr.Branch, dr.Route, ConnectOperations.getRetrieveDate(adb));
				realTimeRetriever.setOnRetrieveEventListener(this);
				if (receiversRegistered)
					realTimeRetriever.registerBroadcastReceiver();
			}
			// Starts from the operation chosen by getNextRealTimeRetrieveOperation(0); completion
			// arrives in onRetrieveRealTimeComplete.
			realTimeRetriever.startRetrieveRealTime(realTimeRetriever.getNextRealTimeRetrieveOperation(0), "");
		}
		else
			moveToNextStop();
	}

	@Override
	public void onSendFailure(int operation, String errorMessage, boolean continueFullsend, boolean continueRealTimeRetrieve)
	{
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle("Zalrafen Mobile");
		// The invoice stays accepted on the device; the failure is only reported, and OK still
		// moves on.
		ab.setMessage("The invoice was accepted but could not be sent: " + errorMessage);
		ab.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				moveToNextStop();
			}
		});
		// Not cancelable, so the move to the next stop can only come from OK.
		ab.setCancelable(false);
		ab.show();
	}

	@Override
	public void onSendCancelled()
	{
		// A cancelled send still moves on and leaves the accepted invoice as it is.
		moveToNextStop();
	}

	@Override
	public void onRetrieveRealTimeComplete(String message)
	{
		moveToNextStop();
	}
	//endregion

	//region RESULTS
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
			case REQUEST_GARMENT_VERIFICATION:
				// OK keeps the counts and 0 clears them; both go on to the signature. Back (-2)
				// stops here.
				if (resultCode == RESULT_OK || resultCode == 0)
					requestSignature();
				break;

			case REQUEST_SIGNATURE:
				// A cancelled signature stops the chain; the fields keep their cleared values
				// until the next Accept.
				if (resultCode != RESULT_OK)
					break;
				if (data == null)
				{
					// The signature screen closed without prompting (no signature needed), so cash
					// and seals were not asked there.
					String payType = h("hh_paytype").trim().toUpperCase();
					// Example: pay type C with rt_cod on, or L with rt_roa on, asks for cash, and
					// seals follow from the cash result when required.
					if ((so.rt_cod && payType.equals("C")) || (so.rt_roa && payType.equals("L")))
					{
						requestCash();
						return;
					}
					if (sealsRequired())
					{
						startActivityForResult(invoiceIntent(TruckSeals.class, "Date"), REQUEST_SEALS);
						return;
					}
				}
				else
				{
					// Cash, check and seals come back with the signature; missing extras give 0 or
					// null.
					signature = new InvoiceSignature(data.getByteArrayExtra("signatureData"), data.getStringExtra("initials"), new java.util.Date());
					cashCollected = data.getDoubleExtra("Cash", 0);
					checkNumber = data.getStringExtra("CheckNo");
					toCustSeal = data.getStringExtra("ToCustSeal");
					toPlantSeal = data.getStringExtra("ToPlantSeal");
				}
				// Reached with a signature, or without one when no cash or seal step applies.
				accept();
				break;

			case REQUEST_CASH:
				if (resultCode != RESULT_OK)
					break;
				// Cash replaces the value cleared by requestSignature; the seals step comes next
				// when required.
				cashCollected = data.getDoubleExtra("Cash", 0);
				checkNumber = data.getStringExtra("CheckNo");
				if (sealsRequired())
					startActivityForResult(invoiceIntent(TruckSeals.class, "Date"), REQUEST_SEALS);
				else
					accept();
				break;

			case REQUEST_SEALS:
				if (resultCode != RESULT_OK)
					break;
				toCustSeal = data.getStringExtra("ToCustSeal");
				toPlantSeal = data.getStringExtra("ToPlantSeal");
				// Seals are the last step, so accept runs with everything collected.
				accept();
				break;

			case REQUEST_LINES:
				// Line changes can change the stop charges, so they are worked out again while the
				// invoice is open.
				if (status == 0)
					invOp.recalculateCharges(so, Invoice, Date);
				break;

			case REQUEST_DEASSIGN:
				// A count shows only when the result lists at least one SKU; example: three SKUs
				// give "3 bundle(s) deassigned".
				if (resultCode == RESULT_OK && data != null)
				{
					ArrayList<String> skus = data.getStringArrayListExtra("DeassignedSkus");
					if (skus != null && skus.size() > 0)
						Helper.showAlert(this, "Zalrafen Mobile", Integer.toString(skus.size()) + " bundle(s) deassigned");
				}
				break;
		}
	}
	//endregion

	//region MENU
	@Override
	protected void onPrepareZalrafenMenu(ZalrafenMenu menu)
	{
		ZalrafenMenuItem item;

		// The menu is rebuilt from scratch on each prepare, so its items follow the current status
		// and options.
		menu.clearItems();
		menu.addItem("Customer Info", MENU_CUSTOMERINFO);
		menu.addItem("Special Instructions", MENU_SPECIALINSTRUCTIONS);
		menu.addItem("Driving Instructions", MENU_DRIVINGINSTRUCTIONS);
		menu.addItem("Delivery Info", MENU_DELIVERYINFO);
		menu.addItem("Charges", MENU_CHARGES);

		if (!so.rt_no_credit_EntInv)
		{
			item = menu.addItem("Credit", MENU_CREDIT);
			// Credit, Redate and Change Pay Type stay listed but are disabled once the invoice is
			// not open.
			item.enabled = status == 0;
		}
		if (!so.rt_noRedates)
		{
			item = menu.addItem("Redate", MENU_REDATE);
			item.enabled = status == 0;
		}
		// View Signature appears only after the invoice leaves open status.
		if (status != 0)
			menu.addItem("View Signature", MENU_VIEWSIGNATURE);
		if (so.rt_payType)
		{
			item = menu.addItem("Change Pay Type", MENU_PAYTYPE);
			item.enabled = status == 0;
		}
		if (so.rt_serviceNotes)
			menu.addItem("Service Notes", MENU_SERVICENOTES);
		if (so.rt_ChangePo)
			menu.addItem("Purchase Order", MENU_PURCHASEORDER);
		// Runs the CashDelay query on every prepare and adds the item only when the customer has
		// rows.
		if (so.rt_cashDelay && getCashDelayRows().length > 0)
			menu.addItem("Cash Delay", MENU_CASHDELAY);
		if (so.rt_SetatRisk)
			menu.addItem("At Risk", MENU_ATRISK);
		if (so.rt_openWo)
			menu.addItem("Open Work Orders", MENU_OPENWORKORDERS);
		if (hasOnDemandLines())
			menu.addItem(so.cust == Enumerations.CustList.Morgan ? "ASA Items" : "On Demand Items", MENU_NEXTDELIVERY);
		if (so.rt_RealTimeGarmScans)
			menu.addItem("Email Garment Scans", MENU_EMAILSCANS);
		if (so.rt_GarmentVerification && invOp.invoiceHasGarmentVerificationCounts(Invoice, Date))
			menu.addItem("Garment Verification", MENU_GARMENTVERIFICATION);
		if (so.rt_ChippedLinen)
			menu.addItem("Deassign Bundles", MENU_DEASSIGNBUNDLES);

		if (adb.checkTable("amRouteMessaging"))
		{
			MessageOperations msgOp = new MessageOperations(this, adb);
			// Counts appear in the labels; a zero count leaves the item out.
			int count = msgOp.getTotalCustomerMessageCount(branch, cuid);
			if (count > 0)
				menu.addItem("Customer Messages (" + Integer.toString(count) + ")", MENU_CUSTOMERMESSAGES);
			count = msgOp.getTotalInvoiceMessageCount(Invoice);
			if (count > 0)
				menu.addItem("Invoice Messages (" + Integer.toString(count) + ")", MENU_INVOICEMESSAGES);
		}

		if (routeListsInUse())
		{
			// -1 means no list is defined for this customer.
			int count = new RouteListOperations(adb).GetCustomerListsNotCompleteCount(cuid);
			// Lists that exist but are all complete still show, as "Route Lists (0)".
			if (count >= 0)
				menu.addItem("Route Lists (" + Integer.toString(count) + ")", MENU_ROUTELISTS);
		}

		if (so.rt_ShowInvoiceCall)
			menu.addItem("Call Customer", MENU_CALL);
		if (so.rt_ShowInvoiceDirections)
			menu.addItem("Directions", MENU_DIRECTIONS);
		if (so.rt_InventoryScans)
			menu.addItem("Inventory Count", MENU_INVENTORYCOUNT);

		// The base class's items come after this screen's own.
		super.onPrepareZalrafenMenu(menu);
	}

	@Override
	protected void onMenuItemSelected(ZalrafenMenuItem item)
	{
		Intent i;

		// Every selection, listed here or not, is also passed to super afterwards.
		switch (item.ID)
		{
			case MENU_CUSTOMERINFO:
				openInvoiceInfo("CustomerInfo");
				break;
			case MENU_SPECIALINSTRUCTIONS:
				openInvoiceInfo("SpecialInstructions");
				break;
			case MENU_DRIVINGINSTRUCTIONS:
				openInvoiceInfo("DrivingInstructions");
				break;
			case MENU_DELIVERYINFO:
				openInvoiceInfo("DeliveryInfo");
				break;
			case MENU_CHARGES:
				startActivity(invoiceIntent(InvoiceCharges.class, "Date"));
				break;
			case MENU_CREDIT:
				i = invoiceIntent(InvoiceCredit.class, "Date");
				i.putExtra("sharedCredit", so.rt_sharedCredit);
				startActivity(i);
				break;
			case MENU_REDATE:
				startActivity(invoiceIntent(InvoiceRedate.class, "Date"));
				break;
			case MENU_VIEWSIGNATURE:
				viewSignature();
				break;
			case MENU_PAYTYPE:
				changePayType();
				break;
			case MENU_SERVICENOTES:
				startActivity(invoiceIntent(InvoiceServiceNotes.class, "InvoiceDate"));
				break;
			case MENU_PURCHASEORDER:
				i = invoiceIntent(PurchaseOrder.class, "InvoiceDate");
				i.putExtra("Cuid", cuid);
				i.putExtra("CustomerName", h("hh_name"));
				startActivity(i);
				break;
			case MENU_CASHDELAY:
				chooseCashDelay();
				break;
			case MENU_ATRISK:
				i = new Intent(this, AtRiskEntry.class);
				i.putExtra("cuid", cuid);
				startActivity(i);
				break;
			case MENU_OPENWORKORDERS:
				i = new Intent(this, OpenWorkOrders.class);
				i.putExtra("cuid", cuid);
				startActivity(i);
				break;
			case MENU_NEXTDELIVERY:
				startActivity(invoiceIntent(NextDeliveryItems.class, "Date"));
				break;
			case MENU_EMAILSCANS:
				i = new Intent(this, EmailGarmentScans.class);
				// ABD is account, branch and department joined with dashes, built by abd().
				i.putExtra("ABD", abd());
				i.putExtra("name", h("hh_name"));
				i.putExtra("cuid", cuid);
				startActivity(i);
				break;
			case MENU_GARMENTVERIFICATION:
				startActivity(invoiceIntent(GarmentVerificationConfirmation.class, "Date"));
				break;
			case MENU_DEASSIGNBUNDLES:
				i = invoiceIntent(DeassignBundles.class, "InvoiceDate");
				i.putExtra("Cuid", cuid);
				i.putExtra("CustomerName", h("hh_name"));
				startActivityForResult(i, REQUEST_DEASSIGN);
				break;
			case MENU_CUSTOMERMESSAGES:
				openMessages("C");
				break;
			case MENU_INVOICEMESSAGES:
				openMessages("I");
				break;
			case MENU_ROUTELISTS:
				openRouteLists();
				break;
			case MENU_CALL:
				makePhoneCall(h("hh_phone"));
				break;
			case MENU_DIRECTIONS:
				String url = new Navigation(adb).getInvoiceAddress(Invoice, Date);
				// An invoice without an address opens nothing.
				if (!url.equals(""))
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				break;
			case MENU_INVENTORYCOUNT:
				// Count scans the customer's garments into its inventory.
				i = new Intent(this, Count.class);
				i.putExtra("cuid", cuid);
				i.putExtra("Inventory", true);
				startActivity(i);
				break;
		}
		super.onMenuItemSelected(item);
	}

	/**
	 * Most stop screens take the invoice as "Invoice" and its date under dateExtra ("Date" or
	 * "InvoiceDate", as each screen reads it).
	 */
	private Intent invoiceIntent(Class<?> screen, String dateExtra)
	{
		Intent i = new Intent(this, screen);
		i.putExtra("Invoice", Invoice);
		i.putExtra(dateExtra, Date);
		return i;
	}

	private String abd()
	{
		// Example: account 100, branch 2 and dept 5 give "100-2-5"; the raw column text is used,
		// so any padding stays.
		return h("hh_account") + "-" + h("hh_branch") + "-" + h("hh_dept");
	}

	private void openInvoiceInfo(String sender)
	{
		Intent i = invoiceIntent(InvoiceInfo.class, "InvoiceDate");
		// Sender names the menu choice: CustomerInfo, SpecialInstructions, DrivingInstructions or
		// DeliveryInfo.
		i.putExtra("Sender", sender);
		startActivity(i);
	}

	private void openMessages(String messageType)
	{
		Intent i = new Intent(this, MessageList.class);
		i.putExtra("MessageType", messageType);
		i.putExtra("Invoice", Invoice);
		i.putExtra("Branch", branch);
		i.putExtra("Route", route);
		i.putExtra("Cuid", cuid);
		startActivity(i);
	}

	/**
	 * Shows the messages for this invoice and customer still waiting for an answer.
	 */
	private void showUnconfirmedMessages()
	{
		if (adb.checkTable("amRouteMessaging"))
		{
			MessageOperations msgOp = new MessageOperations(this, adb);
			if (!msgOp.areAllMessagesConfirmed(branch, cuid, Invoice))
				msgOp.displayMessages(Invoice, branch, cuid);
		}
	}

	private boolean routeListsInUse()
	{
		// Both the option and the MobileRouteLists table must be present.
		return so.rt_UseRouteLists && adb.checkTable("MobileRouteLists");
	}

	private void openRouteLists()
	{
		Intent i = new Intent(this, RouteLists.class);
		i.putExtra("ListType", Enumerations.RouteListTypes.CustomerStart);
		i.putExtra("Cuid", cuid);
		startActivity(i);
	}

	private void askForRouteLists(String message)
	{
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle("Zalrafen Mobile");
		ab.setMessage(message);
		ab.setPositiveButton("Yes", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				openRouteLists();
			}
		});
		// No just closes the dialog. The caller has already returned, so acceptance does not
		// resume.
		ab.setNegativeButton("No", null);
		ab.show();
	}

	private void viewSignature()
	{
		InvoiceSignature sig = invOp.getInvoiceSignatureData(Invoice, Date);
		// A null bitmap means nothing usable is stored, and the driver gets an alert instead.
		Bitmap bitmap = sig.createBitmap();
		if (bitmap == null)
		{
			Helper.showAlert(this, "Zalrafen Mobile", "No signature on file for this invoice");
			return;
		}

		Intent i = new Intent(this, SignaturePrompt.class);
		i.putExtra("View", true);
		i.putExtra("hh_invoice", Invoice);
		i.putExtra("hh_date", Date);
		i.putExtra("Signature", bitmap);
		i.putExtra("Initials", sig.initials);
		i.putExtra("Total", invOp.getInvoiceTotal(Invoice, Date).ActualTotal.toString());
		startActivity(i);
	}

	/**
	 * Switches between COD and charge. The first change keeps the original pay type in hh_origcc;
	 * with rt_payTypeCODOnly only a change to COD is allowed.
	 */
	private void changePayType()
	{
		final String current = h("hh_paytype").trim().toUpperCase();
		// Any code other than C becomes C, so a code that is neither COD nor charge also switches
		// to COD.
		final String newType = current.equals("C") ? "L" : "C";

		// Example: with rt_payTypeCODOnly on, C to L is refused, while L to C goes ahead.
		if (so.rt_payTypeCODOnly && !newType.equals("C"))
		{
			Helper.showAlert(this, "Zalrafen Mobile", "The pay type can only be changed to COD");
			return;
		}

		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle("Zalrafen Mobile");
		ab.setMessage("Change the pay type to " + (newType.equals("C") ? "COD" : "Charge") + "?");
		ab.setPositiveButton("Yes", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// h reads the header as loaded when Yes is tapped.
				if (h("hh_origcc").trim().equals(""))
					invOp.changePayType(Invoice, Date, newType, current);
				else
					invOp.changePayType(Invoice, Date, newType);
				bindData();
			}
		});
		ab.setNegativeButton("No", null);
		ab.show();
	}

	private Bundle[] getCashDelayRows()
	{
		ArrayList<Bundle> rows = new ArrayList<Bundle>();
		// Rows come ordered by date, then invoice, which is the order the picker shows.
		Cursor c = adb.rawQuery("SELECT cd_invoice, cd_date, cd_seq, cd_invAmt FROM CashDelay WHERE cd_cuid=? ORDER BY cd_date, cd_invoice", new String[] { Integer.toString(cuid) });
		while (c.moveToNext())
		{
			Bundle b = new Bundle();
			b.putString("cd_invoice", c.getString(0));
			b.putString("cd_date", c.getString(1));
			b.putString("cd_seq", c.getString(2));
			// The amount is kept as a number for formatting; the other columns are kept as text.
			b.putDouble("cd_invAmt", c.getDouble(3));
			rows.add(b);
		}
		c.close();
		return rows.toArray(new Bundle[rows.size()]);
	}

	/**
	 * Each cash-delay row is one earlier invoice of the customer; with several, the driver picks
	 * one.
	 */
	private void chooseCashDelay()
	{
		final Bundle[] rows = getCashDelayRows();
		// A single row opens directly without a picker; the menu item is only added when rows
		// existed at prepare time.
		if (rows.length == 1)
		{
			openCashDelay(rows[0]);
			return;
		}

		String[] items = new String[rows.length];
		for (int x = 0; x < rows.length; x++)
		{
			// Example: invoice " 123 " with amount 45.5 gives "123  <readable date>  $45.50".
			items[x] = rows[x].getString("cd_invoice").trim() + "  " + Helper.sqlDateToReadableDate(rows[x].getString("cd_date")) + "  " + String.format("$%.2f", rows[x].getDouble("cd_invAmt"));
		}

		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle("Cash Delay");
		ab.setItems(items, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// The handler indexes the same array the labels were built from, so which maps
				// straight to its row.
				openCashDelay(rows[which]);
			}
		});
		ab.show();
	}

	private void openCashDelay(Bundle row)
	{
		Intent i = new Intent(this, CashDelay.class);
		i.putExtra("Abd", abd());
		i.putExtra("CustomerName", h("hh_name"));
		i.putExtra("Invoice", row.getString("cd_invoice"));
		i.putExtra("InvoiceDate", row.getString("cd_date"));
		i.putExtra("Sequence", row.getString("cd_seq"));
		i.putExtra("Cuid", cuid);
		startActivity(i);
	}

	/**
	 * Same lines as NextDeliveryItems lists: on-demand (price type 17) RS lines.
	 */
	private boolean hasOnDemandLines()
	{
		Cursor c = adb.rawQuery("SELECT COUNT(*) FROM rainvhdt WHERE TRIM(hd_invoice)=? AND hd_date=? AND hd_pr_type=17 AND TRIM(hd_trn_cd)='RS' AND TRIM(hd_type)=''", new String[] { Invoice.trim(), Date });
		// An empty result counts as no on-demand lines.
		boolean result = c.moveToFirst() && c.getInt(0) > 0;
		c.close();
		return result;
	}
	//endregion

	//region SWIPE
	@Override
	protected void swipeNext()
	{
		moveTo(true);
	}

	@Override
	protected void swipePrevious()
	{
		moveTo(false);
	}

	private void moveTo(boolean forward)
	{
		// Uses the same neighbour lookup as moveToNextStop, in the swiped direction.
		String[] inv = invOp.getNextPreviousInvoice(forward, Invoice, Date, Integer.toString(headerInt("hh_stop")));
		if (inv[0].equals(""))
		{
			// At either end the screen stays on the current stop.
			Toast.makeText(this, forward ? "This is the last stop" : "This is the first stop", Toast.LENGTH_SHORT).show();
			return;
		}
		showInvoice(inv[0], inv[1]);
	}

	/**
	 * Rebuilds the screen for another invoice. The frame layout is added to base_container, so the
	 * old one is removed first.
	 */
	private void showInvoice(String invoice, String date)
	{
		Invoice = invoice;
		Date = date;

		((FrameLayout) findViewById(R.id.base_container)).removeAllViews();
		// The order matters: setScreen loads the frame and header, initializeControls finds the
		// new views, startEventHandlers wires them, and bindData fills them.
		setScreen();
		initializeControls();
		startEventHandlers();
		bindData();
		// Messages are checked for each stop shown, as onCreate does for the first.
		showUnconfirmedMessages();
	}
	//endregion
}
