package com.solvilio.dataman.sdk;

/**
 * The DMCC command table shared by CommandBridge and CameraCommands. Entry i of commandStrings,
 * dmccCommandsArray and commandData belongs to the i-th line of the CommandBridge constructor,
 * and dmccCommandsArray[i] is the DmccCommands constant with ordinal i.
 */
class CommonData {

    enum Operation {GET, SET, OTHER}

    /**
     * Group of a found code, used for the per-group limits of a multi-code read.
     */
    enum SymbologyGroup {DATA_MATRIX, DOT_CODE, ONED_STACKED_POSTAL, QR_MAXI_AZTEC_CODE}

    /**
     * One constant per table entry, in table order. The groups are split at commandGroups.
     */
    enum DmccCommands {
        // [0, 14) symbology on/off; commandData is the code mask
        SYMBOL_DATAMATRIX,
        SYMBOL_C128,
        SYMBOL_C39,
        SYMBOL_QR,
        SYMBOL_AZTECCODE,
        SYMBOL_C93,
        SYMBOL_CODABAR,
        SYMBOL_DOTCODE,
        SYMBOL_C11,
        SYMBOL_MSI,
        SYMBOL_PDF417,
        SYMBOL_MAXICODE,
        SYMBOL_DATABAR,
        SYMBOL_UPC_EAN,
        // [14, 34) subcode on/off; commandData is the subcode mask
        SYMBOL_DATABAR_1,
        SYMBOL_DATABAR_2,
        SYMBOL_DATABAR_4,
        SYMBOL_DATABAR_8,
        SYMBOL_I2O5,
        SYMBOL_C25,
        SYMBOL_C25_4,
        SYMBOL_C25_8,
        SYMBOL_C25_16,
        SYMBOL_C25_32,
        SYMBOL_C25_64,
        SYMBOL_UPC_EAN_1,
        SYMBOL_UPC_EAN_2,
        SYMBOL_UPC_EAN_4,
        SYMBOL_UPC_EAN_8,
        SYMBOL_UPC_EAN_16,
        SYMBOL_POSTNET,
        SYMBOL_PLANET,
        SYMBOL_4STATE_IMB,
        SYMBOL_4STATE_RMC,
        // [34, 41) symbology settings
        C11_CHKCHAR_OPTION,
        I2O5_CHKCHAR,
        C39_CHKCHAR,
        C39_ASCII,
        C93_ASCII,
        UPC_EAN_SUPPLEMENT,
        MSI_CHKCHAR_OPTION,
        // [41, 48) length limits; commandData is the code mask
        C128_MIN_LENGTH,
        C39_MIN_LENGTH,
        I2O5_MIN_LENGTH,
        C93_MIN_LENGTH,
        CODABAR_MIN_LENGTH,
        C11_MIN_LENGTH,
        MSI_MIN_LENGTH,
        // [48, 51) decoder control
        DEVICE_FIRMWARE_VER,
        DECODER_EFFORT,
        DECODER_1D_SYMBOLORIENTATION,
        // [51, 79) configuration
        DECODER_MAX_SCAN_TIMEOUT,
        COM_DMCC_RESPONSE,
        LIGHT_AIMER,
        DEVICE_SERIAL_NUMBER,
        IMAGE_FORMAT,
        COM_DMCC_HEADER,
        IMAGE_QUALITY,
        IMAGE_SIZE,
        TRIGGER_TYPE,
        LIGHT_AIMER_TIMEOUT,
        DEVICE_TYPE,
        DEVICE_ID,
        DEVICE_NAME,
        FOCUS_FOCUSTIME,
        COM_DMCC_EVENT,
        BATTERY_CHARGE,
        LIGHT_INTERNAL_ENABLE,
        DATA_RESULT_TYPE,
        BEEP,
        TRIGGER,
        DECODER_MAX_THREADS,
        BEEP_GOOD,
        SYMBOL_MICROPDF417,
        MULTICODE_ALLOW_REREAD,
        MULTICODE_ALLOW_PARTIAL,
        MULTICODE_NUMBER_OF_CODES,
        MULTICODE_MAX_NUMBER_OF_CODES,
        SYMBOL_TELEPEN,
        // [79, 86) host settings, SET only
        DECODER_TARGET_DECODING,
        DECODER_DISPLAY_TARGET,
        DECODER_CENTERING_WINDOW,
        DECODER_THREADS_USED,
        DECODER_ROI_PERCENT,
        CAMERA_ZOOM,
        CAMERA_ZOOM_PERCENT
    }

    /**
     * Upper bounds of the command groups, as ordinals: [0, 14) codes, [14, 34) subcodes,
     * [34, 41) settings, [41, 48) length limits, [48, 51) decoder control, [51, 79)
     * configuration, [79, ...) host settings.
     */
    static final int[] commandGroups = {14, 34, 41, 48, 51, 79};

