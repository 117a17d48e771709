package uk.me.coveycrump.android.VMXSerialRemote;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
	    public static final class dimen {
	        public static final int activity_horizontal_margin = 0x7f020000;
	        public static final int activity_vertical_margin = 0x7f020001;
	    }
	    public static final class drawable {
	        public static final int faders=0x7f030000;
	        public static final int ic_launcher=0x7f030001;
	        public static final int vmixerbanner3=0x7f030002;
	    }
	    public static final class id {
	        public static final int LinearLayout01=0x7f040000;
	        public static final int PadButton=0x7f040001;
	        public static final int PhantomButton=0x7f040002;
	        public static final int PhaseButton=0x7f040003;
	        public static final int action_settings=0x7f040004;
	        public static final int auxFaderSpinner=0x7f040005;
	        public static final int auxSend0Button=0x7f040006;
	        public static final int auxSend10Button=0x7f040007;
	        public static final int auxSend20Button=0x7f040008;
	        public static final int auxSendBar=0x7f040009;
	        public static final int auxSendINFButton=0x7f04000a;
	        public static final int auxSenddb=0x7f04000b;
	        public static final int auxSpinner=0x7f04000c;
	        public static final int button_scan=0x7f04000d;
	        public static final int button_send=0x7f04000e;
	        public static final int channelNameField1=0x7f04000f;
	        public static final int display_version_option=0x7f040010;
	        public static final int downFaderButton=0x7f040011;
	        public static final int edit_text_out=0x7f040012;
	        public static final int eqOnButton=0x7f040013;
	        public static final int fader0Button=0x7f040014;
	        public static final int fader10Button=0x7f040015;
	        public static final int fader20Button=0x7f040016;
	        public static final int faderBar=0x7f040017;
	        public static final int faderINFButton=0x7f040018;
	        public static final int faderIndicator1=0x7f040019;
	        public static final int faderText1=0x7f04001a;
	        public static final int faderdb=0x7f04001b;
	        public static final int gainDownButton=0x7f04001c;
	        public static final int gainUpButton=0x7f04001d;
	        public static final int gaindb=0x7f04001e;
	        public static final int in=0x7f04001f;
	        public static final int inputName=0x7f040020;
	        public static final int lockSwitch=0x7f040021;
	        public static final int muteButton=0x7f040022;
	        public static final int muteButton1=0x7f040023;
	        public static final int new_devices=0x7f040024;
	        public static final int overlayLayout=0x7f040025;
	        public static final int overlayLayout2=0x7f040026;
	        public static final int paired_devices=0x7f040027;
	        public static final int refresh_vmi=0x7f040028;
	        public static final int request_connect=0x7f040029;
	        public static final int request_disconnect=0x7f04002a;
	        public static final int request_help=0x7f04002b;
	        public static final int request_settings_menu=0x7f04002c;
	        public static final int scan_settings_qr=0x7f04002d;
	        public static final int sceneTextView=0x7f04002e;
	        public static final int selectCheckbox=0x7f04002f;
	        public static final int show_all_channels=0x7f040030;
	        public static final int show_selector=0x7f040031;
	        public static final int show_settings_qr=0x7f040032;
	        public static final int strut=0x7f040033;
	        public static final int textFilterOn=0x7f040034;
	        public static final int textGain=0x7f040035;
	        public static final int textPad=0x7f040036;
	        public static final int textPhantom=0x7f040037;
	        public static final int textPhase=0x7f040038;
	        public static final int textView1=0x7f040039;
	        public static final int title_left_text=0x7f04003a;
	        public static final int title_new_devices=0x7f04003b;
	        public static final int title_paired_devices=0x7f04003c;
	        public static final int title_right_text=0x7f04003d;
	        public static final int unconnectedTextView=0x7f04003e;
	        public static final int upFaderButton=0x7f04003f;
	    }
	    public static final class layout {
	        public static final int activity_input_adjustment=0x7f050000;
	        public static final int activity_settings=0x7f050001;
	        public static final int custom_title=0x7f050002;
	        public static final int device_list=0x7f050003;
	        public static final int device_name=0x7f050004;
	        public static final int main=0x7f050005;
	        public static final int vmi_basic_view=0x7f050006;
	        public static final int vmi_description_view=0x7f050007;
	        public static final int vmi_splash=0x7f050008;
	    }
	    public static final class menu {
	        public static final int input_adjustment=0x7f060000;
	        public static final int option_menu=0x7f060001;
	        public static final int settings=0x7f060002;
	    }
	    public static final class string {
	        public static final int action_settings=0x7f070000;
	        public static final int app_name=0x7f070001;
	        public static final int bt_not_enabled_leaving=0x7f070002;
	        public static final int button_scan=0x7f070003;
	        public static final int display_version_option=0x7f070004;
	        public static final int hello_world=0x7f070005;
	        public static final int insecure_connect=0x7f070006;
	        public static final int mute_button_off=0x7f070007;
	        public static final int mute_button_on=0x7f070008;
	        public static final int none_found=0x7f070009;
	        public static final int none_paired=0x7f07000a;
	        public static final int not_connected=0x7f07000b;
	        public static final int onChannelInputClick=0x7f07000c;
	        public static final int refresh_vmi=0x7f07000d;
	        public static final int request_connect=0x7f07000e;
	        public static final int request_disconnect=0x7f07000f;
	        public static final int request_help=0x7f070010;
	        public static final int request_settings_menu=0x7f070011;
	        public static final int scan_settings_qr=0x7f070012;
	        public static final int scanning=0x7f070013;
	        public static final int secure_connect=0x7f070014;
	        public static final int select_channels=0x7f070015;
	        public static final int select_device=0x7f070016;
	        public static final int send=0x7f070017;
	        public static final int show_all_channels=0x7f070018;
	        public static final int show_settings_qr=0x7f070019;
	        public static final int title_activity_input_adjustment=0x7f07001a;
	        public static final int title_activity_settings=0x7f07001b;
	        public static final int title_connected_to=0x7f07001c;
	        public static final int title_connecting=0x7f07001d;
	        public static final int title_not_connected=0x7f07001e;
	        public static final int title_other_devices=0x7f07001f;
	        public static final int title_paired_devices=0x7f070020;
	        public static final int title_searching=0x7f070021;
	        public static final int vmi_unconnected_description=0x7f070022;
	        public static final int vmi_unconnected_description2=0x7f070023;
	        public static final int wifi_connect=0x7f070024;
	    }
	    public static final class array {
	        public static final int connectionModeArray=0x7f010000;
	        public static final int connectionModeArrayValues=0x7f010001;
	        public static final int vmixerModelArray=0x7f010002;
	        public static final int vmixerModelArrayValues=0x7f010003;
	    }
	    public static final class xml {
	        public static final int preferences=0x7f080000;
	    }
	}
