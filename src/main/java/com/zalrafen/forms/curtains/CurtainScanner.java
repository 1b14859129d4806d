/*
 * Runs a scanning screen where a room/bed barcode is scanned first and curtain barcodes are then
 * recorded against that bed in the database reached through adb. setScreen reads the customer,
 * delivery unit, invoice and date from the launching intent. initializeControls binds and fills
 * the views, and startEventHandlers routes the Enter key in each scan field to scanBed or
 * scanCurtain. A valid bed scan stores the current line in cil and sets isValidBed; scanCurtain,
 * markBed, markRoom and updateSession all read that shared state. A curtain scan is looked up,
 * checked for ownership and duplicates, may add a charge line to the invoice, rewrites the garment
 * row, and bumps the delivered, moved or not-found counters, while menu items mark a bed or whole
 * room as changed, unavailable or temporarily changed.
 */
package com.zalrafen.forms.curtains;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrafen.R;
import com.zalrafen.classes.ZalrafenDecimal;
import com.zalrafen.classes.ZalrafenMenuItem;
import com.zalrafen.classes.Enumerations;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.forms.invoiceheader.InvoiceHeader;
import com.zalrafen.operations.Helper;
import com.zalrafen.parents.ZalrafenForm;
import com.zalrafen.parents.ZalrafenMenu;
import com.zalrafen.widgets.ZalrafenEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Also acts as the key listener for both scan fields, so onKey tells them apart by view id.
 */
public class CurtainScanner extends ZalrafenForm implements View.OnKeyListener {
	
	/**
	 * These labels are only shown or hidden with setVisibility; the values they introduce are
	 * written to the TextViews declared further down.
	 */
	private View lblRoomStopped;
	private View lblDuStopped;
	private View lblRoom;
	private View lblBed;
	private View lblBedStopped;
	private View lblLastChanged;
	private View lblMsg;
	
	private TextView lblhh_name;
	private TextView lblhh_invoice;
	private TextView lblhd_msg;
	private TextView lblhh_date;
	
	private TextView cu_stopdt;
	private TextView du_stopdt;
	private TextView txtRoom;
	private TextView txtBed1;
	private TextView txtBed2;
	private TextView em_stop_dt;
	private TextView em_LastCurtainChangeDt;
	private TextView txtMsg;
	
	private TextView lblSesDel;
	private TextView lblSesMove;
	private TextView lblSesNOF;
	private TextView lblDayDel;
	private TextView lblDayMove;
	private TextView lblDayNOF;
	private TextView lblTotDel;
	private TextView lblTotMove;
	private TextView lblTotNOF;
	
	private ZalrafenEditText txtBedScan;
	private ZalrafenEditText txtCurtainScan;
	
	private Toast toast;
	private AlertDialog dialog;
	
	/**
	 * Customer, delivery unit, invoice and date for the screen. They are seeded from the intent
	 * and replaced together only when switchCustomer finds a matching invoice.
	 */
	private int cuid;
	private int duid;
	private String invoice;
	private String date;

	private CurtainInvoiceHeader cih;
	/**
	 * Replaced on every bed scan and null until the first one; markBed and markRoom check for null
	 * before reading it.
	 */
	private CurtainInvoiceLine cil;
	private SystemOptions so;
	
	/**
	 * Created in scanBed only when the scanned bed's wearer differs from the previous one or a
	 * customer switch forced a reset. updateSession and refreshScans dereference it without a null
	 * check.
	 */
	private Scans scans;
	
	/**
	 * Cleared at the start of every bed scan and set only on a VALID result. It gates both the
	 * bed-specific menu items and scanCurtain.
	 */
	private boolean isValidBed = false;
	
	/**
	 * These ids serve as menu item ids, as switch case labels (final fields with constant
	 * initializers are compile-time constants), and as startActivityForResult request codes, so
	 * each one must stay distinct.
	 */
	private final int miCompleteBed = 0;
	private final int miCompleteRoom = 1;
	private final int miBedNA = 2;
	private final int miRoomNA = 3;
	private final int miBedTemp = 4;
	private final int miRoomTemp = 5;
	private final int miAddRoom = 6;
	private final int miGoToInvoice = 7;
	
	@Override
	protected void setScreen() {
		// Expects cuid, duid, invoice and date as extras; a missing int key reads as 0 from the
		// Bundle. The header object built next is what initializeControls later displays.
		Bundle bundle = getIntent().getExtras();
		cuid = bundle.getInt("cuid");
		duid = bundle.getInt("duid");
		invoice = bundle.getString("invoice");
		date = bundle.getString("date");
		cih = new CurtainInvoiceHeader(invoice, date, cuid, duid, adb);
		so = adb.getSystemOptions();
		setContentView(R.layout.curtain_scanner);
	}
	
	@Override
	protected void initializeControls() {
		lblRoomStopped = findViewById(R.id.lblRoomStopped);
		lblDuStopped = findViewById(R.id.lblDuStopped);
		lblRoom = findViewById(R.id.lblRoom);
		lblBed = findViewById(R.id.lblBed);
		lblBedStopped = findViewById(R.id.lblBedStopped);
		lblLastChanged = findViewById(R.id.lblLastChanged);
		lblMsg = findViewById(R.id.lblMsg);
		
		lblhh_name = (TextView) findViewById(R.id.lblhh_name);
		lblhh_invoice = (TextView) findViewById(R.id.lblhh_invoice);
		lblhd_msg = (TextView) findViewById(R.id.lblhd_msg);
		lblhh_date = (TextView) findViewById(R.id.lblhh_date);
		
		cu_stopdt = (TextView) findViewById(R.id.cu_stopdt);
		du_stopdt = (TextView) findViewById(R.id.du_stopdt);
		txtRoom = (TextView) findViewById(R.id.txtRoom);
		txtBed1 = (TextView) findViewById(R.id.txtBed1);
		txtBed2 = (TextView) findViewById(R.id.txtBed2);
		em_stop_dt = (TextView) findViewById(R.id.em_stop_dt);
		em_LastCurtainChangeDt = (TextView) findViewById(R.id.em_LastCurtainChangeDt);
		txtMsg = (TextView) findViewById(R.id.txtMsg);
		
		lblSesDel = (TextView) findViewById(R.id.sesDel);
		lblSesMove = (TextView) findViewById(R.id.sesMov);
		lblSesNOF = (TextView) findViewById(R.id.sesNof);
		lblDayDel = (TextView) findViewById(R.id.dayDel);
		lblDayMove = (TextView) findViewById(R.id.dayMov);
		lblDayNOF = (TextView) findViewById(R.id.dayNof);
		lblTotDel = (TextView) findViewById(R.id.totDel);
		lblTotMove = (TextView) findViewById(R.id.totMov);
		lblTotNOF = (TextView) findViewById(R.id.totNof);
		
		txtBedScan = (ZalrafenEditText) findViewById(R.id.txtBedScan);
		txtCurtainScan = (ZalrafenEditText) findViewById(R.id.txtCurtainScan);
		
		// Optional labels start hidden and are shown below only when the matching stop date is not
		// empty. lblMsg uses INVISIBLE, not GONE, so it keeps its layout space until a curtain
		// message appears.
		lblRoomStopped.setVisibility(View.GONE);
		lblDuStopped.setVisibility(View.GONE);
		lblRoom.setVisibility(View.GONE);
		lblBedStopped.setVisibility(View.GONE);
		lblLastChanged.setVisibility(View.GONE);
		lblMsg.setVisibility(View.INVISIBLE);
		
		lblhh_name.setText(cih.hh_name);
		lblhh_invoice.setText(cih.invoice.trim());
		lblhd_msg.setText(cih.hd_msg);
		lblhh_date.setText(Helper.sqlDateToReadableDate(cih.date));
		
		// A stop date is shown only when Helper.EmptyDate rejects it; otherwise the label stays
		// GONE from the step above.
		if(!Helper.EmptyDate(cih.cu_stopdt)) {
			lblRoomStopped.setVisibility(View.VISIBLE);
			cu_stopdt.setText(Helper.sqlDateToReadableDate(cih.cu_stopdt));
		}
		if(!Helper.EmptyDate(cih.du_stopdt)) {
			lblDuStopped.setVisibility(View.VISIBLE);
			du_stopdt.setText(Helper.sqlDateToReadableDate(cih.du_stopdt));
		}
		
		// initializeControls also runs again from switchCustomer, so switching customers zeroes
		// the session and day counters shown and reloads the totals.
		clearScans();
	}
	
