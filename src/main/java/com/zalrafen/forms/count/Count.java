package com.zalrafen.forms.count;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrafen.R;
import com.zalrafen.classes.ZalrafenMenuItem;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.global.AnimatedFrameLayout;
import com.zalrafen.global.BluetoothDeviceList;
import com.zalrafen.operations.Helper;
import com.zalrafen.operations.PermissionUtil.CallbackFunction;
import com.zalrafen.parents.ZalrafenForm;
import com.zalrafen.parents.ZalrafenMenu;

import java.util.ArrayList;
import java.util.Hashtable;

public class Count extends ZalrafenForm implements OnKeyListener, OnClickListener, OnItemSelectedListener {
	/**
	 * Request codes passed to `startActivityForResult` and matched in `onActivityResult` to tell
	 * CountService, the device picker and InvalidScans results apart.
	 */
	private final int countService = 3;
	private final int connectScanner = 4;
	//list activities
	private final int viewInvalid =5;
	
	// UI controls
	private TableRow trServiceCodes, trRequirePull;
	private TextView txt_abd, txt_hh_name;
	private TextView lblMessage, lblCount, lblCountType ,lsSesVS, lsSesNOF, lsSesDup, lsSesRP, lsSesSC, lsSesNA, lsDayVS, lsDayNOF, lsDayDup, lsDayRP, lsDaySC, lsDayNA, lblNotAssigned,ih_lbl_codchg,lblINnputStatus,txt_hh_gmark;
	private EditText txtGID,txtCustStatus;
	private RelativeLayout InvHeadTitles;
	private Spinner cboCountType;
	private Button viewNOF;

	
	private String scan, lastScan, cancelScan, countType, lsServCode, lsTranCode, lsCustStatus,GarmID,invalidReason;
	/**
	 * Maps a spinner position (Integer key) to the trimmed status code shown at that position;
	 * position 0 holds "" for the blank entry. Built by `getCountTypes`, or set to {0:""} in
	 * `bindData` when no types load.
	 */
	private Hashtable countCode;

	private Cursor cscan;
	/**
	 * Per-scan state reset near the top of each `parseGarment` call. `found` means a garmis row
	 * matched, `update` means the stored scan date may be rewritten, and `curtain` means the code
	 * matched `garmwh` rather than `garmis`.
	 */
	private boolean found, update, lldontbind, curtain, dontDisplayStatusMessage;
	private boolean validScan;
	private boolean InventoryScans, NotAssignedScan;
	private int lnSesVS, lnSesNOF, lnSesDup, lnSesRP, lnSesSC, lnSesNA;
	private int lnDayVS, lnDayNOF, lnDayDup, lnDayRP, lnDaySC, lnDayNA,rdCount;
	/**
	 * Set from `Helper.validGarment` and then corrected by the lookup in `parseGarment`: 0 means
	 * matched on `is_garment`, 1 means matched on `is_rfid`, and any other value leaves
	 * `finishscan` to choose the column by length.
	 */
	private int codeType;
	
	private boolean srvCod, trnCod;

	private SystemOptions so;
	
	private String barcode, rfid;
	/**
	 * `lldontdisplay` keeps the "select a count type" alert from repeating while it stays true.
	 * `llfirst` makes the first `onItemSelected` call leave `txtGID` untouched.
	 */
	private boolean lldontdisplay, llfirst;
	private int cuid;
	/**
	 * Values read from `amPlant` by `setInmaster` and passed unchanged to `Helper.validGarment` on
	 * every scan.
	 */
	private boolean ma_rfByLength;
	private String ma_rf_pre;
	private int ma_rf_len, ma_len_lbl;
	private double ma_len2;
	private boolean ma_UHF, ma_UHF24;
	private AnimatedFrameLayout svaConnecting;
	private TextView tvConnecting;

	public Count() {
		mDevice = null;
	}

	/**
	 * The `cuid` extra keys the header query, the `countDaily` row and, in Inventory mode, the
	 * `is_cuid` written to garmis. The "Inventory" extra selects Inventory mode, which forces
	 * count type "V" throughout.
	 */
	protected void setScreen() {
		setContentView(R.layout.countmain);
		
		Intent i = getIntent();
		Bundle extras = i.getExtras();
		cuid = extras.getInt("cuid");
		InventoryScans = extras.getBoolean("Inventory");
	}

