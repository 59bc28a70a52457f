/*
 * Translates DMCC-style commands into calls on the BarcodeScanner decoder or into writes of shared
 * settings, and answers get and set requests for them as strings. Each instance binds one command
 * to a scanner code (mw_command_arg1), a second value (mw_command_arg2), operation flags and up to
 * three defaults. The second value serves as a subcode, as a flag mask, or as the command's
 * current stored value. run picks a branch by where the command's ordinal falls among the bounds
 * in commandGroups, then by operation and command. It returns an empty string on success or when
 * nothing matches, a value for a get, or a status string such as "102" when the argument count or
 * a value is rejected. Sets write to instance fields, to static fields of CameraConnector,
 * PartialView and CameraManager, or to the decoder, so later gets read what earlier sets stored.
 */
package com.solvilio.dataman.sdk;

import com.manateeworks.BarcodeScanner;
import com.manateeworks.CameraManager;

/**
 * commandGroups, the option arrays, the check-character state flags, libVersion and deviceName
 * used in run are inherited names, not declared here.
 */
class CameraCommands extends CommonData {
	public final CommonData.DmccCommands command;
	/**
	 * Cached ordinal of command; run compares it against the commandGroups bounds to choose a
	 * branch.
	 */
	public final int commandOrdinal;
	public final boolean gets, sets, defaults, resets;
	/**
	 * On/off part of the minimum-length setting. It starts ON, is reported as the first word of a
	 * minlen get, and changes only on an accepted minlen set.
	 */
	private boolean minlen_state_ON_OFF = true;
	/**
	 * Upper length for the minlen group. It starts at 40 and is only stored and reported, never
	 * passed to the decoder.
	 */
	private int mw_command_arg3 = 40;
	/**
	 * Decoder code passed as code to every BarcodeScanner call in run. For the ROI and
	 * centering-window host settings it also supplies the first of the four values.
	 */
	public final int mw_command_arg1;
	/**
	 * Not final, because sets store the chosen value here so that a later get on the same instance
	 * can return it.
	 */
	public int mw_command_arg2;

	/**
	 * Number of defaults given to the constructor, 0 to 3. Defaults not given stay -1; DEVICE_ID
	 * get returns default1.
	 */
	public final int arg_count;
	public final int default1, default2, default3;
	
	/**
	 * Constructor with no defaults, so arg_count is 0 and all three defaults are -1.
	 */
	CameraCommands(CommonData.DmccCommands command, int mwCommandValue, int arg1, boolean get_operation, boolean set_operation, boolean default_operation, boolean reset_operation){
		commandOrdinal = command.ordinal();
		this.command = command;
		this.mw_command_arg1 = mwCommandValue;
		this.mw_command_arg2 = arg1;
		this.gets = get_operation;
		this.sets = set_operation;
		this.defaults = default_operation;
		this.resets = reset_operation;
		arg_count = 0;
		default1 = -1;
		default2 = -1;
		default3 = -1;
	}
	/**
	 * Same as the first constructor, but with one default and arg_count 1.
	 */
	CameraCommands(CommonData.DmccCommands command, int mwCommandValue, int arg1, boolean get_operation, boolean set_operation, boolean default_operation, boolean reset_operation, int def_value1){
		commandOrdinal = command.ordinal();
		this.command = command;
		this.mw_command_arg1 = mwCommandValue;
		this.mw_command_arg2 = arg1;
		this.gets = get_operation;
		this.sets = set_operation;
		this.defaults = default_operation;
		this.resets = reset_operation;
		arg_count = 1;
		default1 = def_value1;
		default2 = -1;
		default3 = -1;
	}
	/**
	 * Two defaults, arg_count 2; default3 stays -1.
	 */
	CameraCommands(CommonData.DmccCommands command, int mwCommandValue, int arg1, boolean get_operation, boolean set_operation, boolean default_operation, boolean reset_operation, int def_value1, int def_value2){
		commandOrdinal = command.ordinal();
		this.command = command;
		this.mw_command_arg1 = mwCommandValue;
		this.mw_command_arg2 = arg1;
		this.gets = get_operation;
		this.sets = set_operation;
		this.defaults = default_operation;
		this.resets = reset_operation;
		arg_count = 2;
		default1 = def_value1;
		default2 = def_value2;
		default3 = -1;
	}
	/**
	 * Three defaults, arg_count 3.
	 */
	CameraCommands(CommonData.DmccCommands command, int mwCommandValue, int arg1, boolean get_operation, boolean set_operation, boolean default_operation, boolean reset_operation, int def_value1, int def_value2, int def_value3){
		commandOrdinal = command.ordinal();
		this.command = command;
		this.mw_command_arg1 = mwCommandValue;
		this.mw_command_arg2 = arg1;
		this.gets = get_operation;
		this.sets = set_operation;
		this.defaults = default_operation;
		this.resets = reset_operation;
		arg_count = 3;
		default1 = def_value1;
		default2 = def_value2;
		default3 = def_value3;
	}
	
	
	/**
	 * True only when every bit of code is set in the decoder's active-code mask. For example, code
	 * 0b0110 with active mask 0b0111 gives true, while active mask 0b0100 gives false.
	 */
	private final boolean isBarcodeSymbologyActive(int code) {
		int active_codes = BarcodeScanner.MWBgetActiveCodes();
		return ((code & active_codes)==code);
	}
	
