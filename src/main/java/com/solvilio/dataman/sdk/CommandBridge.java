/*
 * Turns a text command (a type of GET, SET or empty, a command name and string arguments) into
 * calls on per-command CameraCommands objects and the BarcodeScanner library, and returns a string
 * response code. The constructor fills a lookup table from parallel arrays read from CommonData.
 * Each call to run first clears the shared argument fields, then has parseCommand classify the
 * command and convert its arguments into those fields. parseCommand returns either a final code or
 * a marker string, and run either finishes that marker itself or hands off to the command object.
 * resetSDK puts the decoder settings and table-driven commands back to their defaults.
 */
package com.solvilio.dataman.sdk;

import com.manateeworks.BarcodeScanner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads commandStrings, dmccCommandsArray, commandData, the CHKCHAR option arrays and state flags
 * from CommonData.
 */
class CommandBridge extends CommonData {

    /**
     * Operation of the command being handled. parseCommand sets it from the type string, with
     * OTHER for an empty type. It is null only between clear_args and parseCommand, or after
     * parseCommand rejects the type.
     */
    CommonData.Operation operation;
    /**
     * First argument as an int: ON gives 1, OFF gives 0, and other text is parsed as a number. It
     * stays -1 when the argument is absent or null. These fields hold one call's state, so a run
     * call must finish before the next run call starts on the same instance.
     */
    int arg1_cast;
    int arg2_cast;
    /**
     * Third argument, filled by a two-step switch in parseCommand so that ON still ends as 1 and
     * OFF as 0.
     */
    int arg3_cast;
    /**
     * Length of the args array, counting null entries. It is 0 when args is null.
     */
    int arg_count;

    /**
     * Maps each command string to its CameraCommands object. In the shown code only the
     * constructor adds entries.
     */
    Map<String, CameraCommands> commandStringToObjectLink = new HashMap<>();

    /**
     * Number of table entries created, and the upper bound of the loops in resetSDK.
     */
    public final int implementedCommands;

