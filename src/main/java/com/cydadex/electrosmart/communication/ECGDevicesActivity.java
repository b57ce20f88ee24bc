package com.cydadex.electrosmart.communication;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cydadex.electrosmart.R;

import java.util.ArrayList;
import java.util.Set;

/**
 * The Bluetooth device picker: it lists the paired devices whose name contains the filter, and
 * the scan button looks for more. A tap returns the device; back returns RESULT_CANCELED.
 */
public class ECGDevicesActivity extends Activity {

    /**
     * In: the name that the listed devices must match.
     */
    public static final String EXTRA_DEVICE_NAME_FILTER = "EXTRA_DEVICE_NAME_FILTER";

    /**
     * Out, with RESULT_OK: the picked device's address and name.
     */
    public static final String EXTRA_DEVICE_ADDRESS = "external_device_address";
    public static final String EXTRA_DEVICE_NAME = "external_device_name";

    private BluetoothAdapter mBluetoothAdapter;
    private String mNameFilter;

    private ArrayAdapter<String> mPairedDevicesAdapter;
    private ArrayAdapter<String> mNewDevicesAdapter;
    /**
     * The devices behind the rows of each list; a list's "none" row has none.
     */
    private ArrayList<BluetoothDevice> mPairedDevices = new ArrayList<BluetoothDevice>();
    private ArrayList<BluetoothDevice> mNewDevices = new ArrayList<BluetoothDevice>();

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED
                        && matches(device) && !mNewDevices.contains(device)) {
                    mNewDevices.add(device);
                    mNewDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                setTitle(R.string.select_device);
                if (mNewDevices.isEmpty()) {
                    mNewDevicesAdapter.add(getString(R.string.none_found));
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_devices);
        setResult(Activity.RESULT_CANCELED);

        mNameFilter = getIntent().getStringExtra(EXTRA_DEVICE_NAME_FILTER);
        if (mNameFilter == null) {
            mNameFilter = "";
        }
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        mPairedDevicesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        mNewDevicesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
        pairedListView.setAdapter(mPairedDevicesAdapter);
        pairedListView.setOnItemClickListener(new DeviceClickListener(mPairedDevices));
        ListView newListView = (ListView) findViewById(R.id.new_devices);
        newListView.setAdapter(mNewDevicesAdapter);
        newListView.setOnItemClickListener(new DeviceClickListener(mNewDevices));

        findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doDiscovery();
                view.setVisibility(View.GONE);
            }
        });

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mReceiver, filter);

        // The adapter gives no set while Bluetooth is off.
        Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
        if (bondedDevices != null) {
            for (BluetoothDevice device : bondedDevices) {
                if (matches(device)) {
                    mPairedDevices.add(device);
                    mPairedDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
                }
            }
        }
        if (mPairedDevices.isEmpty()) {
            mPairedDevicesAdapter.add(getString(R.string.none_paired));
        } else {
            findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        mBluetoothAdapter.cancelDiscovery();
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    private boolean matches(BluetoothDevice device) {
        String name = device.getName();
        return name != null && name.contains(mNameFilter);
    }

    private void doDiscovery() {
        setTitle(R.string.scanning);
        findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        mBluetoothAdapter.startDiscovery();
    }

    /**
     * Returns the device of the tapped row.
     */
    private class DeviceClickListener implements AdapterView.OnItemClickListener {

        private final ArrayList<BluetoothDevice> mDevices;

        DeviceClickListener(ArrayList<BluetoothDevice> devices) {
            mDevices = devices;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position >= mDevices.size()) {
                return;
            }
            mBluetoothAdapter.cancelDiscovery();
            BluetoothDevice device = mDevices.get(position);
            Intent intent = new Intent();
            intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
            intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }
}
