/*
 * Keeps the chosen device and the security choice under the object's lock. When the base class's
 * connect thread calls openLink, it builds a serial-port-profile socket, registers it through hold
 * so a stop can close it mid-connect, connects, and hands its streams to connected. The returned
 * name or address becomes the connected title.
 */
package uk.me.coveycrump.android.VMXSerialRemote;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.util.UUID;

/**
 * Talks to the mixer over a Bluetooth serial port (RFCOMM).
 */
public class BluetoothChatService extends StreamChatService {

    // The serial port profile
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Null until connect is called, so hasPeer is false and restart does nothing before then.
     */
    private BluetoothDevice mDevice = null;
    private boolean mSecure = true;

    public BluetoothChatService(Context context, Handler handler) {
        super(handler);
    }

    /**
     * Connect to the device over RFCOMM in the background.
     */
    public synchronized void connect(BluetoothDevice device, boolean secure) {
        mDevice = device;
        mSecure = secure;
        startConnecting();
    }

    @Override
    protected synchronized boolean hasPeer() {
        return mDevice != null;
    }

    @Override
    protected String openLink(int generation) throws IOException {
        BluetoothDevice device;
        boolean secure;
        // Copied under the lock because openLink runs on the connect thread while connect may
        // change these fields.
        synchronized (this) {
            device = mDevice;
            secure = mSecure;
        }
        BluetoothSocket socket = secure ? device.createRfcommSocketToServiceRecord(SPP_UUID)
                : device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
        hold(generation, socket);
        // Discovery slows a connection down
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) adapter.cancelDiscovery();
        socket.connect();
        connected(generation, socket.getInputStream(), socket.getOutputStream());
        return device.getName() != null ? device.getName() : device.getAddress();
    }
}
