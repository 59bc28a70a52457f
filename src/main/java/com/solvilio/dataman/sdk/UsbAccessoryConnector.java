/*
 * Connects to an Android USB accessory by wrapping its file descriptor in one input and one output
 * stream, which the base class drives through connectImpl, writeImpl, readImpl and disconnectImpl.
 * connectImpl must run first, because it creates the streams that every later call uses. It also
 * returns its elapsed time, so the base class can shorten the authentication timeout. Reads ignore
 * their timeout and block on the input stream.
 */
package com.solvilio.dataman.sdk;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

class UsbAccessoryConnector extends SystemConnectorBase
{
	UsbAccessoryConnector(final Context context, final UsbAccessory accessory)
	{
		mAccessory = accessory;
		mUsbManager = (UsbManager)context.getSystemService( Context.USB_SERVICE );
	}

	@Override
	protected int connectImpl(final int timeout)
		throws Exception
	{
		final long beginTime = System.currentTimeMillis();
		mFileDescriptor = mUsbManager.openAccessory(mAccessory);

		// A null descriptor means the accessory could not be opened, so connect fails before any
		// stream is created.
		if (mFileDescriptor == null) {
			log("UsbAccessoryConnector.connect", "Failed to open accessory");
			throw new IOException("Failed to open Accessory");
		}

		final FileDescriptor fd = mFileDescriptor.getFileDescriptor();
		mInputStream = new FileInputStream(fd);
		mOutputStream = new FileOutputStream(fd);

		// Giving some time after the call to openAccessory.
		try {
			Thread.sleep(1000);
		}
		catch (final InterruptedException iex) {
		}

		// The elapsed time includes the one-second sleep. With a timeout of 3000, about 2000 ms is
		// left for authentication.
		return (int)(System.currentTimeMillis() - beginTime);
	}

	@Override
	protected void disconnectImpl()
		throws Exception
	{
		try {
			if (mOutputStream != null)
				mOutputStream.flush();
		}
		catch (final IOException iex) {
		}

		// The output stream is flushed before closing. The descriptor is closed last, after both
		// streams built on it.
		if (mOutputStream != null)
			mOutputStream.close();

		if (mInputStream != null)
			mInputStream.close();

		if (mFileDescriptor != null)
			mFileDescriptor.close();
	}

	@Override
	protected void writeImpl(final byte[] buffer, final int offset, final int count)
		throws Exception
	{
		mOutputStream.write(buffer, offset, count);
	}

	@Override
	protected int readImpl(final byte[] buffer, final int offset, final int maxBytes)
	{
		// Passing 0 goes to the same blocking read, because the four-argument form never uses the
		// timeout.
		return readImpl(buffer, offset, maxBytes, 0);
	}

	@Override
	protected int readImpl(final byte[] buffer, final int offset, final int maxBytes, final int timeout)
	{
		// An IOException is reported as -1, which the base authentication loop treats as a lost
		// connection and stops.
		int bytesRead = -1;
		try
		{
			bytesRead = mInputStream.read(buffer, offset, maxBytes);
		}
		catch (final IOException iex) {}

		return bytesRead;
	}

	// IMPLEMENTATION **************************************************************************
	private UsbManager mUsbManager;
	private UsbAccessory mAccessory;
	private ParcelFileDescriptor mFileDescriptor;
	private FileInputStream mInputStream;
	private FileOutputStream mOutputStream;
}