	/**
	 * Runs after `setScreen`. Inventory mode hides the count-type, service and custom-status
	 * controls; the other mode hides the holder header and the NA counters and restores saved
	 * state. Both modes then load the holder header, `rdCount` and the day counters from the
	 * database.
	 */
	protected void initializeControls() {
		//Header
		lsSesVS = (TextView) findViewById(R.id.lblSesVS);
		lsSesNOF = (TextView) findViewById(R.id.lblSesNOF);
		lsSesDup = (TextView) findViewById(R.id.lblSesDup);
		lsSesRP = (TextView) findViewById(R.id.lblSesRP);
		lsSesSC = (TextView) findViewById(R.id.lblSesSC);
		lsSesNA = (TextView) findViewById(R.id.lblSesNA);
		lsDayVS = (TextView) findViewById(R.id.lblDayVS);
		lsDayNOF = (TextView) findViewById(R.id.lblDayNOF);
		lsDayDup = (TextView) findViewById(R.id.lblDayDup);
		lsDayRP = (TextView) findViewById(R.id.lblDayRP);
		lsDaySC = (TextView) findViewById(R.id.lblDaySC);
		lsDayNA = (TextView) findViewById(R.id.lblDayNA);
		txt_hh_gmark=(TextView) findViewById(R.id.txt_hh_gmark);
		ih_lbl_codchg=(TextView)findViewById(R.id.ih_lbl_codchg);
		txt_abd = (TextView) findViewById(R.id.txt_abd);
		txt_hh_name = (TextView) findViewById(R.id.txt_hh_name);
		lblNotAssigned = (TextView) findViewById(R.id.lblNotAssigned);
		lblMessage = (TextView) findViewById(R.id.lblMessage);
		setText("");
		lblINnputStatus = (TextView) findViewById(R.id.lblInputStatus);
		cboCountType = (Spinner) findViewById(R.id.cboCountType);
		lblCountType = (TextView) findViewById(R.id.lblCountType);
		txtGID = (EditText) findViewById(R.id.txtGID);
		// `setRawInputType` only changes the soft keyboard shown (numeric with caps flag), not the
		// key listener, so `onKey` still receives Enter.
		txtGID.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		
		txtCustStatus = (EditText) findViewById(R.id.txtCustStatus);
		txtCustStatus.setRawInputType(InputType.TYPE_CLASS_TEXT);
		
		viewNOF = (Button) findViewById(R.id.viewNOF);
		viewNOF.setOnClickListener(this);
		InvHeadTitles =(RelativeLayout) findViewById(R.id.InvHeadTitles);
		 lblCount=(TextView) findViewById(R.id.lblCount) ;
		 trServiceCodes = (TableRow) findViewById(R.id.trServiceCodes);
		 trRequirePull = (TableRow) findViewById(R.id.trRequirePull);
		 viewNOF.setVisibility(View.INVISIBLE);
		// -------
		if(InventoryScans)
		{
			cboCountType.setVisibility( View.GONE);
			lblCount.setVisibility( View.GONE);
			lblCountType.setVisibility(View.GONE);
			trServiceCodes.setVisibility(View.GONE);//Services and transition  code
			trRequirePull.setVisibility(View.GONE);//require a pull to be service or transition
			lblINnputStatus.setVisibility(View.GONE);
			txtCustStatus.setText("");
			txtCustStatus.setVisibility(View.GONE);
			
			
		
		}
		else
		{
			InvHeadTitles.setVisibility(View.GONE);
			txt_abd.setVisibility(View.GONE);
			txt_hh_name.setVisibility(View.GONE);
			lsDayNA.setVisibility(View.GONE);
			lsSesNA.setVisibility(View.GONE);
			lblNotAssigned.setVisibility(View.GONE);
			// Only this branch restores session counters, count type, service codes and GarmID. In
			// Inventory mode they keep their field defaults, which the null checks below turn into
			// "".
			loadPreferences();//not for Inventory
		}
		
		tvConnecting = (TextView) findViewById(R.id.tvConnecting);
		svaConnecting = (AnimatedFrameLayout) findViewById(R.id.svaConnecting);
		if (svaConnecting != null) {
			// Alpha 175 of 255 leaves the connecting overlay partly see-through.
			svaConnecting.getBackground().setAlpha(175);
			
			svaConnecting.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_down_in_long));
			svaConnecting.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_out_long));
		}
	
		// These strings are trimmed and compared later in `bindData` and `parseGarment`, so a null
		// here would throw there.
		if(countType==null)
			countType = "";
		
		if (lsServCode == null) 
			lsServCode = "";
		
		if (lsTranCode == null) 
			lsTranCode = "";
		
		if (GarmID == null) 
			GarmID = "";
		
		txtGID.setText(GarmID);
		
		// Day counters start at zero and are replaced only when a `countDaily` row for this `cuid`
		// exists.
		lnDayVS = 0;
		lnDayNOF = 0;
		lnDayDup = 0;
		lnDayRP = 0;
		lnDaySC = 0;
		lnDayNA = 0;
		
			// Headers
			txt_hh_name.setText("");
			txt_abd.setText("");
		
			rdCount = 0;
			Cursor cur = null;
			//Holder
			if(this.adb != null)
			{
				try
				{
					// Fills the header from the holder row for this `cuid`. For example, account
					// "12", branch "3" and dept "4" display as "12-3-4". With no row, both labels
					// stay empty.
					cur = this.adb.rawQuery("SELECT hh_account, hh_branch, hh_dept, hh_name  FROM rainvhhd WHERE hh_cuid = " + Integer.toString(this.cuid));
					if(cur.getCount() > 0)
					{
						cur.moveToFirst();
						if(this.txt_hh_name != null)
							this.txt_hh_name.setText(cur.getString(3));
						
						if(this.txt_abd != null)
							this.txt_abd.setText(cur.getString(0) + "-" + cur.getString(1) + "-" + cur.getString(2));
					}
				}
				catch(Exception ex)
				{
					//
				}
				finally
				{
					if(cur != null)
					{
						cur.close();
						cur=null;
					}
				}
			}
			
			if(this.adb != null)
			{
				try
				{
					// Only the first `DayInfo` row is read, and `rdCount` stays 0 when the table
					// is empty. The value is forwarded to CountService and stored on newly
					// inserted garmis rows.
					cur = this.adb.rawQuery("SELECT rdCount FROM DayInfo");
					if(cur.getCount() > 0)
					{
						cur.moveToFirst();
						rdCount = cur.getInt(0);
					}
				}
				catch(Exception ex)
				{
					//
				}
				finally
				{
					if(cur != null)
					{
						cur.close();
						cur=null;
					}
				}
			}
			
			//get Day scan
			if(this.adb != null) 
			{
				try 
				{
						// Columns are read by position 0 through 5 in the same order
						// `handleOnBackPressed` inserts them (VS, NOF, Dup, RP, SC, NA, then
						// cuid), so that order must stay in step with the INSERT statements.
						cur = this.adb.rawQuery("SELECT * FROM countDaily WHERE cuid = "+Integer.toString(this.cuid));
					
					if (cur.getCount() > 0) 
					{
						cur.moveToFirst();
							lnDayVS = cur.getInt(0) ;
							lnDayNOF = cur.getInt(1)	;
							lnDayDup = cur.getInt(2)  ;
							lnDayRP = cur.getInt(3) ;
							lnDaySC = cur.getInt(4) ;
							lnDayNA = cur.getInt(5) ;
					}
					else
					{
						// Creates the all-zero row so a later visit finds a row to read.
						// `handleOnBackPressed` replaces it with the current totals.
						this.adb.execSQL("INSERT INTO countDaily values(0,0,0,0,0,0," + Integer.toString(this.cuid) + ")");
					}
				} 
				catch (Exception e) 
				{
					//
				}
				finally 
				{
					if (cur != null)
					{
						cur.close();
					}
				}
			}
		
		// Loads the tag-format settings before any scan can reach `Helper.validGarment`.
		setInmaster();
	}
	
	protected void startEventHandlers() {
		txtGID.setOnKeyListener(this);
		txtGID.setOnClickListener(this);
	}
	
	/**
	 * Skipped exactly once after a CountService result, when `onActivityResult` sets `lldontbind`,
	 * so the spinner is not rebuilt and its selection is not reset. Otherwise it loads options,
	 * shows the counters and builds the count-type list. Auto-connect is skipped when
	 * `onActivityResult` has already started a reconnect.
	 */
	protected void bindData() {
		if (!this.lldontbind) {
			this.so = adb.getSystemOptions();
			savePreferences();
			updateValues();
			
			// Count Type
			if (this.cboCountType != null) 
			{
				// `getCountTypes` returns null when no `instatus` row qualifies or the query
				// fails. The spinner then gets a single blank entry whose code is "".
				String[] s = getCountTypes();
				if (s == null) {
					s = new String[] { "      " };
					this.countCode = new Hashtable();
					this.countCode.put(0, "");
				}
				
				ArrayAdapter<String> dataView = new ArrayAdapter<String>(
						this, R.layout.spinner_entry_left_small, s);
				dataView.setDropDownViewResource(R.layout.spinner_entry_left_medium);
				this.cboCountType.setAdapter(dataView);
				
				// Finds the position whose code matches the saved count type. With `countCode`
				// {0:"", 1:"M", 2:"U"} and `countType` "U", the loop stops at 2; an unmatched type
				// runs past the end and falls back to 0.
				int i = 0 ;
				for(i = 0; i < this.countCode.size(); i++)
				{
					if( ((String)this.countCode.get(i)).trim().equals(this.countType.trim()))
						break;
				}
				
				// no matching count type: select the blank entry
				if (i >= this.countCode.size())
					i = 0;
				
				this.cboCountType.setSelection(i);
				
				this.cboCountType.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						try 
						{
							if (cboCountType != null)
							{
								// `ArrayAdapter` uses the position as the item id, so
								// `getSelectedItemId` can be used directly as a `countCode` key.
								// Only code "U" shows the custom status field, and leaving "U"
								// clears any status already typed.
								if (((String) countCode.get((int) cboCountType.getSelectedItemId())).trim().equals("U"))
								{
									if (lblINnputStatus != null) {
										lblINnputStatus.setVisibility(View.VISIBLE);
									}
									
									if (txtCustStatus != null) {
										txtCustStatus.setVisibility(View.VISIBLE);
										txtCustStatus.requestFocus();
									}
								}
								else
								{
									if (lblINnputStatus != null) {
										lblINnputStatus.setVisibility(View.GONE);
									}
									
									if (txtCustStatus != null) {
										txtCustStatus.setText("");
										txtCustStatus.setVisibility(View.GONE);
									}
								}
							}
						} 
						catch (Exception ex) 
						{
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						
					}

				});
			}
			
			// Distinct from `setInmaster`: this one loads the `srvCod`/`trnCod` flags that decide
			// whether "M" scans go to CountService.
			setinmaster();
			
			this.lastScan = "";
		}
		else
		{
			lldontbind = false;
		}	
		
		if (!fromActivityResult) {
			// "RFIDReaderSettings" is written when the user picks a device with "always use" in
			// `onActivityResult`. Both AutoConnect and a non-empty address are needed to reconnect
			// without asking.
			SharedPreferences preferences = getSharedPreferences("RFIDReaderSettings", 0);
			boolean autoConnect = preferences.getBoolean("AutoConnect", false);
			final String address = preferences.getString("DeviceAddress", "");
			
			if (autoConnect && !address.equals("")) {
				checkForBluetoothAccess(new CallbackFunction() {
					@Override
					public void call() {
						connectToBluetoothDevice(address);
					}
				});
			}
		}
		
		// Cleared on every bind so only the bind that directly follows an activity result skips
		// auto-connect.
		fromActivityResult = false;
	}
	
	/**
	 * Does nothing when the device has no Bluetooth adapter, since `getDefaultAdapter` then
	 * returns null.
	 */
	private void connectToBluetoothDevice(String address) {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter != null) {
			initScanning(bluetoothAdapter.getRemoteDevice(address));
		}
	}

	/**
	 * Connects to the reader off the main thread while the "Connecting" overlay is shown. The
	 * `Handler` is created in `onPreExecute`, which runs on the main thread, so reader messages
	 * reach `garmentScannedCallback` on that thread.
	 */
	private class InitScanningWorker extends AsyncTask<String, String, Boolean> {
		private Handler handler;
		private BluetoothDevice device;
		
		public InitScanningWorker(BluetoothDevice device) {
			this.device = device;
		}
		
		@Override
		protected void onPreExecute() {
			tvConnecting.setText("Connecting to Reader...");
			svaConnecting.setVisibility(View.VISIBLE);
			
			handler = new Handler(garmentScannedCallback);
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			// Each connection creates a new `ScannerTSL` and remembers the Bluetooth device, so
			// `onActivityResult` can reopen the same reader later. On success the reader is reset
			// and set to full power with buzzer and vibration on.
			mDevice = new ScannerTSL();
			bluetoothDevice = device;
			if (mDevice.initialize(bluetoothDevice, handler, so)) {
				mDevice.resetInventory();
				mDevice.setBuzzer(true);
				mDevice.setVibrate(true);
				mDevice.setPowerByPct(100);
				return true;
			} else {
				return false;
			}
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			tvConnecting.setText(values[0]);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// The invalid-scans button appears only after a successful connection, because
			// `openViewInvalidScans` needs `mDevice`.
			if (result) {
				viewNOF.setVisibility(View.VISIBLE);
				Toast.makeText(Count.this, "Reader connected!", Toast.LENGTH_SHORT).show();
				Helper.hideSoftKeyboard2(Count.this, txtGID);
			} else {
				viewNOF.setVisibility(View.GONE);
				Toast.makeText(Count.this, "Unable to connect to reader", Toast.LENGTH_LONG).show();
				txtGID.requestFocus();
			}
			
			svaConnecting.setVisibility(View.GONE);
		}
	}
	
	protected void onPrepareZalrafenMenu(ZalrafenMenu menu) {
		super.onPrepareZalrafenMenu(menu);
		menu.clearItems();
		
		menu.addItem("Reset Session");
		menu.addItem("Connect to Reader");
		
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
		imm.hideSoftInputFromWindow(txtGID.getWindowToken(), 0);
	}
	
	protected void onMenuItemSelected(ZalrafenMenuItem item) {
		super.onMenuItemSelected(item);
		
		// Items are matched on their lowercased, trimmed text, so these strings must stay in step
		// with the `addItem` labels in `onPrepareZalrafenMenu`.
		String name = item.Text.trim().toLowerCase();
		
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
		imm.hideSoftInputFromWindow(txtGID.getWindowToken(), 0);
		
		// Resets only the session counters. Day counters continue until they are written back in
		// `handleOnBackPressed`.
		if (name.equals("reset session")) {
			lnSesVS = 0;
			lnSesNOF = 0;
			lnSesDup = 0;
			lnSesRP = 0;
			lnSesSC = 0;
			lnSesNA = 0;
			
			updateValues();
			savePreferences();
		} else if (name.equals("connect to reader")) {
			checkForBluetoothAccess(new CallbackFunction() {
				public void call() {
					openConnectBluetoothDevice();
				}
			});
		}
	}
	
	/**
	 * Passes the current AutoConnect value so the picker's "always use" option starts in its saved
	 * state. The chosen device comes back under `connectScanner`.
	 */
	private void openConnectBluetoothDevice() {
		SharedPreferences preferences = getSharedPreferences("RFIDReaderSettings", 0);
		boolean autoConnect = preferences.getBoolean("AutoConnect", false);

		Intent intent = new Intent(this, BluetoothDeviceList.class);
		intent.putExtra("ShowAlwaysUse", true);
		intent.putExtra("AlwaysUse", autoConnect);
		intent.putExtra("AlwaysUseText", "Connect to reader automatically");
		startActivityForResult(intent, connectScanner);
	}
	
	/**
	 * The first call sets `llfirst` and keeps `txtGID`, so a garment ID restored from preferences
	 * survives; every later call clears it. Focus moves to the status field for code "U" and to
	 * `txtGID` otherwise.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		String lcCountType = "";
		this.lastScan = "";

		if (this.txtGID != null) {

			if (llfirst) {
				this.lldontdisplay = false;
				this.txtGID.setText("");

			} else {
				llfirst = true;
			}

			try {
				lcCountType = (String) this.countCode.get((int) this.cboCountType
						.getSelectedItemId());
				lcCountType = lcCountType.trim();
			} catch (Exception ex) {
				//
			}

			if (lcCountType.equals("U")) {
				txtCustStatus.requestFocus();
			}
			else
			{
				this.txtGID.requestFocus();
			}
		}
	}

	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	/**
	 * Tapping the garment field selects its text so the next entry replaces it.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txtGID:
			txtGID.selectAll();
			break;
		case R.id.viewNOF:
			checkForBluetoothAccess(new CallbackFunction() {
				@Override
				public void call() {
					openViewInvalidScans();
				}
			});
		break;
		default:
			break;
		}

	}

	/**
	 * Closes the reader before InvalidScans opens and passes the underlying device to it. The
	 * `viewInvalid` result then reconnects with the remembered `bluetoothDevice`.
	 */
	private void openViewInvalidScans() {
		mDevice.closeDevice();
		
		Intent intent = new Intent(this, InvalidScans.class);
		intent.putExtra("scanner", mDevice.device);
		intent.putExtra("cuid", cuid);
		intent.putExtra("Inventory",InventoryScans);
		startActivityForResult(intent, viewInvalid);
	}
	
	/**
	 * Writes the day counters back by deleting and reinserting this `cuid`'s `countDaily` row,
	 * then saves the selected count type and the garment text to preferences. Returns false in
	 * every case.
	 */
	protected boolean handleOnBackPressed() {
		String lsCountType,GID;
		
		lsCountType = "";
		GID = "";
		try
		{
			this.adb.execSQL("DELETE FROM countDaily WHERE cuid = " + Integer.toString(this.cuid));
			// Values follow the column order read in `initializeControls`: VS, NOF, Dup, RP, SC,
			// NA, cuid.
			this.adb.execSQL("INSERT INTO countDaily VALUES(" + Integer.toString(this.lnDayVS) + "," + Integer.toString(this.lnDayNOF) + "," 
							 + Integer.toString(this.lnDayDup) + "," + Integer.toString(this.lnDayRP) + "," + Integer.toString(this.lnDaySC) + ","
							 + Integer.toString(this.lnDayNA) + "," +  Integer.toString(this.cuid) + ")");
		}
		catch(Exception ex)
		{
			//
		}
		
		//Saved the Count type
		try 
		{
			if (this.cboCountType != null) 
			{
				lsCountType = (String) this.countCode.get((int )this.cboCountType.getSelectedItemId());
				lsCountType = lsCountType.trim();
			}
		} 
		catch (Exception ex) 
		{
		}

		this.countType = lsCountType;
		
		//Save the garment ID
		try 
		{
			if (this.txtGID != null) 
			{
				GID = this.txtGID.getText().toString();
		
				GID = GID.trim();
				
			}
		} 
		catch (Exception ex) 
		{
		}

		this.GarmID = GID;
			
		savePreferences();
		
		return false;
	}
	
	/**
	 * Enter parses the typed code, unless the count-type alert was shown on the previous attempt.
	 * In that case this Enter only clears the flag and moves focus to the spinner. Returns true
	 * only when a parse was started.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {

		switch (v.getId()) {
		case R.id.txtGID:

			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				
				if (!this.lldontdisplay) {
					this.GarmID = this.txtGID.getText().toString().trim();
					parseGarment(GarmID);
					return true;
				} else {
					this.lldontdisplay = false;
					this.cboCountType.requestFocus();
				}
			}
			break;
		}

		return false;
	}
	
	/**
	 * Manual entry path: errors show alerts and move focus, unlike reader batches.
	 */
	public boolean parseGarment(String code)
	{
		return parseGarment(code, false);
	}
	
	/**
	 * Returns false only when processing must stop: no count type, missing custom status, or a
	 * hand-off to CountService or a dialog. `garmentScannedCallback` stops the batch on false.
	 * Every other outcome, including bad length and exceptions, returns true so a batch keeps
	 * going.
	 */
	public boolean parseGarment(String code, boolean isFromScanner)
	{
		String lcCountType;
		
		// An empty code is ignored without counting or writing anything.
		if (code.equals("")) {
			if (!isFromScanner)
				this.txtGID.requestFocus();
			return true;
		}
		
		this.invalidReason = "";
		this.cancelScan = "";
		
		//grab the count type that the user selected.
		lcCountType = ((String)cboCountType.getSelectedItem()) ;

		if(this.InventoryScans){
			lcCountType = "V";
		}
		
		if (lcCountType.trim().equals("")) {
			if (!lldontdisplay)
				Helper.showAlert(this, "Zalrafen Mobile", "Please select a count type");
			
			// Set so the alert above shows once; the next Enter in `onKey` then only clears it.
			lldontdisplay = true;
			
			if (!isFromScanner)
				this.cboCountType.requestFocus();
			
			return false;
		} else {
			lldontdisplay = false;
		}

		if (!isFromScanner)
			setText("");
		
		lcCountType = "";
		try
		{
			if(this.cboCountType != null)
			{
				// The code is read from `countCode` rather than from the display text, because the
				// labels hold descriptions.
				lcCountType = (String)this.countCode.get((int)this.cboCountType.getSelectedItemId() );
				lcCountType = lcCountType.trim();
			}
		}
		catch(Exception ex)
		{
			//
		}
		
		this.countType = this.InventoryScans ? "V" : lcCountType;
				
		this.scan = "";
		this.lsCustStatus = "";
		
		//set for custom Status
		if (this.countType.equals("U")) 
		{
			this.lsCustStatus=this.txtCustStatus.getText().toString().trim();
	
			if (lsCustStatus.equals("")) 
			{
				if (!this.dontDisplayStatusMessage)
					Helper.showAlert(this, "Zalrafen Mobile", "Please enter a status.");
				
				this.dontDisplayStatusMessage = true;
				
				if (!isFromScanner)
					this.txtCustStatus.requestFocus();
				
				return false;
			}
		}
		
		// Single quotes are removed before any length checks or queries.
		this.scan = code.replace("'", "");
		this.scan = this.scan.trim();
		
		// The maximum length depends on `onARA2T`: 16 characters when it is false, 24 when it is
		// true. For example, a 20-character code is rejected with it off and accepted with it on.
		// Rejection returns true, so a batch continues.
		boolean _GarmentRFID = this.so.onARA2T;//_GarmentRFID Holds = TRUE when RFID readers with 24 bytes.
		
		if(!_GarmentRFID) //  ALL READERS 16
		{
			if(this.scan.length() > 16) //<-- this make sure that garment cannot be GREATER than 16.<--
			{
				if (!isFromScanner) {
					Helper.showAlert(this, "Zalrafen Mobile", "Invalid Garment ID Length");
					this.txtGID.requestFocus();
				}
					
				return true;
			}
		}
		else  //  ALL READERS 24 ONLY <---if _GarmentRFID = true, the READER is supposed to be ONLY 24 bytes, RFID READERs
		{
			if(this.scan.length() > 24) //<-- this make sure that READERs with 24 bytes cannot be GREATER than 24.
			{
				if (!isFromScanner) {
					Helper.showAlert(this, "Zalrafen Mobile", "Invalid Garment ID Length");
					this.txtGID.requestFocus();
				}
				
				return true;
			}
		}
		
		// Catches input that was only quotes, for example "''", which is empty after the replace.
		if (this.scan.trim().length() == 0) {
			if (!isFromScanner) {
				Helper.showAlert(this, "Zalrafen Mobile", "Invalid Garment ID Length");
				this.txtGID.requestFocus();
			}
			return true;
		}
		
		if (this.txtGID != null && !isFromScanner)
			this.txtGID.setText("");
		
		// Resets all per-scan flags before classification. Every later branch adjusts these, and
		// `finishscan` acts on the result.
		update = true;
		validScan = true;
		this.NotAssignedScan = false;
		found = true;
		this.cscan = null;
		curtain = false;
		barcode = "";
		rfid = "";
		
		try {
		Bundle resp = Helper.validGarment(this.scan, this.ma_rf_pre,  this.ma_rfByLength, this.ma_rf_len,this.ma_len_lbl, this.ma_len2,  this.ma_UHF, this.ma_UHF24);
				
		// -1 when `validGarment` returns no "GarmentType" entry; that case is handled by the final
		// else below.
		this.codeType = resp.getInt("GarmentType", -1);

	
		// The column that `validGarment` suggested is tried first, then the other one. `codeType`
		// is switched to whichever matched so `finishscan` updates the right key. For example,
		// code "12345" with `codeType` 0 is padded to 16 and missed on `is_garment`; found on
		// `is_rfid`, it gets `codeType` 1.
		if(this.codeType == 0) //STARTING WITH GARMENT (USING GARMENT NUMBER)
		{
			this.cscan = this.adb.rawQuery("SELECT * FROM garmis WHERE is_garment=?", new String[] { Helper.padLeft(this.scan, 16) });
			if(this.cscan.getCount() == 0) //<-- if GARMENT NUMBER NOT FOUND, then MAYBE THIS IS RFID (24) ???
			{
				this.cscan.close();
				this.cscan = this.adb.rawQuery("SELECT * FROM garmis WHERE is_rfid=?", new String[] { Helper.padLeft(this.scan, _GarmentRFID ? 24 : 16) });
				if(this.cscan.getCount() != 0) this.codeType = 1; //<-- found by RFID, use it for the rest of the process
			}
			
		}
		else if(this.codeType == 1)
		{
			this.cscan = this.adb.rawQuery("SELECT * FROM garmis WHERE is_rfid=?", new String[] { Helper.padLeft(this.scan, _GarmentRFID ? 24 : 16) });
			if(this.cscan.getCount() == 0) //<-- if RFID NUMBER NOT FOUND, then MAYBE THIS IS Garment ???
			{
				this.cscan.close();
				this.cscan = this.adb.rawQuery("SELECT * FROM garmis WHERE is_garment=?", new String[] { Helper.padLeft(this.scan, 16) });
				if(this.cscan.getCount() != 0) this.codeType = 0;
			}			
		}
		else
		{
			// For an unclassified code, the garment number is tried before the RFID column. If
			// neither matches, `codeType` keeps its value and `finishscan` picks the column by
			// length.
			this.cscan = this.adb.rawQuery("SELECT * FROM garmis WHERE is_garment=?", new String[] { Helper.padLeft(this.scan, 16) });
			if(this.cscan.getCount() == 0)
			{
				this.cscan.close();
				this.cscan = this.adb.rawQuery("SELECT * FROM garmis WHERE is_rfid=?", new String[] { Helper.padLeft(this.scan, _GarmentRFID ? 24 : 16) });
				if(this.cscan.getCount() != 0) this.codeType = 1;
			}
			else
			{
				this.codeType = 0;
			}
			
		}
		
		if (cscan.getCount() > 0) {
			cscan.moveToFirst();

			String isDate, tDate, lsCountCode;
			
			isDate = cstr("is_stat_dt").trim();
			
			isDate = Helper.sqlDateToString(isDate, "yyyy-MM-dd");
			
			tDate = Helper.getDate().trim();
			
			this.cancelScan = cstr("is_CancelScan");
			
			//is garment already scanned for the count today?
			if (cint("is_scanned") == 1 && isDate.equals(tDate))
			{
				lsCountCode = cstr("is_proc_st").toUpperCase().trim();

				if ((lsCountCode.equals(countType.trim().toUpperCase()))
						||(InventoryScans && (cint("InventoryScan") == 1) ))

				{
					if (!isFromScanner) {
						Helper.PlaySound(this, 3, so);
						setText("Duplicate Scan");
						lnDayDup++;
						lnSesDup++;
					}
					validScan = false;

					//do not update timestamp
					update = false;
					this.invalidReason = cstr("InvalidScan");
				}

			}
			
			lastScan = scan;
			
			// A garment held by another counter still counts as a valid scan, but
			// `NotAssignedScan` keeps it out of VS. `finishscan` then moves its `is_cuid` to this
			// counter and sets `InventoryScan`.
			if(this.InventoryScans)
			{
				// garment belongs to another counter
				if((validScan) && (this.cuid != this.cint("is_cuid")))
				{
					update = true;
					found = true;//CAUSE WITHOUT THIS LINE IT BECOMES EVERY SINGLE ONE AS RP.
					setText("Not Assigned");
					
					//add not assigned to the day and the section
					lnDayNA++;
					lnSesNA++;
					this.NotAssignedScan =true;			

				}

			}
			else
			{
				String	isCode="";
				// Checked in order: a pending service code on an unchanged row, a cancel flag on a
				// row whose status isn't "C", then status "C" on an unchanged row. The first two
				// count as SC and the third as RP. In a reader batch each counter rises only when
				// the stored `InvalidScan` differs from the new reason, so a garment already
				// flagged is not counted again.
				if (validScan) {
					//garments flagged for service or cancellation
						if ((!cnull("is_srv_cod") && !cstr("is_srv_cod").equals("")	)&&(cint("is_changed")==0)) {
							this.invalidReason = "Pull garment for service";
							
							if (isFromScanner)
								setText("Invalid Garment(s) Scanned, See List");
							else
								setText("Pull Garment For Service");
							
							//when scanning a batch, a garment already marked with this reason is not counted again
							if(!isFromScanner || (isFromScanner && !cstr("InvalidScan").equals(this.invalidReason)))
							{
								Helper.PlaySound(this, 0, so);
								lnDaySC++;
								lnSesSC++;
							}
							
							validScan = false;
							
						} else if ((cstr("is_proc_st").equals("C")==false)&& ((cnull("is_cancel") || cstr("is_cancel").equals("")) == false)) {
							this.invalidReason = "Pull garment for service";
							
							if (isFromScanner)
								setText("Invalid Garment(s) Scanned, See List");
							else
								setText("Pull Garment For Service");
							
							if(!isFromScanner || (isFromScanner && !cstr("InvalidScan").equals(this.invalidReason))) 
							{
								Helper.PlaySound(this, 0, so);
								lnDaySC++;
								lnSesSC++;
							}
							
							validScan = false;
						} 

					isCode = cstr("is_proc_st");
					if (validScan && isCode.equals("C") && cint("is_changed")==0)
					{
						this.invalidReason = "Cancelled";
						
						if (isFromScanner)
							setText("Invalid Garment(s) Scanned, See List");
						else
							setText("Marked As Cancelled - Pull Garment");
						
						if(!isFromScanner || (isFromScanner && !cstr("InvalidScan").equals(this.invalidReason))) 
						{
							Helper.PlaySound(this, 2, so);
							lnDayRP++;
							lnSesRP++;
						}
						
						// The current count type is stored in `is_CancelScan` by the invalid-scan
						// update in `finishscan`.
						this.cancelScan = this.countType.trim().toUpperCase();
						validScan = false;
					}
				
					// For count type "M" with service or transition codes on, CountService
					// completes the scan and its result returns to `onActivityResult`. Returning
					// false ends any reader batch in progress.
					if (countType.equals("M") && (srvCod || trnCod) && validScan) {
						Intent i = new Intent(this, CountService.class);
						i.putExtra("found", found);
						i.putExtra("scan", scan);
						
						
						//Saved the Count type
						lcCountType = "";
						try 
						{
							if (this.cboCountType != null) 
							{
								lcCountType = (String) this.countCode.get((int )this.cboCountType.getSelectedItemId());
								lcCountType = lcCountType.trim();
							}
						} 
						catch (Exception ex) 
						{
						}
					
						
						i.putExtra("countCode", lcCountType);
						i.putExtra("rdCount", this.rdCount);
						i.putExtra("srvCod", srvCod);
						i.putExtra("trnCod", trnCod);
						i.putExtra("lsServCode", lsServCode);
						i.putExtra("lsTranCode", lsTranCode);
						i.putExtra("codeType", codeType);
						i.putExtra("ei_noReplaceWO", cint("ei_noReplaceWO"));
						startActivityForResult(i, countService);
						return false;//the service page finishes the scan
					}
					
					// At most one of these dialogs opens, since they need count types "M" and "C"
					// respectively. `finishscan` then runs from the dialog listener, after this
					// method's finally has closed `cscan`.
					if (promptMending()) return false;
					if (promptCancel()) return false;
				}
			}
			
		} else {
			//not KNOWN YET, MUST BE GARMENT, CHECK IT
			if(this.so.cf_TrackCubicleCurtains && this.so.rt_ScanCurtains && this.countType.equals("O"))
			{
				String[] args = new String[] {Helper.padLeft(this.scan, 16), Helper.padLeft(this.scan, this.so.onARA2T ? 24 : 16)};
				Cursor garmwh = adb.rawQuery(
					"SELECT wa_garment, wa_rfid, scanned, wa_stat_dt, wa_proc_st FROM garmwh WHERE wa_garment=? OR wa_rfid=?",
					args
				);
				
				if (garmwh.moveToFirst()) {
					curtain = true;
					
					String isDate, tDate;
					
					barcode = garmwh.getString(0);
					rfid = garmwh.getString(1);
					boolean scanned = garmwh.getInt(2) == 1 ? true : false;
					isDate = Helper.sqlDateToString(garmwh.getString(3).trim(), "yyyy-MM-dd").trim();
					String garmstat = garmwh.getString(4).trim().toUpperCase();
					tDate = Helper.getDate().trim();
					
					// Same duplicate rule as for `garmis`: scanned, dated today and already at
					// this status. Batch duplicates are neither announced nor counted.
					if (scanned && isDate.equals(tDate) && garmstat.equals(countType.trim().toUpperCase()))
					{
						//duplicate
						if (!isFromScanner) {
							Helper.PlaySound(this, 3, so);
							lblMessage.setText("Duplicate Scan");
							lnDayDup++;
							lnSesDup++;
						}
						
						validScan = false;
						update = false;
					}
				}
				garmwh.close();
			}
			
			{
				// In Inventory mode an unknown code is checked against `Tags` at width 24, then
				// 16. A code absent from both counts as NOF; otherwise it counts as NA. Since
				// `found` is false and `validScan` true, `finishscan` still inserts a new garmis
				// row tied to this counter.
				if (InventoryScans) 
				{
					//Unknown garment
					found = false;
					
					cscan = adb.rawQuery("SELECT * FROM Tags WHERE tag=?",
							new String[] { Helper.padLeft(scan, 24) });
					
					if (cscan.getCount() == 0) 
					{
						cscan = adb.rawQuery("SELECT * FROM Tags WHERE tag=?",
								new String[] { Helper.padLeft(scan, 16) });
					}
					
					//now if this garment dont exist in the tags then it is GARMENT NOT ON FILE.
					if (cscan.getCount() == 0)//if count zero that means there are not even a garment like this inside the tags table. 
					{
						Helper.PlaySound(this, 1, so);
						setText("Garment not on File");
						lnDayNOF++;
						lnSesNOF++;
					} else { //otherwise is just NOT ASSIGNED.
						setText("Not Assigned");
						lnDayNA++;
						lnSesNA++;
						this.NotAssignedScan =true;
					}
					
					update = false;
					
					lastScan = scan;
					
				} else if (!curtain) {
					//unknown if we need to add it
						if(isFromScanner) //<-- bypass for BATCH SCAN
							setText("Invalid Garment(s) Scanned, See List");
						else
						{
							Helper.PlaySound(this, 1, so);
							setText("Garment not on File");
						}
						
						lnDayNOF++;
						lnSesNOF++;
						found = false;
						
						if (!so.rt_NOF) {
							updateValues();
							savePreferences();
							
							if (this.txtGID != null && !isFromScanner)
								this.txtGID.requestFocus();
							
							return true;
						} else 
							lastScan = scan;
				}
			}
		} 
		
		// Reached for every scan that isn't stopped above. Any exception, including from
		// `finishscan`, makes the method return true so a batch continues.
		finishscan();
		}
		catch (Exception ex) {
			return true;
		}
		finally {
			// Runs after `finishscan`, which can still read `cscan` through `cint` when it starts
			// CountService.
			if (this.cscan != null)
				this.cscan.close();
			this.cscan = null;
		}

		return true;
	}
	
	/**
	 * Shown only for count type "M" when neither service nor transition codes are on. The dialog
	 * can't be dismissed without answering, and both answers end in `finishscan`.
	 */
	private boolean promptMending() {
		if (countType.equals("M") && !(srvCod || trnCod) && validScan) {
			new AlertDialog.Builder(this)
			.setMessage("Send Garment to mending?")
			.setCancelable(false)
			.setPositiveButton("Yes", dialogMend)
			.setNegativeButton("No", dialogMend)
			.show();
			return true;
		}
		return false;
	}
	
	DialogInterface.OnClickListener dialogMend = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
	            // `promptCancel` returns false here because the count type is "M", so Yes leads to
	            // `finishscan` as a valid scan.
	            if (promptCancel()) break;
	            finishscan();
	            break;                  
	        case DialogInterface.BUTTON_NEGATIVE:
	        	// With `validScan` and `update` both false and no reason set (the dialog only
	        	// opens for valid scans), `finishscan` writes nothing and only refreshes and saves
	        	// the counters.
	        	validScan = false;
	        	setText("Piece not Scanned");
	            update = false;
	            finishscan();
	            break;
	        }
	    }
	};
	
	/**
	 * Asks for confirmation only under count type "C" for a scan that passed every check. No
	 * leaves the database unchanged, in the same way as the mending dialog.
	 */
	private boolean promptCancel() {
		if (countType.equals("C") && validScan) {
			new AlertDialog.Builder(this)
			.setMessage("Cancel garment?")
			.setCancelable(false)
			.setPositiveButton("Yes", dialogCancel)
			.setNegativeButton("No", dialogCancel)
			.show();
			return true;
		}
		return false;
	}
	
	DialogInterface.OnClickListener dialogCancel = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
	        	finishscan();
	            break;                  
	        case DialogInterface.BUTTON_NEGATIVE:
	        	validScan = false;
	        	setText("Piece not Cancelled");
	            update = false;
	            finishscan();
	            break;
	        }
	    }
	};
	
	/**
	 * Writes the classified scan to the database, refreshes the labels and saves preferences. It
	 * first pads `scan` and picks the column to match on. For example, with an unknown `codeType`,
	 * "ABC123" (6 characters) is padded to 16 and matched on `is_garment`, while a 20-character
	 * code gets the RFID width and matches `is_rfid`.
	 */
	private void finishscan() 
	{
		try {
			String isDate = Helper.getDate();
			// column the scan is matched on, and the other id column
			String keyField = "is_rfid";
			String otherField = "is_garment";
			
			if (this.codeType == 0) {
				scan = Helper.padLeft(scan, 16);
				otherField = "is_rfid";
				keyField = "is_garment";
			} else if (this.codeType == 1) {
				scan = Helper.padLeft(scan, this.so.onARA2T ? 24 : 16);
			} else {
				if(this.scan.length() > 16)
				{
					scan = Helper.padLeft(scan, this.so.onARA2T ? 24 : 16);
				}
				else
				{
					scan = Helper.padLeft(scan, 16);
					otherField = "is_rfid";
					keyField = "is_garment";
				}
				
			}
			
			// Valid scans update `garmwh` for a curtain match, update `garmis` for a known
			// garment, or insert a new row. Invalid scans with `update` set record the reason and
			// date, and duplicates only refresh a stored reason.
			if (validScan) {
				
				// add garment to pieces inventory
				if (curtain) {
					lnDayVS++;
					lnSesVS++;
					
					// Keeps the batch warning visible instead of replacing it with "Piece Scanned"
					// when later codes in the same batch succeed.
					if (lblMessage != null && !lblMessage.getText().equals("Invalid Garment(s) Scanned, See List"))
						setText("Piece Scanned");
					
					// The current status and date move to the previous-value columns before the
					// new status and today's date are written.
					this.adb.execSQL("UPDATE garmwh SET wa_prev_st=wa_proc_st, wa_prev_dt=wa_stat_dt, wa_stat_dt=date('now'), wa_proc_st=?, scanned=1 WHERE wa_garment=? AND wa_rfid=?", 
							new String[] { countType, barcode, rfid });
					
				} else if (found) {
					//not assigned garments are not counted as valid scans
					if(this.NotAssignedScan == false)
					{
						lnDayVS++;
						lnSesVS++;
					}
					
					if (lblMessage != null && !lblMessage.getText().equals("Invalid Garment(s) Scanned, See List"))
					{
						setText("Piece Scanned");
					}
					
					// Marks the row scanned and changed, stores the count type as its status and
					// clears `is_srv_cod`. In Inventory mode it also assigns the row to this
					// counter with `InventoryScan` set to 1.
					this.adb.execSQL(
						"UPDATE garmis " +
						"SET is_stat_dt=?, is_proc_st=?, is_Changed=1, is_scanned=1," +
						"is_srv_cod='', is_cust_stat=?, ScanTime=? " +
						(this.InventoryScans ? (", is_cuid = " + Integer.toString(this.cuid) + ", InventoryScan = 1 ") : " ") +
						"WHERE " + keyField + "=?",
						new String[] { isDate, countType, lsCustStatus, Helper.getDateTime(), scan }
					);
				} else { //if is not found (NEW GARMENT)
					// A new garment under "M" with service codes is handed to CountService instead
					// of being inserted here.
					if (countType.equals("M") && (srvCod || trnCod)) {
						Intent i = new Intent(this, CountService.class);
						i.putExtra("found", found);
						i.putExtra("scan", scan);
						String countCode = "";
						try 
						{
							if (this.cboCountType != null) 
							{
								countCode = (String) this.countCode.get((int )this.cboCountType.getSelectedItemId());
								countCode = countCode.trim();
							}
						} 
						catch (Exception ex) 
						{
						}
						i.putExtra("countCode", countCode);
						i.putExtra("rdCount", this.rdCount);
						i.putExtra("srvCod", srvCod);
						i.putExtra("trnCod", trnCod);
						i.putExtra("lsServCode", lsServCode);
						i.putExtra("lsTranCode", lsTranCode);
						i.putExtra("codeType", this.codeType);
						i.putExtra("ei_noReplaceWO", cint("ei_noReplaceWO"));
						startActivityForResult(i, countService);
						return;
					}
					
					// The new row is keyed on the matched column, and the other id column gets
					// '--'. It is flagged `is_NOF` = 1 with `InvalidScan` "Not on file", unless it
					// was a Not Assigned inventory scan, which gets an empty reason.
					this.adb.execSQL(
						"INSERT INTO garmis(" +
						keyField +
						"," + otherField + 
						", is_changed, is_stat_dt, is_proc_st," +
						"rdCount, is_scanned, is_NOF, is_srv_cod, is_cancel, is_cust_stat, InvalidScan, ScanTime," +
						"is_cuid,InventoryScan,is_CancelScan) VALUES(" +
						"?, '--', 1, ?, ?, " +
						Integer.toString(this.rdCount) +
						", 1, 1, '', '', ?, '" + (this.NotAssignedScan?"":"Not on file") + "', ?," +
						(this.InventoryScans ? Integer.toString(this.cuid) : "0") + // the current count sheet UID
						"," + (InventoryScans ? "1" : "0") +
						",'')",
						new String[] { scan, isDate, countType, lsCustStatus, Helper.getDateTime() }
					);
				}
			} else if (update) { //(invalid scans)
				// The argument list must follow the placeholder order. With a reason the order is
				// date, time, reason, `cancelScan`, scan (five values); without one the reason
				// placeholder and its value are both left out.
				ArrayList<String> args = new ArrayList<String>();
				args.add(isDate);
				args.add(Helper.getDateTime());
				boolean hasReason = !this.invalidReason.trim().equals("");
				if (hasReason)
					args.add(this.invalidReason);
				args.add(this.cancelScan);
				args.add(scan);
				this.adb.execSQL(
					"UPDATE garmis " +
					"SET is_stat_dt=?, is_Scanned=1,ScanTime=?" +
					(hasReason ? ",InvalidScan=?" : "" ) +
					", is_CancelScan=?"+
					(this.InventoryScans ? ", Inventoryscan = 1" : "") +
					" WHERE " + keyField + "=?",
					args.toArray(new String[0])
				);
			} else if(found && !this.invalidReason.trim().equals("")) {
				// Only for duplicates whose stored row already had a reason, which `parseGarment`
				// copied into `invalidReason`.
				this.adb.execSQL(
					"UPDATE garmis " +
					"SET InvalidScan=?,ScanTime=?" +
					" WHERE " + keyField + "=?",
					new String[] { this.invalidReason, Helper.getDateTime(), scan }
				);
			}
			
			// Runs after every branch, so the labels and saved session counters always match the
			// last processed scan.
			updateValues();
			savePreferences();
			
			//The garment has been processed
			if (this.txtGID != null)
			{
				this.txtGID.requestFocus();
			}
		}
		catch (Exception ex) {
			//
		}
	}
	
	//When Service code assign open Countservice
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case countService:
			if (resultCode == RESULT_OK) 
			{
				// A "save" title from CountService adds one to both SC counters. The returned
				// codes and message replace the current ones, and `lldontbind` makes the next
				// `bindData` skip its rebuild.
				if(data.getExtras().getString("title").equals("save")){
						lnDaySC++;
						lnSesSC++;
					updateValues();	
				}
				this.lsServCode = data.getExtras().getString("lsServCode");
				this.lsTranCode = data.getExtras().getString("lsTranCode");
				setText(data.getExtras().getString("lblMessage"));
				
				lldontbind=true;
				if (this.txtGID != null) {
				
					this.txtGID.setText("") ;
					this.txtGID.requestFocus();
				}
				savePreferences();
				 
				
			}

			// The reader was closed in onStop while CountService was open; reopen it with the
			// remembered device.
			if (bluetoothDevice != null) {
				if (mDevice != null)
					mDevice.closeDevice();
				fromActivityResult = true;
				initScanning(bluetoothDevice);
			}
			break;
			
		case connectScanner:
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				// "AlwaysUse" stores the device name and address for auto-connect; otherwise
				// AutoConnect is cleared. A `SecurityException` while reading the device name
				// stops the connection attempt.
				if (extras != null && extras.containsKey("bluetoothDevice")) {
					BluetoothDevice btDevice = (BluetoothDevice) data.getExtras().get("bluetoothDevice");
					if (extras.getBoolean("AlwaysUse")) {
						try
						{
							SharedPreferences settings = getSharedPreferences("RFIDReaderSettings", 0);
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("Device", btDevice.getName());
							editor.putString("DeviceAddress", btDevice.getAddress());
							editor.putBoolean("AutoConnect", extras.getBoolean("AlwaysUse"));
							editor.apply();
						} catch (SecurityException e) {
							Toast.makeText(this, "Bluetooth permissions not enabled", Toast.LENGTH_LONG).show();
							return;
						}
					} else {
						getSharedPreferences("RFIDReaderSettings", 0).edit().putBoolean("AutoConnect", false).apply();
					}
					// Marks the reconnect so the `bindData` that follows the return does not
					// auto-connect a second time.
					fromActivityResult = true;
					initScanning(btDevice);
				}
			} else {
				Bundle extras = data.getExtras();
				if (extras != null && extras.containsKey("Message")) {
					Helper.showAlert(this, "Zalrafen Mobile", extras.getString("Message"));
				}
			}
			break;
			
		case viewInvalid:
			// Reopens the reader closed by `openViewInvalidScans`; `initScanning` ignores a null
			// device.
			fromActivityResult = true;
			initScanning(bluetoothDevice);
			break;
		}
	}
	
	private void initScanning(BluetoothDevice btDevice) {
		if (btDevice == null) return;
		
		new InitScanningWorker(btDevice).execute();
	} 
	
	/**
	 * Builds the spinner labels and refills `countCode`, with position 0 always the blank entry.
	 * With `rt_CountType`, only codes found as a substring of `rt_sel_code` (ignoring case) are
	 * kept and labelled by description: for `rt_sel_code` "m,c" and codes M, C, U, positions 0 to
	 * 2 hold "", "M", "C". Otherwise every row appears as "code | description".
	 */
	private String[] getCountTypes() {
		String[] s = null;
		Cursor st = null;
		String selCode = "";
		
		try {
			// get list of count types from instatus
			st = adb.rawQuery("SELECT st_desc, st_code FROM instatus WHERE st_cs_sel=1");
			
			if (st.getCount() > 0) {
				st.moveToFirst();
				
				// only the count types selected in the options
				if(so.rt_CountType){
					countCode = new Hashtable();
					selCode = so.rt_sel_code.trim().toLowerCase();
					Hashtable tcountCode = new Hashtable();
					Hashtable tm = new Hashtable();
					tm.put("", "      ");
					tcountCode.put(0, "");
					int j=1;

					// `j` gives kept codes contiguous keys 1, 2, …, so the copy loop below can
					// walk 0 to size-1.
					for (int i = 1; i <= st.getCount(); i++) {
						if (!(selCode.trim().toLowerCase()).contains((st.getString(1).trim().toLowerCase())))
						{
							st.moveToNext();
							continue;
						}
						
						tm.put(st.getString(1).trim(), st.getString(0).trim() );
						tcountCode.put(j, st.getString(1).trim() );
						j++;
						st.moveToNext();
					}
					
					s = new String[tcountCode.size()];
						
					for (int i = 0; i < tcountCode.size(); i++) {
						String ht = (String) tcountCode.get(i);
						countCode.put(i, ht);
						s[i] = (String) tm.get(ht);
					}
						
				}
				else{
				
					s = new String[st.getCount() + 1];

					countCode = new Hashtable();

					countCode.put(0, "");
					s[0] = "      ";
					for (int i = 1; i <= st.getCount(); i++) {
						countCode.put(i, st.getString(1).trim());
						s[i] = (st.getString(1).trim() + " | " + st.getString(0).trim());
						st.moveToNext();
					}
				
				}
			}
		} catch (Exception ex) {
			//
		} finally {
			if (st != null)
			{
				st.close();
			}
				
		}
				
		return s;
	}
	
	//Sets the service/transition code flags
	private void setinmaster() {
		this.srvCod = false;
		this.trnCod = false;
		Cursor cur = null; 
		
		//Holder
		try {
			//Table Mast
			cur = this.adb.rawQuery("SELECT ma_srv_cod, ma_trn_cod FROM amPlant");
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				this.srvCod = cur.getInt(0) == 1;
				this.trnCod = cur.getInt(1) == 1;
			}
		} catch (Exception ex) {
			//
		} finally {
			if (cur != null) 
			{
				cur.close();
			}
		}
		
		
	}
	
	/**
	 * Pushes all twelve counters to their labels; any label missing from the layout is skipped.
	 */
	private void updateValues() {
		if (this.lsSesVS != null) this.lsSesVS.setText(Integer.toString(this.lnSesVS).trim());
		if (this.lsSesNOF != null) this.lsSesNOF.setText(Integer.toString(this.lnSesNOF).trim());
		if (this.lsSesDup != null) this.lsSesDup.setText(Integer.toString(this.lnSesDup).trim());		
		if (this.lsSesRP != null) this.lsSesRP.setText(Integer.toString(this.lnSesRP).trim());
		if (this.lsSesSC != null) this.lsSesSC.setText(Integer.toString(this.lnSesSC).trim());
		if (this.lsSesNA != null) this.lsSesNA.setText(Integer.toString(this.lnSesNA).trim());
		if (this.lsDayVS != null) this.lsDayVS.setText(Integer.toString(this.lnDayVS).trim());
		if (this.lsDayNOF != null) this.lsDayNOF.setText(Integer.toString(this.lnDayNOF).trim());
		if (this.lsDayDup != null) this.lsDayDup.setText(Integer.toString(this.lnDayDup).trim());
		if (this.lsDayRP != null) this.lsDayRP.setText(Integer.toString(this.lnDayRP).trim());
		if (this.lsDaySC != null) this.lsDaySC.setText(Integer.toString(this.lnDaySC).trim());
		if (this.lsDayNA != null) this.lsDayNA.setText(Integer.toString(this.lnDayNA).trim());
	}

	/**
	 * `cint`, `cstr` and `cnull` read from the current `cscan` row by column name. A missing
	 * column gives -1, "" and true respectively; for example, `cint("InventoryScan")` on a row
	 * without that column returns -1, so the Inventory duplicate test fails.
	 */
	private int cint(String field) {
		int index = cscan.getColumnIndex(field);
		return index >= 0 ? cscan.getInt(index) : -1;
	}
	private String cstr(String field) {
		int index = cscan.getColumnIndex(field);
		return index >= 0 ? cscan.getString(index).trim() : "";
	}
	private boolean cnull(String field) {
		int index = cscan.getColumnIndex(field);
		return index >= 0 ? cscan.isNull(index) : true;
	}
	//All status notes are shown in the label "lblMessage"
	private void setText(String fieldlMessage)
	{
		if(this.lblMessage != null)
		{
			this.lblMessage.setText(fieldlMessage);
		}
	}
	
	/**
	 * Restores the session counters, count type, service and transition codes, and the garment ID.
	 * Only the non-Inventory setup calls it.
	 */
	private void loadPreferences() {
		SharedPreferences settings = getSharedPreferences("Count", 0);
		this.lnSesVS = settings.getInt("lnSesVS", 0);
		this.lnSesNOF = settings.getInt("lnSesNOF", 0);
		this.lnSesDup = settings.getInt("lnSesDup", 0);
		this.lnSesRP = settings.getInt("lnSesRP", 0);
		this.lnSesSC = settings.getInt("lnSesSC", 0);
		this.lnSesNA = settings.getInt("lnSesNA", 0);
		this.countType = settings.getString("countType", "");
		this.lsServCode = settings.getString("lsServCode", "");
		this.lsTranCode = settings.getString("lsTranCode", "");
		this.GarmID = settings.getString("GarmID","");
		
	}
	
	private void savePreferences() {
		SharedPreferences settings = getSharedPreferences("Count", 0);
		SharedPreferences.Editor editor = settings.edit();
		
		// In Inventory mode only GarmID is saved, so inventory counting does not overwrite the
		// normal session counters or count type.
		if(!this.InventoryScans)
		{
			editor.putInt("lnSesVS", lnSesVS);
			editor.putInt("lnSesNOF", lnSesNOF);
			editor.putInt("lnSesDup", lnSesDup);
			editor.putInt("lnSesRP", lnSesRP);
			editor.putInt("lnSesSC", lnSesSC);
			editor.putInt("lnSesNA", lnSesNA);
			editor.putString("countType", countType);
			editor.putString("lsServCode", lsServCode);
			editor.putString("lsTranCode", lsTranCode);
		}

		editor.putString("GarmID", GarmID);
		editor.commit();
	}
	
	/**
	 * Loads the tag-format columns from the first `amPlant` row, or zero/empty defaults when the
	 * table is empty. If the query throws, the fields keep their earlier values.
	 */
	private void setInmaster() {
		Cursor rs = null;
		try {
			rs = adb.rawQuery("SELECT ma_rfByLength,ma_rf_pre,ma_rf_len,"
					+ "ma_len_lbl,ma_len2, ma_UHF, ma_UHF24 FROM amPlant");

			if (rs.getCount() > 0) {
				rs.moveToFirst();
				ma_rfByLength = rs.getInt(0) == 1;
				ma_rf_pre = rs.getString(1);
				ma_rf_len = rs.getInt(2);
				ma_len_lbl = rs.getInt(3);
				ma_len2 = rs.getDouble(4);
				ma_UHF = rs.getInt(5) == 1;
				ma_UHF24 = rs.getInt(6) == 1;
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
			//
		} finally {
			if (rs != null) {
				rs.close();
			}
		}
	}
	
	@Override
	protected void onStop() {
		// The reader is reopened by `onActivityResult` when a device was remembered, or by
		// `bindData` when auto-connect is set.
		super.onStop();
		if (mDevice != null)
			mDevice.closeDevice();
	}
	private ZalrafenRFIDScanner mDevice;
	boolean fromActivityResult;
	private BluetoothDevice bluetoothDevice;
	
	/**
	 * Receives batches of codes from the reader on the main thread. The message is cleared once
	 * per batch, each code is parsed in scanner mode, and the loop stops at the first code that
	 * returns false.
	 */
	Handler.Callback garmentScannedCallback = new Handler.Callback() {
		@SuppressWarnings("unchecked")
		@Override
		public boolean handleMessage(Message msg) {
			setText("");
			
			ArrayList<String> items = (ArrayList<String>) msg.obj;
			for (String code : items) {
				if (!parseGarment(code, true)) break;
			}
			
			return true;
		}
	};
}
