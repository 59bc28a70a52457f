package com.solvilio.mobile.barcode.sdk;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.manateeworks.CameraManager;
import com.solvilio.dataman.sdk.Events;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * What the camera reader's tests stand on: an Activity with the CAMERA permission, a back camera
 * and a container for the preview; the preview's surface, which the window would give; and the
 * picture the camera stand-in sees, with codes drawn by ZXing. Waits run the main looper.
 */
public class CameraStage
{
	public final Events events = new Events();
	public final Activity activity;
	public final RelativeLayout container;
	private SurfaceView surface;

	public CameraStage()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		container = new RelativeLayout(activity);
		activity.setContentView(container);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A camera reader device with these preview options, its listener recording into events. */
	public ReaderDevice device(int mode, int previewOptions, ViewGroup container)
	{
		ReaderDevice device = container == null ? ReaderDevice.getPhoneCameraDevice(activity, mode, previewOptions)
				: ReaderDevice.getPhoneCameraDevice(activity, mode, previewOptions, container);
		device.setReaderDeviceListener(new ReaderDevice.ReaderDeviceListener()
		{
			public void onConnectionStateChanged(ReaderDevice d)
			{
				events.add("state", d.getConnectionState());
			}

			public void onAvailabilityChanged(ReaderDevice d)
			{
			}

			public void onReadResultReceived(ReaderDevice d, ReadResults results)
			{
				events.add("read", results);
			}
		});
		return device;
	}

	/** Text and symbology of each code read; the first result stands for all when there are several. */
	public static List<String> texts(ReadResults results)
	{
		List<String> texts = new ArrayList<>();
		for (ReadResult result : results.getCount() > 1 ? results.getSubResults() : results)
			if (result.isGoodRead())
				texts.add(result.getReadString() + " " + result.getSymbology());
		return texts;
	}

	/** Runs the main looper, its clock keeping pace with real time, while waiting up to 10 s for the event. */
	public Object[] await(String name) throws Exception
	{
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; step())
		{
			Object[] event = events.poll(name, 0);
			if (event != null)
				return event;
		}
		fail("no " + name);
		return null;
	}

	/** Runs the main looper for that many milliseconds, its clock keeping pace with real time. */
	public void idle(int millis) throws Exception
	{
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; )
			step();
	}

	private long stepped = System.currentTimeMillis();

	/** Waits 10 ms, then moves the main looper's clock on by the time that passed since the last step. */
	private void step() throws Exception
	{
		Thread.sleep(10);
		long now = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - stepped));
		stepped = now;
	}

	/**
	 * Does what the window does on a device once a scan opened the preview under root: the
	 * preview's surface is there once its view is attached, and went away when the view was
	 * detached at the last scan's end.
	 */
	public void preview(View root) throws Exception
	{
		if (surface != null)
			for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks()))
				callback.surfaceDestroyed(surface.getHolder());
		long end = System.currentTimeMillis() + 10000;
		while ((surface = find(root)) == null || shadowOf(surface).getFakeSurfaceHolder().getCallbacks().isEmpty())
		{
			assertTrue("no preview", System.currentTimeMillis() < end);
			idle(10);
		}
		shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBX_8888, container.getWidth(), container.getHeight());
	}

	/** The full-screen scanner's window, once its dialog shows. */
	public View dialog() throws Exception
	{
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; idle(10))
		{
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing())
				return dialog.getWindow().getDecorView();
		}
		fail("no dialog");
		return null;
	}

	public static SurfaceView find(View view)
	{
		if (view instanceof SurfaceView)
			return view.isAttachedToWindow() ? (SurfaceView) view : null;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				SurfaceView found = find(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	/** Points the camera at a white picture with these codes side by side, left to right. */
	public static void look(Object... formatsAndTexts) throws Exception
	{
		show(picture(false, formatsAndTexts));
	}

	/** The same, with the codes turned a quarter: a linear code's bars lie across. */
	public static void lookTurned(Object... formatsAndTexts) throws Exception
	{
		show(picture(true, formatsAndTexts));
	}

	private static void show(byte[] png) throws Exception
	{
		File file = File.createTempFile("codes", ".png");
		file.deleteOnExit();
		Files.write(file.toPath(), png);
		System.setProperty(CameraManager.IMAGE_PROPERTY, file.getPath());
	}

	/** A PNG of a white picture, 240 high, with 200 x 200 codes 300 apart from (20, 20). */
	public static byte[] picture(boolean turned, Object... formatsAndTexts) throws Exception
	{
		BufferedImage image = new BufferedImage(300 * formatsAndTexts.length / 2 + 40, 240, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				image.setRGB(x, y, 0xFFFFFFFF);
		for (int i = 0; i < formatsAndTexts.length; i += 2)
		{
			BitMatrix code = new MultiFormatWriter().encode((String) formatsAndTexts[i + 1], (BarcodeFormat) formatsAndTexts[i], 200, 200);
			for (int y = 0; y < code.getHeight(); y++)
				for (int x = 0; x < code.getWidth(); x++)
					image.setRGB(20 + 300 * i / 2 + x, 20 + y, (turned ? code.get(y, x) : code.get(x, y)) ? 0xFF000000 : 0xFFFFFFFF);
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}
}
