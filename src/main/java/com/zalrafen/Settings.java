/*
 * Shows a list of reader rows, each tied to one preferences file, and lets the user pick a
 * Bluetooth device for any of them. bindData reads each file's "Device" and "AutoConnect" values
 * and builds rows of four strings, whose last entry the adapter stores as the row view's tag. A
 * click reads that tag back, loads the matching file and starts BluetoothDeviceList with the
 * current auto-connect flag and a request code. onActivityResult uses the request code to choose
 * the same file, saves the returned device or the changed flag, and then rebuilds the rows.
 */
package com.zalrafen;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.zalrafen.classes.SystemOptions;
import com.zalrafen.global.BluetoothDeviceList;
import com.zalrafen.operations.Helper;
import com.zalrafen.operations.PermissionUtil.CallbackFunction;
import com.zalrafen.parents.ZalrafenForm;

import java.util.ArrayList;
import java.util.Objects;

public class Settings extends ZalrafenForm {

    /**
     * Row tags that link a clicked row to its preferences file. The adapter sets these as view
     * tags and the click handler compares against them, so a value must stay the same in both
     * places and differ from the others.
     */
    private final String LIST_ITEM_RFID_READER = "1",
            LIST_ITEM_INQUIRY_RFID_READER = "2",
            LIST_ITEM_BULK_ASSIGNMENT_READER = "3";

    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them. Each code
     * maps to the same preferences file as the tag with the same number.
     */
    private static final int CHOOSE_RFID_READER_REQUEST = 1,
            CHOOSE_INQUIRY_RFID_READER_REQUEST = 2,
            CHOOSE_BULK_ASSIGNMENT_READER_REQUEST = 3;

    /**
     * Stays null if the layout has no lvSettings view; the listener setup and bindData then do
     * nothing.
     */
    private ListView lvSettings;

    @Override
    protected void setScreen() {
        setContentView(R.layout.settings_main);
    }

    @Override
    protected void initializeControls() {
        lvSettings = (ListView) findViewById(R.id.lvSettings);
    }

    @Override
    protected void startEventHandlers() {
        // Without this listener, rows still show but tapping them opens no chooser.
        if (lvSettings != null)
            lvSettings.setOnItemClickListener(settingsClickListener);
    }

    /**
     * The chooser is started from the callback handed to checkForBluetoothAccess, not directly
     * from the click.
     */
    private final AdapterView.OnItemClickListener settingsClickListener = (parent, view, position, id) -> {
        checkForBluetoothAccess(new CallbackFunction() {
            @Override
            public void call() {
                // The tag was set by SettingsAdapter.getView from the fourth string of the row. A
                // row whose tag matches none of the three constants does nothing.
                String itemTag = (String) view.getTag();

                if (Objects.equals(itemTag, LIST_ITEM_RFID_READER)) {

                    // The current flag is passed in as "AlwaysUse" so the chooser can show its
                    // "always use" option already set. The same extra comes back in the result to
                    // be compared or saved.
                    SharedPreferences settings = getSharedPreferences("RFIDReaderSettings", MODE_PRIVATE);
                    boolean alwaysUse = settings.getBoolean("AutoConnect", false);

                    Intent intent = new Intent(Settings.this, BluetoothDeviceList.class);
                    intent.putExtra("ShowAlwaysUse", true);
                    intent.putExtra("AlwaysUse", alwaysUse);
                    intent.putExtra("AlwaysUseText", "Connect to reader automatically");
                    // The result arrives in onActivityResult under CHOOSE_RFID_READER_REQUEST,
                    // which writes back to this same "RFIDReaderSettings" file.
                    startActivityForResult(intent, CHOOSE_RFID_READER_REQUEST);

                } else if (Objects.equals(itemTag, LIST_ITEM_INQUIRY_RFID_READER)) {

                    SharedPreferences settings = getSharedPreferences("InquiryRFIDReaderSettings", MODE_PRIVATE);
                    boolean alwaysUse = settings.getBoolean("AutoConnect", false);

                    Intent intent = new Intent(Settings.this, BluetoothDeviceList.class);
                    intent.putExtra("ShowAlwaysUse", true);
                    intent.putExtra("AlwaysUse", alwaysUse);
                    intent.putExtra("AlwaysUseText", "Connect to reader automatically");
                    startActivityForResult(intent, CHOOSE_INQUIRY_RFID_READER_REQUEST);

                } else if (Objects.equals(itemTag, LIST_ITEM_BULK_ASSIGNMENT_READER)) {

                    SharedPreferences settings = getSharedPreferences("BulkAssignmentRFIDReaderSettings", MODE_PRIVATE);
                    boolean alwaysUse = settings.getBoolean("AutoConnect", false);

                    Intent intent = new Intent(Settings.this, BluetoothDeviceList.class);
                    intent.putExtra("ShowAlwaysUse", true);
                    intent.putExtra("AlwaysUse", alwaysUse);
                    intent.putExtra("AlwaysUseText", "Connect to reader automatically");
                    startActivityForResult(intent, CHOOSE_BULK_ASSIGNMENT_READER_REQUEST);
                }
            }
        });
    };

