package uk.me.coveycrump.android.VMXSerialRemote;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * This is the main activity for the VMXSerialRemote software.  It is responsible for the coordinating
 * the application, especially user inputs both through controls and external devices
 * (Bluetooth, WiFi, etc).
 */
public class MainActivity extends Activity {

    // Debugging
    private static final String TAG = "MainActivity";
    private static final boolean D = false;

    // Keys used in messages from the chat service Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";

    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
    /**
     * Each request code must be distinct, because onActivityResult dispatches on it alone.
     */
    private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
    private static final int REQUEST_ENABLE_BT = 3;
    private static final int RETURN_FROM_SETTINGS = 4;
    private static final int RETURN_FROM_INPUT_ADJUSTMENT = 5;

    // Intent extras
    public final static String INPUT_CHANNEL_MESSAGE = "com.example.VMXSerialRemote.INPUT_CHANNEL";
    
    // Layout Views
    private GridView mVMIBasicView;
    private EditText mOutEditText;
    private Button mSendButton;
    private Spinner mSpinner;
    private TextView mSceneTextView;
    private TextView mUnconnectedTextView;
    private int defaultTextColor;

    // Name of the connected device
    private String mConnectedDeviceName = null;
    // The array adapter for the main view
    private VMixerInputAdapter mVMIArrayAdapter;
    // Local Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter = null;
    // Member object for the input chat client service
    private ChatServiceInterface mChatService = null;

    // Handler receiving messages from the chat service
    IncomingHandler mHandler = new IncomingHandler(this);

    private boolean showHelpAtStartup = false;
    /**
     * Set only when the user agreed to enable Bluetooth from inside the app; onDestroy then turns
     * Bluetooth off again.
     */
    private boolean enabledBTinsideApp = false;

    /**
     * Set from the model preference in setupVMI; it bounds every loop over inputChannels.
     */
    private int mixerChannels;
    
    // Used for avahi/bonjour discovery
    private NsdHelper mNsdHelper = null;
    private Boolean connectOnStartup = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up the window layout
        setContentView(R.layout.main);

        // Initialize the NDSHelper service (only possible on API 16+) for avahi/bonjour
        if ( mNsdHelper == null  &&  Build.VERSION.SDK_INT >= 16 ) {
            // NSD needs API 16. Below that mNsdHelper stays null, and startConnection checks for
            // this before searching for a VMXProxy server.
            mNsdHelper = new NsdHelper(this);
            mNsdHelper.initializeNsd();
        }

        // See if sufficient bluetooth resources are present and ready to go if we need them
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Show help splash screen on first run
        showHelpAtStartup = true;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Locate the key views
        mVMIBasicView = (GridView) findViewById(R.id.in);
        mOutEditText = (EditText) findViewById(R.id.edit_text_out);
        mSendButton = (Button) findViewById(R.id.button_send);
        mSpinner = (Spinner) findViewById(R.id.auxFaderSpinner);
        mSceneTextView = (TextView) findViewById(R.id.sceneTextView);
        mUnconnectedTextView = (TextView) findViewById(R.id.unconnectedTextView);

        // Save default color.  Note that we must do this before it can be modified.
        defaultTextColor = mSceneTextView.getTextColors().getDefaultColor();

        // Inform the user that we have enabled home...it's subtle
        ActionBar actionBar = getActionBar();
        if (actionBar != null) actionBar.setHomeButtonEnabled(true);