	@Override
	protected void startEventHandlers() {
		// Each field gets its own watcher instance because the watcher keeps a snapshot of its own
		// field's text from before the edit.
		txtBedScan.setOnKeyListener(this);
		txtBedScan.addTextChangedListener(new CurtainTextWatcher(txtBedScan));
		txtCurtainScan.setOnKeyListener(this);
		txtCurtainScan.addTextChangedListener(new CurtainTextWatcher(txtCurtainScan));
	}
	
	@Override
	protected void onPrepareZalrafenMenu(ZalrafenMenu menu) {
		// The menu is rebuilt from scratch on every prepare. The six bed/room actions appear only
		// after a valid bed scan, while Add Room/Bed and Go To Invoice are always offered.
		menu.clearItems();
		if(isValidBed) {
			menu.addItem("Complete Bed", miCompleteBed);
			menu.addItem("Complete Room", miCompleteRoom);
			menu.addItem("Bed N/A", miBedNA);
			menu.addItem("Room N/A", miRoomNA);
			menu.addItem("Bed Temp Changed", miBedTemp);
			menu.addItem("Room Temp Changed", miRoomTemp);
		}
		menu.addItem("Add Room/Bed", miAddRoom);
		menu.addItem("Go To Invoice", miGoToInvoice);
		super.onPrepareZalrafenMenu(menu);
	}
	
