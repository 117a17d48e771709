/*
 * Screen for adjusting one mixer input channel. It reads the channel index from the launching
 * Intent and binds the widgets. Each user action becomes a command string built by that channel's
 * object in the shared VMixerSerialManager and queued with queueVMixerCommand. Replies arrive
 * through the Handler that onResume installs on the shared chat service. MESSAGE_READ redraws the
 * screen from the manager's cached dataset, and a state change closes the screen with
 * RESULT_CONNECTION_CHANGE. The chosen aux send lives in SharedResources.auxIndex, where a
 * negative value means none, and the listeners and updateView share it. The widget fields are only
 * assigned in setupView, so updateView and updateLockableItems depend on it having run first.
 */
package uk.me.coveycrump.android.VMXSerialRemote;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.lang.ref.WeakReference;

public class InputAdjustmentActivity extends Activity {
	private static final String TAG = "InputAdjustmentActivity";
	private static final boolean D = false;	

	/**
	 * Handed to the chat service in onResume, so service messages are dispatched to handleMessage
	 * on the main thread.
	 */
	IncomingHandler mHandler = new IncomingHandler(this);
    /**
     * Static, and holding the activity only through a WeakReference, so messages still queued do
     * not keep a finished activity reachable.
     */
    static class IncomingHandler extends Handler {
        private final WeakReference<InputAdjustmentActivity> mActivity; 

        IncomingHandler(InputAdjustmentActivity activity) {
        	mActivity = new WeakReference<InputAdjustmentActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
        	InputAdjustmentActivity activity = mActivity.get();
            // The activity may already have been collected by the time a message is handled; such
            // messages are dropped.
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }
    
	// Return Intent extra
	public static final int RESULT_CONNECTION_CHANGE  = 1;

	/**
	 * Index into mVMSM.inputChannels, taken from the Intent extra; it stays 0 when the extra is
	 * absent.
	 */
	private int inputIndex = 0;

	// Layout Views
	private TextView inputName = null;
	private ToggleButton muteButton = null;
	
	private SeekBar  faderBar = null;
	private TextView faderdb  = null;
	private Button faderINFButton = null;
	private Button fader20Button = null;
	private Button fader0Button = null;
	private Button fader10Button = null;
	
	private Spinner auxSpinner = null;
	private SeekBar auxSendBar = null;
	private TextView auxSenddb = null;
	private Button auxSendINFButton = null;
	private Button auxSend20Button = null;
	private Button auxSend0Button = null;
	private Button auxSend10Button = null;
	
	private Switch lockSwitch = null;
	private TextView textGain = null;
	private Button gainDownButton = null;
	private Button gainUpButton = null;
	private TextView gaindb = null;
	private TextView textPad = null;
	private TextView textPhase = null;
	private TextView textFilterOn = null;
	private TextView textPhantom = null;
	private ToggleButton PadButton = null;
	private ToggleButton PhaseButton = null;
	private ToggleButton eqOnButton = null;
	private ToggleButton PhantomButton = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_input_adjustment);
		