        // An input type of 0 stops the soft keyboard opening while nothing is connected. setupVMI
        // restores TYPE_CLASS_TEXT.
        if ( mVMIBasicView.getCount() == 0 ) {
            // If we have 0 elements in the view then we have no mixer connected
            // and no need for an IME
            mOutEditText.setInputType(0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // See if the user wants to see the command text box
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        if ( sharedPrefs.getBoolean("showCommandTextBoxPref", false) == true ) {
            mOutEditText.setVisibility(View.VISIBLE);
            mSendButton.setVisibility(View.VISIBLE);
        } else {
            mOutEditText.setVisibility(View.GONE);
            mSendButton.setVisibility(View.GONE);
        }
        
        // Show the mixer controls only if there is a connection to send commands
        if ( SharedResources.getInstance().mVMSM != null ) {
            // This visibility mirrors what setupVMI and closeVMI set, keyed on whether a serial
            // manager exists.
            mSpinner.setVisibility(View.VISIBLE);
            mSceneTextView.setVisibility(View.VISIBLE);
            mUnconnectedTextView.setVisibility(View.GONE);
        } else {
            mSpinner.setVisibility(View.GONE);
            mSceneTextView.setVisibility(View.GONE);
            mUnconnectedTextView.setText(getUnconnectedMessage());
            mUnconnectedTextView.setVisibility(View.VISIBLE);
        }

        // Grab the connectOnStartup setting
        connectOnStartup = sharedPrefs.getBoolean("autoConnectPref", false);

        // Starting conditions
        if ( mChatService != null ) {
            //already have a connection from an earlier visit
            // Only if the state is STATE_NONE, do we know that we haven't started already
            if (mChatService.getState() == ChatServiceInterface.STATE_NONE) {
                // Start the Bluetooth or Wifi services, as appropriate
                mChatService.restart();
            }
            // Replace the destination handler
            mChatService.changeHandler(mHandler);
        } else {
            //new to app
            if ( connectOnStartup ) {
                // Try to start a connection to whatever is specified in settings
                startConnection();
                
            } else if ( showHelpAtStartup == true && 
                    sharedPrefs.getBoolean("firstrun", true) == true ) {
                // Indicate that the first run has occurred
                SharedPreferences.Editor editor = sharedPrefs.edit();
                // The flag is committed before the overlays appear, so help shows only once even
                // if the app closes while it is open.
                editor.putBoolean("firstrun", false);
                editor.commit();
                // If this is the first run, display the help screens.
                showOverlay(R.layout.vmi_description_view);
                // The splash is shown last, so it sits above the description and is dismissed
                // first.
                showOverlay(R.layout.vmi_splash);
            }
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Close the VMX Input Channels
        closeVMI();

        // Stop the ChatServiceInterface services
        if ( mChatService != null ) {
            // The shared reference is cleared with the local one so that no other screen keeps
            // using a stopped service.
            mChatService.stop();
            mChatService = null;
            SharedResources.getInstance().mChatService = null;
        }

        // If we enabled Bluetooth from within the app, disable it now
        if ( mBluetoothAdapter != null && enabledBTinsideApp == true )
            mBluetoothAdapter.disable();

        // Stop avahi/bonjour services
        if ( mNsdHelper != null ) mNsdHelper.tearDown();
    }
    
    /**
     * Make the device discoverable.  Not currently used.
     */
    private void ensureDiscoverable() {
        if ( mBluetoothAdapter != null && mBluetoothAdapter.getScanMode() !=
            BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            // Asks for 300 seconds of discoverability.
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            startActivity(discoverableIntent);
        }
    }

    /**
     * Change the title bar to reflect the current status
     * 
     * @param resId The message to set
     */
    private final void setStatus(int resId) {
        // There is no action bar when the theme lacks one; the status is then not shown.
        final ActionBar actionBar = getActionBar();
        if (null == actionBar) {
            return;
        }
        actionBar.setSubtitle(resId);
    }

    /**
     * Change the title bar to reflect the current status
     * 
     * @param subTitle The message to set
     */
    private final void setStatus(CharSequence subTitle) {
        final ActionBar actionBar = getActionBar();
        if (null == actionBar) {
            return;
        }
        actionBar.setSubtitle(subTitle);
    }
    
    /**
     * Update the view to show name changes and such.
     */
    private void updateView() {
        VMixerSerialManager mVMSM = SharedResources.getInstance().mVMSM;
        // Update the scene name
        if ( mVMSM != null ) {
            mSceneTextView.setText( mVMSM.sceneName + "\n" + "Scene " + 
                    mVMSM.sceneNumberString );
            // Update the aux names
            if ( mVMSM.hasAuxOutputNamesChanged() ) {
                ArrayAdapter<String> AuxSpinnerAdapt = populateSpinner();
                // Swapping the adapter resets the selection, so the position is saved first and
                // restored afterwards.
                int oldPos = mSpinner.getSelectedItemPosition();
                mSpinner.setAdapter( AuxSpinnerAdapt );
                mSpinner.setSelection( oldPos, true );
            }
        }
        // Update the channels
        if ( mVMIArrayAdapter != null )
            mVMIArrayAdapter.notifyDataSetChanged();
    }

    /**
     * Prevent leaks
     */
    static class IncomingHandler extends Handler {
        /**
         * A static class with a weak reference, so queued messages do not keep the activity alive.
         */
        private final WeakReference<MainActivity> mActivity; 
        IncomingHandler(MainActivity activity) {
            mActivity = new WeakReference<MainActivity>(activity);  
        }  

        @Override  
        public void handleMessage(Message msg) {  
            // The handler holds the activity only weakly. Messages that arrive after the activity
            // has been collected are dropped.
            MainActivity activity = mActivity.get();
            if (activity != null) {
                activity.handleMessage(msg);  
            }  
        }  
    };
    
    /**
     * The Handler that gets information back from the ChatServiceInterface
     */
    public void handleMessage(Message msg) {

        // Other codes are ignored.
        switch (msg.what) {
            case ChatServiceInterface.MESSAGE_STATE_CHANGE:
                switch (msg.arg1) {
                    case ChatServiceInterface.STATE_CONNECTED:
                        setStatus(getString(R.string.title_connected_to, mConnectedDeviceName));
                        // A new serial manager and grid adapter are built on every transition to
                        // connected.
                        setupVMI();
                        break;
                    case ChatServiceInterface.STATE_CONNECTING:
                        setStatus(R.string.title_connecting);
                        break;
                    case ChatServiceInterface.STATE_LISTEN:
                        setStatus(R.string.title_searching);
                        break;
                    case ChatServiceInterface.STATE_NONE:
                        setStatus(R.string.title_not_connected);
                        closeVMI();
                        break;
                }
                break;
            case ChatServiceInterface.MESSAGE_DEVICE_NAME:
                // save the connected device's name
                mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                Toast.makeText(getApplicationContext(), "Connected to "
                        + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
                break;
            case ChatServiceInterface.MESSAGE_READ:
                VMixerSerialManager mVMSM = SharedResources.getInstance().mVMSM;
                if ( mVMSM != null ) {
                    if ( mVMSM.hasDatasetChanged() == true ) {
                        // Update the GUI if information has changed
                        updateView();
                    }
                    // See if we've received a spontaneous response
                    String synop = mVMSM.getResponseSynopsis();
                    // getResponseSynopsis must not return null; an empty string means there is
                    // nothing to show.
                    if ( !synop.isEmpty() ) {
                        // Display a toast of the synopsis
                        Toast.makeText(getApplicationContext(), synop,Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case ChatServiceInterface.MESSAGE_TOAST:
                Toast.makeText(getApplicationContext(),
                        msg.getData().getString(TOAST),Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    /**
     * Handle feedback from activities that are called with startActivityForResult
     *
     * @param requestCode The original requestCode
     * @param resultCode The result code being returned
     * @param data The information passed to the activity
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Grab the serial manager if it's already there
        VMixerSerialManager mVMSM = SharedResources.getInstance().mVMSM;

        // Grab default preferences
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());

        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE_SECURE:
                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    connectBTDevice(data, true);
                
                }
                break;
            case REQUEST_CONNECT_DEVICE_INSECURE:
                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    connectBTDevice(data, false);
                }
                break;
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode != Activity.RESULT_OK) {
                    // User did not enable Bluetooth or an error occured
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    // Auto-connect is switched off so that the next onResume does not call
                    // startConnection and ask to enable Bluetooth again straight away.
                    editor.putBoolean("autoConnectPref", false);
                    editor.commit();
                    Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                } else {
                    // The BT was not enabled earlier so we enabled it inside the app, so
                    // we should turn it off when we close the app
                    enabledBTinsideApp = true;
                    // Now try to start the ChatServiceInterface
                    startConnection();
                }
                break;
            case RETURN_FROM_SETTINGS:
                // If we got to this point, it is enough evidence to believe
                // we shouldn't continue on the created connection
                if ( mChatService != null ) {
                    // onActivityResult runs before onResume, so dropping an idle service here
                    // makes onResume take the no-service path, which may call startConnection when
                    // auto-connect is on.
                    if ( mChatService.getState() == ChatServiceInterface.STATE_NONE )
                        //no connection at all
                        mChatService = null;
                }

                if ( mVMSM != null ) {
                    // The auto-update preference is read again because it may have changed in
                    // settings.
                    mVMSM.refreshAllInputs(
                        SharedResources.getInstance().auxFaderSelection,
                        sharedPrefs.getBoolean( "autoUpdateEnablePref", false ) 
                    );
                }
                break;
            case RETURN_FROM_INPUT_ADJUSTMENT:
                switch (resultCode) {
                    // The service state is read again here and goes through the same mapping as
                    // handleMessage, so the title and controls match the service after the
                    // adjustment screen closes.
                    case InputAdjustmentActivity.RESULT_CONNECTION_CHANGE:
                        // We've lost the connection
                        switch (mChatService.getState()) {
                            case ChatServiceInterface.STATE_CONNECTED:
                                setStatus(getString(R.string.title_connected_to, mConnectedDeviceName));
                                setupVMI();
                                break;
                            case ChatServiceInterface.STATE_CONNECTING:
                                setStatus(R.string.title_connecting);
                                break;
                            case ChatServiceInterface.STATE_LISTEN:
                                setStatus(R.string.title_searching);
                                break;
                            case ChatServiceInterface.STATE_NONE:
                                setStatus(R.string.title_not_connected);
                                closeVMI();
                                break;
                        }
                    // A connection change runs the state mapping above and then falls into this
                    // branch, so every result code ends with updateView.
                    case Activity.RESULT_CANCELED: // deliberate fall-through
                    default:
                        // Update the text view if necessary
                        updateView();
                }
        }
    }

    /**
     * Create the options menu on keypress
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.option_menu, menu);
        return true;
    }

    /**
     * Prepare the options menu for display
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean showAllChannels = SharedResources.getInstance().showAllChannels;
        boolean showSelector = SharedResources.getInstance().showSelector;
        MenuItem menuConnect = menu.findItem(R.id.request_connect);
        MenuItem menuDisconnect = menu.findItem(R.id.request_disconnect);
        MenuItem menuSelector = menu.findItem(R.id.show_selector);
        MenuItem menuAllChannels = menu.findItem(R.id.show_all_channels);

        Boolean connected = false;

        if ( mChatService != null ) {
            int state = mChatService.getState();
            // Connect is enabled only when the service is neither connected nor connecting;
            // disconnect is the reverse.
            if ( state == ChatServiceInterface.STATE_CONNECTED
                    || state == ChatServiceInterface.STATE_CONNECTING )
                connected = true;
        }

        menuConnect.setEnabled(!connected);
        menuDisconnect.setEnabled(connected);
        menuAllChannels.setChecked(showAllChannels);
        menuSelector.setChecked(showSelector);
        
        return true;
    }

    /**
     * Handle user touches on the options menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Grab the serial manager
        VMixerSerialManager mVMSM = SharedResources.getInstance().mVMSM;
        switch ( item.getItemId() ) {
            case R.id.refresh_vmi:
                if ( mVMSM != null ) {
                    mVMSM.refreshAllInputs(
                            SharedResources.getInstance().auxFaderSelection, null);
                } else {
                    //ensure re-initialisation
                    startConnection();
                }
                return true;
            case R.id.request_settings_menu:
                // Shut down everything gracefully if it's there.
                saveSelectedAuxIndex(true);
                closeVMI();
                if ( mChatService != null ) {
                    // Always stop this and create a new
                    // one when coming back to the main activity.
                    mChatService.stop();
                    mChatService = null;
                    SharedResources.getInstance().mChatService = null;
                }
                // Launch the SettingsActivity
                Intent serverIntent = new Intent(this, SettingsActivity.class);
                startActivityForResult(serverIntent, RETURN_FROM_SETTINGS);
                return true;
            case R.id.request_connect:
                // Launch the DeviceListActivity to see devices and do scan
                return startConnection();
            case R.id.request_disconnect:
                closeVMI();
                if ( mChatService != null ) {
                    // Always stop this and create a new
                    // one when coming back to the main activity.
                    mChatService.stop();
                    mChatService = null;
                    SharedResources.getInstance().mChatService = null;
                }
                return true;
            case R.id.show_all_channels:
                // isChecked reflects the state set in onPrepareOptionsMenu, so negating it toggles
                // the flag. The adapter is rebuilt because getVMIAdapter filters on these flags.
                SharedResources.getInstance().showAllChannels = !item.isChecked();
                // Set up new set of adapter elements
                mVMIArrayAdapter = getVMIAdapter();
                // Update the view if the adapter has changed
                if ( mVMIArrayAdapter != null ) {
                    mVMIBasicView.setAdapter(mVMIArrayAdapter);
                    // Make sure that if something changed we navigate to top of list
                    mVMIBasicView.setSelection(0);
                }
                return true;
            case R.id.show_selector:
                SharedResources.getInstance().showSelector = !item.isChecked();
                // Set up new set of adapter elements
                mVMIArrayAdapter = getVMIAdapter();
                // Update the view if the adapter has changed
                if ( mVMIArrayAdapter != null ) {
                    mVMIBasicView.setAdapter(mVMIArrayAdapter);
                    // Make sure that if something changed we navigate to top of list
                    mVMIBasicView.setSelection(0);
                    // Save the choice of which are selected if necessary
                    if ( !SharedResources.getInstance().showSelector ) saveChannelVisibility();
                }
                return true;
            case R.id.request_help:
                Intent intent = new Intent(Intent.ACTION_VIEW, 
                    Uri.parse("http://vmxserialremote.example/support"));
                startActivity(intent);
                return true;
            // Home starts a connection only when not already connected. Otherwise it drops to
            // return false.
            case android.R.id.home:
                // Handle us getting the home button for info mode back to the connect mode
                if ( mChatService == null
                        || mChatService.getState() != ChatServiceInterface.STATE_CONNECTED )
                    return startConnection();
                break;
        }
        return false; // fall through (failed to match ifs)
    }

    /**
     * Handle a click on the input picture
     * 
     * @param v The View object clicked on
     */
    public void onChannelInputClick(View v) {
        VMixerSerialManager mVMSM = SharedResources.getInstance().mVMSM;
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());

        // The view's Integer tag identifies the channel and is passed on under
        // INPUT_CHANNEL_MESSAGE.
        Integer cc = (Integer) v.getTag();

        // The user's own block is checked before the server's. Channel views exist only while
        // setupVMI has attached an adapter, so the manager is expected to be set here.
        if ( sharedPrefs.getBoolean( "suppressInputAdjustmentActivity", false ) ) {
            // The user doesn't want access to the config screen.
            Toast.makeText(
                getApplicationContext(),
                "Access to input settings not permitted by settings",
                Toast.LENGTH_SHORT).show();
        } else if (!mVMSM.isServerAllowingSettingsAdj()) {
            // The server doesn't allow access to the config screen
            Toast.makeText(getApplicationContext(),
                "Access to input settings not permitted by server",
                Toast.LENGTH_SHORT).show();
        } else {
            // Launch the input adjustment activity
            Intent intent = new Intent(this, InputAdjustmentActivity.class);
            intent.putExtra(INPUT_CHANNEL_MESSAGE, cc);
            startActivityForResult( intent, RETURN_FROM_INPUT_ADJUSTMENT );
        }
    }

    /**
     * Always stops any current service first. Every path returns true. An empty or unknown mode,
     * or Bluetooth mode with no adapter, leaves no service running.
     */
    private synchronized Boolean startConnection() {
        // Get the connection mode
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        // Recognised modes are "BT", "IPCOM" and "VMXProxy".
        String mode = sharedPrefs.getString("vmixerConnectionModePref", "");
        
        // Stop any existing chat service
        if ( mChatService != null ) {
            mChatService.stop();
            mChatService = null;
            SharedResources.getInstance().mChatService = null;
        }

        // Check to see if we want to try Bluetooth
        if ( mode.equals("BT") && mBluetoothAdapter != null ) {
            // First see if BT is enabled
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                // Nothing more happens here; if the user agrees, the REQUEST_ENABLE_BT result
                // calls startConnection again with Bluetooth now on.
                return true;
            }
        
            // Initialize the BluetoothChatService to perform BT connections
            mChatService = new BluetoothChatService(this, mHandler);
            // Published so that other activities reach the same service through SharedResources.
            SharedResources.getInstance().mChatService = mChatService;

            // Launch the DeviceListActivity to see devices and do scan
            Intent serverIntent = new Intent(this, DeviceListActivity.class);
            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
            return true;
        } else if ( mode.equals("IPCOM") ) {
            // Grab the IP address and port from preferences
            String ipAddress = sharedPrefs.getString("serverAddressPref", "0.0.0.0");
            // The port preference must hold a decimal integer, since parseInt throws otherwise.
            Integer ipPort = Integer.parseInt( sharedPrefs.getString("serverPortPref", "10000") );
            mChatService = new WifiChatService(this, mHandler);
            SharedResources.getInstance().mChatService = mChatService;
            connectWifiDevice(ipAddress, ipPort);
        } else if ( mode.equals("VMXProxy") ) {
            mChatService = new WifiChatService(this, mHandler);
            SharedResources.getInstance().mChatService = mChatService;
            // See if we should search for the server
            if ( sharedPrefs.getBoolean("searchForServerPref", false) == true) {
                // Look avahi/Bonjour stuff.  This is only an option on JB onwards.
                if (mNsdHelper == null) {
                    // NSD is not available on this Android version
                   Toast.makeText(getApplicationContext(), 
                           "Search For Server only works on Android 4.1 (Jelly Bean) onwards", 
                           Toast.LENGTH_LONG ).show(); 
                } else {
                    ((WifiChatService)mChatService).discoverAndConnect( mNsdHelper );
                }
            } else {
                // Grab the IP address and port from preferences
                String ipAddress = sharedPrefs.getString("serverAddressPref", "0.0.0.0");
                Integer ipPort = Integer.parseInt( sharedPrefs.getString("serverPortPref", "10000") );
                connectWifiDevice(ipAddress, ipPort);
            }
        }

        return true;
    }

    /**
     * Initiate a connection to a Bluetooth device.
     */
    private void connectBTDevice(Intent data, boolean secure) {

        // Without a Bluetooth adapter the selected device is ignored.
        if ( mBluetoothAdapter != null ) {

            // Get the device MAC address
            String address = data.getExtras().getString(
                    DeviceListActivity.EXTRA_DEVICE_ADDRESS);

            // Get the BLuetoothDevice object
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);

            // Attempt to connect to the device
            if ( mChatService instanceof BluetoothChatService )
                ((BluetoothChatService) mChatService).connect(device, secure);

        } 
    }

    /**
     * Initiate a connection to a Wi-Fi device.
     * 
     * @param ipAddress The IP address of the device to connect to
     * @param ipPort The port of the device to connect to
     */
    private void connectWifiDevice(String ipAddress, Integer ipPort) {
        // Attempt to connect
        if ( mChatService instanceof WifiChatService ) {
            if ( !ipAddress.equals("0.0.0.0") )
                ((WifiChatService) mChatService).connect(ipAddress, ipPort);
            else
                Toast.makeText(getApplicationContext(),
                        "Unable to find VMX Proxy Service", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Populate the aux spinner with appropriate entries.
     * Note the spinner uses a custom ArrayAdapter.
     * 
     * @return The filled adapter to be placed in the spinner.
     */
    private ArrayAdapter<String> populateSpinner() {

        // Grab the VMSM so that we can use the output names as the array
        VMixerSerialManager mVMSM = SharedResources.getInstance().mVMSM;

        ArrayAdapter<String> auxSpinnerAdapter;
        auxSpinnerAdapter = new ArrayAdapter<String>(getApplicationContext(),
                android.R.layout.simple_spinner_item, mVMSM.getOutputNamesList()) {
            
            // Position 0 is the main bus and is always enabled. Position n maps to auxOutputName[n
            // - 1], and entries reading "(N/A)" cannot be picked.
            @Override
            public boolean isEnabled(int position){
                // Grab the VMSM so that we can use the output names as the array
                VMixerSerialManager mVMSM = SharedResources.getInstance().mVMSM;
                // Disable the dropdown item if marked N/A
                return ( (position-1) >= 0 && mVMSM.auxOutputName[position - 1].equals("(N/A)") )
                    ? false : true;
            }
            
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Grab the View whose appearance we will tweak including making a TextView from it
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view.findViewById(android.R.id.text1);
                // Set the text colour: default for the main bus, green for the aux outputs
                if ( position == 0 ) tv.setTextColor( defaultTextColor );
                else tv.setTextColor( Color.GREEN );

                return view;
            }   
        };
        auxSpinnerAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        return auxSpinnerAdapter;
    }

    /**
     * Set up the VMI objects and button managers
     */
    private void setupVMI() {

        // This is just the default case if there's nothing in the prefs
        mixerChannels = 4;
        int mixerOutputs = 4;

        // Grab VM info
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        String model = sharedPrefs.getString("vmixerModelPref", "");

        String [] splitModel = model.split(":");
        // The model preference has the form "<name>:<inputs>:<outputs>". For example,
        // "<name>:16:8" gives 16 channels and 8 outputs. Any other shape keeps the 4/4 defaults.
        if ( splitModel.length == 3 ) {
            mixerChannels = Integer.parseInt( splitModel[1] );
            mixerOutputs = Integer.parseInt( splitModel[2] );
        }

        // Get the vmixer connection mode
        String conMode = sharedPrefs.getString("vmixerConnectionModePref", "");

        // Set up the passcode if needed
        String passcode = sharedPrefs.getString("serverPasscodePref", "0000");
        // Depending on the modes we might suppress the passcode and send it
        // even with VMXProxy as that is harmless if it's not wanted.
        if ( sharedPrefs.getBoolean( "serverUsesPasscodePref", false ) != true)
            // Code not used
            passcode = "";

        // Set up the serial manager with a vmixer object which it adjusts with calls
        VMixerSerialManager mVMSM = new VMixerSerialManager(mChatService, mixerChannels,
                mixerOutputs, conMode, passcode);
        // The manager is published before the callback is registered, because the callback looks
        // it up through SharedResources each time data arrives rather than holding this local.
        SharedResources.getInstance().mVMSM = mVMSM;
        mChatService.registerCallbacks( new ChatServiceInterface.ClientCallbackInterface() {
            @Override
            public void receiverCallback(byte[] data) {
                // This reads whichever manager is current when the call arrives, not the one
                // created above.
                SharedResources.getInstance().mVMSM.receiver(data);
            }
        } ); 

        // Add view elements to match
        mSpinner.setVisibility(View.VISIBLE);
        mSceneTextView.setVisibility(View.VISIBLE);
        mUnconnectedTextView.setVisibility(View.GONE);

        // Set our fader auxIndex baseline
        // If the user wants to start with main bus (auxIndex -1) then go for that
        if ( sharedPrefs.getBoolean("startWithMainPref", true) == true ) {
            // -1 means the main bus. SelectedAux stores auxFaderSelection + 1 (see
            // saveSelectedAuxIndex), so a stored 0 gives the main bus and a stored 3 gives aux 2.
            // A stored value that gives mixerOutputs or more falls back to the main bus.
            SharedResources.getInstance().auxIndex = -1;
            SharedResources.getInstance().auxFaderSelection = -1;
        } else {
            // Otherwise we just use the last used value
            int aux = sharedPrefs.getInt("SelectedAux", 0) - 1;
            // Just in case something weird got put in here cap the
            // auxFaderSelection
            if ( aux >= mixerOutputs ) SharedResources.getInstance().auxIndex = -1;
            else SharedResources.getInstance().auxIndex = aux;
            SharedResources.getInstance().auxFaderSelection = SharedResources.getInstance().auxIndex;
        }

        // Read the input channel visibility from prefs
        recallChannelVisibility();

        // Set up the adapter for the gridview
        mVMIArrayAdapter = getVMIAdapter();
        // Attach the adapter to the gridview
        mVMIBasicView.setAdapter(mVMIArrayAdapter);
        // Navigate to top element
        mVMIBasicView.setSelection(0);

        // Set the EditText fields by putting it back
        // Note that we use the OnEditor action handler to catch the
        // Carriage Return
        mOutEditText.setOnEditorActionListener(mWriteListener);

        // Normal inputType on mOutEditText (may have been flipped off if not starting)
        mOutEditText.setInputType(InputType.TYPE_CLASS_TEXT);

        // Command controls can still be set up
        mOutEditText.setEnabled(true);
        mSendButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                VMixerSerialManager mVMSM = SharedResources.getInstance().mVMSM;
                TextView view = (TextView) findViewById(R.id.edit_text_out);
                String message = view.getText().toString();
                mVMSM.queueVMixerCommand(message, true);
            }
        });
        mSendButton.setEnabled(true);

        // Configure the aux/main dropdown menu
        ArrayAdapter<String> AuxSpinnerAdapt = populateSpinner();
        mSpinner.setAdapter(AuxSpinnerAdapt);
        mSpinner.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                // Only ACTION_DOWN is handled, to refresh the names before the dropdown opens.
                // Returning false lets the spinner handle the touch as usual.
                if (motionEvent.getAction() != MotionEvent.ACTION_DOWN)
                    return false;
                if ( SharedResources.getInstance().mVMSM.hasAuxOutputNamesChanged() ) {
                    ArrayAdapter<String> AuxSpinnerAdapt = populateSpinner();
                    int oldPos = mSpinner.getSelectedItemPosition();
                    mSpinner.setAdapter( AuxSpinnerAdapt );
                    mSpinner.setSelection( oldPos, true );
                }
                return false;
            }
        } );
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                        int pos, long id) {

                    // The new fader source
                    int auxPos = pos - 1;

                    VMixerSerialManager mVMSM = SharedResources.getInstance().mVMSM;

                    // Grab the old setting
                    int onAux = SharedResources.getInstance().auxFaderSelection;

                    // The old value has to be read before this write, or the change test below
                    // always fails.
                    SharedResources.getInstance().auxFaderSelection = auxPos;
                    if ( mVMIArrayAdapter != null )
                        mVMIArrayAdapter.setFaderSource(auxPos);
                    SharedResources.getInstance().auxIndex = auxPos;

                    // Work runs only when the source really changed. This skips the selection made
                    // during setup and the re-selection after an adapter swap.
                    if (auxPos != onAux) {
                        // Save the selection for later
                        saveSelectedAuxIndex(false);
                        // Update the view
                        updateView();
                        // Checkboxes will be immune to this, 
                        // but levels will show the new selection.
                        mVMSM.refreshAllInputs(auxPos, null);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        // Set up the aux fader choice dropdown menu
        mSpinner.setSelection(SharedResources.getInstance().auxFaderSelection + 1);

        // This is last because we want everything to hit the text fields
        // when we update them in case we want to configure new device.
        mVMSM.refreshAllInputs(
                SharedResources.getInstance().auxFaderSelection, 
                sharedPrefs.getBoolean( "autoUpdateEnablePref", false ) 
        );

    }

    /**
     * Returns null when there is no serial manager. The manager's inputChannels must hold at least
     * mixerChannels entries.
     */
    private VMixerInputAdapter getVMIAdapter() {
        // Array for storing the list of available channels
        VMixerInput[] VInputs;
        VMixerInputAdapter vmAdapt = null;

        // Grab the VMSM
        VMixerSerialManager mVMSM = SharedResources.getInstance().mVMSM;

        boolean showSelector = SharedResources.getInstance().showSelector;
        boolean showAllChannels = SharedResources.getInstance().showAllChannels;

        // Only generate an array if the VMSM has been created
        if ( mVMSM != null ) {
            // Use an array list to store this until we convert at the end
            List<VMixerInput> theChannels = new ArrayList<VMixerInput>();
            // Adjust here
            for ( int i = 0; i < mixerChannels; i++ ) {
                // Selector mode and show-all both list every channel; otherwise only channels
                // marked visible are listed.
                if ( showSelector || showAllChannels ||
                        mVMSM.inputChannels[i].isVisible() ) {
                    theChannels.add(mVMSM.inputChannels[i]);
                }
            }
            // Convert the ArrayList at the end
            VInputs = theChannels.toArray(new VMixerInput[theChannels.size()]);
            // Redefine the vmAdapt object. The column count is read from the layout's resource:
            // the grid's own count is only set by its first layout, and a quick connection can
            // come before that.
            vmAdapt = new VMixerInputAdapter(this,
                    R.layout.vmi_basic_view, VInputs, getResources().getInteger(R.integer.gridColumns));
            // The new adapter shows the fader source currently selected in the spinner.
            vmAdapt.setFaderSource(SharedResources.getInstance().auxFaderSelection);
        }

        return vmAdapt;
    }

    private void recallChannelVisibility() {
        // Grab the VMSM
        VMixerSerialManager mVMSM = SharedResources.getInstance().mVMSM;

        // Manage channel visibility (selector option)
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        // One character per channel: '.' hides it and any other character shows it. For example,
        // "1.11" hides channel index 1. Channels past the end of the string keep their current
        // visibility, and a null preference changes nothing.
        String chanVis = sharedPrefs.getString("channelVisibility", null);
        boolean chanInvis = false;
        if ( chanVis != null ) {
            // Set any channels that the user didn't enable visibility for.
            for ( int i = 0; i < mixerChannels; i++ ) {
                if ( i < chanVis.length() ) {
                    if ( chanVis.charAt(i) == '.' ) {
                        mVMSM.inputChannels[i].setVisibility(false);
                        chanInvis = true;
                    } else {
                        mVMSM.inputChannels[i].setVisibility(true);
                    }
                }
            }
            if ( chanInvis ) {
                // Display a message that there are hidden items in
                // the selector array.
                Toast.makeText(getApplicationContext(),
                        "Not all input channels are selected", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void saveSelectedAuxIndex(boolean sync) {
        // Grab the VMSM
        VMixerSerialManager mVMSM = SharedResources.getInstance().mVMSM;

        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // Stored one higher so the main bus (-1) saves as 0.
        editor.putInt("SelectedAux", SharedResources.getInstance().auxFaderSelection + 1);
        // A sync save uses commit, so the value is written before returning, for example before
        // leaving for settings. Otherwise apply writes it in the background.
        if ( sync == true )
            editor.commit();
        else
            editor.apply();
    }

    private void saveChannelVisibility() {
        // Grab the VMSM
        VMixerSerialManager mVMSM = SharedResources.getInstance().mVMSM;

        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // Builds the string read by recallChannelVisibility: "1" for visible, "." for hidden, one
        // per channel up to mixerChannels.
        String chanVis = new String();
        for ( int i = 0; i < mixerChannels; i++ ) {
            if ( mVMSM.inputChannels[i].isVisible() ) {
                chanVis = chanVis + "1";
            } else {
                chanVis = chanVis + ".";
            }
        }
        // Commit the result for the next time we need to show this
        editor.putString("channelVisibility", chanVis);
        editor.commit();
    }

    /**
     * Tear down the VMI views as they should no longer be used.
     */
    private void closeVMI() {
        // Can be called with no manager present, for example from onDestroy after a disconnect; it
        // only closes a manager that exists.
        mOutEditText.setEnabled(false);
        mSendButton.setEnabled(false);
        mSpinner.setVisibility(View.GONE);
        mSceneTextView.setVisibility(View.GONE);
        mUnconnectedTextView.setText(getUnconnectedMessage());
        mUnconnectedTextView.setVisibility(View.VISIBLE);

        if ( SharedResources.getInstance().mVMSM != null ) {
            SharedResources.getInstance().mVMSM.close();
        }
        // With this cleared, onResume hides the mixer controls and shows the unconnected text.
        SharedResources.getInstance().mVMSM = null;

        mVMIArrayAdapter = null;
        // An empty grid makes getCount return 0, so the next onStart turns the keyboard off again.
        mVMIBasicView.setAdapter(null);
    }

    // The action listener for the EditText widget, to listen for the return
    // key
    private TextView.OnEditorActionListener mWriteListener = 
        new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            // Grab the VMSM
            VMixerSerialManager mVMSM = SharedResources.getInstance().mVMSM;

            // Send the command when the "done" action is trapped (the
            // return key on the virtual keyboard)
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                String message = view.getText().toString();
                // The listener is attached only in setupVMI, and closeVMI disables the field, so a
                // manager is expected to exist here.
                mVMSM.queueVMixerCommand(message, true);
            }
            // The event is always consumed
            return true;
        }
    };
    
    /**
     * Show one of the help screens
     * @param layoutId The id of the layout we wish to show
     */
    private void showOverlay( int layoutId ) {
        // Create a new dialog showing the contents of layoutId
        Dialog dialog = new Dialog(this,
            android.R.style.Theme_Black_NoTitleBar) {
            /**
             * Override onTouchEvent() to dismiss dialog on a touch anywhere on
             * its window
             */
            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                // Any touch closes the overlay. Clearing the flag stops help being shown again on
                // a later resume of this instance.
                this.dismiss();
                // Don't show the help again at startup
                showHelpAtStartup = false;
                return true;
            }
        };

        // Inflate layout and set as content view
        dialog.setContentView(layoutId);
        dialog.show();
    }

    /**
     * Generate a message to display if not connected
     * @return A string to display that gives the current state of connection settings
     */
    private String getUnconnectedMessage() {

        // Grab relavent parameters from our preferences
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        String returnMessage = "";

        // Set up the things we need to render the message
        String model = sharedPrefs.getString("vmixerModelPref", "");
        String conModeStr = sharedPrefs.getString("vmixerConnectionModePref", "");
        boolean bonjour = sharedPrefs.getBoolean("searchForServerPref", false);
        String ipAddress = sharedPrefs.getString("serverAddressPref", "<ip_unknown>");
        String portNum = sharedPrefs.getString("serverPortPref", "<port_unknown>");
        boolean passCode = sharedPrefs.getBoolean( "serverUsesPasscodePref", false );
        boolean noInp = sharedPrefs.getBoolean( "suppressInputAdjustmentActivity", false );
        boolean autoUpd = sharedPrefs.getBoolean( "autoUpdateEnablePref", false );

        String [] splitModel = model.split(":");

        // See if they've already chosen a connection mode; without one only the settings hint is shown
        if ( conModeStr.equals("") ) {
            // Without a connection mode, nothing else in the message applies, so this returns
            // early.
            return "You are currently disconnected.  Set your configuration " +
                    "by selecting Settings from the menu.\n\n";
        } else {
                returnMessage = "You are currently disconnected.  Connect using the " +
                        "circular arrow icon or by using the menu.\n\n";
        }
        
        // See if they've selected a model (without which there is no work to do)
        if ( splitModel.length == 3 ) {
            // The three parts are the model name, the input count and the output count, the same
            // split setupVMI uses.
            returnMessage = returnMessage + "You are configured as having an " +
                splitModel[0] + " with " + splitModel[1] + " inputs and " +
                splitModel[2] + " outputs.\n\n";
        } else {
            returnMessage = returnMessage + "You have not yet selected your " +
                "mixer model.  You must do this before making a connection.\n\n";
        }

        // Describe the chosen connection mode
        if ( conModeStr.equals("BT") ) {
            returnMessage = returnMessage + "Your connection will be via " +
                "Bluetooth.\n\n";
        } else if ( conModeStr.equals("VMXProxy") || conModeStr.equals("IPCOM") ) {
            returnMessage = returnMessage + "Your connection will be via " +
                conModeStr;
            if ( bonjour ) {
                returnMessage = returnMessage + " using avahi/Bonjour";
            } else {
                returnMessage = returnMessage + " at " + ipAddress + ":" +  portNum;
            }
            if ( passCode ) {
                returnMessage = returnMessage + " with a passcode granting access.\n\n";
            } else {
                returnMessage = returnMessage + " (unsecured).\n\n";
            }
            if ( bonjour ) {
                returnMessage = returnMessage + "NOTE!  avahi/Bonjour is very " +
                        "dependent on correct configuration of both your router and the " +
                        "device running VMXProxy.\n\n";
            }
        }

        // See if the user blocks the input adjustment view
        if ( noInp ) {
            returnMessage = returnMessage + "You have selected to block access to " +
                "the input adjustment view, so only mutes and fader levels can be " +
                "adjusted.\n\n";
        }

        // See if they want auto updates
        if ( autoUpd ) {
            returnMessage = returnMessage + "You have selected auto channel update, " +
                "so the app will be updated every 30 seconds.  You can manually " +
                "update using the icon at the top right.\n\n";
        } else {
            returnMessage = returnMessage + "You are not using auto channel update, " +
                "so if someone alters the faders or affects the state of the mixer, " +
                "you will need to manually refresh using the icon at the top right.\n\n";
        }
        
        return returnMessage;
    }

}
