// Stand-in for the overlay class of the camera barcode library (com.manateeworks.MWOverlay), which
// this project cannot include. It has only the members the SDK calls, written from those calls. It
// keeps the overlay settings and whether the overlay is attached; it draws nothing.
package com.manateeworks;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

/**
 * Overlay over the camera preview. All members are static.
 */
public class MWOverlay {

    /**
     * OM_LEGACY: the SDK builds its buttons in code. OM_CMB: the SDK inflates its cmb_scanner_view
     * or cmb_scanner_partial_view layout and adds the view finder to it.
     */
    public enum OverlayMode {OM_LEGACY, OM_CMB}

    public enum PauseMode {PM_NONE, PM_PAUSE, PM_STOP_BLINKING}

    public static OverlayMode overlayMode = OverlayMode.OM_CMB;
    public static PauseMode pauseMode = PauseMode.PM_NONE;

    public static int viewportLineColor = Color.WHITE;
    public static int viewportLineWidth = 1;
    public static float viewportLineAlpha = 1;
    public static boolean isViewportVisible = true;
    public static int blinkingLineWidth = 1;
    public static float blinkingLineAlpha = 1;
    public static boolean isBlinkingLineVisible = true;
    public static int locationLineColor = Color.GREEN;
    public static int targetRectLineColor = Color.RED;

    /**
     * True from addOverlay to removeOverlay.
     */
    public static boolean isAttached = false;

    private static boolean paused = false;

    public static void addOverlay(Activity activity, SurfaceView surfaceView) {
        isAttached = true;
    }

    public static void removeOverlay() {
        isAttached = false;
    }

    public static void setPaused(Activity activity, boolean pause) {
        paused = pause;
    }

    public static void addViewFinderToView(Activity activity, RelativeLayout overlayView, boolean fullScreen) {
    }

    /**
     * Would draw four points per code, given in pixels of an imageWidth x imageHeight frame.
     */
    public static void showLocations(PointF[] points, int imageWidth, int imageHeight) {
    }
}
