/*
 * Embeds a camera barcode scanner inside a ViewGroup supplied by the host and drives frame
 * decoding through the BarcodeScanner and CameraManager libraries. startPartialScanner builds an
 * oversized SurfaceView inside a ScrollView that cannot be scrolled by touch, so the container
 * shows a centred crop of the preview. surfaceChanged then opens the camera in initCamera, whose
 * static Handler receives preview frames, autofocus ticks and decode results. Each frame goes to
 * decode, which starts worker threads up to param_maxThreads while the static state is not
 * STOPPED; the first worker to find codes stops scanning and posts them for
 * CameraConnector.foundBarcode. ROI values are kept as percents of the cropped camera field of
 * view, and setAutoRect reapplies them after each layout or rotation change. Much of the state is
 * static and shared by all instances; stopScanner, reached through closeScanner or an activity
 * pause, removes the views, drops the handler and stops the preview.
 */
package com.solvilio.dataman.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.manateeworks.BarcodeScanner;
import com.manateeworks.CameraManager;
import com.manateeworks.MWOverlay;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Adds the scanner views (camera preview, overlay and buttons) to a given container and drives decoding.
 */

class PartialView implements SurfaceHolder.Callback {
    /**
     * Every constructor call overwrites this, so the static helpers and all posted runnables use
     * the Activity of the latest instance.
     */
    static Activity sActivity;                                          // SDK parent Activity
    /**
     * Set in initCamera from the camera's mounting angle; true only when the camera reports 270
     * degrees.
     */
    static Boolean cameraOrientation270 = false;
    /**
     * -1 until the first read from CameraManager. After that the value is cached statically, so
     * later instances reuse the first camera's maximum.
     */
    static int maxZoom = -1;
    /**
     * Static copy of the container, read by measureViews; while it is null, measureViews uses the
     * display resolution instead.
     */
    static ViewGroup rlCameraContainer_s;
    ViewGroup rlCameraContainer;
    RelativeLayout softButton;                                  // soft trigger button
    /**
     * The instance that the static setDecoderROI reaches. startPartialScanner sets it;
     * closeScanner and resetScannerViews clear it.
     */
    private static PartialView sPartialView;
    private static ScrollView scrollView_s;
    private ScrollView scrollView;
    private RelativeLayout rlFullScreen;                                // root UI view for SDK functionality, placed in the given container
    private RelativeLayout rlSurfaceContainer;
    /**
     * Non-null only while a progress countdown is scheduled; stopProgressBarUpdate sets it back to
     * null.
     */
    private android.os.Handler progressHandler;
    /**
     * Makes initCamera run once per surface lifetime; surfaceDestroyed clears it so the next
     * surfaceChanged reopens the camera.
     */
    private boolean hasSurface;
    private static final Object lock = new Object();
    private ImageView overlayImage;
    private SurfaceView surfaceView;
    private ProgressBar pBar;
    private ImageButton zoomButton;
    private ImageButton flashButton;
    private ProgressBar pbProgress;

    // Overlay modes
    public static final int OM_NONE = 0, OM_MW = 1, OM_IMAGE = 2;
    private static ArrayList<RectF> rects;

    /**
     * initDecoder applies this rect to every code mask before setAutoRect narrows the masks to the
     * cropped ROI.
     */
    public static final Rect RECT_FULL = new Rect(2, 2, 96, 96);
    /**
     * Percent rect whose right and bottom fields hold width and height, not edges. setAutoRect
     * replaces it with the rotated copy it hands to the decoder.
     */
    private static Rect RECT_ROI = new Rect(RECT_FULL); //default ROI - full FOV
    private static boolean dmccROI = false;
    /**
     * True when setDecoderROI was last configured in camera pixels. getDecoderROI then returns
     * those stored pixel values unchanged instead of recomputing them from percents.
     */
    private static boolean is_param_RECT_ROI_pxValues = false;
    private static int prev_orientation = 0;
    /**
     * Static, so results from workers of any instance go through one handler. stopScanner sets it
     * to null and initCamera creates a new one.
     */
    private static Handler handler;
    /**
     * Longest side, in pixels, that scanImage decodes; larger images are halved until both sides
     * fit.
     */
    private int MAX_IMAGE_SIZE = 1280;
    /**
     * Message codes for the handler built in initCamera. MSG_DECODE_FAILED has no case in its
     * switch, so such messages reach only getFrame.
     */
    private static final int MSG_DECODE_FAILED = 4;
    private static final int MSG_AUTOFOCUS = 2;
    private static final int MSG_DECODE = 1;
    private static final int MSG_DECODE_SUCCESS = 3;
    /**
     * startPartialScanner compares these with 0 and 1. With the defaults (0, 0, 10, 10) widthP is
     * not 1, so the test passes and the root view is shown.
     */
    private double xP = 0, yP = 0, widthP = 10, heightP = 10;
    /**
     * Set by the constructor. While false, startPartialScanner closes the scanner instead of
     * building views.
     */
    private boolean scanInView = false;

    /**
     * Must be non-null before initDecoder runs; the constructor assigns it first for that reason.
     */
    public CommandBridge commandBridge;

    /**
     * When true, the MW overlay is attached only while state is not STOPPED and is removed again
     * when decoding stops.
     */
    private static boolean showOverlayOnScanningOnly = true;
    public static boolean param_EnableHiRes = false;
    public static boolean param_EnableFlash = true;
    public static boolean param_EnableZoom = true;
    public static boolean param_EnableClose = false;
    /**
     * Compared with == in turnDecoder_ON_OFF, refreshScannerViewUI and stopScanner. setOverlayMode
     * and refreshOverlay test its bits instead, so there OM_MW and OM_IMAGE act as flags 1 and 2.
     */
    public static int param_OverlayMode = OM_MW;
    private static int param_activeParser = 0;
    /**
     * Zoom levels requested by the host. A zero in either makes updateZoom fall back to the 150
     * and 300 defaults.
     */
    public static int param_ZoomLevel1 = 0;
    public static int param_ZoomLevel2 = 0;

    /**
     * decode only distinguishes STOPPED from the rest. The autofocus loop treats DECODING like
     * PREVIEW.
     */
    public enum State {STOPPED, PREVIEW, DECODING}

    /**
     * Cycled 0, 1, 2 by toggleZoom. Level 0 applies setZoom(100), level 1 applies firstZoom and
     * level 2 applies secondZoom.
     */
    public static int zoomLevel = 0;

    /**
     * Zoom values in effect after defaults and clamping to maxZoom; updateZoom and
     * updateZoomLevels overwrite them.
     */
    public static int firstZoom = 150;
    public static int secondZoom = 300;
    /**
     * Static torch state. toggleFlash flips it, and updateFlash pushes it to the camera and the
     * button icon.
     */
    public static boolean flashOn = false;
    /**
     * Number of decode workers running. It is raised before each worker starts and lowered on
     * every path by which a worker ends.
     */
    private static final AtomicInteger activeThreads = new AtomicInteger();
    /**
     * Ceiling for param_maxThreads; decode lowers param_maxThreads to this value if it was set
     * higher.
     */
    public static int MAX_THREADS = Runtime.getRuntime().availableProcessors();
    public static int param_maxThreads = MAX_THREADS;

    /**
     * Written both on the UI thread and by decode workers. decode starts workers only while it is
     * not STOPPED.
     */
    public static State state = State.STOPPED;
    /**
     * initCamera copies this into state once the preview starts. The constructor sets STOPPED, so
     * decoding waits for turnDecoder_ON_OFF(true) or resumeScanning.
     */
    public static State startingState = State.STOPPED;

    /**
     * Camera frames store the display rotation as their orientation; scanned images store 1 and
     * set theLastFrameLoaded.
     */
    private static byte[] theLastFrame = null;
    public static int theLastFrameOrientation = 0;
    public static boolean theLastFrameLoaded = false;
    private static int theLastFrameWidth = 0;
    private static int theLastFrameHeight = 0;
    /**
     * Last frame in which codes were found, with its own size and orientation. getLastDecodedFrame
     * falls back to theLastFrame while this is null.
     */
    private static byte[] theLastDFrame = null;
    public static int theLastDFrameOrientation = 0;
    private static int theLastDFrameWidth = 0;
    private static int theLastDFrameHeight = 0;
    /**
     * The host must set this before startPartialScanner, because startScannerView and both result
     * paths dereference it and the constructor does not assign it.
     */
    public CameraConnector cameraConnector;
    ImageButton closeButton;
    /**
     * Lets getFrame record a frame only for the first message this instance's handler processes.
     */
    private boolean frameRefObtained = false;