    /**
     * Upper-case DMCC names, looked up with the upper-cased name of an incoming command.
     */
    static final String[] commandStrings = {
            "SYMBOL.DATAMATRIX",
            "SYMBOL.C128",
            "SYMBOL.C39",
            "SYMBOL.QR",
            "SYMBOL.AZTECCODE",
            "SYMBOL.C93",
            "SYMBOL.CODABAR",
            "SYMBOL.DOTCODE",
            "SYMBOL.C11",
            "SYMBOL.MSI",
            "SYMBOL.PDF417",
            "SYMBOL.MAXICODE",
            "SYMBOL.DATABAR",
            "SYMBOL.UPC-EAN",

            "SYMBOL.DATABAR-1",
            "SYMBOL.DATABAR-2",
            "SYMBOL.DATABAR-4",
            "SYMBOL.DATABAR-8",
            "SYMBOL.I2O5",
            "SYMBOL.C25",
            "SYMBOL.C25-4",
            "SYMBOL.C25-8",
            "SYMBOL.C25-16",
            "SYMBOL.C25-32",
            "SYMBOL.C25-64",
            "SYMBOL.UPC-EAN-1",
            "SYMBOL.UPC-EAN-2",
            "SYMBOL.UPC-EAN-4",
            "SYMBOL.UPC-EAN-8",
            "SYMBOL.UPC-EAN-16",
            "SYMBOL.POSTNET",
            "SYMBOL.PLANET",
            "SYMBOL.4STATE-IMB",
            "SYMBOL.4STATE-RMC",

            "C11.CHKCHAR-OPTION",
            "I2O5.CHKCHAR",
            "C39.CHKCHAR",
            "C39.ASCII",
            "C93.ASCII",
            "UPC-EAN.SUPPLEMENT",
            "MSI.CHKCHAR-OPTION",

            "C128.MIN-LENGTH",
            "C39.MIN-LENGTH",
            "I2O5.MIN-LENGTH",
            "C93.MIN-LENGTH",
            "CODABAR.MIN-LENGTH",
            "C11.MIN-LENGTH",
            "MSI.MIN-LENGTH",

            "DEVICE.FIRMWARE-VER",
            "DECODER.EFFORT",
            "DECODER.1D-SYMBOLORIENTATION",

            "DECODER.MAX-SCAN-TIMEOUT",
            "COM.DMCC-RESPONSE",
            "LIGHT.AIMER",
            "DEVICE.SERIAL-NUMBER",
            "IMAGE.FORMAT",
            "COM.DMCC-HEADER",
            "IMAGE.QUALITY",
            "IMAGE.SIZE",
            "TRIGGER.TYPE",
            "LIGHT.AIMER-TIMEOUT",
            "DEVICE.TYPE",
            "DEVICE.ID",
            "DEVICE.NAME",
            "FOCUS.FOCUSTIME",
            "COM.DMCC-EVENT",
            "BATTERY.CHARGE",
            "LIGHT.INTERNAL-ENABLE",
            "DATA.RESULT-TYPE",
            "BEEP",
            "TRIGGER",
            "DECODER.MAX-THREADS",
            "BEEP.GOOD",
            "SYMBOL.MICROPDF417",
            "MULTICODE.ALLOW-REREAD",
            "MULTICODE.ALLOW-PARTIAL",
            "MULTICODE.NUMBER-OF-CODES",
            "MULTICODE.MAX-NUMBER-OF-CODES",
            "SYMBOL.TELEPEN",

            "DECODER.TARGET-DECODING",
            "DECODER.DISPLAY-TARGET",
            "DECODER.CENTERING-WINDOW",
            "DECODER.THREADS-USED",
            "DECODER.ROI-PERCENT",
            "CAMERA.ZOOM",
            "CAMERA.ZOOM-PERCENT"
    };

    static final DmccCommands[] dmccCommandsArray = DmccCommands.values();

