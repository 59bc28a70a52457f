package com.solvilio.dataman.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;

import com.solvilio.dataman.sdk.exceptions.InvalidCommandException;
import com.solvilio.dataman.sdk.exceptions.InvalidParameterException;
import com.solvilio.dataman.sdk.exceptions.LoginFailedException;
import com.solvilio.standin.StandInReader;
import com.solvilio.standin.StandInReader.Code;
import com.solvilio.standin.StandInReaderServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * DataManSystem over Ethernet to the stand-in reader, as an app uses it.
 */
@RunWith(RobolectricTestRunner.class)
public class DataManSystemTest
{
	/**
	 * Shared by all listeners; from how the tests read it, an awaited entry holds the event name
	 * at index 0 and the listener's arguments after it, so await("connected")[1] is the system.
	 */
	private final Events events = new Events();
	private StandInReader reader;
	private StandInReaderServer server;
	private HandlerThread callbacks;
	/**
	 * These stay null until system() runs, and tearDown skips any that are still null.
	 */
	private DataManSystem dms;

	/** A reader that reads each code given, one per trigger, and a system on it with every listener set. */
	private DataManSystem system(Code... codes) throws Exception
	{
		// Each code becomes its own one-element read, so the reader returns one code per trigger,
		// in the order given.
		List<List<Code>> reads = new ArrayList<List<Code>>();
		for (Code code : codes)
			reads.add(Collections.singletonList(code));
		// The reader accepts user "admin" with an empty password; connectsAndDisconnects logs in
		// with these, and any other password fails.
		reader = new StandInReader("admin", "", reads);
		server = new StandInReaderServer(reader);
		// Listener calls are posted through a Handler on this thread's looper, so the test thread
		// can block in await while the events arrive.
		callbacks = new HandlerThread("callbacks");
		callbacks.start();
		dms = DataManSystem.createDataManSystemOverEthernet(InetAddress.getLoopbackAddress(), server.getPort(), new Handler(callbacks.getLooper()));
		dms.setOnConnectedListener(d -> events.add("connected", d));
		dms.setOnDisconnectedListener(d -> events.add("disconnected", d));
		dms.setOnConnectionErrorListener((d, e) -> events.add("error", e));
		dms.setOnReadStringArrivedListener((d, id, s) -> events.add("readString", id, s));
		dms.setOnXmlResultArrivedListener((d, id, s) -> events.add("xml", id, s));
		dms.setOnXmlStatisticsArrivedListener((d, s) -> events.add("statistics", s));
		dms.setOnImageArrivedListener((d, id, b) -> events.add("image", id, b));
		dms.setOnImageGraphicsArrivedListener((d, id, s) -> events.add("graphics", id, s));
		dms.setOnCodeQualityDataArrivedListener((d, s) -> events.add("quality", s));
		dms.setOnTrainingResultArrivedListener((d, s) -> events.add("training", s));
		dms.setOnStatusEventArrivedListener((d, s) -> events.add("status", s));
		dms.setOnSystemWentOnlineListener(d -> events.add("online"));
		dms.setOnSystemWentOfflineListener(d -> events.add("offline"));
		dms.setOnHeartbeatResponseMissedListener(d -> events.add("heartbeatMissed"));
		dms.setOnBinaryDataTransferProgressListener((d, dir, total, done) -> events.add("progress", dir, total, done));
		dms.setOnOffProtocolByteReceivedListener((d, b) -> events.add("offProtocol", b));
		return dms;
	}

	private DataManSystem connected(Code... codes) throws Exception
	{
		system(codes).connect();
		// Waiting for the connected event here means every caller can send commands as soon as
		// this returns.
		events.await("connected");
		return dms;
	}

	private String get(String name) throws Exception
	{
		// Sends the command synchronously with a timeout of 5000 and returns the reply payload
		// exactly as stored, so a name set as "\"front door\"" comes back with its quotes.
		return dms.sendCommandSync("GET " + name, null, 5000, false).getPayLoad();
	}

	@After
	public void tearDown() throws Exception
	{
		// The system disconnects before the server closes, and quitSafely still lets callbacks
		// that are already queued run.
		if (dms != null)
			dms.disconnect();
		if (server != null)
			server.close();
		if (callbacks != null)
			callbacks.quitSafely();
	}

	@Test
	public void connectsAndDisconnects() throws Exception
	{
		assertTrue(system().connect("admin", ""));
		assertEquals(dms, events.await("connected")[1]);
		assertEquals(ConnectionState.Connected, dms.getConnectionState());
		assertEquals(DataManDeviceClass.Network, dms.getDeviceClass());

		dms.disconnect();
		assertEquals(dms, events.await("disconnected")[1]);
		assertEquals(ConnectionState.Disconnected, dms.getConnectionState());
	}