    /**
     * Rebuilds the whole list from stored preferences each time it runs, so any saved change shows
     * once this is called again.
     */
    @Override
    protected void bindData() {
        SystemOptions systemOptions = adb.getSystemOptions();

        if (lvSettings != null) {
            ArrayList<String[]> settingsList = new ArrayList<>();
            // When rt_count is false no rows are added, and the adapter gets an empty list. The
            // bulk assignment row needs both this flag and rt_CLBulkAssignmentOnSite.
            if (systemOptions.rt_count) {
                SharedPreferences settings = getSharedPreferences("RFIDReaderSettings", MODE_PRIVATE);

                // "Not Yet Set" is the default when no device was ever saved, and the later check
                // compares against this exact text.
                String description = settings.getString("Device", "Not Yet Set");
                boolean alwaysUse = settings.getBoolean("AutoConnect", false);

                // The flag decides the text before the device name does. With AutoConnect false
                // the row reads "Manually Connect" even if a device is stored. With true and
                // Device "R1" it reads "R1 - Auto Connect". With true and no device it stays "Not
                // Yet Set".
                if (!alwaysUse)
                    description = "Manually Connect";
                else if (!description.equals("Not Yet Set"))
                    description += " - Auto Connect";

                // Row layout, by index: title, subtitle, status description, tag. getView reads
                // all four, so each row must keep this order and length.
                String[] lvSettingsRdrDevice = new String[]{
                        "Count Station RFID Reader",
                        "Choose the reader for scanning RFIDs",
                        description,
                        LIST_ITEM_RFID_READER
                };

                settingsList.add(lvSettingsRdrDevice);

                SharedPreferences inquirySettings = getSharedPreferences("InquiryRFIDReaderSettings", MODE_PRIVATE);

                String inquiryDescription = inquirySettings.getString("Device", "Not Yet Set");
                boolean inquiryAlwaysUse = inquirySettings.getBoolean("AutoConnect", false);

                if (!inquiryAlwaysUse)
                    inquiryDescription = "Manually Connect";
                else if (!inquiryDescription.equals("Not Yet Set"))
                    inquiryDescription += " - Auto Connect";

                String[] lvSettingsInquiryRdrDevice = new String[]{
                        "Inquiry RFID Reader",
                        "Choose the reader for scanning RFIDs",
                        inquiryDescription,
                        LIST_ITEM_INQUIRY_RFID_READER
                };

                settingsList.add(lvSettingsInquiryRdrDevice);

                // This row only appears inside the rt_count branch, so turning on this flag alone
                // shows nothing.
                if (systemOptions.rt_CLBulkAssignmentOnSite) {
                    SharedPreferences bulkSettings = getSharedPreferences("BulkAssignmentRFIDReaderSettings", MODE_PRIVATE);

                    String bulkDescription = bulkSettings.getString("Device", "Not Yet Set");
                    boolean bulkAlwaysUse = bulkSettings.getBoolean("AutoConnect", false);

                    if (!bulkAlwaysUse)
                        bulkDescription = "Manually Connect";
                    else if (!bulkDescription.equals("Not Yet Set"))
                        bulkDescription += " - Auto Connect";

                    String[] lvSettingsBulkAssignmentRdrDevice = new String[]{
                            "Bulk Assignment RFID Reader",
                            "Choose the reader for scanning RFIDs",
                            bulkDescription,
                            LIST_ITEM_BULK_ASSIGNMENT_READER
                    };

                    settingsList.add(lvSettingsBulkAssignmentRdrDevice);
                }
            }

            // The row list is handed to the adapter and also kept by it for getView. A new adapter
            // is made on each bind rather than updating the old one.
            SettingsAdapter adapter = new SettingsAdapter(Settings.this, R.layout.settings_item, settingsList);

            lvSettings.setAdapter(adapter);
        }
    }