	/**
	 * Same all-bits test, applied to the active subcodes of one code.
	 */
	private final boolean isBarcodeSymbologySubcodeActive(int code, int subcode) {
		int active_subcodes = BarcodeScanner.MWBgetActiveSubcodes(code);
		return ((subcode & active_subcodes)==subcode);
	}
	
	/**
	 * True only when every bit of setting_mask is among the flags currently set for code.
	 */
	public final boolean isBarcodeSymbologySettingActive(int code, int setting_mask) {
		int active_settings = BarcodeScanner.MWBgetFlags(code);
		return ((setting_mask & active_settings)==setting_mask);
	}
	
	/**
	 * Clears each flag in settings, one call per entry. An empty array changes nothing, and a null
	 * array throws NullPointerException at settings.length.
	 */
	public static final void disableAllFlags(int code, int[] settings){
		int size = settings.length;
		for(int i=0;i<size;i++){
			BarcodeScanner.MWBdisableFlag(code, settings[i]);
		}
	}
	
	/**
	 * arg1 to arg3 are the parsed command values and dmcc_arg_count is how many were supplied. Get
	 * checks accept any count of 0 or below. Set checks accept -1 or the command's exact count, so
	 * -1 passes every set count check.
	 */
	public String run(Operation OP, int arg1, int arg2, int arg3, int dmcc_arg_count){
		// Stays empty unless a branch writes a value or a status string, so an unmatched operation
		// or command returns "".
		String RET = "";
		int code=mw_command_arg1;
		// Each group covers the half-open range from the previous bound up to commandGroups[i]. An
		// ordinal equal to commandGroups[0] fails here and is handled by the subcode group.
		if (commandOrdinal>=0 && commandGroups[0]>commandOrdinal) { //MW recognized commands
			if(OP == Operation.GET){
				if( dmcc_arg_count<=0 ) {
					// Ordinal 10 is switched by its subcode mw_command_arg2 rather than by the
					// whole code.
					if( commandOrdinal==10 ) { //toggled by subcode
						if( isBarcodeSymbologySubcodeActive(code, mw_command_arg2) ) {
							RET = "ON";
						}else{
							RET = "OFF";
						}
					}else{
						if( isBarcodeSymbologyActive(code) ) {
							RET = "ON";
						}else{
							RET = "OFF";
						}
					}
				} else {
					// A get given any argument is rejected.
					RET = "102";
				}

			} else if(OP == Operation.SET){
				if( dmcc_arg_count==-1 || dmcc_arg_count==1 ) {//value is optional
					// Only exactly 1 enables. For example 0, 2 or -5 all disable.
					boolean arg1_cast = (arg1==1);
					if( arg1_cast ) {
						if( commandOrdinal==10 ) {
							BarcodeScanner.MWBenableSubcode(code, mw_command_arg2);
						}else{
							BarcodeScanner.MWBenableCode(code);
						}
					}else{
						if( commandOrdinal==10 ) {
							BarcodeScanner.MWBdisableSubcode(code, mw_command_arg2);
						}else{
							BarcodeScanner.MWBdisableCode(code);
						}
					}
				}else{
					RET = "102";
				}
			}

		} else if (commandOrdinal>=commandGroups[0] && commandGroups[1]>commandOrdinal) { //MW recognized commands (subcodes)
			if(OP == Operation.GET){
				if( dmcc_arg_count<=0 ) {
					if( isBarcodeSymbologySubcodeActive(code, mw_command_arg2) ) {
						RET = "ON";
					}else{
						RET = "OFF";
					}
				} else {
					RET = "102";
				}
			} else if(OP == Operation.SET){
				if( dmcc_arg_count==-1 || dmcc_arg_count==1 ) {//value is optional
					boolean arg1_cast = (arg1==1);
					if( arg1_cast ) {
						BarcodeScanner.MWBenableSubcode(code, mw_command_arg2);
					}else{
						BarcodeScanner.MWBdisableSubcode(code, mw_command_arg2);
					}
				}else{
					RET = "102";
				}
			}
		} else if (commandOrdinal>=commandGroups[1] && commandGroups[2]>commandOrdinal) { //MW recognized commands (settings)
			if(OP == Operation.GET){
				if( dmcc_arg_count<=0 ) {
					switch (command) {
					case I2O5_CHKCHAR: {
						if( isBarcodeSymbologySettingActive(code, mw_command_arg2) ) { //mw_command_arg2 is mask
							RET = "ON";
						}else{
							RET = "OFF";
						}
						break;
					}
					case C39_CHKCHAR: {
						if( isBarcodeSymbologySettingActive(code, mw_command_arg2) ) {
							RET = "ON";
						}else{
							RET = "OFF";
						}
						break;
					}
					case C39_ASCII: {
						if( isBarcodeSymbologySettingActive(code, mw_command_arg2)) {
							RET = "ON";
						}else{
							RET = "OFF";
						}
						break;
					}
					case C93_ASCII: {
						if( isBarcodeSymbologySettingActive(code, mw_command_arg2)) {
							RET = "ON";
						}else{
							RET = "OFF";
						}
						break;
					}
					// These three return the stored selection without asking the decoder.
					case UPC_EAN_SUPPLEMENT:{
						RET = String.valueOf(mw_command_arg2);
						break;
					}
					case C11_CHKCHAR_OPTION:{ //int
						RET = String.valueOf(mw_command_arg2);
						break;
					}
					case MSI_CHKCHAR_OPTION:{ //int
						RET = String.valueOf(mw_command_arg2);
						break;
					}
															
					// Any other command in this group gets an empty reply.
					default: break;
					}
				} else {
					RET = "102";
				}

			} else if(OP == Operation.SET){
				if( dmcc_arg_count==-1 || dmcc_arg_count==1 ) {//value is optional
					boolean arg1_cast = (arg1==1);
					switch (command) {
					case I2O5_CHKCHAR: {
						if( arg1_cast ) {
							BarcodeScanner.MWBenableFlag(code, mw_command_arg2);
						}else{
							BarcodeScanner.MWBdisableFlag(code, mw_command_arg2);
						}
						break;
					}
					case C39_CHKCHAR: {
						if( arg1_cast ) {
							BarcodeScanner.MWBenableFlag(code, mw_command_arg2);
						}else{
							BarcodeScanner.MWBdisableFlag(code, mw_command_arg2);
						}
						break;
					}
					case C39_ASCII: {
						if( arg1_cast ) {
							BarcodeScanner.MWBenableFlag(code, mw_command_arg2);
						}else{
							BarcodeScanner.MWBdisableFlag(code, mw_command_arg2);
						}
						break;
					}
					case C93_ASCII: {
						if( arg1_cast ) {
							BarcodeScanner.MWBenableFlag(code, mw_command_arg2);
						}else{
							BarcodeScanner.MWBdisableFlag(code, mw_command_arg2);
						}
						break;
					}
					// Accepts 0 to 4 and stores it. Any value above 0 disables flag 1 on code, and
					// 0 enables it. For example, 3 stores 3 and disables flag 1.
					case UPC_EAN_SUPPLEMENT:{
						if( arg1>=0 && arg1 <=4 ) {
							mw_command_arg2 = arg1;
							if( arg1 > 0 ){
								arg1_cast = true; 
							}else{
								arg1_cast = false;
							}
							
							if( arg1_cast ) {
								BarcodeScanner.MWBdisableFlag(code, 1);
							}else{
								BarcodeScanner.MWBenableFlag(code, 1);
							}
						}else{
							RET = "102";
						}
						break;
					}
					// Accepts index 0 or 1. All flags listed in C11_CHKCHAR_OPTION are cleared
					// first, so at most one stays set. The chosen flag is enabled only when
					// C11_CHKCHAR_STATE is true; otherwise all stay off, but the index is still
					// stored for get.
					case C11_CHKCHAR_OPTION:{
						if( arg1>=0 && arg1 <=1 ) {
							boolean setting_ON_OFF = C11_CHKCHAR_STATE;
							mw_command_arg2 = arg1;
							disableAllFlags(code,C11_CHKCHAR_OPTION);
							if( setting_ON_OFF ){
								BarcodeScanner.MWBenableFlag(code, C11_CHKCHAR_OPTION[mw_command_arg2]);
							}
						}else{
							RET = "102";
						}
						break;
					}
					// Same scheme as above with indexes 0 to 5 into MSI_CHKCHAR_OPTION, gated by
					// MSI_CHKCHAR_STATE.
					case MSI_CHKCHAR_OPTION:{
						if( arg1>=0 && arg1 <=5 ) {
							boolean setting_ON_OFF = MSI_CHKCHAR_STATE;
							mw_command_arg2 = arg1;
							disableAllFlags(code,MSI_CHKCHAR_OPTION);
							if( setting_ON_OFF ){
								BarcodeScanner.MWBenableFlag(code, MSI_CHKCHAR_OPTION[mw_command_arg2]);
							}
						}else{
							RET = "102";
						}
						break;
					}

					default: break;
					}

				}else{
					RET = "102";
				}
			}

		} else if (commandOrdinal>=commandGroups[2] && commandGroups[3]>commandOrdinal) { //MW recognized commands (minlen)
			// Computed before the operation test because only the set branch uses it.
			boolean arg1_cast = (arg1==1);
			if(OP == Operation.GET){
				if( dmcc_arg_count<=0 ) {
					String minlen_ON_OFF = minlen_state_ON_OFF?"ON":"OFF";
					// For example, state ON, min 10 and max 40 gives "ON 10 40".
					RET = minlen_ON_OFF + " " + String.valueOf(mw_command_arg2) + " " + String.valueOf(mw_command_arg3);
				} else {
					RET = "102";
				}
			} else if(OP == Operation.SET){
				// An explicit set needs all three values: state, min and max.
				if( dmcc_arg_count==-1 || dmcc_arg_count==3 ) {//value is optional and 3 args are required
					// Requires 2 <= arg2 <= arg3 <= 50. For example, arg2=5 with arg3=3 is
					// rejected and nothing is stored.
					if( arg2>=2 && 50>=arg2 && arg3>=arg2 && 50>=arg3 ) {// and max/min length of args 2 and 3
						minlen_state_ON_OFF = arg1_cast;
						mw_command_arg2=arg2;
						mw_command_arg3=arg3;
						// With arg1 equal to 1 the decoder gets minimum length 0; any other arg1
						// sends the stored minimum arg2.
						if( arg1_cast ) {
							BarcodeScanner.MWBsetMinLength(code,0);
						}else{
							BarcodeScanner.MWBsetMinLength(code,mw_command_arg2);
						}
					}else{
						RET = "102";
					}
				}else{
					RET = "102";
				}
			}
		} else if (commandOrdinal>=commandGroups[3] && commandGroups[4]>commandOrdinal) { //MW Camera Control Parameters

			// Gets here return stored values or the library version, not live decoder queries.
			if( OP == Operation.GET ) {
				if( dmcc_arg_count<=0 ){
					switch(command){
					case DECODER_EFFORT:{
						RET = String.valueOf( mw_command_arg2 );
						break;
					}
					case DEVICE_FIRMWARE_VER:{
						RET = libVersion;
						break;
					}
					case DECODER_1D_SYMBOLORIENTATION:{
						RET = String.valueOf( mw_command_arg2 );
						break;
					}
					default: break;
					}
				}else{
					RET = "102";
				}

			} else if( OP == Operation.SET ) {
				// There is no shared count check in this branch; each case checks its own count.
				switch(command){
				case DECODER_EFFORT:{
					if( dmcc_arg_count==-1 || dmcc_arg_count==1 ){//value is optional
						// Effort 1 to 5 is stored and then passed to MWBsetLevel.
						if( arg1>=1 && 5 >= arg1 ) {
							mw_command_arg2 = arg1;
							BarcodeScanner.MWBsetLevel(mw_command_arg2);
						}else{
							RET = "102";
						}
					}else{
						RET = "102";
					}
					break;
				}
				case DECODER_1D_SYMBOLORIENTATION:{
					if( dmcc_arg_count==-1 || dmcc_arg_count==1 ){//value is optional
						// Index 0 to 3 selects an entry of the DECODER_1D_SYMBOLORIENTATION array
						// for MWBsetDirection. The index, not the array value, is stored, so get
						// returns the index.
						if( arg1>=0 && 3 >= arg1 ) {
							mw_command_arg2 = arg1;
							BarcodeScanner.MWBsetDirection(DECODER_1D_SYMBOLORIENTATION[mw_command_arg2]);
						}else{
							RET = "102";
						}
					}else{
						RET = "102";
					}
					break;
				}
				case DEVICE_FIRMWARE_VER:{
					// A set of this read-only value always answers "101".
					RET = "101";
					break;
				}
				default: break;
				}
			}

		} else if (commandOrdinal>=commandGroups[4] && commandGroups[5]>commandOrdinal) { //Camera Configuration
			if( OP == Operation.GET ) {
				switch(command){
				case COM_DMCC_RESPONSE:{
					if( dmcc_arg_count<=0 ){//value is optional
						// The get cases in this group read static fields of CameraConnector, so
						// the values are shared by all instances.
						RET =  String.valueOf( CameraConnector.param_dmcc_response );
					}else{
						RET = "102";
					}
					break;
				}
				case COM_DMCC_HEADER:{
					if( dmcc_arg_count<=0 ){//value is optional
						RET =  String.valueOf( CameraConnector.param_dmcc_header );
					}else{
						RET = "102";
					}
					break;
				}
				case DEVICE_NAME:{
					if( dmcc_arg_count<=0 ) {//value is optional
						RET = deviceName;
					}else{
						RET = "102";
					}
					break;
				}
				case DEVICE_SERIAL_NUMBER:{
					if( dmcc_arg_count<=0 ){//value is optional
						// The serial number is read from the decoder on each request.
						RET =  BarcodeScanner.MWBgetDeviceID();
					}else{
						RET = "102";
					}
					break;
				}
				case DEVICE_ID:{
					if( dmcc_arg_count<=0 ){//value is optional
						RET =  String.valueOf( default1 );
					}else{
						RET = "102";
					}
					break;
				}
				case BEEP_GOOD:{
					if( dmcc_arg_count<=0 ){//value is optional
						// Reply is two numbers separated by a space: beep count, then pitch.
						RET =  String.valueOf( CameraConnector.numberOfBeeps )+" "+String.valueOf( CameraConnector.beepPitch );
					}else{
						RET = "102";
					}
					break;
				}
				case DECODER_MAX_SCAN_TIMEOUT:{
					if( dmcc_arg_count<=0 ){//value is optional
						// Stored in milliseconds and reported in whole seconds. For example, 30000
						// gives "30" and 1500 gives "1".
						RET =  String.valueOf( CameraConnector.param_timeout / 1000 );
					}else{
						RET = "102";
					}
					break;
				}
				case DATA_RESULT_TYPE:{
					if( dmcc_arg_count<=0 ){//value is optional
						RET =  String.valueOf( CameraConnector.param_resultType );
					}else{
						RET = "102";
					}
					break;
				}
				case SYMBOL_MICROPDF417:{
					if( dmcc_arg_count<=0 ) {//value is optional
						if( isBarcodeSymbologySubcodeActive(code, mw_command_arg2) ) {
							RET = "ON";
						}else{
							RET = "OFF";
						}
					}else{
						RET = "102";
					}
					break;
				}
				case MULTICODE_ALLOW_REREAD:{
					if( dmcc_arg_count<=0 ){//value is optional
						RET =  String.valueOf( CameraConnector.param_allowReRead );
					}else{
						RET = "102";
					}
					break;
				}
				case MULTICODE_ALLOW_PARTIAL:{
					if( dmcc_arg_count<=0 ){//value is optional
						if( CameraConnector.param_allowPartial ){
							RET =  "ON";
						}else{
							RET =  "OFF";
						}
					}else{
						RET = "102";
					}
					break;
				}
				case MULTICODE_MAX_NUMBER_OF_CODES:{
					// Unlike the other gets, this one needs one argument, the category index k.
					// k=4 and any k outside 0 to 5 give "102".
					if( dmcc_arg_count==-1 || dmcc_arg_count==1 ) {//value is optional
						switch(arg1) {
						case 0:{
							RET = String.valueOf( CameraConnector.param_numberOfCodes );
							break;
						}
						case 1:{
							RET = String.valueOf( CameraConnector.param_max_DM );
							break;
						}
						case 2:{
							RET = String.valueOf( CameraConnector.param_max_QR_Maxi_Aztec );
							break;
						}
						case 3:{
							RET = String.valueOf( CameraConnector.param_max_1D_Stacked_Postal );
							break;
						}
						case 4:{
							RET = "102";
							break;
						}
						case 5:{
							RET = String.valueOf( CameraConnector.param_max_DotCode );
							break;
						}
						default:{
							RET = "102";
							break;
						}
						}
					}else{
						RET = "102";
					}
					break;
				}
				case MULTICODE_NUMBER_OF_CODES:{
					if( dmcc_arg_count<=0 ) {//value is optional
						RET = String.valueOf( CameraConnector.param_numberOfCodes );
					}else{
						RET = "102";
					}
					break;
				}
				case IMAGE_FORMAT:{
					if( dmcc_arg_count<=0 ) {//value is optional
						RET =  String.valueOf( CameraConnector.param_imageFormat );
					}else{
						RET = "102";
					}
					break;
				}
				case IMAGE_QUALITY:{
					if( dmcc_arg_count<=0 ) {//value is optional
						RET =  String.valueOf( CameraConnector.param_jpegQuality );
					}else{
						RET = "102";
					}
					break;
				}
				case IMAGE_SIZE:{
					if( dmcc_arg_count<=0 ) {//value is optional
						RET =  String.valueOf( CameraConnector.param_imageSize );
					}else{
						RET = "102";
					}
					break;
				}
				case LIGHT_AIMER:{
					if( dmcc_arg_count<=0 ) {//value is optional
						RET = String.valueOf( mw_command_arg2 );
					}else{
						RET = "102";
					}
					break;
				}
				case LIGHT_AIMER_TIMEOUT:{
					if( dmcc_arg_count<=0 ) {//value is optional
						RET = String.valueOf( mw_command_arg2 );
					}else{
						RET = "102";
					}
					break;
				}
				case TRIGGER_TYPE:{
					if( dmcc_arg_count<=0 ) {
						RET = String.valueOf( CameraConnector.param_triggerType );
					}else{
						RET = "102";
					}
					break;
				}
				case FOCUS_FOCUSTIME:{
					if( dmcc_arg_count<=0 ) {//value is optional
						RET =  String.valueOf( CameraConnector.param_focusTime / 1000 );
					}else{
						RET = "102";
					}
					break;
				}
				case SYMBOL_TELEPEN:{
					if( dmcc_arg_count<=0 ) {//value is optional
						if( isBarcodeSymbologyActive(code) ) {
							RET = "ON";
						}else{
							RET = "OFF";
						}
					}else{
						RET = "102";
					}
					break;
				}
				default: break;
				}

			} else if( OP == Operation.SET ) {
				switch(command){
				case COM_DMCC_RESPONSE:{//Value
					if( dmcc_arg_count==-1 || dmcc_arg_count==1 ) {//value is optional
						// Only 0, 1 or 2 is accepted.
						if( arg1>=0 && 2 >= arg1 ) {
							CameraConnector.param_dmcc_response = arg1;
						}else{
							RET = "102";
						}
					}else{
						RET = "102";
					}
					break;
				}
				case COM_DMCC_HEADER:{//Value
					if( dmcc_arg_count==-1 || dmcc_arg_count==1 ) {//value is optional
						if( arg1>=0 && 2 >= arg1 ) {
							CameraConnector.param_dmcc_header = arg1;
						}else{
							RET = "102";
						}
					}else{
						RET = "102";
					}
					break;
				}
				case DEVICE_SERIAL_NUMBER:{
					RET = "101";
					break;
				}
				case BEEP_GOOD:{//Value
					// Needs two values: beep count 0 to 3 and pitch 0 to 2.
					if (dmcc_arg_count==-1 || dmcc_arg_count==2) {
						if( arg1>=0 && 3 >= arg1 && arg2>=0 && 2 >= arg2 ) {
							CameraConnector.numberOfBeeps = arg1;
							CameraConnector.beepPitch = arg2;
						}else{
							RET = "102";
						}
					} else {
						RET = "102";
					}
					break;
				}
				case DECODER_MAX_SCAN_TIMEOUT:{//Value
					if( dmcc_arg_count==-1 || dmcc_arg_count==1 ) {//value is optional
						if( arg1>=0 && 120 >= arg1 ) {
							// Seconds 0 to 120 are stored as milliseconds. For example, 120
							// becomes 120000.
							CameraConnector.param_timeout = arg1*1000;
						}else{
							RET = "102";
						}
					}else{
						RET = "102";
					}
					break;
				}
				case DATA_RESULT_TYPE:{//Value
					if( dmcc_arg_count==-1 || dmcc_arg_count==1 ) {//value is optional
						// Stored as given, without a range check.
						CameraConnector.param_resultType = arg1;
					}else{
						RET = "102";
					}
					break;
				}
				case DEVICE_ID:{//Value
					// DEVICE_ID is read-only, so a set answers "101".
					RET = "101";
					break;
				}
				case SYMBOL_MICROPDF417:{//Value
					if (dmcc_arg_count==-1 || dmcc_arg_count==1) {
						boolean arg1_cast = (arg1==1);
						if( arg1_cast ) {
							BarcodeScanner.MWBenableSubcode(code, mw_command_arg2);
						}else{
							BarcodeScanner.MWBdisableSubcode(code, mw_command_arg2);
						}
					} else {
						RET = "102";
					}
					break;
				}
				case MULTICODE_ALLOW_REREAD:{//Value (values 0-100)
					if( dmcc_arg_count==-1 || dmcc_arg_count==1 ) {//value is optional
						if( arg1>=0 && 100 >= arg1 ) {
							CameraConnector.param_allowReRead = arg1;
						}else{
							RET = "102";
						}
					}else{
						RET = "102";
					}
					break;
				}
				case MULTICODE_ALLOW_PARTIAL:{
					if( dmcc_arg_count==-1 || dmcc_arg_count==1 ) {
						CameraConnector.param_allowPartial = (arg1==1);
					}else{
						RET = "102";
					}
					break;
				}
				case MULTICODE_MAX_NUMBER_OF_CODES:{//Values (k=0 to 5) (values 0-255)
					if (dmcc_arg_count==-1 || dmcc_arg_count==2) {
						// k selects the total (0) or a per-type limit (1 to 5), and the value must
						// be 0 to 255. A total of 0 is refused, while a per-type limit of 0 is
						// allowed.
						if( arg1>=0 && 5 >= arg1 
								&& arg2>=0 && 255 >= arg2
								&& !(arg1==0 && arg2==0)) {
							switch(arg1) {
							case 0:{
								// Lowering the total pulls each per-type maximum down to it. For
								// example, total 2 with param_max_DM 5 leaves param_max_DM at 2.
								CameraConnector.param_numberOfCodes = arg2;
								if( CameraConnector.param_max_DM > CameraConnector.param_numberOfCodes ) {
									CameraConnector.param_max_DM = CameraConnector.param_numberOfCodes;
								}
								if( CameraConnector.param_max_QR_Maxi_Aztec > CameraConnector.param_numberOfCodes ) {
									CameraConnector.param_max_QR_Maxi_Aztec = CameraConnector.param_numberOfCodes;
								}
								if( CameraConnector.param_max_1D_Stacked_Postal > CameraConnector.param_numberOfCodes ) {
									CameraConnector.param_max_1D_Stacked_Postal = CameraConnector.param_numberOfCodes;
								}
								if( CameraConnector.param_max_DotCode > CameraConnector.param_numberOfCodes ) {
									CameraConnector.param_max_DotCode = CameraConnector.param_numberOfCodes;
								}
								
								// Flag 256 on code 0 is enabled only while more than one code is
								// allowed.
								if( CameraConnector.param_numberOfCodes > 1 ) {
									BarcodeScanner.MWBenableFlag(0,256);
								}else{
									BarcodeScanner.MWBdisableFlag(0,256);
								}
								break;
							}
							case 1:{
								// A per-type limit may not exceed the current total. For example,
								// total 3 and arg2 4 answers "104" and stores nothing.
								if( arg2 <= CameraConnector.param_numberOfCodes ) {
									CameraConnector.param_max_DM = arg2;
								}else{
									RET = "104";
								}
								break;
							}
							case 2:{
								if( arg2 <= CameraConnector.param_numberOfCodes ) {
									CameraConnector.param_max_QR_Maxi_Aztec = arg2;
								}else{
									RET = "104";
								}
								break;
							}
							case 3:{
								if( arg2 <= CameraConnector.param_numberOfCodes ) {
									CameraConnector.param_max_1D_Stacked_Postal = arg2;
								}else{
									RET = "104";
								}
								break;
							}
							case 4:{
								RET = "102";
								break;
							}
							case 5:{
								if( arg2 <= CameraConnector.param_numberOfCodes ) {
									CameraConnector.param_max_DotCode = arg2;
								}else{
									RET = "104";
								}
								break;
							}
							default:{
								RET = "102";
								break;
							}
							}
						}else{
							RET = "102";
						}
					}else{
						RET = "102";
					}
					break;
				}
				case MULTICODE_NUMBER_OF_CODES:{//Value
					if (dmcc_arg_count==-1 || dmcc_arg_count==1) {
						// Same total update and clamping as k=0 above, with the value limited to 1
						// to 255.
						if( arg1>=1 && 255 >= arg1 ) {
							CameraConnector.param_numberOfCodes = arg1;
							if( CameraConnector.param_max_DM > CameraConnector.param_numberOfCodes ) {
								CameraConnector.param_max_DM = CameraConnector.param_numberOfCodes;
							}
							if( CameraConnector.param_max_QR_Maxi_Aztec > CameraConnector.param_numberOfCodes ) {
								CameraConnector.param_max_QR_Maxi_Aztec = CameraConnector.param_numberOfCodes;
							}
							if( CameraConnector.param_max_1D_Stacked_Postal > CameraConnector.param_numberOfCodes ) {
								CameraConnector.param_max_1D_Stacked_Postal = CameraConnector.param_numberOfCodes;
							}
							if( CameraConnector.param_max_DotCode > CameraConnector.param_numberOfCodes ) {
								CameraConnector.param_max_DotCode = CameraConnector.param_numberOfCodes;
							}
							
							if( CameraConnector.param_numberOfCodes > 1 ) {
								BarcodeScanner.MWBenableFlag(0,256);
							}else{
								BarcodeScanner.MWBdisableFlag(0,256);
							}
						}else{
							RET = "102";
						}
					}else{
						RET = "102";
					}
					break;
				}
				case IMAGE_FORMAT:{
					if (dmcc_arg_count==-1 || dmcc_arg_count==1) {
						if( arg1>=0 && 2 >= arg1 ) {
							CameraConnector.param_imageFormat = arg1;
						}else{
							RET = "102";
						}
					} else {
						RET = "102";
					}
					break;
				}
				case IMAGE_QUALITY:{
					if (dmcc_arg_count==-1 || dmcc_arg_count==1) {
						if( arg1>=0 && 100 >= arg1 ) {
							CameraConnector.param_jpegQuality = arg1;
						}else{
							RET = "102";
						}
					} else {
						RET = "102";
					}
					break;
				}
				case IMAGE_SIZE:{
					if (dmcc_arg_count==-1 || dmcc_arg_count==1) {
						if( arg1>=0 && 3 >= arg1 ) {
							CameraConnector.param_imageSize = arg1;
						}else{
							RET = "102";
						}
					} else {
						RET = "102";
					}
					break;
				}
				case LIGHT_AIMER:{
					if (dmcc_arg_count==-1 || dmcc_arg_count==1) {
						if( arg1>=0 && 1 >= arg1 ) {
							// Only stored for the next get; nothing is sent to the decoder.
							mw_command_arg2 = arg1;
						}else{
							RET = "102";
						}
					} else {
						RET = "102";
					}
					break;
				}
				case LIGHT_AIMER_TIMEOUT:{
					if (dmcc_arg_count==-1 || dmcc_arg_count==1) {
						if( arg1>=0 && 600 >= arg1 ) {
							mw_command_arg2 = arg1;
						}else{
							RET = "102";
						}
					} else {
						RET = "102";
					}
					break;
				}
				case TRIGGER_TYPE:{
					if (dmcc_arg_count==-1 || dmcc_arg_count==1) {
						// Only trigger types 2 and 5 are accepted.
						if (arg1==2 || arg1==5){
							CameraConnector.param_triggerType =  arg1;
						}else{
							RET = "102";
						}
					} else {
						RET = "102";
					}
					break;
				}
				case FOCUS_FOCUSTIME:{// 0-10 seconds
					if (dmcc_arg_count==-1 || dmcc_arg_count==1) {
						if( arg1>=0 && 10 >= arg1 ) {
							// Seconds 0 to 10 become milliseconds, for example 3 becomes 3000. The
							// value is mirrored into CameraManager.REFOCUSING_DELAY so the camera
							// side uses it too.
							CameraConnector.param_focusTime = arg1 * 1000;
							CameraManager.REFOCUSING_DELAY = CameraConnector.param_focusTime;
						}else{
							RET = "102";
						}
					} else {
						RET = "102";
					}
					break;
				}
				case SYMBOL_TELEPEN:{
					if (dmcc_arg_count==-1 || dmcc_arg_count==1) {
						if (arg1==1) {
							BarcodeScanner.MWBenableCode(code);
						} else {
							BarcodeScanner.MWBdisableCode(code);
						}
					} else {
						RET = "102";
					}
					break;
				}
				case LIGHT_INTERNAL_ENABLE:{
					if (dmcc_arg_count==-1 || dmcc_arg_count==1) {
						// Applied only in camera mode 0 or 3. In any other mode the set is skipped
						// but still answers "", the same as success.
						if ( CameraConnector.param_cameraMode == 0 || CameraConnector.param_cameraMode == 3){
							CameraConnector.param_startWithFlash = (arg1==1);
						}
					} else {
						RET = "102"; 
					}
					break;
				}
				default: break;
				}
			} else if( OP == Operation.OTHER ) {
				// Only BEEP and TRIGGER answer here, both with "501"; other commands return "".
				switch(command){
				default: break;
				case BEEP:{//Value
					RET =  "501";
					break;
				}
				case TRIGGER:{
					RET =  "501";
					break;
				}
				}
			}
		} else if (commandOrdinal>=commandGroups[5] && OP == Operation.SET) { //Host Settings
			switch(command){
			default: break;
			case DECODER_ROI_PERCENT:{
				if (dmcc_arg_count==-1 || dmcc_arg_count==4) {
					// The first of the four values comes from mw_command_arg1, fixed at
					// construction; the caller's arg1 to arg3 fill the other three.
					int[] args = {mw_command_arg1, arg1, arg2, arg3};
					PartialView.setDecoderROI( args, CameraConnector.usePercentageROI, true);
				} else {
					RET = "102";
				}
				break;
			}
			case DECODER_CENTERING_WINDOW:{
				if (dmcc_arg_count==-1 || dmcc_arg_count==4) {
					// As with the ROI, the left position comes from mw_command_arg1, not from the
					// caller's arguments.
					CameraConnector.param_targetDecodingLeftPosition = mw_command_arg1;
					CameraConnector.param_targetDecodingTopPosition = arg1;
					CameraConnector.param_targetDecodingWidth = arg2;
					CameraConnector.param_targetDecodingHeight = arg3;
				} else {
					RET = "102";
				}
				break;
			}
			case DECODER_TARGET_DECODING:{
				if (dmcc_arg_count==-1 || dmcc_arg_count==1) {
					CameraConnector.param_targetDecodingEnabled = (arg1==1);
				} else {
					RET = "102";
				}
				break;
			}
			case DECODER_DISPLAY_TARGET:{
				if (dmcc_arg_count==-1 || dmcc_arg_count==1) {
					CameraConnector.param_displayTargetEnabled = (arg1==1);
				} else {
					RET = "102";
				}
				break;
			}
			case DECODER_THREADS_USED:{
				if (dmcc_arg_count==-1 || dmcc_arg_count==1) {
					// An out-of-range thread count is replaced by MAX_THREADS instead of being
					// rejected. For example, 0 sets PartialView.MAX_THREADS.
					if (arg1>=1 && arg1<=PartialView.MAX_THREADS) {
						PartialView.param_maxThreads = arg1;
					} else {
						PartialView.param_maxThreads = PartialView.MAX_THREADS;
					}
				} else {
					RET = "102";
				}
				break;
			}
			case CAMERA_ZOOM:{
				if (dmcc_arg_count==-1 || dmcc_arg_count==1) {
					PartialView.zoomLevel = arg1;
				} else {
					RET = "102";
				}
				break;
			}
			case CAMERA_ZOOM_PERCENT:{
				if (dmcc_arg_count==-1 || dmcc_arg_count==1) {
					// The one percentage value is written to both zoom levels.
					PartialView.param_ZoomLevel1 = arg1;
					PartialView.param_ZoomLevel2 = arg1;
				} else {
					RET = "102";
				}
				break;
			}
			}
		}

		return RET;
	}
}