		ActionBar ab = getActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(false);
			ab.setTitle("Input Adjustment");
		}
		
		setupView();
   	}
	
    /**
     * Re-registers this screen's Handler each time it comes to the front, so reads and state
     * changes reach it; if no service exists yet, nothing is registered.
     */
    public void onResume() {
        super.onResume();
        
        ChatServiceInterface mChatService = SharedResources.getInstance().mChatService;
        if (mChatService != null) {
        	mChatService.changeHandler(mHandler);
        }
    }
    	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu is inflated; returning true only allows the (empty) options menu to be
		// displayed.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: // Home or Back Menu Item
				// Leaving via Home reports RESULT_OK with an empty Intent, which the caller can
				// tell apart from RESULT_CONNECTION_CHANGE.
				setResult(Activity.RESULT_OK, new Intent());
				InputAdjustmentActivity.this.finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
   	private void setupView() {
   		Intent intent = getIntent();
   		inputIndex    = intent.getIntExtra(MainActivity.INPUT_CHANNEL_MESSAGE, 0);
    	
        // Initialize the array adapters for the component views
        inputName = (TextView) findViewById(R.id.inputName);
        muteButton = (ToggleButton) findViewById(R.id.muteButton);

        faderBar = (SeekBar) findViewById(R.id.faderBar);
        faderdb = (TextView) findViewById(R.id.faderdb);
    	faderINFButton = (Button) findViewById(R.id.faderINFButton);
    	fader20Button = (Button) findViewById(R.id.fader20Button);
    	fader0Button = (Button) findViewById(R.id.fader0Button);
    	fader10Button = (Button) findViewById(R.id.fader10Button);
    	
        auxSpinner = (Spinner) findViewById(R.id.auxSpinner);
        auxSendBar = (SeekBar) findViewById(R.id.auxSendBar);
        auxSenddb = (TextView) findViewById(R.id.auxSenddb);
    	auxSendINFButton = (Button) findViewById(R.id.auxSendINFButton);
    	auxSend20Button = (Button) findViewById(R.id.auxSend20Button);
    	auxSend0Button = (Button) findViewById(R.id.auxSend0Button);
    	auxSend10Button = (Button) findViewById(R.id.auxSend10Button);
    	
        lockSwitch = (Switch) findViewById(R.id.lockSwitch);
        textGain = (TextView) findViewById(R.id.textGain);
        gainDownButton = (Button) findViewById(R.id.gainDownButton);
        gainUpButton = (Button) findViewById(R.id.gainUpButton);
        gaindb = (TextView) findViewById(R.id.gaindb);
        textPad = (TextView) findViewById(R.id.textPad);
        textPhase = (TextView) findViewById(R.id.textPhase);
        textFilterOn = (TextView) findViewById(R.id.textFilterOn);
        textPhantom = (TextView) findViewById(R.id.textPhantom);
        PadButton = (ToggleButton) findViewById(R.id.PadButton);
        PhaseButton = (ToggleButton) findViewById(R.id.PhaseButton);
        eqOnButton = (ToggleButton) findViewById(R.id.eqOnButton);
        PhantomButton = (ToggleButton) findViewById(R.id.PhantomButton);
        
        // One slot more than the channel's aux sends: slot 0 holds the "..." placeholder for no
        // aux, and slots 1..n hold the aux numbers as text. With numAuxSends 4 the items are
        // "...", "1", "2", "3", "4".
        String[] auxItems = new String[SharedResources.getInstance().mVMSM.inputChannels[inputIndex].numAuxSends + 1];
        for(Integer i = 0; i < auxItems.length; i++) {
        	if(i == 0) {
        		auxItems[i] = "...";
        	}
        	else {
        		auxItems[i] = i.toString();
        	}
        }            
        ArrayAdapter<String> auxAdapter = new ArrayAdapter<String>(this.getApplicationContext(), android.R.layout.simple_spinner_item, auxItems) {    
        	@Override    
        	public boolean isEnabled(int position) { 
        		VMixerSerialManager mVMSM = SharedResources.getInstance().mVMSM;
        		int auxIndex = position - 1;
        		return(
        				(auxIndex < 0) || (mVMSM.auxOutputName[auxIndex].equals("(N/A)") == false)
        		);
        	} 
        };
 
        // Specify the layout to use when the list of choices appears
        auxAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        auxSpinner.setAdapter(auxAdapter);
        auxSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			// Maps spinner position to aux index (position 0 gives -1) and stores it in
			// SharedResources so the other listeners and updateView use the same send. For a real
			// aux it also queues a query so the mixer reports that send's level. The redraw
			// straight after shows cached values until the reply triggers MESSAGE_READ.
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)  {
	    		VMixerSerialManager mVMSM = SharedResources.getInstance().mVMSM;
        		int auxIndex = position - 1;
        		SharedResources.getInstance().auxIndex = auxIndex;
	
        		if(auxIndex >= 0) {
					String auxCommand = mVMSM.inputChannels[inputIndex].generateAuxQuery(auxIndex);
		        	mVMSM.queueVMixerCommand(auxCommand, false);
        		}

				updateView();
			}
			
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
        // Restores the previously chosen aux; the +1 undoes the position-1 mapping in
        // onItemSelected.
        auxSpinner.setSelection(SharedResources.getInstance().auxIndex+1);
        
        // Making sure that the values are up to date
		updateView();
		
		// Query the remote for current status
		int auxIndex = SharedResources.getInstance().auxIndex;
		// Asks the mixer for this input's current state; the replies refresh the screen through
		// handleMessage.
		SharedResources.getInstance().mVMSM.requestInputUpdate(inputIndex, auxIndex);

   		// Setup the lockable items appropriately
   		updateLockableItems(lockSwitch.isChecked());
   		
   		lockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateLockableItems(isChecked);
			}
		});
   		muteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toggle has already flipped when onClick runs, so isChecked is the new state
				// to send.
				boolean isChecked = ((ToggleButton) v).isChecked();
		    	VMixerSerialManager mVMSM = SharedResources.getInstance().mVMSM;
		    	String muteCommand = mVMSM.inputChannels[inputIndex].generateMuteCommand(isChecked);
		    	mVMSM.queueVMixerCommand(muteCommand, false);
			}
		});
		
		// One listener serves the four preset buttons and picks the level by view id. An
		// unrecognised id leaves the value empty, and then nothing is queued.
		View.OnClickListener faderButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	VMixerSerialManager mVMSM = SharedResources.getInstance().mVMSM;
		    	final String VMX_FADER_INF = "INF";
		    	String faderValue = "";
		    	if(v.getId() == R.id.faderINFButton) {
		    		faderValue = VMX_FADER_INF;
		    	}
		    	else if(v.getId() == R.id.fader20Button) {
		    		faderValue = "-20.0";
		    	}
		    	else if(v.getId() == R.id.fader0Button) {
		    		faderValue = "0.0";
		    	}
		    	else if(v.getId() == R.id.fader10Button) {
		    		faderValue = "10.0";
		    	}
		    	if (faderValue.isEmpty() == false) {
		    		String faderCommand = mVMSM.inputChannels[inputIndex].generateFaderCommand(faderValue);
		    		mVMSM.queueVMixerCommand(faderCommand, false);
		    	}
			}
		};		
		faderINFButton.setOnClickListener(faderButtonListener);
		fader20Button.setOnClickListener(faderButtonListener);
		fader0Button.setOnClickListener(faderButtonListener);
		fader10Button.setOnClickListener(faderButtonListener);
		
		faderBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
		    	VMixerSerialManager mVMSM = SharedResources.getInstance().mVMSM;
		    	String faderValue = mVMSM.inputChannels[inputIndex].ConvertFaderPerCent(seekBar.getProgress());
		    	String faderCommand = mVMSM.inputChannels[inputIndex].generateFaderCommand(faderValue);
		    	mVMSM.queueVMixerCommand(faderCommand, false);
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) { }
		});

		auxSendBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
        		VMixerSerialManager mVMSM = SharedResources.getInstance().mVMSM;
        		// Uses the aux currently shared in SharedResources; updateView disables this bar
        		// whenever no aux is selected.
        		int auxIndex = SharedResources.getInstance().auxIndex;
		    	String faderValue = mVMSM.inputChannels[inputIndex].ConvertFaderPerCent(seekBar.getProgress());
		    	String faderCommand = mVMSM.inputChannels[inputIndex].generateAuxCommand(auxIndex, faderValue);
		    	mVMSM.queueVMixerCommand(faderCommand, false);
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) { }
		});
		
		// Same id-to-level mapping as the main fader presets, but the command targets the selected
		// aux send.
		View.OnClickListener auxSendButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	VMixerSerialManager mVMSM = SharedResources.getInstance().mVMSM;
        		int auxIndex = SharedResources.getInstance().auxIndex;
		    	final String VMX_FADER_INF = "INF";
		    	String faderValue = "";
		    	if(v.getId() == R.id.auxSendINFButton) {
		    		faderValue = VMX_FADER_INF;
		    	}
		    	else if(v.getId() == R.id.auxSend20Button) {
		    		faderValue = "-20.0";
		    	}
		    	else if(v.getId() == R.id.auxSend0Button) {
		    		faderValue = "0.0";
		    	}
		    	else if(v.getId() == R.id.auxSend10Button) {
		    		faderValue = "10.0";
		    	}
		    	if (faderValue.isEmpty() == false) {
		    		String faderCommand = mVMSM.inputChannels[inputIndex].generateAuxCommand(auxIndex, faderValue);
		    		mVMSM.queueVMixerCommand(faderCommand, false);
		    	}
			}
		};
		auxSendINFButton.setOnClickListener(auxSendButtonListener);
		auxSend20Button.setOnClickListener(auxSendButtonListener);
		auxSend0Button.setOnClickListener(auxSendButtonListener);
		auxSend10Button.setOnClickListener(auxSendButtonListener);
		
		// Setup the listeners used to interact with the Gain
		View.OnClickListener gainButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	// Steps the cached gain by 6 dB: a cached 24 becomes 18 on Down and 30 on Up. Pad
		    	// and gain travel in one preamp command, so the cached pad state is resent
		    	// unchanged.
		    	VMixerSerialManager mVMSM = SharedResources.getInstance().mVMSM;
		    	int gain = mVMSM.inputChannels[inputIndex].getGainValue();
		    	if(v.getId() == R.id.gainDownButton) {
		    		gain -= 6;
		    	}
		    	else if(v.getId() == R.id.gainUpButton) {
		    		gain += 6;
		    	}
		    	boolean padEnabled = mVMSM.inputChannels[inputIndex].getGainPadEnabled();
		    	String gainCommand = mVMSM.inputChannels[inputIndex].generatePreampGainCommand(padEnabled, gain);
		    	mVMSM.queueVMixerCommand(gainCommand, false);
			}
		};		
		gainDownButton.setOnClickListener(gainButtonListener);
		gainUpButton.setOnClickListener(gainButtonListener);
		PadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The pad toggle reuses the preamp gain command, resending the cached gain
				// together with the new pad state.
				boolean isChecked = ((ToggleButton) v).isChecked();
		    	VMixerSerialManager mVMSM = SharedResources.getInstance().mVMSM;
		    	int gain = mVMSM.inputChannels[inputIndex].getGainValue();
		    	String gainCommand = mVMSM.inputChannels[inputIndex].generatePreampGainCommand(isChecked, gain);
		    	mVMSM.queueVMixerCommand(gainCommand, false);
			}
		});
		PhaseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isChecked = ((ToggleButton) v).isChecked();
		    	VMixerSerialManager mVMSM = SharedResources.getInstance().mVMSM;
		    	String phaseCommand = mVMSM.inputChannels[inputIndex].generatePhaseCommand(isChecked);
		    	mVMSM.queueVMixerCommand(phaseCommand, false);
			}
		});
		eqOnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isChecked = ((ToggleButton) v).isChecked();
		    	VMixerSerialManager mVMSM = SharedResources.getInstance().mVMSM;
		    	String eqCommand = mVMSM.inputChannels[inputIndex].generateEqualisationCommand(isChecked);
		    	mVMSM.queueVMixerCommand(eqCommand, false);
			}
		});
		PhantomButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isChecked = ((ToggleButton) v).isChecked();
		    	VMixerSerialManager mVMSM = SharedResources.getInstance().mVMSM;
		    	String phantomCommand = mVMSM.inputChannels[inputIndex].generatePhantomCommand(isChecked);
		    	mVMSM.queueVMixerCommand(phantomCommand, false);
			}
		});
   	}
   	
   	/**
   	 * Redraws every widget from the manager's cached channel state and sends no commands. It is
   	 * called after setup, after an aux change and when a read changes the dataset.
   	 */
   	private void updateView() {
    	VMixerSerialManager mVMSM = SharedResources.getInstance().mVMSM;
    	VMixerInput inputChannel = mVMSM.inputChannels[inputIndex];
   		int auxIndex = SharedResources.getInstance().auxIndex;
   		boolean isMuted = inputChannel.getMutedState();

   		// A negative index means the "..." entry is selected, and the aux controls are then
   		// blanked and disabled.
   		boolean auxAvailable = (auxIndex >= 0) ;
   		
   		// Populate the UI component with data
   		inputName.setText("I"+inputChannel.getInputNumber()+": "+inputChannel.getChannelName()+"  ["+inputChannel.getPortName()+"]" );

		muteButton.setChecked(isMuted);
		
		faderBar.setProgress(inputChannel.getFaderPerCent());
		// Tint the mute button and fader while the channel is muted
		if (isMuted) {
			muteButton.getBackground().setColorFilter(SharedResources.Color.DARKRED, PorterDuff.Mode.SRC_IN);
			faderBar.getProgressDrawable().setColorFilter(SharedResources.Color.RED_filter, PorterDuff.Mode.SRC_IN);
		}
		else {
			muteButton.getBackground().clearColorFilter();
			faderBar.getProgressDrawable().clearColorFilter();
		}
		String fader1Text = inputChannel.getFader();
		// The mixer's "INF" level is shown as OFF; other levels get a dB suffix, so "-20.0" shows
		// as "-20.0dB".
		if (fader1Text.equals("INF")) fader1Text = "OFF";
		else fader1Text += "dB";
		faderdb.setText("MAIN\n" + fader1Text);
	    
	    if(auxAvailable) {
	    	// Level, label and mute tint come from the selected aux send, and the label uses that
	    	// output's name.
	    	auxSendBar.setProgress(inputChannel.getFaderPerCent(auxIndex));
	    	String fader2Text = inputChannel.getFader(auxIndex);
	    	if (fader2Text.equals("INF")) fader2Text = "OFF";
	    	else fader2Text += "dB";
	    	auxSenddb.setText(mVMSM.auxOutputName[auxIndex]+"\n"+fader2Text );
	    	if (isMuted) {
	    		auxSendBar.getProgressDrawable().setColorFilter(SharedResources.Color.RED_filter, PorterDuff.Mode.SRC_IN);
	    	}
	    	else {
	    		auxSendBar.getProgressDrawable().clearColorFilter();
	    	}
	    }
	    else {
	    	// With no aux selected, the bar is zeroed, untinted and labelled just "AUX".
	    	auxSendBar.setProgress(0);
			auxSendBar.getProgressDrawable().clearColorFilter();
	    	auxSenddb.setText("AUX" +"\n");
	    }
	    // The aux bar and its presets are usable only while a real aux is selected.
	    auxSendBar.setEnabled(auxAvailable);
    	auxSendINFButton.setEnabled(auxAvailable);
    	auxSend20Button.setEnabled(auxAvailable);
    	auxSend0Button.setEnabled(auxAvailable);
    	auxSend10Button.setEnabled(auxAvailable);
	    
	    gaindb.setText(inputChannel.getGainValue()+"dB");
	    PadButton.setChecked(inputChannel.getGainPadEnabled());
	    PhaseButton.setChecked(inputChannel.getPhaseSwap());
	    eqOnButton.setChecked(inputChannel.getEQEnabled());
	    PhantomButton.setChecked(inputChannel.getPhantomPowerEnabled());
    }
   
   	/**
   	 * The lock switch gates the gain, pad, phase, EQ and phantom controls: checked enables them,
   	 * unchecked greys them out.
   	 */
   	public void updateLockableItems(boolean state) {
   		textGain.setEnabled(state);
   		gainDownButton.setEnabled(state);
   		gainUpButton.setEnabled(state);
   		gaindb.setEnabled(state);
   		textPad.setEnabled(state);
   		textPhase.setEnabled(state);
   		textFilterOn.setEnabled(state);
   		textPhantom.setEnabled(state);
   		PadButton.setEnabled(state);
   		PhaseButton.setEnabled(state);
   		eqOnButton.setEnabled(state);
   		PhantomButton.setEnabled(state);
   	}
    	    
	/**
	 * Called on the main thread by IncomingHandler, so it can touch views directly.
	 */
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case ChatServiceInterface.MESSAGE_STATE_CHANGE:
			// A connection state change closes this screen
			setResult(RESULT_CONNECTION_CHANGE, new Intent());
			InputAdjustmentActivity.this.finish();
			break;
			
		case ChatServiceInterface.MESSAGE_READ:
			VMixerSerialManager mVMSM = SharedResources.getInstance().mVMSM;
			if(mVMSM != null) {
				// Redraws only when the manager reports that its dataset changed, so reads that
				// change nothing leave the screen alone.
				if(mVMSM.hasDatasetChanged()) {
					updateView();
				}
	
				String synopsis = mVMSM.getResponseSynopsis();
				// A non-empty synopsis of the mixer's response is shown briefly as a toast.
				if (!synopsis.isEmpty()) {
					int duration = Toast.LENGTH_SHORT;
					Toast toast = Toast.makeText(getApplicationContext(), synopsis, duration);
					toast.show();
				}
			}
			
			break;
		}
	}
}
