/*
 * Lets an operator assign RFID-tagged items from the route load to one customer and delivery unit.
 * It loads the SKU and size rows the customer still needs from the invoice tables and attaches
 * RFIDs already assigned in RouteLoad. Tags from a Bluetooth reader are then sorted into those
 * rows as valid, duplicate or invalid scans, depending on the Assign/Unassign spinner. Accept
 * clears every RouteLoad assignment for the customer and delivery unit, then writes the current
 * rows back, optionally logging invalid tags. A background worker connects the reader and sets the
 * shared mDevice and bluetoothDevice fields. A child click closes the reader and opens a finder
 * screen, and keepState keeps the list intact on return.
 */
package com.zalrafen.forms.bulkassignment;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatToggleButton;

import com.zalrafen.R;
import com.zalrafen.classes.ZalrafenMenuItem;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.forms.count.ZalrafenRFIDScanner;
import com.zalrafen.forms.count.RFIDFinder;
import com.zalrafen.forms.count.ScannerTSL;
import com.zalrafen.global.BluetoothDeviceList;
import com.zalrafen.operations.Helper;
import com.zalrafen.operations.PermissionUtil.CallbackFunction;
import com.zalrafen.parents.ZalrafenForm;
import com.zalrafen.parents.ZalrafenMenu;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Screen state lives in instance fields that the list, menu, activity result and reader worker all
 * read and change on the main thread.
 */
public class BulkAssignment extends ZalrafenForm
{
    /**
     * Rows shown in the expandable list: one per needed SKU and size, plus at most one "Invalid
     * Scans" row with empty SKU and sizes, appended at the end. The same list is given to the
     * adapter, so every change is followed by notifyDataSetChanged.
     */
    private ArrayList<BulkAssignmentRowObject> itemList;
    private BulkAssignmentExpandableListViewAdapter bulkAssignmentExpandableListViewAdapter;
    private TextView tvCustomerName;
    private TextView tvABD;
    private TextView tvRoute;
    private TextView tvConnectionStatus;
    private AppCompatToggleButton readerToggle;
    private Spinner readerAssignType;
    private ExpandableListView elvItems;
    private Button acceptButton;
    private Button cancelButton;
    /**
     * Non-null only after InitScanningWorker connects successfully; a child click treats it as the
     * "reader connected" flag and passes it to the finder screen.
     */
    private BluetoothDevice bluetoothDevice;

    private SpinnerAdapter spinnerAdapter;

    /**
     * cuID and duID come from the intent extras and filter both the invoice query and every
     * RouteLoad read and write.
     */
    private int cuID;
    private int duID;

    /**
     * System options whose flags choose the shape of the needed-quantity query and how invalid
     * scans are handled on accept.
     */
    private SystemOptions so;

    // Menu Item
    private final int MENUITEM_CONNECTDEVICE = 1;
    /**
     * Set true when the finder screen opens so that the next bindData keeps the current list and
     * scans instead of reloading them; cleared again by "Clear all scans".
     */
    private boolean keepState = false;

    /**
     * Menu selection is matched by text equality against these strings, so they double as item
     * identifiers.
     */
    private final String MENUITEMTEXT_CLEARSCANS = "Clear all scans";
    private final String MENUITEMTEXT_CONNECTDEVICE = "Connect to Reader";

    // reader
    private ZalrafenRFIDScanner mDevice = null;

    @Override
    protected void setScreen()
    {
        // Bundle.getInt returns 0 when a key is absent, so a missing CuID or DuID becomes 0.
        setContentView(R.layout.bulk_assignment);

        Bundle extras = getIntent().getExtras();
        cuID = extras.getInt("CuID");
        duID = extras.getInt("DuID");

        //get system options
        if (so == null)
            so = adb.getSystemOptions();
    }

