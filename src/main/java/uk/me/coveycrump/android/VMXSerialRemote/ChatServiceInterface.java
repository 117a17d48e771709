package uk.me.coveycrump.android.VMXSerialRemote;

import android.os.Handler;

/**
 * Common interface for the communications services that exchange data
 * with the mixer and report their state to a Handler.
 */
public interface ChatServiceInterface {

    // Constants that indicate the current connection state
    public static final int STATE_NONE = 0;       // we're doing nothing
    public static final int STATE_LISTEN = 1;     // now listening for incoming connections
    public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 3;  // now connected to a remote device
    
    // Message types sent to the Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    /**
     * Sent after data arrives; receivers then check the manager for changes.
     */
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    
    // Agreed interface for callbacks from the communications service
    public static interface ClientCallbackInterface {
    	/**
    	 * Receives raw bytes read from the link. Parsing them is left to the callee.
    	 */
    	void receiverCallback(byte[] readBuffer);
    }
    
    public void registerCallbacks(ClientCallbackInterface cb);
    public void unregisterCallbacks();
    /**
     * Redirects state and read messages to another Handler. Each screen calls this on resume so
     * the foreground one receives them.
     */
    public void changeHandler(Handler ph);
    public int getState();

    public void restart();
    public void stop();
    public void write(byte[] out);
}
