/*
 * Exercises the Bluetooth path from the connect menu item: the enable-Bluetooth request and its
 * refusal, picking a bonded device in DeviceListActivity and connecting to a StandInMixer wired to
 * the socket's shadow streams, and listing a device announced by a discovery broadcast. Each test
 * answers activity results by hand with receiveResult, because Robolectric only records the
 * started intents.
 */
package uk.me.coveycrump.android.VMXSerialRemote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.Collections;
import java.util.UUID;

import standin.StandInMixer;

public class BluetoothConnectionTest extends AppTestBase {
    private static final String ADDRESS = "00:11:22:33:44:55";

    private BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * With Bluetooth mode and auto-connect stored and the adapter off, pressing connect must ask
     * to enable Bluetooth. The request intent is returned so the caller can answer it.
     */
    private Intent pressConnectWithBluetoothOff() {
        Harness.prefs("firstrun", false, "vmixerModelPref", MODEL, "vmixerConnectionModePref", "BT",
                "autoConnectPref", true);
        shadowOf(adapter()).setEnabled(false);
        launch();
        menu(activity, R.id.request_connect);
        Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        return enable;
    }

    @Test
    public void refusingToEnableBluetoothStopsAutoConnect() {
        Intent enable = pressConnectWithBluetoothOff();
        // Refusing the request must show the leaving toast and store auto-connect as false.
        shadowOf(activity).receiveResult(enable, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.bt_not_enabled_leaving), toast());
        assertFalse(Harness.prefs().getBoolean("autoConnectPref", true));
    }

    @Test
    public void connectsToThePickedDeviceOverRfcomm() throws Exception {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(device).setName("Console");
        shadowOf(adapter()).setBondedDevices(Collections.singleton(device));
        Intent enable = pressConnectWithBluetoothOff();
        // Bluetooth is switched on before answering OK, so the app goes on to start the device
        // picker.
        shadowOf(adapter()).setEnabled(true);
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;

        DeviceListActivity list = open(DeviceListActivity.class, pick);
        ListView paired = (ListView) list.findViewById(R.id.paired_devices);
        assertEquals("Console\n" + ADDRESS, paired.getAdapter().getItem(0));
        // The stand-in console sits at the other end of the RFCOMM socket
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        ShadowBluetoothSocket link = shadowOf(socket);
        mixer = new StandInMixer("BT", 8, 4, null, null);
        // serve blocks for the life of the link, so it runs on its own thread, and an exception
        // simply ends it.
        new Thread(() -> {
            try {
                mixer.serve(link.getOutputStreamSink(), link.getInputStreamFeeder());
            } catch (Exception e) {
                // the link ended
            }
        }).start();
        // Tapping the first paired entry must finish the picker with RESULT_OK and the bare
        // address cut from the name-and-address line.
        shadowOf(paired).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        Intent result = shadowOf(list).getResultIntent();
        assertEquals(ADDRESS, result.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));

        // The picker's result is handed back to MainActivity by hand. The filled grid and the
        // subtitle show the connection was made.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, result);
        awaitGrid();
        assertEquals("connected to " + ADDRESS, Harness.subtitle(activity));
    }

    @Test
    public void scanningListsDiscoveredDevices() {
        shadowOf(adapter()).setEnabled(true);
        DeviceListActivity list = open(DeviceListActivity.class, new Intent());
        // No device is bonded in this test, so the paired list holds only the placeholder line.
        assertEquals("No devices have been paired",
                ((ListView) list.findViewById(R.id.paired_devices)).getAdapter().getItem(0));
        list.findViewById(R.id.button_scan).performClick();
        assertEquals(list.getString(R.string.scanning), list.getTitle().toString());
        BluetoothDevice found = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        shadowOf(found).setName("Stagebox");
        list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        // Gives the main looper time to deliver the broadcast to the activity's receiver before
        // the list is read.
        Harness.run(100);
        assertEquals("Stagebox\n66:77:88:99:AA:BB",
                ((ListView) list.findViewById(R.id.new_devices)).getAdapter().getItem(0));
    }
}
