// Stand-in for the camera class of the camera barcode library (com.manateeworks.CameraManager),
// which this project cannot include. It has only the members the SDK calls, written from those
// calls. It opens android.hardware.Camera, but the preview frames it delivers are made from an
// image file named by the system property standin.camera.image (any format javax.imageio reads:
// PNG, JPEG, BMP, GIF), or are blank white when the property is unset or the file cannot be read.
// Its zoom and torch are set on the camera's parameters (zoom ratio, flash mode).
package com.manateeworks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * The camera device. While the preview runs, a frame goes every FRAME_INTERVAL ms, on the main
 * looper, to the handler last given to requestPreviewFrame, until another handler is given or
 * the preview stops.
 */
public class CameraManager {

    /**
     * The system property naming the image the camera sees. It is read at every frame, and the
     * file is read again when its path, size or modification time changes.
     */
    public static final String IMAGE_PROPERTY = "standin.camera.image";

    public static boolean USE_FRONT_CAMERA = false;

    /**
     * Milliseconds from the end of one focusing to the answer of requestAutoFocus.
     */
    public static int REFOCUSING_DELAY = 3000;

    private static final int FRAME_INTERVAL = 100;
    private static final int FOCUS_TIME = 100;
    /**
     * Largest zoom in percent of the unzoomed picture.
     */
    private static final int MAX_ZOOM = 400;

    private static CameraManager cameraManager;
    private static int desiredWidth = 1280;
    private static int desiredHeight = 720;

    /**
     * Not null while the camera is open.
     */
    public Camera camera;

    private int previewWidth;
    private int previewHeight;
    private boolean previewing = false;
    private Handler frameHandler;
    private Handler previewHandler;
    private int previewMessage;
    private boolean torch = false;
    private int zoom = 100;
    private int displayOrientation = 0;

    private String imagePath;
    private long imageModified;
    private long imageLength;
    private int frameWidth;
    private int frameHeight;
    private byte[] frame;

    private final Runnable frameTask = new Runnable() {
        @Override
        public void run() {
            if (!previewing) {
                return;
            }
            if (previewHandler != null) {
                Message.obtain(previewHandler, previewMessage, previewWidth, previewHeight, nextFrame()).sendToTarget();
            }
            frameHandler.postDelayed(this, FRAME_INTERVAL);
        }
    };

    private CameraManager() {
    }

    /**
     * Creates the instance on the first call; later calls keep it, and an open camera stays open.
     */
    public static void init(Context context) {
        if (cameraManager == null) {
            cameraManager = new CameraManager();
        }
    }

    public static CameraManager get() {
        return cameraManager;
    }

    /**
     * Preview size for the next openDriver, in the sensor's orientation.
     */
    public static void setDesiredPreviewSize(int width, int height) {
        desiredWidth = width;
        desiredHeight = height;
    }

