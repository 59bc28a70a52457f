/*
 * Lets a phone camera stand in for a barcode reader that speaks a DMCC-style text protocol.
 * Command lines written through writeImpl are parsed by handleCommand, and every reply, decode
 * result, image or statistics block is appended to the shared readBuffer, which readImpl drains
 * through feedBuffer. SET and GET commands go first to the static CommandBridge and fall back to
 * the handlers here when it answers "501"; TRIGGER, LIVEIMG and IMAGE commands start, stop or feed
 * the camera scanner run through PartialView. Decodes come back through foundBarcode (live camera)
 * and foundImageBarcode (an IMAGE.LOAD image), which collect codes toward param_numberOfCodes and
 * then send the outputs chosen in param_resultTypeArray. connectImpl has to run before scanning
 * because it creates the PartialView and reads the preview options, and disconnectImpl sets
 * readBufferPos to -1 so that waiting and later reads return -1.
 */
package com.solvilio.dataman.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.solvilio.dataman.sdk.exceptions.CameraPermissionException;
import com.solvilio.dataman.sdk.exceptions.UnsupportedCameraModeException;
import com.manateeworks.BarcodeScanner;
import com.manateeworks.CameraManager;
import com.manateeworks.MWOverlay;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Most settings live in static fields, so a value set through one instance is seen by every other.
 * Per-session state such as the read buffer, the counters, the trigger views and the PartialView
 * belongs to each instance.
 */
class CameraConnector extends SystemConnectorBase {

	private static String TAG = "CameraConnector";
	/**
	 * Replaced by each constructor. handleCommand passes every SET and GET to it first and only
	 * uses the handlers in this class when it answers "501"; CONFIG.DEFAULT and DEVICE.DEFAULT
	 * call its resetSDK.
	 */
	static CommandBridge commandBridge = null;

	/**
	 * License key used by registerCamera. When it is still null at connect time, registerCamera
	 * fills it from the MX_MOBILE_LICENSE manifest meta-data entry, so a key set through
	 * setRegistrationKey takes precedence.
	 */
	private static String cmbMW_regKey = null;
	/**
	 * When non-null, registerCamera uses the custom registration call with this data instead of
	 * the plain call.
	 */
	private static String cmbMW_regCustomData = null;
    /**
     * Holds the context given to the latest constructor; terminate clears it.
     */
    private static Context cmbMW_connectedCameraConnector = null;

	/**
	 * Copied from bit 4 of the preview options by loadPreviewOptions, or set to false when no
	 * options were given.
	 */
	static boolean param_showPreviewAlways = true;

    public static boolean param_startWithFlash = false;

    /**
     * Scan timeout in milliseconds for timeoutRunnable. Values of 0 or less skip posting it, so a
     * scan then runs until a read, a cancel or the soft trigger ends it.
     */
    public static int param_timeout = 60000;

    public static int param_effortLevel = 2;

    /**
     * Set by the constructor. Mode 1 forces the internal light on and hides the flash button, mode
     * 2 makes connectImpl throw, mode 3 selects the front camera, and only modes 0 and 3 let
     * LIGHT.INTERNAL-ENABLE change the light.
     */
    public static int param_cameraMode = 0;

    // ################# RESULTS LOGIC #######################
    // ###############################################

    private static final String DEVICE_TYPE = "MX-Mobile";
    /**
     * Chooses the framing that returnResult puts around each output: 0 sends no header, 2 adds an
     * extra length field, and any other value uses the plain header.
     */
    public static int param_dmcc_response = 0;
    /**
     * When above 0, returnResult puts "::" and the result id into the header.
     */
    public static int param_dmcc_header = 1;
    public static int param_resultType = 1;
	/**
	 * Output switches read by the reporting code: index 0 or 7 sends the decoded string, 1 the XML
	 * result, 2 the XML statistics, 3 the result image and 4 the SVG graphics.
	 */
	public static boolean[] param_resultTypeArray = {true, false, false, false, false, false, false, false, false, false, false};

	/**
	 * Number of tones foundBarcode plays for each frame with kept codes; 0 plays none.
	 */
	public static int numberOfBeeps = 1; //0,1,2...
	public static int beepPitch = 1; //0-low, 1-medium, 2-high
	/**
	 * Checked after each frame with kept codes unless param_triggerType is 5; SET VIBRATION.GOOD
	 * changes it.
	 */
	public static boolean vibrateOnDecode = true;

	/**
	 * Codes kept so far in the current trigger, in arrival order. foundBarcode or
	 * foundImageBarcode creates the list on first use. The re-read check and the reports read it,
	 * and it is cleared once results are sent or the scan is cancelled.
	 */
	private static ArrayList<ScanResult> scanResults;
	/**
	 * One entry per frame with kept codes while image or SVG output is on, holding that frame's
	 * image bytes and SVG. The entries are sent with the final report and cleared together with
	 * scanResults.
	 */
	private static ArrayList<GraphicalResult> graphicalResults;

	/**
	 * Rebuilt for each frame. It gets one symbology group per kept code while the results are
	 * walked backwards, so it runs in reverse order of the results.
	 */
	private static ArrayList<CommonData.SymbologyGroup> symbologyGroupsTMP;

	/**
	 * Last GraphicalResult built; each frame or loaded image that needs image or SVG output gets a
	 * fresh one before it is added to graphicalResults.
	 */
	private static GraphicalResult graphicalResultTMP;

    // ################# CAMERA OPTIONS #######################
    // ###############################################
    public static int param_focusTime = 3000;
	public static boolean param_frontCamera = false;

	public static boolean param_lightInternalEnable = false;

	/**
	 * Set in attachScanner after the preview starts; the comment there describes the swap and the
	 * fallback size.
	 */
	public static Point cameraResolution = null; //{width, height} with regards to the default phone orientation
	/**
	 * Crop window used by getMiddlePortionOfBitmap and by the SVG offsets. It is read from
	 * PartialView after the preview starts and again by SET DECODER.ROI-PERCENT, and stays null
	 * until one of those runs, so images and SVG for camera results need it set first.
	 */
	public static int[] cameraFOV = null; //{x1, x2, y1, y2}

	/**
	 * When true, a pixel ROI is accepted only if its first two values are multiples of 8 and its
	 * last two are multiples of 4. SET DECODER.ROI-PERCENT forces it to false while
	 * usePercentageROI is true.
	 */
	public static boolean useResolutionMultiples = false;

	/**
	 * Selects percent (true) or pixel bounds when SET DECODER.ROI-PERCENT checks a region and when
	 * GET DECODER.ROI-PERCENT reads one back.
	 */
	public static boolean usePercentageROI = true;

	public static Rect param_RECT_ROI = new Rect();
	/**
	 * ROI in percent used to draw the ROI box in the SVG. Left and top give the start, while right
	 * and bottom are used as width and height. It starts as PartialView.RECT_FULL.
	 */
	public static Rect param_RECT_ROI_p = new Rect(PartialView.RECT_FULL.left, PartialView.RECT_FULL.top, PartialView.RECT_FULL.right, PartialView.RECT_FULL.bottom);

	/**
	 * Switched by SET DECODER.TARGET-DECODING. The target box is only drawn in the SVG when both
	 * this and param_displayTargetEnabled are true.
	 */
	public static boolean param_targetDecodingEnabled = false;
	/**
	 * Centre of the target window in percent of the frame. The centre and the width and height
	 * below are set together by SET DECODER.CENTERING-WINDOW.
	 */
	public static float param_targetDecodingLeftPosition = 50;
	public static float param_targetDecodingTopPosition = 50;
	public static float param_targetDecodingWidth = 10;
	public static float param_targetDecodingHeight = 10;

	public static boolean param_displayTargetEnabled = false;

    // ################# TRIGGER OPTIONS #######################
    // ###############################################
    public static int param_triggerType = 2;

    // ################# IMAGE OPTIONS #######################
    // ###############################################
    public static int param_imageFormat = 1;
	/**
	 * JPEG quality from 0 to 100 for result images. param_imageFormat picks 0 bitmap, 1 JPEG or 2
	 * PNG, and param_imageSize halves the image that many times.
	 */
	public static int param_jpegQuality = 50;
	public static int param_imageSize = 1;

    // ################# Beeper OPTIONS #######################
    // ###############################################
    public static ToneGenerator toneG = null;

    // ################# READ-RATE OPTIONS #######################
    // ###############################################

    public static int param_numberOfCodes = 1;
	/**
	 * When more than one code is wanted, lets cancelScanner report the codes found so far instead
	 * of a bad read.
	 */
	public static boolean param_allowPartial = false;
	/**
	 * Re-read window: a code whose text matches one of the last this-many kept codes of its group
	 * is dropped; 0 turns the check off.
	 */
	public static int param_allowReRead = 0;
	public static int param_allowReReadTimeout = 5;

	/**
	 * Per-trigger limits for each symbology group, applied only when param_numberOfCodes is above
	 * 1.
	 */
	public static int param_max_DM = 1;
	public static int param_max_QR_Maxi_Aztec = 1;
	public static int param_max_1D_Stacked_Postal = 1;
	public static int param_max_DotCode = 1;


	/**
	 * Decoded from param_previewOptions by loadPreviewOptions on every connect.
	 */
	boolean param_showPreview;
	boolean param_showZoom;
	boolean param_showFlash;
	boolean param_useHWTrigger;
	boolean param_useSWTrigger;
	boolean param_useHighRes;
	boolean param_useHighFramerate;
	boolean param_showClose;

	/**
	 * Bit field from the constructor; 0 selects the defaults in loadPreviewOptions.
	 */
	int param_previewOptions = 0;

	/**
	 * True while the decoder is meant to run. The hardware trigger uses it to choose between
	 * attachScanner and cancelScanner, and cancelScanner only reports when this or
	 * isPreviewAttached is set.
	 */
	private boolean isScanning = false;

    /**
     * Codes kept so far in the current trigger; reaching param_numberOfCodes ends the trigger. It
     * is reset together with the four group counters below.
     */
    private static int bardodesFoundTMP = 0;

    /**
     * Per-group counts of kept codes in the current trigger, compared against the param_max_
     * limits.
     */
    private static int OneD_Stacked_Postal_Counter = 0;
    private static int DM_TMP_Counter = 0;
    private static int QR_Maxi_Aztec_TMP_Counter = 0;
    private static int DotCode_TMP_Counter = 0;

	/**
	 * Running result id. Each frame with kept codes adds its code count, a bad read adds 1, and a
	 * report of more than one code adds 1 more for the summary.
	 */
	private int resultId = 0;
	/**
	 * Counters written into every statistics block. A good read is one frame with kept codes, a
	 * bad read is a cancelled scan without partial results or an empty IMAGE.LOAD decode, and a
	 * missed trigger is each toggleDecoder(false).
	 */
	private int badReads = 0;
	private int goodReads = 0;
	private int triggersMissed = 0;