    /**
     * PartialView default instance.
     *
     * @param mainContext Android Activity for the given context.
     * @param container   Container for the scanner view.
     * @param cb          Command bridge used to reset the SDK.
     */
    public PartialView(Context mainContext, ViewGroup container, CommandBridge cb) {
        // The cast throws ClassCastException for a context that is not an Activity. Each new
        // instance overwrites the shared static field.
        sActivity = (Activity) mainContext;

        // cameraResolution is static and defaulted only when unset: portrait 720x1280 at
        // ROTATION_0 and ROTATION_180, landscape 1280x720 otherwise. The layout listener swaps it
        // on rotation.
        if (CameraConnector.cameraResolution == null) {
            // set default cam resolution based on the display rotation
            CameraConnector.cameraResolution =
                    ((WindowManager) sActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() % 2 == 0
                            ? new Point(720, 1280) :
                            new Point(1280, 720);
        }

        // Must come before getCameraFOV, which measures this container. For a container not yet
        // laid out both sizes are 0, the ratio 0/0 is NaN, neither comparison in measureViews
        // holds, and the full camera frame is returned.
        setPreviewContainer(container);

        // Calculate camera Field Of View (FOV)
        CameraConnector.cameraFOV = getCameraFOV();

        // Assigned before initDecoder, which calls commandBridge.resetSDK.
        commandBridge = cb;

        scanInView = true;

        // Runs in the constructor, so the decoder rects and result type are in place before any
        // preview frame can arrive.
        initDecoder();
        startingState = State.STOPPED;

        // Registered on the Application, so pausing any activity of the app closes this scanner
        // and the camera driver. resetScannerViews unregisters it.
        sActivity.getApplication().registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
    }

    // ==== Place scanner container view on main app's view.
    public void setPreviewContainer(ViewGroup container) {
        // Set current container
        rlCameraContainer = container;
        // Mirror current container as a static copy for use by static functions
        rlCameraContainer_s = container;
    }

    /**
     * Add OnLayoutChangeListener to input container; if null, add listener to android.R.id.content.
     */
    public void addOrientationListener(ViewGroup container) {
        // A null container falls back to the Activity's content view. Pass the same argument to
        // removeOrientationListener so the listener is taken off the same view.
        if (container == null) {
            View rootContent = sActivity.findViewById(android.R.id.content);
            rootContent.addOnLayoutChangeListener(contentLayoutChangeListener);
        } else {
            container.addOnLayoutChangeListener(contentLayoutChangeListener);
        }
    }

    /**
     * Remove OnLayoutChangeListener from input container; if null, remove listener from android.R.id.content.
     */
    public void removeOrientationListener(ViewGroup container) {
        // Mirrors the view choice in addOrientationListener; removing the listener from a
        // different view leaves it registered where it was added.
        if (container == null) {
            View rootContent = sActivity.findViewById(android.R.id.content);
            rootContent.removeOnLayoutChangeListener(contentLayoutChangeListener);
        } else {
            container.removeOnLayoutChangeListener(contentLayoutChangeListener);
        }
    }

    /**
     * Start Partial View scanner. Call this once the given container View has been laid out and assigned dimensions.
     * */
    public void startPartialScanner(){
        // The constructor sets scanInView to true; the else branch tears the scanner down instead
        // of building it.
        if(scanInView){
            // Published before the views exist, so the static setDecoderROI can reach this
            // instance's setAutoRect.
            sPartialView = this;
            // The view building is posted with runOnUiThread, which runs it at once when already
            // on the UI thread. Called from another thread, rlFullScreen may still be null at the
            // checks below.
            startScannerView();

            // Does nothing while rlFullScreen is null. refreshScannerViewUI calls it again 300 ms
            // after sizing the views, so the ROI is applied either way.
            setAutoRect();
            if(rlFullScreen != null){
                // In camera modes 1 and 2 the root view is hidden unless param_showPreviewAlways
                // is set. Decoding state is not changed here.
                if((CameraConnector.param_cameraMode==1||CameraConnector.param_cameraMode==2)&&!CameraConnector.param_showPreviewAlways){
                    rlFullScreen.setVisibility(View.INVISIBLE);
                }else {
                    // The root view is hidden only when the rect is exactly (0, 0, 1, 1). With the
                    // defaults (0, 0, 10, 10) it is made visible.
                    if(xP!=0||yP!=0||widthP!=1||heightP!=1){
                        rlFullScreen.setVisibility(View.VISIBLE);
                    }else {
                        rlFullScreen.setVisibility(View.INVISIBLE);
                    }
                }
            }
        } else {
            closeScanner();
            MWOverlay.setPaused(sActivity, false);
        }
    }

    /**
     * PREVIEW and DECODING both count as running.
     */
    public static boolean isDecoderStopped() {
        return state == State.STOPPED;
    }

    /**
     * Returns {left, right, top, bottom}, not the left, top, right, bottom order of Rect. The
     * first two branches return the stored param_RECT_ROI in the units setDecoderROI received.
     * Otherwise the percent ROI is converted to camera pixels within the cropped field of view.
     */
    public static int[] getDecoderROI(boolean percentage) {
        int[] ROI = new int[4];

        if (percentage == true) {
            ROI[0] = CameraConnector.param_RECT_ROI.left;
            ROI[1] = CameraConnector.param_RECT_ROI.right;
            ROI[2] = CameraConnector.param_RECT_ROI.top;
            ROI[3] = CameraConnector.param_RECT_ROI.bottom;
        } else if (is_param_RECT_ROI_pxValues == true) {
            ROI[0] = CameraConnector.param_RECT_ROI.left;
            ROI[1] = CameraConnector.param_RECT_ROI.right;
            ROI[2] = CameraConnector.param_RECT_ROI.top;
            ROI[3] = CameraConnector.param_RECT_ROI.bottom;

        } else {
            // Recomputed because the container size or camera resolution may have changed since
            // the last call; the result also refreshes CameraConnector.cameraFOV.
            int[] CameraFOV = getCameraFOV();
            CameraConnector.cameraFOV = CameraFOV;
            RectF ROIpx = new RectF();
            float fov_w = CameraFOV[1] - CameraFOV[0];
            float fov_h = CameraFOV[3] - CameraFOV[2];
            // Example: FOV [0, 1280, 0, 720] and param_RECT_ROI_p (left 10, top 20, width 80,
            // height 60). left = 128, right = 128 + 1024 = 1152, top = 144, bottom = 144 + 432 =
            // 576.
            ROIpx.left = CameraFOV[0] + (CameraConnector.param_RECT_ROI_p.left / 100f) * fov_w;
            ROIpx.right = ROIpx.left + (CameraConnector.param_RECT_ROI_p.right / 100f) * fov_w;
            ROIpx.top = CameraFOV[2] + (CameraConnector.param_RECT_ROI_p.top / 100f) * fov_h;
            ROIpx.bottom = ROIpx.top + (CameraConnector.param_RECT_ROI_p.bottom / 100f) * fov_h;
            ROI[0] = Math.round(ROIpx.left);
            ROI[1] = Math.round(ROIpx.right);
            ROI[2] = Math.round(ROIpx.top);
            ROI[3] = Math.round(ROIpx.bottom);
        }

        return ROI;


    }

    /**
     * args_casted is {left, right, top, bottom} in camera pixels when percentage is false. In
     * percent mode the values are stored as given, and the second and fourth entries act as width
     * and height once read from param_RECT_ROI_p. With config false nothing is stored and the
     * current ROI is only reapplied.
     */
    public static void setDecoderROI(int[] args_casted, boolean percentage, boolean config) {
        if (config == true) {

            // Both the raw input and the working RECT_ROI take the values; for pixel input
            // RECT_ROI is rewritten below.
            RECT_ROI.left = CameraConnector.param_RECT_ROI.left = args_casted[0];
            RECT_ROI.right = CameraConnector.param_RECT_ROI.right = args_casted[1];
            RECT_ROI.top = CameraConnector.param_RECT_ROI.top = args_casted[2];
            RECT_ROI.bottom = CameraConnector.param_RECT_ROI.bottom = args_casted[3];

            is_param_RECT_ROI_pxValues = !percentage;

            // Pixel input becomes percent of the cropped FOV, with right and bottom turned into
            // width and height. Example: FOV [0, 1280, 0, 720] and [128, 1152, 144, 576] give left
            // 10, width 90 - 10 = 80, top 20, height 80 - 20 = 60.
            if (percentage == false) {

                int[] CameraFOV = getCameraFOV();
                CameraConnector.cameraFOV = CameraFOV;
                float fov_w = CameraFOV[1] - CameraFOV[0];
                float fov_h = CameraFOV[3] - CameraFOV[2];

                RECT_ROI.left = Math.round(((float) CameraConnector.param_RECT_ROI.left - CameraFOV[0]) / fov_w * 100f);
                RECT_ROI.right = Math.round(((float) CameraConnector.param_RECT_ROI.right - CameraFOV[0]) / fov_w * 100f) - RECT_ROI.left;
                RECT_ROI.top = Math.round(((float) CameraConnector.param_RECT_ROI.top - CameraFOV[2]) / fov_h * 100f);
                RECT_ROI.bottom = Math.round(((float) CameraConnector.param_RECT_ROI.bottom - CameraFOV[2]) / fov_h * 100f) - RECT_ROI.top;
            }
            // A copy, so setAutoRect replacing RECT_ROI later leaves the stored percent ROI
            // intact.
            CameraConnector.param_RECT_ROI_p = new Rect(RECT_ROI);
            dmccROI = true;

        }

        // Applied at once only while a scanner is started; otherwise the stored ROI takes effect
        // at the next setAutoRect.
        if(sPartialView != null){
            sPartialView.setAutoRect();

        }

    }  //setDecoderROI

    /**
     * Takes left, top, width and height in percent and returns a RectF whose right and bottom
     * fields hold width and height. The display rotation selects a row of anchoringProperties, and
     * only column 0 of that row is returned.
     */
    private static RectF mapROI_toTopLeft(float left,float top, float width, float height) {

        int defaultDisplayRotation = ((WindowManager) sActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int orientation;

        // map the display rotation to a row of anchoringProperties
        switch (defaultDisplayRotation) {
            // ROTATION_180 reaches the default and, like ROTATION_90, selects row 0, the identity.
            case Surface.ROTATION_0:
                orientation = 1;
                break;

            case Surface.ROTATION_90:
                orientation = 0;
                break;

            case Surface.ROTATION_270:
                orientation = 2;
                break;

            default:
                orientation = 0;
                break;

        }

            // Row 1 turns the rect a quarter turn and row 2 mirrors it on both axes. Example (10,
            // 20, 30, 40): ROTATION_0 gives (20, 60, 40, 30), and ROTATION_270 gives (60, 40, 30,
            // 40).
            RectF[][] anchoringProperties = {
                    {
                            new RectF(left, top, width, height),
                            new RectF(100 - top - height, left, height, width),
                            new RectF(100 - left - width, 100 - top - height, width, height)
                    },
                    {
                            new RectF(top, 100 - left - width, height, width),
                            new RectF(left, top, width, height),
                            new RectF(100 - top - height, 100 - left - width, height, width)
                    },
                    {
                            new RectF(100 - left - width, 100 - top - height, width, height),
                            new RectF(top, 100 - left - width, height, width),
                            new RectF(left, top, width, height)
                    }
            };

            RectF new_ROI = anchoringProperties[orientation][0];

            prev_orientation = orientation;
            return new_ROI;
    }

    /**
     * Current display size in pixels, which follows rotation. measureViews uses it only when no
     * container is set.
     */
    private static Point getScreenResolution(Context context) {
        // get display resolution
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        return new Point(width, height);
    }

    /**
     * Finds the part of the camera frame that stays visible when the preview fills the container
     * with its aspect ratio kept and its edges cut off equally on both sides. The result is in
     * camera pixels.
     */
    private static Rect measureViews() {
        float previewWidth;
        float previewHeight;
        float preview_AR;

        ((WindowManager) sActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

        if (rlCameraContainer_s== null) {
            Point pt = getScreenResolution(sActivity);
            previewWidth = pt.x;
            previewHeight = pt.y;
            preview_AR = previewWidth / previewHeight;

        } else {
            previewWidth = rlCameraContainer_s.getWidth();
            previewHeight = rlCameraContainer_s.getHeight();

            preview_AR = previewWidth / previewHeight;
        }

        // The layout listener swaps cameraResolution on rotation, so its aspect follows the
        // display orientation.
        float cameraWidth = CameraConnector.cameraResolution.x;
        float cameraHeight = CameraConnector.cameraResolution.y;
        float camera_AR = cameraWidth / cameraHeight;

        Rect cameraFov = new Rect(0, 0, (int) cameraWidth, (int) cameraHeight);

        if (preview_AR != camera_AR) {

            // A container wider than the camera frame cuts rows. Example: 1080x400 against
            // 1280x720 scales by 0.84375 to a height of 607.5, so 0.3416 of it is cut and rows 123
            // to 597 remain.
            if (preview_AR > camera_AR) {
                //Calculate and crop vertical edges for camera view

                float scalingFactor = previewWidth / cameraWidth;
                //CROP CAMERA
                float new_cameraHeight = cameraHeight * scalingFactor;
                float croppedCameraArea = new_cameraHeight - previewHeight;
                float croppedCameraAreaScale = croppedCameraArea / new_cameraHeight;
                float translatedCameraTop = croppedCameraAreaScale / 2;

                cameraFov.left = 0;
                cameraFov.top = Math.round(translatedCameraTop * cameraHeight);
                cameraFov.right = (int) cameraWidth;
                cameraFov.bottom = Math.round(cameraFov.top + (1 - croppedCameraAreaScale) * cameraHeight);

            } else if (preview_AR < camera_AR) {
                //Calculate and crop horizontal edges for camera view
                float scalingFactor = previewHeight / cameraHeight;
                //CROP CAMERA
                float new_cameraWidth = cameraWidth * scalingFactor;
                // Example: a 1080x1080 container against 1280x720 scales by 1.5 to a width of
                // 1920. 840 / 1920 = 0.4375 is cut, half on each side, so columns 280 to 1000
                // remain, a 720-pixel square.
                float croppedCameraArea = new_cameraWidth - previewWidth;
                float croppedCameraAreaScale = croppedCameraArea / new_cameraWidth;
                float translateCameraLeft = croppedCameraAreaScale / 2;

                //get crop pixel len
                cameraFov.left = Math.round(translateCameraLeft * cameraWidth);
                cameraFov.top = 0;
                cameraFov.right = Math.round(cameraFov.left + (1 - croppedCameraAreaScale) * cameraWidth);
                cameraFov.bottom = (int) cameraHeight;
            }
        } // else do nothing - cameraFov has been preset to default values


        return cameraFov;

    }

    /**
     * Reorders the rect to {left, right, top, bottom}, the index order that getDecoderROI and
     * setDecoderROI read.
     */
    public static int[] getCameraFOV() {
        Rect cameraFov = measureViews();

        return new int[]{cameraFov.left, cameraFov.right, cameraFov.top, cameraFov.bottom};
    }

    /**
     * Sets the decoder defaults: scan direction, full scanning rects for all code masks and result type.
     */
    public void initDecoder() {
        BarcodeScanner.MWBsetDirection(3);
        // Each of the seventeen code masks below starts with RECT_FULL. setAutoRect later sets the
        // same seventeen masks to the cropped ROI.
        BarcodeScanner.MWBsetScanningRect(256, RECT_FULL);
        BarcodeScanner.MWBsetScanningRect(8, RECT_FULL);
        BarcodeScanner.MWBsetScanningRect(512, RECT_FULL);
        BarcodeScanner.MWBsetScanningRect(32, RECT_FULL);
        BarcodeScanner.MWBsetScanningRect(128, RECT_FULL);
        BarcodeScanner.MWBsetScanningRect(2, RECT_FULL);
        BarcodeScanner.MWBsetScanningRect(16, RECT_FULL);
        BarcodeScanner.MWBsetScanningRect(64, RECT_FULL);
        BarcodeScanner.MWBsetScanningRect(1, RECT_FULL);
        BarcodeScanner.MWBsetScanningRect(4, RECT_FULL);
        BarcodeScanner.MWBsetScanningRect(1024, RECT_FULL);
        BarcodeScanner.MWBsetScanningRect(2048, RECT_FULL);
        BarcodeScanner.MWBsetScanningRect(4096, RECT_FULL);
        BarcodeScanner.MWBsetScanningRect(8192, RECT_FULL);
        BarcodeScanner.MWBsetScanningRect(16384, RECT_FULL);
        BarcodeScanner.MWBsetScanningRect(32768, RECT_FULL);
        BarcodeScanner.MWBsetScanningRect(65536, RECT_FULL);

        // resetSDK runs after the rects are set and before the two calls below, so those two take
        // effect after whatever the reset applies.
        commandBridge.resetSDK(false);
        BarcodeScanner.MWBsetParam(4, 16, 0);
        // decode parses results only while MWBgetResultType() returns 2, so a different value here
        // makes every camera frame count as failed.
        BarcodeScanner.MWBsetResultType(2);
    }

    /**
     * Turn decoder Start/Stop and pause/resume the overlay accordingly.
     *
     * @param enable - enable flag.
     */
    public void turnDecoder_ON_OFF(boolean enable) {
        // Does nothing until startScannerView has created rlFullScreen.
        if (rlFullScreen!=null) {
            if (enable) {
                // start recognition
                state = State.PREVIEW;
                if (param_OverlayMode==OM_MW) {
                    MWOverlay.setPaused(sActivity, false);
                }

                // state was set to PREVIEW just above, so attaching depends on whether the overlay
                // is already attached.
                if (MWOverlay.isAttached == false && (state!=State.STOPPED||!showOverlayOnScanningOnly))
                    MWOverlay.addOverlay(sActivity, surfaceView);

                // In CMB mode the viewfinder is also drawn into the inflated overlay layout.
                if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_CMB && overlayView!=null) {
                    MWOverlay.addViewFinderToView(sActivity, overlayView, cameraConnector.scanInFullScreen);
                }
            } else {
                // Stop recognition
                state = State.STOPPED;

                if (param_OverlayMode==OM_MW) {
                    MWOverlay.setPaused(sActivity, true);
                }
                // The overlay is removed only when showOverlayOnScanningOnly is set; otherwise it
                // stays attached but paused.
                if (MWOverlay.isAttached == true && state == State.STOPPED && showOverlayOnScanningOnly) {
                    MWOverlay.removeOverlay();
                }
            }
        }
    }


    /**
     * Toggle between paused and running recognition
     */
    private void togglePauseResume() {

        // Unlike turnDecoder_ON_OFF, this only flips state and the pause flag; the overlay is
        // neither attached nor removed.
        if (rlFullScreen!=null) {
            if (state!=State.STOPPED) {
                // Stop recognition
                state = State.STOPPED;
                if (param_OverlayMode==OM_MW) {
                    MWOverlay.setPaused(sActivity, true);
                }

            } else {
                // start recognition
                state = State.PREVIEW;
                if (param_OverlayMode==OM_MW) {
                    MWOverlay.setPaused(sActivity, false);
                }
            }
        }
    }



    /**
     * Registers SDK with supplied key. If the key is too short, the key from the manifest meta-data is used.
     *
     * @param key License Key
     */
    public void registerSDK(String key) {
        // Licensing properties
        String license_key = "";

        // A null key, or one of five characters or fewer, falls back to the MW_LICENSE_KEY entry
        // of the manifest meta-data.
        if (key != null && key.length() > 5) {
            license_key = key;
        } else {
            try {
                ApplicationInfo ai;
                ai = sActivity.getPackageManager().getApplicationInfo(sActivity.getPackageName(), PackageManager.GET_META_DATA);
                // Missing meta-data or a missing key leaves license_key empty, and that value is
                // still passed to registration.
                if (ai.metaData != null) {
                    if (ai.metaData.containsKey("MW_LICENSE_KEY")) {
                        license_key = ai.metaData.getString("MW_LICENSE_KEY");
                    }
                }

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        //Register the SDK
        int result = BarcodeScanner.MWBregisterSDK(license_key, sActivity);
        // The result code is only logged; callers get no indication of success or failure.
        Log.i("Registration result: ", String.valueOf(result));
    }

    /**
     * Set overlay mode mask: bit 1 - MW overlay, bit 2 - overlay image.
     *
     * @param overlayMode - determines which overlay will be active
     */
    private void setOverlayMode(int overlayMode) {
        // An unchanged mode is ignored, so repeating the current mode does not rebuild the
        // overlay.
        if (param_OverlayMode!=overlayMode) {
            param_OverlayMode = overlayMode;

            if (rlFullScreen!=null) {
                // TimerTask serves only as a Runnable for runOnUiThread here; it is never
                // scheduled on a Timer.
                sActivity.runOnUiThread(new TimerTask() {
                    @Override
                    public void run() {
                        if (MWOverlay.isAttached == true) {
                            MWOverlay.removeOverlay();
                        }
                        // These are bit tests, so a mode of 3 enables both the MW overlay and the
                        // image overlay.
                        if ((param_OverlayMode & OM_MW) > 0) {
                            if (PartialView.state != State.STOPPED || !showOverlayOnScanningOnly) {
                                MWOverlay.addOverlay(sActivity, surfaceView);
                            }

                            if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_CMB && overlayView != null) {
                                MWOverlay.addViewFinderToView(sActivity, overlayView, cameraConnector.scanInFullScreen);
                            }
                        }

                        if ((param_OverlayMode & OM_IMAGE) > 0) {
                            if (overlayImage!=null) overlayImage.setVisibility(View.VISIBLE);
                        } else {
                            if (overlayImage!=null) overlayImage.setVisibility(View.GONE);
                        }
                    }
                });
            } else {
                // Without the root view, the same refresh runs through refreshOverlay, which
                // checks surfaceView instead.
                refreshOverlay();
            }
        }
    }

    /**
     * set pause mode of the overlay.
     *
     * @param pauseMode - 0 none, 1 pause, 2 stop blinking
     */
    private void setPauseMode(int pauseMode) {
        // Values other than 0, 1 and 2 leave MWOverlay.pauseMode unchanged.
        switch (pauseMode) {
            case 0:
                MWOverlay.pauseMode = MWOverlay.PauseMode.PM_NONE;
                break;
            case 1:
                MWOverlay.pauseMode = MWOverlay.PauseMode.PM_PAUSE;
                break;
            case 2:
                MWOverlay.pauseMode = MWOverlay.PauseMode.PM_STOP_BLINKING;
                break;
        }
    }


    /**
     * turn flash on/off if it differs from the current state
     *
     * @param flashOn - flag for turn on/off the flash during scanning
     */
    public void turnFlash_ON_OFF(boolean flashOn) {
        // Compares with the static flag, so repeated calls with the same value do nothing.
        if (PartialView.flashOn != flashOn) toggleFlash();
    }

    public void resumeScanning() {
        // decode checks state, so workers start again with the next frame. The overlay is unpaused
        // but not re-attached if it was removed.
        state = State.PREVIEW;
        if (param_OverlayMode==OM_MW) {
            MWOverlay.setPaused(sActivity, false);
        }
    }

    public void closeScanner() {
        // Cleared first so the static setDecoderROI stops reaching this instance; stopScanner then
        // removes the views on the UI thread.
        sPartialView = null;
        stopScanner();
    }

    /**
     * Decode an encoded image and pass the results to the camera connector.
     */
    public void scanImage(byte[] data, int length) {
        // Runs synchronously on the caller's thread and ignores state, so it works whether or not
        // the camera is scanning. Every failure path reports null to foundImageBarcode.
        PartialView.ImageInfo img = byteArrayToGrayscale(data, length);

        if (img != null) {
            if (img.pixels != null) {
                // The luminance buffer becomes the last frame, so getLastFrame returns the scanned
                // image afterwards.
                PartialView.theLastFrame = img.pixels;
                PartialView.theLastFrameWidth = img.width;
                PartialView.theLastFrameHeight = img.height;
                PartialView.theLastFrameOrientation = 1;
                PartialView.theLastFrameLoaded = true;
            }

            byte[] rawResult = null;

            // Scans at levels 1 through 5 in order and stops at the first non-null result, so an
            // image with no readable code costs five scans.
            for (int ii = 1; ii <= 5; ii++) {
                BarcodeScanner.MWBsetLevel(ii);
                rawResult = BarcodeScanner.MWBscanGrayscaleImage(img.pixels, img.width, img.height);
                if (rawResult != null) {
                    break;
                }
            }

            if (rawResult != null) {
                BarcodeScanner.MWResults results = new BarcodeScanner.MWResults(rawResult);

                if (results != null && results.count > 0) {

                    if (img.pixels != null) {
                        PartialView.theLastDFrame = img.pixels;
                        PartialView.theLastDFrameWidth = img.width;
                        PartialView.theLastDFrameHeight = img.height;
                        PartialView.theLastDFrameOrientation = 1;
                    }

                    ArrayList<BarcodeScanner.MWResult> allScannedResult = new ArrayList<>();
                    for (int i = 0; i < results.count; i++) {
                        allScannedResult.add(results.getResult(i));
                    }
                    // Passes every result in decoder order. Unlike camera results, these are not
                    // registered as duplicates.
                    cameraConnector.foundImageBarcode(allScannedResult);
                } else
                    cameraConnector.foundImageBarcode(null);
            } else
                cameraConnector.foundImageBarcode(null);
            
        }else {
            cameraConnector.foundImageBarcode(null);
        }
    }

    private ImageInfo _rawPixelsToGrayscale(byte[] input, int inputLength) {
        ImageInfo resultI = new ImageInfo(750, 520);
        int colorChannels = 3;

        for (int x = 0; x < inputLength; x += colorChannels) {
            int y = (int) ((0.299 * input[x] + 0.587 * input[x + 1] + 0.114 * input[x + 2]));
            if (y < -128) {
                y = -128;
            } else if (y > 127) {
                y = 127;
            }
            resultI.pixels[x] = (byte) y;
        }
        return resultI;
    }

    /**
     * Returns null when length differs from data.length, when BitmapFactory cannot read the
     * dimensions, or when the full decode fails.
     */
    private ImageInfo byteArrayToGrayscale(byte[] data, int length) {
        ImageInfo imageInfo = null;
        if (data.length == length) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions, without allocating pixels.
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeByteArray(data, 0, length, options);


            if (options.outHeight > 0 && options.outWidth > 0) {
                int scale = 1;
                int width = options.outWidth;
                int height = options.outHeight;

                // Limit the size of images to MAX_IMAGE_SIZE
                while (height > MAX_IMAGE_SIZE || width > MAX_IMAGE_SIZE) {
                    width = width / 2;
                    height = height / 2;
                    scale *= 2;
                }

                options.inJustDecodeBounds = false;
                // Power-of-two subsampling matches the halving loop above.
                options.inSampleSize = scale;

                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, length, options);
                if (bitmap == null) {
                    return null;
                } else {
                    // Drawing onto an ARGB_8888 bitmap of exactly width by height gives getPixels
                    // a known format and stride, whatever config the decoder chose.
                    Bitmap argbImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(argbImage);
                    Paint paint = new Paint();
                    canvas.drawBitmap(bitmap, 0, 0, paint);

                    int[] pixels = new int[width * height];
                    argbImage.getPixels(pixels, 0, width, 0, 0, width, height);
                    imageInfo = new ImageInfo(width, height);

                    length = width * height;
                    for (int i = 0; i < length; i++) {
                        int r = (pixels[i] >> 16) & 0xFF;
                        int g = (pixels[i] >> 8) & 0xFF;
                        int b = (pixels[i]) & 0xFF;

                        // These are the BT.601 luma weights. They sum to 1, so channels in 0..255
                        // keep y in 0..255, and the clamps only guard the edges.
                        int y = (int) (0.299 * r + 0.587 * g + 0.114 * b);

                        if (y < 0)
                            y = 0;

                        if (y > 255)
                            y = 255;
                        // The cast to Java's signed byte keeps the low eight bits, so 200 is
                        // stored as -56 but carries the same unsigned pixel value.
                        imageInfo.pixels[i] = (byte) y;
                    }
                    // Both bitmaps are recycled once the luminance copy exists, which releases
                    // their pixel memory early.
                    argbImage.recycle();
                    bitmap.recycle();


                }
            }

        }

        return imageInfo;

    }

    /**
     * Holds one byte per pixel, row-major, width*height bytes long.
     */
    private class ImageInfo {
        int width, height;
        byte[] pixels;

        ImageInfo(int w, int h) {
            width = w;
            height = h;
            pixels = new byte[w * h];
        }
    }


    // Set the decoder ROI based on current orientation

    public void setAutoRect() {

        // Needs surfaceView and scrollView already laid out. surfaceView is the oversized preview
        // and scrollView is the visible window onto it.
        if (rlFullScreen!=null) {

            // p1 is the offset of the visible window and p2 its size, as fractions of the surface.
            // Example: surface 1080x1920 with a 1080x1080 window gives p1x 0, p1y 0.21875, p2x 1,
            // p2y 0.5625.
            float p1x = ((surfaceView.getWidth() - scrollView.getWidth()) / 2f) / surfaceView.getWidth();
            float p1y = ((surfaceView.getHeight() - scrollView.getHeight()) / 2f) / surfaceView.getHeight();
            float p2x = ((float) scrollView.getWidth()) / surfaceView.getWidth();
            float p2y = ((float) scrollView.getHeight()) / surfaceView.getHeight();

            // For a portrait surface the axes are swapped to match the rotated ROI from
            // mapROI_toTopLeft. The example becomes p1x 0.21875, p1y 0, p2x 0.5625, p2y 1.
            if (surfaceView.getWidth() < surfaceView.getHeight()) {
                float tmp = p1x;
                p1x = p1y;
                p1y = tmp;

                tmp = p2x;
                p2x = p2y;
                p2y = tmp;
            }

            // The same seventeen masks that initDecoder sets, in a different order.
            int[] masks = {32, 256, 8, 512, 128, 2, 16, 64, 1, 4, 1024, 2048, 4096, 8192, 16384, 32768, 65536};

            RectF tmp_RECT_ROI;

            // param_RECT_ROI_p holds left, top, width and height in percent; the mapping rotates
            // them according to the display rotation.
            tmp_RECT_ROI = mapROI_toTopLeft(CameraConnector.param_RECT_ROI_p.left, CameraConnector.param_RECT_ROI_p.top, CameraConnector.param_RECT_ROI_p.right, CameraConnector.param_RECT_ROI_p.bottom);

            RECT_ROI = new Rect(Math.round(tmp_RECT_ROI.left), Math.round(tmp_RECT_ROI.top), Math.round(tmp_RECT_ROI.right), Math.round(tmp_RECT_ROI.bottom));

            for (int i = 0; i < masks.length; i++) {
                // The surface size cancels in every term, so each value is (roi/100 * p2 + p1) *
                // 100. Example: rotated ROI (20, 60, 40, 30) with the swapped fractions above
                // gives 33.125, 60, 22.5, 30.
                BarcodeScanner.MWBsetScanningRect(masks[i],
                        ((RECT_ROI.left / 100f * (surfaceView.getWidth() * p2x) / surfaceView.getWidth()) + (p1x)) * 100,
                        ((RECT_ROI.top / 100f * (surfaceView.getHeight() * p2y) / surfaceView.getHeight()) + (p1y)) * 100,
                        (RECT_ROI.right / 100f * (surfaceView.getWidth() * p2x) / surfaceView.getWidth()) * 100,
                        (RECT_ROI.bottom / 100f * (surfaceView.getWidth() * p2y) / surfaceView.getWidth()) * 100
                );
            }


            // Target decoding applies only when it is enabled and at least one of its four
            // parameters is non-zero. The position parameters mark the centre of the target rect.
            if(CameraConnector.param_targetDecodingEnabled&&(CameraConnector.param_targetDecodingLeftPosition != 0f || CameraConnector.param_targetDecodingTopPosition != 0f || CameraConnector.param_targetDecodingWidth != 0f || CameraConnector.param_targetDecodingHeight != 0f)){
                // target position is the center; clip the target rect to the 0..100 range
                float leftPos = CameraConnector.param_targetDecodingLeftPosition - CameraConnector.param_targetDecodingWidth / 2f;
                // Example: centre (90, 50) with width 30 and height 20 gives leftPos 75 and topPos
                // 40. Since 75 + 30 > 100, the width is clipped to 25, giving the rect (75, 40,
                // 25, 20).
                float topPos  = CameraConnector.param_targetDecodingTopPosition - CameraConnector.param_targetDecodingHeight / 2f;

                float croppedWidth = CameraConnector.param_targetDecodingWidth;
                if(leftPos>=0){
                    if(CameraConnector.param_targetDecodingWidth + leftPos>100){
                        croppedWidth = 100 - leftPos;
                    }
                } else {
                    // For a negative edge, the part outside is dropped. Example: centre 10 with
                    // width 30 gives leftPos -5 and width 25, and leftPos then becomes 0.
                    croppedWidth = leftPos + CameraConnector.param_targetDecodingWidth;
                }
                float croppedHeight = CameraConnector.param_targetDecodingHeight;
                if(topPos>=0){
                    if(CameraConnector.param_targetDecodingHeight + topPos>100){
                        croppedHeight = 100 - topPos;
                    }
                } else {
                    croppedHeight = topPos + CameraConnector.param_targetDecodingHeight;
                }
                if(!(leftPos>=0)){
                    leftPos = 0;
                }
                if(!(topPos>=0)){
                    topPos = 0;
                }

                // The clipped target goes through the same rotation and visible-window transform
                // as the ROI.
                RectF targetRect = mapROI_toTopLeft(leftPos, topPos, croppedWidth, croppedHeight);
                BarcodeScanner.MWBsetTargetRect( ( (targetRect.left / 100f * (surfaceView.getWidth() * p2x) / surfaceView.getWidth()) + (p1x) ) * 100,
                        ( (targetRect.top  / 100f * (surfaceView.getHeight() * p2y) / surfaceView.getHeight()) + (p1y) ) * 100,
                        (targetRect.right  / 100f * (surfaceView.getWidth()  * p2x) / surfaceView.getWidth()) * 100,
                        (targetRect.bottom / 100f * (surfaceView.getWidth()  * p2y) / surfaceView.getWidth()) * 100);
            } else {
                // An all-zero target rect is set when target decoding is off or every target
                // parameter is zero.
                BarcodeScanner.MWBsetTargetRect(0, 0, 0, 0);
            }
        }
    }

    // Calculate and update newly set zoom parameters (variables)
    public static void updateZoomLevels() {
        // Copies the host levels and clamps them to the camera maximum. Unlike updateZoom, zero
        // levels are kept rather than replaced by defaults.
        firstZoom = param_ZoomLevel1;
        secondZoom = param_ZoomLevel2;
        // The maximum is read from the camera only once and then cached in the static field.
        if (maxZoom == -1) {
            maxZoom = CameraManager.get().getMaxZoom();
        }
        if (maxZoom != -1) {
            // Example: levels 150 and 400 with a maximum of 300 become 150 and 300.
            if (maxZoom < secondZoom) {
                secondZoom = maxZoom;
            }
            if (maxZoom < firstZoom) {
                firstZoom = maxZoom;
            }
        }
    }

    // Update zoom levels
    public void updateZoom() {
        // Either level at zero selects the 150 and 300 defaults, which are applied without
        // clamping to maxZoom.
        if (param_ZoomLevel1 == 0 || param_ZoomLevel2 == 0) {

            firstZoom = 150;
            secondZoom = 300;
        } else {
            firstZoom = param_ZoomLevel1;
            secondZoom = param_ZoomLevel2;
            if (maxZoom == -1) {
                maxZoom = CameraManager.get().getMaxZoom();
            }
            if (maxZoom < secondZoom) {
                secondZoom = maxZoom;
            }
            if (maxZoom < firstZoom) {
                firstZoom = maxZoom;
            }
        }
        // Applies the value for the current zoomLevel and updates the button icon; a level outside
        // 0..2 changes nothing.
        switch (zoomLevel) {
            case 0:
                CameraManager.get().setZoom(100);
                if (zoomButton != null)
                    zoomButton.setImageResource(sActivity.getResources().getIdentifier("zoom", "drawable", sActivity.getPackageName()));
                break;
            case 1:
                CameraManager.get().setZoom(firstZoom);
                if (zoomButton != null)
                    zoomButton.setImageResource(sActivity.getResources().getIdentifier("zoom", "drawable", sActivity.getPackageName()));
                break;
            // At level 2 the zoom_out icon is shown, since the next toggle returns to level 0.
            case 2:
                CameraManager.get().setZoom(secondZoom);
                if (zoomButton != null)
                    zoomButton.setImageResource(sActivity.getResources().getIdentifier("zoom_out", "drawable", sActivity.getPackageName()));
                break;
            default:
                break;
        }
    }

    // Toggle zoom levels (0 - no zoom, 1 - first zoom level, 2 - second zoom level)
    private void toggleZoom() {
        // Cycles 0, 1, 2, 0 and applies the new level at once.
        zoomLevel++;
        if (zoomLevel > 2)
            zoomLevel = 0;

        updateZoom();
    }

    // Update flash based on its last state and update flash icon
    private void updateFlash() {
        // With a torch, the icon, the camera torch and the connector flag all follow flashOn.
        if (CameraManager.get().isTorchAvailable()) {
            if (flashButton != null) {
                if (flashOn) {
                    flashButton.setImageResource(sActivity.getResources().getIdentifier("flashbuttonon", "drawable", sActivity.getApplication().getPackageName()));
                } else {
                    flashButton.setImageResource(sActivity.getResources().getIdentifier("flashbuttonoff", "drawable", sActivity.getApplication().getPackageName()));
                }
                flashButton.postInvalidate();
            }
            CameraManager.get().setTorch(flashOn);
            CameraConnector.param_lightInternalEnable= flashOn;
        } else {
            // Without a torch, the button is hidden and the connector flag is forced off.
            if (flashButton != null) {
                flashButton.setVisibility(View.GONE);
            }
            CameraConnector.param_lightInternalEnable = false;
        }
    }

    // Toggle flash button with user click
    private void toggleFlash() {
        flashOn = !flashOn;
        updateFlash();
    }

    /**
     * The inflated CMB layout; each startScannerView in CMB mode replaces it with a fresh
     * inflation.
     */
    private RelativeLayout overlayView;

    // Start scanner view - this is the function where most of the UI elements are created

    @SuppressLint("NewApi") private void startScannerView() {
        // Only proceed when the camera permission has been granted
        if (ContextCompat.checkSelfPermission(sActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // Without camera permission nothing is built and no permission is requested, so the
            // host must obtain it first.
            MWOverlay.setPaused(sActivity, false);
            sActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Initialized before updateZoom, which calls CameraManager.get().
                    CameraManager.init(sActivity);

                    updateZoom();

                    // Root views are created once per instance and reused. stopScanner only
                    // detaches them, while resetScannerViews drops them so the next start
                    // rebuilds.
                    if (rlFullScreen == null) {
                        rlFullScreen = new RelativeLayout(sActivity);
                        rlSurfaceContainer = new RelativeLayout(sActivity);
                        scrollView = new ScrollView(sActivity);
                        scrollView_s = scrollView;
                        pBar = new ProgressBar(sActivity);
                        RelativeLayout.LayoutParams pBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        pBarParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                        pBar.setLayoutParams(pBarParams);
                        pBar.setVisibility(View.VISIBLE);
                    }
                    scrollView.setFillViewport(true);
                    scrollView.setVerticalScrollBarEnabled(false);
                    scrollView.setOnTouchListener(new View.OnTouchListener() {
                        @SuppressLint("ClickableViewAccessibility")
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Consumes every touch, so the user cannot scroll the oversized
                            // preview; only scrollTo in refreshScannerViewUI positions it.
                            return true;
                        }
                    });
                    // Stays hidden until initCamera has started the preview; pBar spins in its
                    // place meanwhile.
                    scrollView.setVisibility(View.INVISIBLE);

                    if (surfaceView == null) {
                        surfaceView = new SurfaceView(sActivity);
                    }

                    // Uses the container's current size, which is 0 before its first layout.
                    // refreshScannerViewUI replaces these params later.
                    rlFullScreen.setLayoutParams(new RelativeLayout.LayoutParams(rlCameraContainer.getWidth(), rlCameraContainer.getHeight()));

                    // A view can have only one parent, so a reused surfaceView is added only while
                    // it is detached.
                    if (surfaceView.getParent() == null) {
                        rlSurfaceContainer.addView(surfaceView);
                    }

                    // In legacy mode the buttons are built in code as 50 dp squares. Their margins
                    // are set later by refreshScannerViewUI.
                    if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_LEGACY) {
                        // LEGACY OVERLAY
                        if (param_EnableFlash) {
                            int dip = 50;
                            Resources r = sActivity.getResources();
                            int widthHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
                            flashButton = new ImageButton(sActivity);
                            RelativeLayout.LayoutParams flashParamsCum = new RelativeLayout.LayoutParams(widthHeight, widthHeight);
                            flashParamsCum.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            flashParamsCum.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            flashButton.setImageResource(sActivity.getResources().getIdentifier("flashbuttonoff", "drawable", sActivity.getPackageName()));
                            flashButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            flashButton.setBackgroundColor(0x00000000);

                            if (flashButton != null) {
                                flashButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        toggleFlash();
                                    }
                                });
                            }
                            rlSurfaceContainer.addView(flashButton, flashParamsCum);
                            rlSurfaceContainer.bringChildToFront(flashButton);
                        }

