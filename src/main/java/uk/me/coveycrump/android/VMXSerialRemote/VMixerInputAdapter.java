/*
 * Builds the rows of a multi-column channel list from the shared mixer state and turns each row's
 * button presses into queued mixer commands. getView maps list positions onto a column-major
 * order, then reads the live input from the serial manager's inputChannels by input number. It
 * tags every control with that input's index so the shared listeners can find the channel again.
 * setFaderSource chooses whether rows show the main fader or one aux send, and it also sets which
 * controls are enabled. The long-press listener flips the fader lock that the click listener
 * checks before it sends fader steps.
 */
package uk.me.coveycrump.android.VMXSerialRemote;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

public class VMixerInputAdapter extends ArrayAdapter<VMixerInput>{
	private Context context; 
	private int layoutResourceId;    
	private VMixerInput data[] = null;
	/**
	 * -1 means rows show and adjust the main fader; 0 or above is the zero-based aux send index
	 * passed to getFader, getFaderPerCent and generateAuxCommand.
	 */
	private int auxFaderSelection = -1;
	private boolean faderIndicatorEnabled = false;
	private boolean mutesEnabled = false;
	private int channelsPerColumn = 0;
	private int columns = 2;
	/**
	 * Time in milliseconds of the last lock warning toast; 0 means none has been shown yet.
	 */
	private long lastToastNotification = 0;
	
	public VMixerInputAdapter(Context context, int layoutResourceId, VMixerInput[] data, int numColumns) 
	{
		super(context, layoutResourceId, data);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
		this.columns = numColumns;
		// For example, 10 inputs in 4 columns gives (10+3)/4 = 3 rows.
		channelsPerColumn = (data.length+numColumns-1)/numColumns ; //integer arithmetic to perform a ceiling()
		// The preference defaults to true, so faders start locked unless the user has turned the
		// lock off.
		faderIndicatorEnabled = !prefs.getBoolean("faderLock", true);
	}
	