	@Test
	public void wrongPasswordEndsInLoginFailed() throws Exception
	{
		// The login failure is not returned by connect but arrives later as an error event.
		system().connect("admin", "wrong");
		assertTrue(events.await("error")[1] instanceof LoginFailedException);
		assertEquals(ConnectionState.Disconnected, dms.getConnectionState());
	}

	@Test
	public void commandRepliesReachTheCaller() throws Exception
	{
		connected();
		assertNull(dms.sendCommandSync("SET DEVICE.NAME \"front door\"", null, 5000, false).getError());
		assertEquals("\"front door\"", get("DEVICE.NAME"));

		dms.sendCommand("GET DEVICE.NAME", (d, response) -> events.add("response", response));
		assertEquals("\"front door\"", ((DmccResponse) events.await("response")[1]).getPayLoad());

		// This form takes no callback; the synchronous GET that follows returns "other", so the
		// SET had already been processed by then.
		dms.sendCommand("SET DEVICE.NAME other");
		assertEquals("other", get("DEVICE.NAME"));
	}

	@Test
	public void errorStatusesArriveAsTheirExceptions() throws Exception
	{
		connected();
		try
		{
			// The synchronous form throws the exception that matches the status instead of
			// returning the response.
			dms.sendCommandSync("NO.SUCH-COMMAND", null, 5000, false);
			fail();
		}
		catch (InvalidCommandException e)
		{
			assertEquals("NO.SUCH-COMMAND", e.getCommand());
			assertEquals(DmccResponseStatusCode.INVALID_COMMAND.getValue(), e.getStatus());
		}

		// The asynchronous form does not throw; the exception is carried on the response, and
		// getStatus is null.
		dms.sendCommand("SET", (d, response) -> events.add("response", response));
		DmccResponse response = (DmccResponse) events.await("response")[1];
		assertTrue(response.getError() instanceof InvalidParameterException);
		assertNull(response.getStatus());
	}

	@Test
	public void batchCommandsRunInOrderThenComplete() throws Exception
	{
		connected();
		// The completion listener is called after both commands, and the final name "second" shows
		// they ran in the order given.
		dms.sendBatchCommands(Arrays.asList("SET DEVICE.NAME first", "SET DEVICE.NAME second"), d -> events.add("batch"));
		events.await("batch");
		assertEquals("second", get("DEVICE.NAME"));
	}

	@Test
	public void unsolicitedOutputsReachTheirListeners() throws Exception
	{
		system(new Code("ABC123", "QR"));
		// The result types are chosen before connecting, so a single trigger yields the read
		// string, XML, image and graphics events.
		dms.setResultTypes(EnumSet.of(ResultType.READ_STRING, ResultType.READ_XML, ResultType.IMAGE, ResultType.IMAGE_GRAPHICS));
		dms.connect();
		events.await("connected");
		dms.sendCommand("TRIGGER ON");

		Object[] readString = events.await("readString");
		assertEquals("ABC123", readString[2]);
		Object[] xml = events.await("xml");
		// All the outputs of one read share the same result id.
		assertEquals(readString[1], xml[1]);
		assertTrue(((String) xml[2]).contains("<full_string encoding=\"base64\">QUJDMTIz"));
		assertTrue(events.await("image")[2] instanceof Bitmap);
		assertTrue(((String) events.await("graphics")[2]).contains("<svg"));

		// The statistics count the one good read made above.
		reader.sendXmlStatistics();
		assertTrue(((String) events.await("statistics")[1]).contains("<good_reads>1</good_reads>"));
		reader.sendCodeQualityData("<quality grade=\"A\"/>");
		assertEquals("<quality grade=\"A\"/>", events.await("quality")[1]);
		reader.sendTrainingResult("trained");
		assertEquals("trained", events.await("training")[1]);

		// a listener cleared while its event waits on the handler is not called
		CountDownLatch held = new CountDownLatch(1);
		Handler handler = new Handler(callbacks.getLooper());
		handler.post(() -> { try { held.await(); } catch (InterruptedException e) { } });
		reader.sendTrainingResult("unheard");
		get("DEVICE.TYPE");
		dms.setOnTrainingResultArrivedListener(null);
		held.countDown();
		// This marker is queued after the held event, so once it runs that event has already been
		// dispatched, and a wait of 0 is enough.
		handler.post(() -> events.add("ran"));
		events.await("ran");
		events.assertNone("training", 0);
	}

	@Test
	public void statusEventsTellOnlineOfflineAndOthers() throws Exception
	{
		connected();
		reader.sendStatusEvent("<event><connection><status>online</status></connection></event>");
		events.await("online");
		// "Offline" with a capital letter still counts as offline.
		reader.sendStatusEvent("<event><connection><status>Offline</status></connection></event>");
		events.await("offline");
		String other = "<event><connection><status>busy</status></connection></event>";
		reader.sendStatusEvent(other);
		assertEquals(other, events.await("status")[1]);
		// The "busy" status reaches only the general status listener and does not raise an online
		// event.
		events.assertNone("online", 0);
	}

