package com.solvilio.dataman.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.os.Handler;
import android.os.HandlerThread;

import com.solvilio.dataman.sdk.StandInLinks.UsbConnection;
import com.solvilio.dataman.sdk.StandInLinks.UsbManagerWithReader;
import com.solvilio.standin.StandInReader;
import com.solvilio.standin.StandInReader.Code;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.EnumSet;
import java.util.UUID;

/**
 * DataManSystem over Bluetooth, USB and a USB accessory to the stand-in reader, as an app uses it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { UsbConnection.class, UsbManagerWithReader.class })
public class ReaderLinksTest
{
	// The standard Serial Port Profile UUID, under which the Bluetooth socket is created.
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	// Filled by the listeners that connectAndUse and the error tests set; await and assertNone
	// read from it.
	private final Events events = new Events();
	/** What the logger was given as received. */
	private final StringBuffer received = new StringBuffer();
	private final Context context = RuntimeEnvironment.getApplication();
	// The SDK is given a handler on this thread, so its callbacks run off the test thread and the
	// main looper.
	private HandlerThread callbacks;
	private Handler handler;
	private DataManSystem dms;

	@Before
	public void setUp()
	{
		// A new reader for each test, with one QR code, ABC123, to read. bridge and the USB
		// shadows open their links to whatever reader this field holds when they run.
		StandInLinks.reader = new StandInReader("admin", "", Collections.singletonList(Collections.singletonList(new Code("ABC123", "QR"))));
		callbacks = new HandlerThread("callbacks");
		callbacks.start();
		handler = new Handler(callbacks.getLooper());
	}

	@After
	public void tearDown() throws IOException
	{
		// A test that failed before disconnecting still closes its link here.
		if (dms != null)
			dms.disconnect();
		// Closing the reader's end of the accessory socket ends the bridge thread reading from it.
		if (UsbManagerWithReader.readerEnd != null)
			UsbManagerWithReader.readerEnd.close();
		UsbManagerWithReader.readerEnd = null;
		// These statics outlive the test, so they are cleared to keep a slow first GET_STATUS or
		// an old connection from leaking into the next test.
		UsbConnection.last = null;
		UsbConnection.statusMillis = 0;
		callbacks.quitSafely();
	}

	/** Connects, sends a command and takes its reply, then reads a code. */
	private void connectAndUse(DataManSystem system) throws Exception
	{
		dms = system;
		// Each listener's arguments after the system become the event's entries, so readString's
		// entry 1 is the read string.
		dms.setOnConnectedListener(d -> events.add("connected"));
		dms.setOnDisconnectedListener(d -> events.add("disconnected"));
		dms.setOnReadStringArrivedListener((d, id, s) -> events.add("readString", s));
		// Only read strings are asked for, so a trigger yields just the readString event that this
		// method waits for.
		dms.setResultTypes(EnumSet.of(ResultType.READ_STRING));
		dms.setLogger(new Logger()
		{
			public boolean isEnabled() { return true; }
			public void log(String function, String message) { }
			// Only the bytes read from the reader are kept, which disconnect then checks were each
			// logged once.
			public void logTraffic(int sessionId, boolean isRead, byte[] buffer, int offset, int count)
			{
				if (isRead)
					received.append(new String(buffer, offset, count, StandardCharsets.US_ASCII));
			}
			public int getNextUniqueSessionId() { return 1; }
		});
		dms.connect();
		// Commands are sent only after the connected callback, since connect returns before the
		// link is up.
		events.await("connected");
		assertEquals("STANDIN-1", dms.sendCommandSync("GET DEVICE.TYPE", null, 5000, false).getPayLoad());
		dms.sendCommand("TRIGGER ON");
		assertEquals("ABC123", events.await("readString")[1]);
	}

	/** Disconnects; each byte received was logged once. */
	private void disconnect() throws Exception
	{
		dms.disconnect();
		events.await("disconnected");
		assertEquals(ConnectionState.Disconnected, dms.getConnectionState());
		String log = received.toString();
		// STANDIN-1 came once in the GET DEVICE.TYPE reply, so one copy in the log means no read
		// was logged twice and none was dropped.
		assertTrue(log, log.contains("STANDIN-1") && log.indexOf("STANDIN-1") == log.lastIndexOf("STANDIN-1"));
	}

	/** The Bluetooth device's RFCOMM socket, one per test in Robolectric, bridged to the reader. */
	private BluetoothSocket bluetoothSocket(BluetoothDevice device) throws IOException
	{
		// Robolectric gives this device the same socket later, so the SDK's own
		// createRfcommSocketToServiceRecord sees the streams set here.
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
		ShadowBluetoothSocket shadow = Shadow.extract(socket);
		PipedInputStream fromHost = new PipedInputStream();
		// Robolectric's pipe wakes its reader only on flush or after a second; a real socket sends at once.
		shadow.setOutputStream(new PipedOutputStream(fromHost)
		{
			@Override
			public void write(byte[] b, int off, int len) throws IOException
			{
				// Flushing after each write wakes the bridge thread's read right away, instead of
				// up to a second later.
				super.write(b, off, len);
				flush();
			}
		});
		// What the SDK writes reaches the reader through fromHost, and the reader's replies are
		// fed to the socket's input stream.
		StandInLinks.bridge(fromHost, shadow.getInputStreamFeeder());
		return socket;
	}

	private static UsbInterface usbInterface(int id, int usbClass, UsbEndpoint... endpoints)
	{
		// The alternate setting, subclass and protocol are 0 and the name is null; only the id,
		// the class and the endpoints vary between tests.
		UsbInterface usbInterface = new UsbInterface(id, 0, null, usbClass, 0, 0);
		usbInterface.setEndpoints(endpoints);
		return usbInterface;
	}

	private static UsbDevice usbDevice(UsbInterface... interfaces)
	{
		UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
		configuration.setInterfaces(interfaces);
		// A device with one configuration holding the given interfaces; the serial reader answers
		// "1" for any package.
		return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "maker", "reader", "1.0",
			new UsbConfiguration[] { configuration }, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub()
			{
				public String getSerial(String packageName) { return "1"; }
			});
	}

	@Test
	public void bluetoothReaderConnectsAnswersReadsAndDisconnects() throws Exception
	{
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		BluetoothSocket socket = bluetoothSocket(device);
		// The socket is prepared before the system is created, so the SDK connects over the
		// bridged pipes.
		connectAndUse(DataManSystem.createDataManSystemOverBlutooth(device, handler));
		assertTrue(socket.isConnected());
		disconnect();
		// Disconnecting must close the RFCOMM socket as well as end the session.
		assertFalse(socket.isConnected());
	}

	@Test
	public void bluetoothTimedReadGivesZeroWhenNothingCameAndMinusOneWhenInterrupted() throws Exception
	{
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		bluetoothSocket(device);
		BluetoothConnector connector = new BluetoothConnector(device);
		// The connector logs in directly, without DataManSystem, so its read can be called with a
		// timeout.
		connector.connect("admin", "", 5000);
		byte[] buffer = new byte[16];
		// The answer to the login's last line may still come; after it, nothing does.
		int read;
		// Reads until one returns 0, the result for a timeout with nothing received; a late login
		// reply only makes the loop run again.
		while ((read = connector.read(buffer, 0, buffer.length, 1000)) > 0)
			;
		assertEquals(0, read);
		// With the interrupt flag already set, the timed read must give -1 rather than wait.
		Thread.currentThread().interrupt();
		assertEquals(-1, connector.read(buffer, 0, buffer.length, 1000));
		connector.disconnect();
	}

	@Test
	public void usbReaderConnectsAnswersReadsAndDisconnects() throws Exception
	{
		UsbDevice device = usbDevice(usbInterface(0, UsbConstants.USB_CLASS_COMM),
			usbInterface(1, UsbConstants.USB_CLASS_CDC_DATA, new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0), new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)));
		connectAndUse(DataManSystem.createDataManSystemOverUsb(context, device, handler));
		UsbConnection usb = UsbConnection.last;
		assertTrue(usb.claimed);
		// DTR is raised while connected and dropped on disconnect, which the shadow records from
		// SET_CONTROL_LINE_STATE.
		assertEquals(1, usb.controlLineState);
		disconnect();
		assertEquals(0, usb.controlLineState);
		assertFalse(usb.claimed);
		assertTrue(usb.closed);
	}

	@Test
	public void usbControlTransfersKeepWithinTheConnectTimeout() throws Exception
	{
		// the first status request takes the whole timeout; 0 or less would let the next ones block without limit
		UsbConnection.statusMillis = 400;
		dms = DataManSystem.createDataManSystemOverUsb(context, usbDevice(usbInterface(0, UsbConstants.USB_CLASS_COMM),
			usbInterface(1, UsbConstants.USB_CLASS_CDC_DATA, new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0), new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0))), handler);
		// The 300 ms connect timeout is shorter than the 400 ms the first status request takes, so
		// the deadline has passed by the next control transfers.
		dms.setTimeout(300);
		dms.setOnConnectionErrorListener((d, e) -> events.add("error", e));
		dms.connect();
		events.await("error");
		// Every control transfer recorded, including those after the deadline, must have been
		// given a positive timeout.
		for (int timeout : UsbConnection.last.timeouts)
			assertTrue(String.valueOf(timeout), timeout > 0);
	}

	@Test
	public void mxTimedReadGivesZeroWhenNothingCameAndAnInterruptedConnectFails() throws Exception
	{
		MXConnectServiceConnector connector = new MXConnectServiceConnector(context, false);
		// With the flag set before connect, the connect must throw InterruptedException and leave
		// the connector disconnected.
		Thread.currentThread().interrupt();
		try
		{
			connector.connect("admin", "", 1000);
			fail("connected");
		}
		catch (InterruptedException e)
		{
			assertEquals(ConnectionState.Disconnected, connector.getState());
		}
		// A timed read on the connector that never connected waits out its 300 ms and returns 0.
		assertEquals(0, connector.read(new byte[16], 0, 16, 300));
	}

	@Test
	public void usbDeviceWithoutDataEndpointsFailsToConnect() throws Exception
	{
		UsbDevice device = usbDevice(usbInterface(0, UsbConstants.USB_CLASS_COMM),
			usbInterface(1, UsbConstants.USB_CLASS_CDC_DATA, new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)));
		dms = DataManSystem.createDataManSystemOverUsb(context, device, handler);
		dms.setOnConnectionErrorListener((d, e) -> events.add("error", e));
		dms.connect();
		// The error listener's exception carries the message, and the state falls back to
		// disconnected.
		assertEquals("Endpoints not found.", ((Exception) events.await("error")[1]).getMessage());
		assertEquals(ConnectionState.Disconnected, dms.getConnectionState());
	}

	@Test
	public void usbAccessoryReaderConnectsAnswersReadsAndDisconnects() throws Exception
	{
		UsbAccessory accessory = new UsbAccessory("maker", "reader", "stand-in", "1.0", null, "1");
		connectAndUse(DataManSystem.createDataManSystemOverUsbAccessory(context, accessory, handler));
		// The descriptor that openAccessory gave is valid while connected; after disconnect it is
		// no longer valid, so the SDK closed it.
		assertTrue(UsbManagerWithReader.lastAccessory.valid());
		disconnect();
		assertFalse(UsbManagerWithReader.lastAccessory.valid());
	}
}
