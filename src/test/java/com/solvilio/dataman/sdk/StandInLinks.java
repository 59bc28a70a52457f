// Test-side stand-ins for the Android host's part of the Bluetooth, USB and USB accessory links to a
// reader: they carry the SDK's bytes to and from a StandInReader.
package com.solvilio.dataman.sdk;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import com.solvilio.standin.StandInReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Links to the stand-in reader {@link #reader}: a bridge for stream pairs such as the Bluetooth
 * socket's pipes, and shadows for a USB device connection and a USB accessory, whose stock
 * Robolectric shadows carry no data to the host.
 */
public class StandInLinks
{
	/** The reader that bridges, USB device connections and USB accessories opened from now on reach. */
	static StandInReader reader;

	/**
	 * Opens a link to the reader that answers on {@code toHost} and starts a thread that hands
	 * it what comes from {@code fromHost}, until that ends.
	 */
	static void bridge(final InputStream fromHost, OutputStream toHost)
	{
		final StandInReader.Link link = reader.open(toHost);
		Thread thread = new Thread(() -> {
			byte[] buffer = new byte[4096];
			int count;
			try
			{
				while ((count = fromHost.read(buffer)) != -1)
					link.receive(buffer, 0, count);
			}
			catch (IOException e)
			{
				// the host end is gone
			}
			link.close();
		}, "StandInLinks-bridge");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * A USB CDC device connection to the reader: bulk transfers on an OUT endpoint go to the
	 * reader, those on an IN endpoint take what it sent, or give -1 on timeout and once closed.
	 * Control transfers succeed, but for a slow first GET_STATUS when statusMillis is set, and no
	 * endpoint is halted.
	 */
	@Implements(UsbDeviceConnection.class)
	public static class UsbConnection
	{
		/** The last connection whose interface was claimed. */
		static UsbConnection last;
		/** The value of the last SET_CONTROL_LINE_STATE: bit 0 is DTR. */
		int controlLineState = -1;
		/** How long the first GET_STATUS takes before it fails, as on a device that does not answer it. */
		static int statusMillis;
		/** The timeout of each control transfer, in order. */
		final List<Integer> timeouts = new ArrayList<Integer>();
		boolean claimed;
		boolean closed;
		private final BlockingQueue<byte[]> mToHost = new LinkedBlockingQueue<byte[]>();
		private byte[] mRest;
		private StandInReader.Link mLink;

		@Implementation
		protected boolean claimInterface(UsbInterface intf, boolean force)
		{
			last = this;
			claimed = true;
			mLink = reader.open(new OutputStream()
			{
				@Override
				public void write(int b)
				{
					write(new byte[] { (byte) b }, 0, 1);
				}

				@Override
				public void write(byte[] b, int off, int len)
				{
					mToHost.add(Arrays.copyOfRange(b, off, off + len));
				}

				@Override
				public void close()
				{
					mToHost.add(new byte[0]);
				}
			});
			return true;
		}

		@Implementation
		protected boolean releaseInterface(UsbInterface intf)
		{
			claimed = false;
			return true;
		}

		@Implementation
		protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout)
			throws InterruptedException
		{
			timeouts.add(timeout);
			if (request == 0 && timeouts.size() == 1 && statusMillis > 0)
			{
				Thread.sleep(statusMillis);
				return -1;
			}
			if (request == 0x22)
				controlLineState = value;
			if (buffer != null)
				Arrays.fill(buffer, 0, length, (byte) 0);
			return length;
		}

		@Implementation
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout)
		{
			if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
			{
				mLink.receive(buffer, 0, length);
				return length;
			}
			byte[] data;
			try
			{
				data = mRest != null ? mRest : timeout > 0 ? mToHost.poll(timeout, TimeUnit.MILLISECONDS) : mToHost.take();
			}
			catch (InterruptedException e)
			{
				return -1;
			}
			mRest = null;
			if (data == null || data.length == 0)
			{
				mRest = data;
				return -1;
			}
			int count = Math.min(length, data.length);
			System.arraycopy(data, 0, buffer, 0, count);
			if (count < data.length)
				mRest = Arrays.copyOfRange(data, count, data.length);
			return count;
		}

		@Implementation
		protected void close()
		{
			closed = true;
			mLink.close();
		}
	}

	/**
	 * A USB manager whose accessory is the reader: openAccessory gives the host's end of a
	 * loopback socket, one descriptor that carries data both ways, bridged to the reader.
	 */
	@Implements(UsbManager.class)
	public static class UsbManagerWithReader extends ShadowUsbManager
	{
		/** The host's descriptor that openAccessory gave last. */
		static FileDescriptor lastAccessory;
		/** The reader's end of that link; closing it ends the link. */
		static SocketChannel readerEnd;

		@Implementation
		@Override
		protected ParcelFileDescriptor openAccessory(UsbAccessory accessory)
		{
			try (ServerSocketChannel server = ServerSocketChannel.open())
			{
				server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
				SocketChannel hostEnd = SocketChannel.open(server.getLocalAddress());
				readerEnd = server.accept();
				bridge(readerEnd.socket().getInputStream(), readerEnd.socket().getOutputStream());
				// The socket's descriptor, which the JDK keeps to itself (the tests open sun.nio.ch).
				Field fd = hostEnd.getClass().getDeclaredField("fd");
				fd.setAccessible(true);
				lastAccessory = (FileDescriptor) fd.get(hostEnd);
				return new ParcelFileDescriptor(lastAccessory);
			}
			catch (IOException | ReflectiveOperationException e)
			{
				throw new RuntimeException(e);
			}
		}
	}
}