	/**
	 * A Handler created with no arguments binds to the Looper of the thread that constructs this
	 * connector, and timeoutRunnable runs there.
	 */
	final Handler timeoutHandler = new Handler();
	/**
	 * Ends a timed-out scan. With the soft trigger only the decoder stops and the button is
	 * released, leaving the preview open; otherwise cancelScanner closes the scanner and reports a
	 * bad read or a partial result.
	 */
	final Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
            if(param_useSWTrigger) {
                toggleDecoder(false);

                if (btnSoftTrigger != null) btnSoftTrigger.setSelected(false);
            }else{
                cancelScanner();
            }
		}
	};

	/**
	 * Inflated once from the btn_soft_trigger layout in connectImpl when the soft trigger is
	 * enabled, and then handed to PartialView.
	 */
	RelativeLayout softTrigger = null;
	private ImageButton btnSoftTrigger;

	/**
	 * registerEventReceiver sends through this messenger, with mClientMessenger as the reply
	 * target.
	 */
	private Messenger mServiceMessenger;
	private Messenger mClientMessenger;

	// states
	private boolean isBound;
	private boolean connected;
	private boolean didRegisterSDK = false;

	/**
	 * Index of the next unread byte in readBuffer. feedBuffer advances it and resets it to 0 when
	 * the buffer is drained. The value -1 marks a disconnect, after which readImpl returns -1
	 * until connectImpl sets it back to 0.
	 */
	private int readBufferPos;
	/**
	 * Charset that writeImpl uses to turn written bytes into command text.
	 */
	private final String encoding = "US-ASCII";
	private PartialView partialView = null;
	/**
	 * Byte count announced by IMAGE.LOAD, or -1 when no image is expected. writeImpl takes the
	 * next write of exactly this size as the image.
	 */
	int expectedDataValue = -1;
	/**
	 * Set while foundImageBarcode reports an IMAGE.LOAD image, which is sent whole, not cropped
	 * to the camera's field of view.
	 */
	private boolean reportingLoadedImage = false;
	/**
	 * Output queue for readImpl. Command replies, results and images are appended to it, and
	 * feedBuffer consumes it starting at readBufferPos.
	 */
	private ByteArrayOutputStream readBuffer = new ByteArrayOutputStream();

	/**
	 * Set when attachScanner starts a scan and blocks further attaches. It is cleared 400 ms after
	 * a report or cancel, right after LIVEIMG.MODE work, and by disconnectImpl.
	 */
	boolean disableScannerAttachment = false;

	/**
	 * terminate notifies this lock to wake a thread waiting on a connection change.
	 */
	private final Object connectLock = new Object();
	/**
	 * readImpl waits on this lock with a timeout. Each writer notifies it so that a waiting read
	 * checks the buffer again at once.
	 */
	private final Object readLock = new Object();

    /**
     * Guards the store of the finished image into returnLastImage's holder.
     */
    private final Object imageLockObj = new Object();

	/**
	 * Cast to Activity for UI-thread work, layouts and dialogs, so the constructor needs an
	 * Activity context.
	 */
	private Context mContext;

	long startR = System.currentTimeMillis();

	/**
	 * Registers the barcode SDK with an empty key, initialises CameraManager, styles the overlay,
	 * stores the camera mode and preview options, and creates a new shared CommandBridge.
	 * Registration with the license key happens later, in connectImpl through registerCamera.
	 */
	public CameraConnector(Context context, int cameraMode, int previewOptions) {
		super();
		if(!didRegisterSDK){
			BarcodeScanner.MWBregisterSDK("", context.getApplicationContext());
			didRegisterSDK = true;
		}

		mContext = context;
		CameraManager.init(mContext);

		// The legacy overlay keeps a thin white viewport line. Other overlay modes use a thicker
		// yellow line and hide the viewport and the blinking line.
		if(MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_LEGACY){
			MWOverlay.viewportLineColor = Color.WHITE;
			MWOverlay.blinkingLineWidth = 1;
			MWOverlay.viewportLineWidth = 1;
			MWOverlay.viewportLineAlpha = 1;
		}else {
			MWOverlay.viewportLineColor = Color.rgb(253, 236, 80);
			MWOverlay.isViewportVisible = false;
			MWOverlay.isBlinkingLineVisible = false;
			MWOverlay.viewportLineWidth = 3;
			MWOverlay.blinkingLineAlpha = 0.0f;
		}

        param_previewOptions = previewOptions;
		param_cameraMode = cameraMode;

		// camera mode 3 uses the front camera
		CameraManager.USE_FRONT_CAMERA = (param_cameraMode == 3);

		commandBridge = new CommandBridge();

		// Scans use a full-screen dialog until setCameraContainer supplies a container.
		scanInFullScreen = true;

        cmbMW_connectedCameraConnector = mContext;
	}

	public void setRegistrationKey(String key) {
		cmbMW_regKey = key;
	}

	public void setRegistrationCustomData(String data){
		cmbMW_regCustomData = data;
	}

	/**
	 * Registers the barcode SDK with the license key. A key set through setRegistrationKey is used
	 * as it is; otherwise the MX_MOBILE_LICENSE entry of the manifest meta-data is read. With a
	 * key, the SDK version is stored in shared preferences and the registration result is logged
	 * as text; without one, only an error is logged.
	 */
	private void registerCamera(){
		boolean licenseElementExists = false;
		if(cmbMW_regKey != null) {
			licenseElementExists = true;
		}
		else{
			try {
				ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
				if (ai.metaData != null && ai.metaData.containsKey("MX_MOBILE_LICENSE")) {
					cmbMW_regKey = ai.metaData.getString("MX_MOBILE_LICENSE");
					licenseElementExists = true;
				}
			} catch (Exception e) {
				Log.e("REG_ERROR", "MX-Mobile - There is no meta-data element named MX_MOBILE_LICENSE for your license key in your AndroidManifest.xml file");
				e.printStackTrace();
			}
		}

		if(licenseElementExists) {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
			SharedPreferences.Editor e = sharedPrefs.edit();
			// The version is written under "cmbVer" before registering, whatever the registration
			// result turns out to be.
			e.putString("cmbVer", DataManSystem.getVersion()).apply();

			int errorcode = 0;
			if(cmbMW_regCustomData == null){
				errorcode = BarcodeScanner.MWBregisterSDK(cmbMW_regKey, mContext.getApplicationContext());
			} else {
				errorcode = BarcodeScanner.MWBregisterSDKCustom(cmbMW_regKey, cmbMW_regCustomData, mContext.getApplicationContext());
			}
			String errText;
			// Only 0 and -100 are logged as OK. Any code not listed below logs "Unknown Error".
			switch (errorcode) {
				case 0:
					errText = "OK";
					break;
				case -100:
					errText = "OK, Warning: Custom data max size exceeded (MAX: 50 characters).";
					break;
				case -1:
					errText = "Invalid Key";
					break;
				case -2:
					errText = "Invalid Checksum";
					break;
				case -3:
					errText = "Invalid Application";
					break;
				case -4:
					errText = "Invalid SDK Version";
					break;
				case -5:
					errText = "Invalid Key Version";
					break;
				case -6:
					errText = "Invalid Platform";
					break;
				case -7:
					errText = "Key Expired";
					break;
				default:
					errText = "Unknown Error";
					break;
			}
			Log.i("REG_INFO", "MX-Mobile - SDK registration status: " + errText);
		}
		else{
			Log.e("REG_ERROR", "MX-Mobile - Please add your license key in your AndroidManifest.xml file under MX_MOBILE_LICENSE");
		}
	}

    private ViewGroup previewContainer = null;
    private boolean isPreviewAttached = false;
    private Dialog fullScreenScanner;
    boolean scanInFullScreen;

    /**
     * Supplying a container makes scans run in that view; passing null goes back to the
     * full-screen dialog. An existing PartialView is pointed at the new container at once;
     * otherwise connectImpl passes the container when it creates the PartialView.
     */
    public void setCameraContainer(ViewGroup viewGroup) {
        previewContainer = viewGroup;
        if (previewContainer != null) {
            scanInFullScreen = false;

            if (partialView != null) partialView.setPreviewContainer(previewContainer);
        } else
            scanInFullScreen = true;
    }

	/**
	 * Asks the bound service to send events to mClientMessenger, naming this app's package. Send
	 * failures are only logged.
	 */
	private void registerEventReceiver() {
		Message msg = Message.obtain(null, ServiceConstants.MESSAGE_ID_REGISTER_EVENT_RECEIVER, 0, 0);
		msg.replyTo = mClientMessenger;
		Bundle data = new Bundle();
		data.putString(ServiceConstants.EXTRA_CLIENT_PACKAGE_NAME, mContext.getApplicationContext().getPackageName());
		msg.setData(data);
		try {
			mServiceMessenger.send(msg);
		} catch (Exception e) {
			log("registerEventReceiver", "Failed to send message " + e.getMessage());
		}
	}


	/**
	 * Marks the connection as gone, forgets the stored context and wakes one thread waiting on
	 * connectLock.
	 */
	private void terminate() {

		log("MXConnectServiceConnector.terminate", "");

		connected = false;

        cmbMW_connectedCameraConnector = null;

		synchronized (connectLock) {
			connectLock.notify();
		}
	}

	/**
	 * Prepares the camera connection in a fixed order: camera permission, camera mode, empty
	 * output buffer, PartialView, license registration, preview options, soft and hardware
	 * triggers, and finally the button flags copied to PartialView. A denied permission or camera
	 * mode 2 throws before anything else is set up. Scanning itself only starts later, on TRIGGER
	 * ON, LIVEIMG.MODE or the trigger key.
	 */
	@Override
	protected int connectImpl(int timeout) throws Exception {
		// Apps targeting Android M or later are checked with ContextCompat and older ones with
		// PermissionChecker. Either way, a denied camera permission throws
		// CameraPermissionException.
		if(mContext.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M){
			if (ContextCompat.checkSelfPermission(mContext,
					Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				throw new CameraPermissionException("You need to allow access to the Camera");
			}
		} else {
			if (PermissionChecker.checkSelfPermission(mContext,
					Manifest.permission.CAMERA) != PermissionChecker.PERMISSION_GRANTED) {
				throw new CameraPermissionException("You need to allow access to the Camera");
			}
		}

		// camera mode 2 is the active aimer
		if(param_cameraMode == 2){
			throw new UnsupportedCameraModeException("Active Aimer camera mode is not supported for Android platform");
		}
		else{
			// Rewinding to 0 also undoes the -1 that disconnectImpl leaves, so reads work again
			// after a reconnect.
			synchronized (readBuffer){
				readBufferPos = 0;
				readBuffer.reset();
			}
		}

		// The PartialView is created once and reused across connects; disconnectImpl sets it back
		// to null on the UI thread.
		if(partialView == null) {
			partialView = new PartialView(mContext, previewContainer, commandBridge);
			partialView.cameraConnector = this;
		}

		// Registration and the preview options come after the PartialView exists, because
		// loadPreviewOptions writes to it.
		registerCamera();

		loadPreviewOptions();

		if(param_useSWTrigger) {
			if (softTrigger == null){
				// The layout and the button are looked up by resource name in the app's own
				// package, so the app has to supply btn_soft_trigger and btnTrigger. A click
				// switches the decoder to the opposite of the button's selected state.
				softTrigger = (RelativeLayout) ((Activity)mContext).getLayoutInflater().inflate(mContext.getResources().getIdentifier("btn_soft_trigger", "layout", ((Activity)mContext).getApplication().getPackageName()), null);
				btnSoftTrigger = (ImageButton) softTrigger.findViewById(mContext.getResources().getIdentifier("btnTrigger", "id", ((Activity)mContext).getApplication().getPackageName()));
				btnSoftTrigger.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					toggleDecoder(!btnSoftTrigger.isSelected());
					}
				});
			}
			if(partialView != null) partialView.setSoftTrigger(softTrigger);
		}

		// The hardware trigger listener is installed on the UI thread; disconnectImpl removes it.
		if(param_useHWTrigger){
			enableHWTrigger();
		}

        // Copied after loadPreviewOptions because that method sets these flags.
        partialView.param_EnableFlash = param_showFlash;
        partialView.param_EnableZoom = param_showZoom;
        partialView.param_EnableClose = param_showClose;

		// Cleared again just before returning, so each connect starts with an empty output queue.
		synchronized (readBuffer){
			readBuffer.reset();
		}

		return 0;
	}

	/**
	 * Decodes param_previewOptions into the preview flags, reading bits from the lowest up. Bits 0
	 * and 1 hide zoom and flash when set, bit 2 turns on the hardware trigger, bit 3 the soft
	 * trigger, bit 4 the preview, bit 6 high resolution, bit 7 high frame rate and bit 8 the close
	 * button. Example: 20 (binary 10100) keeps zoom and flash, turns on the hardware trigger and
	 * the preview, and leaves the rest off.
	 */
	private void loadPreviewOptions(){
		if (param_previewOptions != 0) { // predefined modes
			int preloadFlags = param_previewOptions;

			// do bit map for param_showPreview and param_useHWTrigger, param_useSWTrigger
			StringBuilder sb = new StringBuilder();
			// After the reversal, index n holds bit n. The nine padding zeros end up at the tail,
			// so indices 0 to 8 exist even for small values.
			sb.append("000000000");

			sb.append(Integer.toBinaryString(preloadFlags));
			sb = sb.reverse();

			param_showZoom = (sb.charAt(0) == '0');
			param_showFlash = (sb.charAt(1) == '0');
			
			param_useHWTrigger = (sb.charAt(2) == '1');
			param_useSWTrigger = (sb.charAt(3) == '1');

			param_showPreview = (sb.charAt(4) == '1');
			param_showPreviewAlways = param_showPreview;

			param_useHighRes = (sb.charAt(6) == '1');
			
			param_useHighFramerate = (sb.charAt(7) == '1');

			param_showClose = (sb.charAt(8) == '1');
		}
		else{
			// With no options, the preview and both buttons are shown, both triggers are off and
			// the start-with-flash flag is reset. With options set, param_startWithFlash keeps its
			// current value.
			param_showPreview = true;
			param_showPreviewAlways = false;
			param_showZoom = true;
			param_showFlash = true;
			param_useHWTrigger = false;
			param_useSWTrigger = false;
            param_startWithFlash = false;
			param_useHighRes = false;
			param_useHighFramerate = false;
            param_showClose = false;
		}

		// Needs partialView, which connectImpl creates before calling this method.
		partialView.param_EnableHiRes = param_useHighRes;

        // Mode 1 keeps the light on, so the flash button is hidden whatever bit 1 said.
        if (param_cameraMode == 1) param_showFlash = false;

	}

	/**
	 * No authentication step exists for the camera, so this simply returns true.
	 */
	@Override
	protected boolean authenticate(int timeout) throws IOException {
		return true;
	}

	/**
	 * Tears the session down. The output queue is emptied and a waiting read is woken. The
	 * scanner, the camera driver and the PartialView are released on the UI thread, and the
	 * hardware trigger, light, timeout, soft button and attach flags are reset. Setting
	 * readBufferPos to -1 last, followed by another wake, makes any blocked or later readImpl
	 * return -1.
	 */
	@Override
	protected void disconnectImpl() throws Exception {

		synchronized (readBuffer){
			readBufferPos = 0;
			readBuffer.reset();
		}

		synchronized (readLock){
			readLock.notify();
		}

		// The scanner is closed before the camera driver, and partialView is dropped last, all
		// within the same UI-thread task.
		if(partialView != null) {
            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    closeScanner();

                    partialView.resetScannerViews();
                    CameraManager.get().closeDriver();
                    partialView = null;
                }
            });
		}

        if (param_useHWTrigger) {
            disableHWTrigger();
        }

        toggleFlash(false);

        try {
			timeoutHandler.removeCallbacks(timeoutRunnable);
		}catch (Exception e){}

        try {
            if (btnSoftTrigger != null) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnSoftTrigger.setSelected(false);
                    }
                });
            }
        }catch (Exception e){}

		// Clearing these flags lets the next connect start a scan again.
		isScanning = false;
		isPreviewAttached = false;
		disableScannerAttachment = false;

		synchronized (readBuffer){
			readBufferPos = -1;
		}

		synchronized (readLock){
			readLock.notify();
		}

	}

	/**
	 * Light state to use when a scan starts: off for mode 2, on for mode 1, and the stored
	 * start-with-flash choice otherwise.
	 */
	private Boolean isInternalLightEnabled(){
		if(param_cameraMode == 2){
			return false;
		}
		else if(param_cameraMode == 1) {
			return true;
		}
		else{
			return param_startWithFlash;
		}
	}

	/**
	 * Starts a scan unless disableScannerAttachment shows that one is already attached. With
	 * keepOldResult false and no soft trigger, decoding starts at once with the timeout; otherwise
	 * the preview opens with the decoder stopped. The first call builds the full-screen dialog or
	 * starts PartialView in the given container, and when the preview is already attached the call
	 * only turns the decoder on again.
	 */
	private void attachScanner(boolean keepOldResult){
		if(!disableScannerAttachment){
			disableScannerAttachment = true;

			// keepOldResult is true for LIVEIMG.MODE, which opens the preview without decoding.
			// The soft trigger also starts in the stopped state and begins decoding when its
			// button is pressed.
			if(!param_useSWTrigger && !keepOldResult){
				PartialView.startingState = PartialView.State.PREVIEW;
				isScanning = true;
				if(param_timeout > 0){
					timeoutHandler.postDelayed(timeoutRunnable, param_timeout);
				}
			}
			else{
				PartialView.startingState = PartialView.State.STOPPED;
			}

            if (!isPreviewAttached) {
                if (scanInFullScreen) {
                    // The dialog gets its own full-size container, created fresh on each attach
                    // and dropped again on dismiss.
                    previewContainer = new RelativeLayout(mContext);
                    previewContainer.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    fullScreenScanner = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

                    WindowManager.LayoutParams lWindowParams = new WindowManager.LayoutParams();
                    lWindowParams.copyFrom(fullScreenScanner.getWindow().getAttributes());
                    lWindowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lWindowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
                    fullScreenScanner.addContentView(previewContainer, previewContainer.getLayoutParams());

                    // Dismissing the dialog moves the hardware key listener off the container and
                    // runs cancelScanner, which reports only if the scan is still marked as
                    // active.
                    fullScreenScanner.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            if (hwTriggerListenerView != null) {
                                previewContainer.setOnKeyListener(null);
                                previewContainer.setFocusableInTouchMode(false);
                            }

                            cancelScanner();

                            previewContainer = null;
                            fullScreenScanner = null;
                        }
                    });

                    // Work that needs the container on screen runs once the dialog is shown: the
                    // scanner starts, the orientation and key listeners are attached, and the
                    // progress bar starts.
                    fullScreenScanner.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            if (partialView != null) {
                                partialView.setPreviewContainer(previewContainer);
                                partialView.startPartialScanner();
                                partialView.addOrientationListener(previewContainer);
                            }

                            // A shown dialog takes key focus from the activity, so the hardware
                            // trigger listener is moved onto the container while the dialog is up.
                            if (hwTriggerListenerView != null) {
                                previewContainer.setOnKeyListener(hwTriggerListener);
                                previewContainer.setFocusableInTouchMode(true);
                                previewContainer.requestFocus();
                            }

                            // Only a decode that is already running gets a countdown; with the
                            // soft trigger, toggleDecoder starts the countdown when the button is
                            // pressed.
                            if (partialView != null && !param_useSWTrigger) {
                                partialView.resetProgressBar(param_timeout);
                            }

                            ((Activity)mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {

                                            // The light is switched to its start state only when
                                            // decoding starts now; with the soft trigger, the
                                            // button press handles it.
                                            if (partialView != null && !param_useSWTrigger) {
                                                toggleFlash(isInternalLightEnabled());
                                            }

                                            // Resolution is read once the camera is open,
                                            // waiting 100 ms if it is not. Without a reported
                                            // size, 720x1280 is assumed in natural rotation or
                                            // upside down (ROTATION_0 or ROTATION_180) and
                                            // 1280x720 otherwise. A reported size is swapped in
                                            // those two, so 1920x1080 becomes 1080x1920.
                                            cameraResolution = CameraManager.get().getCurrentResolution();
                                            if (cameraResolution == null) {
                                                cameraResolution = ((WindowManager) PartialView.sActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() % 2 == 0 ? new Point(720, 1280) : new Point(1280, 720);
                                            } else {
                                                if (((WindowManager) PartialView.sActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() % 2 == 0) cameraResolution = new Point(cameraResolution.y, cameraResolution.x);
                                            }

                                            // Read after the resolution, once the preview is
                                            // running; cropping and the SVG coordinates depend on
                                            // it.
                                            cameraFOV = PartialView.getCameraFOV();


                                        }
                                    }, CameraManager.get().camera == null ? 100 : 0);
                                }
                            });

							if (partialView != null && partialView.closeButton != null) {
								partialView.closeButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										cancelScanner();
									}
								});
							}
						}
					});

                    fullScreenScanner.getWindow().setAttributes(lWindowParams);
                    fullScreenScanner.show();
                } else {
                    if (partialView != null) {
						partialView.startPartialScanner();
						partialView.addOrientationListener(null);
					}

                    if (partialView != null && !param_useSWTrigger) {
                        partialView.resetProgressBar(param_timeout);
                    }

                    ((Activity)mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Unlike the dialog path, the light, resolution and FOV steps
                                    // are skipped when partialView is gone by the time this task
                                    // runs.
                                    if (partialView != null) {
                                        if (!param_useSWTrigger) toggleFlash(isInternalLightEnabled());

                                        cameraResolution = CameraManager.get().getCurrentResolution();
                                        if (cameraResolution == null) {
                                            cameraResolution = ((WindowManager) PartialView.sActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() % 2 == 0 ? new Point(720, 1280) : new Point(1280, 720);
                                        } else {
                                            if (((WindowManager) PartialView.sActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() % 2 == 0)
                                                cameraResolution = new Point(cameraResolution.y, cameraResolution.x);
                                        }

                                        cameraFOV = PartialView.getCameraFOV();
                                    }

									if (partialView != null && partialView.closeButton != null) {
										partialView.closeButton.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View view) {
												cancelScanner();
											}
										});
									}
								}
                            }, CameraManager.get().camera == null ? 100 : 0);

                        }
                    });
                }
            } else {
                // The preview is already up, for example after LIVEIMG.MODE 1, so only the
                // decoder, the timeout and the progress bar are restarted.
                toggleDecoder(true);
            }

			isPreviewAttached = true;
		}
	}

	/**
	 * Switches the light through PartialView on the UI thread after a 1 ms delay. partialView is
	 * checked when the task runs, because a disconnect may have cleared it in the meantime.
	 */
	private void toggleFlash(final boolean toggle){
		((Activity)mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (partialView != null) {
							partialView.turnFlash_ON_OFF(toggle);
						}
					}
				}, 1);
			}
		});
	}

	/**
	 * Starts or stops decoding without closing the preview. Any pending timeout is removed first.
	 * Starting posts a new timeout and restarts the progress bar, while stopping zeroes the bar
	 * and counts a missed trigger. The light goes on only when starting with start-with-flash set,
	 * so stopping turns it off.
	 */
	private void toggleDecoder(boolean toggle){
		toggleFlash(toggle && param_startWithFlash);

		try {
			timeoutHandler.removeCallbacks(timeoutRunnable);
		} catch (Exception e) {
		}

		if (toggle) {
			isScanning = true;
			if (param_timeout > 0) {
			timeoutHandler.postDelayed(timeoutRunnable, param_timeout);
			}

            if (partialView != null) {
                partialView.resetProgressBar(param_timeout);
            }
        } else {
            isScanning = false;
            triggersMissed++;

            if (partialView != null) {
                partialView.resetProgressBar(0);
            }
        }

		if (btnSoftTrigger != null) btnSoftTrigger.setSelected(toggle);

        if (partialView != null) {
            partialView.turnDecoder_ON_OFF(toggle);
        }
    }

	/**
	 * Stops the light, the timeout and the soft button, marks PartialView as stopped, closes it
	 * and dismisses the dialog if one is open. It sends no results; callers that need to report go
	 * through cancelScanner.
	 */
	private void closeScanner(){
		toggleFlash(false);

		try {
			timeoutHandler.removeCallbacks(timeoutRunnable);
		}catch (Exception e){}

        try {
            if (btnSoftTrigger != null) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
						btnSoftTrigger.setSelected(false);
					}
				});
			}
		}catch (Exception e){}

        if (partialView != null) {
            PartialView.startingState = PartialView.State.STOPPED;
            partialView.closeScanner();
            if (fullScreenScanner != null) fullScreenScanner.dismiss();
        }

        // Cleared so that a later cancelScanner, such as the one run by the dialog's dismiss
        // listener, finds nothing active and returns without reporting again.
        isScanning = false;
        isPreviewAttached = false;
    }
    /**
     * Ends a trigger from outside the decoder (TRIGGER OFF, timeout, close button, hardware key or
     * dialog dismiss) and reports what it has: the codes found so far when partial results are
     * allowed, otherwise a bad read. It does nothing when neither a preview nor a scan is active.
     * Afterwards the counters and result lists are reset, and new attaches are allowed again 400
     * ms later.
     */
    private void cancelScanner(){
        // stop decoding and close the scanner if opened
        // send last decoded information to SW, if enabled
        if (isPreviewAttached || isScanning) {
		
			String readStr = "";

			// Removed with the same container it was added with: the dialog's container in full
			// screen, null otherwise.
			if (partialView != null) {
				partialView.removeOrientationListener(scanInFullScreen ? previewContainer : null);
			}

            closeScanner();

            // A partial result needs more than one code wanted, allowPartial on and at least one
            // code kept. The outputs then match the final report in foundBarcode.
            if (param_numberOfCodes > 1 && param_allowPartial && scanResults != null && scanResults.size() > 0) {
                // send partial result
                // return result
                // return statistics
				if(scanResults.size() > 1) {
					// Adds one more id for the summary when several codes are reported. Example:
					// two codes from two frames got ids 1 and 2, so the summary is 3 and
					// returnXMLResult numbers the inner results 2 and 1.
					resultId++;
				}
				if (param_resultTypeArray[1]) {
					returnXMLResult(scanResults, resultId);
				}
				if (param_resultTypeArray[2]) {
					returnXMLStatistics(resultId);
				}
                if (param_resultTypeArray[0] || param_resultTypeArray[7]) {
					for (int i = 0; i < scanResults.size(); i++) {
						// Codes are joined with CRLF between them and no trailing separator, for
						// example "A\r\nB".
						readStr += scanResults.get(i).getResult().text + ((i < scanResults.size() - 1) ? "\r\n" : "");
					}
					returnResult(DmccResponseStatusCode.READ_STRING, readStr, null, resultId);
				}

				if (graphicalResults != null && (param_resultTypeArray[3] || param_resultTypeArray[4])) {
					for (GraphicalResult tmpGrResult : graphicalResults) {
						if (param_resultTypeArray[3]) {
							returnResult(DmccResponseStatusCode.IMAGE, "", tmpGrResult.getImageData(), tmpGrResult.getID());
						}
						if (param_resultTypeArray[4]) {
							try {
								returnResult(DmccResponseStatusCode.IMAGE_GRAPHICS, tmpGrResult.getImageGraphicsData(), tmpGrResult.getImageGraphicsData().getBytes("US-ASCII"), tmpGrResult.getID());
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
					}
				}
            } else {
				// A bad read takes its own id and still sends each enabled output, with empty
				// strings, the last preview frame and an SVG without codes.
				badReads++;
				resultId++;
                // return result
				if(param_resultTypeArray[1]) {
					returnXMLResult(null, resultId);
				}
                // return statistics
				if(param_resultTypeArray[2]) {
					returnXMLStatistics(resultId);
				}
                // return raw data
				if (param_resultTypeArray[0] || param_resultTypeArray[7]) {
					returnResult(DmccResponseStatusCode.READ_STRING, "", null, resultId);
				}
				if (param_resultTypeArray[3]) {
					returnResult(DmccResponseStatusCode.IMAGE, "", returnLastImage(null), resultId);
				}
				if (param_resultTypeArray[4]) {
					// Without results, the SVG canvas uses the measured size of the container or
					// of the window.
					String svgXML = returnSVGResult(null, resultId);
					try {
						returnResult(DmccResponseStatusCode.IMAGE_GRAPHICS, svgXML, svgXML.getBytes("US-ASCII"), resultId);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}


			// reset global vars
			bardodesFoundTMP = 0;

			// Same reset as at the end of a full report in foundBarcode, so the next trigger
			// starts counting from zero.
			OneD_Stacked_Postal_Counter = 0;
			DM_TMP_Counter = 0;
			QR_Maxi_Aztec_TMP_Counter = 0;
			DotCode_TMP_Counter = 0;

			if(scanResults != null) {
				scanResults.clear();
			}
			if(graphicalResults != null) {
				graphicalResults.clear();
			}

			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Attaches stay blocked for 400 ms after the cancel, so a TRIGGER ON within
					// that time does nothing.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							disableScannerAttachment = false;
						}
					}, 400);
				}
			});
        }
    }

	/**
	 * Returns a new, filtered bitmap rotated by angle degrees. With the camera mounted at 270
	 * degrees the angle is lowered by 180, so 90 becomes -90 and 0 becomes -180.
	 */
	private Bitmap getRotatedBitmap(Bitmap source, float angle){
		angle = PartialView.cameraOrientation270 ? angle - 180f : angle;
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	/**
	 * Crops to cameraFOV: x starts at index 0 and y at index 2, the width is index 1 minus index 0
	 * and the height is index 3 minus index 2. Example: {0, 720, 280, 1000} gives a 720x720 bitmap
	 * starting at y 280. cameraFOV has to be set and has to lie within the bitmap.
	 */
	private Bitmap getMiddlePortionOfBitmap(Bitmap source){
		return Bitmap.createBitmap(source, cameraFOV[0], cameraFOV[2], cameraFOV[1] - cameraFOV[0], cameraFOV[3] - cameraFOV[2]);
	}

    // ##############################################
	// raw data implementation

	private void returnLiveImage(final int commandID, final int imageSize, final int imageFormat, final int imageQuality){

        ((Activity)mContext).runOnUiThread(new Runnable() {
            // Runs on the UI thread for LIVEIMG.SEND. It takes PartialView's last frame and writes
            // it, encoded by processLiveImageConfig, as the data reply to the command's id.
            // Without a frame, a 1x1 bitmap is sent at full size.
            @Override
            public void run() {
                Bitmap bmp = null;

                if (partialView != null) {
                    bmp = partialView.getLastFrame();
                }

                // Turns the frame upright for the display rotation at capture, then crops it. An
                // IMAGE.LOAD image (orientation 1) is sent whole, as in returnLastImage.
                if (bmp != null) {
                    switch (PartialView.theLastFrameOrientation) {
                        case Surface.ROTATION_90:
                            if (PartialView.cameraOrientation270) bmp = getRotatedBitmap(bmp, 0f);

                            if (!PartialView.theLastFrameLoaded) bmp = getMiddlePortionOfBitmap(bmp);
                            break;
                        case Surface.ROTATION_180:
                            // Upside down, the frame is turned 270 degrees before cropping;
                            // ROTATION_270 uses 180 degrees and the natural rotation uses 90.
                            bmp = getRotatedBitmap(bmp, 270f);

                            bmp = getMiddlePortionOfBitmap(bmp);
                            break;
                        case Surface.ROTATION_270:
                            bmp = getRotatedBitmap(bmp, 180f);
                            bmp = getMiddlePortionOfBitmap(bmp);
                            break;
                        default:
                            bmp = getRotatedBitmap(bmp, 90f);
                            bmp = getMiddlePortionOfBitmap(bmp);
                            break;
                    }
                    processLiveImageConfig(commandID, bmp, imageFormat, imageQuality, imageSize);
                }else{
                    Bitmap.Config conf = Bitmap.Config.ARGB_8888;
                    bmp = Bitmap.createBitmap(1, 1, conf);
                    processLiveImageConfig(commandID, bmp, imageFormat, imageQuality, 0);
                }
            }
        });
			
	}

	/**
	 * Downscales when imageSize is above 0, then encodes the bitmap as a bitmap, as JPEG at
	 * jpegQuality or as PNG. The result is written as a data reply for id and the bitmap is
	 * recycled. A format outside 0 to 2 writes nothing.
	 */
	private void processLiveImageConfig(int id, Bitmap bitmap, int imageFormat, int jpegQuality, int imageSize){
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		if (imageSize > 0) {
			bitmap = downscaleImage(bitmap, imageSize);
		}

		// 0: bitmap, 1: JPEG, 2: PNG
		switch (imageFormat) {
			case 0: {
				completeCommandWithData(id, DmccResponseStatusCode.NO_ERROR, BitmapGenerator.generateBitmap(bitmap, true));
				
				bitmap.recycle();
				break;
			}
			case 1: {

				bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, stream);
				completeCommandWithData(id, DmccResponseStatusCode.NO_ERROR, stream.toByteArray());
				
				bitmap.recycle();
				break;
			}
			case 2: {

				bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
				completeCommandWithData(id, DmccResponseStatusCode.NO_ERROR, stream.toByteArray());
				
				bitmap.recycle();
				break;
			}
		}
	}

	/**
	 * Builds the result image bytes for the current report on a worker thread while the caller
	 * polls. With a result the last decoded frame is used, without one the last preview frame, and
	 * the image is encoded with the stored image settings. If no answer comes within about 5
	 * seconds, a 1x1 placeholder image is returned instead.
	 */
	private byte[] returnLastImage(BarcodeScanner.MWResult result){
        final BarcodeScanner.MWResult thisResult = result;

        // One-slot list through which the worker thread hands back its bytes; null means the image
        // is not ready yet.
        final ArrayList<byte[]> lastImageArray = new ArrayList<byte[]>();
        lastImageArray.add(null);

        // A new thread is started for each call; the calling thread only sleeps and checks the
        // slot while it works.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bmp = null;

                if (partialView != null) {
                    if (thisResult != null) {
                        bmp = partialView.getLastDecodedFrame();
                    } else {
                        bmp = partialView.getLastFrame();
                    }
                }

                // Same rotation and crop as returnLiveImage. An IMAGE.LOAD image (orientation 1)
                // is sent whole: the camera's field of view does not apply to it.
                if (bmp != null) {
                    // the decoded frame needs to be rotated!
                    switch (PartialView.theLastFrameOrientation) {
                        case Surface.ROTATION_90:
                            if (PartialView.cameraOrientation270) bmp = getRotatedBitmap(bmp, 0f);

                            if (!reportingLoadedImage) bmp = getMiddlePortionOfBitmap(bmp);

                            break;
                        case Surface.ROTATION_180:
                            bmp = getRotatedBitmap(bmp, 270f);

                            bmp = getMiddlePortionOfBitmap(bmp);
                            break;
                        case Surface.ROTATION_270:
                            bmp = getRotatedBitmap(bmp, 180f);
                            bmp = getMiddlePortionOfBitmap(bmp);
                            break;
                        default:
                            bmp = getRotatedBitmap(bmp, 90f);
                            bmp = getMiddlePortionOfBitmap(bmp);
                            break;
                    }

                    synchronized (imageLockObj) {
                        lastImageArray.set(0, processImageConfig(bmp, param_imageFormat, param_jpegQuality, param_imageSize));
                    }

                } else {
                    Bitmap.Config conf = Bitmap.Config.ARGB_8888;
                    bmp = Bitmap.createBitmap(1, 1, conf);

                    synchronized (imageLockObj) {
                        lastImageArray.set(0, processImageConfig(bmp, param_imageFormat, param_jpegQuality, 0));
                    }
                }
            }
        });

        t.start();

        int count = 0;
        int maxtimeout = 5000;

        // Polls every 10 ms, so 500 polls reach maxtimeout. An interrupt is printed, is not
        // counted, and the loop keeps waiting.
        while(lastImageArray.get(0) == null){
            try {
                Thread.sleep(10);
                count = count + 10;
                // At the limit the caller stores a 1x1 placeholder and returns it.
                if(count == maxtimeout){
                    Bitmap.Config conf = Bitmap.Config.ARGB_8888;
                    lastImageArray.set(0, processImageConfig(Bitmap.createBitmap(1, 1, conf), param_imageFormat, param_jpegQuality, 0));
                    break;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return lastImageArray.get(0);
	}

	/**
	 * Scales each side by 2 to the power of -imageSize, truncating the result. Example: 1280x720
	 * with imageSize 2 gives 320x180, and imageSize 0 keeps the size.
	 */
	private Bitmap downscaleImage(Bitmap source, int imageSize){
		double downscaleFactor = (Math.pow(2, -imageSize));
		int downscaledWidth = (int) (source.getWidth() * downscaleFactor);
		int downscaledHeight = (int) (source.getHeight() * downscaleFactor);

		return Bitmap.createScaledBitmap(source, downscaledWidth, downscaledHeight, false);
	}

	/**
	 * Same encoding as processLiveImageConfig, but the bytes are returned instead of written; an
	 * unknown format returns null. The bitmap is recycled after encoding.
	 */
	private byte[] processImageConfig(Bitmap bitmap, int imageFormat, int jpegQuality, int imageSize){
		byte[] returnValue = null;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		if (imageSize > 0) {
			bitmap = downscaleImage(bitmap, imageSize);
		}

		// 0: bitmap, 1: JPEG, 2: PNG
		switch (imageFormat) {

			case 0: {
				returnValue = BitmapGenerator.generateBitmap(bitmap, true);
				bitmap.recycle();
				break;
			}
			case 1: {

				bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, stream);
				bitmap.recycle();
				returnValue = stream.toByteArray();
				break;
			}
			case 2: {

				bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
				bitmap.recycle();
				returnValue = stream.toByteArray();
				break;
			}
		}

        return returnValue;
	}

	/**
	 * Takes the codes decoded from one camera frame. It trims them to the number of codes still
	 * wanted, sorts them, and when more than one code is wanted applies the per-group limits and
	 * the re-read window. Kept codes are shown on the overlay, beeped, vibrated and added to
	 * scanResults with their ids. Once param_numberOfCodes is reached, every enabled output is
	 * sent and the per-trigger state is reset; until then, or when nothing is kept, the view
	 * returns to preview and decoding continues.
	 */
	public void foundBarcode(ArrayList<BarcodeScanner.MWResult> results){
		if(scanResults == null) {
			scanResults = new ArrayList<ScanResult>();
		}
		if(graphicalResults == null) {
			graphicalResults = new ArrayList<GraphicalResult>();
		}

		// Drops codes from the end of the list until the trigger quota fits. Example: with 3
		// wanted, 2 already kept and 2 new, only 1 code from this frame is kept.
		while((bardodesFoundTMP + results.size()) > param_numberOfCodes){
			results.remove(results.size() - 1);
		}

		// Sorted with ResultOrderComparator before the limits and ids are applied.
		if (results.size() > 1) {
			Collections.sort(results, new ResultOrderComparator());
		}

		symbologyGroupsTMP = new ArrayList<CommonData.SymbologyGroup>();

		if(param_numberOfCodes > 1) {
			// Walks backwards so that removing an entry does not shift the entries not yet
			// checked. Type 1 counts as Data Matrix and 19 as DotCode; 13, 28, 29 and 14 form the
			// QR, MaxiCode and Aztec group; every other type counts as 1D, stacked or postal.
			for (int i = results.size() - 1; i >= 0; i--) {
				// check for maxDM (type 1: Data Matrix)
				if (results.get(i).type == 1) {
					if (DM_TMP_Counter >= param_max_DM) {
						results.remove((results.get(i)));
					} else {
						boolean removeFlag = false;
						if (param_allowReRead > 0) {
							// Looks for the newest kept code of the same group with the same text,
							// and only that match counts. The code is a re-read when that match is
							// among the last param_allowReRead kept codes of any group. Example:
							// with 5 kept codes and param_allowReRead 2, a match at index 3 is
							// dropped (5 - 3 = 2) and a match at index 2 is kept.
							for (int j = scanResults.size() - 1; j >= 0; j--) {
								if (scanResults.get(j).getSymbologyGroup() == CommonData.SymbologyGroup.DATA_MATRIX) {
									if (scanResults.get(j).getResult().text.equals(results.get(i).text)) {
										if (scanResults.size() - j <= param_allowReRead) removeFlag = true;
										break;
									}
								}
							}
						}

						if (removeFlag) {
							results.remove((results.get(i)));
						} else {
							// The group counter and the group list only grow for codes that
							// survive the checks.
							DM_TMP_Counter++;
							symbologyGroupsTMP.add(CommonData.SymbologyGroup.DATA_MATRIX);
						}
					}
				}

				// check for maxDotCode (type 19: DotCode)
				else if (results.get(i).type == 19) {
					if (DotCode_TMP_Counter >= param_max_DotCode) {
						results.remove((results.get(i)));
					} else {
						boolean removeFlag = false;
						if (param_allowReRead > 0) {
							for (int j = scanResults.size() - 1; j >= 0; j--) {
								if (scanResults.get(j).getSymbologyGroup() == CommonData.SymbologyGroup.DOT_CODE) {
									if (scanResults.get(j).getResult().text.equals(results.get(i).text)) {
										if (scanResults.size() - j <= param_allowReRead) removeFlag = true;
										break;
									}
								}
							}
						}

						if (removeFlag) {
							results.remove((results.get(i)));
						} else {
							DotCode_TMP_Counter++;
							symbologyGroupsTMP.add(CommonData.SymbologyGroup.DOT_CODE);
						}
					}
				}

				// check for Stacked Postal Counter (everything except QR, precompressed QR, MaxiCode and Aztec)
				else if (results.get(i).type != 13 &&
						 results.get(i).type != 28 &&
						 results.get(i).type != 29 &&
						 results.get(i).type != 14) {
					if (OneD_Stacked_Postal_Counter >= param_max_1D_Stacked_Postal) {
						results.remove((results.get(i)));
					} else {
						boolean removeFlag = false;
						if (param_allowReRead > 0) {
							for (int j = scanResults.size() - 1; j >= 0; j--) {
								if (scanResults.get(j).getSymbologyGroup() == CommonData.SymbologyGroup.ONED_STACKED_POSTAL) {
									if (scanResults.get(j).getResult().text.equals(results.get(i).text)) {
										if (scanResults.size() - j <= param_allowReRead) removeFlag = true;
										break;
									}
								}
							}
						}

						if (removeFlag) {
							results.remove((results.get(i)));
						} else {
							OneD_Stacked_Postal_Counter++;
							symbologyGroupsTMP.add(CommonData.SymbologyGroup.ONED_STACKED_POSTAL);
						}
					}
				}

				// check for QR_Maxi_Aztec_TMP_Counter
				else {
					if (QR_Maxi_Aztec_TMP_Counter >= param_max_QR_Maxi_Aztec) {
						results.remove((results.get(i)));
					} else {
						boolean removeFlag = false;
						if (param_allowReRead > 0) {
							for (int j = scanResults.size() - 1; j >= 0; j--) {
								if (scanResults.get(j).getSymbologyGroup() == CommonData.SymbologyGroup.QR_MAXI_AZTEC_CODE) {
									if (scanResults.get(j).getResult().text.equals(results.get(i).text)) {
										if (scanResults.size() - j <= param_allowReRead) removeFlag = true;
										break;
									}
								}
							}
						}

						if (removeFlag) {
							results.remove((results.get(i)));
						} else {
							QR_Maxi_Aztec_TMP_Counter++;
							symbologyGroupsTMP.add(CommonData.SymbologyGroup.QR_MAXI_AZTEC_CODE);
						}
					}
				}
			}
		}

		// Nothing is left after the checks, so decoding goes on and nothing is counted or
		// reported.
		if(results.size() == 0){
			PartialView.state = PartialView.State.PREVIEW;
		}
		else {
			// Four corners per code, p1 to p4, code after code, for the overlay. The overlay is
			// sized by the first code's image width and height and is drawn only in the OM_MW
			// overlay mode with a known camera resolution.
			PointF[] allLocations = new PointF[(results.size() * 4)];
			for(int i=0; i<results.size(); i++){
				allLocations[i*4] = results.get(i).locationPoints.p1;
				allLocations[i*4+1] = results.get(i).locationPoints.p2;
				allLocations[i*4+2] = results.get(i).locationPoints.p3;
				allLocations[i*4+3] = results.get(i).locationPoints.p4;
			}

			if (results.size() > 0 && CameraManager.get().getCurrentResolution() != null) {
				if(PartialView.param_OverlayMode == PartialView.OM_MW) MWOverlay.showLocations(allLocations, results.get(0).imageWidth, results.get(0).imageHeight);
			}

			// Tone failures are ignored so that they cannot stop result handling. Pitches 0, 1 and
			// 2 pick three different 90 ms tones, and any other pitch plays nothing.
			try {
				if (toneG == null) {
					toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
				}

				for (int i = 0; i < numberOfBeeps; i++) {
					switch (beepPitch) {
						case 0:
							toneG.startTone(ToneGenerator.TONE_CDMA_SOFT_ERROR_LITE, 90);
							break;
						case 1:
							toneG.startTone(ToneGenerator.TONE_DTMF_D, 90);
							break;
						case 2:
							toneG.startTone(ToneGenerator.TONE_CDMA_MED_SS, 90);
							break;
					}

				}
			}catch (Exception e){}
			// trigger type 5 keeps scanning after each read
			if(vibrateOnDecode && param_triggerType != 5) {
				Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
				if (v != null) {
					v.vibrate(200);
				}
			}

            // Counted before the quota check, so this frame's codes can complete the trigger.
            bardodesFoundTMP += results.size();

            if (bardodesFoundTMP == param_numberOfCodes) {

				// Trigger types other than 5 close the scanner after a 1 ms post. Type 5 instead
				// restarts the timeout and the progress bar for the next read.
				if (param_triggerType != 5) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							closeScanner();
						}
					}, 1);
				} else {
					try {
						timeoutHandler.removeCallbacks(timeoutRunnable);
					} catch (Exception e) {
					}

					if (param_timeout > 0) {
						timeoutHandler.postDelayed(timeoutRunnable, param_timeout);
					}

                    if (partialView != null) {
                        partialView.resetProgressBar(param_timeout);
                    }
				}


			}

            // One good read per frame, whatever the number of codes. The id grows by the number of
            // codes, and every code of this frame gets the same new id. Example: id 4 with two
            // codes gives both codes id 6.
            goodReads++;
			resultId += results.size();

			// symbologyGroupsTMP was filled while walking the results backwards, so it is read
			// from its end to pair each code with its group. When only one code is wanted the list
			// is empty, the lookup throws, and the code is stored without a group.
			int symbologyGroupsTMP_arrPos = results.size() - 1;
			for(int i = 0; i < results.size(); i++){
				ScanResult resultTMP = new ScanResult(resultId, results.get(i));
				try{
					resultTMP.setSymbologyGroup(symbologyGroupsTMP.get(symbologyGroupsTMP_arrPos));
				}catch (Exception e){}

				scanResults.add(resultTMP);
				symbologyGroupsTMP_arrPos--;
			}

            // One GraphicalResult per frame, holding the image of the last decoded frame and an
            // SVG of all of this frame's codes, under this frame's id.
            if (param_resultTypeArray[3] || param_resultTypeArray[4]) {
                graphicalResultTMP = new GraphicalResult();
                graphicalResultTMP.setID(resultId);

                graphicalResultTMP.setImageData(param_resultTypeArray[3] ? returnLastImage(results.get(results.size() - 1)) : null);
                graphicalResultTMP.setImageGraphicsData(param_resultTypeArray[4] ? returnSVGResult(results, resultId) : "");
                graphicalResults.add(graphicalResultTMP);
            }

            // Quota reached. The report sends, in this order, the XML result, the statistics, the
            // joined string, and each stored frame's image and SVG.
            if (bardodesFoundTMP == param_numberOfCodes) {

                if (partialView != null) {
                    partialView.removeOrientationListener(scanInFullScreen ? previewContainer : null);
                }

                // Same summary-id rule as in cancelScanner.
                if (scanResults.size() > 1) {
                    resultId++;
                }

                if (param_resultTypeArray[1]) {
                    returnXMLResult(scanResults, resultId);
                }

                if (param_resultTypeArray[2]) {
                    returnXMLStatistics(resultId);
                }

            
				if (param_resultTypeArray[0] || param_resultTypeArray[7]) {
					String concatResult = "";
					for (int i = 0; i < scanResults.size(); i++) {
						concatResult += scanResults.get(i).getResult().text + ((i < scanResults.size() - 1) ? "\r\n" : "");
					}
					returnResult(DmccResponseStatusCode.READ_STRING, concatResult, null, resultId);
				}

				if (param_resultTypeArray[3] || param_resultTypeArray[4]) {
					for (GraphicalResult tmpGrResult : graphicalResults) {
						if (param_resultTypeArray[3]) {
							returnResult(DmccResponseStatusCode.IMAGE, "", tmpGrResult.getImageData(), tmpGrResult.getID());
						}
						if (param_resultTypeArray[4]) {
							try {
								returnResult(DmccResponseStatusCode.IMAGE_GRAPHICS, tmpGrResult.getImageGraphicsData(), tmpGrResult.getImageGraphicsData().getBytes("US-ASCII"), tmpGrResult.getID());
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
					}
				}

                bardodesFoundTMP = 0;

                OneD_Stacked_Postal_Counter = 0;
                DM_TMP_Counter = 0;
                QR_Maxi_Aztec_TMP_Counter = 0;
                DotCode_TMP_Counter = 0;

                // Cleared only after everything is sent, because the reports read these lists.
                scanResults.clear();
                graphicalResults.clear();

                // Continuous mode goes straight back to decoding; for other trigger types the
                // posted closeScanner ends the scan.
                if (param_triggerType == 5) {
                    PartialView.state = PartialView.State.PREVIEW;
                }

                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                disableScannerAttachment = false;
                            }
                        }, 400);
                    }
                });
            } else {
                // Quota not yet reached, so decoding continues and later frames are added to the
                // same trigger.
                PartialView.state = PartialView.State.PREVIEW;
            }
        }
	}

	/**
	 * Reports the decode of one IMAGE.LOAD image in a single step. Earlier partial results are
	 * dropped, no limits, tones or vibration apply, and every enabled output is sent at once.
	 * reportingLoadedImage stays set throughout, so the image and the SVG use the whole image
	 * rather than the camera crop.
	 */
	public void foundImageBarcode(ArrayList<BarcodeScanner.MWResult> results) {
		reportingLoadedImage = true;
		if(scanResults == null) {
			scanResults = new ArrayList<ScanResult>();
		} else scanResults.clear();
		if(graphicalResults == null) {
			graphicalResults = new ArrayList<GraphicalResult>();
		} else graphicalResults.clear();

		if(results != null && results.size() > 0){
            goodReads++;
			resultId += results.size();

			for(int i = 0; i < results.size(); i++){
				scanResults.add(new ScanResult(resultId, results.get(i)));
			}

            if (param_resultTypeArray[3] || param_resultTypeArray[4]) {
                graphicalResultTMP = new GraphicalResult();
                graphicalResultTMP.setID(resultId);

                graphicalResultTMP.setImageData(param_resultTypeArray[3] ? returnLastImage(results.get(results.size() - 1)) : null);
                graphicalResultTMP.setImageGraphicsData(param_resultTypeArray[4] ? returnSVGResult(results, resultId) : "");
                graphicalResults.add(graphicalResultTMP);
            }

            // The image and the SVG keep the last code's id, and the summary bump comes after
            // them. Example: id 5 with two codes gives 7 for the graphics and 8 for the XML and
            // the string.
            if (results.size() > 1) {
				resultId++;
            }
        } else {
            // A null or empty list is a bad read: the statistics count it, the XML says BAD READ
            // and the string is empty.
            badReads++;
            resultId++;

            if (param_resultTypeArray[3] || param_resultTypeArray[4]) {
                graphicalResultTMP = new GraphicalResult();
                graphicalResultTMP.setID(resultId);

                graphicalResultTMP.setImageData(param_resultTypeArray[3] ? returnLastImage(null) : null);
                graphicalResultTMP.setImageGraphicsData(param_resultTypeArray[4] ? returnSVGResult(null, resultId) : "");
                graphicalResults.add(graphicalResultTMP);
            }
        }

        if (param_resultTypeArray[1]) returnXMLResult(scanResults,resultId);
        if (param_resultTypeArray[2]) returnXMLStatistics(resultId);

        if (param_resultTypeArray[0] || param_resultTypeArray[7]) {
			String concatResult = "";
			for (int i = 0; i < scanResults.size(); i++) {
				concatResult += scanResults.get(i).getResult().text + ((i < scanResults.size() - 1) ? "\r\n" : "");
			}
			returnResult(DmccResponseStatusCode.READ_STRING, concatResult, null, resultId);
		}

        if (param_resultTypeArray[3] || param_resultTypeArray[4]) {
            for (GraphicalResult tmpGrResult : graphicalResults) {
                if (param_resultTypeArray[3]) {
                    returnResult(DmccResponseStatusCode.IMAGE, "", tmpGrResult.getImageData(), tmpGrResult.getID());
                }
                if (param_resultTypeArray[4]) {
                    try {
                        returnResult(DmccResponseStatusCode.IMAGE_GRAPHICS, tmpGrResult.getImageGraphicsData(), tmpGrResult.getImageGraphicsData().getBytes("US-ASCII"), tmpGrResult.getID());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

		scanResults.clear();
		graphicalResults.clear();
		reportingLoadedImage = false;
	}

	/**
	 * Maps the decoder's type codes to the names used in the XML and the SVG. Several codes share
	 * a name (7 to 10 are all UPC/EAN), and any code not listed gives "Unknown".
	 */
	private String symbologyTypeToStringName(int mwSymbologyType){
		String outStr = "Unknown";
		switch (mwSymbologyType) {
			case 0:
				outStr = "None";
				break;
			case 37:
				outStr = "Telepen";
				break;
			case 23:
				outStr = "MSI";
				break;
			case 31:
				outStr = "PLANET";
				break;
			case 15:
				outStr = "Interleaved 2 of 5";
				break;
			case 34:
				outStr = "Micro PDF417";
				break;
			case 32:
				outStr = "USPS OneCode";
				break;
			case 33:
				outStr = "British Post";
				break;
			case 30:
				outStr = "POSTNET";
				break;
			case 18:
				outStr = "Codabar";
				break;
			case 7:
			case 8:
			case 9:
			case 10:
				outStr = "UPC/EAN";
				break;
			case 11:
			case 20:
				outStr = "Code 128";
				break;
			case 17:
				outStr = "Code 93";
				break;
			case 16:
			case 21:
			case 24:
			case 25:
			case 26:
			case 27:
				outStr = "Code 25";
				break;
			case 22:
				outStr = "Code 11";
				break;
			case 2: //39
				outStr = "Code 39";
				break;
			case 12: //pdf
				outStr = "PDF417";
				break;
			case 3:
			case 4:
			case 5:
			case 6:
				outStr = "Databar";
				break;
			case 13: //qr
			case 28: //precompressed qr
				outStr = "QR";
				break;
			case 14: //aztec
				outStr = "AztecCode";
				break;
            case 1: //data-matrix
                outStr = "Data Matrix";
                break;
            case 19: //dotCode
                outStr = "DotCode";
                break;
            case 29: //Maxi-Code
                outStr = "MaxiCode";
                break;
        }
		return outStr;
	}

	/**
	 * Builds and sends the XML result. With more than one code, each code gets its own nested
	 * result element and the outer image_id is -1; a single code adds its GS1 flag and symbology
	 * to the outer general block instead. The outer full_string holds all codes' bytes joined with
	 * CRLF and encoded in Base64, and the statistics block is appended before the closing tag.
	 */
	private void returnXMLResult(ArrayList<ScanResult> returnScanResults, int returnResultID){
		String xmlString = "";

		// XMLaddKeyAndValue wraps the key in angle brackets, so this line produces the XML
		// declaration followed by CRLF.
		xmlString = XMLaddKeyAndValue(xmlString, "?xml version=\"1.0\"?", "\r\n");
		xmlString = XMLaddKeyAndValue(xmlString, "result id=\"" + returnResultID + "\" image_id=\"" + (returnScanResults != null && returnScanResults.size() > 1 ? -1 : returnResultID) + "\" version=\"1\"", "\r\n");

        if (returnScanResults != null && returnScanResults.size() > 1) {
            for (int i = 0; i < returnScanResults.size(); i++) {
                // Inner ids count down from one below the summary id: summary 4 with three codes
                // gives 3, 2 and 1.
                xmlString = XMLaddKeyAndValue(xmlString, "result id=\"" + (returnResultID - i - 1) + "\" image_id=\"" + returnScanResults.get(i).getID() + "\"", "\r\n");
                xmlString = XMLaddKeyAndValue(xmlString, "general", "\r\n");
                xmlString = XMLaddKeyAndValue(xmlString, "status", "GOOD READ");
                xmlString = XMLcloseKey(xmlString, "status");

                xmlString = XMLaddKeyAndValue(xmlString, "full_string encoding=\"base64\"", Base64.encodeToString(returnScanResults.get(i).getResult().bytes, Base64.DEFAULT));
                xmlString = XMLcloseKey(xmlString, "full_string");

                xmlString = XMLaddKeyAndValue(xmlString, "isGS1", returnScanResults.get(i).getResult().isGS1 ? "1" : "0");
                xmlString = XMLcloseKey(xmlString, "isGS1");

                xmlString = XMLaddKeyAndValue(xmlString, "symbology", symbologyTypeToStringName(returnScanResults.get(i).getResult().type));
                xmlString = XMLcloseKey(xmlString, "symbology");

                xmlString = XMLaddKeyAndValue(xmlString, "decode_time", "0");
                xmlString = XMLcloseKey(xmlString, "decode_time");

                xmlString = XMLcloseKey(xmlString, "general");

                xmlString = XMLcloseKey(xmlString, "result");
            }
        }

		xmlString = XMLaddKeyAndValue(xmlString, "general", "\r\n");
		// GOOD READ needs at least one code; null or empty gives BAD READ and an empty
		// full_string.
		xmlString = XMLaddKeyAndValue(xmlString, "status", returnScanResults != null && returnScanResults.size() > 0 ? "GOOD READ" : "BAD READ");
		xmlString = XMLcloseKey(xmlString, "status");


        if (returnScanResults != null && returnScanResults.size() > 0) {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			try {

			for (int i = 0; i < returnScanResults.size(); i++) {
				outputStream.write(returnScanResults.get(i).getResult().bytes);
				if (i < returnScanResults.size() - 1) {
					outputStream.write("\r\n".getBytes("UTF-8"));
					}
				}
				xmlString = XMLaddKeyAndValue(xmlString, "full_string encoding=\"base64\"", outputStream.size() > 0 ? Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT) : "");


			} catch (IOException e) {
				xmlString = XMLaddKeyAndValue(xmlString, "full_string encoding=\"base64\"", "");

				e.printStackTrace();
			} finally {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}else{
			xmlString = XMLaddKeyAndValue(xmlString, "full_string encoding=\"base64\"", "");
		}
		xmlString = XMLcloseKey(xmlString, "full_string");
        
        if (returnScanResults != null && returnScanResults.size() == 1) {
			xmlString = XMLaddKeyAndValue(xmlString, "isGS1", returnScanResults.get(0).getResult().isGS1 ? "1" : "0");
            xmlString = XMLcloseKey(xmlString, "isGS1");
			xmlString = XMLaddKeyAndValue(xmlString, "symbology", symbologyTypeToStringName(returnScanResults.get(0).getResult().type));
            xmlString = XMLcloseKey(xmlString, "symbology");
        }
		
		xmlString = XMLaddKeyAndValue(xmlString, "decode_time", "0");
		xmlString = XMLcloseKey(xmlString, "decode_time");

		xmlString = XMLcloseKey(xmlString, "general");

		xmlString = addXMLStatisticsToXMLResult(xmlString);

		xmlString = XMLcloseKey(xmlString, "result");

        try {
            // Sent with its ASCII bytes as data, so returnResult frames it with a byte count.
            returnResult(DmccResponseStatusCode.XML_RESULT, xmlString, xmlString.getBytes("US-ASCII"), returnResultID);
        }catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Builds the SVG overlay for a result image: the ROI, the optional target window, and an
     * outline plus label for each code. Coordinates are those of the cropped field of view
     * (of the whole image for IMAGE.LOAD).
     * cameraFOV must be set when camera results are given.
     */
    private String returnSVGResult(ArrayList<BarcodeScanner.MWResult> results, int returnResultID) {
        // Four corners per code in crop coordinates; the array is empty when there are no results.
        PointF[] allPoints = new PointF[(results != null ? results.size() * 4 : 0)];
        // Without results, the canvas is the container's measured size. In full screen outside a
        // scan there is no container, and the window it would fill stands for it.
        View frameView = previewContainer != null ? previewContainer : ((Activity) mContext).getWindow().getDecorView();
        int cameraFrameHeight = frameView.getMeasuredHeight();
        int cameraFrameWidth = frameView.getMeasuredWidth();

        // Colours are written as #RRGGBB with the alpha byte masked off, so 0xFF00FF00 gives
        // "#00FF00".
        String xmlDrawColor = String.format("#%06X", (0xFFFFFF & MWOverlay.locationLineColor));
        String xmlTargetDrawColor = String.format("#%06X", (0xFFFFFF & MWOverlay.targetRectLineColor));

        float svgRoiWidth;
        float svgRoiHeight;
        float svgRoiStartX;
        float svgRoiStartY;

        if (results != null && results.size() > 0) {
            // An IMAGE.LOAD image is sent whole, so its own size stands for the field of view.
            int[] cameraFOV = reportingLoadedImage ? new int[] {0, results.get(0).imageWidth, 0, results.get(0).imageHeight} : CameraConnector.cameraFOV;
            // With results, the canvas matches the crop made by getMiddlePortionOfBitmap (none for
            // IMAGE.LOAD).
            cameraFrameWidth = cameraFOV[1] - cameraFOV[0];
            cameraFrameHeight = cameraFOV[3] - cameraFOV[2];

            // Maps the decoder's corners into the turned and cropped image. For ROTATION_90 and
            // ROTATION_270 only the crop origin is subtracted.
            switch (PartialView.theLastFrameOrientation) {

                case Surface.ROTATION_90:
                    for (int i = 0; i < results.size(); i++) {
                        allPoints[i * 4] = results.get(i).locationPoints != null ? new PointF(results.get(i).locationPoints.p1.x - cameraFOV[0], (results.get(i).locationPoints.p1.y - cameraFOV[2])) : null;
                        allPoints[i * 4 + 1] = results.get(i).locationPoints != null ? new PointF(results.get(i).locationPoints.p2.x - cameraFOV[0], (results.get(i).locationPoints.p2.y - cameraFOV[2])) : null;
                        allPoints[i * 4 + 2] = results.get(i).locationPoints != null ? new PointF(results.get(i).locationPoints.p3.x - cameraFOV[0], (results.get(i).locationPoints.p3.y - cameraFOV[2])) : null;
                        allPoints[i * 4 + 3] = results.get(i).locationPoints != null ? new PointF(results.get(i).locationPoints.p4.x - cameraFOV[0], (results.get(i).locationPoints.p4.y - cameraFOV[2])) : null;
                    }
                    break;
                case Surface.ROTATION_180:
                    for (int i = 0; i < results.size(); i++) {
                        // Upside down the image is turned a quarter the other way: x becomes y,
                        // y becomes imageWidth - x, and corners start from p2.
                        allPoints[i * 4] = results.get(i).locationPoints != null ? new PointF(results.get(i).locationPoints.p2.y - cameraFOV[0], (results.get(i).imageWidth - results.get(i).locationPoints.p2.x - cameraFOV[2])) : null;
                        allPoints[i * 4 + 1] = results.get(i).locationPoints != null ? new PointF(results.get(i).locationPoints.p3.y - cameraFOV[0], (results.get(i).imageWidth - results.get(i).locationPoints.p3.x - cameraFOV[2])) : null;
                        allPoints[i * 4 + 2] = results.get(i).locationPoints != null ? new PointF(results.get(i).locationPoints.p4.y - cameraFOV[0], (results.get(i).imageWidth - results.get(i).locationPoints.p4.x - cameraFOV[2])) : null;
                        allPoints[i * 4 + 3] = results.get(i).locationPoints != null ? new PointF(results.get(i).locationPoints.p1.y - cameraFOV[0], (results.get(i).imageWidth - results.get(i).locationPoints.p1.x - cameraFOV[2])) : null;
                    }
                    break;
                case Surface.ROTATION_270:
                    for (int i = 0; i < results.size(); i++) {
                        allPoints[i * 4] = results.get(i).locationPoints != null ? new PointF(results.get(i).locationPoints.p1.x - cameraFOV[0], (results.get(i).locationPoints.p1.y - cameraFOV[2])) : null;
                        allPoints[i * 4 + 1] = results.get(i).locationPoints != null ? new PointF(results.get(i).locationPoints.p2.x - cameraFOV[0], (results.get(i).locationPoints.p2.y - cameraFOV[2])) : null;
                        allPoints[i * 4 + 2] = results.get(i).locationPoints != null ? new PointF(results.get(i).locationPoints.p3.x - cameraFOV[0], (results.get(i).locationPoints.p3.y - cameraFOV[2])) : null;
                        allPoints[i * 4 + 3] = results.get(i).locationPoints != null ? new PointF(results.get(i).locationPoints.p4.x - cameraFOV[0], (results.get(i).locationPoints.p4.y - cameraFOV[2])) : null;
                    }
                    break;
                // In natural rotation the frame is turned a quarter, so a point becomes
                // (imageHeight - y, x) and the corners start from p4. Example: imageHeight 720 and
                // p4 (100, 50) with crop origin 0 gives (670, 100).
                default:
                    for (int i = 0; i < results.size(); i++) {
                        allPoints[i * 4] = results.get(i).locationPoints != null ? new PointF(results.get(i).imageHeight - results.get(i).locationPoints.p4.y - cameraFOV[0], (results.get(i).locationPoints.p4.x - cameraFOV[2])) : null;
                        allPoints[i * 4 + 1] = results.get(i).locationPoints != null ? new PointF(results.get(i).imageHeight - results.get(i).locationPoints.p1.y - cameraFOV[0], (results.get(i).locationPoints.p1.x - cameraFOV[2])) : null;
                        allPoints[i * 4 + 2] = results.get(i).locationPoints != null ? new PointF(results.get(i).imageHeight - results.get(i).locationPoints.p2.y - cameraFOV[0], (results.get(i).locationPoints.p2.x - cameraFOV[2])) : null;
                        allPoints[i * 4 + 3] = results.get(i).locationPoints != null ? new PointF(results.get(i).imageHeight - results.get(i).locationPoints.p3.y - cameraFOV[0], (results.get(i).locationPoints.p3.x - cameraFOV[2])) : null;
                    }
                    break;
            }
        }

        String xmlString = "";

        xmlString += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";

        
        // The viewBox equals the pixel size, so one SVG unit is one image pixel.
        xmlString += "<svg id=\"" + returnResultID + "\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" width=\"" + cameraFrameWidth  + "px" + "\" height=\"" + cameraFrameHeight + "px" + "\" viewBox=\"0 0 " + cameraFrameWidth + " " + cameraFrameHeight + "\" fill=\"none\">\r\n";
		
		// ROI percentages are scaled to the canvas. Example: ROI 10, 20, 80, 60 on a 720x1280
		// canvas starts at (72, 256) and is 576 wide and 768 high.
		svgRoiWidth = ((float) param_RECT_ROI_p.right / (float) 100) * cameraFrameWidth;
		svgRoiHeight = ((float) param_RECT_ROI_p.bottom / (float) 100) * cameraFrameHeight;
		svgRoiStartX = ((float) param_RECT_ROI_p.left / (float) 100) * cameraFrameWidth;
		svgRoiStartY = ((float) param_RECT_ROI_p.top / (float) 100) * cameraFrameHeight;

		xmlString += "<g xml:space=\"preserve\" stroke=\"#0000FF\" id=\"" + returnResultID + "\">\n";
        xmlString += "<polygon class=\"ROI\" fill=\"none\" points=\"" + svgRoiStartX + "," + svgRoiStartY + " " + (svgRoiStartX + svgRoiWidth) + "," + svgRoiStartY + " " + (svgRoiStartX + svgRoiWidth) + "," + (svgRoiStartY + svgRoiHeight) + " " + svgRoiStartX + "," + (svgRoiStartY + svgRoiHeight) + "\" />\r\n";
		xmlString += "</g>\r\n";

        if (param_targetDecodingEnabled && param_displayTargetEnabled) {

            // The window is given by its centre, so half its size is subtracted, and any part
            // beyond 0 or 100 percent is cut off. Example: centre 3 with width 10 starts at -2, so
            // it is drawn from 0 with width 8; centre 98 with height 10 starts at 93 and is cut to
            // height 7.
            float t_startX = param_targetDecodingLeftPosition - (param_targetDecodingWidth / 2);
            float t_startY = param_targetDecodingTopPosition - (param_targetDecodingHeight / 2);
            float t_width = param_targetDecodingWidth;
            float t_height = param_targetDecodingHeight;

            //ignore space out of ROI
            // Left part is negative
            if (t_startX >= 0) {
                if (param_targetDecodingWidth + t_startX > 100) {
                    t_width = 100 - t_startX;
                }
            } else {
                t_width += t_startX;
            }

            //Top part is negative
            if (t_startY >= 0) {
                if (param_targetDecodingHeight + t_startY > 100) {
                    t_height = 100 - t_startY;
                }
            } else {
                t_height += t_startY;
            }

            t_startX = t_startX >= 0 ? t_startX : 0;
            t_startX = t_startX / 100 * cameraFrameWidth;
            t_startY = t_startY >= 0 ? t_startY : 0;
            t_startY = t_startY / 100 * cameraFrameHeight;
            t_width = t_width / 100 * cameraFrameWidth;
            t_height = t_height / 100 * cameraFrameHeight;

            xmlString += "<g xml:space=\"preserve\" stroke=\"" + xmlTargetDrawColor + "\" id=\"" + returnResultID + "\">\n";

            // Drawn as two brackets. Each side has a full vertical line plus horizontal strokes a
            // third of the width long at top and bottom, which leaves the middle third of those
            // edges open.
            float shortSpace = t_width / 3;

            xmlString += "<line x1=\"" + (t_startX) + "\" y1=\"" + (t_startY) + "\" x2=\"" + (t_startX + shortSpace) + "\" y2=\"" + (t_startY) + "\" stroke-width=\"4\"/>\n";
            xmlString += "<line x1=\"" + (t_startX) + "\" y1=\"" + (t_startY) + "\" x2=\"" + (t_startX) + "\" y2=\"" + (t_startY + t_height) + "\" stroke-width=\"4\"/>\n";
            xmlString += "<line x1=\"" + (t_startX + shortSpace) + "\" y1=\"" + (t_startY + t_height) + "\" x2=\"" + (t_startX) + "\" y2=\"" + (t_startY + t_height) + "\" stroke-width=\"4\"/>\n";

            xmlString += "<line x1=\"" + (t_startX + t_width) + "\" y1=\"" + (t_startY) + "\" x2=\"" + (t_startX + shortSpace * 2) + "\" y2=\"" + (t_startY) + "\" stroke-width=\"4\"/>\n";
            xmlString += "<line x1=\"" + (t_startX + t_width) + "\" y1=\"" + (t_startY) + "\" x2=\"" + (t_startX + t_width) + "\" y2=\"" + (t_startY + t_height) + "\" stroke-width=\"4\"/>\n";
            xmlString += "<line x1=\"" + (t_startX + t_width) + "\" y1=\"" + (t_startY + t_height) + "\" x2=\"" + (t_startX + shortSpace * 2) + "\" y2=\"" + (t_startY + t_height) + "\" stroke-width=\"4\"/>\r\n";

            xmlString += "</g>\r\n";

        }

        if (results != null && results.size() > 0) {
            for (int i = 0; i < results.size(); i++) {
                int minX = (int) allPoints[i * 4].x;
                int maxY = (int) allPoints[i * 4].y;
                int minY = (int) allPoints[i * 4].y;

                if ((int) allPoints[i * 4 + 1].x < minX) {
                    minX = (int) allPoints[i * 4 + 1].x;
                }
                if ((int) allPoints[i * 4 + 2].x < minX) {
                    minX = (int) allPoints[i * 4 + 2].x;
                }
                if ((int) allPoints[i * 4 + 3].x < minX) {
                    minX = (int) allPoints[i * 4 + 3].x;
                }

                if ((int) allPoints[i * 4 + 1].y > maxY) {
                    maxY = (int) allPoints[i * 4 + 1].y;
                }
                if ((int) allPoints[i * 4 + 2].y > maxY) {
                    maxY = (int) allPoints[i * 4 + 2].y;
                }
                if ((int) allPoints[i * 4 + 3].y > maxY) {
                    maxY = (int) allPoints[i * 4 + 3].y;
                }

                Point txtLocation = new Point(minX, maxY + 60);

                // A label that would run past the canvas bottom moves above the code instead. It
                // goes 30 above the top corner when that corner is more than 60 down, 30 below it
                // when it is 30 or less from the top, and level with it otherwise. Example: on a
                // 720-high canvas, a lowest corner at 680 and a top corner at 400 put the lines at
                // 340 and 370.
                if (txtLocation.y + 30 > cameraFrameHeight) {

                    if ((int) allPoints[i * 4 + 1].y < minY) {
                        minY = (int) allPoints[i * 4 + 1].y;
                    }
                    if ((int) allPoints[i * 4 + 2].y < minY) {
                        minY = (int) allPoints[i * 4 + 2].y;
                    }
                    if ((int) allPoints[i * 4 + 3].y < minY) {
                        minY = (int) allPoints[i * 4 + 3].y;
                    }

                    int cor = 0;
                    if (minY > 60) {
                        cor = 30;
                    } else if (minY <= 30) {
                        cor = -30;
                    }

                    // The x used here is the smaller of the first and fourth corners, not the
                    // overall minimum.
                    txtLocation = 	new Point((int) allPoints[i * 4 + 3].x < (int) allPoints[i * 4].x ? (int) allPoints[i * 4 + 3].x : (int) allPoints[i * 4].x
												, minY - cor);
                }

                int fontSize = 24;

                // Line breaks become spaces. The font size drops from 24 to 22 above 10 characters
                // and to 20 above 20; above 30 characters the text is cut to 29 characters plus
                // "..." at size 18.
                String shortenedString = results.get(i).text.replaceAll("\n", " ").replaceAll("\r", " ");

                if (shortenedString.length() > 10) {
                    fontSize = 22;
                }

                if (shortenedString.length() > 20) {
                    fontSize = 20;
                }

                if (shortenedString.length() > 30) {
                    shortenedString = shortenedString.substring(0, 29) + "...";
                    fontSize = 18;
                }

                String ppm = "";
                // Pixels per module are shown when the decoder reported module data: 2D codes use
                // the mean of the X and Y module sizes, and other codes use the X size. The number
                // is formatted in the device locale.
                if (results.get(i).modulesCountX > 0.01 && results.get(i).moduleSizeX > 0.01) {
                    // 2D types: QR, precompressed QR, Aztec, Data Matrix, DotCode, MaxiCode
                    boolean is2D = false;
                    if ((results.get(i).type == 13) ||
                            (results.get(i).type == 28) ||
                            (results.get(i).type == 14) ||
                            (results.get(i).type == 1) ||
                            (results.get(i).type == 19) ||
                            (results.get(i).type == 29)) {
                        is2D = true;
                    }
                    ppm = String.format(Locale.getDefault(), ", %.2f PPM", is2D ? ((results.get(i).moduleSizeX + results.get(i).moduleSizeY) / 2) : results.get(i).moduleSizeX);
                }

                // With several codes, code i gets the group id returnResultID - i.
                if (results.size() > 1) {
                    xmlString = XMLaddKeyAndValue(xmlString, "g xml:space=\"preserve\" stroke=\"" + xmlDrawColor + "\" id=\"" + (returnResultID - i) + "\"", "\r\n");
                } else {
                    xmlString = XMLaddKeyAndValue(xmlString, "g xml:space=\"preserve\" stroke=\"" + xmlDrawColor + "\" id=\"" + returnResultID + "\"", "\r\n");
                }

                xmlString += String.format(Locale.getDefault(),
                        "<polygon class=\"result\" fill=\"none\" points=\"%d,%d %d,%d %d,%d %d,%d\" stroke-width=\"4\" />\r\n",
                        (int) allPoints[i * 4].x, (int) allPoints[i * 4].y,
                        (int) allPoints[i * 4 + 1].x, (int) allPoints[i * 4 + 1].y,
                        (int) allPoints[i * 4 + 2].x, (int) allPoints[i * 4 + 2].y,
                        (int) allPoints[i * 4 + 3].x, (int) allPoints[i * 4 + 3].y);

                // Decoded text is escaped; the symbology line holds only fixed names and digits.
                xmlString += "<text x=\"" + txtLocation.x + "\" y=\"" + (txtLocation.y - 30) + "\" font-family=\"monospace\" font-size=\"" + fontSize + "\">" + xmlEscapedString(shortenedString) + "</text>\r\n";
                xmlString += "<text x=\"" + txtLocation.x + "\" y=\"" + txtLocation.y + "\" font-family=\"monospace\" font-size=\"" + fontSize + "\">" + symbologyTypeToStringName(results.get(i).type) + ppm + "</text>\r\n";

                xmlString = XMLcloseKey(xmlString, "g");
            }
        }

        xmlString = XMLcloseKey(xmlString, "svg");

        return xmlString;
    }

    /**
     * Escapes the five XML special characters. The ampersand goes first so that the entities added
     * later are not escaped again: "a<b&c" becomes "a&lt;b&amp;c".
     */
    private String xmlEscapedString(String string) {
        return string.replaceAll("&", "&amp;")
                .replaceAll("\"", "&quot;")
                .replaceAll("'", "&#39;")
                .replaceAll(">", "&gt;")
                .replaceAll("<", "&lt;");
    }

	/**
	 * Sends the statistics on their own, wrapped in a status element, as XML_STATISTICS data under
	 * the given id.
	 */
	private void returnXMLStatistics(int returnResultID){
        String xmlString = "";

        xmlString = XMLaddKeyAndValue(xmlString, "?xml version=\"1.0\"?", "\r\n");
		xmlString = XMLaddKeyAndValue(xmlString, "status version = \"2\"", "\r\n");

		xmlString = addXMLStatisticsToXMLResult(xmlString);

		xmlString = XMLcloseKey(xmlString, "status");

        try{
            returnResult(DmccResponseStatusCode.XML_STATISTICS, xmlString, xmlString.getBytes("US-ASCII"), returnResultID);
		} catch (Exception e) {e.printStackTrace();}
    }

	/**
	 * Appends the read counters. Validations, overruns, buffer overflows and the item count are
	 * written as a fixed 0.
	 */
	private String addXMLStatisticsToXMLResult(String xmlString){
		xmlString = XMLaddKeyAndValue(xmlString, "statistics", "\r\n");

		xmlString = XMLaddKeyAndValue(xmlString, "read_stats", "\r\n");
		xmlString = XMLaddKeyAndValue(xmlString, "good_reads", String.valueOf(goodReads));
		xmlString = XMLcloseKey(xmlString, "good_reads");
		xmlString = XMLaddKeyAndValue(xmlString, "bad_reads", String.valueOf(badReads));
		xmlString = XMLcloseKey(xmlString, "bad_reads");
		xmlString += "<passed_validations>0</passed_validations>\r\n" +
				"<failed_validations>0</failed_validations>\r\n" +
				"<triggers_missed>" + triggersMissed + "</triggers_missed>\r\n" +
				"<trigger_overruns>0</trigger_overruns>\r\n" +
				"<buffer_overflows>0</buffer_overflows>\r\n" +
				"<item_count>0</item_count>\r\n";
		xmlString = XMLcloseKey(xmlString, "read_stats");

		xmlString = XMLcloseKey(xmlString, "statistics");

		return xmlString;
	}

	// technical methods
	//###########################################
	private String XMLaddKeyAndValue(String XMLString, String key, String value){
		// Appends an opening tag and its value without closing it. The key may carry attributes
		// because XMLcloseKey is given the bare element name. Example: the key a x="1" with the
		// value v adds <a x="1">v.
		return XMLString+"<"+key+">"+value;
	}

	/**
	 * Appends the closing tag followed by an LF line break.
	 */
	private String XMLcloseKey(String XMLString, String key){
		return XMLString+"</"+key+">\n";
	}

	/**
	 * Builds a command reply: "||0", then ":" and the id when cid is 0 or more, the status value
	 * in brackets, the message and CRLF. Example: id 5 with the message "ON" gives
	 * "||0:5[status]ON\r\n", and a command without an id gives "||0[status]\r\n" plus its message.
	 * The bytes use the platform default charset.
	 */
	private byte[] completeCommand(int cid, DmccResponseStatusCode status, String message){
		String s = message+"\r\n";
		String comid = "";
		if(cid >= 0){
			comid = ":"+cid;
		}
		String payloadString = "||0"+comid+"["+status.getValue()+"]"+s;
		return payloadString.getBytes();
	}

	/**
	 * Writes a data reply in two parts: first the header "||0:id[status]length\r\n" in ASCII, then
	 * the raw bytes. The id is written even when it is -1, and the reader is woken before each
	 * part.
	 */
	private void completeCommandWithData(int cid, DmccResponseStatusCode status, byte[] data){
		String newLine = "\r\n";
		String payloadString = "||0:"+cid+"["+status.getValue()+"]"+data.length+newLine;

		if (payloadString != null) {
			byte[] wrdata = payloadString.getBytes(Charset.forName("US-ASCII"));

			// wake read
			synchronized (readLock) {
				readLock.notify();
			}

			synchronized (readBuffer){
				// write start-string-Info
				try {
					readBuffer.write(wrdata);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// wake read
		synchronized (readLock) {
			readLock.notify();
		}

		synchronized (readBuffer){
			try {
				// write response data
				readBuffer.write(data);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * Writes one result output to readBuffer, with framing chosen by param_dmcc_response and
     * param_dmcc_header. With data, the header gives the byte count and the raw data follows.
     * Without data, the message plus CRLF forms the payload, and only when string output (index 0
     * or 7) is on.
     */
    private void returnResult(DmccResponseStatusCode type, String message, byte[] data, int returnResultID){

		Log.i(TAG, "RESULT TYPE: " + type + " ID: " + returnResultID);

        String payloadString;
        String thePayload;

        String newLine = "\r\n";
        thePayload = message + newLine;

        if (data != null) {

            int typeValue = type.getValue();
            int dataLength = data.length;

            String resultIdString;
            if(param_dmcc_header > 0) {
                resultIdString = "::" + String.valueOf(returnResultID);
            }
            else{
                resultIdString = "";
            }

            // Data framing: mode 0 writes the raw bytes only; mode 2 writes
            // "||::id:n[type]len\r\n", where n is the byte length of "len\r\n"; other modes write
            // "||::id[type]len\r\n". Example: mode 2, id 7 and 1234 bytes give
            // "||::7:6[type]1234\r\n". Without the header flag, mode 2 keeps "::" without an id
            // and the other modes drop it entirely.
            switch (param_dmcc_response) {
                case 0:
                    payloadString = null;
                    break;
                case 2:
                    String resultIdString1;
                    if(param_dmcc_header > 0) {
                        resultIdString1 = "::" + String.valueOf(returnResultID);
                    }
                    else{
                        resultIdString1 = "::";
                    }

                    int responseLenght = (String.valueOf(dataLength) + newLine).getBytes().length;
                    payloadString = "||" + resultIdString1 + ":" + responseLenght + "[" + String.valueOf(typeValue) + "]" + String.valueOf(dataLength) + newLine;
                    break;
                default:
                    payloadString = "||" + resultIdString +"[" + String.valueOf(typeValue) + "]" + String.valueOf(dataLength) + newLine;
                    break;
            }

            if (payloadString != null) {
                byte[] wrdata = payloadString.getBytes(Charset.forName("US-ASCII"));

                // wake read
                synchronized (readLock) {
                    readLock.notify();
                }

                // wake read
                synchronized (readLock) {
                    readLock.notify();
                }

                try {
                    // write start- Bytes-info
                    readBuffer.write(wrdata);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // wake read
            synchronized (readLock) {
                readLock.notify();
            }

            // wake read
            synchronized (readLock) {
                readLock.notify();
            }

            try {
                // write data
                readBuffer.write(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {

			// The message is only sent when string output is on; the header is still written when
			// param_dmcc_response is not 0.
			if (param_resultTypeArray[0] || param_resultTypeArray[7]) {
				thePayload = message + newLine;
			} else {
				thePayload = "";
			}

            String resultIdString;
            if(param_dmcc_header > 0) {
                resultIdString = "::" + String.valueOf(returnResultID);
            }
            else{
                resultIdString = "";
            }

            int typeValue = type.getValue();

            // The length counts the payload bytes including the CRLF, so "AB" gives 4. Mode 2 puts
            // this length before the type, mode 0 writes the bare payload, and other modes write
            // "||::id[type]" before it.
            int dataLength = thePayload.getBytes().length;

            switch (param_dmcc_response) {
                case 0: // no header
                    payloadString = thePayload;
                    break;
                case 2:
                    String resultIdString1;
                    if(param_dmcc_header > 0) {
                        resultIdString1 = "::" + String.valueOf(returnResultID);
                    }
                    else{
                        resultIdString1 = "::";
                    }
                    payloadString = "||" + resultIdString1 + ":" + String.valueOf(dataLength) + "[" + String.valueOf(typeValue) + "]" + thePayload;
                    break;
                default:
                    payloadString = "||" + resultIdString + "[" + String.valueOf(typeValue) + "]" + thePayload;
                    break;
            }

            byte[] wrdata = payloadString.getBytes(Charset.forName("US-ASCII"));

            // wake read
            synchronized (readLock) {
                readLock.notify();
            }

            try {
                // write raw data
                readBuffer.write(wrdata);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
	}

	/**
	 * Activity content view that carries the key listener, or null while the hardware trigger is
	 * off.
	 */
	ViewGroup hwTriggerListenerView = null;
	View.OnKeyListener hwTriggerListener;
	boolean hwTriggerListenerAdded = false;

    /**
     * Installs, on the UI thread, a key listener on the activity's content view and makes that
     * view focusable in touch mode. Releasing volume up or volume down starts a scan when none is
     * running and cancels it otherwise. Both volume keys are reported as handled on press and on
     * release, so they are not passed on, while other keys pass through.
     */
    private void enableHWTrigger() {
        // add key listener to..(android.R.id.content) FOR DETECTION VOLUME KEY CLICKS!

		if (!hwTriggerListenerAdded) {
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hwTriggerListener = new View.OnKeyListener() {
						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							boolean keyFound = false;

							if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {

								if (event.getAction() == KeyEvent.ACTION_UP) {
									// toggle "trigger-scanner"
									if (!isScanning) {
										attachScanner(false);
									} else {
										cancelScanner();
									}
								}

								keyFound = true;
							}

							return keyFound;
						}
					};

					try {
						// If findViewById throws, the content view is looked up through the decor
						// view instead.
						hwTriggerListenerView = (ViewGroup) ((Activity) mContext).findViewById(android.R.id.content);
					} catch (Exception e) {
						hwTriggerListenerView = (ViewGroup) ((Activity) mContext).getWindow().getDecorView().findViewById(android.R.id.content);
					}

					if (hwTriggerListenerView != null) {
						hwTriggerListenerView.setOnKeyListener(hwTriggerListener);
						hwTriggerListenerView.setFocusableInTouchMode(true);
						hwTriggerListenerView.requestFocus();

						// Marked as added only when a view was found, so a later connect tries
						// again otherwise.
						hwTriggerListenerAdded = true;
					}
				}
			});
		}
    }

    /**
     * Removes the key listener and the focusability and forgets the view. Unlike enableHWTrigger,
     * it runs on the calling thread.
     */
    private void disableHWTrigger() {
        // remove hw key listener

		if (hwTriggerListenerAdded) {
			hwTriggerListenerView.setOnKeyListener(null);
			hwTriggerListener = null;

			hwTriggerListenerView.setFocusableInTouchMode(false);

			hwTriggerListenerView = null;
			hwTriggerListenerAdded = false;
		}
    }

    /**
     * Message ids and bundle keys for messages to a bound service; registerEventReceiver uses the
     * register id and the package-name key.
     */
    interface ServiceConstants {

        int MESSAGE_ID_CONNECTED = 1001;
        int MESSAGE_ID_DISCONNECTED = 1002;
        int MESSAGE_ID_ISCONNECTED = 1004;
        int MESSAGE_ID_CONNECTION_FAILED = 1005;

        int MESSAGE_ID_REGISTER_EVENT_RECEIVER = 100;
        int MESSAGE_ID_DISCONNECT = 101;
        int MESSAGE_ID_DATA = 102;

        String EXTRA_CLIENT_PACKAGE_NAME = "package_name";
        String EXTRA_DATA = "data";
        String EXTRA_FULL_DISCONNECT = "full_disconnect";
        String EXTRA_ERROR_MESSAGE = "errorMessage";

    }

    /**
     * Passes an IMAGE.LOAD image to PartialView for decoding. Without a PartialView the image is
     * dropped and no reply is written.
     */
    private void scanImage(byte[] data) {
        if (partialView != null) {
            partialView.scanImage(data, data.length);
        }
    }

	// ########################################################
	// ########### CAMERA COMMAND HANDLING ###############
	// ########################################################

	/**
	 * handles command given by SDK user
	 * 
	 */
	private void handleCommand(String command){
		// An empty buffer marks that no reply has been built yet. The check after the handlers
		// turns that into INVALID_COMMAND; a piece that is no command adds nothing to the output.
		byte[] responseBuffer = new byte[0];
        if(command.startsWith("||")){
			// Stays -1 unless a numeric id is parsed, in which case completeCommand leaves the id
			// out.
			int commandId = -1;

			String commandCategory = "";
			String commandExtraHeader = "";
			String commandType = "";

			String commandString = "";
			String commandArguments = "";
			String[] commandValues = null;

			// Command syntax, case-insensitive: "||", optional digits, an optional ":" with an
			// optional id (group 1), an optional ";" with digits (group 2), ">", an optional GET
			// or SET plus whitespace (group 3), the command name (group 4), the arguments (group
			// 5) and a closing CRLF. Example: "||:5>GET CAMERA.ZOOM\r\n" gives id 5, type GET and
			// the name CAMERA.ZOOM with no arguments.
			Pattern mPattern = Pattern.compile("(?i)\\|\\|\\d*(?::(\\d+)?)?(?:;(\\d+))?>(?:((?:GET)|(?:SET))\\s+)?(\\S+)\\s*(.*)\\r\\n");
			Matcher mMatcher = mPattern.matcher(command);

			if (mMatcher.matches()) {

				try {
					commandId = Integer.parseInt(mMatcher.group(1));
				}
				catch (Exception e){
					commandId = -1;
				}

				commandExtraHeader = mMatcher.group(2);
				if(commandExtraHeader != null) commandExtraHeader = commandExtraHeader.toUpperCase();

				commandType = mMatcher.group(3);
				if(commandType != null) commandType = commandType.toUpperCase();

				commandString = mMatcher.group(4);
				if(commandString != null) commandString = commandString.toUpperCase();

				commandArguments = mMatcher.group(5);
				// Arguments in double quotes are kept as one value, quotes included. Other
				// arguments are split on spaces and tabs, so 1 2 gives two values. Blank arguments
				// leave commandValues null, which the GET handlers require.
				if(commandArguments != null && !"".equals(commandArguments.trim())){
					commandArguments = commandArguments.trim();
					if(commandArguments.startsWith("\"") && commandArguments.endsWith("\"")){
						commandValues = new String[1];
						commandValues[0] = commandArguments;
					}
					else{
						commandValues = commandArguments.split("[ \\t]+");
					}
				}

				if("SET".equals(commandType)){
					// The bridge answers "501" for commands it does not handle, and those fall
					// through to the handlers below. The answers 101, 102 and 104 become error
					// statuses, and any other answer is sent as the reply text.
					String response = commandBridge.run(commandType, (commandString != null ? commandString : ""), commandValues);

					if(response != "501"){
						switch (response){
							case "101": // NO COMMAND
								responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_COMMAND, "");
								break;
							case "102": // WRONG PARAMETER
								responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
								break;
							case "104":
								responseBuffer = completeCommand(commandId, DmccResponseStatusCode.PARAMETER_REJECTED, "");
								break;
							default:
								responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, response);
								break;
						}
					}
					else{
						if("CAMERA.ZOOM".equals(commandString)){
							if(commandValues != null && commandValues.length == 1){
								int intValue = Integer.parseInt(commandValues[0]);
								// Zoom levels run from 0 to 2; the view is updated on the UI
								// thread when it exists.
								if(intValue >= 0 && intValue <= 2){
									PartialView.zoomLevel = intValue;
									if(partialView != null){
										((Activity)mContext).runOnUiThread(new Runnable() {
											@Override
											public void run() {
												partialView.updateZoom();
											}
										});
									}
									responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, "");
								}
								else{
									responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
								}
							}
							else{
								responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
							}
						}
						else if("CAMERA.ZOOM-PERCENT".equals(commandString)){
							if(commandValues != null && commandValues.length == 2){

								int firstValue = Integer.parseInt(commandValues[0]);
								int secondValue = Integer.parseInt(commandValues[1]);
								// Both zoom steps have to lie between 100 and 1000 percent.
								if(firstValue >= 100 && firstValue <= 1000 && secondValue >= 100 && secondValue <= 1000){
									PartialView.param_ZoomLevel1 = firstValue;
									PartialView.param_ZoomLevel2 = secondValue;
									PartialView.updateZoomLevels();
									responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, "");
								}
								else{
									responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
								}
							}
							else{
								responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
							}
						}
						else if("LIVEIMG.MODE".equals(commandString)){
							if(commandValues != null && commandValues.length == 1){

								// 0 closes the preview; any other value opens it with decoding
								// stopped. The reply is written before the UI-thread work runs.
								if("0".equals(commandValues[0])){
									((Activity)mContext).runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// A scan this closes no longer blocks the next
											// TRIGGER ON.
											closeScanner();
											disableScannerAttachment = false;
										}
									});
								}else {
									((Activity)mContext).runOnUiThread(new Runnable() {
										@Override
										public void run() {
											attachScanner(true);
											disableScannerAttachment = false;
										}
									});

								}
								responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, "");
							}
							else{
								responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
							}
						}
						else if("DEVICE.TYPE".equals(commandString)){
							// The device type can be read but not set.
							responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_COMMAND, "");
						}
						else if("DECODER.THREADS-USED".equals(commandString)){
							if(commandValues != null && commandValues.length == 1){
								int value = Integer.parseInt(commandValues[0]);
								// Thread counts from 1 up to PartialView.MAX_THREADS are accepted.
								if(value >= 1 && value <= PartialView.MAX_THREADS){
									PartialView.param_maxThreads = value;
									responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, "");
								}
								else{
									responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
								}
							}
							else{
								responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
							}
						}
						else if("VIBRATION.GOOD".equals(commandString)){
							if(commandValues != null && commandValues.length == 1 && ("ON".equalsIgnoreCase(commandValues[0]) || "OFF".equalsIgnoreCase(commandValues[0]))){
								vibrateOnDecode = "ON".equalsIgnoreCase(commandValues[0]);
								responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, "");
							}
							else{
								responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
							}
						}
						else if("DECODER.ROI-PERCENT".equals(commandString)){
							// Four integers are required; values that fail to parse leave
							// parsed_ok false and give INVALID_PARAM_OR_MISSING_FEATURE.
							if(commandValues != null && commandValues.length == 4){

                                int[] args_casted = new int[4];

                                boolean parsed_ok = false;

                                try {
                                    args_casted[0] = Integer.parseInt(commandValues[0]);
                                    args_casted[1] = Integer.parseInt(commandValues[1]);
                                    args_casted[2] = Integer.parseInt(commandValues[2]);
                                    args_casted[3] = Integer.parseInt(commandValues[3]);
                                    parsed_ok = true;
                                }
                                catch (NumberFormatException e) { }

                                if (parsed_ok) {

                                    // Refreshes the shared cameraFOV, which pixel mode uses as its
                                    // bounds.
                                    cameraFOV = PartialView.getCameraFOV();

                                    // Percent mode accepts x and y from 0 to 94, and width and
                                    // height from 5 up to 100 minus the start; example: 10 20 80
                                    // 60 passes (80 ≤ 90 and 60 ≤ 80). Pixel mode needs the first
                                    // value to be at least cameraFOV[0] and below the second, and
                                    // the second to be at least 64 above the first and at most
                                    // cameraFOV[1]. The third and fourth values are checked the
                                    // same way against cameraFOV[2] and cameraFOV[3].
                                    int min_x = usePercentageROI ? 0 : cameraFOV[0];
                                    int min_y = usePercentageROI ? 0 : cameraFOV[2];
                                    
                                    int max_x = usePercentageROI ? 95 : args_casted[1];
                                    int max_y = usePercentageROI ? 95 : args_casted[3];

                                    int min_width = usePercentageROI ? 5 : args_casted[0] + 64;
                                    int min_height = usePercentageROI ? 5 : args_casted[2] + 64;
                                    
                                    int upper_bound_w = usePercentageROI ? 100 - args_casted[0] : cameraFOV[1];
                                    int upper_bound_h = usePercentageROI ? 100 - args_casted[2] : cameraFOV[3];

									if (usePercentageROI) {
										useResolutionMultiples = false;
									}

									if(args_casted[0] >= min_x && args_casted[0] < max_x && args_casted[1] >= min_width && args_casted[1] <= upper_bound_w &&
											args_casted[2] >= min_y && args_casted[2] < max_y && args_casted[3] >= min_height && args_casted[3] <= upper_bound_h){

										// When multiples are required, the first and second values
										// have to divide by 8 and the third and fourth by 4. When
										// they are not required, the block below applies the
										// region and replaces the reply with NO_ERROR.
										if (useResolutionMultiples && args_casted[0] % 8 == 0 && args_casted[1] % 8 == 0 && args_casted[2] % 4 == 0 && args_casted[3] % 4 == 0) {

											PartialView.setDecoderROI(args_casted, usePercentageROI, true);
											responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, "");
										} else {
											responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
										}

										if (!useResolutionMultiples) {
											PartialView.setDecoderROI(args_casted, usePercentageROI, true);
											responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, "");
										}

                                    }
                                    else{
                                        responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                                    }
                                }
                                else{
                                    responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                                }
							}
							else{
								responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
							}
						}
						else if("DECODER.TARGET-DECODING".equals(commandString)){
							if(commandValues != null && commandValues.length == 1 && ("ON".equalsIgnoreCase(commandValues[0]) || "OFF".equalsIgnoreCase(commandValues[0]))){

                                // ON applies the current centering window through setAutoRect; OFF
                                // clears the decoder's target rectangle with zeros.
                                if ("ON".equalsIgnoreCase(commandValues[0])) {
                                    param_targetDecodingEnabled = true;

                                    if (partialView != null) partialView.setAutoRect();
                                }
                                else{
                                    param_targetDecodingEnabled = false;
                                    BarcodeScanner.MWBsetTargetRect(0,0,0,0);
                                }

                                responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, "");
							}
							else{
								responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
							}
						}
                        else if("DECODER.CENTERING-WINDOW".equals(commandString)){
                            if(commandValues != null && commandValues.length == 4){

                                int[] args_casted = new int[4];

                                boolean parsed_ok = false;

                                try {
                                    args_casted[0] = Integer.parseInt(commandValues[0]);
                                    args_casted[1] = Integer.parseInt(commandValues[1]);
                                    args_casted[2] = Integer.parseInt(commandValues[2]);
                                    args_casted[3] = Integer.parseInt(commandValues[3]);
                                    parsed_ok = true;
                                }
                                catch (NumberFormatException e) { }

                                // Left and top may be 0 to 100, width and height 1 to 100. A
                                // running target decode picks up the new window at once.
                                if (parsed_ok && args_casted[0] >= 0 && args_casted[0] <= 100 && args_casted[1] >= 0 && args_casted[1] <= 100 && args_casted[2] >= 1 && args_casted[2] <= 100 && args_casted[3] >= 1 && args_casted[3] <= 100) {

                                    param_targetDecodingLeftPosition = args_casted[0];
                                    param_targetDecodingTopPosition = args_casted[1];
                                    param_targetDecodingWidth = args_casted[2];
                                    param_targetDecodingHeight = args_casted[3];

                                    if (param_targetDecodingEnabled) {
                                        if (partialView != null) partialView.setAutoRect();
                                    }

                                    responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, "");
                                }
                                else{
                                    responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                                }
                            }
                            else{
                                responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        }
                        else if("DECODER.DISPLAY-TARGET".equals(commandString)){
                            if(commandValues != null && commandValues.length == 1 && ("ON".equalsIgnoreCase(commandValues[0]) || "OFF".equalsIgnoreCase(commandValues[0]))){

                                param_displayTargetEnabled = "ON".equalsIgnoreCase(commandValues[0]);


                                responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, "");
                            }
                            else{
                                responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        }
						else if("LIGHT.INTERNAL-ENABLE".equals(commandString)){
							if(commandValues != null && commandValues.length == 1 && ("ON".equalsIgnoreCase(commandValues[0]) || "OFF".equalsIgnoreCase(commandValues[0]))){

                                boolean arg1_cast = "ON".equalsIgnoreCase(commandValues[0]);

								// only the back (0) and front (3) camera modes control the light
								if(param_cameraMode == 0 || param_cameraMode == 3){
                                    // While the preview is attached, the light changes now and the
                                    // start state is kept; otherwise the value is stored for the
                                    // next scan. Other camera modes accept the command without
                                    // changing anything.
                                    if (isPreviewAttached) {
                                        toggleFlash(arg1_cast);
                                    } else {
                                        param_startWithFlash = arg1_cast;
                                    }
								}

								responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, "");
							}
							else{
								responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
							}
						}
						else{
							responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_COMMAND, "");
						}
					}
				}
				else if ("GET".equals(commandType)){
					String response = commandBridge.run(commandType, (commandString != null ? commandString : ""), commandValues);
					// Same bridge handling as for SET, but without the 104 case.
					if(response != "501"){
						switch (response){
							case "101": // NO COMMAND
								responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_COMMAND, "");
								break;
							case "102": // WRONG PARAMETER
								responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
								break;
							default:
								responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, response);
								break;
						}
					}
					else{
						if("DEVICE.TYPE".equals(commandString)){
							if(commandValues == null){
								responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, DEVICE_TYPE);
							}
							else{
								responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
							}
						}
						else if("CAMERA.ZOOM".equals(commandString)){
							if(commandValues == null){
								responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, String.valueOf(PartialView.zoomLevel));
							}
							else{
								responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
							}
						}
						else if("CAMERA.ZOOM-PERCENT".equals(commandString)){
							if(commandValues == null){
								responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, PartialView.firstZoom + " " + PartialView.secondZoom);
							}
							else{
								responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
							}
						}
						else if("BATTERY.CHARGE".equals(commandString)){
							if(commandValues == null){
                                IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                                // Registering a null receiver returns the last battery broadcast.
                                // The percentage is level / scale × 100, truncated: level 45 of 50
                                // gives 90.
                                Intent batteryStatus = mContext.registerReceiver(null, ifilter);
                                int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                                int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                                float batteryPct = (float) (level / (float)scale*100.0);

								responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, String.valueOf((int)batteryPct));
							}
							else{
								responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
							}
						}
						else if("DECODER.MAX-THREADS".equals(commandString)){
							if(commandValues == null){
								responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, "" + PartialView.MAX_THREADS);
							}
							else{
								responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
							}
						}
						else if("DECODER.THREADS-USED".equals(commandString)){
							if(commandValues == null){
								responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, ""+PartialView.param_maxThreads);
							}
							else{
								responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
							}
						}
						else if("VIBRATION.GOOD".equals(commandString)){
							if(commandValues == null){
								responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, vibrateOnDecode ? "ON" : "OFF");
							}
							else{
								responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
							}
						}
						else if("DECODER.ROI-PERCENT".equals(commandString)){
							if(commandValues == null){
								// Arrays.toString gives "[a, b, c, d]"; removing the brackets and
								// commas leaves "a b c d".
								responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, "" + Arrays.toString(PartialView.getDecoderROI(usePercentageROI)).replaceAll("[,\\]\\[]", ""));
							}
							else{
								responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
							}
						}
						else if("DECODER.TARGET-DECODING".equals(commandString)){
							if(commandValues == null){
                                responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, param_targetDecodingEnabled ? "ON" : "OFF");
                            }
							else{
								responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
							}
						}
                        else if("DECODER.CENTERING-WINDOW".equals(commandString)){
                            if(commandValues == null){
                                // The window is stored as floats and reported rounded.
                                responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, Math.round(param_targetDecodingLeftPosition) + " " + Math.round(param_targetDecodingTopPosition) + " " + Math.round(param_targetDecodingWidth) + " " + Math.round(param_targetDecodingHeight));
                            }
                            else{
                                responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        }
                        else if("DECODER.DISPLAY-TARGET".equals(commandString)){
                            if(commandValues == null){
                                responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, param_displayTargetEnabled ? "ON" : "OFF");
                            }
                            else{
                                responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        }
						else if("LIGHT.INTERNAL-ENABLE".equals(commandString)){
							if(commandValues == null){

                                // The back and front modes report the live light state while
                                // attached and the start state otherwise; other modes report ON.
                                if (param_cameraMode == 0 || param_cameraMode == 3) {
                                    String s = (param_lightInternalEnable ? "ON" : "OFF");
                                    String startState = (param_startWithFlash ? "ON" : "OFF");
                                    responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, isPreviewAttached == false ? startState : s);
                                } else {
                                    responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, "ON");
                                }
                            }
							else{
								responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
							}
						}
					
						else{
							responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_COMMAND, "");
						}
					}
				}
				else if("BEEP".equals(commandString)){
					// BEEP takes no SET or GET. Repetitions run from 0 to 3 and the level from 0
					// to 2, and the reply is queued before the tones play.
					if(commandValues != null && commandValues.length == 2){
						int repetition = Integer.valueOf(commandValues[0]);
						int level = Integer.valueOf(commandValues[1]);

						if( (repetition >= 0 && repetition <= 3) && (level >= 0 && level <= 2) ){
							responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, "");

                            if (toneG == null) {
                                toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
                            }

                            for (int i = 0; i < repetition; i++) {
                                switch (level) {
                                    case 0:
                                        toneG.startTone(ToneGenerator.TONE_CDMA_SOFT_ERROR_LITE, 90);
                                        break;
                                    case 1:
                                        toneG.startTone(ToneGenerator.TONE_DTMF_D, 90);
                                        break;
                                    case 2:
                                        toneG.startTone(ToneGenerator.TONE_CDMA_MED_SS, 90);
                                        break;
                                }
                            }
                        }
						else{
							responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
						}
					}
					else{
						responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
					}
				}
				else if ("CONFIG.DEFAULT".equals(commandString) || "DEVICE.DEFAULT".equals(commandString)){
					if(commandValues == null){
						commandBridge.resetSDK("CONFIG.DEFAULT".equals(commandString) ? false : true);
						responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, "");
					}
					else{
						responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
					}
				}
				else{
					// if not in any set or get, try with command category
					if(commandString != null && commandString.contains(".")){
						// Splits "CATEGORY.NAME" at the dot, so "IMAGE.LOAD" gives IMAGE and LOAD.
						// Names without a dot keep the empty category.
						String[] sepparatedCommand = commandString.split("\\.");

						if(sepparatedCommand.length > 0){
							commandCategory = sepparatedCommand[0];
						} else commandCategory = "";

						if(sepparatedCommand.length > 1){
							commandString = sepparatedCommand[1];
						} else commandString = "";
					}

					if("".equals(commandCategory)){
						// try commands not related to specific category
						// check commandString:
						if("TRIGGER".equals(commandString)){
							// TRIGGER ON or OFF, case-insensitive. The reply is queued at once,
							// and the scan starts or stops later on the UI thread.
							if(commandValues != null && commandValues.length == 1 && ("ON".equalsIgnoreCase(commandValues[0]) || "OFF".equalsIgnoreCase(commandValues[0]))){
								if("ON".equalsIgnoreCase(commandValues[0])){
									responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, "");

									((Activity)mContext).runOnUiThread(new Runnable() {
										@Override
										public void run() {
											attachScanner(false);
										}
									});
								}
								else{
									responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, "");

									((Activity)mContext).runOnUiThread(new Runnable() {
										@Override
										public void run() {
											cancelScanner();
										}
									});
								}
							}
							else{
								responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
							}
						}
						else {
							responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_COMMAND, "");
						}
					}

					else if (commandCategory.equals("IMAGE")){
						// Stores the announced byte count, so writeImpl then treats the next write
						// of exactly that length as the image. IMAGE commands other than LOAD
						// build no reply and end as INVALID_COMMAND below.
						if("LOAD".equals(commandString)){
							if(commandValues != null && commandValues.length == 1){
								try{
									expectedDataValue = Integer.parseInt(commandValues[0]);
									responseBuffer = completeCommand(commandId, DmccResponseStatusCode.NO_ERROR, "");
								}catch (Exception e){
									responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
								}
							}
							else{
								responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
							}
						}
					}
					else if (commandCategory.equals("LIVEIMG")) {
						if ("SEND".equals(commandString)) {

                            // get last image based on start (size, format, quality)
                            if(commandValues != null && commandValues.length == 3){
								// A size from 0 to 3 halves the image that many times; only
								// formats 0 (bitmap) and 1 (JPEG) are accepted.
								int size = Integer.parseInt(commandValues[0]);
								int format = Integer.parseInt(commandValues[1]);
								int quality = Integer.parseInt(commandValues[2]);
								if(size >= 0 && size <=3 && format >= 0 && format <= 1 && quality >=0 && quality <= 100){
                                    // the image is written to the read buffer asynchronously
                                    returnLiveImage(commandId, size, format, quality);

                                    // Returning here skips the empty-reply check and the buffer
                                    // write below; the data reply comes from returnLiveImage
                                    // instead.
                                    return;
								}
								else{
									responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
								}
							}
							else{
								responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
							}
						}

					}
				}

				// No handler built a reply, as happens for an unknown LIVEIMG or IMAGE command, so
				// the answer is INVALID_COMMAND.
				if(responseBuffer.length == 0){
					responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_COMMAND, "");
				}
			} else {
				// Text that does not match gets INVALID_COMMAND without an id, for example
				// "||0[status]\r\n".
				responseBuffer = completeCommand(commandId, DmccResponseStatusCode.INVALID_COMMAND, "");
				Log.e(TAG, "NO MATCH: [" + command + "]");
			}
		}// if commands start with "|| "

		// wake read (sigh...)
		synchronized (readLock) {
			// The wake comes before the write, but readImpl only waits up to its poll interval, so
			// it finds the reply on its next pass.
			readLock.notify();
		}

		// add command response to buffer
		synchronized (readBuffer){
			try {
				readBuffer.write(responseBuffer);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * handles bytes send by SDK user.
	 * each input must be a complete command or image data
	 */
	@Override
	protected void writeImpl(byte[] buffer, int offset, int count) throws Exception {

        // Each write is either command text or a whole IMAGE.LOAD image; a command split across
        // several writes is not joined.
        String command = "";
        try { command = new String(buffer, offset, count, encoding); } catch (UnsupportedEncodingException e) {e.printStackTrace();}
        // Input containing "||" is treated as command text, unless IMAGE.LOAD awaits an image and
        // the write has the announced size: that is the image, whatever bytes it holds. Anything
        // else is treated as image data announced by IMAGE.LOAD.
        if (command.contains("||") && expectedDataValue != buffer.length) {
            // A single command without CRLF gets one appended, because the parser requires it.
            if (command.contains("\r\n") == false) {
                command += "\r\n";
                handleCommand(command);
            } else {
				// Several lines in one write are handled in order, each with its CRLF restored,
				// and split drops empty trailing pieces. Example: "||>A\r\n||>B\r\n" runs two
				// commands.
				String[] telnetCmds = command.split("\r\n");
                for (int i = 0; i < telnetCmds.length; i++) {
					telnetCmds[i] += "\r\n";
					handleCommand(telnetCmds[i]);
				}
            }
        }
        else {
            // An expected image is taken only when the array length of the write equals the
            // announced size; other writes are ignored and the wait continues. When no image is
            // expected, bytes that are not commands are ignored.
            if (expectedDataValue != -1) {
                if (expectedDataValue == buffer.length) {
					// Cleared before decoding so that the next write is parsed as commands again.
					expectedDataValue = -1;
					scanImage(buffer);
                }
            }
		}
    }

	/**
	 * reads output from camera through DMCC-protocol
	 * hangs and waits for input if there is none currently
	 */
	@Override
	protected int readImpl(byte[] buffer, int offset, int count) {
		// Without a timeout, the wait between polls is 10 ms.
		return readImpl(buffer, offset, count, 0);
	}

	/**
	 * reads output from camera through DMCC-protocol
	 * hangs and waits for input if there is none currently
	 */

    @Override
	protected int readImpl(byte[] buffer, int offset, int count, int timeout) {

		if(count == 0){
			return 0;
		}

		int readLen = -1;
		// Poll interval in ms, which a positive timeout replaces. It only paces the polls: the
		// call keeps waiting until bytes arrive or a disconnect sets readBufferPos to -1.
		int readTimeout = 10;

		if(timeout > 0) {
			readTimeout = timeout;
		}

		try {
			// wait and read from output-queue
			while(true){

				synchronized (readBuffer){

					// Disconnected, so end of stream is reported.
					if(readBufferPos == -1){
						return -1;
					}

					readLen = feedBuffer(buffer, offset, count);

					if(readLen > 0){
						log("MXConnectServiceConnector.readImpl", "ReadLen "+readLen);
						break;
					}
				}

				// Waits outside the buffer lock so that writers can append in the meantime.
				synchronized (readLock) {
					// wait till content arrives
					readLock.wait(readTimeout);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			// An interrupt or any other failure while waiting ends the read with -1.
			readLen = -1;
		}

		return readLen;
	}

	/**
	 * Copies up to count unread bytes into buffer at offset and returns how many were copied, or 0
	 * when nothing is queued. Callers hold the readBuffer lock. Once everything is consumed, the
	 * buffer is emptied and the position rewound. Example: 10 queued bytes read with count 4 and
	 * then 8 return 4 and then 6, after which the buffer is empty.
	 */
	private int feedBuffer(byte[] buffer, int offset, int count){
		// toByteArray copies the whole queue on each call, and the position indexes into that
		// copy.
		byte[] readbuf = readBuffer.toByteArray();

		if (readBufferPos + count > readbuf.length) {
			count = readbuf.length - readBufferPos;
		}

		System.arraycopy(readbuf, readBufferPos, buffer, offset, count);
		readBufferPos += count;

		if (readBufferPos >= readbuf.length) {
			readBuffer.reset();
			readBufferPos = 0;
		}

		return count;

	}
}