    public CommandBridge() {
        // Every put reads the three parallel arrays at the same i, so the position of a line fixes
        // that command's index. resetSDK starts at index 34, and run fetches indices 34 and 40
        // directly. Inserting or removing a line shifts those indices. The arrays must hold at
        // least as many elements as there are puts.
        int i = 0;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], commandData[i], 0, true, true, false, false, 0)); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], commandData[i], 0, true, true, false, false, 0)); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], commandData[i], 0, true, true, false, false, 0)); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], commandData[i], 0, true, true, false, false, 0)); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], commandData[i], 0, true, true, false, false, 0)); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], commandData[i], 0, true, true, false, false, 0)); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], commandData[i], 0, true, true, false, false, 0)); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], commandData[i], 0, true, true, false, false, 0)); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], commandData[i], 0, true, true, false, false, 0)); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], commandData[i], 0, true, true, false, false, 0)); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], commandData[i], 1, true, true, false, false, 0)); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], commandData[i], 0, true, true, false, false, 0)); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], commandData[i], 8, true, true, false, false, 0)); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], commandData[i], 15, true, true, false, false, 0)); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 4, commandData[i], true, true, false, false, 0)); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 4, commandData[i], true, true, false, false, 0)); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 4, commandData[i], true, true, false, false, 0)); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 4, commandData[i], true, true, false, false, 0)); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 256, commandData[i], true, true, false, false, 0)); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 256, commandData[i], true, true, false, false, 0)); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 256, commandData[i], true, true, false, false, 0)); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 256, commandData[i], true, true, false, false, 0)); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 256, commandData[i], true, true, false, false, 0)); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 256, commandData[i], true, true, false, false, 0)); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 256, commandData[i], true, true, false, false, 0)); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 16, commandData[i], true, true, false, false, 0)); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 16, commandData[i], true, true, false, false, 0)); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 16, commandData[i], true, true, false, false, 0)); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 16, commandData[i], true, true, false, false, 0)); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 16, commandData[i], true, true, false, false, 0)); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 32768, commandData[i], true, true, false, false, 0)); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 32768, commandData[i], true, true, false, false, 0)); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 32768, commandData[i], true, true, false, false, 0)); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 32768, commandData[i], true, true, false, false, 0)); ++i;
        // Index 34. It is built with 4096, the same value that resetSDK and run pass to
        // disableAllFlags for the C11 check-character options.
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 4096, commandData[i], true, true, true, true, 0)); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 256, commandData[i], true, true, true, true, 0)); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 8, commandData[i], true, true, true, true, 0)); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 8, commandData[i], true, true, true, true, 0)); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 512, commandData[i], true, true, true, true, 0)); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 16, commandData[i], true, true, true, true, 0)); ++i;
        // Index 40. It is built with 8192, the value used with the MSI check-character options.
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 8192, commandData[i], true, true, true, true, 0)); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], commandData[i], 4, true, true, true, true, 0, 4, 50)); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], commandData[i], 4, true, true, true, true, 0, 4, 50)); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], commandData[i], 4, true, true, true, true, 0, 4, 50)); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], commandData[i], 4, true, true, true, true, 0, 4, 50)); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], commandData[i], 4, true, true, true, true, 0, 4, 50)); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], commandData[i], 4, true, true, true, true, 0, 4, 50)); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], commandData[i], 4, true, true, true, true, 0, 4, 50)); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, commandData[i], true, false, false, false, 0)); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, commandData[i], true, true, true, true, commandData[i])); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, commandData[i], true, true, true, true, commandData[i])); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, commandData[i], true, true, true, true, commandData[i])); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, 0, true, true, false, false, commandData[i])); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, commandData[i], true, true, true, false, commandData[i])); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, commandData[i], true, true, false, false, 0)); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, commandData[i], true, true, true, true, commandData[i])); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, 0, true, true, false, false, commandData[i])); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, commandData[i], true, true, true, true, commandData[i])); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, commandData[i], true, true, true, true, commandData[i])); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, commandData[i], true, true, true, true, commandData[i])); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, commandData[i], true, true, true, false, commandData[i])); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, 0, true, true, false, false, commandData[i])); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, 0, true, true, false, false, commandData[i])); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, commandData[i], true, true, false, false, commandData[i])); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, commandData[i], true, true, true, true, commandData[i])); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, commandData[i], true, true, false, false, commandData[i])); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, 0, true, true, false, false, commandData[i])); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, commandData[i], true, true, true, true, commandData[i])); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, commandData[i], true, true, true, true, commandData[i])); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, commandData[i], true, true, true, false, commandData[i])); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, commandData[i], true, true, true, false, commandData[i])); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, 0, true, true, false, false, commandData[i])); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], commandData[i], commandData[i], true, true, true, true, commandData[i], commandData[i])); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], commandData[i], 2, true, true, false, false, 0)); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, 0, true, true, true, true, commandData[i])); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, 0, true, true, true, true, commandData[i])); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, 0, true, true, true, true, commandData[i])); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, 0, true, true, true, true, 0, commandData[i])); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], commandData[i], 0, true, true, false, false, 0)); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, 0, true, true, true, true, commandData[i])); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, 0, true, true, true, true, commandData[i])); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], commandData[i], 0, true, true, true, true, 50, 10, 10)); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, 0, true, true, true, true, commandData[i])); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], commandData[i], 0, true, true, true, true, PartialView.RECT_FULL.right, PartialView.RECT_FULL.top, PartialView.RECT_FULL.bottom)); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, 0, true, true, true, true, commandData[i])); ++i;
        commandStringToObjectLink.put(commandStrings[i], new CameraCommands(dmccCommandsArray[i], 0, 0, true, true, true, true, commandData[i], commandData[i])); ++i;

        // After the 86 puts, i is 86. If commandStrings repeated a key, a later put would replace
        // the earlier object, and the map would hold fewer entries than this count. The loops
        // still walk by index.
        implementedCommands = i;
    }

    /**
     * Restores the decoder's active codes and subcodes to fixed values, then re-runs SET with the
     * stored defaults for table entries from index 34 on. With all_defaults false, only entries
     * flagged as both defaults and resets are restored. With all_defaults true, every entry
     * flagged defaults is restored. It also resets the device name, vibration on decode and the
     * decoder ROI.
     */
    public void resetSDK(boolean all_defaults) {
        BarcodeScanner.MWBsetActiveCodes(0);
        BarcodeScanner.MWBsetActiveCodes(33088);
        BarcodeScanner.MWBsetActiveSubcodes(4, 8);
        BarcodeScanner.MWBsetActiveSubcodes(256, 0);
        BarcodeScanner.MWBsetActiveSubcodes(16, 15);
        BarcodeScanner.MWBsetActiveSubcodes(32768, 0);
        BarcodeScanner.MWBsetActiveSubcodes(64, 0);
        try {
            if (!all_defaults) {
                // Each default is applied through the entry's own run with SET and an argument
                // count of -1. Any value the entry returns is ignored here.
                for (int i = 34; i < implementedCommands; ++i) {
                    CameraCommands commandObject = commandStringToObjectLink.get(commandStrings[i]);
                    if (commandObject.defaults && commandObject.resets) {
                        commandObject.run(CommonData.Operation.SET, commandObject.default1, commandObject.default2, commandObject.default3, -1);
                    }
                }
            } else {
                for (int i = 34; i < implementedCommands; ++i) {
                    CameraCommands commandObject = commandStringToObjectLink.get(commandStrings[i]);
                    if (commandObject.defaults) {
                        commandObject.run(CommonData.Operation.SET, commandObject.default1, commandObject.default2, commandObject.default3, -1);
                    }
                }
            }

            // Both check-character states are cleared before their flags are disabled, so a
            // following GET on C11.CHKCHAR or MSI.CHKCHAR reports OFF. Because the states were
            // just set to false, both if tests below are always true.
            C11_CHKCHAR_STATE = false;
            MSI_CHKCHAR_STATE = false;

            if (!C11_CHKCHAR_STATE) {
                CameraCommands.disableAllFlags(4096, C11_CHKCHAR_OPTION);
            }
            if (!MSI_CHKCHAR_STATE) {
                CameraCommands.disableAllFlags(8192, MSI_CHKCHAR_OPTION);
            }
        } catch (Exception ignored) {

        }
        // These three resets come after the catch, so they still run when a command object throws.
        // Such an exception skips the remaining loop entries and the check-character reset.
        CommonData.deviceName = CommonData.DEFAULT_DEVICE_NAME;
        CameraConnector.vibrateOnDecode = true;
        // Passes the full-rectangle bounds in the order left, right, top, bottom.
        PartialView.setDecoderROI(new int[] {PartialView.RECT_FULL.left, PartialView.RECT_FULL.right, PartialView.RECT_FULL.top, PartialView.RECT_FULL.bottom}, true, true);
    }

    /**
     * Validates a result-type bit mask and, when valid, stores it in CameraConnector. It returns
     * "0" on success and "102" on rejection. A mask is rejected when it is negative, wider than 11
     * bits, or sets any bit whose position is not marked supported.
     */
    private String parseDataResultType(int dmccResultType) {
        if (dmccResultType < 0) { return "102"; }
        // Reversing the binary text makes character i equal to bit i. For example, 6 gives "110",
        // which becomes "011", so bits 1 and 2 are set.
        String dataTypeBinaryString = (new StringBuilder(Integer.toBinaryString(dmccResultType))).reverse().toString();

        int i, resultTypeSum = 0;
        int bitCount = dataTypeBinaryString.length();
        // Supported bit positions are 0 to 4 and 7. Every other position up to 10 is refused.
        boolean[] param_supportedResultTypeArray = new boolean[] {true, true, true, true, true, false, false, true, false, false, false};
        boolean[] tmp_resultTypeArray = new boolean[11];
        // This check keeps the loop inside the 11-element arrays. For example, 2048 has 12 binary
        // digits and is refused.
        if (bitCount > 11) { return "102"; }

        for (i = 0; i < bitCount; ++i) {
            if (param_supportedResultTypeArray[i]) {
                // Math.pow returns a double, and the compound assignment narrows the sum back to
                // int.
                resultTypeSum += (dataTypeBinaryString.charAt(i) == '1' ? Math.pow(2, i) : 0);
                tmp_resultTypeArray[i] = (dataTypeBinaryString.charAt(i) == '1');
            }
        }
        // The sum holds only supported bits, so any unsupported bit makes it differ from the
        // input. For example, 131 (bits 0, 1, 7) sums to 131 and is accepted, while 32 (bit 5)
        // sums to 0 and is refused. 0 is accepted and clears every supported flag.
        if (resultTypeSum != dmccResultType) { return "102"; }

        // CameraConnector is written only after validation passes. Unsupported positions in
        // param_resultTypeArray keep their earlier values.
        CameraConnector.param_resultType = resultTypeSum;
        for (i = 0; i < param_supportedResultTypeArray.length; ++i) {
            if (param_supportedResultTypeArray[i]) {
                CameraConnector.param_resultTypeArray[i] = tmp_resultTypeArray[i];
            }
        }

        return "0";
    }

    /**
     * Linear search that returns true at the first element equal to key, and false for an empty
     * array.
     */
    private boolean containsString(String key, String array[]) {
        boolean rtr = false;
        for(int i = 0, len = array.length; i < len; ++i) {
            if (key.equals(array[i])) {
                rtr = true;
                break;
            }
        }
        return rtr;
    }

    /**
     * Sets operation and the argument fields, then returns either a final code or a marker for run
     * to finish. The final codes are "101" for a bad type, an unknown command or a SET on a
     * non-settable command, "102" for an unparsable argument, and "501" for listed external
     * commands or entries whose default1 is -501. The markers are "61" for SET DEVICE.NAME, "57"
     * for SET DATA.RESULT-TYPE, "x34" and "x40" for the check-character commands, and "0" for a
     * normal table command.
     */
    private String parseCommand(String command_type, String command, String[] args) {

        // A null command_type would throw NullPointerException from this string switch. Matching
        // is case-sensitive, so "get" returns "101".
        switch(command_type) {
            case "GET":
                operation = CommonData.Operation.GET;
                break;
            case "SET":
                operation = CommonData.Operation.SET;
                break;
            case "":
                operation = CommonData.Operation.OTHER;
                break;
            default:
                return "101";
        }

        // When args is null, arg_count keeps the 0 set by clear_args, and no argument is parsed.
        if (args != null) { arg_count = args.length; }
        ArrayList<String> externalImplementationCommands = new ArrayList<>();
        externalImplementationCommands.add("BATTERY.CHARGE");
        externalImplementationCommands.add("LIVEIMG.MODE");
        externalImplementationCommands.add("LIVEIMG.SEND");
        externalImplementationCommands.add("CAMERA.ZOOM");
        externalImplementationCommands.add("CAMERA.ZOOM-PERCENT");
        externalImplementationCommands.add("DECODER.MAX-THREADS");
        externalImplementationCommands.add("DECODER.THREADS-USED");
        externalImplementationCommands.add("VIBRATION.GOOD");
        externalImplementationCommands.add("DECODER.ROI-PERCENT");
        externalImplementationCommands.add("DECODER.TARGET-DECODING");
        externalImplementationCommands.add("DECODER.CENTERING-WINDOW");
        externalImplementationCommands.add("DECODER.DISPLAY-TARGET");
        externalImplementationCommands.add("LIGHT.INTERNAL-ENABLE");

        // Listed names return "501" before any argument parsing or table lookup, even if the table
        // also holds them.
        if (externalImplementationCommands.contains(command)) {
            return "501";
        } else if (command.equals("C11.CHKCHAR") || command.equals("MSI.CHKCHAR")) {
            if (arg_count > 0) {
                if (args[0] != null) {
                    switch (args[0].toUpperCase()) {
                        case "ON":
                            arg1_cast = 1;
                            break;
                        case "OFF":
                            arg1_cast = 0;
                            break;
                        default:
                            try {
                                // Parses the original text, not the upper-cased copy. This only
                                // matters for the error path, since digits have no case.
                                arg1_cast = Integer.parseInt(args[0]);
                            } catch (NumberFormatException e) {
                                return "102";
                            }
                            break;
                    }
                }
            }

            if (arg_count > 1) {
                if (args[1] != null) {
                    switch (args[1].toUpperCase()) {
                        case "ON":
                            arg2_cast = 1;
                            break;
                        case "OFF":
                            arg2_cast = 0;
                            break;
                        default:
                            try {
                                arg2_cast = Integer.parseInt(args[1]);
                            } catch (NumberFormatException e) {
                                return "102";
                            }
                            break;
                    }
                }
            }

            // The first switch maps ON to 0 and OFF to 1, and the second flips them, so ON ends as
            // 1 and OFF as 0. Other text leaves arg3_cast at -1 from clear_args and reaches the
            // default branch, which parses it. For example, "7" becomes 7. This works only because
            // clear_args ran first: a leftover 0 or 1 would be flipped instead of parsed.
            if (arg_count > 2) {
                if (args[2] != null) {
                    switch (args[2].toUpperCase()) {
                        case "ON":
                            arg3_cast = 0;
                            break;
                        case "OFF":
                            arg3_cast = 1;
                            break;
                    }
                    switch (arg3_cast) {
                        case 0:
                            arg3_cast = 1;
                            break;
                        case 1:
                            arg3_cast = 0;
                            break;
                        default:
                            try {
                                arg3_cast = Integer.parseInt(args[2]);
                            } catch (NumberFormatException e) {
                                return "102";
                            }
                            break;
                    }
                }
            }

            // Returns a marker naming the table index run uses for this command.
            if (command.equals("C11.CHKCHAR")) {
                return "x34";
            } else if (command.equals("MSI.CHKCHAR")) {
                return "x40";
            }
        } else {
            // The lookup is case-sensitive on the full command string.
            if (! commandStringToObjectLink.containsKey(command)) { return "101"; }
            // Returns before the arguments are parsed, so arg1_cast stays -1. run reads args[0]
            // directly for the name.
            if (operation == Operation.SET && command.equals("DEVICE.NAME")) { return "61"; }
            CameraCommands commandObject = commandStringToObjectLink.get(command);

            // A default1 of -501 marks an entry that always answers "501", for any operation.
            if (commandObject.default1 == -501) {
                return "501";
            }
            // Only SET is checked against the sets flag. GET and OTHER pass through to the entry's
            // run.
            if (operation == CommonData.Operation.SET && !commandObject.sets) { return "101"; }

            if (arg_count > 0) {
                if (args[0] != null) {
                    switch (args[0].toUpperCase()) {
                        case "ON":
                            arg1_cast = 1;
                            break;
                        case "OFF":
                            arg1_cast = 0;
                            break;
                        default:
                            try {
                                arg1_cast = Integer.parseInt(args[0]);
                            } catch (NumberFormatException e) {
                                return "102";
                            }
                            break;
                    }
                }
            }

            if (arg_count > 1) {
                if (args[1] != null) {
                    switch (args[1].toUpperCase()) {
                        case "ON":
                            arg2_cast = 1;
                            break;
                        case "OFF":
                            arg2_cast = 0;
                            break;
                        default:
                            try {
                                arg2_cast = Integer.parseInt(args[1]);
                            } catch (NumberFormatException e) {
                                return "102";
                            }
                            break;
                    }
                }
            }

            if (arg_count > 2) {
                if (args[2] != null) {
                    switch (args[2].toUpperCase()) {
                        case "ON":
                            arg3_cast = 0;
                            break;
                        case "OFF":
                            arg3_cast = 1;
                            break;
                    }
                    switch (arg3_cast) {
                        case 0:
                            arg3_cast = 1;
                            break;
                        case 1:
                            arg3_cast = 0;
                            break;
                        default:
                            try {
                                arg3_cast = Integer.parseInt(args[2]);
                            } catch (NumberFormatException e) {
                                return "102";
                            }
                            break;
                    }
                }
            }

            // Placed after argument parsing so that arg1_cast already holds the requested mask
            // when run validates it.
            if (operation == Operation.SET && command.equals("DATA.RESULT-TYPE")) { return "57"; }
        }
        return "0";
    }

    // resets the argument fields before each command
    private void clear_args() {
        operation = null;
        // -1 is the "not given" value. run's SET check and the third-argument parsing both rely on
        // it.
        arg1_cast = arg2_cast = arg3_cast = -1;
        arg_count = 0;
    }

    /**
     * Entry point: returns "" or a value for success, or an error code. parseCommand's "0" marker
     * never reaches the caller unless the command object's own run returns it.
     */
    public String run(String command_type, String command, String[] args) {
        clear_args();
        String response = parseCommand(command_type, command, args);

        // The == comparisons in this chain work because parseCommand returns string literals,
        // which Java interns, so equal literals are the same object. A response built at run time
        // would match none of these branches. An explicit argument of -1 is also refused here,
        // since it equals the cleared value.
        if (response == "0" && operation == Operation.SET && arg1_cast == -1) { // SET without arguments
            response = "102";
        } else if (response == "61") {
            // The name must be exactly one argument wrapped in double quotes, and the quotes are
            // stripped. For example, "A1" in quotes is stored as A1. On success the response is an
            // empty string. A lone double quote is no quoted name.
            if (arg_count == 1 && args[0] != null && args[0].length() > 1 && args[0].startsWith("\"") && args[0].endsWith("\"")) {
                // For example, SET DEVICE.NAME with the argument "Scanner 1" in quotes stores
                // Scanner 1 and returns "".
                CommonData.deviceName = args[0].substring(1, args[0].length() - 1);
                response = "";
            } else {
                response = "102";
            }
        } else if (response == "57") {
            // For example, SET DATA.RESULT-TYPE 3 with one argument sets bits 0 and 1 and returns
            // "". A null args[0] leaves arg1_cast at -1, which parseDataResultType refuses.
            if (arg_count == 1) {
                response = parseDataResultType(arg1_cast) == "0" ? "" : "102";
            } else {
                response = "102";
            }
        } else if (response == "x34") {
            response = "";
            // The entry at index 34 supplies the flag arguments for enabling the C11 option.
            CameraCommands commandObject = commandStringToObjectLink.get(commandStrings[34]);
            if (operation == CommonData.Operation.GET) {
                if (arg_count == 0) {
                    if (C11_CHKCHAR_STATE) {
                        response = "ON";
                    } else {
                        response = "OFF";
                    }
                } else {
                    response = "102";
                }
            } else if (operation == CommonData.Operation.SET) {
                if (arg_count == 1) {
                    // Only an argument of 1 (or ON) enables the flag. Any other value, including
                    // 0, 2, or -1 from a null entry, clears the state and disables every C11
                    // option.
                    if (arg1_cast == 1) {
                        C11_CHKCHAR_STATE = true;
                        BarcodeScanner.MWBenableFlag(commandObject.mw_command_arg1, CommonData.C11_CHKCHAR_OPTION[commandObject.mw_command_arg2]);
                    } else {
                        C11_CHKCHAR_STATE = false;
                        CameraCommands.disableAllFlags(4096, CommonData.C11_CHKCHAR_OPTION);
                    }
                } else {
                    response = "102";
                }
            } else {
                // An empty command type gets "101" for this command.
                response = "101";
            }
        } else if (response == "x40") {
            response = "";
            // The entry at index 40 supplies the flag arguments for enabling the MSI option.
            CameraCommands commandObject = commandStringToObjectLink.get(commandStrings[40]);
            if (operation == CommonData.Operation.GET) {
                if (arg_count == 0) {
                    if (MSI_CHKCHAR_STATE) {
                        response = "ON";
                    } else {
                        response = "OFF";
                    }
                } else {
                    response = "102";
                }
            } else if (operation == CommonData.Operation.SET) {
                if (arg_count == 1) {
                    // As with C11, only 1 (or ON) enables the flag, and any other value disables
                    // all MSI options.
                    if (arg1_cast == 1) {
                        MSI_CHKCHAR_STATE = true;
                        BarcodeScanner.MWBenableFlag(commandObject.mw_command_arg1, CommonData.MSI_CHKCHAR_OPTION[commandObject.mw_command_arg2]);
                    } else {
                        MSI_CHKCHAR_STATE = false;
                        CameraCommands.disableAllFlags(8192, CommonData.MSI_CHKCHAR_OPTION);
                    }
                } else {
                    response = "102";
                }
            } else {
                response = "101";
            }
        } else if (response == "0") {
            // The key was already checked by parseCommand, so the lookup is non-null here. The
            // entry gets -1 for each missing argument along with the real argument count.
            CameraCommands commandObject = commandStringToObjectLink.get(command);
            response = commandObject.run(operation, arg1_cast, arg2_cast, arg3_cast, arg_count);
        }

        // Codes returned directly by parseCommand, such as "101", "102" and "501", match no branch
        // above and pass through unchanged.
        return response;
    }

}
