package com.solvilio.example;

import android.os.Handler;
import android.os.HandlerThread;

import com.solvilio.dataman.sdk.DataManSystem;
import com.solvilio.dataman.sdk.ResultType;
import com.solvilio.standin.StandInReader;
import com.solvilio.standin.StandInReader.Code;
import com.solvilio.standin.StandInReaderServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.util.Collections;
import java.util.EnumSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The README's example: an app that reads one code from a reader on this machine over Ethernet.
 * The reader is the stand-in; its port is the setting standin.reader.port (any free port if unset).
 */
@RunWith(RobolectricTestRunner.class)
public class EthernetExample
{
	@Test
	public void readOneCode() throws Exception
	{
		StandInReader reader = new StandInReader("admin", "", Collections.singletonList(Collections.singletonList(new Code("HELLO-42", "QR"))));
		StandInReaderServer server = new StandInReaderServer(reader);
		HandlerThread callbacks = new HandlerThread("callbacks");
		callbacks.start();
		final CountDownLatch connected = new CountDownLatch(1);
		final CountDownLatch read = new CountDownLatch(1);

		// The server's port is the one it bound, so the connect reaches it whether or not a port
		// was configured.
		DataManSystem dms = DataManSystem.createDataManSystemOverEthernet(InetAddress.getLoopbackAddress(), server.getPort(), new Handler(callbacks.getLooper()));
		dms.setResultTypes(EnumSet.of(ResultType.READ_STRING));
		dms.setOnConnectedListener(d -> connected.countDown());
		dms.setOnReadStringArrivedListener((d, id, text) -> {
			System.out.println("Read #" + id + ": " + text);
			read.countDown();
		});
		dms.connect();
		// The latch waits are bounded so a reader that never answers fails the example rather than
		// hanging it.
		if (!connected.await(10, TimeUnit.SECONDS))
			throw new IllegalStateException("not connected");
		System.out.println("Connected to " + dms.sendCommandSync("GET DEVICE.TYPE", null, 5000, false).getPayLoad());
		dms.sendCommand("TRIGGER ON");
		if (!read.await(10, TimeUnit.SECONDS))
			throw new IllegalStateException("nothing read");
		// The system is disconnected before the server closes, so the link ends from the app's
		// side.
		dms.disconnect();
		server.close();
		callbacks.quitSafely();
	}
}