	@Override
	protected void onMenuItemSelected(ZalrafenMenuItem item) {
		switch(item.ID) {
			case miAddRoom:
				Intent intent = new Intent(this, AddRoom.class);
				intent.putExtra("cuid", cuid);
				intent.putExtra("duid", duid);
				// rdCount comes from the current header, so after a customer switch the Add Room
				// screen gets the new header's value.
				intent.putExtra("rdCount", cih.rdCount);
				startActivityForResult(intent, miAddRoom);
				break;
			case miGoToInvoice:
				Intent intent2 = new Intent(this, InvoiceHeader.class);
				intent2.putExtra("hh_invoice", invoice);
				intent2.putExtra("hh_date", date);
				startActivityForResult(intent2, miGoToInvoice);
				break;
			case miCompleteBed:
				markBed(RoomBedStatus.COMPLETE);
				break;
			case miCompleteRoom:
				markRoom(RoomBedStatus.COMPLETE);
				break;
			// The two "not available" actions first ask for a reason code through promptForReason;
			// the complete and temp actions mark straight away with an empty code.
			case miBedNA:
				promptForReason(RoomBedStatus.NOT_AVAILABLE, false);
				break;
			case miRoomNA:
				promptForReason(RoomBedStatus.NOT_AVAILABLE, true);
				break;
			case miBedTemp:
				markBed(RoomBedStatus.TEMP);
				break;
			case miRoomTemp:
				markRoom(RoomBedStatus.TEMP);
				break;
		}
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// An action fires only on Enter key release with non-empty text, and returning true
		// consumes that event. Every other key returns false so normal editing goes on.
		switch(v.getId()) {
			case R.id.txtBedScan:
				if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP && !txtBedScan.getText().toString().equals("")) {
					scanBed(false);
					return true;
				}
				break;
			case R.id.txtCurtainScan:
				if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP && !txtCurtainScan.getText().toString().equals("")) {
					scanCurtain();
					return true;
				}
				break;
		}
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the Add Room request is handled; on RESULT_OK that screen returns the added
		// room/bed in the "wearer" extra.
		if(requestCode == miAddRoom) {
			if(resultCode == RESULT_OK) {
				Helper.showAlert(this, "Zalrafen Mobile", "Room/Bed " + data.getStringExtra("wearer") + " added.");
			}
		}
	}
	
	/**
	 * Clears the bed-specific labels and the curtain field, loads a new line for the text in the
	 * bed field under the current cuid/duid, then branches on the scan type. Passing true forces a
	 * counter reset even when the wearer has not changed.
	 */
	private void scanBed(boolean switchingCustomer) {
		lblRoom.setVisibility(View.GONE);
		lblBedStopped.setVisibility(View.GONE);
		lblLastChanged.setVisibility(View.GONE);
		lblMsg.setVisibility(View.GONE);
		txtCurtainScan.setText("");
		
		// The previous wearer is captured before cil is replaced so that rescanning the same bed
		// keeps the counters. Example: scan bed A and two curtains gives sesDel 2; scan A again
		// and it stays 2; scan bed B and it resets to 0.
		String prevWearer = "";
		if(cil != null && cil.wearer != null)
			prevWearer = cil.wearer;
		cil = new CurtainInvoiceLine(cuid, duid, txtBedScan.getText().toString(), adb);
		isValidBed = false;
		
		switch(cil.getScanType()) {
			case VALID: // valid
				lblRoom.setVisibility(View.VISIBLE);
				txtRoom.setText(cil.room);
				// hideBedLabel decides only whether the txtBed1 caption shows; the bed value
				// itself always goes into txtBed2.
				if(cil.hideBedLabel())
					txtBed1.setVisibility(View.GONE);
				else
					txtBed1.setVisibility(View.VISIBLE);
				txtBed2.setText(cil.bed);
				lblLastChanged.setVisibility(View.VISIBLE);
				if(!Helper.EmptyDate(cil.em_LastCurtainChangeDt))
					em_LastCurtainChangeDt.setText(Helper.sqlDateToReadableDate(cil.em_LastCurtainChangeDt));
				else
					em_LastCurtainChangeDt.setText("N/A");
				if(!Helper.EmptyDate(cil.em_stop_dt)) {
					lblBedStopped.setVisibility(View.VISIBLE);
					em_stop_dt.setText(Helper.sqlDateToReadableDate(cil.em_stop_dt));
				}
				
				// Session counters start at zero, day counters are seeded from the line's stored
				// counts, and totals come from summing every riemploy row with no customer filter.
				if(switchingCustomer || !prevWearer.equals(cil.wearer)) {
					scans = new Scans();
					scans.sesDel = 0;
					scans.sesMov = 0;
					scans.sesNof = 0;
					scans.dayDel = cil.deliveredCount;
					scans.dayMov = cil.movedCount;
					scans.dayNof = cil.nofCount;
					Cursor c = adb.rawQuery("SELECT SUM(DeliveredCount) AS TotalDeliveredCount, SUM(MovedCount) AS TotalMovedCount, SUM(NOFCount) AS TotalNOFCount FROM riemploy");
					// An aggregate query with no GROUP BY returns a single row, so the else branch
					// covers only a cursor that yields no row.
					if(c.moveToFirst()) {
						scans.totDel = c.getInt(0);
						scans.totMov = c.getInt(1);
						scans.totNof = c.getInt(2);
					}
					else {
						scans.totDel = 0;
						scans.totMov = 0;
						scans.totNof = 0;
					}
					c.close();
					refreshScans();
				}
				
				// The bed becomes valid only after the views and counters are set. Focus then
				// moves to the curtain field, ready for the next scan.
				isValidBed = true;
				txtCurtainScan.requestFocus();
				break;
			// The bed exists under other customers. The dialog lists cil.customers; picking one
			// switches customer and rescans the same bed text with a forced counter reset.
			case WRONGCUST: // wrong customer
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Room/Bed Not Found");
				LayoutInflater inflater = getLayoutInflater();
				View view = inflater.inflate(R.layout.curtain_customer_list, null);
				ListView lvCustomerInfo = (ListView) view.findViewById(R.id.curtainCustomerList);
				lvCustomerInfo.setAdapter(new CustomerListAdapter(this, cil.customers));
				lvCustomerInfo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
						// The position indexes cil.customers, the same list the adapter shows. cil
						// is still this WRONGCUST line until scanBed(true) below replaces it.
						CurtainInvoiceLine.Customer c = cil.customers.get(position);
						switchCustomer(c.cuid, c.duid);
						scanBed(true);
						// dialog is shared with promptForReason, so this dismisses whichever
						// dialog was created last, which is this customer list while it is open.
						if(dialog != null)
							dialog.dismiss();
					}
				});
				builder.setView(view);
				builder.setNeutralButton("Cancel", null);
				dialog = builder.create();
				dialog.show();
				break;
			case INVALID: // invalid
				// The message text comes from the line object. Selecting the bed text lets the
				// next scan overwrite it.
				Helper.showAlert(this, "Zalrafen Mobile", cil.getMessage());
				txtBedScan.requestFocus();
				txtBedScan.selectAll();
				break;
		}
	}
	
	/**
	 * Checks run in a fixed order: a valid bed, a non-empty barcode, the piece found and owned, a
	 * catalog row for its SKU, and not a duplicate. Only after all of these pass does it write the
	 * invoice, garment row and counters.
	 */
	private void scanCurtain() {
		if(!isValidBed) {
			toast = Toast.makeText(getApplicationContext(), "Please scan the room/bed first.", Toast.LENGTH_SHORT);
			toast.show();
			txtBedScan.requestFocus();
			txtBedScan.selectAll();
			return;
		}
		
		String barcode = txtCurtainScan.getText().toString().trim();
		// Input that is only whitespace trims to empty and sends focus back to the bed field
		// without any message.
		if(barcode.equals("")) {
			txtBedScan.requestFocus();
			return;
		}
		
		// The constructor does the lookup; validate shows its own alerts, and for not-found pieces
		// it also counts a not-found scan.
		GarmentCurtain g = new GarmentCurtain(barcode);
		if(!g.validate())
			return;
		
		// The catalog lookup uses the header's customer and fails only when that customer has no
		// row at all for the SKU; a size mismatch still finds a row.
		Catalog c = new Catalog(cih.cuid, g.sku, g.sizeA, g.sizeB);
		if(!c.valid) {
			Helper.showAlert(this, "Zalrafen Mobile", "This curtain style is not serviced by this customer.");
			txtCurtainScan.requestFocus();
			txtCurtainScan.selectAll();
			return;
		}
		
		// From here on, every exit path must dismiss loader: the duplicate return and the normal
		// end both do.
		ProgressDialog loader = createProgressDialog(this);
		loader.show();
		
		// BEGIN: determine if duplicate scan
		boolean duplicateScan = false;
		// Defaults are a move that overwrites the previous status. garmis rows never change
		// deliveredScan, so they are always counted as moves and never add an invoice charge.
		boolean deliveredScan = false;
		boolean prevStatUpdated = true;
		// Example for garmwh: a status date before today means a delivery; today with status D
		// means a move; today with status S and a delivery earlier today means a move that keeps
		// the earlier previous-status columns.
		if(g.tableName == GCTableName.garmwh) {
			if(Helper.getDate().equals(Helper.getDate(g.statDt))) {
				if(g.procSt.equals("D")) { // process status "D": it was scanned for delivery already, so count a move
					deliveredScan = false;
					prevStatUpdated = true;
				}
				else {	
					if(g.prevSt.equals("D") && Helper.getDate().equals(Helper.getDate(g.prevDt))) { // delivered earlier today: count a move and keep the previous status
						deliveredScan = false;
						prevStatUpdated = false;
					} else { // otherwise count a delivery
						deliveredScan = true;
						prevStatUpdated = true;
					}
				}
				// check duplicate
				if(g.empl.trim().equals(cil.wearer) && g.duid == cil.duid)
					duplicateScan = true;
			}
			else {
				prevStatUpdated = true;
				deliveredScan = true;
			}
		}
		else {
			// check duplicate
			if(Helper.getDate().equals(Helper.getDate(g.statDt))) { // stat dt today, process st "S", 
				// In garmis, a duplicate needs the S status that this method itself writes for
				// moves, plus today's status date and the same wearer and delivery unit.
				if(g.procSt.equals("S") && g.empl.trim().equals(cil.wearer) && g.duid == cil.duid)
					duplicateScan = true;
			}
		}
		// END: determine if duplicate scan
		
		if(duplicateScan) {
			// A duplicate returns before any write, so neither the garment row nor the counters
			// change.
			Helper.showAlert(this, "", "Duplicate scan");
			txtCurtainScan.requestFocus();
			txtCurtainScan.selectAll();
			loader.dismiss();
			return;
		}
		
		// move curtain
		if(deliveredScan)
			updateInvoice(cil.wearer, g.sku, g.sizeA, g.sizeB, c);
		ArrayList<String> params = new ArrayList<String>();
		// The prefix and table name are picked from where GarmentCurtain found the piece, so the
		// column names here mirror the ones it read.
		String prefix = "is";
		if(g.tableName == GCTableName.garmwh)
			prefix = "wa";
		String sql = String.format("UPDATE %s SET ", g.tableName == GCTableName.garmwh ? "garmwh" : "garmis");
		// The current status and date are copied into the prev columns before being overwritten.
		// Parameters must follow placeholder order: the optional prev pair, the six status fields,
		// the optional billing date, then the two WHERE values.
		if(prevStatUpdated) {
			sql += String.format("%s_prev_st=?, %s_prev_dt=?, ", prefix, prefix);
			params.add(g.procSt);
			params.add(g.statDt);
		}
		sql += String.format("%s_proc_st=?, %s_stat_dt=?, %s_cuid=?, %s_duid=?, %s_empl=?, %s_acid=?,", prefix, prefix, prefix, prefix, prefix, prefix);
		// The new status is D for a delivery and S for a move; the S is what the garmis duplicate
		// check looks for.
		params.add(deliveredScan ? "D" : "S");
		params.add(Helper.getDateTime());
		params.add(Integer.toString(cuid));
		params.add(Integer.toString(duid));
		// %6s right-justifies to width 6 with leading spaces, so "12" is stored as "    12";
		// values of six or more characters are left as they are.
		params.add(String.format("%6s", cil.wearer));
		params.add(Integer.toString(cih.cu_acid));
		// The billing date column differs by table, and in both cases it is set to the screen's
		// invoice date only for deliveries.
		if(deliveredScan) {
			if(g.tableName == GCTableName.garmis) {
				sql += " is_LastBilled=?, ";
				params.add(date);
			}
			else {
				sql += " BilledDate=?, ";
				params.add(date);
			}
		}
		// This fragment has no trailing comma, so it closes the SET list; the fragments before it
		// each end with a comma.
		if(g.tableName == GCTableName.garmis)
			sql += "is_changed=1, is_scanned=1";
		else
			sql += "scanned=1";
		// The row is matched on both its stored garment and rfid values, so the row found by
		// either one is the row updated.
		sql += String.format(" WHERE %s_garment=? AND %s_rfid=?", prefix, prefix);
		params.add(g.barcode);
		params.add(g.rfid);
		adb.execSQL(sql, params.toArray());
		
		// Exactly one of the delivered or moved counters moves up, and the day counts are saved
		// back to the bed's riemploy row.
		updateSession(deliveredScan, !deliveredScan, false);
		
		String successMessage = deliveredScan ? "Curtain Delivered." : "Curtain Moved.";
		txtMsg.setText(successMessage);
		lblMsg.setVisibility(View.VISIBLE);
		toast = Toast.makeText(getApplicationContext(), successMessage, Toast.LENGTH_SHORT);
		toast.show();
		
		txtCurtainScan.setText("");
		txtCurtainScan.requestFocus();
		loader.dismiss();
	}
	
	/**
	 * Looks for an invoice whose header and detail match the chosen customer and delivery unit
	 * with both healthcare and curtain tracking set, taking the first row returned. Screen state
	 * changes only on success, and initializeControls then redisplays the new header and resets
	 * the counters.
	 */
	private void switchCustomer(int tempCuid, int tempDuid) {
		Cursor c = adb.rawQuery("SELECT hh_invoice, hh_date FROM rainvhhd INNER JOIN rainvhdt ON hh_invoice = hd_invoice AND hh_date=hd_date WHERE hh_cuid=? and hd_duid=? AND hh_healthcare=1 AND cu_TrackCubicleCurtains=1 ", new String[] {
			Integer.toString(tempCuid),
			Integer.toString(tempDuid)
		});
		if(c.moveToFirst()) {
			invoice = c.getString(0);
			date = c.getString(1);
			cuid = tempCuid;
			duid = tempDuid;
			cih = new CurtainInvoiceHeader(invoice, date, cuid, duid, adb);
			// Views are looked up again by id and get the same instances, so the listeners
			// attached in startEventHandlers stay in place.
			initializeControls();
		}
		else {
			Helper.showAlert(this, "Zalrafen Mobile", "Unable to switch.");
			txtBedScan.requestFocus();
			txtBedScan.selectAll();
		}
		c.close();
	}
	
	/**
	 * Returns the trimmed name from the first header row for the customer, or "" when none exists;
	 * callers add the name to an alert only when it is not empty.
	 */
	private String getCustomerName(int cuid) {
		String cuName = "";
		Cursor c = adb.rawQuery("SELECT hh_name FROM rainvhhd WHERE hh_cuid=?", new String[] {Integer.toString(cuid)});
		if(c.moveToFirst())
			cuName = c.getString(0).trim();
		c.close();
		return cuName;
	}
	
	/**
	 * Works like getCustomerName but matches on the account id, returning "" when no header has
	 * it.
	 */
	private String getAccountName(int acid) {
		String accountName = "";
		Cursor rs = adb.rawQuery("SELECT hh_name FROM rainvhhd WHERE cu_acid=?", new String[] {Integer.toString(acid)});
		if(rs.moveToFirst())
			accountName = rs.getString(0).trim();
		rs.close();
		return accountName;
	}
	
	/**
	 * Loads a scanned piece by barcode or RFID, first from garmwh and then from garmis, and
	 * records which table matched because scanCurtain updates that same table. Both queries list
	 * their first thirteen columns in the same order, so the index reads below work for either
	 * table.
	 */
	private class GarmentCurtain {
		
		/**
		 * The table stays garmwh unless garmwh has no row. valid turns false only when neither
		 * table has the piece, and isCurtain is only checked for garmis rows.
		 */
		public GCTableName tableName = GCTableName.garmwh;
		public boolean isCurtain = false;
		public boolean valid = true;
		
		public String sku;
		public String sizeA;
		public String sizeB;
		public String procSt;
		public String statDt;
		public String prevSt;
		public String prevDt;
		public String barcode;
		public String rfid;
		public String empl;
		public int duid;
		public int acid;
		public int cuid;
		
		public GarmentCurtain(String barcode) {
			Cursor c = adb.rawQuery(""
					+ "SELECT "
						+ "wa_cuid AS Cuid, "
						+ "wa_skugrup AS SKU, "
						+ "wa_size_a AS SizeA, "
						+ "wa_size_b AS SizeB, "
						+ "wa_proc_st AS ProcSt, "
						+ "wa_stat_dt AS StatDt, "
						+ "wa_prev_st AS PrevSt, "
						+ "wa_prev_dt AS PrevDt, "
						+ "wa_garment AS Barcode, "
						+ "wa_rfid AS RFID, "
						+ "wa_empl AS Empl, "
						+ "wa_duid AS Duid, "
						+ "wa_acid AS Acid "
					+ "FROM garmwh "
					+ "WHERE LTRIM(RTRIM(wa_garment))=? OR LTRIM(RTRIM(wa_rfid))=?"
			, new String[] {
				barcode,
				barcode
			});
			
			// The first cursor is closed before the variable is reassigned to the garmis query.
			if(!c.moveToFirst()) { // look in garmis
				c.close();
				this.tableName = GCTableName.garmis;
				c = adb.rawQuery(""
						+ "SELECT "
							+ "is_cuid AS Cuid, "
							+ "is_skugrup AS SKU, "
							+ "is_size_a AS SizeA, "
							+ "is_size_b AS SizeB, "
							+ "is_proc_st AS ProcSt, "
							+ "is_stat_dt AS StatDt, "
							+ "is_prev_st AS PrevSt, "
							+ "is_prev_dt AS PrevDt, "
							+ "is_garment AS Barcode, "
							+ "is_rfid AS RFID, "
							+ "is_empl AS Empl, "
							+ "is_duid AS Duid, "
							+ "is_acid AS Acid, "
							+ "sg_Curtain "
						+ "FROM garmis "
						+ "WHERE LTRIM(RTRIM(is_garment))=? OR LTRIM(RTRIM(is_rfid))=?"
				, new String[] {
					barcode,
					barcode
				});
				if(!c.moveToFirst()) {
					c.close();
					this.valid = false;
					return;
				}
				else {
					// Read by name because sg_Curtain exists only in the garmis query, after the
					// thirteen shared columns; only the value 1 counts as a curtain.
					int curtainInt = c.getInt(c.getColumnIndex("sg_Curtain"));
					this.isCurtain = curtainInt == 1 ? true : false;
				}
			}
			
			// Indices 0 to 12 follow the alias order shared by both SELECTs.
			this.cuid = c.getInt(0);
			this.sku = c.getString(1);
			this.sizeA = c.getString(2);
			this.sizeB = c.getString(3);
			this.procSt = c.getString(4);
			this.statDt = c.getString(5);
			this.prevSt = c.getString(6);
			this.prevDt = c.getString(7);
			this.barcode = c.getString(8);
			this.rfid = c.getString(9);
			this.empl = c.getString(10);
			this.duid = c.getInt(11);
			this.acid = c.getInt(12);
			
			c.close();
		}
		
		/**
		 * Each rejection shows an alert, reselects the curtain text and returns false. Not-found
		 * and not-a-curtain pieces are counted as not-found scans, while ownership mismatches are
		 * not counted.
		 */
		public boolean validate() {
			if(!this.valid) {
				updateSession(false, false, true);
				Helper.showAlert(CurtainScanner.this, "Zalrafen Mobile", "Curtain not found.", true);
				txtCurtainScan.requestFocus();
				txtCurtainScan.selectAll();
				return false;
			}
			
			if(this.tableName == GCTableName.garmis && !this.isCurtain) {
				updateSession(false, false, true);
				Helper.showAlert(CurtainScanner.this, "Zalrafen Mobile", "The piece scanned is not flagged as a curtain.", true);
				txtCurtainScan.requestFocus();
				txtCurtainScan.selectAll();
				return false;
			}
			
			// Example: when the piece's account matches the header's account but its customer
			// differs, it is accepted only if account curtains are allowed; a non-zero account
			// that differs is always rejected.
			if(this.acid != 0) { // acid is filled
				if(this.acid == cih.cu_acid) { 
					// acid belongs to this account, make sure it belongs to cuid unless account curtains are allowed
					if(this.cuid != cih.cuid && !cih.cu_AccountCurtains) {
						String cuName = getCustomerName(this.cuid);
						Helper.showAlert(CurtainScanner.this, "Zalrafen Mobile", "This curtain belongs to another customer" + (!cuName.equals("") ? " (" + cuName + ")" : ""));
						txtCurtainScan.requestFocus();
						txtCurtainScan.selectAll();
						return false;
					}
					else {
						return true;
					}
				}
				else { // acid does not belong to this account
					String accountName = getAccountName(this.acid);
					Helper.showAlert(CurtainScanner.this, "Zalrafen Mobile", "This curtain belongs to another account" + (!accountName.equals("") ? " (" + accountName + ")" : ""));
					txtCurtainScan.requestFocus();
					txtCurtainScan.selectAll();
					return false;
				}
			}
			else { // no acid
				// With no account id, a non-zero customer id must equal the header's customer
				// exactly.
				if(this.cuid != 0) { // got cuid
					if(this.cuid != cih.cuid) {
						String cuName = getCustomerName(this.cuid);
						Helper.showAlert(CurtainScanner.this, "Zalrafen Mobile", "This curtain belongs to another customer" + (!cuName.equals("") ? " (" + cuName + ")" : ""));
						txtCurtainScan.requestFocus();
						txtCurtainScan.selectAll();
						return false;
					}
					else {
						return true;
					}
				}
				else { // no acid no cuid?
					// we will assume the accounts and customer match
					return true;
				}
			}
		}
	}
	
	/**
	 * Adds one piece to the invoice. A matching existing line has hd_adj_qty raised by one (2
	 * becomes 3) and the method returns; otherwise a new line is inserted with the next line
	 * number.
	 */
	private void updateInvoice(String wearer, String sku, String sizeA, String sizeB, Catalog c) {
		// The existing-line query compares hd_empl without trimming, so the wearer is padded the
		// same way scanCurtain pads it for the garment row.
		wearer = String.format("%6s", wearer);
		
		int line = 0;
		// A match needs the same invoice, date, wearer and SKU, trimmed sizes, a blank type and a
		// non-zero cart number.
		Cursor rs = adb.rawQuery("SELECT hd_line FROM rainvhdt WHERE hd_invoice=? AND hd_date=? AND hd_empl=? AND hd_sku=? AND TRIM(hd_size_a)=? AND TRIM(hd_size_b)=? AND TRIM(hd_type)='' AND hd_CartNo <> 0", new String[] {
			invoice,
			date,
			wearer,
			sku,
			sizeA.trim(),
			sizeB.trim()
		});
		if(rs.moveToFirst()) {
			adb.execSQL("UPDATE rainvhdt SET hd_adj_qty=hd_adj_qty+1 WHERE hd_invoice=? AND hd_date=? AND hd_line=?", new String[] {
				invoice,
				date,
				rs.getString(0)
			});
			rs.close();
			return;
		}
		rs.close();
		
		// didn't update, need to insert
		rs = adb.rawQuery("SELECT hd_line FROM rainvhdt WHERE hd_invoice=? AND hd_date=? ORDER BY hd_line desc", new String[] {invoice, date});
		if(rs.moveToFirst())
			line = rs.getInt(0) + 1;
		else
			line = 1;
		rs.close();
    	
		// The template is the best existing line for this SKU on the invoice, or defaults when
		// there is none; its fields fill the parts of the insert that this method does not
		// compute.
		UpdateLine l = new UpdateLine(sku, sizeA, sizeB, wearer);
		// A template cart of 0 is replaced by the invoice's highest cart number, or 1 when the
		// invoice has no lines; if that highest number is itself 0, the line keeps 0.
		if(l.hd_cartNo == 0) {
			rs = adb.rawQuery("SELECT hd_cartNo FROM rainvhdt WHERE hd_invoice=? AND hd_date=? ORDER BY hd_cartNo DESC", new String[] {invoice, date});
			if(rs.moveToFirst())
				l.hd_cartNo = rs.getInt(0);
			else
				l.hd_cartNo = 1;
			rs.close();
		}
		
		// Taxable needs the line and header flags, plus either the exclusion option off or a
		// non-garment item. GST needs the line and customer flags with the header not HST-taxable.
		boolean taxable = l.hd_taxable && cih.hh_taxable && (!so.cf_exclGRCTax || !l.sg_garment) ? true : false;
		boolean gsttxbl = l.hd_gsttxbl && cih.cu_gsttxbl && !cih.hh_hsttxbl ? true : false;
		
		// The GST branch takes priority over the taxable branch, and in each branch hd_ds selects
		// the DS or RS rate. For one customer setting, SKUs DSGARM and DSBOOT use the header's Co
		// rates instead, and the rate stays 0 when neither branch applies.
		ZalrafenDecimal rate = new ZalrafenDecimal(0);
		if(gsttxbl)
			rate = l.hd_ds ? cih.GSTDSRate : cih.GSTRSRate;
		else if(taxable) {
			rate = l.hd_ds ? cih.DSRate : cih.RSRate;
			if(so.cust == Enumerations.CustList.Doritex && Helper.InList(sku.trim(), "DSGARM", "DSBOOT"))
				rate = l.hd_ds ? cih.CoDSpct : cih.CoRSpct;
		}
		
		// prices come from the matching invoice line, otherwise from the catalog
		ZalrafenDecimal unitPrice;
		ZalrafenDecimal flatRate;
		int priceType;
		ZalrafenDecimal lrc;
		ZalrafenDecimal brc;
		// Pricing is copied from the template only when SKU and both sizes match exactly,
		// untrimmed. The default template has an empty SKU and so always falls through to the
		// catalog, where LRC and BRC fall back to the template's when the catalog value equals 0.
		if(l.hd_sku.equals(sku) && l.hd_size_a.equals(sizeA) && l.hd_size_b.equals(sizeB)) {
			unitPrice = l.hd_unit_pr;
			flatRate = l.ei_flat_rt;
			priceType = l.hd_pr_type;
			lrc = l.LRC;
			brc = l.BRC;
		}
		else {
			unitPrice = c.ci_unit_pr;
			flatRate = c.ci_flat_rt;
			priceType = c.ci_pr_type;
			lrc = c.ci_lrc.equals(0) ? l.LRC : c.ci_lrc;
			brc = c.ci_brc.equals(0) ? l.BRC : c.ci_brc;
		}
		
		// The column list and the values array below must stay in the same order and count. The
		// new line carries adj qty 1 with trn qty 0, so the piece is recorded as an adjustment,
		// and NewLine is set to 1.
		String sql = "INSERT INTO rainvhdt (hd_invoice, hd_date, hd_line, hd_empl, hd_firstn, hd_lastn, hd_sku, hd_desc, hd_size_a, hd_size_b, hd_trn_cd, hd_trn_qty, hd_unit_pr, hd_trn_amt, hd_imd_qty, hd_imd_amt, hd_adj_cd, hd_adj_qty, hd_adj_amt, hd_taxable, hd_type, hd_ras_qty, hd_special,hd_freq,hd_pr_type,hd_min_chg,hd_min_pct,hd_auto_ct,hd_locker,hd_imdaqty, hd_imdaamt,hd_gsttxbl,hd_st,hd_st_adj,hd_gst,hd_gst_adj,hd_reason,rdCount,hd_sc, hd_lost,hd_abused,ei_stop_dt,ei_exclse,ei_flat_rt,hd_adj_qtyorig,hd_adj_amtorig, hd_imdaqtyorig,hd_imdaamtorig,hd_st_adjorig,hd_gst_adjorig,hd_wtd_pcs,hd_last_day, hd_clean,ei_mon,ei_tue,ei_wed,ei_thu,ei_fri,ei_sat,ei_sun,ei_holdout,hd_taxrate, ei_makeup,hd_sbqty,hd_sbqty2,hd_shelfCnt,hd_Requested,hd_overIssue,hd_min_pcs, hd_inventory,itemChanged,hd_src_pct,hd_msg,hd_inv_adj,hd_invadjtc,hd_act_inv, LRC,BRC,NewLine,hd_duid,hd_def_qty,su_NoMobileAdj,su_AllowInvAdj, sg_garment, hd_ds,  hd_exchangeCart, hd_cartNo, IsDesignerProg, hd_BundleSetSKU, hd_bundlePieces)";
    	sql += " VALUES(?, ?, ?, ?, ?, ?, ";
		sql += " ?, ?, ?, ?, ?, ?, ?, ?, ";
		sql += " ?, ?, ?, ?, ?, ?, ?, ?, ";
		sql += " ?, ?, ?, ?, ?, ?, ?, ?, ";
		sql += " ?, ?, ?, ?, ?, ?, ?, ?, ?, ";
		sql += " ?, ?, ?, ?, ?, ?, ?, ";
		sql += " ?, ?, ?, ?, ?, ?, ";
		sql += " ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ";
		sql += " ?, ?, ?, ?, ?, ?, ?, ";
		sql += " ?, ?, ?, ?, ?, ?, ?, ";
		sql += " ?, ?, ?, ?, ?, ?, ?, ";
		sql += " ?,  ?,   ?,  ?,  ?, ?, ? )";
		adb.execSQL(sql, new String[] {
			invoice,
			date,
			Integer.toString(line), //line
			wearer, //empl
			cil.em_firstn, //firstn
			cil.em_lastn, //lastn
			sku,
			l.hd_desc, //desc
			sizeA,
			sizeB,
			l.hd_trn_cd, //trn_cd
			"0", //trn_qty
			unitPrice.toString(), //unit_pr
			"0", //trn_amt
			"0", //imd_qty
			"0", //imd_amt
			l.hd_trn_cd, //adj_cd
			"1", //adj_qty
			"0", //adj_amt
			taxable ? "1" : "0",
			" ", //type
			Integer.toString(l.hd_act_inv), //ras_qty
			Integer.toString(l.hd_special),
			l.hd_freq,
			Integer.toString(priceType),
			"0", //min_chg
			"0", //min_pct
			"0", //auto_ct
			cil.em_locker, //locker
			"0", //imdaqty
			"0", //imdaamt
			gsttxbl ? "1" : "0",
			"0", //st
			"0", //st_adj
			"0", //gst
			"0", //gst_adj
			"", //reason
			Integer.toString(cih.rdCount),
			"0", //sc
			"0", //lost
			"0", //abused
			l.ei_stop_dt, //stop_dt
			l.ei_exclse ? "1" : "0", //exclse
			flatRate.toString(), //flat_rt
			"0", //adj_qtyorig
			"0", //adj_amtorig
			"0", //imdaqtyorig
			"0", //imdaamtorig
			"0", //st_adjorig
			"0", //gst_adjorig
			"0", //wtd_pcs
			l.hd_last_day ? "1" : "0", //last_day
			"0", //clean
			l.ei_mon ? "1" : "0", //mon
			l.ei_tue ? "1" : "0", //tue
			l.ei_wed ? "1" : "0", //wed
			l.ei_thu ? "1" : "0", //thu
			l.ei_fri ? "1" : "0", //fri
			l.ei_sat ? "1" : "0", //sat
			l.ei_sun ? "1" : "0", //sun
			"1900-01-01", //holdout
			rate.toString(),//taxrate
			l.ei_makeup, //makeup
			l.hd_sbqty.toString(),
			l.hd_sbqty2.toString(),
			"0",
			Integer.toString(l.hd_Requested),
			"0", //overIssue
			Integer.toString(l.hd_min_pcs),
			Integer.toString(l.hd_inventory),
			"0", //itemChanged
			"0", //src_pct
			l.hd_msg,
			"0", //inv_adj
			"", //invadjtc
			Integer.toString(l.hd_act_inv),
			lrc.toString(), //LRC
			brc.toString(), //BRC
			"1", //newline
			Integer.toString(duid), //duid
			Integer.toString(l.hd_def_qty), //def_qty
			l.su_NoMobileAdj ? "1" : "0",
			l.su_AllowInvAdj ? "1" : "0",
			l.sg_garment ? "1" : "0",
			l.hd_ds ? "1" : "0",
			l.hd_exchangeCart ? "1" : "0",
			Integer.toString(l.hd_cartNo),
			"0",
			l.hd_BundleSetSKU, // BundleSetSKU
			Integer.toString(l.hd_BundlePieces),
		});
		// Reached only after an insert; it stores the newly assigned highest line number as
		// hh_lines.
		adb.execSQL("UPDATE rainvhhd SET hh_lines=? WHERE hh_invoice=? AND hh_date=?", new String[] {Integer.toString(line), invoice, date}); // update the invoice line count
	}
	
	private void markBed(RoomBedStatus status) {
		markBed(status, "");
	}
	
	/**
	 * Builds a SET clause and its values for the chosen status, then asks for confirmation before
	 * updating the riemploy row for this customer, delivery unit and trimmed wearer, which also
	 * flags the row changed=1. The values list must end with cuid, duid and wearer to match the
	 * WHERE placeholders.
	 */
	private void markBed(RoomBedStatus status, String code) {
		if(cil == null) {
			Helper.showAlert(this, "Zalrafen Mobile", "Please scan the room/bed first.");
			txtBedScan.requestFocus();
			txtBedScan.selectAll();
			return;
		}
		
		String update = "";
		String message = "";
		ArrayList<String> params = new ArrayList<String>();
		switch(status) {
			case COMPLETE:
				update = "em_LastCurtainChangeDt=?, em_LastCurtainChangeBy=?";
				message = "completely changed";
				params.add(Helper.getDate());
				// The changed-by marker depends on so.cust; every other value gets "MOBILE".
				params.add(so.cust == Enumerations.CustList.Morgan ? "MORGAN" : "MOBILE");
				break;
			case NOT_AVAILABLE:
				update = "em_NotAvailable=?, em_NotAvailableReason=?";
				message = "not available";
				params.add(Helper.getDate());
				params.add(code);
				break;
			case TEMP:
				update = "em_TempChange=?";
				message = "temporarily changed";
				params.add(Helper.getDate());
				break;
		}
		
		params.add(Integer.toString(cih.cuid));
		params.add(Integer.toString(cih.duid));
		params.add(cil.wearer);
		final String fupdate = update;
		final ArrayList<String> set = params;
		AlertDialog.Builder d = new AlertDialog.Builder(this);
		d.setMessage("Mark bed " + cil.wearer + " as " + message + "?");
		d.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				adb.execSQL("UPDATE riemploy SET " + fupdate + ", changed=1 WHERE em_cuid=? AND em_duid=? AND trim(em_empl)=?", set.toArray());
				// status is captured by the anonymous listener, which requires it to be
				// effectively final. Only a complete change refreshes the shown last-change date;
				// other statuses just confirm with an alert.
				if(status == RoomBedStatus.COMPLETE)
					CurtainScanner.this.em_LastCurtainChangeDt.setText(Helper.getReadableDate());
				else {
					Helper.showAlert(CurtainScanner.this, "Zalrafen Mobile", "Change accepted.");
				}
			}
		});
		d.setNegativeButton("No", null);
		d.show();
	}
	
	private void markRoom(RoomBedStatus status) {
		markRoom(status, "");
	}
	
	/**
	 * Same as markBed, except that the WHERE clause is widened according to cil.bedFormat. A
	 * bedFormat other than 0, 1 or 2 adds no filter, so every row for the customer and delivery
	 * unit is updated.
	 */
	private void markRoom(RoomBedStatus status, String code) {
		if(cil == null) {
			Helper.showAlert(this, "Zalrafen Mobile", "Please scan the room/bed first.");
			txtBedScan.requestFocus();
			txtBedScan.selectAll();
			return;
		}
		
		String update = "";
		String message = "";
		String addtlWhere = "";
		// Object list because the length bounds for formats 1 and 2 are bound as Integers next to
		// the strings.
		ArrayList<Object> params = new ArrayList<Object>();
		
		switch(status) {
			case COMPLETE:
				update = "em_LastCurtainChangeDt=?, em_LastCurtainChangeBy=?";
				message = "completely changed";
				params.add(Helper.getDate());
				params.add(so.cust == Enumerations.CustList.Morgan ? "MORGAN" : "MOBILE");
				break;
			case NOT_AVAILABLE:
				update = "em_NotAvailable=?, em_NotAvailableReason=?";
				message = "not available";
				params.add(Helper.getDate());
				params.add(code);
				break;
			case TEMP:
				update = "em_TempChange=?";
				message = "temporarily changed";
				params.add(Helper.getDate());
				break;
		}
		
		params.add(Integer.toString(cih.cuid));
		params.add(Integer.toString(cih.duid));
		switch(cil.bedFormat) {
			case 0: // use the employee
				params.add(cil.wearer);
				addtlWhere = " AND TRIM(em_empl)=?";
				break;
			case 2: // use the room followed by a dash
				// Example: room "101" binds 4, 4 and "101-", matching trimmed values such as
				// "101-A" but not "1010".
				params.add(cil.room.length() + 1);
				params.add(cil.room.length() + 1);
				params.add(cil.room + "-");
				addtlWhere = " AND LENGTH(TRIM(em_empl)) >= ? AND SUBSTR(TRIM(em_empl),1,?)=?";
				break;
			case 1: // use the room name
				// Example: wearer "101A" with room "101" binds 4, 3 and "101", matching any
				// four-character value that starts with "101", such as "101B".
				params.add(cil.wearer.length());
				params.add(cil.room.length());
				params.add(cil.room);
				addtlWhere = " AND LENGTH(TRIM(em_empl))=? AND SUBSTR(TRIM(em_empl),1,?)=?";
				break;
		}
		final String fupdate = update;
		final String waddtl = addtlWhere;
		final ArrayList<Object> set = params;
		
		AlertDialog.Builder d = new AlertDialog.Builder(this);
		d.setMessage("Mark room " + cil.room + " as " + message + "?");
		d.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				adb.execSQL("UPDATE riemploy SET " + fupdate + ", changed=1 WHERE em_cuid=? AND em_duid=? " + waddtl, set.toArray());
				if(status == RoomBedStatus.COMPLETE)
					CurtainScanner.this.em_LastCurtainChangeDt.setText(Helper.getReadableDate());
				else {
					Helper.showAlert(CurtainScanner.this, "Zalrafen Mobile", "Change accepted.");
				}
			}
		});
		d.setNegativeButton("No", null);
		d.show();
	}
	
	private void promptForReason(RoomBedStatus status, boolean isRoom) {
		final List<Reasons> reasons = new ArrayList<Reasons>();
		final RoomBedStatus fstatus = status;
		final boolean fisRoom = isRoom;
		
		// Codes are read in code order. When the table is empty the mark goes ahead with an empty
		// reason code, as the one-argument overloads pass "".
		Cursor rs = adb.rawQuery("SELECT na_code, na_desc FROM NotAvailableReasons ORDER BY na_code");
		if(rs.moveToFirst()) {
			do {
				Reasons r = new Reasons();
				r.code = rs.getString(0);
				r.description = rs.getString(1);
				reasons.add(r);
			} while(rs.moveToNext());
		}
		rs.close();
		
		if(reasons.isEmpty()) { // no reason list to show, mark without a reason
			if(isRoom)
				markRoom(fstatus);
			else
				markBed(fstatus);
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Select a Reason Code");
			
			String[] items = new String[reasons.size()];
			for (int j = 0; j < reasons.size(); j++)
				items[j] = reasons.get(j).code.trim() + " - " + reasons.get(j).description.trim();
			
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The chosen code goes to markBed or markRoom, which still asks its own yes/no
					// confirmation before writing.
					Reasons r = reasons.get(which);
					if(fisRoom)
						markRoom(fstatus, r.code);
					else
						markBed(fstatus, r.code);
					
					if(CurtainScanner.this.dialog != null)
						CurtainScanner.this.dialog.dismiss();
				}
			});
			
			dialog = builder.create();
			dialog.show();
		}
		rs.close();
	}
	
	/**
	 * The three flags mean delivered, moved and not-found. Each one set raises its session, day
	 * and total counters, then the day counts are saved to the current wearer's riemploy row; this
	 * needs scans and cil to be non-null.
	 */
	private void updateSession(boolean b, boolean c, boolean d) {
		if(b) {
			scans.sesDel++;
			scans.dayDel++;
			scans.totDel++;
		}
		if(c) {
			scans.sesMov++;
			scans.dayMov++;
			scans.totMov++;
		}
		if(d) {
			scans.sesNof++;
			scans.dayNof++;
			scans.totNof++;
		}
		
		// With all three flags false nothing is written, and only the labels are refreshed.
		if(b || c || d) {
			adb.execSQL("UPDATE riemploy SET DeliveredCount=?, MovedCount=?, NOFCount=? WHERE em_cuid=? AND em_duid=? AND LTRIM(RTRIM(em_empl))=?", new String[] {
				Integer.toString(scans.dayDel),
				Integer.toString(scans.dayMov),
				Integer.toString(scans.dayNof),
				Integer.toString(cuid),
				Integer.toString(duid),
				cil.wearer
			});
		}
		
		refreshScans();
	}
	
	/**
	 * Copies all nine counters to their labels; it does not query the database.
	 */
	private void refreshScans() {
		lblSesDel.setText(Integer.toString(scans.sesDel));
		lblSesMove.setText(Integer.toString(scans.sesMov));
		lblSesNOF.setText(Integer.toString(scans.sesNof));
		lblDayDel.setText(Integer.toString(scans.dayDel));
		lblDayMove.setText(Integer.toString(scans.dayMov));
		lblDayNOF.setText(Integer.toString(scans.dayNof));
		lblTotDel.setText(Integer.toString(scans.totDel));
		lblTotMove.setText(Integer.toString(scans.totMov));
		lblTotNOF.setText(Integer.toString(scans.totNof));
	}
	
	/**
	 * Zeroes the session and day labels and shows the stored totals straight from the SUM query.
	 * It does not touch the scans object, which is replaced on the next qualifying bed scan.
	 */
	private void clearScans() {
		lblSesDel.setText("0");
		lblSesMove.setText("0");
		lblSesNOF.setText("0");
		lblDayDel.setText("0");
		lblDayMove.setText("0");
		lblDayNOF.setText("0");
		Cursor c = adb.rawQuery("SELECT SUM(DeliveredCount) AS TotalDeliveredCount, SUM(MovedCount) AS TotalMovedCount, SUM(NOFCount) AS TotalNOFCount FROM riemploy");
		if(c.moveToFirst()) {
			lblTotDel.setText(c.getString(0));
			lblTotMove.setText(c.getString(1));
			lblTotNOF.setText(c.getString(2));
		}
		else {
			lblTotDel.setText("0");
			lblTotMove.setText("0");
			lblTotNOF.setText("0");
		}
		c.close();
	}
	
	/**
	 * Three scopes times three outcomes: session counts reset on a bed change, day counts seeded
	 * from the line, and totals seeded from the sum over riemploy.
	 */
	private class Scans {
		public int sesDel;
		public int sesMov;
		public int sesNof;
		public int dayDel;
		public int dayMov;
		public int dayNof;
		public int totDel;
		public int totMov;
		public int totNof;
	}
	
	/**
	 * The constants are named after the two garment tables and choose the table and the wa_ or is_
	 * column prefix in scanCurtain.
	 */
	public static enum GCTableName {
		garmwh,
		garmis
	}
	
	public static enum RoomBedStatus {
		COMPLETE,
		NOT_AVAILABLE,
		TEMP
	}

	/**
	 * Picks the customer's catalog row for the SKU, preferring an exact trimmed size_a and then
	 * size_b match. Example for sizes M and 30: (M,30) comes first, then (M,32) before (L,30).
	 * When valid is false the decimal fields stay null.
	 */
	private class Catalog {
		public boolean valid;
		
		public int ci_cuid;
		public int ci_pr_type;
		public String ci_sku;
		public String ci_size_a;
		public String ci_size_b;
		public ZalrafenDecimal ci_unit_pr;
		public ZalrafenDecimal ci_flat_rt;
		public ZalrafenDecimal ci_min_chg;
		public ZalrafenDecimal ci_min_pct;
		public ZalrafenDecimal ci_lrc;
		public ZalrafenDecimal ci_brc;
		
		public Catalog(int cuid, String sku, String sizeA, String sizeB) {
			Cursor c = adb.rawQuery("SELECT ci_cuid, ci_pr_type, ci_sku, ci_size_a, ci_size_b, ci_unit_pr, ci_flat_rt, ci_min_chg, ci_min_pct, ci_lrc, ci_brc FROM ricustitm WHERE ci_cuid=? AND ci_sku=? ORDER BY "
				+ "(CASE WHEN LTRIM(RTRIM(ci_size_a))=? THEN 0 ELSE 1 END), "
				+ "(CASE WHEN LTRIM(RTRIM(ci_size_b))=? THEN 0 ELSE 1 END), "
				+ "ci_size_a, ci_size_b", 
				new String[] {
					Integer.toString(cuid),
					sku,
					sizeA.trim(),
					sizeB.trim()
			});
			
			this.valid = c.moveToFirst();
			if(this.valid) {
				this.ci_cuid = c.getInt(0);
				this.ci_pr_type = c.getInt(1);
				this.ci_sku = c.getString(2);
				this.ci_size_a = c.getString(3);
				this.ci_size_b = c.getString(4);
				this.ci_unit_pr = new ZalrafenDecimal(c.getString(5));
				this.ci_flat_rt = new ZalrafenDecimal(c.getString(6));
				this.ci_min_chg = new ZalrafenDecimal(c.getString(7));
				this.ci_min_pct = new ZalrafenDecimal(c.getString(8));
				this.ci_lrc = new ZalrafenDecimal(c.getString(9));
				this.ci_brc = new ZalrafenDecimal(c.getString(10));
			}
			c.close();
		}
	}
	
	/**
	 * Picks the template invoice line for the SKU with a blank type, sorted by size_a match,
	 * size_b match, wearer match, then lowest non-zero cart (cart 0 sorts as 99999). With no line
	 * at all, defaults are used.
	 */
	private class UpdateLine {
		public String hd_sku;
		public String hd_desc;
		public String hd_size_a;
		public String hd_size_b;
		public String hd_trn_cd;
		public ZalrafenDecimal hd_unit_pr;
		public boolean hd_taxable;
		public boolean hd_gsttxbl;		
		public int hd_special;
		public String hd_freq;
		public int hd_pr_type;
		public boolean ei_exclse;
		public String ei_stop_dt;
		public ZalrafenDecimal ei_flat_rt;
		public boolean hd_last_day;
		public boolean ei_mon;
		public boolean ei_tue;
		public boolean ei_wed;
		public boolean ei_thu;
		public boolean ei_fri;
		public boolean ei_sat;
		public boolean ei_sun;
		public String ei_makeup;
		public ZalrafenDecimal hd_sbqty;
		public ZalrafenDecimal hd_sbqty2;
		public int hd_Requested;
		public int hd_min_pcs;
		public String hd_msg;
		public int hd_act_inv;
		public int hd_def_qty;
		public boolean su_NoMobileAdj;
		public boolean su_AllowInvAdj;
		public boolean hd_exchangeCart;
		public boolean sg_garment;
		public int hd_cartNo;
		public boolean hd_ds;
		public ZalrafenDecimal LRC;
		public ZalrafenDecimal BRC;
		public int hd_inventory;
		public String hd_BundleSetSKU;
		public int hd_BundlePieces;
		
		public UpdateLine(String sku, String sizeA, String sizeB, String em_empl) {
			Cursor c = adb.rawQuery("SELECT hd_sku, hd_desc, hd_size_a, hd_size_b, hd_trn_cd, hd_unit_pr, hd_taxable, hd_special, hd_freq, hd_pr_type, hd_gsttxbl, ei_stop_dt, ei_exclse, ei_flat_rt, hd_last_day, ei_mon, ei_tue, ei_wed, ei_thu, ei_fri, ei_sat, ei_sun, ei_makeup, hd_sbqty, hd_sbqty2, hd_Requested, hd_min_pcs, hd_msg, hd_act_inv, hd_def_qty, su_NoMobileAdj, su_AllowInvAdj, hd_cartNo, hd_exchangeCart, sg_garment, hd_ds, LRC, BRC, hd_inventory, hd_BundleSetSKU, hd_BundlePieces FROM rainvhdt WHERE hd_invoice=? AND hd_date=? AND hd_sku=? AND hd_type='' ORDER BY "
					+ "(CASE WHEN LTRIM(RTRIM(hd_size_a))=? THEN 0 ELSE 1 END), "
					+ "(CASE WHEN LTRIM(RTRIM(hd_size_b))=? THEN 0 ELSE 1 END), "
					+ "(CASE WHEN LTRIM(RTRIM(hd_empl))=? THEN 0 ELSE 1 END), "
					+ "(CASE WHEN hd_cart <> 0 THEN hd_cart ELSE 99999 END), "
					+ "hd_empl, hd_size_a, hd_size_b", 
				new String[] {
					invoice,
					date,
					sku,
					sizeA.trim(),
					sizeB.trim(),
					em_empl.trim()
				}
			);
			
			// In the defaults the transaction code is RS, frequency and message come from the
			// header, sg_garment is true (which affects tax), and cart 0 makes updateInvoice look
			// up a cart number.
			if(!c.moveToFirst()) { // can't find any lines, so use default line info
				this.hd_sku = "";
				this.hd_desc = "";
				this.hd_size_a = "";
				this.hd_size_b = "";
				this.hd_trn_cd = "RS";
				this.hd_unit_pr = new ZalrafenDecimal(0);
				this.hd_taxable = false;
				this.hd_gsttxbl = false;
				this.hd_special = 0;
				this.hd_freq = cih.hh_freq;
				this.hd_pr_type = 0;
				this.ei_exclse = false;
				this.ei_stop_dt = "1900-01-01";
				this.ei_flat_rt = new ZalrafenDecimal(0);
				this.hd_last_day = false;
				this.ei_mon = false;
				this.ei_tue = false;
				this.ei_wed = false;
				this.ei_thu = false;
				this.ei_fri = false;
				this.ei_sat = false;
				this.ei_sun = false;
				this.ei_makeup = "";
				this.hd_sbqty = new ZalrafenDecimal(0);
				this.hd_sbqty2 = new ZalrafenDecimal(0);
				this.hd_Requested = 0;
				this.hd_min_pcs = 0;
				this.hd_msg = cih.hd_msg;
				this.hd_act_inv = 0;
				this.hd_def_qty = 0;
				this.su_NoMobileAdj = false;
				this.su_AllowInvAdj = false;
				this.hd_cartNo = 0;
				this.hd_exchangeCart = false;
				this.sg_garment = true;
				this.hd_ds = false;
				this.LRC = new ZalrafenDecimal(0);
				this.BRC = new ZalrafenDecimal(0);
				this.hd_inventory = 0;
				this.hd_BundleSetSKU = "";
				this.hd_BundlePieces = 0;
			}
			else {
				this.hd_sku = c.getString(0);
				this.hd_desc = c.getString(1);
				this.hd_size_a = c.getString(2);
				this.hd_size_b = c.getString(3);
				this.hd_trn_cd = c.getString(4);
				this.hd_unit_pr = new ZalrafenDecimal(c.getString(5));
				this.hd_taxable = c.getInt(6) == 1 ? true : false;
				this.hd_special = c.getInt(7);
				this.hd_freq = c.getString(8);
				this.hd_pr_type = c.getInt(9);
				this.hd_gsttxbl = c.getInt(10) == 1 ? true : false;
				this.ei_stop_dt = c.getString(11);
				this.ei_exclse = c.getInt(12) == 1 ? true : false;
				this.ei_flat_rt = new ZalrafenDecimal(c.getString(13));
				this.hd_last_day = c.getInt(14) == 1 ? true : false;
				this.ei_mon = c.getInt(15) == 1 ? true : false;
				this.ei_tue = c.getInt(16) == 1 ? true : false;
				this.ei_wed = c.getInt(17) == 1 ? true : false;
				this.ei_thu = c.getInt(18) == 1 ? true : false;
				this.ei_fri = c.getInt(19) == 1 ? true : false;
				this.ei_sat = c.getInt(20) == 1 ? true : false;
				this.ei_sun = c.getInt(21) == 1 ? true : false;
				this.ei_makeup = c.getString(22);
				this.hd_sbqty = new ZalrafenDecimal(c.getString(23));
				this.hd_sbqty2 = new ZalrafenDecimal(c.getString(24));
				this.hd_Requested = c.getInt(25);
				this.hd_min_pcs = c.getInt(26);
				this.hd_msg = c.getString(27);
				this.hd_act_inv = c.getInt(28);
				this.hd_def_qty = c.getInt(29);
				this.su_NoMobileAdj = c.getInt(30) == 1;
				this.su_AllowInvAdj = c.getInt(31) == 1;
				this.hd_cartNo = c.getInt(32);
				this.hd_exchangeCart = c.getInt(33) == 1;
				this.sg_garment = c.getInt(34) == 1;
				this.hd_ds = c.getInt(35) == 1;
				this.LRC = new ZalrafenDecimal(c.getString(36));
				this.BRC = new ZalrafenDecimal(c.getString(37));
				this.hd_inventory = c.getInt(38);
				this.hd_BundleSetSKU = c.getString(39);
				this.hd_BundlePieces = c.getInt(40);
			}
			c.close();
		}
	}
	
	/**
	 * Rejects any edit that leaves a character outside letters, digits and hyphen by putting back
	 * the text saved before the edit. Example: typing "#" after "AB" restores "AB" and puts the
	 * cursor one place before the selection start, capped at the text length.
	 */
	public class CurtainTextWatcher implements TextWatcher {
		
		/**
		 * The * allows the empty string, so clearing a field is always accepted.
		 */
		private final Pattern sPattern = Pattern.compile("^[a-zA-Z0-9\\-]*$");
		ZalrafenEditText view;
		String text;
		int cursorStart;
		
		public CurtainTextWatcher(ZalrafenEditText v) {
			this.view = v;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			this.text = s.toString();
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
			if(!this.isValid(s)) {
				this.cursorStart = this.view.getSelectionStart() - 1;
				// setText fires the watcher again; the restored text passes the check, so that
				// nested call only clears text.
				this.view.setText(this.text);
				if(this.cursorStart > this.view.getText().length())
					cursorStart = this.view.getText().length();
				this.view.setSelection(this.cursorStart);
			}
			this.text = null;
		}
		
		private boolean isValid(CharSequence input) {
			return sPattern.matcher(input).matches();
		}

	}
	
	/**
	 * One code/description pair read from NotAvailableReasons.
	 */
	private class Reasons {
		public String code;
		public String description;
	}
	
	/**
	 * Fixed-list adapter that shows a reason's code and description. Observer registration does
	 * nothing, so the list must not change while it is shown.
	 */
	private class ReasonListAdapter implements ListAdapter {

		private LayoutInflater inflater;
		private Context context;
		
		List<Reasons> reasons;
		
		public ReasonListAdapter(Context c, List<Reasons> r) {
			this.context = c;
			this.reasons = r;
			this.inflater = LayoutInflater.from(c);
		}
		
		@Override
		public int getCount() {
			return this.reasons.size();
		}

		@Override
		public Object getItem(int position) {
			return this.reasons.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}	

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isEmpty() {
			return this.reasons.isEmpty();
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			Reasons r = (Reasons) getItem(position);
			if(v == null) {
				v = this.inflater.inflate(R.layout.curtain_reasons_items, null);
			}
			
			TextView tvCode = (TextView) v.findViewById(R.id.lblCode);
			if(tvCode != null) {
				tvCode.setText(r.code);
			}
			
			TextView tvDesc = (TextView) v.findViewById(R.id.lblDesc);
			if(tvDesc != null) {
				tvDesc.setText(r.description);
			}
			
			return v;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}
	}
	
	/**
	 * Rows for the wrong-customer dialog. Like the reason adapter, it ignores observers, so
	 * cil.customers must not change while the dialog is open.
	 */
	private class CustomerListAdapter implements ListAdapter {

		private LayoutInflater inflater;
		private Context context;
		
		List<CurtainInvoiceLine.Customer> customers;
		
		public CustomerListAdapter(Context c, List<CurtainInvoiceLine.Customer> list) {
			this.context = c;
			this.customers = list;
			this.inflater = LayoutInflater.from(c);
		}
		
		@Override
		public int getCount() {
			return this.customers.size();
		}

		@Override
		public Object getItem(int position) {
			return this.customers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}	

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isEmpty() {
			return this.customers.isEmpty();
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			CurtainInvoiceLine.Customer c = (CurtainInvoiceLine.Customer) getItem(position);
			if(v == null)
				v = this.inflater.inflate(R.layout.curtain_customer_list_item, null);
			
			TextView tvCustomerName = (TextView) v.findViewById(R.id.lblCustomerName);
			if(tvCustomerName != null)
				tvCustomerName.setText(c.custName);
			
			TextView tvAccount = (TextView) v.findViewById(R.id.lblAccount);
			if(tvAccount != null)
				tvAccount.setText(Integer.toString(c.account) + "-" + Integer.toString(c.branch) + "-" + c.dept);
			
			TextView tvDUName = (TextView) v.findViewById(R.id.lblDelUnit);
			if(tvDUName != null)
				tvDUName.setText(c.duName);
			
			return v;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}
	}
	
	@Override
	protected void bindData() {
		
	}
	
	/**
	 * Shows the dialog at once, then makes it non-cancelable and swaps in the custom layout after
	 * showing. Callers must dismiss it, since the back key cannot.
	 */
	public static ProgressDialog createProgressDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException  e) {
            // WindowManager$BadTokenException will be caught and the app would
            // not display the 'Force Close' message
        }
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.progressdialog);
        return dialog;
    }
}