    @Override
    protected void initializeControls()
    {
        tvCustomerName = findViewById(R.id.ba_tv_CustomerName);
        tvABD = findViewById(R.id.ba_tv_ABD);
        tvRoute = findViewById(R.id.ba_tv_Route);
        tvConnectionStatus = findViewById(R.id.ba_tv_ConnectionStatus);
        readerToggle = findViewById(R.id.ba_tb_ReaderToggle);
        readerAssignType = findViewById(R.id.ba_s_AssignType);
        elvItems = findViewById(R.id.ba_elv_Items);
        acceptButton = findViewById(R.id.ba_b_Accept);
        cancelButton = findViewById(R.id.ba_b_Cancel);
    }

    /**
     * When true, the next bindData skips the auto-connect step; onActivityResult sets it before
     * connecting the chosen reader, and bindData always resets it to false at its end.
     */
    private boolean fromActivityResult = false;

    @Override
    protected void startEventHandlers()
    {
        // The toggle's checked state is read directly in garmentScannedCallback; tags are only
        // processed while it is checked.
        readerToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1)
            {
            }
        });

        // The selected text ("Assign" or "Unassign") is read on every scan in processScan and
        // processInvalidScan.
        readerAssignType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }
        });

        // A child click opens the finder for that tag. It needs a connected reader, and it
        // releases the reader first so the finder can use it.
        elvItems.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition,
                                        long id) {
                if (bluetoothDevice == null) {
                    Toast.makeText(BulkAssignment.this, "Please connect a scanner first", Toast.LENGTH_SHORT).show();
                    return false;
                } else {
                    // Unchecking the toggle makes garmentScannedCallback ignore any tags still
                    // arriving before the reader closes.
                    readerToggle.setChecked(false);
                    mDevice.closeDevice();
                    tvConnectionStatus.setText("Reader disconnected...");

                    Toast.makeText(BulkAssignment.this, "Loading RFID Finder, please wait......", Toast.LENGTH_SHORT).show();

                    // The list stays disabled until the callback below opens the finder, which
                    // blocks a second click during the two-second delay.
                    elvItems.setEnabled(false);

                    // wait 2 seconds after closing the reader before opening the finder
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            checkForBluetoothAccess(new CallbackFunction() {
                                @Override
                                public void call() {
                                    // Group and child positions are resolved when the callback
                                    // runs, so itemList must not be reordered between the click
                                    // and this point.
                                    String rfid = itemList.get(groupPosition).GetScannedRFIDs().get(childPosition).GetRFID();
                                    openFinderScreen(rfid);
                                    elvItems.setEnabled(true);
                                }
                            });
                        }
                    }, 2000);
                }

                // Returning true marks the click as handled; the no-reader branch returns false.
                return true;
            }
        });

        elvItems.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                // Returning false lets the list perform its default expand or collapse.
                return false;
            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // getItemInList with empty SKU and sizes finds the "Invalid Scans" row, so any
                // remaining invalid scan blocks accepting unless ignore_invalid_scans is set.
                if (getItemInList("", "", "") != null && !so.ignore_invalid_scans)
                {
                    // you cannot accept if invalid scans are greater than 0
                    Helper.showAlert(BulkAssignment.this, "Zalrafen Systems",
                            "Invalid scans must be cleared before accepting.");
                    return;
                }

                //
                // unassign all scans
                //
                unassignAllItems();

                // Assignments for this customer and unit were just reset to 0/0, so the loop below
                // rebuilds them only from the rows on screen; the counter counts every row
                // written.
                int acceptedScansCount = 0;

                //
                // look through the list of items
                //
                for (BulkAssignmentRowObject item : itemList)
                {
                    // The invalid row is recognised here by its description text, not by its empty
                    // SKU.
                    if (Objects.equals(item.GetDescription(), "Invalid Scans"))//INVALID SCANS
                    {
                        if (so.log_invalid_scans)
                        {
                            //
                            // enter all invalid scans as garment not to be counted
                            //
                            for (BulkAssignmentScanObject invalidScan : item.GetScannedRFIDs())
                            {
                                ContentValues cv = new ContentValues();
                                cv.put("RFID", invalidScan.GetRFID());
                                // Invalid tags are inserted as new rows under the negated customer
                                // id, for example cuID 42 is stored as -42. Those rows also do not
                                // match unassignAllItems, which filters on the positive id.
                                cv.put("CuID", -cuID);
                                cv.put("DuID", duID);
                                cv.put("ScanDate", Helper.getDateTime());
                                cv.put("RouteDate", adb.getRouteDate());
                                cv.put("Branch", adb.getBranch());
                                cv.put("Route", adb.getRoute());
                                cv.put("OperatorID", "");
                                cv.put("SKU", "");
                                cv.put("SizeA", "");
                                cv.put("SizeB", "");

                                // Rows are inserted, not updated, so a tag can gain an extra
                                // RouteLoad row on every accept.
                                adb.insert("RouteLoad", cv);

                                acceptedScansCount++;

                            }
                        }
                    }
                    else
                    {
                        // The counter increases for each scanned tag whether or not the update
                        // matched a RouteLoad row.
                        for (BulkAssignmentScanObject garmentScan : item.GetScannedRFIDs())
                        {
                            //update RouteLoad and set to this customer/delivery unit
                            ContentValues cv = new ContentValues();
                            cv.put("CuID", cuID);
                            cv.put("DuID", duID);

                            // Every RouteLoad row with this RFID is moved to the current customer
                            // and delivery unit.
                            adb.update("RouteLoad", cv, "RFID=?", new String[]{garmentScan.GetRFID()});

                            acceptedScansCount++;
                        }
                    }

                }

                // The dialog only reports the count; the list on screen is not reloaded.
                AlertDialog.Builder builder = new AlertDialog.Builder(BulkAssignment.this);
                builder.setMessage(acceptedScansCount + " Scans Accepted");
                builder.setPositiveButton("Continue", null);
                builder.setCancelable(false);
                builder.show();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
                // Cancel reloads the rows from the database, discarding scans that have not been
                // accepted.
                clearSession();
            }
        });

    }

    /**
     * The database and UI setup runs only when the screen is not returning from the finder, so
     * scans made before opening it survive.
     */
    @Override
    protected void bindData()
    {
        //
        // only do this if we are not resuming from openFinderScreen
        //

        if (!keepState)
        {
            // get customers
            customerInfo = getCustomerInfo();

            // Each view is null-checked before use; tvABD shows account-branch-dept, for example
            // "100-2-5".
            if (tvCustomerName != null)
                tvCustomerName.setText(customerInfo.getString("hh_name"));

            if (tvABD != null)
                tvABD.setText(customerInfo.getString("hh_account") + "-" + customerInfo.getString("hh_branch") + "-" + customerInfo.getString("hh_dept"));

            if (tvRoute != null)
                tvRoute.setText(customerInfo.getString("hh_route"));

            if (readerAssignType != null)
            {
                //Set Adapter
                ArrayAdapter<String> aa = new ArrayAdapter<String>(this, R.layout.spinner_entry_left_small, new String[]{"Assign", "Unassign"});
                // The spinner's "Assign" and "Unassign" entries are compared by text in
                // processScan, so renaming them changes scan behaviour.
                aa.setDropDownViewResource(R.layout.spinner_entry_left_medium);
                readerAssignType.setAdapter(aa);
            }

            if (elvItems != null)
            {
                // getBulkAssignmentData returns null when the query finds no rows, and in that
                // case no adapter is set.
                itemList = getBulkAssignmentData();
                if (itemList != null)
                {
                    bulkAssignmentExpandableListViewAdapter = new BulkAssignmentExpandableListViewAdapter(this, itemList);
                    elvItems.setAdapter(bulkAssignmentExpandableListViewAdapter);
                }
            }
        }

        if (!fromActivityResult) {
            // auto connect if enabled
            SharedPreferences prefs = getSharedPreferences("BulkAssignmentRFIDReaderSettings", 0);
            // These preferences are written in onActivityResult when the user picks a reader with
            // "always use" checked.
            final boolean alwaysUse = prefs.getBoolean("AutoConnect", false);
            final String address = prefs.getString("DeviceAddress", "");
            // Auto-connect needs both the flag and a stored address; the default empty address
            // disables it.
            if (alwaysUse && !address.equals("")) {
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
     * getDefaultAdapter returns null on hardware without Bluetooth, and then nothing connects.
     * getRemoteDevice throws IllegalArgumentException for a malformed address.
     */
    private void connectToBluetoothDevice(String address) {
        BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();

        if (bta != null) {
            BluetoothDevice device = bta.getRemoteDevice(address);
            initScanning(device);
        }
    }

    @Override
    protected void onPrepareZalrafenMenu(ZalrafenMenu menu) {
        super.onPrepareZalrafenMenu(menu);

        // Items from the base menu are cleared so only this screen's two items are shown.
        menu.clearItems();

        menu.addItem(MENUITEMTEXT_CLEARSCANS);

        menu.addItem(MENUITEMTEXT_CONNECTDEVICE);
    }

    @Override
    protected void onMenuItemSelected(ZalrafenMenuItem item) {
        super.onMenuItemSelected(item);

        if (item.Text.equals(MENUITEMTEXT_CLEARSCANS)) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Zalrafen Mobile");
            alert.setMessage("This will clear all scans for this customer, accepted or not. Are you sure you wish to continue?");

            alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Resetting keepState makes the reload in clearAllScans the state that a later
                    // bindData also rebuilds from.
                    keepState = false;
                    clearAllScans();
                }
            });

            alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

            alert.show();
        } else if (item.Text.equals(MENUITEMTEXT_CONNECTDEVICE))
        {
            // The device list opens only after Bluetooth access is confirmed.
            checkForBluetoothAccess(new CallbackFunction() {
                @Override
                public void call() {
                    openConnectBluetoothDevice();
                }
            });
        }

    }

    /**
     * The stored AutoConnect flag is passed in so the device list shows its current value; the
     * result comes back to onActivityResult under MENUITEM_CONNECTDEVICE.
     */
    private void openConnectBluetoothDevice() {
        SharedPreferences prefs = getSharedPreferences("BulkAssignmentRFIDReaderSettings", 0);
        boolean alwaysUse = prefs.getBoolean("AutoConnect", false);

        Intent i = new Intent(BulkAssignment.this, BluetoothDeviceList.class);
        // display always use option in bluetooth screen
        i.putExtra("ShowAlwaysUse", true);
        i.putExtra("AlwaysUse", alwaysUse);
        i.putExtra("AlwaysUseText", "Connect to reader automatically");
        startActivityForResult(i, MENUITEM_CONNECTDEVICE);
    }

    @Override
    protected boolean handleOnBackPressed()
    {
        // Leaving by Back always reports RESULT_OK with an empty intent to the caller.
        setResult(RESULT_OK, new Intent());
        finish();

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case MENUITEM_CONNECTDEVICE:
                if (resultCode == RESULT_OK) {
                    Bundle extras = data.getExtras();
                    if (extras != null && extras.containsKey("bluetoothDevice")) {
                        // The chosen device arrives as a parcelable extra under "bluetoothDevice".
                        BluetoothDevice d = (BluetoothDevice) data.getExtras().get("bluetoothDevice");

                        boolean alwaysUse = extras.getBoolean("AlwaysUse");
                        // With "always use", the device name, address and flag are stored for
                        // auto-connect. Reading the name can throw SecurityException without
                        // Bluetooth permission, and then the screen shows a toast and does not
                        // connect.
                        if (alwaysUse) {
                            try {
                                SharedPreferences.Editor editor = getSharedPreferences("BulkAssignmentRFIDReaderSettings", 0).edit();
                                editor.putString("Device", d.getName());
                                editor.putString("DeviceAddress", d.getAddress());
                                editor.putBoolean("AutoConnect", extras.getBoolean("AlwaysUse"));
                                editor.apply();
                            } catch (SecurityException e) {
                                Toast.makeText(this, "Bluetooth permissions not enabled", Toast.LENGTH_LONG).show();
                                return;
                            }
                        } else {
                            // Without "always use", only auto-connect is switched off; the stored
                            // address is left in place.
                            getSharedPreferences("BulkAssignmentRFIDReaderSettings", 0).edit().putBoolean("AutoConnect", false).apply();
                        }

                        // Set before connecting so the bindData that follows does not start a
                        // second connection from the stored address.
                        fromActivityResult = true;

                        initScanning(d);
                    }
                } else {
                    // load the message
                    Bundle extras = data.getExtras();
                    // A non-OK result can still carry a "Message" extra explaining why no device
                    // was chosen.
                    if (extras != null && extras.containsKey("Message"))
                        Helper.showAlert(BulkAssignment.this, "Zalrafen Mobile", extras.getString("Message"));
                }
                break;
        }
    }

    //
    // get customer details
    //
    private Bundle getCustomerInfo()
    {
        // Header fields for the customer, built by concatenating the numeric cuID into the query.
        Bundle customerInfo = adb.getRecord("SELECT hh_name, hh_account, hh_branch, hh_dept, hh_route FROM rainvhhd WHERE hh_cuid=" + cuID);

        return customerInfo;
    }

    Bundle customerInfo;

    //
    // escape single quotes for use inside a SQL string literal
    //
    private static String escapeSql(String value)
    {
        // Doubles single quotes so a value can sit inside a quoted SQL literal, for example O'Neil
        // becomes O''Neil; null stays null.
        return value == null ? null : value.replace("'", "''");
    }

    //
    // get list of uncounted SKUs and the RFIDs we need to find
    //
    private ArrayList<BulkAssignmentRowObject> getBulkAssignmentData()
    {
        String sql;

        // The needed quantity sums, per detail line, the positive transaction plus adjustment,
        // with non-positive sums counted as 0. For example 5 + (-2) adds 3, but 1 + (-3) adds 0.
        // When PT17 is not required and the requested-quantity option is on, PT17 shelf lines of
        // product type 17 with Requested > 0 add hd_Requested instead.
        sql = !so.cf_pt17req && so.ma_ClRequestedQuantityPT17
            ? "SELECT hd_sku, hd_size_a, hd_size_b, hd_desc, SUM(CASE WHEN hh_pt17shelf = 1 AND hd_pr_type=17 AND hd_Requested>0 THEN hd_Requested WHEN hd_trn_qty + hd_adj_qty > 0 THEN hd_trn_qty + hd_adj_qty ELSE 0 END) AS [QtyNeeded] "
            : "SELECT hd_sku, hd_size_a, hd_size_b, hd_desc, SUM(CASE WHEN hd_trn_qty + hd_adj_qty > 0 THEN hd_trn_qty + hd_adj_qty ELSE 0 END) AS [QtyNeeded] ";

        // Header and detail are joined on invoice and date, and only chipped-linen or mat-tracking
        // lines for this customer are counted.
        sql += "FROM rainvhhd INNER JOIN rainvhdt ON hd_invoice=hh_invoice AND hd_date=hh_date " +
               "WHERE hh_cuid=" + cuID + " AND (sg_ChippedLinen = 1 OR sg_MatTracking = 1) ";

        // With ma_RCBundleLoad, lines of the listed bundle types count as well as lines with a
        // blank type.
        sql += so.ma_RCBundleLoad
                ? "AND TRIM(hd_type) IN ('', 'ARC', 'ARR', 'SRC', 'SRR') "
                : "AND TRIM(hd_type) = '' ";

        // The grouping includes the description, so one SKU and size with two descriptions
        // produces two rows, and getItemInList only ever finds the first of them.
        sql += "GROUP BY hd_sku, hd_size_a, hd_size_b, hd_desc ";

        Bundle[] record = adb.getRecords(sql);

        //
        // if no records were found
        // return null so we can tell we are done
        //
        ArrayList<BulkAssignmentRowObject> list = null;
        // list stays null when there are no records, which callers use to tell that nothing is
        // needed.
        if (record.length > 0)
            list = new ArrayList<BulkAssignmentRowObject>();

        //
        // loop through all the records
        // and load it to a list
        //
        for (Bundle linensUsedQuery : record)
        {
            int rowQty = 0;

            try {
                // A non-numeric QtyNeeded is caught and leaves rowQty at 0; any other exception is
                // rethrown unchanged.
                rowQty = Integer.valueOf(linensUsedQuery.getString("QtyNeeded"));
            } catch (NumberFormatException nfe) {

            } catch (Exception e) {
                throw e;
            }

            // Rows whose needed quantity is 0 or less are left out of the list.
            if (rowQty > 0) {
                BulkAssignmentRowObject baro = new BulkAssignmentRowObject();
                baro.SetSKU(linensUsedQuery.getString("hd_sku"));
                baro.SetSizeA(linensUsedQuery.getString("hd_size_a"));
                baro.SetSizeB(linensUsedQuery.getString("hd_size_b"));
                baro.SetDescription(linensUsedQuery.getString("hd_desc"));
                baro.SetQtyNeeded(rowQty);

                //
                // get existing scans for this item/description and add to row
                //

                String sqlGetScans = "SELECT RFID FROM RouteLoad WHERE CuID=" + cuID + " AND DuID=" + duID + " AND SKU='" + escapeSql(baro.GetSKU()) + "' " +
                        "AND SizeA='" + escapeSql(baro.GetSizeA()) + "' AND SizeB='" + escapeSql(baro.GetSizeB()) + "'";

                // Tags already assigned to this customer and unit with the same SKU and sizes are
                // preloaded as scans with an empty message.
                Bundle[] scans = adb.getRecords(sqlGetScans);
                for (Bundle scan : scans) {
                    String rfid = scan.getString("RFID");
                    baro.AddScannedRFID(rfid, "");
                }

                list.add(baro);
            }
        }

        return list;
    }

    /**
     * Every RouteLoad row assigned to this customer and unit is moved back to 0/0. The negated-id
     * rows written for invalid scans do not match this filter.
     */
    private void unassignAllItems()
    {
        ContentValues cv = new ContentValues();
        cv.put("CuID", 0);
        cv.put("DuID", 0);
        adb.update("RouteLoad", cv, "CuID=? AND DuID=?", new String[]{Integer.toString(cuID), Integer.toString(duID)});
    }

    private void clearSession()
    {
        // itemList and the adapter must already exist from bindData. The list is refilled in place
        // so the adapter, which holds the same list, sees the new rows.
        itemList.clear();
        ArrayList<BulkAssignmentRowObject> bulkAssignmentData = getBulkAssignmentData();
        if (bulkAssignmentData != null)
            itemList.addAll(bulkAssignmentData);
        bulkAssignmentExpandableListViewAdapter.notifyDataSetChanged();
    }

    /**
     * The database is unassigned first so the reload finds no existing scans for the rows.
     */
    private void clearAllScans()
    {
        unassignAllItems();

        clearSession();
    }

    //
    // catch rfids from reader and sort it out as either valid or invalid
    //
    Handler.Callback garmentScannedCallback = new Handler.Callback() {
        // The Handler is created in onPreExecute on the main thread, so this runs on the main
        // thread and processScan can update views. msg.obj carries the list of tag strings read in
        // one batch.
        public boolean handleMessage(Message msg) {
            if (readerToggle.isChecked()) {
                ArrayList<String> foundTagList = (ArrayList<String>) msg.obj;

                for (String rfid : foundTagList) {
                    processScan(rfid);
                }
            }

            return true;
        }
    };

    //
    // initialize the reader and setup the event to catch rfids
    //
    private void initScanning(BluetoothDevice b)
    {
        // A null device is ignored and the current connection state is left unchanged.
        if (b == null)
            return;

        // init scanner
        new InitScanningWorker(b).execute();
    }

    /**
     * Resolves one tag against RouteLoad and the current rows, updates the matching row or the
     * invalid row, and refreshes the list.
     */
    private void processScan(String rfid) {
        //
        // we have a garment tag
        // check if it exist in RouteLoad
        // if so, get the sku and the size
        //
        // RouteLoad and the scanned rows keep the RFID in its stored form, padded to 24
        rfid = Helper.padLeft(rfid, 24);
        String sql = "SELECT * FROM RouteLoad WHERE RFID='" + escapeSql(rfid) + "'";
        // An empty result means the tag is not on the route load at all.
        Bundle garment = adb.getRecord(sql);

        if (garment.isEmpty()) {
            processInvalidScan(rfid, "", "", "");
        } else {
            String sku = garment.getString("SKU");
            String sizeA = garment.getString("SizeA");
            String sizeB = garment.getString("SizeB");

            //
            // find this garment in the list of items
            // if it does not exist, then its invalid
            // otherwise, update existing garments count
            //
            BulkAssignmentRowObject item = getItemInList(sku, sizeA, sizeB);
            // The tag is on the route but its SKU and size match no needed row when item is null.
            if (item != null) {
                //now check from unassign or assign
                String type = readerAssignType.getSelectedItem().toString();
                // In Assign mode, a tag already in the row only raises "Duplicate Scan"; otherwise
                // it is added.
                if (type.equals("Assign")) {
                    if (item.GetScannedRFID(rfid) != null) {
                        Toast.makeText(BulkAssignment.this, "Duplicate Scan", Toast.LENGTH_SHORT).show();
                    } else {
                        item.AddScannedRFID(rfid, "");
                        Toast.makeText(this, "Valid Scan", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    //unassign
                    item.RemoveScannedRFID(rfid);
                    // Unassign reports "Valid Scan" even when the tag was not in the row.
                    Toast.makeText(this, "Valid Scan", Toast.LENGTH_SHORT).show();
                }
            } else {
                processInvalidScan(rfid, sku, sizeA, sizeB);
            }
        }

        // Runs after every path above, including invalid and duplicate scans.
        bulkAssignmentExpandableListViewAdapter.notifyDataSetChanged();
    }

    //
    // add invalid scans to the bottom of the list
    // mark as invalid so they can be handled when the scans are accepted
    //
    private void processInvalidScan(String rfid, String sku, String sizeA, String sizeB) {
        // The invalid row is found by empty SKU and sizes and is created and appended at the end
        // of the list on first use.
        BulkAssignmentRowObject invalidItem = getItemInList("", "", "");

        if (invalidItem == null) {
            invalidItem = new BulkAssignmentRowObject();
            invalidItem.SetSKU("");
            invalidItem.SetSizeA("");
            invalidItem.SetSizeB("");
            invalidItem.SetDescription("Invalid Scans");

            itemList.add(invalidItem);
        }

        // check to see if this is in the list of already scanned items
        String type = readerAssignType.getSelectedItem().toString();
        // Only Assign mode records invalid tags; a tag already in the invalid row is reported as a
        // duplicate.
        if (type.equals("Assign")) {
            if (invalidItem.GetScannedRFID(rfid) != null) {
                Toast.makeText(BulkAssignment.this, "Duplicate Scan", Toast.LENGTH_SHORT).show();
            } else {
                // The toast names the SKU and non-blank sizes, for example SKU "TWL", sizeA "L"
                // and blank sizeB give "SKU TWL L not needed for this customer.". If SKU and sizes
                // are all blank, the chip is reported as not loaded to the route.
                String msg = sku.trim();
                if (!sizeA.trim().equals(""))
                    msg += " " + sizeA.trim();
                if (!sizeB.trim().equals(""))
                    msg += " " + sizeB.trim();

                String descMsg = "";

                if (msg.equals("")) {
                    msg = "Chip " + rfid.trim() + " not loaded to the route.";
                    descMsg = "Chip not loaded to the route.";
                } else {
                    msg = "SKU " + msg + " not needed for this customer.";
                    descMsg = msg;
                }

                // descMsg is stored with the scan; for an unknown chip it leaves out the tag
                // itself.
                invalidItem.AddScannedRFID(rfid, descMsg);

                Toast.makeText(BulkAssignment.this, msg, Toast.LENGTH_SHORT).show();
            }
        } else {
            //unassign
            invalidItem.RemoveScannedRFID(rfid);

            // An empty invalid row is removed so it no longer blocks Accept.
            if (invalidItem.GetQtyScanned() == 0) {
                itemList.remove(invalidItem);
            }
        }
    }

    //
    // loop through the itemList
    // and check if item exist
    //
    private BulkAssignmentRowObject getItemInList(String sku, String sizeA, String sizeB) {
        // Linear search returning the first row whose SKU and sizes are exactly equal, with case
        // and whitespace significant; null when none match.
        for (BulkAssignmentRowObject bulkAssignmentRowObject : itemList) {
            if (bulkAssignmentRowObject.GetSKU().equals(sku) && bulkAssignmentRowObject.GetSizeA().equals(sizeA) && bulkAssignmentRowObject.GetSizeB().equals(sizeB))
                return bulkAssignmentRowObject;
        }

        return null;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The reader is closed whenever the screen stops, but mDevice keeps its reference.
        if (mDevice != null) {
            mDevice.closeDevice();
        }
    }

    public void openFinderScreen(String garment) {
        // keepState makes the next bindData keep the current rows and scans.
        keepState = true;

        Intent intent = new Intent(this, RFIDFinder.class);
        // The BluetoothDevice is passed as a parcelable extra so the finder can reopen the same
        // reader.
        intent.putExtra("scanner", bluetoothDevice);
        intent.putExtra("garment", garment);
        startActivity(intent);
    }

    /**
     * Connects a reader off the main thread and publishes the result to the screen fields when it
     * finishes.
     */
    private class InitScanningWorker extends AsyncTask<String, String, Boolean> {
        private BluetoothDevice device;
        private Handler handler;
        private ZalrafenRFIDScanner scanner;

        public InitScanningWorker(BluetoothDevice device) {
            this.device = device;
        }

        protected void onPreExecute()
        {
            // Runs on the main thread before the background work. Clearing bluetoothDevice makes
            // child clicks refuse to open the finder while connecting, and the Handler here binds
            // garmentScannedCallback to the main thread.
            tvConnectionStatus.setText("Connecting to Reader...");
            bluetoothDevice = null;
            handler = new Handler(garmentScannedCallback);
        }

        protected Boolean doInBackground(String... f_url) {
            // Runs on a background thread and returns false as soon as initialization fails.
            scanner = new ScannerTSL();
            // bluetoothDevice is set only after the connection succeeds, so the
            // child-click check only passes for a connected reader.

            if (!scanner.initialize(device, handler, so)) {
                return false;
            }

            // After a successful initialization, inventory is reset, buzzer and vibration are
            // turned on and power is set to 100 percent.
            scanner.resetInventory();
            scanner.setBuzzer(true);
            scanner.setVibrate(true);
            scanner.setPowerByPct(100);

            return true;
        }

        protected void onProgressUpdate(String... progress) {
        }

        // can use UI thread here
        protected void onPostExecute(Boolean result) {
            // mDevice is set even when connecting failed, so onStop still calls closeDevice on
            // that scanner.
            mDevice = scanner;
            if (result) {
                bluetoothDevice = device;
                Toast.makeText(BulkAssignment.this, "Reader connected!", Toast.LENGTH_SHORT).show();
                tvConnectionStatus.setText("Reader connected!");
            } else {
                Toast.makeText(BulkAssignment.this, "Unable to connect to reader", Toast.LENGTH_LONG).show();
                tvConnectionStatus.setText("Unable to connect to reader");
                bluetoothDevice = null;
            }
        }

    }
}