    /**
     * Opens the front or back camera (USE_FRONT_CAMERA) unless one is open already, shows the
     * preview on holder and sets the preview size and display orientation.
     */
    public void openDriver(SurfaceHolder holder, boolean portrait) throws IOException {
        if (camera == null) {
            int facing = facingOf(USE_FRONT_CAMERA);
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras() && camera == null; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == facing) {
                    camera = Camera.open(i);
                }
            }
            if (camera == null && !USE_FRONT_CAMERA) {
                camera = Camera.open();
            }
            if (camera == null) {
                throw new IOException("No camera facing " + facing);
            }
        }
        camera.setPreviewDisplay(holder);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(desiredWidth, desiredHeight);
        // zoom ratios from 100 to MAX_ZOOM in steps of 1 %
        StringBuilder ratios = new StringBuilder("100");
        for (int ratio = 101; ratio <= MAX_ZOOM; ratio++) {
            ratios.append(',').append(ratio);
        }
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", MAX_ZOOM - 100);
        parameters.set("zoom-ratios", ratios.toString());
        camera.setParameters(parameters);
        previewWidth = desiredWidth;
        previewHeight = desiredHeight;
        setCameraDisplayOrientation(facingOf(USE_FRONT_CAMERA), camera, portrait);
        applyZoomAndTorch();
    }

    public void closeDriver() {
        stopPreview();
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    public void startPreview() {
        if (camera == null || previewing) {
            return;
        }
        camera.startPreview();
        previewing = true;
        frameHandler = new Handler(Looper.getMainLooper());
        frameHandler.postDelayed(frameTask, FRAME_INTERVAL);
    }

    public void stopPreview() {
        if (!previewing) {
            return;
        }
        previewing = false;
        frameHandler.removeCallbacks(frameTask);
        if (camera != null) {
            camera.stopPreview();
        }
    }

    /**
     * Frames go to handler as Message(what, arg1 = width, arg2 = height, obj = the luminance
     * bytes, width * height of them) from now on.
     */
    public void requestPreviewFrame(Handler handler, int what) {
        previewHandler = handler;
        previewMessage = what;
    }

    /**
     * Sends Message(what) with no object to handler FOCUS_TIME + REFOCUSING_DELAY ms later; the
     * stand-in has no lens to focus.
     */
    public void requestAutoFocus(Handler handler, int what) {
        if (camera == null) {
            return;
        }
        handler.sendMessageDelayed(Message.obtain(handler, what), FOCUS_TIME + REFOCUSING_DELAY);
    }

    /**
     * Size of the preview frames in the sensor's orientation, or null while the camera is closed.
     */
    public Point getCurrentResolution() {
        if (camera == null) {
            return null;
        }
        return new Point(previewWidth, previewHeight);
    }

    /**
     * In percent of the unzoomed picture; -1 while the camera is closed.
     */
    public int getMaxZoom() {
        if (camera == null) {
            return -1;
        }
        return MAX_ZOOM;
    }

    /**
     * In percent; 100 is no zoom. The camera, now or once open, zooms to the nearest ratio.
     */
    public void setZoom(int percent) {
        zoom = percent;
        applyZoomAndTorch();
    }

    public boolean isTorchAvailable() {
        return true;
    }

    /**
     * The camera's flash, now or once open, is the torch or off.
     */
    public void setTorch(boolean on) {
        torch = on;
        applyZoomAndTorch();
    }

    private void applyZoomAndTorch() {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setZoom(Math.max(0, Math.min(MAX_ZOOM, zoom) - 100));
            parameters.setFlashMode(torch ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
        }
    }

    /**
     * An ARGB_8888 picture of the whole width x height luminance plane of data.
     */
    public Bitmap renderCroppedGreyscaleBitmap(byte[] data, int width, int height) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int y = data[i] & 0xFF;
            pixels[i] = 0xFF000000 | (y << 16) | (y << 8) | y;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    public void setCameraDisplayOrientation(int cameraFacing, Camera cam, boolean portrait) {
        displayOrientation = portrait ? 90 : 0;
        cam.setDisplayOrientation(displayOrientation);
    }

    private static int facingOf(boolean front) {
        return front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    /**
     * A copy of the current picture, previewWidth x previewHeight luminance bytes. The image is
     * centred on white, and shrunk to fit when it is larger than the frame.
     */
    private byte[] nextFrame() {
        String path = System.getProperty(IMAGE_PROPERTY);
        File file = path == null || path.isEmpty() ? null : new File(path);
        long modified = file == null ? 0 : file.lastModified();
        long length = file == null ? 0 : file.length();
        boolean changed = frame == null || frameWidth != previewWidth || frameHeight != previewHeight
                || !(path == null ? imagePath == null : path.equals(imagePath))
                || modified != imageModified || length != imageLength;
        if (changed) {
            frame = new byte[previewWidth * previewHeight];
            Arrays.fill(frame, (byte) 255);
            BufferedImage image = null;
            if (file != null && file.isFile()) {
                try {
                    image = ImageIO.read(file);
                } catch (IOException e) {
                    image = null;
                }
            }
            if (image != null) {
                drawCentred(image, frame, previewWidth, previewHeight);
            }
            imagePath = path;
            imageModified = modified;
            imageLength = length;
            frameWidth = previewWidth;
            frameHeight = previewHeight;
        }
        return frame.clone();
    }

    private static void drawCentred(BufferedImage image, byte[] frame, int width, int height) {
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        int[] argb = image.getRGB(0, 0, imageWidth, imageHeight, null, 0, imageWidth);
        int[] grey = new int[argb.length];
        for (int i = 0; i < argb.length; i++) {
            int a = (argb[i] >>> 24) & 0xFF;
            int r = (argb[i] >> 16) & 0xFF;
            int g = (argb[i] >> 8) & 0xFF;
            int b = argb[i] & 0xFF;
            int y = (299 * r + 587 * g + 114 * b) / 1000;
            // transparent parts show the white behind the picture
            grey[i] = (y * a + 255 * (255 - a)) / 255;
        }

        double scale = Math.min(1.0, Math.min((double) width / imageWidth, (double) height / imageHeight));
        int drawWidth = Math.max(1, (int) (imageWidth * scale));
        int drawHeight = Math.max(1, (int) (imageHeight * scale));
        int offsetX = (width - drawWidth) / 2;
        int offsetY = (height - drawHeight) / 2;
        for (int y = 0; y < drawHeight; y++) {
            int sy0 = (int) ((long) y * imageHeight / drawHeight);
            int sy1 = Math.max(sy0 + 1, (int) ((long) (y + 1) * imageHeight / drawHeight));
            for (int x = 0; x < drawWidth; x++) {
                int sx0 = (int) ((long) x * imageWidth / drawWidth);
                int sx1 = Math.max(sx0 + 1, (int) ((long) (x + 1) * imageWidth / drawWidth));
                int sum = 0;
                for (int sy = sy0; sy < sy1; sy++) {
                    for (int sx = sx0; sx < sx1; sx++) {
                        sum += grey[sy * imageWidth + sx];
                    }
                }
                frame[(offsetY + y) * width + offsetX + x] = (byte) (sum / ((sy1 - sy0) * (sx1 - sx0)));
            }
        }
    }
}
