/*
 * Looks up a garment, entered by hand or read by a Bluetooth RFID reader, in the local garmis
 * table. It shows the garment's account and department, name, employee, SKU, description and
 * status with date. initializeControls loads the plant's RFID settings from amPlant before any
 * lookup, because garmentScanned passes those settings to Helper.validGarment. Reader scans reach
 * the same garmentScanned path through a Handler callback that InitScanningWorker installs. The
 * fields set by the last successful lookup (status, empl, cuid) decide whether the GIS menu item
 * is enabled and what it receives.
 */
package com.zalrafen.forms.inquiry;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrafen.R;
import com.zalrafen.classes.ZalrafenMenuItem;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.forms.count.ZalrafenRFIDScanner;
import com.zalrafen.forms.count.ScannerTSL;
import com.zalrafen.global.AnimatedFrameLayout;
import com.zalrafen.global.BluetoothDeviceList;
import com.zalrafen.operations.Helper;
import com.zalrafen.operations.PermissionUtil.CallbackFunction;
import com.zalrafen.parents.ZalrafenForm;
import com.zalrafen.parents.ZalrafenMenu;

import java.util.ArrayList;

public class Inquiry extends ZalrafenForm implements View.OnKeyListener, View.OnClickListener {
	
	private TextView txtAcctDept;
	private TextView txtName;
	private TextView txtWearer;
	private TextView txtSKU;
	private TextView txtDesc;
	private TextView txtType;
	private EditText txtGID;	
	/**
	 * The current garmis result set that getitem reads from. garmentScanned closes it and sets it
	 * to null in its finally block.
	 */
	private Cursor cursor;
	/**
	 * The instatus result set, only opened when so.rt_count is set.
	 */
	private Cursor cursor2;
	private String GarmID;
	/**
	 * 1 after a successful lookup and 0 otherwise. It enables the GIS menu item.
	 */
	private int status;
	/**
	 * account, dept, empl and cuid hold the last garment found, or empty strings. empl and cuid
	 * are passed to GIS.
	 */
	private String account;
	private String dept;
	private String empl;
	private String cuid; 
	private SystemOptions so;
	private AnimatedFrameLayout svaConnecting;
	private TextView tvConnecting;
	
	// Scanning
	private final int connectScanner = 4;
	private ZalrafenRFIDScanner mDevice = null;
	/**
	 * Plant RFID settings loaded by setInmaster, passed unchanged to Helper.validGarment.
	 */
	private boolean ma_rfByLength;
	private String ma_rf_pre;
	private int ma_rf_len;
	private int ma_len_lbl;
	private double ma_len2;
	private boolean ma_UHF;
	private boolean ma_UHF24;

	@Override
	protected void setScreen() {
		setContentView(R.layout.inquirymain);
	}

