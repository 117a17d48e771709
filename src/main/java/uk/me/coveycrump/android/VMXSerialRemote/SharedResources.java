/*
 * Process-wide singleton that holds the serial manager, chat service and shared aux and channel
 * display state. initInstance must run before getInstance, which returns null until then; the
 * Application subclass calls it at startup. Repeated initInstance calls keep the first instance.
 */
package uk.me.coveycrump.android.VMXSerialRemote;

public class SharedResources {

	private static SharedResources instance = null;
	
	public VMixerSerialManager mVMSM = null;
	public ChatServiceInterface mChatService = null;
	public Integer auxFaderSelection;
	public Integer auxIndex;
	public Boolean showAllChannels;
	public Boolean showSelector;
	
	private SharedResources() {
	    // Selections start at -1 and both display flags start false.
	    auxIndex=-1;
	    auxFaderSelection=-1;
	    showAllChannels=false;
	    showSelector=false;
	}
	
	public final class Color{
		public final static int WHITE_filter=0x80FFFFFF;
		public final static int WHITE=0xFFFFFFFF;
		public final static int LTGRAY=0Xffcccccc;
		public final static int LTGRAY_filter=0X80cccccc;
		public final static int RED_filter=0X80ff0000;
		public final static int RED=0Xffff0000;
		public final static int DARKRED=0Xff803030;
	}
	
	//call this in your App onCreate() to initialize the singleton class
	public static void initInstance(){
		if(instance == null){
			//create the singleton instance
			instance = new SharedResources();
		}
	}
	
	//getter to return the singleton
	public static SharedResources getInstance(){
		return instance;
	}
	
}
