package com.zalrafen.global;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.ReceiverRegistrar;
import com.zalrafen.operations.PermissionUtil.CallbackFunction;
import com.zalrafen.parents.ZalrafenForm;

import java.util.ArrayList;

/**
 * Reader picker: lists the paired Bluetooth devices and those found by discovery. A pick returns
 * RESULT_OK with "bluetoothDevice" and "AlwaysUse". Leaving without a pick returns RESULT_CANCELED
 * with "AlwaysUse", plus "Message" when Bluetooth cannot be used.
 * The device calls run only after checkForBluetoothAccess has granted what the API level needs.
 */
@SuppressLint("MissingPermission")
public class BluetoothDeviceList extends ZalrafenForm {
    private BluetoothAdapter bluetoothAdapter;
    private boolean showAlwaysUse, alwaysUse;
    private String alwaysUseText;

    private TextView lblStatus;
    private CheckBox chkAlwaysUse;
    private ListView lvDevices;

    /**
     * Kept in the same order as the adapter's rows.
     */
    private final ArrayList<BluetoothDevice> devices = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private boolean receiverRegistered = false;

    @Override
    protected void setScreen() {
        setContentView(R.layout.bluetooth_device_list);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            showAlwaysUse = extras.getBoolean("ShowAlwaysUse", false);
            alwaysUse = extras.getBoolean("AlwaysUse", false);
            alwaysUseText = extras.getString("AlwaysUseText", "");
        }
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Back leaves with this result, so the caller still gets the AlwaysUse choice.
        setCancelledResult(null);
    }

    @Override
    protected void initializeControls() {
        lblStatus = (TextView) findViewById(R.id.lblStatus);
        chkAlwaysUse = (CheckBox) findViewById(R.id.chkAlwaysUse);
        lvDevices = (ListView) findViewById(R.id.lvDevices);

        chkAlwaysUse.setVisibility(showAlwaysUse ? View.VISIBLE : View.GONE);
        chkAlwaysUse.setText(alwaysUseText);
        chkAlwaysUse.setChecked(alwaysUse);

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        lvDevices.setAdapter(adapter);
    }

    @Override
    protected void startEventHandlers() {
        chkAlwaysUse.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                alwaysUse = isChecked;
                setCancelledResult(null);
            }
        });

        lvDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Discovery slows down a connection, so it is stopped before the caller connects.
                bluetoothAdapter.cancelDiscovery();

                Intent intent = new Intent();
                intent.putExtra("bluetoothDevice", devices.get(position));
                intent.putExtra("AlwaysUse", alwaysUse);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    protected void bindData() {
        if (bluetoothAdapter == null) {
            finishWithMessage("This device does not support Bluetooth.");
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            finishWithMessage("Bluetooth is turned off. Turn it on and try again.");
            return;
        }

        checkForBluetoothAccess(new CallbackFunction() {
            @Override
            public void call() {
                listDevices();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Registered only after the permissions were granted, so cancelDiscovery is allowed then.
        if (receiverRegistered) {
            bluetoothAdapter.cancelDiscovery();
            unregisterReceiver(discoveryReceiver);
            receiverRegistered = false;
        }
        super.onDestroy();
    }

    /**
     * Shows the paired devices, then starts discovery; found devices are added by
     * discoveryReceiver.
     */
    private void listDevices() {
        devices.clear();
        adapter.clear();
        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
            addDevice(device);
        }

        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            // API 33+ requires an explicit export flag, passed through ReceiverRegistrar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ReceiverRegistrar.registerReceiver(this, discoveryReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(discoveryReceiver, filter);
            }
            receiverRegistered = true;
        }

        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        lblStatus.setText(bluetoothAdapter.startDiscovery() ? "Searching for devices..." : "");
    }

    private void addDevice(BluetoothDevice device) {
        // BluetoothDevice equality is by address, so a paired device found again is not repeated.
        if (device != null && !devices.contains(device)) {
            String name = device.getName();
            devices.add(device);
            adapter.add((name == null ? "Unknown device" : name) + "\n" + device.getAddress());
        }
    }

    private void setCancelledResult(String message) {
        Intent intent = new Intent();
        intent.putExtra("AlwaysUse", alwaysUse);
        if (message != null) {
            intent.putExtra("Message", message);
        }
        setResult(RESULT_CANCELED, intent);
    }

    private void finishWithMessage(String message) {
        setCancelledResult(message);
        finish();
    }

    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                addDevice((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                lblStatus.setText(devices.isEmpty() ? "No devices found." : "");
            }
        }
    };
}
