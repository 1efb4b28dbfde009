package com.galnenor.iot.lilly.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galnenor.iot.pro2.R;

import java.util.Set;

/**
 * Bluetooth device list activity.
 */
public class BluetoothDeviceListActivity extends BaseActivity implements View.OnClickListener {
    // Return Intent extra
    public static String EXTRA_RE_PAIR = "re_pair";
    public static String EXTRA_DEVICE_ADDRESS = "device_address";
    public static String EXTRA_DEVICE_NAME = "device_name";

    // Member fields
    private BluetoothAdapter bluetoothAdapter;
    private ArrayAdapter<String> devicesAdapter;
    private ListView pairedDevicesList;
    private Button scanButton;

    // The on-click listener for all devices in the ListViews
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int position,
                                long id) {
            // The device MAC address is the last 17 chars in the View
            String info = ((TextView) v).getText().toString();
            // Each entry is "name ( state )\naddress", and an address such as "00:11:22:33:44:55"
            // is 17 characters. The name part keeps the state suffix. While only the none-found
            // text is shown, the list is disabled, so that entry is never parsed here.
            String address = info.substring(info.length() - 17);
            String name = info.substring(0, info.length() - 17);
            // Always reports not yet paired, whatever the entry showed.
            returnDeviceResult(address, false, name);
        }
    };

    // The BroadcastReceiver that listens for discovered devices and
    // re-enables the scan button when discovery is finished
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Add the name and address to an array adapter to show in a ListView
                String stateString = device.getBondState() == BluetoothDevice.BOND_BONDED ? getResources().getText(R.string.has_paired).toString() : getResources().getText(R.string.not_paired).toString();
                // A null name is shown as "null".
                String entry = device.getName() + " ( " + stateString + " )\n" + device.getAddress();

                // Removing and re-adding moves a repeated report to the end without a duplicate.
                // Only exact text matches, so a changed bond state adds a second entry.
                devicesAdapter.remove(entry);
                devicesAdapter.add(entry);
                pairedDevicesList.setEnabled(true);
            }
            // When discovery is finished
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // An empty result shows a placeholder and disables clicks so the placeholder is
                // never parsed as a device.
                if (devicesAdapter.getCount() == 0) {
                    String noDevices = getResources().getText(R.string.none_found).toString();
                    devicesAdapter.add(noDevices);
                    pairedDevicesList.setEnabled(false);
                }

                // The scan button stays disabled from the click until discovery finishes.
                scanButton.setEnabled(true);
            }
        }
    };

    // Helpers
    private void initViews() {
        TextView title_left = findViewById(R.id.tv_title_bar_left);
        TextView title_center = findViewById(R.id.tv_title_bar_center);
        title_left.setText(R.string.str_back);
        title_left.setOnClickListener(this);
        title_center.setText(R.string.select_device);
        scanButton = findViewById(R.id.button_scan);
        scanButton.setOnClickListener(this);
        findViewById(R.id.button_back).setOnClickListener(this);

        devicesAdapter = new ArrayAdapter<>(this, R.layout.app_item_device_list);
        pairedDevicesList = findViewById(R.id.paired_devices);
        pairedDevicesList.setAdapter(devicesAdapter);
        pairedDevicesList.setOnItemClickListener(onItemClickListener);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Paired devices are listed at start. Pressing scan clears them and lists only what
        // discovery finds.
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                devicesAdapter.add(device.getName() +
                        " ( " + getResources().getText(R.string.has_paired) + " )\n" + device.getAddress());
            }
        }
    }

    private void registerDiscoveryReceiver() {
        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(discoveryReceiver, filter);

    }

    private void returnDeviceResult(String address, boolean isPairedYet, String deviceName) {
        // Cancel discovery before returning the result
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }

        Intent intent = new Intent();
        intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
        intent.putExtra(EXTRA_RE_PAIR, isPairedYet);
        intent.putExtra(EXTRA_DEVICE_NAME, deviceName);

        // Set result and finish this Activity
        setResult(RESULT_OK, intent);
        finish();
    }

    private void startDiscovery() {
        Log.d("DeviceListActivity", "doDiscovery()");
        // If we're already discovering, stop it
        setTitle(R.string.scanning);
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        // Empty last time's result and request discovery
        devicesAdapter.clear();
        // Results arrive asynchronously through discoveryReceiver. Discovery that cannot start
        // (Bluetooth off) sends no finished broadcast, so it is finished here.
        if (!bluetoothAdapter.startDiscovery()) {
            discoveryReceiver.onReceive(this, new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_back:
            case R.id.tv_title_bar_left:
                onBackPressed();
                break;
            case R.id.button_scan:
                v.setEnabled(false);
                startDiscovery();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_activity_device_list);
        initViews();
        // The receiver lives from onCreate to onDestroy, so the list keeps updating while the
        // activity is stopped.
        registerDiscoveryReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Make sure we're not doing discovery anymore
        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        // Unregister broadcast listeners
        unregisterReceiver(discoveryReceiver);
        super.onDestroy();
    }
}
