package com.solvilio.mobile.barcode.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.solvilio.dataman.sdk.ConnectionState;
import com.solvilio.dataman.sdk.DataManDeviceClass;
import com.solvilio.dataman.sdk.DataManSystem;
import com.solvilio.dataman.sdk.DmccResponse;
import com.solvilio.dataman.sdk.Events;
import com.solvilio.dataman.sdk.Logger;
import com.solvilio.dataman.sdk.exceptions.InvalidCommandException;
import com.solvilio.dataman.sdk.exceptions.MXConnectException;
import com.solvilio.mobile.barcode.sdk.ReaderDevice.Symbology;
import com.solvilio.mxconnect.service.MXConnectService;
import com.solvilio.standin.StandInReader;
import com.solvilio.standin.StandInReader.Code;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * MX readers through the MXConnect service stand-in, which carries the DMCC bytes to the stand-in
 * reader. As the host, the test hands the service's binder to bindService.
 */
@RunWith(RobolectricTestRunner.class)
public class MXReaderDeviceTest
{
	/**
	 * Callbacks add named entries here, and the tests await or poll them by name, reading the
	 * callback's arguments from index 1 onward.
	 */
	private final Events events = new Events();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * StringBuffer's methods are synchronized, so appends from whichever thread logs traffic do
	 * not interleave with reads from the test thread.
	 */
	private final StringBuffer traffic = new StringBuffer();
	/** Keeps what the SDK sends. */
	private final Logger sent = new Logger()
	{
		public boolean isEnabled() { return true; }
		public void log(String function, String message) { }
		public void logTraffic(int sessionId, boolean isRead, byte[] buffer, int offset, int count)
		{
			// Only writes are kept, decoded as US-ASCII, so contains checks see the commands the
			// SDK sent and never the reader's answers.
			if (!isRead)
				traffic.append(new String(buffer, offset, count, StandardCharsets.US_ASCII));
		}
		// Every session gets the same id, which this logger never uses.
		public int getNextUniqueSessionId() { return 1; }
	};
	private ServiceController<MXConnectService> service;
	private DataManSystem dms;
	private ReaderDevice device;

