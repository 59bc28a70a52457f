package com.solvilio.mobile.barcode.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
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
import com.solvilio.dataman.sdk.ConnectionState;
import com.solvilio.dataman.sdk.DmccResponse;
import com.solvilio.dataman.sdk.Events;
import com.solvilio.dataman.sdk.exceptions.CameraPermissionException;
import com.solvilio.dataman.sdk.exceptions.UnsupportedCameraModeException;
import com.solvilio.mobile.barcode.sdk.ReaderDevice.Symbology;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The phone camera as a reader, through ReaderDevice in an Activity. The camera sees the image
 * file named by CameraManager.IMAGE_PROPERTY; the tests draw codes into it with ZXing.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneCameraTest
{
	private final Events events = new Events();
	private Activity activity;
	private RelativeLayout container;
	private ReaderDevice device;
	private SurfaceView surface;

	@Before
	public void setUp()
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

	@After
	public void tearDown() throws Exception
	{
		System.clearProperty(CameraManager.IMAGE_PROPERTY);
		if (device != null && device.getConnectionState() == ConnectionState.Connected)
		{
			device.disconnect();
			idle(500);
		}
	}

	/** A camera reader device with every listener recording into events. */
	private ReaderDevice device(int mode, ViewGroup container)
	{
		device = container == null ? ReaderDevice.getPhoneCameraDevice(activity, mode, 0)
				: ReaderDevice.getPhoneCameraDevice(activity, mode, 0, container);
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

	private ReaderDevice connected(Symbology... enabled) throws Exception
	{
		device(0, container).connect((d, e) -> events.add("connected", e));
		assertNull(await("connected")[1]);
		for (Symbology symbology : enabled)
			assertNull(command("SET " + symbology.getDMCC() + " ON"));
		return device;
	}

	/** Sends a DMCC command and returns its error, or null. */
	private Throwable command(String command) throws Exception
	{
		device.getDataManSystem().sendCommand(command, (d, r) -> events.add("reply", r));
		return ((DmccResponse) await("reply")[1]).getError();
	}

	private void enable(Symbology symbology, boolean on) throws Exception
	{
		device.setSymbologyEnabled(symbology, on, (d, s, enabled, e) -> events.add("set", e));
		assertNull(await("set")[1]);
	}

	private Object isEnabled(Symbology symbology) throws Exception
	{
		device.isSymbologyEnabled(symbology, (d, s, enabled, e) -> events.add("enabled", enabled));
		return await("enabled")[1];
	}

	/** Runs the main looper, its clock keeping pace with real time, while waiting up to 10 s for the event. */
	private Object[] await(String name) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Object[] event = events.poll(name, 10);
			if (event != null)
				return event;
		}
		fail("no " + name);
		return null;
	}

	/** Runs the main looper for that many milliseconds, its clock keeping pace with real time. */
	private void idle(int millis) throws Exception
	{
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10))
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
	}

	/**
	 * Triggers a scan and does what the window does on a device: the preview's surface is there
	 * once its view is attached, and went away when the view was detached at the last scan's end.
	 */
	private void startScanning() throws Exception
	{
		if (surface != null)
			for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks()))
				callback.surfaceDestroyed(surface.getHolder());
		device.startScanning();
		long end = System.currentTimeMillis() + 10000;
		while ((surface = find(container)) == null || shadowOf(surface).getFakeSurfaceHolder().getCallbacks().isEmpty())
		{
			assertTrue("no preview", System.currentTimeMillis() < end);
			idle(10);
		}
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		holder.emitSurfaceChanged(PixelFormat.RGBX_8888, container.getWidth(), container.getHeight());
	}

	/** Scans the codes the camera sees and returns what was read. */
	private ReadResults scan() throws Exception
	{
		startScanning();
		ReadResults results = (ReadResults) await("read")[1];
		idle(500);
		return results;
	}

	/** Scans for a while with codes that must not be read, then stops: a no-read must come. */
	private ReadResults scanAndStop() throws Exception
	{
		startScanning();
		idle(2000);
		device.stopScanning();
		ReadResults results = (ReadResults) await("read")[1];
		idle(500);
		return results;
	}

	private static SurfaceView find(View view)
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
	private static void look(Object... formatsAndTexts) throws Exception
	{
		show(false, formatsAndTexts);
	}

	/** The same, with the codes turned a quarter: a linear code's bars lie across. */
	private static void lookTurned(Object... formatsAndTexts) throws Exception
	{
		show(true, formatsAndTexts);
	}

	private static void show(boolean turned, Object... formatsAndTexts) throws Exception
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
		File file = File.createTempFile("codes", ".png");
		file.deleteOnExit();
		ImageIO.write(image, "png", file);
		System.setProperty(CameraManager.IMAGE_PROPERTY, file.getPath());
	}

	/** Text and symbology of each code read; the first result stands for all when there are several. */
	private static List<String> texts(ReadResults results)
	{
		List<String> texts = new ArrayList<>();
		for (ReadResult result : results.getCount() > 1 ? results.getSubResults() : results)
			if (result.isGoodRead())
				texts.add(result.getReadString() + " " + result.getSymbology());
		return texts;
	}

	@Test
	public void connectsAndAnswersItsDeviceType() throws Exception
	{
		for (ViewGroup preview : new ViewGroup[] {null, container})
		{
			device(0, preview).connect((d, e) -> events.add("connected", e));
			assertNull(await("connected")[1]);
			assertEquals(ConnectionState.Connected, device.getConnectionState());
			device.getDataManSystem().sendCommand("GET DEVICE.TYPE", (d, r) -> events.add("reply", r.getPayLoad()));
			assertEquals("MX-Mobile", await("reply")[1]);
			device.disconnect();
			idle(500);
		}
	}

	@Test
	public void connectFailsWithoutCameraPermissionOrInAimerMode() throws Exception
	{
		device(2, container).connect((d, e) -> events.add("connected", e));
		assertTrue(await("connected")[1] instanceof UnsupportedCameraModeException);

		shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
		device(0, container).connect((d, e) -> events.add("connected", e));
		assertTrue(await("connected")[1] instanceof CameraPermissionException);
		assertEquals(ConnectionState.Disconnected, device.getConnectionState());
	}

	@Test
	public void scanReadsTheCodeInView() throws Exception
	{
		connected(Symbology.QR, Symbology.C128);
		look(BarcodeFormat.QR_CODE, "QR text");
		assertEquals(List.of("QR text QR"), texts(scan()));
		look(BarcodeFormat.CODE_128, "C128 text");
		assertEquals(List.of("C128 text Code 128"), texts(scan()));

		assertNull(command("SET MULTICODE.NUMBER-OF-CODES 2"));
		look(BarcodeFormat.CODE_128, "left", BarcodeFormat.QR_CODE, "right");
		assertEquals(List.of("left Code 128", "right QR"), texts(scan()));

		System.clearProperty(CameraManager.IMAGE_PROPERTY);
		ReadResults none = scanAndStop();
		assertEquals(1, none.getCount());
		assertFalse(none.getResultAt(0).isGoodRead());
	}

	@Test
	public void onlyEnabledSymbologiesAreRead() throws Exception
	{
		connected();
		look(BarcodeFormat.CODE_128, "C128 text");
		enable(Symbology.C128, true);
		assertEquals(true, isEnabled(Symbology.C128));
		assertEquals(List.of("C128 text Code 128"), texts(scan()));

		enable(Symbology.C128, false);
		assertEquals(false, isEnabled(Symbology.C128));
		assertEquals(List.of(), texts(scanAndStop()));

		enable(Symbology.C128, true);
		device.resetConfig((d, e) -> events.add("reset", e));
		assertNull(await("reset")[1]);
		assertEquals(false, isEnabled(Symbology.C128));
	}

	@Test
	public void aCodeSeenAgainIsNotReadTwice() throws Exception
	{
		connected(Symbology.QR, Symbology.C128);
		for (String setting : new String[] {"MULTICODE.NUMBER-OF-CODES 3", "MULTICODE.MAX-NUMBER-OF-CODES 2 2",
				"MULTICODE.MAX-NUMBER-OF-CODES 3 2", "MULTICODE.ALLOW-REREAD 5", "MULTICODE.ALLOW-PARTIAL ON"})
			assertNull(command("SET " + setting));
		// Every frame shows both codes; after the first, each is a re-read of its own group.
		look(BarcodeFormat.CODE_128, "left", BarcodeFormat.QR_CODE, "right");
		assertEquals(List.of("left Code 128", "right QR"), texts(scanAndStop()));
	}

	@Test
	public void telepenCanBeSwitchedOff() throws Exception
	{
		connected();
		enable(Symbology.TELEPEN, true);
		assertEquals(true, isEnabled(Symbology.TELEPEN));
		enable(Symbology.TELEPEN, false);
		assertEquals(false, isEnabled(Symbology.TELEPEN));
	}

	@Test
	public void symbolOrientationChoosesTheDirectionsRead() throws Exception
	{
		connected(Symbology.C128);
		lookTurned(BarcodeFormat.CODE_128, "across");
		assertEquals(List.of("across Code 128"), texts(scan()));
		// 1: along the rows only, so bars lying across are not read
		assertNull(command("SET DECODER.1D-SYMBOLORIENTATION 1"));
		assertEquals(List.of(), texts(scanAndStop()));
	}

	@Test
	public void disconnectClosesTheCamera() throws Exception
	{
		connected(Symbology.QR);
		startScanning();
		idle(500);
		Camera camera = CameraManager.get().camera;
		assertFalse(shadowOf(camera).isReleased());

		device.disconnect();
		while (await("state")[1] != ConnectionState.Disconnected)
			;
		idle(500);
		assertTrue(shadowOf(camera).isReleased());
	}
}