    /**
     * Handles the three chooser results the same way, each writing only its own preferences file.
     * With null data nothing is saved and the list is not rebuilt.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {
            Bundle bundle = null;

            // Any other request code falls through the switch with nothing saved, but the list is
            // still rebuilt.
            switch (requestCode) {
                case CHOOSE_RFID_READER_REQUEST:
                    bundle = data.getExtras();

                    // On RESULT_OK a chosen device is stored. On any other code only the
                    // auto-connect flag may change and an optional message is shown.
                    if (resultCode == Activity.RESULT_OK) {
                        if (bundle != null && bundle.containsKey("bluetoothDevice")) {

                            // Read from extras a second time, which yields the same bundle the
                            // containsKey check just used.
                            BluetoothDevice mBluetoothDevice = (BluetoothDevice) data.getExtras().get("bluetoothDevice");

                            // Returns before saving when the permission is not granted. This also
                            // skips the bindData call at the end, so the rows keep their old text.
                            if (ActivityCompat.checkSelfPermission(Settings.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                                return;

                            if (mBluetoothDevice != null) {

                                String deviceName = mBluetoothDevice.getName();
                                String deviceAddress = mBluetoothDevice.getAddress();
                                SharedPreferences settings = getSharedPreferences("RFIDReaderSettings", MODE_PRIVATE);
                                Editor editor = settings.edit();
                                editor.putString("Device", deviceName);
                                editor.putString("DeviceAddress", deviceAddress);
                                // getBoolean gives false when "AlwaysUse" is absent, so a result
                                // without that extra saves the device with auto-connect off.
                                editor.putBoolean("AutoConnect", bundle.getBoolean("AlwaysUse"));
                                editor.apply();
                            }
                        }
                    } else {
                        // The user backed out without choosing a device, but may have flipped the
                        // "always use" option. It is synced here only when it differs from the
                        // stored flag.
                        if (bundle != null && bundle.containsKey("AlwaysUse")) {
                            SharedPreferences settings = getSharedPreferences("RFIDReaderSettings", MODE_PRIVATE);
                            String deviceName = settings.getString("Device", "");
                            boolean savedAutoConnect = settings.getBoolean("AutoConnect", false);
                            Editor editor = settings.edit();
                            // Worked case: stored false, returned true, Device "" means nothing is
                            // written. Stored false, returned true, Device "R1" writes true.
                            // Stored true, returned false always writes false.
                            if (bundle.getBoolean("AlwaysUse") != savedAutoConnect) {
                                if (bundle.getBoolean("AlwaysUse")) {
                                    // The default here is "", not "Not Yet Set", so an empty name
                                    // means no device was ever saved. Auto-connect is then left
                                    // off.
                                    if (!deviceName.isEmpty()) {
                                        editor.putBoolean("AutoConnect", true);
                                    }
                                } else {
                                    editor.putBoolean("AutoConnect", false);
                                }
                            }
                            // Runs even when nothing was put. apply() writes to memory at once and
                            // to disk in the background.
                            editor.apply();
                        }
                        // This check is separate from the flag sync above, so a result may both
                        // update the flag and show an alert.
                        if (bundle != null && bundle.containsKey("Message")) {
                            String message = bundle.getString("Message");
                            Helper.showAlert(Settings.this, "Zalrafen Mobile", message);
                        }
                    }
                    break;
                // Same steps as the first case, but for "InquiryRFIDReaderSettings". A change to
                // one case's rules must be copied to the others to keep the three readers alike.
                case CHOOSE_INQUIRY_RFID_READER_REQUEST:
                    bundle = data.getExtras();

                    if (resultCode == Activity.RESULT_OK) {
                        if (bundle != null && bundle.containsKey("bluetoothDevice")) {

                            BluetoothDevice mBluetoothDevice = (BluetoothDevice) data.getExtras().get("bluetoothDevice");

                            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                                return;

                            if (mBluetoothDevice != null) {

                                String deviceName = mBluetoothDevice.getName();
                                String deviceAddress = mBluetoothDevice.getAddress();
                                SharedPreferences settings = getSharedPreferences("InquiryRFIDReaderSettings", MODE_PRIVATE);
                                Editor editor = settings.edit();
                                editor.putString("Device", deviceName);
                                editor.putString("DeviceAddress", deviceAddress);
                                editor.putBoolean("AutoConnect", bundle.getBoolean("AlwaysUse"));
                                editor.apply();
                            }
                        }
                    } else {
                        if (bundle != null && bundle.containsKey("AlwaysUse")) {
                            SharedPreferences settings = getSharedPreferences("InquiryRFIDReaderSettings", MODE_PRIVATE);
                            String deviceName = settings.getString("Device", "");
                            boolean savedAutoConnect = settings.getBoolean("AutoConnect", false);
                            Editor editor = settings.edit();
                            if (bundle.getBoolean("AlwaysUse") != savedAutoConnect) {
                                if (bundle.getBoolean("AlwaysUse")) {
                                    if (!deviceName.isEmpty()) {
                                        editor.putBoolean("AutoConnect", true);
                                    }
                                } else {
                                    editor.putBoolean("AutoConnect", false);
                                }
                            }
                            editor.apply();
                        }
                        if (bundle != null && bundle.containsKey("Message")) {
                            String message = bundle.getString("Message");
                            Helper.showAlert(Settings.this, "Zalrafen Mobile", message);
                        }
                    }
                    break;
                // Same steps again, for "BulkAssignmentRFIDReaderSettings". The row for this file
                // only exists when rt_CLBulkAssignmentOnSite is on, but the result is handled
                // either way.
                case CHOOSE_BULK_ASSIGNMENT_READER_REQUEST:
                    bundle = data.getExtras();

                    if (resultCode == Activity.RESULT_OK) {
                        if (bundle != null && bundle.containsKey("bluetoothDevice")) {

                            BluetoothDevice mBluetoothDevice = (BluetoothDevice) data.getExtras().get("bluetoothDevice");

                            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                                return;

                            if (mBluetoothDevice != null) {
                                String deviceName = mBluetoothDevice.getName();
                                String deviceAddress = mBluetoothDevice.getAddress();
                                SharedPreferences settings = getSharedPreferences("BulkAssignmentRFIDReaderSettings", MODE_PRIVATE);
                                Editor editor = settings.edit();
                                editor.putString("Device", deviceName);
                                editor.putString("DeviceAddress", deviceAddress);
                                editor.putBoolean("AutoConnect", bundle.getBoolean("AlwaysUse"));
                                editor.apply();
                            }
                        }
                    } else {
                        if (bundle != null && bundle.containsKey("AlwaysUse")) {
                            SharedPreferences settings = getSharedPreferences("BulkAssignmentRFIDReaderSettings", MODE_PRIVATE);
                            String deviceName = settings.getString("Device", "");
                            boolean savedAutoConnect = settings.getBoolean("AutoConnect", false);
                            Editor editor = settings.edit();
                            if (bundle.getBoolean("AlwaysUse") != savedAutoConnect) {
                                if (bundle.getBoolean("AlwaysUse")) {
                                    if (!deviceName.isEmpty()) {
                                        editor.putBoolean("AutoConnect", true);
                                    }
                                } else {
                                    editor.putBoolean("AutoConnect", false);
                                }
                            }
                            editor.apply();
                        }
                        if (bundle != null && bundle.containsKey("Message")) {
                            String message = bundle.getString("Message");
                            Helper.showAlert(Settings.this, "Zalrafen Mobile", message);
                        }
                    }
                    break;
            }
            // onStart built the rows before the pick was saved.
            bindData();
        }
    }

    /**
     * Turns each four-string row into a settings_item view and sets its tag, which the click
     * listener later reads. The lint check for the view-holder pattern is suppressed because the
     * text views are looked up on every call.
     */
    @SuppressLint("ViewHolder")
    private class SettingsAdapter extends ArrayAdapter<String[]> {