	@Before
	public void setUp()
	{
		// One singleton list per scan. The scanning test reads MX-READ, then PICTURED, then PLAIN
		// on three triggers in a row.
		MXConnectService.setReader(new StandInReader("admin", "", Arrays.asList(
				Collections.singletonList(new Code("MX-READ", "Code 128")),
				Collections.singletonList(new Code("PICTURED", "QR")),
				Collections.singletonList(new Code("PLAIN", "QR")))));
		service = Robolectric.buildService(MXConnectService.class).create();
		// Without this binding, bindService for this component would find no service, and every
		// connect here would fail.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName("com.solvilio.mxconnect", "com.solvilio.mxconnect.service.MXConnectService"),
				service.get().onBind(null));
	}

	@After
	public void tearDown()
	{
		// The device and the system are disconnected while the service still exists. The service
		// is destroyed afterwards, and its static reader is cleared so that it cannot carry over
		// into the next test.
		if (device != null)
			device.disconnect();
		if (dms != null)
			dms.disconnect();
		service.destroy();
		MXConnectService.setReader(null);
	}

	/** A device whose every listener records its calls, and whose traffic is kept. */
	private ReaderDevice device()
	{
		// Each call replaces the field, so tearDown disconnects only the latest device.
		device = ReaderDevice.getMXDevice(app);
		device.setReaderDeviceListener(new ReaderDevice.ReaderDeviceListener()
		{
			public void onConnectionStateChanged(ReaderDevice d) { events.add("state", d.getConnectionState()); }
			public void onAvailabilityChanged(ReaderDevice d) { events.add("availability"); }
			// The calling thread is recorded so that a test can check which thread delivered the
			// read.
			public void onReadResultReceived(ReaderDevice d, ReadResults results) { events.add("read", results, Thread.currentThread()); }
		});
		// The logger goes on the device's own DataManSystem, which is what fills traffic.
		device.getDataManSystem().setLogger(sent);
		return device;
	}

	private ReaderDevice connected()
	{
		// The completion records its error, which is null on success.
		device().connect((d, error) -> events.add("completed", error));
		return device;
	}

	private DmccResponse reply(String command) throws InterruptedException
	{
		device.getDataManSystem().sendCommand(command, (d, response) -> events.add("reply", response));
		// Index 1 of the entry holds the DmccResponse.
		return (DmccResponse) events.await("reply")[1];
	}

	@Test
	public void systemConnectsThroughTheServiceAndReportsBatteries() throws Exception
	{
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		// Level 45 of scale 50 is 90 percent, the value the reader later answers to GET
		// MOBILE-DEVICE.BATTERY-STATE.
		battery.putExtra(BatteryManager.EXTRA_LEVEL, 45);
		battery.putExtra(BatteryManager.EXTRA_SCALE, 50);
		app.sendStickyBroadcast(battery);
		dms = DataManSystem.createDataManSystemForMXDevice(app);
		dms.setLogger(sent);
		dms.setOnConnectedListener(d -> events.add("connected"));
		dms.setOnDisconnectedListener(d -> events.add("disconnected"));
		dms.connect();
		events.await("connected");
		assertEquals(ConnectionState.Connected, dms.getConnectionState());
		// Connecting also starts the service under the same component name that the binder was
		// registered for.
		assertEquals(new ComponentName("com.solvilio.mxconnect", "com.solvilio.mxconnect.service.MXConnectService"),
				shadowOf(app).getNextStartedService().getComponent());

		// The reader's charge goes to the service; the phone's goes to the reader every 30 s.
		for (int i = 0; i < 50 && MXConnectService.getBatteryPercentage() != 85; i++)
			events.assertNone("battery", 100);
		// The loop above polls for up to 50 × 100 ms; nothing adds "battery", so assertNone serves
		// only as a 100 ms wait.
		assertEquals(85, MXConnectService.getBatteryPercentage());
		// Up to 400 × 100 ms, which is 40 s and covers one 30 s report period.
		for (int i = 0; i < 400 && !traffic.toString().contains("SET MOBILE-DEVICE.BATTERY-STATE"); i++)
			events.assertNone("battery", 100);
		dms.sendCommand("GET MOBILE-DEVICE.BATTERY-STATE", (d, response) -> events.add("reply", response));
		assertEquals("90", ((DmccResponse) events.await("reply")[1]).getPayLoad());

		dms.disconnect();
		events.await("disconnected");
	}

	@Test
	public void aServiceWithoutReaderFailsTheConnection() throws Exception
	{
		// With no reader behind the service, the connect error is an MXConnectException and the
		// system stays Disconnected.
		MXConnectService.setReader(null);
		dms = DataManSystem.createDataManSystemForMXDevice(app);
		dms.setOnConnectionErrorListener((d, e) -> events.add("error", e));
		dms.connect();
		assertTrue(events.await("error")[1] instanceof MXConnectException);
		assertEquals(ConnectionState.Disconnected, dms.getConnectionState());
	}

	@Test
	public void availabilityFollowsTheUsbAndItsBroadcasts() throws Exception
	{
		device();
		assertEquals(ReaderDevice.Availability.UNAVAILABLE, device.getAvailability());
		// Attaching an accessory on the USB manager shadow makes the device AVAILABLE without any
		// broadcast.
		shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE))
				.setAttachedUsbAccessory(new UsbAccessory("Maker", "Reader", "", "1", "", "1"));
		assertEquals(ReaderDevice.Availability.AVAILABLE, device.getAvailability());

		// While listening, each attach or detach broadcast gives one availability event. After
		// stopping, none arrives within 300 ms.
		assertTrue(device.startAvailabilityListening());
		app.sendBroadcast(new Intent("com.solvilio.mxconnect.action.MX_ATTACHED"));
		events.await("availability");
		app.sendBroadcast(new Intent("com.solvilio.mxconnect.action.MX_DETACHED"));
		events.await("availability");
		device.stopAvailabilityListening();
		app.sendBroadcast(new Intent("com.solvilio.mxconnect.action.MX_ATTACHED"));
		events.assertNone("availability", 300);
	}

	@Test
	public void connectCompletesOnceAfterTheDeviceTypeAndDisconnects() throws Exception
	{
		connected();
		assertEquals(ConnectionState.Connecting, events.await("state")[1]);
		assertNull(events.await("completed")[1]);
		assertEquals(ConnectionState.Connected, events.await("state")[1]);
		// The device type is queried during connect, and its answer sets the device class.
		assertTrue(traffic.toString().contains("GET DEVICE.TYPE"));
		assertEquals(DataManDeviceClass.MX, device.getDeviceClass());

		device.disconnect();
		// Disconnecting, unless the link is already down when the listener looks.
		events.await("state");
		assertEquals(ConnectionState.Disconnected, events.await("state")[1]);
		// Disconnecting must not call the connect's completion listener a second time.
		events.assertNone("completed", 300);
	}

	@Test
	public void aConnectRightAfterADisconnectIsNotUndoneByTheOldReader() throws Exception
	{
		// as on a device, unbinding calls no onServiceDisconnected, which would end the next connect
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		// the first session's reader, once its stream has closed, is held until the next connect has
		// begun, through the interrupt of the cleanup
		CountDownLatch connects = new CountDownLatch(2);
		// The latch counts both "Connecting, timeout" messages, one from each connect. The thread
		// that logs the stream error waits for the second, or for 10 s, and swallows interrupts so
		// that the wait outlasts the cleanup's interrupt.
		device().getDataManSystem().setLogger(new Logger()
		{
			public boolean isEnabled() { return true; }
			public void log(String function, String message)
			{
				if (message.startsWith("Connecting, timeout"))
					connects.countDown();
				else if (message.equals("Stream closed with an error."))
					for (long end = System.currentTimeMillis() + 10000; connects.getCount() > 0 && System.currentTimeMillis() < end; )
						try { connects.await(100, TimeUnit.MILLISECONDS); } catch (InterruptedException e) { }
			}
			public void logTraffic(int sessionId, boolean isRead, byte[] buffer, int offset, int count) { }
			public int getNextUniqueSessionId() { return 1; }
		});
		device.connect((d, error) -> events.add("completed", error));
		events.await("completed");
		device.disconnect();
		// State events are drained until Disconnected, since a Disconnecting event may come first.
		while (events.await("state")[1] != ConnectionState.Disconnected)
			;
		device.connect((d, error) -> events.add("completed", error));
		assertNull(events.await("completed")[1]);
		assertEquals("STANDIN-1", reply("GET DEVICE.TYPE").getPayLoad());
		assertEquals(ConnectionState.Connected, device.getConnectionState());
	}

	@Test
	public void aFailedConnectReachesTheCompletionListener() throws Exception
	{
		MXConnectService.setReader(null);
		// The reader is cleared before connecting, so the completion gets an MXConnectException
		// between the Connecting and Disconnected states.
		connected();
		assertEquals(ConnectionState.Connecting, events.await("state")[1]);
		assertTrue(events.await("completed")[1] instanceof MXConnectException);
		assertEquals(ConnectionState.Disconnected, events.await("state")[1]);
	}

	@Test
	public void scanningSendsTriggersAndDeliversReadsOnTheBuildingThread() throws Exception
	{
		connected();
		events.await("completed");
		device.startScanning();
		Object[] read = events.await("read");
		ReadResult result = ((ReadResults) read[1]).getResultAt(0);
		assertEquals("MX-READ", result.getReadString());
		assertEquals(Symbology.C128, result.getSymbology());
		// The device was built on the test thread, so the read must arrive on that thread. No
		// image comes unless images are enabled.
		assertSame(Thread.currentThread(), read[2]);
		assertNull(result.getImage());
		device.stopScanning();
		device.beep();

		// With images and graphics enabled, the second scan's result carries an image and SVG
		// graphics. Turning both off again removes them.
		device.enableImage(true);
		device.enableImageGraphics(true);
		device.startScanning();
		result = ((ReadResults) events.await("read")[1]).getResultAt(0);
		assertEquals("PICTURED", result.getReadString());
		assertNotNull(result.getImage());
		assertTrue(result.getImageGraphics().contains("<svg"));

		device.enableImage(false);
		device.enableImageGraphics(false);
		device.startScanning();
		result = ((ReadResults) events.await("read")[1]).getResultAt(0);
		assertEquals("PLAIN", result.getReadString());
		assertNull(result.getImage());
		assertNull(result.getImageGraphics());
		String sent = traffic.toString();
		// Commands go out prefixed with '>' and ended by CRLF.
		assertTrue(sent.contains(">TRIGGER ON\r\n") && sent.contains(">TRIGGER OFF\r\n") && sent.contains(">BEEP 1 1\r\n"));
	}

	@Test
	public void aListenerClearedBeforeItsPostedReadRunsIsNotCalled() throws Exception
	{
		// the device is built on a thread of its own, which reads are posted to and which the test holds
		HandlerThread building = new HandlerThread("building");
		building.start();
		// Reads are posted to this handler's looper, the one the device was built on.
		Handler handler = new Handler(building.getLooper());
		handler.post(() -> events.add("built", device()));
		events.await("built");
		device.connect((d, error) -> events.add("completed", error));
		events.await("completed");
		CountDownLatch held = new CountDownLatch(1);
		// This task blocks the building thread, so the read from the scan is queued behind it
		// during the 2 s wait.
		handler.post(() -> { try { held.await(); } catch (InterruptedException e) { } });
		device.startScanning();
		events.assertNone("read", 2000);
		// The listener is cleared while the read still sits in the queue. The "ran" task is posted
		// after it, so once "ran" is seen the read has run and must have found no listener.
		device.setReaderDeviceListener(null);
		held.countDown();
		handler.post(() -> events.add("ran"));
		events.await("ran");
		events.assertNone("read", 0);
		building.quitSafely();
	}

	@Test
	public void symbologiesAreSetAndReadAndARefusalIsReported() throws Exception
	{
		connected();
		events.await("completed");
		ReaderDevice.OnSymbologyListener listener = (d, symbology, enabled, error) -> events.add("symbology", symbology, enabled, error);
		// The symbology listener's entry holds the symbology at 1, the enabled flag at 2 and the
		// error at 3.
		device.setSymbologyEnabled(Symbology.QR, false, listener);
		assertNull(events.await("symbology")[3]);
		device.isSymbologyEnabled(Symbology.QR, listener);
		assertEquals(false, events.await("symbology")[2]);
		device.isSymbologyEnabled(Symbology.DATAMATRIX, listener);
		assertEquals(true, events.await("symbology")[2]);

		device.setSymbologyEnabled(Symbology.OCR, true, listener);
		Object[] refused = events.await("symbology");
		assertEquals(Symbology.OCR, refused[1]);
		assertTrue(refused[3] instanceof InvalidCommandException);
	}

	@Test
	public void lightsUseTheDirectFormOnMx1500() throws Exception
	{
		ReaderDevice.OnLightsListener listener = (d, on, error) -> events.add("lights", on, error);
		connected();
		events.await("completed");
		device.setLightsOn(false, listener);
		assertNull(events.await("lights")[2]);
		device.isLightsOn(listener);
		assertEquals(false, events.await("lights")[1]);
		assertTrue(traffic.toString().contains("SET LIGHT.INTERNAL-ENABLE OFF"));

		// The new type takes effect only after a reconnect, when the device type is read again.
		// The lights then use LIGHT.DIRECT with four OFF values.
		reply("SET DEVICE.TYPE MX-1502");
		device.disconnect();
		while (events.await("state")[1] != ConnectionState.Disconnected)
			;
		connected();
		events.await("completed");
		device.setLightsOn(false, listener);
		events.await("lights");
		device.isLightsOn(listener);
		assertEquals(false, events.await("lights")[1]);
		assertTrue(traffic.toString().contains("SET LIGHT.DIRECT OFF OFF OFF OFF"));
		assertEquals("OFF OFF OFF OFF", reply("GET LIGHT.DIRECT").getPayLoad());
	}

	@Test
	public void resetConfigAndBatteryLevel() throws Exception
	{
		connected();
		events.await("completed");
		device.getDeviceBatteryLevel((d, level, error) -> events.add("battery", level));
		assertEquals(85, events.await("battery")[1]);

		reply("SET BATTERY.CHARGE low");
		device.getDeviceBatteryLevel((d, level, error) -> events.add("battery", level));
		// With the charge set to "low", the test expects a level of 0.
		assertEquals(0, events.await("battery")[1]);

		device.resetConfig((d, error) -> events.add("reset", error));
		assertNull(events.await("reset")[1]);
		// After the reset the charge answers 85 again, and scanning still reads MX-READ.
		assertEquals("85", reply("GET BATTERY.CHARGE").getPayLoad());
		device.startScanning();
		assertEquals("MX-READ", ((ReadResults) events.await("read")[1]).getResultAt(0).getReadString());
	}
}