                        if (param_EnableZoom) {
                            int dip = 50;
                            Resources r = sActivity.getResources();
                            int widthHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
                            zoomButton = new ImageButton(sActivity);
                            RelativeLayout.LayoutParams zoomParamsCum = new RelativeLayout.LayoutParams(widthHeight, widthHeight);
                            zoomParamsCum.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            zoomParamsCum.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            zoomButton.setImageResource(sActivity.getResources().getIdentifier("zoom", "drawable", sActivity.getPackageName()));
                            zoomButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            zoomButton.setBackgroundColor(0x00000000);

                            if (zoomButton != null) {
                                zoomButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        toggleZoom();
                                    }
                                });
                            }
                            rlSurfaceContainer.addView(zoomButton, zoomParamsCum);
                            rlSurfaceContainer.bringChildToFront(zoomButton);
                        }
                        // The close button is added in full-screen mode even when
                        // param_EnableClose is false. It shares the top-right rule with the flash
                        // button, and refreshScannerViewUI's margins move it toward the visible
                        // bottom.
                        if (param_EnableClose||cameraConnector.scanInFullScreen) {
                            int dip = 50;
                            Resources r = sActivity.getResources();
                            int widthHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
                            closeButton = new ImageButton(sActivity);
                            RelativeLayout.LayoutParams closeParamsCum = new RelativeLayout.LayoutParams(widthHeight, widthHeight);
                            closeParamsCum.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            closeParamsCum.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            closeButton.setImageResource(sActivity.getResources().getIdentifier("close_scanner", "drawable", sActivity.getPackageName()));
                            closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            closeButton.setBackgroundColor(0x00000000);
                            rlSurfaceContainer.addView(closeButton, closeParamsCum);
                            rlSurfaceContainer.bringChildToFront(closeButton);
                        }
                    } else {
                        // The previous inflation is detached, so only one overlay layout sits in
                        // the container.
                        if (PartialView.this.overlayView != null && PartialView.this.overlayView.getParent() != null) {
                            ViewGroup.class.cast(PartialView.this.overlayView.getParent()).removeView(PartialView.this.overlayView);
                        }

                        // CMB OVERLAY
                        PartialView.this.overlayView = (RelativeLayout) sActivity.getLayoutInflater().inflate(cameraConnector.scanInFullScreen?sActivity.getResources().getIdentifier("cmb_scanner_view", "layout", sActivity.getApplication().getPackageName()):sActivity.getResources().getIdentifier("cmb_scanner_partial_view", "layout", sActivity.getApplication().getPackageName()), null);

                        rlSurfaceContainer.addView(overlayView);
                        rlSurfaceContainer.bringChildToFront(overlayView);
                        // Controls are found by view tags in the inflated layout. A layout that
                        // lacks a tag yields null, and that control is skipped below.
                        zoomButton = (ImageButton) overlayView.findViewWithTag("1110");
                        flashButton = (ImageButton) overlayView.findViewWithTag("1111");
                        closeButton = (ImageButton) overlayView.findViewWithTag("1112");
                        pbProgress = (ProgressBar) overlayView.findViewWithTag("1116");

                        if (zoomButton != null) {
                            if (!param_EnableZoom) {
                                zoomButton.setVisibility(View.GONE);
                            } else {
                                zoomButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        toggleZoom();
                                    }
                                });
                            }
                        }

                        if (flashButton != null) {
                            if (!param_EnableFlash) {
                                flashButton.setVisibility(View.GONE);
                            } else {
                                flashButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        toggleFlash();
                                    }
                                });
                            }
                        }
                        if (closeButton != null && !param_EnableClose && !cameraConnector.scanInFullScreen) {
                            closeButton.setVisibility(View.GONE);
                        }
                    }

                    if (softButton != null) {
                        // softButton may still be attached from an earlier start, and a view can
                        // belong to only one parent.
                        if (softButton.getParent() != null) {
                            ((RelativeLayout) softButton.getParent()).removeView(softButton);
                        }

                        // A 70 dp square at top centre; refreshScannerViewUI then moves it near
                        // the visible bottom.
                        int dip = 70;
                        Resources r = sActivity.getResources();
                        int widthHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
                        RelativeLayout.LayoutParams softParams = new RelativeLayout.LayoutParams(widthHeight, widthHeight);
                        softParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        softParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        rlSurfaceContainer.addView(softButton, softParams);
                        rlSurfaceContainer.bringChildToFront(softButton);
                    }

                    // Already on the UI thread here, so this runs at once and sizes the views
                    // before they are attached below. Its 300 ms pass runs after they are
                    // attached.
                    refreshScannerViewUI();

                    scrollView.addView(rlSurfaceContainer);
                    scrollView.setClipToPadding(true);

                    rlFullScreen.addView(scrollView);
                    // The root view enters the host container here; stopScanner removes it again.
                    rlCameraContainer.addView(rlFullScreen);


                    // Added last so the spinner draws above the preview until initCamera hides it.
                    rlFullScreen.addView(pBar);

                    SurfaceHolder surfaceHolder = surfaceView.getHolder();
                    // surfaceChanged on this callback opens the camera; until then no frames are
                    // requested.
                    surfaceHolder.addCallback(PartialView.this);
                    surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                }
            });
        }
    }

    // Refresh overlay according to the current overlay mode
    private void refreshOverlay() {
        // Same attach logic as the UI task in setOverlayMode, skipped while no surfaceView exists.
        if (sActivity != null) {
            sActivity.runOnUiThread(new TimerTask() {
                @Override
                public void run() {
                    if (surfaceView != null) {
                        if (MWOverlay.isAttached == true) {
                            MWOverlay.removeOverlay();
                        }
                        if ((param_OverlayMode & OM_MW) > 0) {
                            if (PartialView.state != State.STOPPED || !showOverlayOnScanningOnly) {
                                MWOverlay.addOverlay(sActivity, surfaceView);
                            }

                            if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_CMB && overlayView != null) {
                                MWOverlay.addViewFinderToView(sActivity, overlayView, cameraConnector.scanInFullScreen);
                            }
                        }

                        if ((param_OverlayMode & OM_IMAGE) > 0) {
                            if (overlayImage!=null) overlayImage.setVisibility(View.VISIBLE);
                        } else {
                            if (overlayImage!=null) overlayImage.setVisibility(View.GONE);
                        }
                    } //if
                } //run
            }); //TimerTask
        } //if
    } //refreshOverlay()


    // Refresh scanner view (positioning & scaling of all views)
    private void refreshScannerViewUI() {
        // Sizes the surface to cover the container at the display's aspect ratio. After 300 ms it
        // centres the visible part and reapplies the ROI and overlays.
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (rlFullScreen!=null) {
                    sActivity.findViewById(android.R.id.content).getWidth();
                    sActivity.findViewById(android.R.id.content).getHeight();

                    WindowManager wm = (WindowManager) sActivity.getSystemService(Context.WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();
                    Point size = new Point();
                    // The display size supplies the aspect ratio the preview keeps, not the camera
                    // resolution.
                    display.getSize(size);


                    // Measured size of the host container; it is 0 before the container's first
                    // layout.
                    double partialViewWidth = rlCameraContainer.getMeasuredWidth() ;

                    double partialViewHeight = rlCameraContainer.getMeasuredHeight();


                    int cameraPreviewHeight;
                    int cameraPreviewWidth;
                    float screenAR;

                    // Example: display 1080x1920 (ratio 1.7778) and container 1080x600. Then
                    // 1.7778 * 1080 = 1920 is at least 600, so the preview is 1080x1920.
                    screenAR = (float) size.y / (float) size.x;

                    // scale the preview to cover the container while keeping the screen aspect ratio
                    if (screenAR * partialViewWidth >= partialViewHeight) {
                        cameraPreviewHeight = (int) Math.round(screenAR * partialViewWidth);
                        cameraPreviewWidth = (int) Math.round(partialViewWidth);

                    } else {
                        // Example: container 1080x2200. Then 1920 < 2200, so the width becomes
                        // 2200 / 1.7778 = 1237.5, rounded to 1238, and the height is 2200.
                        cameraPreviewWidth = (int) Math.round((partialViewHeight) / screenAR);
                        cameraPreviewHeight = (int) Math.round(partialViewHeight);

                    }


                    final float finalCameraHeight = (float) cameraPreviewHeight;
                    final float finalCameraWidth = (float) cameraPreviewWidth;


                    RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams((int) Math.round(partialViewWidth), (int) Math.round(partialViewHeight));
                    scrollView.setLayoutParams(lps);
                    rlFullScreen.setLayoutParams(lps);
                    // FrameLayout params, because this container is the child of the ScrollView;
                    // the surface inside it uses RelativeLayout params.
                    rlSurfaceContainer.setLayoutParams(new FrameLayout.LayoutParams(Math.round(cameraPreviewWidth), Math.round(cameraPreviewHeight)));
                    surfaceView.setLayoutParams(new RelativeLayout.LayoutParams((Math.round(cameraPreviewWidth)), (Math.round(cameraPreviewHeight))));


                    if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_LEGACY) {

                        if (param_EnableFlash) {
                            int dip = 6;
                            Resources r = sActivity.getResources();
                            final int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());

                            RelativeLayout.LayoutParams flashParams = (RelativeLayout.LayoutParams) flashButton.getLayoutParams();
                            // The offset (preview - container) / 2 is where the visible window
                            // starts, so each button sits 6 dp inside the visible top-right
                            // corner.
                            flashParams.topMargin = (int) (finalCameraHeight / 2f - (partialViewHeight) / 2.0) + margin;
                            flashParams.rightMargin = (int) ((finalCameraWidth - partialViewWidth) / 2.0) + margin;
                            flashButton.setLayoutParams(flashParams);
                        }
                        if (param_EnableZoom) {
                            RelativeLayout.LayoutParams zoomParams = (RelativeLayout.LayoutParams) zoomButton.getLayoutParams();
                            int dip = 6;
                            Resources r = sActivity.getResources();
                            final int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
                            // Same offset on the left side places the zoom button 6 dp inside the
                            // visible top-left corner.
                            zoomParams.topMargin = (int) ((finalCameraHeight - partialViewHeight) / 2.0) + margin;
                            zoomParams.leftMargin = (int) ((finalCameraWidth - partialViewWidth) / 2.0) + margin;
                            zoomButton.setLayoutParams(zoomParams);
                        }
                        if (param_EnableClose||cameraConnector.scanInFullScreen) {
                            RelativeLayout.LayoutParams closeParams = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
                            int dip = 6;
                            Resources r = sActivity.getResources();
                            final int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
                            // Top margin = offset + visible height - button size - 6 dp, which
                            // places the close button 6 dp above the visible bottom.
                            closeParams.topMargin = (int) ((finalCameraHeight - partialViewHeight) / 2.0 + partialViewHeight) - closeParams.width - margin;
                            closeParams.rightMargin = (int) ((finalCameraWidth - partialViewWidth) / 2.0) + margin;
                            closeButton.setLayoutParams(closeParams);
                        }
                    } else {
                        if (overlayView != null) {
                            // The overlay takes the visible container's size and is centred in the
                            // oversized surface container, so it covers exactly the visible
                            // window.
                            RelativeLayout.LayoutParams overlayParams = (RelativeLayout.LayoutParams) overlayView.getLayoutParams();
                            overlayParams.height = (int) (partialViewHeight);
                            overlayParams.width = (int) (partialViewWidth);
                            overlayParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                            overlayView.setLayoutParams(overlayParams);
                        } //if
                    } //else


                    if (softButton != null) {
                        RelativeLayout.LayoutParams softParams = (RelativeLayout.LayoutParams) softButton.getLayoutParams();
                        int dip = 6;
                        Resources r = sActivity.getResources();
                        final int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());

                        dip = 80;
                        final int btnWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
                        // Top = offset + visible height - 80 dp + 6 dp, so the 70 dp button ends 4
                        // dp above the visible bottom.
                        softParams.topMargin = (int) ((finalCameraHeight - partialViewHeight) / 2.0 + margin + partialViewHeight - btnWidth);

                        softButton.setLayoutParams(softParams);

                    }

                    // Hidden while the new sizes take effect, and shown again at the end of the
                    // delayed pass.
                    rlSurfaceContainer.setVisibility(View.INVISIBLE);

                    final int previewWidth = cameraPreviewWidth;
                    final int previewHeight = cameraPreviewHeight;


                    // The delay lets a layout pass apply the new params; setAutoRect and scrollTo
                    // read view sizes that only change after layout.
                    new Timer().schedule(new TimerTask() {

                        @Override
                        public void run() {
                            sActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (rlFullScreen!=null) {
                                        // Runs after layout, so setAutoRect reads the new surface
                                        // and scroll view sizes.
                                        setAutoRect();

                                        // center the visible part of the preview inside the container
                                        scrollView.scrollTo((int) (finalCameraWidth / 2f - partialViewWidth / 2f), (int) (finalCameraHeight / 2f - partialViewHeight / 2f));

                                        // The image overlay is created once and sized to the whole
                                        // preview, not only the visible window.
                                        if (PartialView.param_OverlayMode == OM_IMAGE) {
                                            if (overlayImage == null) {
                                                overlayImage = new ImageView(sActivity);
                                                overlayImage.setScaleType(ImageView.ScaleType.FIT_XY);
                                                overlayImage.setImageResource(sActivity.getResources().getIdentifier("overlay_mw", "drawable", sActivity.getPackageName()));
                                                rlSurfaceContainer.addView(overlayImage);
                                            }
                                            RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(Math.round(previewWidth), Math.round(previewHeight));
                                            lps.topMargin = Math.round(finalCameraHeight / 2f - previewHeight / 2);
                                            lps.width = Math.round(previewWidth);
                                            lps.height = Math.round(previewHeight);
                                            lps.topMargin = Math.round(finalCameraHeight / 2f - previewHeight / 2);
                                            overlayImage.setLayoutParams(lps);
                                            if (overlayImage != null) overlayImage.setVisibility(View.VISIBLE);
                                        } else {
                                            if (overlayImage != null) overlayImage.setVisibility(View.GONE);
                                        }

                                        if (PartialView.param_OverlayMode == OM_MW) {
                                            // Removed and re-added so the overlay matches the
                                            // resized surface.
                                            MWOverlay.removeOverlay();
                                            
                                            if (state != State.STOPPED || !showOverlayOnScanningOnly) {
                                                MWOverlay.addOverlay(sActivity, surfaceView);
                                                if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_CMB && overlayView != null) {
                                                    MWOverlay.addViewFinderToView(sActivity, overlayView, cameraConnector.scanInFullScreen);
                                                } //if
                                                MWOverlay.setPaused(sActivity, false);
                                            } //if
                                        } //if
                                        rlFullScreen.requestLayout();
                                        rlSurfaceContainer.setVisibility(View.VISIBLE);
                                    } //if
                                } //run
                            }); //sActivity.runOnUiThread
                        } //run
                    }, 300);
                } //if
            } //run
        }); //sActivity.runOnUiThread

    } //refreshScannerViewUI

    /**
     * Nothing happens here; the camera opens in surfaceChanged, once the surface has a size.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, int format, int width, int height) {
        // A 1 ms timer leaves the callback before initCamera runs back on the UI thread.
        // hasSurface makes later size changes skip reopening the camera.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                sActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!hasSurface) {
                            hasSurface = true;
                            initCamera(holder);
                        }
                    }
                });
            }
        }, 1);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // The next surfaceChanged after a new surface reopens the camera.
        hasSurface = false;
    }

    /**
     * Returns null when no frame exists or rendering throws. Rendering goes through CameraManager,
     * so CameraManager.init must have run.
     */
    public Bitmap getLastFrame() {
        Bitmap bitmap = null;
        if (theLastFrame != null) {
            try {
                bitmap = CameraManager.get().renderCroppedGreyscaleBitmap(theLastFrame, theLastFrameWidth, theLastFrameHeight);
            } catch (Exception exc) {
                bitmap = null;
            }
        }
        return bitmap;
    }

    /**
     * Falls back to getLastFrame while no decoded frame exists.
     */
    public Bitmap getLastDecodedFrame() {
        Bitmap bitmap = null;
        if (theLastDFrame != null) {
            try {
                bitmap = CameraManager.get().renderCroppedGreyscaleBitmap(theLastDFrame, theLastDFrameWidth, theLastDFrameHeight);
            } catch (Exception exc) {
                bitmap = null;
            }
        } else {
            bitmap = getLastFrame();
        }

        return bitmap;
    }

    /**
     * Called by the handler for each MSG_DECODE preview frame. A frame is scanned only while fewer
     * than param_maxThreads workers run and state is not STOPPED; otherwise it is recorded as the
     * last frame and dropped.
     */
    private static void decode(final byte[] data, final int width, final int height) {
        // Clamps the host's limit to the processor count on every frame.
        if (param_maxThreads > MAX_THREADS) {
            param_maxThreads = MAX_THREADS;
        }

        if (data != null) {
            // Stores the reference, not a copy, for every delivered frame, even when no worker
            // starts.
            theLastFrame = data;
            theLastFrameWidth = width;
            theLastFrameHeight = height;
            theLastFrameOrientation = ((WindowManager) sActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            theLastFrameLoaded = false;
        }

        if (activeThreads.get() < param_maxThreads && state != State.STOPPED) {
            // Counted before the worker starts, so frames that arrive meanwhile see it.
            activeThreads.incrementAndGet();
            (new Thread(new Runnable() {
                public void run() {
                    // The worker scans its own copy, which also becomes theLastDFrame on success.
                    final byte[] finalData = data.clone();
                    byte[] rawResult = null;
                    rawResult = BarcodeScanner.MWBscanGrayscaleImage(finalData, width, height);

                    // If stopped during the scan, the results are discarded and no message is
                    // sent.
                    if(state == State.STOPPED){
                        activeThreads.decrementAndGet();
                    } else {
                        final ArrayList<BarcodeScanner.MWResult> mwResults = new ArrayList<>();

                        // Results are parsed only for result type 2, which initDecoder sets.
                        if (rawResult != null && BarcodeScanner.MWBgetResultType()== 2) {

                            BarcodeScanner.MWResults results = new BarcodeScanner.MWResults(rawResult);

                            for (int i = 0; i < results.count; i++) {
                                mwResults.add(results.getResult(i));
                            }
                        }

                        if (mwResults.size() > 0) {
                            // The check and the stop are one step among the workers, so only the
                            // first to find codes reports them and the others discard theirs. The
                            // handler sets STOPPED again on receipt.
                            synchronized (PartialView.class) {
                                if (state == State.STOPPED) {
                                    activeThreads.decrementAndGet();
                                    return;
                                }
                                state = State.STOPPED;
                            }
                            if (data != null) {
                                theLastDFrame = finalData;
                                theLastDFrameWidth = width;
                                theLastDFrameHeight = height;
                                // Records the display rotation at the time of success, like
                                // theLastFrameOrientation.
                                theLastDFrameOrientation = ((WindowManager) PartialView.sActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                            }
                            //Register all found barcodes as duplicates to avoid repeating codes
                            for (BarcodeScanner.MWResult mwResult : mwResults) {
                                BarcodeScanner.MWBsetDuplicate(mwResult.bytes, mwResult.bytesLength);
                            }
                            // A null handler means the scanner was stopped. The results are then
                            // dropped while state stays STOPPED.
                            if (handler != null) {
                                Message message = Message.obtain(handler, MSG_DECODE_SUCCESS, mwResults);
                                if (message != null) {
                                    // arg1 carries the result's type for a single result and -1
                                    // for several.
                                    if (mwResults.size() == 1) {
                                        message.arg1 = mwResults.get(0).type;
                                    } else {
                                        message.arg1 = -1;
                                    }
                                    message.sendToTarget();
                                }
                            }
                        } else {
                            // The handler has no case for this code, so a failure only passes
                            // through getFrame.
                            if (handler != null) {
                                Message message = Message.obtain(handler, MSG_DECODE_FAILED);
                                if (message != null) {
                                    message.sendToTarget();
                                }
                            }
                        }

                        activeThreads.decrementAndGet();
                    }
                }
            })).start();
        }
    }

    /**
     * Records the frame carried by a message only the first time; after that, decode keeps the
     * last frame current.
     */
    private void getFrame(Message msg, int skipFrames) {
        if (!frameRefObtained) {
            frameRefObtained = true;
            if (msg.obj != null) {
                theLastFrame = (byte[]) msg.obj;
                theLastFrameWidth = msg.arg1;
                theLastFrameHeight = msg.arg2;

                theLastFrameOrientation = ((WindowManager) sActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                theLastFrameLoaded = false;
            }
        }
    }

    /**
     * Opens the camera on the ready surface, creates the static handler, and starts the preview,
     * frame requests and autofocus.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        try {

            // The requested preview size must be set before openDriver applies it.
            if (param_EnableHiRes)
                CameraManager.setDesiredPreviewSize(1920, 1080);
            else
                CameraManager.setDesiredPreviewSize(1280, 720);
            // The portrait flag comes from the current configuration, so the camera display
            // orientation matches the screen.
            CameraManager.get().openDriver(surfaceHolder, sActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

            if (maxZoom == -1) {
                maxZoom = CameraManager.get().getMaxZoom();
            }

            // A maximum of 100 or less leaves nothing above the level-0 zoom of 100, so the zoom
            // button is hidden.
            if (maxZoom <= 100) {
                if (zoomButton != null)
                    zoomButton.setVisibility(View.GONE);
            } else {
                if (param_EnableZoom)
                    if (zoomButton != null)
                        zoomButton.setVisibility(View.VISIBLE);
                updateZoom();
            }
        } catch (IOException ioe) {
            // On failure the method returns before the handler, preview and frame requests exist,
            // so the spinner stays and nothing is decoded.
            return;
        } catch (RuntimeException e) {
            return;
        }

        // Created once and shared statically; stopScanner sets it to null, so every restart builds
        // a new one.
        if (handler == null) {
            // Bound to the UI thread's looper, since initCamera is reached through runOnUiThread.
            handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    // Runs for every message, including autofocus and failure messages.
                    getFrame(message, 1);

                    switch (message.what) {
                        case MSG_DECODE_SUCCESS:
                            // A result that a worker posted before the scanner stopped belongs to
                            // a handler the scanner has since dropped.
                            if (message.getTarget() != handler) break;
                            // Decoding stops before the callback. Scanning continues only after
                            // resumeScanning or turnDecoder_ON_OFF(true).
                            state = State.STOPPED;

                            cameraConnector.foundBarcode((ArrayList<BarcodeScanner.MWResult>) message.obj);
                            break;
                        case MSG_AUTOFOCUS:
                            // Autofocus is re-requested only while running, so stopping ends the
                            // autofocus loop until the next start.
                            if (state == State.PREVIEW || state == State.DECODING) {
                                CameraManager.get().requestAutoFocus(handler, MSG_AUTOFOCUS);
                            }
                            break;
                        case MSG_DECODE:
                            decode((byte[]) message.obj, message.arg1, message.arg2);
                            break;
                    }
                    // Returning false also lets Handler.handleMessage run, which does nothing for
                    // a plain Handler.
                    return false;
                }
            });
        }


        Camera.CameraInfo info = new Camera.CameraInfo();
        cameraOrientation270 = false;

        // Reads the facing camera that CameraManager.USE_FRONT_CAMERA selects.
        Camera.getCameraInfo(CameraManager.USE_FRONT_CAMERA ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK, info);

        // The decoder flag depends on whether the sensor is mounted at 270 degrees, which also
        // sets cameraOrientation270.
        if (info.orientation == 270) {
            BarcodeScanner.MWBenableFlag(0, 24);
            cameraOrientation270 = true;
        } else
            BarcodeScanner.MWBenableFlag(0, 16);

        CameraManager.get().startPreview();
        // startingState is STOPPED from the constructor, so the preview runs without decoding
        // until the host enables it.
        state = startingState;
        // Frame delivery and autofocus both route to the handler, which drives decode and
        // re-requests autofocus.
        CameraManager.get().requestPreviewFrame(handler, MSG_DECODE);
        CameraManager.get().requestAutoFocus(handler, MSG_AUTOFOCUS);

        // On the first start, the preview is shown and the spinner hidden.
        if (scrollView != null && scrollView.getVisibility() != View.VISIBLE) {
            scrollView.setVisibility(View.VISIBLE);
            pBar.setVisibility(View.GONE);
        }

    }

    /**
     * Posted to the UI thread, where it stops decoding, resets zoom and torch, and then detaches
     * every view of this instance.
     */
    private void stopScanner() {
        // Makes sure to reset and remove all views for the specific instance that called the close method
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stop recognition
                state = State.STOPPED;

                // The next startScannerView calls updateZoom, so the preview restarts unzoomed.
                zoomLevel = 0;

                // Turns the torch off if it is on, which also updates the connector flag.
                turnFlash_ON_OFF(false);

                // Further frames go to a fresh Handler without a callback, so they are dropped.
                CameraManager.get().requestPreviewFrame(new Handler(), MSG_DECODE);

                // Views are torn down only if they were built.
                if (rlFullScreen!=null) {
                    if (param_OverlayMode==OM_MW) {
                        MWOverlay.removeOverlay();
                    } else if (rlSurfaceContainer != null && param_OverlayMode == OM_IMAGE) {
                        rlSurfaceContainer.removeView(overlayImage);
                    }
                    // The preview stops before the surface leaves the hierarchy.
                    CameraManager.get().stopPreview();
                    rlSurfaceContainer.removeAllViews();
                    // Detached now: the next start's delayed pass makes and adds a new one.
                    overlayImage = null;
                    scrollView.removeView(rlSurfaceContainer);
                    rlFullScreen.removeAllViews();
                    if (rlFullScreen.getParent()!=null) {
                        ((ViewGroup) rlFullScreen.getParent()).removeView(rlFullScreen);
                    }
                    // Results still posted to the old handler are ignored by the getTarget check,
                    // and initCamera builds a new handler.
                    handler = null;
                    // Cancels any countdown. With none running, the failure is absorbed inside
                    // stopProgressBarUpdate.
                    stopProgressBarUpdate();
                }
            }
        });
    }

    /**
     * Drops the view references so the next startScannerView rebuilds everything from scratch.
     */
    public void resetScannerViews() {
        rlFullScreen = null;
        rlSurfaceContainer = null;
        surfaceView = null;
        scrollView = null;
        overlayImage = null;
        flashButton = null;
        closeButton = null;
        sPartialView = null;

        // After this, pausing the activity no longer closes the scanner or the camera driver.
        sActivity.getApplication().unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
    } //resetScannerViews

    /**
     * The assignment is posted to the UI thread and takes effect at the next startScannerView.
     */
    public void setSoftTrigger(final RelativeLayout st) {
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                softButton = st;
            }
        });
    }


    /**
     * Starts a countdown on pbProgress from timeMilliseconds down to 0 in 250 ms steps; 0 hides
     * the bar instead.
     */
    public void resetProgressBar(int timeMilliseconds){
        if(progressHandler!=null) stopProgressBarUpdate();
        if(pbProgress!=null) {
            if(timeMilliseconds==0){
                pbProgress.setVisibility(View.GONE);
            } else {
                pbProgress.setVisibility(View.VISIBLE);
                progressBarCurrentDuration = 0;
                pbProgress.setMax(timeMilliseconds);
                startProgressBarUpdate();
            }
        }
    }
    /**
     * Milliseconds elapsed in the current countdown; resetProgressBar sets it back to 0.
     */
    int progressBarCurrentDuration = 0;

    /**
     * new Handler() binds to the calling thread's looper, so this must be called on a thread that
     * has one. The first tick runs at once.
     */
    private void startProgressBarUpdate(){
        progressHandler = new Handler();
        mProgressUpdater.run();
    }

    /**
     * Example with 1000 ms: the progress reads 750, 500, 250, then 0, after which the countdown
     * stops, for four ticks in all.
     */
    Runnable mProgressUpdater = new Runnable() {
        @Override
        public void run() {
            progressBarCurrentDuration+=250;
            pbProgress.setProgress(pbProgress.getMax()-progressBarCurrentDuration);
            if(progressBarCurrentDuration >= pbProgress.getMax()){
                stopProgressBarUpdate();
                } else {
                    progressHandler.postDelayed(mProgressUpdater, 250);
                }
        }
    };

    /**
     * Called with no countdown running, the null handler's exception is caught and ignored.
     */
    private void stopProgressBarUpdate(){
        try {
            progressHandler.removeCallbacks(mProgressUpdater);
            progressHandler = null;
        } catch (Exception e){

        }


    }

    /**
     * Adjusts the camera orientation, resolution and ROI whenever the watched view changes size in
     * both directions.
     */
    private View.OnLayoutChangeListener contentLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Both the right and bottom edges must change, as on a rotation; a change of height
            // alone leaves everything as it is.
            if (right != oldRight && bottom != oldBottom) {
                if (CameraManager.get().camera!=null) {
                    CameraManager.get().setCameraDisplayOrientation(CameraManager.USE_FRONT_CAMERA ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK, CameraManager.get().camera, (sActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT));
                }

                // swap camera resolution width and height
                int tmp = CameraConnector.cameraResolution.x;
                // Example: 720x1280 becomes 1280x720, so measureViews crops against the new
                // orientation.
                CameraConnector.cameraResolution.x = CameraConnector.cameraResolution.y;
                CameraConnector.cameraResolution.y = tmp;

                refreshScannerViewUI();                                 // refresh UI for the new layout
                CameraConnector.cameraFOV = getCameraFOV();
                // For pixel ROIs, config false skips storing new values and only re-runs
                // setAutoRect with the stored percent ROI.
                if (!CameraConnector.usePercentageROI) {
                    PartialView.setDecoderROI(new int[4], CameraConnector.usePercentageROI, false);
                }
            }
        }
    };

    /**
     * Only the pause callback acts; the other callbacks are empty.
     */
    private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {
            // The camera is released when any activity of the app pauses.
            sActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    closeScanner();
                    // closeScanner's teardown runs at once on this UI thread, so the preview is
                    // stopped before the driver closes.
                    CameraManager.get().closeDriver();
                }
            });
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }

    };
} //PartialView
