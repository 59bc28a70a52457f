package com.solvilio.mobile.barcode.sdk;

import static com.solvilio.mobile.barcode.sdk.CameraStage.look;
import static com.solvilio.mobile.barcode.sdk.CameraStage.lookTurned;
import static com.solvilio.mobile.barcode.sdk.CameraStage.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.zxing.BarcodeFormat;
import com.manateeworks.BarcodeScanner;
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
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The phone camera as a reader, through ReaderDevice in an Activity. The camera sees the image
 * file named by CameraManager.IMAGE_PROPERTY; the tests draw codes into it with ZXing.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneCameraTest
{
	private CameraStage stage;
	private Events events;
	private Activity activity;
	private RelativeLayout container;
	private ReaderDevice device;

	@Before
	public void setUp()
	{
		stage = new CameraStage();
		events = stage.events;
		activity = stage.activity;
		container = stage.container;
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

	private ReaderDevice device(int mode, ViewGroup container)
	{
		return device = stage.device(mode, 0, container);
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

	private Object[] await(String name) throws Exception
	{
		return stage.await(name);
	}

	private void idle(int millis) throws Exception
	{
		stage.idle(millis);
	}

	private void startScanning() throws Exception
	{
		device.startScanning();
		stage.preview(container);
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
	public void workersThatFindTheCodeTogetherGiveOneRead() throws Exception
	{
		// The more symbologies there are to look for, the longer each scan takes.
		connected(Symbology.C128, Symbology.QR, Symbology.DATAMATRIX, Symbology.PDF417, Symbology.AZTECCODE, Symbology.MAXICODE);
		startScanning();
		idle(500);
		// Holding the decoder's lock stops each worker before its scan and, once it has scanned,
		// before it reads its result: two workers scan the code, then both go on at once.
		synchronized (BarcodeScanner.class)
		{
			// A worker started on the last frame without the code goes on to its scan.
			BarcodeScanner.class.wait(20);
			look(BarcodeFormat.CODE_128, "C128 text");
			List<Thread> workers;
			while ((workers = blockedIn("MWBscanGrayscaleImage")).size() < 2)
				idle(10);
			// While they scan, only their states are read: a stack trace waits for the scans.
			do
				BarcodeScanner.class.wait(1);
			while (workers.stream().anyMatch(worker -> worker.getState() == Thread.State.BLOCKED));
			for (long end = System.currentTimeMillis() + 10000; workers.stream().anyMatch(worker -> worker.getState() != Thread.State.BLOCKED)
					|| blockedIn("MWBgetResultType").size() < workers.size(); Thread.sleep(1))
				assertTrue("a worker went on before the others had scanned", System.currentTimeMillis() < end);
		}
		assertEquals(List.of("C128 text Code 128"), texts((ReadResults) await("read")[1]));
		idle(1000);
		assertNull("a second read", events.poll("read", 0));
	}

	/** The threads that wait for the decoder's lock to enter this BarcodeScanner method. */
	private static List<Thread> blockedIn(String method)
	{
		List<Thread> threads = new ArrayList<>();
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
			if (thread.getKey().getState() == Thread.State.BLOCKED && thread.getValue().length > 0
					&& thread.getValue()[0].getMethodName().equals(method))
				threads.add(thread.getKey());
		return threads;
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
		assertEquals(List.of(), texts(scanAndStop()));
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
