package uk.me.coveycrump.android.VMXSerialRemote;

import android.content.Context;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Talks to the mixer over TCP, through a serial-to-TCP converter (IPCOM) or a VMXProxy server.
 */
public class WifiChatService extends StreamChatService {

    // How long a search for a VMXProxy server may take before giving up
    private static final int DISCOVERY_TIMEOUT_MS = 10000;
    private static final int CONNECT_TIMEOUT_MS = 10000;

    private String mAddress = null;
    private int mPort = 0;

    public WifiChatService(Context context, Handler handler) {
        super(handler);
    }

    /**
     * Connect over TCP to address:port in the background.
     */
    public synchronized void connect(String address, int port) {
        mAddress = address;
        mPort = port;
        startConnecting();
    }

    /**
     * Look for a VMXProxy server with the helper, then connect to the host and port it resolves.
     */
    public synchronized void discoverAndConnect(final NsdHelper helper) {
        stop();
        setState(STATE_LISTEN);
        new Thread("ChatServiceDiscover") {
            @Override
            public void run() {
                helper.discoverServices();
                NsdServiceInfo info = null;
                long end = System.currentTimeMillis() + DISCOVERY_TIMEOUT_MS;
                try {
                    while (info == null && System.currentTimeMillis() < end
                            && WifiChatService.this.getState() == STATE_LISTEN) {
                        Thread.sleep(100);
                        info = helper.getChosenServiceInfo();
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                helper.stopDiscovery();
                synchronized (WifiChatService.this) {
                    // A stop or another connection came in while searching
                    if (WifiChatService.this.getState() != STATE_LISTEN) return;
                    if (info != null) {
                        connect(info.getHost().getHostAddress(), info.getPort());
                    } else {
                        sendText(MESSAGE_TOAST, MainActivity.TOAST, "Unable to find VMX Proxy Service");
                        setState(STATE_NONE);
                    }
                }
            }
        }.start();
    }

    @Override
    protected synchronized boolean hasPeer() {
        return mAddress != null;
    }

    @Override
    protected String openLink(int generation) throws IOException {
        String address;
        int port;
        synchronized (this) {
            address = mAddress;
            port = mPort;
        }
        Socket socket = new Socket();
        hold(generation, socket);
        socket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT_MS);
        connected(generation, socket.getInputStream(), socket.getOutputStream());
        return address + ":" + port;
    }
}
