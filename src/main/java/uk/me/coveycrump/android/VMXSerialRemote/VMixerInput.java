package uk.me.coveycrump.android.VMXSerialRemote;

import java.util.Locale;

public class VMixerInput 
{
	static private final String TAG = "MainActivity";
	static private final boolean D = false; 
	
	static final public double DB_MAX = 10.0;
	static final public double DB_MINUS_INF = -80.0;
	/**
	 * Each pattern accepts both the command form (C) and the status reply form (S) of a message,
	 * e.g. "MUC:I3,1" and "MUS:I3,1".
	 */
	static final public String[] ACCEPTED_RESPONSE_SYNTAX_LIST = {
		"^CN[CS]:I\\d{1,2},\".{6}\"$",                                      // A channel name
		"^CN[CS]:AX\\d{1,2},\".{6}\"$",                                     // An internal aux  name
		"^MU[CS]:I\\d{1,2},[01]$",                                          // A mute setting
		"^PS[CS]:I\\d{1,2},[01]$",                                          // A phase swap setting
		"^EQ[CS]:I\\d{1,2},[01]$",                                          // An EQ enable setting
		"^FL[CS]:I\\d{1,2},[01]$",                                          // A high pass filter enable setting
		"^FD[CS]:I\\d{1,2},(INF|-?[0-9\\.]+)$",                             // A fader level (DB or "INF")
		"^PT[CS]:I\\d{1,2},[01]$",                                          // A Phantom Power setting
		"^PG[CS]:I\\d{1,2},[01],(INF|-?[0-9\\.]+)$",                        // A Pad & Gain setting (pad on/off, gain)
		"^AX[CS]:I\\d{1,2},AX\\d{1,2},(INF|-?[0-9\\.]+),(L\\d+|C|0|R\\d+)$",// An aux level setting (INF or DB value followed by Pan)
		"^PI[CS]:I\\d{1,2},.*$",                                            // A Port Id
		"^CN[CS]:I\\d{1,2},\".{6}\"$"                                       // A channel name (repeated)
		};
	
	public int numAuxSends = 0;
	
	private Boolean visible = true;
	private Integer inputNumber;
	private String channelName;
	private Boolean muted = false;
	private Boolean phaseSwap = false, hpfEnabled = false, eqEnabled = false, phantomPower = false, gainPad = false;
	private int gainValue = -80;
	private String portName =  "???";
	private String faderValue = "INF";
	private String[] auxValue; 
	private String[] auxPan; 
	
	/**
	 * The aux arrays are sized once from numAuxSends, and every aux send starts off ("INF") and
	 * centre panned ("0").
	 */
	public VMixerInput(int inputNumber, int numAuxSends)
	{
		this.inputNumber = inputNumber;
		channelName = "(N/A)";
		this.numAuxSends = numAuxSends;

		auxValue = new String[this.numAuxSends];
		auxPan   = new String[this.numAuxSends];
		for ( int i = 0; i < auxValue.length; i++ )
		{
			auxValue[i] = "INF";
			auxPan[i]   = "0";
		}
	}
	
	//flag to indicate whether this input is shown in the channel list
	public void setVisibility(boolean checkedVisibility)
	{
		visible = checkedVisibility;
	}
	
	public Boolean isVisible()
	{
		return visible;
	}
	
	public Integer getInputNumber()
	{
		return inputNumber;
	}
	
	/**
	 * Inputs pair odd with the next even number, so 1 gives 2, 3 gives 4 and 4 gives 3.
	 */
	public Integer getInputPairNumber()
	{
		return ((inputNumber%2)==0 ? inputNumber-1 : inputNumber+1);
	}
	
	
	public String getChannelName()
	{
		return channelName;
	}
	
	public Boolean getMutedState()
	{
		return muted;
	}
	
	//these only provide locally stored state (updated from last response), not actual current state on mixer
		public Boolean getPhaseSwap() {
		return phaseSwap;
	}

	public Boolean getHPfEnabled() {
		return hpfEnabled;
	}

	public Boolean getEQEnabled() {
		return eqEnabled;
	}

	public Boolean getPhantomPowerEnabled() {
		return phantomPower;
	}

	public Boolean getGainPadEnabled() {
		return gainPad;
	}
	
	public Integer getGainValue() {
		return gainValue;
	}
	
	public String getPortName() {
		return portName;
	}


	// fader value is string formatted from mixer without dB units, "INF" is used to represent Off/Fully attenuated
	public String getFader()
	{
		return faderValue;
	}
	