	public void setFaderSource(int auxSelection)
	{
		VMixerSerialManager mVMSM = SharedResources.getInstance().mVMSM;
		auxFaderSelection = auxSelection;		
		// Mutes follow the main mix (-1), whatever aux is selected.
		mutesEnabled =  mVMSM.isServerAllowingOutput(-1); // muting only allowed when the main mix allows output
		// This can only disable the fader controls; enabling them again happens only through the
		// long-press listener.
		if ( !mVMSM.isServerAllowingOutput(auxFaderSelection) ) //do not allow manual adjustments to monitor faders
		{ faderIndicatorEnabled = false; }
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
    	
    	//generate an order field that corresponds to position in the columns such that for 4 columns, you get 1,5,9,13 then 2,6,10,14 etc
    	// When data does not fill the last row, only the first fullColumns columns hold
    	// channelsPerColumn entries and each column after them holds one fewer.
    	int fullColumns = data.length-(channelsPerColumn-1)*columns;
    	// Tracing 10 inputs in 4 columns: channelsPerColumn is 3 and fullColumns is 2. Position 3
    	// is column 3, row 0, so orderPos = 9 - 1 + 0 = 8. Position 5 is column 1, row 1, so
    	// orderPos = 3 - 0 + 1 = 4.
    	int orderPos = (position%columns)*channelsPerColumn-Math.max(0, position%columns-fullColumns)+position/columns;
    	int itemId = data[orderPos].getInputNumber()-1;
    	boolean isSelectingMode = SharedResources.getInstance().showSelector;
    	// The row draws the serial manager's channel for this input number rather than the
    	// adapter's array entry, so it shows the latest parsed mixer state.
    	VMixerInput item = SharedResources.getInstance().mVMSM.inputChannels[itemId];
    	
        View row = convertView;
        VMixerInputHolder holder = null;
        if(row == null)
        {
            // This assumes the adapter's context is an Activity.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new VMixerInputHolder();
            holder.muteButton1 = (ToggleButton)row.findViewById(R.id.muteButton1);
            holder.faderIndicator1 = (ProgressBar)row.findViewById(R.id.faderIndicator1);
            holder.channelNameField1 = (TextView)row.findViewById(R.id.channelNameField1);
            holder.faderText1 = (TextView)row.findViewById(R.id.faderText1);
            holder.downFaderButton = (Button)row.findViewById(R.id.downFaderButton); 
            holder.upFaderButton = (Button)row.findViewById(R.id.upFaderButton);
            holder.selectCheckBox = (CheckBox)row.findViewById(R.id.selectCheckbox);
            row.setTag(holder);
        }
        else
        {
            // A recycled row already holds its looked-up views, so no findViewById calls are
            // repeated.
            holder = (VMixerInputHolder)row.getTag();
        }
        
        //Inject data into the view
        boolean isMuted = item.getMutedState();
        holder.channelNameField1.setText("I"+item.getInputNumber()+": "+item.getChannelName()+"  ["+item.getPortName()+"]");
        holder.muteButton1.setChecked(isMuted);
        // Mute can only be toggled when the main mix allows output and the channel selector is not
        // showing.
        holder.muteButton1.setEnabled((!mutesEnabled || isSelectingMode ) ? false : true); // do not allow mute toggling on monitor source channels!
        if( isMuted )
        {
        	holder.muteButton1.getBackground().setColorFilter(SharedResources.Color.DARKRED, PorterDuff.Mode.SRC_IN);
        }
        else
        {
            holder.muteButton1.getBackground().clearColorFilter();
        }
        
        String faderValue = auxFaderSelection < 0 ? item.getFader() : item.getFader(auxFaderSelection);
        // "INF" is the mixer's fully-off level, so it is shown as OFF; any other level shows as
        // its number plus dB.
        String newFaderText = faderValue.equals("INF")   ?  "OFF" :  faderValue+"dB";
        holder.faderText1.setText(newFaderText);

        // The bar shows the 0–100 scale from faderDBToPerCent, so -10 dB shows as 50.
        holder.faderIndicator1.setProgress( auxFaderSelection < 0 ? item.getFaderPerCent() : item.getFaderPerCent(auxFaderSelection) );
        if ( faderIndicatorEnabled && !isSelectingMode ) //grey out the indicators for when fader not unlocked by user
        { 
        	 holder.channelNameField1.setTextColor(SharedResources.Color.WHITE);
             holder.faderText1.setTextColor(SharedResources.Color.WHITE);
        } 
        else
        { 
        	 holder.channelNameField1.setTextColor(SharedResources.Color.LTGRAY);
             holder.faderText1.setTextColor(SharedResources.Color.LTGRAY);
        }
        // The red muted tint takes priority over the grey locked tint.
        if( isMuted )
        {
            holder.faderIndicator1.getProgressDrawable().setColorFilter(SharedResources.Color.RED_filter, PorterDuff.Mode.SRC_IN);
        }
        else
        {
        	if ( faderIndicatorEnabled && !isSelectingMode )
        	{ holder.faderIndicator1.getProgressDrawable().clearColorFilter(); }
        	else
        	{ holder.faderIndicator1.getProgressDrawable().setColorFilter(SharedResources.Color.LTGRAY_filter, PorterDuff.Mode.SRC_IN); }
            
        }
        
        if ( isSelectingMode )
        {
        	holder.selectCheckBox.setVisibility(View.VISIBLE);
        	holder.selectCheckBox.setChecked(item.isVisible());
        }
        else
        {
        	holder.selectCheckBox.setVisibility(View.GONE);
        }
        
        //Populate the ID field in each view for handling button presses
        holder.channelNameField1.setTag( itemId );
        // The tag is the zero-based index into inputChannels, which every listener below reads
        // back with getTag.
        holder.muteButton1.setTag( itemId );
        holder.faderIndicator1.setTag( itemId );
        holder.faderText1.setTag( itemId );
        holder.downFaderButton.setTag( itemId );
        holder.upFaderButton.setTag( itemId );
        holder.selectCheckBox.setTag( itemId );
        
        // Attach the listeners
        holder.muteButton1.setOnClickListener(muteButtonClickListener);
        // Both fader buttons share one listener, which tells up from down by view id.
        holder.downFaderButton.setOnClickListener(faderUpDownButtonClickListener);
    	holder.downFaderButton.setOnLongClickListener(faderUpDownButtonLongClickListener);
        holder.upFaderButton.setOnClickListener(faderUpDownButtonClickListener);
        holder.upFaderButton.setOnLongClickListener(faderUpDownButtonLongClickListener);
        holder.selectCheckBox.setOnClickListener(selectorClickListener);
        holder.selectCheckBox.setOnLongClickListener(selectorLongClickListener);
        
        return row;
    }
    
    static class VMixerInputHolder
    {
        ToggleButton muteButton1;
        ProgressBar faderIndicator1;
        TextView channelNameField1;
        TextView faderText1;
        Button downFaderButton;
        Button upFaderButton;
        CheckBox selectCheckBox;
    }
    
    private View.OnClickListener selectorClickListener = new View.OnClickListener() {
		@Override
	    public void onClick(View v) 
	    {
			VMixerSerialManager mVMSM = SharedResources.getInstance().mVMSM;
			Integer channelId = (Integer) v.getTag();
			CheckBox selectCheckBox = (CheckBox) v;
			// Only the model is updated here; the checkbox has already drawn its own new state, so
			// no refresh is needed.
			mVMSM.inputChannels[channelId].setVisibility(selectCheckBox.isChecked());
		}  
    };//selectorClickListener
    
    
    //Long press applies this checkbox's state to all inputs
    private View.OnLongClickListener selectorLongClickListener = new View.OnLongClickListener() { 
	     @Override
	     public boolean onLongClick(View v) 
	     {
	    	 VMixerSerialManager mVMSM = SharedResources.getInstance().mVMSM;
	    	 Integer channelId = (Integer) v.getTag();
	    	 CheckBox selectCheckBox = (CheckBox) v;
	    	 // The pressed checkbox's current state is copied to every input, not only the visible
	    	 // rows, and notifyDataSetChanged then redraws all the checkboxes.
	    	 for ( int i=0; i< mVMSM.inputChannels.length; i++)
	    	 {
	    		 mVMSM.inputChannels[i].setVisibility(selectCheckBox.isChecked());
	    	 }
	    	 notifyDataSetChanged();
	         return true;
	     }
	};
    