	@Test
	public void liveImageDeliversFramesUntilDisabled() throws Exception
	{
		connected(new Code("ABC123", "QR"));
		dms.enableLiveImage(ImageFormat.BITMAP, ImageSize.HALF, ImageQuality.MEDIUM, (d, image) -> events.add("frame", image));
		assertNotNull(events.await("frame")[1]);
		assertNotNull(events.await("frame")[1]);
		// While live images are on, the device reports LIVEIMG.MODE as 2; disabling sets it back
		// to 0.
		assertEquals("2", get("LIVEIMG.MODE"));

		dms.disableLiveImage();
		assertEquals("0", get("LIVEIMG.MODE"));
		// The reply to the request that was in flight is handled before this marker.
		new Handler(callbacks.getLooper()).post(() -> events.add("handled"));
		events.await("handled");
		// Clearing drops the frames recorded before disabling, so the 500 wait checks only for
		// frames that arrive later.
		events.clear();
		events.assertNone("frame", 500);
	}

	@Test
	public void heartbeatMissesAreReportedUntilDisabled() throws Exception
	{
		connected();
		// With an interval of 1000, the 2500 window covers two probes, and neither may miss while
		// the reader answers.
		dms.enableHeartbeat(1000);
		events.assertNone("heartbeatMissed", 2500);

		// Once the reader stops answering, the next probe goes unanswered and a miss is reported.
		reader.setAnswersCommands(false);
		events.await("heartbeatMissed");
		dms.disableHeartbeat();
		// A probe still in flight reports its miss within one interval.
		Thread.sleep(2000);
		events.clear();
		events.assertNone("heartbeatMissed", 2500);
	}

	@Test
	public void bodiesReportProgressAndStrayBytesAreOffProtocol() throws Exception
	{
		connected();
		reader.sendCodeQualityData("0123456789");
		// For the ten-byte body, the first progress event reports an incoming total of 10 with 0
		// done, and the next reports all 10 done.
		Object[] start = events.await("progress");
		assertEquals(TransferDirection.Incoming, start[1]);
		assertEquals(10, start[2]);
		assertEquals(0, start[3]);
		assertEquals(10, events.await("progress")[3]);

		// A byte sent outside any message is passed to the off-protocol listener by itself.
		reader.sendRawBytes("x".getBytes(StandardCharsets.US_ASCII));
		assertEquals((byte) 'x', events.await("offProtocol")[1]);
	}

	@Test
	public void resultTypesAreSentAtConnectAndAtOnceWhenConnected() throws Exception
	{
		system().setResultTypes(EnumSet.of(ResultType.READ_XML, ResultType.XML_CONTENT));
		dms.connect();
		events.await("connected");
		// The types set before connecting are sent during connect, so the device already reports
		// the number for that set.
		assertEquals("130", get("DATA.RESULT-TYPE"));

		dms.setResultTypes(EnumSet.of(ResultType.READ_STRING, ResultType.IMAGE));
		// While connected, setResultTypes sends at once, so the very next GET sees the new number.
		assertEquals("9", get("DATA.RESULT-TYPE"));
	}

	@Test
	public void loggerGetsLogLinesAndTraffic() throws Exception
	{
		final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
		final List<Integer> sessions = Collections.synchronizedList(new ArrayList<Integer>());
		system().setLogger(new Logger()
		{
			public boolean isEnabled() { return true; }
			public void log(String function, String message) { lines.add(function + ": " + message); }
			public void logTraffic(int sessionId, boolean isRead, byte[] buffer, int offset, int count)
			{
				sessions.add(sessionId);
				lines.add((isRead ? "in: " : "out: ") + new String(buffer, offset, count, StandardCharsets.US_ASCII));
			}
			// The fixed session id 7 means every traffic call should carry 7, which the set of
			// sessions checks.
			public int getNextUniqueSessionId() { return 7; }
		});
		dms.connect();
		events.await("connected");

		assertTrue(lines.contains("Connector.connect: Connection succeeded."));
		// The user name goes out as its own CR LF line during login.
		assertTrue(lines.contains("out: admin\r\n"));
		assertTrue(lines.toString().contains("in: Login succeeded\r\n"));
		assertEquals(Collections.singleton(7), new HashSet<Integer>(sessions));
	}

	@Test
	public void payloadsAreDecodedWithTheSystemsCharset() throws Exception
	{
		system(new Code("Grüße", "QR")).setResultTypes(EnumSet.of(ResultType.READ_STRING));
		// The charset is set before connecting, and UTF-8 decoding keeps the non-ASCII read string
		// intact.
		dms.setCharset(StandardCharsets.UTF_8);
		dms.connect();
		events.await("connected");
		dms.sendCommand("TRIGGER ON");
		assertEquals("Grüße", events.await("readString")[2]);
	}
}