    /**
     * The value each CommandBridge line passes on: a code mask, subcode mask, flag mask, option
     * index or default, depending on the line. -501 marks an entry that CameraConnector answers.
     */
    static final int[] commandData = {
            1,          // SYMBOL.DATAMATRIX
            2,          // SYMBOL.C128
            8,          // SYMBOL.C39
            32,         // SYMBOL.QR
            128,        // SYMBOL.AZTECCODE
            512,        // SYMBOL.C93
            1024,       // SYMBOL.CODABAR
            2048,       // SYMBOL.DOTCODE
            4096,       // SYMBOL.C11
            8192,       // SYMBOL.MSI
            64,         // SYMBOL.PDF417, subcode 1
            16384,      // SYMBOL.MAXICODE
            4,          // SYMBOL.DATABAR
            16,         // SYMBOL.UPC-EAN

            1,          // SYMBOL.DATABAR-1
            2,          // SYMBOL.DATABAR-2
            4,          // SYMBOL.DATABAR-4
            8,          // SYMBOL.DATABAR-8
            1,          // SYMBOL.I2O5
            2,          // SYMBOL.C25
            4,          // SYMBOL.C25-4
            8,          // SYMBOL.C25-8
            16,         // SYMBOL.C25-16
            32,         // SYMBOL.C25-32
            64,         // SYMBOL.C25-64
            1,          // SYMBOL.UPC-EAN-1
            2,          // SYMBOL.UPC-EAN-2
            4,          // SYMBOL.UPC-EAN-4
            8,          // SYMBOL.UPC-EAN-8
            16,         // SYMBOL.UPC-EAN-16
            1,          // SYMBOL.POSTNET
            2,          // SYMBOL.PLANET
            4,          // SYMBOL.4STATE-IMB
            8,          // SYMBOL.4STATE-RMC

            0,          // C11.CHKCHAR-OPTION, option index
            1,          // I2O5.CHKCHAR, flag
            1,          // C39.CHKCHAR, flag
            2,          // C39.ASCII, flag
            1,          // C93.ASCII, flag
            0,          // UPC-EAN.SUPPLEMENT, value
            0,          // MSI.CHKCHAR-OPTION, option index

            2,          // C128.MIN-LENGTH
            8,          // C39.MIN-LENGTH
            256,        // I2O5.MIN-LENGTH
            512,        // C93.MIN-LENGTH
            1024,       // CODABAR.MIN-LENGTH
            4096,       // C11.MIN-LENGTH
            8192,       // MSI.MIN-LENGTH

            0,          // DEVICE.FIRMWARE-VER
            2,          // DECODER.EFFORT
            3,          // DECODER.1D-SYMBOLORIENTATION, index

            60,         // DECODER.MAX-SCAN-TIMEOUT
            0,          // COM.DMCC-RESPONSE
            0,          // LIGHT.AIMER
            0,          // DEVICE.SERIAL-NUMBER
            1,          // IMAGE.FORMAT
            1,          // COM.DMCC-HEADER
            50,         // IMAGE.QUALITY
            1,          // IMAGE.SIZE
            2,          // TRIGGER.TYPE
            0,          // LIGHT.AIMER-TIMEOUT
            -501,       // DEVICE.TYPE
            0,          // DEVICE.ID
            0,          // DEVICE.NAME
            3,          // FOCUS.FOCUSTIME
            0,          // COM.DMCC-EVENT
            -501,       // BATTERY.CHARGE
            0,          // LIGHT.INTERNAL-ENABLE
            1,          // DATA.RESULT-TYPE
            0,          // BEEP
            0,          // TRIGGER
            -501,       // DECODER.MAX-THREADS
            1,          // BEEP.GOOD
            64,         // SYMBOL.MICROPDF417, subcode 2
            0,          // MULTICODE.ALLOW-REREAD
            0,          // MULTICODE.ALLOW-PARTIAL
            1,          // MULTICODE.NUMBER-OF-CODES
            1,          // MULTICODE.MAX-NUMBER-OF-CODES
            65536,      // SYMBOL.TELEPEN

            0,          // DECODER.TARGET-DECODING
            0,          // DECODER.DISPLAY-TARGET
            50,         // DECODER.CENTERING-WINDOW, left
            0,          // DECODER.THREADS-USED
            2,          // DECODER.ROI-PERCENT, left
            0,          // CAMERA.ZOOM
            0           // CAMERA.ZOOM-PERCENT
    };

    /**
     * Flags of code 4096 selected by the C11.CHKCHAR-OPTION index.
     */
    static final int[] C11_CHKCHAR_OPTION = {1, 2};

    /**
     * Flags of code 8192 selected by the MSI.CHKCHAR-OPTION index.
     */
    static final int[] MSI_CHKCHAR_OPTION = {1, 2, 4, 8, 16, 32};

    /**
     * Set by C11.CHKCHAR and MSI.CHKCHAR. Static, because CommandBridge writes them and the
     * CameraCommands entries read them.
     */
    static boolean C11_CHKCHAR_STATE = false;
    static boolean MSI_CHKCHAR_STATE = false;

    /**
     * Values for the DECODER.1D-SYMBOLORIENTATION index 0 to 3.
     */
    static final int[] DECODER_1D_SYMBOLORIENTATION = {0, 1, 2, 3};

    static final String DEFAULT_DEVICE_NAME = "MX-Mobile";

    static String deviceName = DEFAULT_DEVICE_NAME;

    static final String libVersion = DataManSystem.getVersion();
}