	private View.OnClickListener muteButtonClickListener = new View.OnClickListener() {
	    @Override
	    public void onClick(View v) 
	    {
	    	VMixerSerialManager mVMSM = SharedResources.getInstance().mVMSM;
	    	Integer channelId = (Integer)  v.getTag();
	    	ToggleButton muteButton  = (ToggleButton) v;
	    	
	    	// A ToggleButton has already flipped when onClick runs, so isChecked is the requested
	    	// new mute state. The command also queries the paired input's mute.
	    	mVMSM.queueVMixerCommand(mVMSM.inputChannels[channelId].generateMuteCommand((muteButton.isChecked())), false);
	    }  
    };	
	
    private View.OnClickListener faderUpDownButtonClickListener = new View.OnClickListener() {
	    @Override
	    public void onClick(View v) 
	    {
	    	// Fader presses are ignored while the channel selector is showing.
	    	if ( ! SharedResources.getInstance().showSelector ) 
	    	{
	    		if (faderIndicatorEnabled)
	    		{
	    			VMixerSerialManager mVMSM = SharedResources.getInstance().mVMSM;
	    			Integer channelId = (Integer) v.getTag();
	    			VMixerInput vmChannel = mVMSM.inputChannels[channelId];
	    			
	    			// Steps are taken on the percent scale, not in dB, so one press gives larger
	    			// dB changes near the bottom of the scale.
	    			Integer perCent = auxFaderSelection < 0 ? vmChannel.getFaderPerCent() : vmChannel.getFaderPerCent(auxFaderSelection) ;
	    			String newFader;
	    			int fadeDir = 5;
	    			if ( v.getId() == R.id.upFaderButton )
	    			{
	    				//limit percentage to maximum of 100% so that mixer does not have to deal with invalid values
	    				perCent += fadeDir;
	    				perCent = perCent <= 100 ? perCent : 100;
	    			}
	    			else
	    			{
	    				//limit percentage to minimum of 0% so that mixer does not have to deal with invalid values
	    				perCent -= fadeDir;
	    				perCent = perCent < 0 ? 0 : perCent;
	    			}
	    			// Example: a level of "-10.0" gives 50%. Up makes it 55%, which converts to
	    			// "-8.0". Down makes it 45%, which converts to (27*30/32)-40, formatted as
	    			// "-14.7". Reaching 0% gives "INF".
	    			newFader = vmChannel.ConvertFaderPerCent(perCent);
	    			mVMSM.queueVMixerCommand(auxFaderSelection < 0 ? mVMSM.inputChannels[channelId].generateFaderCommand(newFader) : mVMSM.inputChannels[channelId].generateAuxCommand( auxFaderSelection ,newFader), false);
	    		}
	    		else
	    		{
	    			// Throttles the warning to at most one toast every 5 seconds of repeated
	    			// presses.
	    			if ( lastToastNotification == 0 || System.currentTimeMillis()-lastToastNotification > 5000 )
	    			{ 
	    				// The hint about press and hold is shown only where unlocking is possible.
	    				if ( ! SharedResources.getInstance().mVMSM.isServerAllowingOutput(auxFaderSelection) )
	    				{
	    					Toast.makeText(context, "Fader Adjustment Locked", Toast.LENGTH_SHORT).show();
	    				}
	    				else
	    				{
	    					Toast.makeText(context, "Fader Adjustment Locked - press and hold to unlock", Toast.LENGTH_SHORT).show();
	    				}	   
	    				lastToastNotification = System.currentTimeMillis();
	    			}//not been told recently
	    		}//fader lock
	    	}//Selector mode
	    }
    };

	private View.OnLongClickListener faderUpDownButtonLongClickListener = new View.OnLongClickListener() { 
		
	     @Override
	     public boolean onLongClick(View v) {
	    	 
	    	 SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(v.getContext());
	    	 boolean rememberLockSetting = prefs.getBoolean("faderLock", true);
	    	 // When the selected source does not allow output, the lock is forced on whatever the
	    	 // preference says.
	    	 if ( !SharedResources.getInstance().mVMSM.isServerAllowingOutput(auxFaderSelection) )
	    	 {
	    		 faderIndicatorEnabled = false; //monitor faders can't be adjusted
     			 Toast.makeText(context, "Fader Adjustment not permitted", Toast.LENGTH_SHORT).show();
	    	 }
	    	 else if ( rememberLockSetting )			
	    	 { faderIndicatorEnabled = !faderIndicatorEnabled; }
	    	 else
	    	 { faderIndicatorEnabled = true; }
	         // Redraws the rows so the text and bar colours match the new lock state.
	         notifyDataSetChanged();
	         return true;
	     }
	};
	
}//VMixerInputAdapter
