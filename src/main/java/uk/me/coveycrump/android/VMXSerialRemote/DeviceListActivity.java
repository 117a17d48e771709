/*
 * Shows bonded devices at once and, after the scan button is pressed, unbonded ones found by
 * discovery. A receiver registered for the activity's whole life fills the second list and resets
 * the title when discovery ends. Both lists share one click listener, which stops discovery and
 * finishes with the tapped entry's address as the result. Entries are built as name, newline,
 * address, and the listener depends on that layout.
 */
package uk.me.coveycrump.android.VMXSerialRemote;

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
import android.widget.TextView;

import java.util.Set;

/**
 * Lists the paired Bluetooth devices and, after a scan, the others in range. A tap on one returns
 * its address to the caller under EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends Activity {

    // Return Intent extra
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    /**
     * Fetched in onCreate and used for the bonded list and for starting and cancelling discovery.
     */
    private BluetoothAdapter mBtAdapter;
    private ArrayAdapter<String> mNewDevicesArrayAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);

        // Backing out of the list returns no device
        setResult(Activity.RESULT_CANCELED);

        findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doDiscovery();
                // Hidden after one press, so this button cannot start a second scan.
                v.setVisibility(View.GONE);
            }
        });

        ArrayAdapter<String> pairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
        mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);

        ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
        pairedListView.setAdapter(pairedDevicesArrayAdapter);
        pairedListView.setOnItemClickListener(mDeviceClickListener);
        ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
        newDevicesListView.setOnItemClickListener(mDeviceClickListener);

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered before any scan can start, so no found-device broadcast is missed; onDestroy
        // unregisters it.
        registerReceiver(mReceiver, filter);

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
        if (pairedDevices != null && pairedDevices.size() > 0) {
            findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
            for (BluetoothDevice device : pairedDevices) {
                pairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
            }
        } else {
            // With nothing bonded, the list holds one placeholder line, and that line can still be
            // tapped.
            pairedDevicesArrayAdapter.add(getResources().getText(R.string.none_paired).toString());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Discovery runs in the adapter, outside this activity, so it is cancelled here as the
        // screen goes away.
        if (mBtAdapter != null) mBtAdapter.cancelDiscovery();
        unregisterReceiver(mReceiver);
    }

    private void doDiscovery() {
        setTitle(R.string.scanning);
        findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
        // A running scan is cancelled first so that startDiscovery begins a fresh one.
        if (mBtAdapter.isDiscovering()) mBtAdapter.cancelDiscovery();
        mBtAdapter.startDiscovery();
    }

    private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            // Any scan is stopped before the result goes back, since the caller is about to
            // connect.
            mBtAdapter.cancelDiscovery();
            // The address is the last 17 characters of the entry
            String info = ((TextView) v).getText().toString();
            // Entries shorter than an address are ignored, and the activity stays open. For an
            // entry of "Console", a newline and a 17-character address, the length is 25, so
            // substring(8) yields the address alone.
            if (info.length() < 17) return;
            Intent intent = new Intent();
            intent.putExtra(EXTRA_DEVICE_ADDRESS, info.substring(info.length() - 17));
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    // Adds each device that a scan finds and is not paired already
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bonded devices are skipped because the paired list already shows them; a missing
                // device extra is ignored.
                if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                setTitle(R.string.select_device);
                // The placeholder is added only when the scan found nothing, so a finished scan
                // never leaves this list blank.
                if (mNewDevicesArrayAdapter.getCount() == 0) {
                    mNewDevicesArrayAdapter.add(getResources().getText(R.string.none_found).toString());
                }
            }
        }
    };
}