	/**
	 * auxIndex is zero based and must be below numAuxSends.
	 */
	public String getFader(int auxIndex)
	{
		return auxValue[auxIndex];
	}
	
	public int getFaderPerCent()
	{
		return faderDBToPerCent(faderValue);
	}
	
	public int getFaderPerCent(int auxIndex)
	{
		return faderDBToPerCent(auxValue[auxIndex]);
	}
	
	public String ConvertFaderPerCent(int perCent)
	{
		return faderPerCentToDB(perCent);
	}
	
	//fader value string creation
	public String generateAuxQuery(int auxNumber)
	{
		return "AXQ:I" + this.getInputNumber() + ",AX"+(auxNumber+1);
	}
	
	/**
	 * auxNumber is zero based but is sent one based, so 0 becomes "AX1". A stored centre pan "0"
	 * is sent as "C", while other pans such as "L5" are sent as received.
	 */
	public String generateAuxCommand(int auxNumber, String faderString)
	{
		String auxPanner = auxPan[auxNumber].equals("0") ? "C" : auxPan[auxNumber];
		return "AXC:I" + this.getInputNumber() + ",AX" + (auxNumber+1) + "," + faderString + "," + auxPanner; 
	}  

	
	public String generateMuteCommand(boolean newMuteState)
	{
		//set the mute state of this input and query the state of its pair
		return "MUC:I" + this.getInputNumber() + "," + (newMuteState ? "1" : "0") + "&MUQ:I" + this.getInputPairNumber();
	}

	
	public String generateFaderCommand(String faderValue)
	{
		// As with mute, this sets this input and then queries the pair's fader in the same
		// '&'-joined message.
		return "FDC:I" + inputNumber + "," + faderValue + "&FDQ:I" + this.getInputPairNumber();
	}

	
	public String generatePreampGainCommand(boolean gainPadState, int gainValue)
	{
		return "PGC:I" + this.getInputNumber() + "," + (gainPadState ? 1 : 0) + "," + gainValue;
	}

	
	public String generatePhaseCommand(boolean phaseSwap)
	{
		return "PSC:I" + this.getInputNumber() + "," + (phaseSwap ? 1 : 0);
	}
	
	public String generateEqualisationCommand(boolean eqEnabled)
	{
		return "EQC:I" + this.getInputNumber() + "," + (eqEnabled ? 1 : 0);
	}
	
	public String generatePhantomCommand(boolean phantomPower)
	{
		return "PTC:I" + this.getInputNumber() + "," + (phantomPower ? 1 : 0);
	}

	
	//refresh/update cached data in object accordingly.  Returns true if state has actually changed if either commands or queries come through
	public boolean parseCommand(String commandString)
	{	
		Boolean unchanged = true;
		String spliterFlags = "[:,]";
		
		// Splitting on ':' and ',' turns "AXS:I3,AX2,-10.0,L5" into [AXS, I3, AX2, -10.0, L5].
		// Token 1, the input, is not checked against this object.
		String[] commandTokens = commandString.split(spliterFlags);
		
		// Every parseInt runs before any field is assigned, so a bad number leaves state
		// untouched, unchanged stays true and the method returns false.
		try 
		{
			//parse commandString
			switch (commandTokens[0]) 
			{
				case "AXS" : //query response
				case "AXC" : //command
					// "AX2" gives 2 - 1 = aux index 1. Only the level decides the result, so a
					// pan-only change is stored but reported as unchanged.
					int auxId = Integer.parseInt(commandTokens[2].substring(2))-1;
					String newFaderValue = commandTokens[3];
					unchanged = auxValue[auxId].equals(newFaderValue);
					auxValue[auxId] = newFaderValue;
					auxPan[auxId] = commandTokens[4];
					break;
				case "FDS" : //query response
				case "FDC" : //command
					newFaderValue = commandTokens[2];
					unchanged = faderValue.equals(newFaderValue);
					faderValue = newFaderValue;
					break;
				case "MUS" : //query response
				case "MUC" : //command
					boolean newMuteState = Integer.parseInt(commandTokens[2]) == 1 ? true : false;
					unchanged = muted.equals(newMuteState);
					muted = newMuteState;
					break;
				case "CNS" : //query response
					// The name arrives as six characters wrapped in double quotes, and only the
					// characters inside are kept.
					String newChannelName = commandString.substring(commandString.indexOf('"')+1, commandString.lastIndexOf('"'));//strip quotes from channel name
					unchanged = channelName.equals(newChannelName);
					channelName = newChannelName;
					break;
				case "PTS" : //query response
				case "PTC" : //command
					boolean newPhantomPower = Integer.parseInt(commandTokens[2]) == 1 ? true : false;
					unchanged = phantomPower.equals(newPhantomPower);
					phantomPower = newPhantomPower;
					break;
				case "FLS" : //query response
				case "FLC" : //command
					boolean newHipassStatus = Integer.parseInt(commandTokens[2]) == 1 ? true : false;
					unchanged = hpfEnabled.equals(newHipassStatus);
					hpfEnabled = newHipassStatus;
					break;
					
				case "PSS" : //query response
				case "PSC" : //command 
					boolean newPhaseStatus = Integer.parseInt(commandTokens[2]) == 1 ? true : false;
					unchanged = phaseSwap.equals(newPhaseStatus);
					phaseSwap = newPhaseStatus;
					break;
					
				case "EQS" : //query response
				case "EQC" : //command 
					boolean newEQStatus = Integer.parseInt(commandTokens[2]) == 1 ? true : false;
					unchanged = eqEnabled.equals(newEQStatus);
					eqEnabled = newEQStatus;
					break;
					
				case "PGS" : //query response
				case "PGC" : //command
					boolean newPadStatus = Integer.parseInt(commandTokens[2]) == 1 ? true : false;
					int newGainValue = Integer.parseInt(commandTokens[3]);
					// The setting counts as changed if either the pad flag or the gain differs.
					unchanged = gainPad.equals(newPadStatus) & (gainValue == newGainValue);
					gainPad = newPadStatus;
					gainValue = newGainValue;
					break;
					
				case "PIS" : //query response
					String newPortName = commandTokens[2];
					unchanged = portName.equals(newPortName);
					portName = newPortName;
					break;
				default:
					break;
			}
		}
		catch ( NumberFormatException | StringIndexOutOfBoundsException e)
		{ 
			//malformed command, treat as no update
		}
		return !unchanged;
	}
	