	@Override
	protected void initializeControls() {
		txtAcctDept = (TextView) findViewById(R.id.lblCustomer1);
		txtName = (TextView) findViewById(R.id.lblCustomer2);
		txtWearer = (TextView) findViewById(R.id.lblDetail1);
		txtSKU = (TextView) findViewById(R.id.lblDetail2);
		txtDesc = (TextView) findViewById(R.id.lblDetail3);
		txtType = (TextView) findViewById(R.id.lblStatus1);
		txtGID = (EditText) findViewById(R.id.txtGID);
		txtGID.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		txtGID.setText("");
		GarmID = "";
		tvConnecting = (TextView) findViewById(R.id.tvConnecting);
		svaConnecting = (AnimatedFrameLayout) findViewById(R.id.svaConnecting);
		if (svaConnecting != null) {
			// An alpha of 175 out of 255 leaves the connecting overlay partly see-through.
			svaConnecting.getBackground().setAlpha(175);
			svaConnecting.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_down_in_long));
			svaConnecting.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_out_long));
		}

		txtAcctDept.setText("");
		txtName.setText("");
		txtWearer.setText("");
		txtSKU.setText("");
		txtDesc.setText("");
		txtType.setText("");
		status = 0;
		account = "";
		dept = "";
		empl = "";
		cuid = "";
		
		// Must run here so the ma_* settings are ready before the first garmentScanned call.
		setInmaster();
	}

	@Override
	protected void startEventHandlers() {
		txtGID.setOnKeyListener(this);	
		txtGID.setOnClickListener(this);
	}
	
	@Override
	protected void bindData() {
		// Later code reads so, including the menu, the lookup padding widths and the
		// status-description branch.
		so = adb.getSystemOptions();		

		// onActivityResult sets fromActivityResult when it has just started a connection itself,
		// so this skips the saved-device auto-connect once. The flag is cleared below either way.
		if (!fromActivityResult) {
			SharedPreferences settings = getSharedPreferences("InquiryRFIDReaderSettings", Context.MODE_PRIVATE);
			boolean autoConnect = settings.getBoolean("AutoConnect", false);
			final String address = settings.getString("DeviceAddress", "");
			// Needs both a saved AutoConnect flag and a non-empty saved address.
			if (autoConnect && !address.equals("")) {
				checkForBluetoothAccess(new CallbackFunction() {
					@Override
					public void call() {
						connectToBluetoothDevice(address);
					}
				});
			}
		}
		fromActivityResult = false;
	}

	/**
	 * Does nothing when the device has no Bluetooth adapter.
	 */
	private void connectToBluetoothDevice(String address) {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter != null) {
			BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);
			initScanning(bluetoothDevice);
		}
	}

	@Override
	protected void onPrepareZalrafenMenu(ZalrafenMenu menu) {
		super.onPrepareZalrafenMenu(menu);

		// The menu is rebuilt from scratch on each prepare.
		menu.clearItems();
		menu.addItem("Clear", 0);

		ZalrafenMenuItem gis = menu.addItem("GIS", 1);
		// Disabled until a lookup succeeds, since GIS needs the found garment's empl and cuid.
		gis.enabled = status != 0;

		menu.addItem("Connect to Reader");

		// Offered only when the chipped-linen system option is on.
		if (so.rt_ChippedLinen) {
			menu.addItem("Bundle Inquiry", 0);
		}

		InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(txtGID.getWindowToken(), 0);
	}

	@Override
	protected void onMenuItemSelected(ZalrafenMenuItem menuItem) {
		super.onMenuItemSelected(menuItem);

		// Menu actions are matched on the trimmed, lowercased label, so these strings must stay in
		// step with the labels added in onPrepareZalrafenMenu.
		String menuText = menuItem.Text.trim().toLowerCase();

		InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(txtGID.getWindowToken(), 0);

		// Resets the same display and state as a failed lookup, then returns focus to the ID
		// field.
		if (menuText.equals("clear")) {
			if (txtAcctDept != null) txtAcctDept.setText("");
			if (txtName != null) txtName.setText("");
			if (txtWearer != null) txtWearer.setText("");
			if (txtSKU != null) txtSKU.setText("");
			if (txtDesc != null) txtDesc.setText("");
			if (txtType != null) txtType.setText("");
			status = 0;
			empl = "";
			account = "";
			dept = "";
			cuid = "";
			if (txtGID != null) {
				txtGID.setText("");
				txtGID.requestFocus();
			}

		} else if (menuText.equals("gis")) {
			// empl and cuid are empty strings if no garment has been found since the last clear.
			Intent intent = new Intent(this, GIS.class);
			intent.putExtra("empl", empl);
			intent.putExtra("cuid", cuid);
			startActivity(intent);

		} else if (menuText.equals("connect to reader")) {
			checkForBluetoothAccess(new CallbackFunction() {
				@Override
				public void call() {
					openConnectBluetoothDevice();
				}
			});
		} else if (menuText.equals("bundle inquiry")) {
			startActivity(new Intent(this, BundleInquiry.class));
		}
	}

	/**
	 * Opens the device picker with the "always use" box preset to the saved AutoConnect value. The
	 * choice comes back to onActivityResult under connectScanner.
	 */
	private void openConnectBluetoothDevice() {
		SharedPreferences settings = getSharedPreferences("InquiryRFIDReaderSettings", Context.MODE_PRIVATE);
		boolean autoConnect = settings.getBoolean("AutoConnect", false);
		Intent intent = new Intent(this, BluetoothDeviceList.class);
		intent.putExtra("ShowAlwaysUse", true);
		intent.putExtra("AlwaysUse", autoConnect);
		intent.putExtra("AlwaysUseText", "Connect to reader automatically");
		startActivityForResult(intent, connectScanner);
	}

	public boolean onKey(View v, int keyCode, KeyEvent event) {
		switch (v.getId()) {
			case R.id.txtGID:
				// Only Enter starts a lookup. Other keys return false so the field handles them
				// normally.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					GarmID = txtGID.getText().toString().trim();

					InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

					// Passing false makes a typed lookup clear and refocus the field afterwards.
					garmentScanned(GarmID, false);
					return true;
				}
				break;
		}
		return false;
	}
	
	// Returns 1 if the garment was found, 0 if not found, -1 on empty input or error
	public int garmentScanned(String garmentID, boolean restoreGarmentFocus) {
		String s;
		Bundle results = null;
		String procStatus;
		int gtype;
		String garm;

		// An empty ID returns -1 before any query runs.
		if (garmentID.equals("")) return -1;

		s = Helper.aq(garmentID);

		cursor = null;
		cursor2 = null;

		try {
			
			// GarmentType is 0 for a garment number, 1 for an RFID, and any other value, including
			// the -1 default, when unknown. Each branch below searches the likely column first and
			// the other column only when nothing matches. Garment numbers are left-padded to 16
			// characters; RFIDs to 24 when so.onARA2T is set, otherwise 16.
			results = Helper.validGarment(s, ma_rf_pre, ma_rfByLength, ma_rf_len, ma_len_lbl, ma_len2, ma_UHF, ma_UHF24);
			gtype = results.getInt("GarmentType", -1);
			
			if (gtype == 0) {
				// We know it's a garment, query against is_garment
				garm = Helper.padLeft(s, 16);
				cursor = adb.rawQuery("SELECT * FROM garmis WHERE is_garment='" + garm + "'");
				if (cursor.getCount() == 0) {
					// Not found, query against is_rfid
					cursor.close();
					garm = Helper.padLeft(s, so.onARA2T ? 24 : 16);
					cursor = adb.rawQuery(
							"SELECT * FROM garmis WHERE is_rfid='" + garm + "'");
				}
			} else if (gtype == 1) {
				// We know it's an RFID, query against is_rfid
				garm = Helper.padLeft(s, so.onARA2T ? 24 : 16);
				cursor = adb.rawQuery(
						"SELECT * FROM garmis WHERE is_rfid='" + garm + "'");
				if (cursor.getCount() == 0) {
					// Not found, query against is_garment
					cursor.close();
					garm = Helper.padLeft(s, 16);
					cursor = adb.rawQuery(
							"SELECT * FROM garmis WHERE is_garment='" + garm + "'");
				}				
			} else {
				// Garment type couldn't be determined, search is_garment first, then is_rfid
				garm = Helper.padLeft(s, 16);
				cursor = adb.rawQuery(
						"SELECT * FROM garmis WHERE is_garment='" + garm + "'");
				if (cursor.getCount() == 0) {
					// Not found, query against is_rfid
					cursor.close();
					garm = Helper.padLeft(s, so.onARA2T ? 24 : 16);
					cursor = adb.rawQuery(
							"SELECT * FROM garmis WHERE is_rfid='" + garm + "'");
				}				
			}
	
			// Only the first matching row is displayed.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
	
				if (txtAcctDept != null) txtAcctDept.setText(getitem("is_account") + "-" + getitem("is_dept"));
				empl = getitem("is_empl");
				account = getitem("is_account");
				dept = getitem("is_dept");
				cuid = getitem("is_cuid");
				if (txtName != null) txtName.setText(getitem("is_name"));
				if (txtWearer != null) txtWearer.setText("Empl " + getitem("is_empl"));
				if (txtSKU != null) txtSKU.setText("SKU " + getitem("is_skugrup") + "  " + getitem("is_size_a") + " " + getitem("is_size_b"));
				if (txtDesc != null) txtDesc.setText(getitem("is_desc"));
	
				// Garment status description
				String statusDesc = "";
				// When rt_count is off, cursor2 stays null; the && below short-circuits, so it is
				// never read.
				if (so.rt_count) {
					cursor2 = adb.rawQuery("SELECT st_desc FROM instatus WHERE TRIM(st_code)='" + getitem("is_proc_st") + "'");
				}

				if ((so.rt_count) && (cursor2.getCount() > 0)) {
					// Use the description from the instatus table
					cursor2.moveToFirst();
					statusDesc = cursor2.getString(0).trim();
				} else {
					// Fall back to hard-coded descriptions
					procStatus = getitem("is_proc_st");
					// Used when rt_count is off or instatus has no matching code. For example, "M"
					// gives MENDING, and any unlisted code gives UNKNOWN.
					statusDesc = procStatus.equals("I") ? "IN SOILED" :
						procStatus.equals("M") ? "MENDING" :
						procStatus.equals("R") ? "REWASH" :
						procStatus.equals("C") ? "CANCELLED" :
						procStatus.equals("O") ? "OUT CLEAN" :
						procStatus.equals("E") ? "INSPECT" :
						procStatus.equals("A") ? "REPLACEMENT" :
						"UNKNOWN";					
				}
	
				if (txtType != null) txtType.setText(statusDesc + " - " + Helper.sqlDateToReadableDate(getitem("is_stat_dt")));
	
				status = 1;
				// Reader scans pass true so the field is left alone; the scan callback then writes
				// the matched ID into it.
				if (txtGID != null && !restoreGarmentFocus) {
					txtGID.setText("");
					txtGID.requestFocus();
				}
				return 1;

			} else {
				// A not-found ID shows an alert and wipes all garment state, so status 0 disables
				// GIS again.
				Helper.showAlert(this, "Zalrafen Mobile", "Invalid Garment ID");

				if (txtAcctDept != null) txtAcctDept.setText("");
				if (txtName != null) txtName.setText("");
				if (txtWearer != null) txtWearer.setText("");
				if (txtSKU != null) txtSKU.setText("");
				if (txtDesc != null) txtDesc.setText("");
				if (txtType != null) txtType.setText("");
				status = 0;
				empl = "";
				account = "";
				dept = "";
				cuid = "";
				if (txtGID != null && !restoreGarmentFocus) {
					txtGID.setText("");
					txtGID.requestFocus();
				}
			}
			
		} catch (Exception e) {
			// Any failure returns -1, which can leave the labels partly updated.
			return -1;
		} finally {
			// Runs on every return path, so getitem must not be called after garmentScanned
			// returns.
			if (cursor != null) cursor.close();
			cursor = null;
			if (cursor2 != null) cursor2.close();
			cursor2 = null;
		}
		
		// Reached only on the not-found path.
		return 0;
	}

	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.txtGID:
				// Selecting the whole ID lets the next typed or scanned value replace it.
				txtGID.selectAll();
				break;
		}
	}

	/**
	 * Precondition: cursor is open and positioned on a row. A column missing from the result gives
	 * "" instead of failing.
	 */
	private String getitem(String column_name) {
		int cellindex;
		String s;

		s = "";

		cellindex = cursor.getColumnIndex(column_name);
		if (cellindex >= 0) {
			s = cursor.getString(cellindex).trim();
		}

		return s;
	}
	
	/**
	 * Reads the first amPlant row. With no rows, every setting gets a default of false, "" or 0.
	 * An exception is swallowed, keeping whatever was assigned before it. A stored integer of 1
	 * maps to true and any other value to false.
	 */
	private void setInmaster() {
		Cursor c = null;
		
		try{		
			c = adb.rawQuery("SELECT ma_rfByLength,ma_rf_pre,ma_rf_len,ma_len_lbl,ma_len2,ma_UHF,ma_UHF24 FROM amPlant");
			if (c.getCount() > 0) {
				c.moveToFirst();
				
				ma_rfByLength = c.getInt(0) == 1 ? true : false;
				ma_rf_pre = c.getString(1);
				ma_rf_len = c.getInt(2);
				ma_len_lbl = c.getInt(3);
				ma_len2 = c.getDouble(4);
				ma_UHF = c.getInt(5) == 1 ? true : false;
				ma_UHF24 = c.getInt(6) == 1 ? true : false;
			} else {
				ma_rfByLength = false;
				ma_rf_pre = "";
				ma_rf_len = 0;
				ma_len_lbl = 0;
				ma_len2 = 0;
				ma_UHF = false;
				ma_UHF24 = false;
			}
		} catch (Exception e) {
		} finally {
			if (c != null) c.deactivate();
		}
		return;
	}

	/**
	 * Set just before a picker-started connection and read once by bindData.
	 */
	boolean fromActivityResult = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if ((requestCode == connectScanner) && (resultCode == RESULT_OK)) {
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				if (bundle.containsKey("bluetoothDevice")) {
					BluetoothDevice bluetoothDevice = (BluetoothDevice) bundle.get("bluetoothDevice");
					// Only a checked "always use" stores the device and turns on auto-connect;
					// an unchecked one turns auto-connect off.
					if (bundle.getBoolean("AlwaysUse")) {
						try {
							SharedPreferences settings = getSharedPreferences("InquiryRFIDReaderSettings", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("Device", bluetoothDevice.getName());
							editor.putString("DeviceAddress", bluetoothDevice.getAddress());
							editor.putBoolean("AutoConnect", bundle.getBoolean("AlwaysUse"));
							editor.apply();
						}
						catch (SecurityException e) {
							Toast.makeText(this, "Bluetooth permissions not enabled", Toast.LENGTH_LONG).show();
							return;
						}
					} else {
						getSharedPreferences("InquiryRFIDReaderSettings", Context.MODE_PRIVATE).edit().putBoolean("AutoConnect", false).apply();
					}
					fromActivityResult = true;
					initScanning(bluetoothDevice);
				}
			}
		} else if (requestCode == connectScanner) {
			Bundle bundle = data.getExtras();
			if (bundle != null && bundle.containsKey("Message")) {
				Helper.showAlert(this, "Zalrafen Mobile", bundle.getString("Message"));
			}
		}
	}

	/**
	 * A null device is ignored. The connection itself runs off the UI thread in
	 * InitScanningWorker.
	 */
	private void initScanning(BluetoothDevice bluetoothDevice) {
		if (bluetoothDevice == null) return;

		new InitScanningWorker(bluetoothDevice).execute();
	}

	/**
	 * Written by the worker on its background thread.
	 */
	private BluetoothDevice bluetoothDevice;

	/**
	 * msg.obj is the reader's list of scanned IDs, tried in order. The loop stops at the first
	 * result of 0 or 1, so a not-found ID also ends it. For example, ["", "X"] skips "" (which
	 * returns -1) and stops at "X", found or not.
	 */
	Handler.Callback garmentScannedCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			ArrayList<String> results = (ArrayList<String>) msg.obj;
			for (String s : results) {
				int result = garmentScanned(s, true);
				if (result >= 0) {
					txtGID.setText(s.trim());
					txtGID.selectAll();
					break;
				}
			}

			return true;
		}
	};

	/**
	 * onPreExecute and onPostExecute run on the UI thread and show and hide the overlay.
	 * doInBackground sets up the reader.
	 */
	private class InitScanningWorker extends AsyncTask<String, String, Boolean> {
		private BluetoothDevice device;
		private Handler handler;

		public InitScanningWorker(BluetoothDevice device) {
			this.device = device;
		}

		@Override
		protected void onPreExecute() {
			tvConnecting.setText("Connecting to Reader...");
			svaConnecting.setVisibility(View.VISIBLE);

			// Created on the UI thread, so garmentScannedCallback also runs there and can touch
			// the views.
			handler = new Handler(garmentScannedCallback);
		}

		@Override
		protected Boolean doInBackground(String... args) {
			boolean initialized;

			// Each connection attempt builds a fresh ScannerTSL and replaces mDevice.
			mDevice = new ScannerTSL();
			bluetoothDevice = device;
			initialized = mDevice.initialize(bluetoothDevice, handler, so);
			// Inventory reset, buzzer, vibration and 25% power are applied only after a successful
			// initialize.
			if (initialized) {
				mDevice.resetInventory();
				mDevice.setBuzzer(true);
				mDevice.setVibrate(true);
				mDevice.setPowerByPct(25);
			} else {
				return false;
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			tvConnecting.setText(progress[0]);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// Success hides the keyboard; failure puts focus back on the ID field. The overlay is
			// hidden in both cases.
			if (success) {
				Toast.makeText(Inquiry.this, "Reader connected!", Toast.LENGTH_SHORT).show();
				Helper.hideSoftKeyboard2(Inquiry.this, txtGID);
			} else {
				Toast.makeText(Inquiry.this, "Unable to connect to reader", Toast.LENGTH_LONG).show();
				txtGID.requestFocus();
			}
			svaConnecting.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Closes the reader whenever the screen stops. mDevice keeps its reference afterwards.
		if (mDevice != null) {
			mDevice.closeDevice();
		}
	}
}