        /**
         * The same list object bindData built, read by position in getView.
         */
        private final ArrayList<String[]> settings;

        public SettingsAdapter(Context context, int listItemId, ArrayList<String[]> settings) {
            super(context, listItemId, settings);
            this.settings = settings;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // A recycled view is reused as is. Its text and tag are overwritten below, so no old
            // row data is left behind.
            if (view == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                view = vi.inflate(R.layout.settings_item, parent, false);
            }

            // setting the ID and text for every items in the list
            String[] itemText = settings.get(position);

            // A null or empty row leaves the view as it was. With a recycled view this means the
            // previous row's text and tag remain.
            if (itemText != null && itemText.length > 0) {
                // visual settings for the list item
                TextView mainText = (TextView) view.findViewById(R.id.tvMainText);
                if (mainText != null) {
                    mainText.setText(itemText[0]);
                }

                TextView subText = (TextView) view.findViewById(R.id.tvSubText);
                if (subText != null) {
                    subText.setText(itemText[1]);
                }

                TextView subText2 = (TextView) view.findViewById(R.id.tvSubText2);
                if (subText2 != null) {
                    subText2.setText(itemText[2]);
                }

                // The tag is what settingsClickListener compares against the LIST_ITEM constants
                // to decide which reader file to open.
                view.setTag(itemText[3]);
            }

            return view;
        }
    }
}