	/**
	 * This is a piecewise map from dB to 0..100: +10 gives 100, -10 gives 50, -40 gives 18, -60
	 * gives 5, and -80, "INF" or unparsable text gives 0. For example, -20 dB gives 20*32/30 + 18
	 * = 39.3, which becomes 39.
	 */
	private Integer faderDBToPerCent(String newFader)
	{
		//Normalise string value to double: 
		Double d = DB_MINUS_INF;
		try
		{
			d = newFader.equals("INF") ? DB_MINUS_INF : Double.parseDouble(newFader);
		}
		catch (NumberFormatException e)
		{
			d = DB_MINUS_INF;
		}

		//Find which scale of percentage we're using
		//and set upper and lower limits from that
		Double perCent;
		if( d > -10 )
		{
			perCent = (d + 10) * 50.0 / 20.0 + 50;
		}
		else if( d > -40 )
		{
			perCent = (d + 40) * 32.0 / 30.0 + 18;
		}
		else if( d > -60 )
		{
			perCent = (d + 60) * 13.0 / 20.0 + 5;
		}
		else if( d > DB_MINUS_INF )
		{
			perCent = (d + 80) * 5.0 / 20.0;
		}
		else
		{
			perCent = 0.0;
		}
		// intValue truncates toward zero, so converting back rarely returns the exact starting dB.
		return perCent.intValue();
	}

	/**
	 * This is the inverse of faderDBToPerCent using the same breakpoints: 50 gives "-10.0", 39
	 * gives "-20.3", and 0 or less gives "INF". Locale.US keeps '.' as the decimal separator
	 * whatever the device locale, matching the numeric form in the response patterns.
	 */
	private String faderPerCentToDB(Integer perCent)
	{
		//Find which scale of percentage will be used
		//and set upper and lower limits from that
		Double d;
		Double p = perCent.doubleValue(); //aliasing for convenience
		if( perCent > 50 )
		{
				d = (p - 50.0)*20.0 / 50.0 - 10;
		}
		else if( perCent > 18 )
		{
				d = (p - 18.0) * 30.0 / 32.0 - 40;
		}
		else if( perCent > 5 )
		{
				d = (p - 5.0)*20.0 / 13.0 - 60;
		}
		else if( perCent > 0 )
		{
				d = p*20.0 / 5.0 - 80;
		}
		else
		{
			//0 or below is fully attenuated
			return "INF";
		}
		//dB value with one decimal place
		return String.format(Locale.US,"%.1f",d);
	}
}
