/*
 * Drives a USB CDC device over Android's USB host API. findEndpoints picks the communication
 * interface index and the data interface's bulk endpoints. connectImpl then opens and claims the
 * device, clears any halted endpoint and raises the control line state. Reads and writes use bulk
 * transfers on those endpoints, and disconnectImpl lowers the line state, releases the interface
 * and closes the connection. The fields set by findEndpoints and connectImpl serve every later
 * call, so connectImpl must succeed first.
 */
package com.solvilio.dataman.sdk;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

/**
 * Connector for devices attached as a USB CDC device.
 */
class UsbConnector extends SystemConnectorBase
{
	UsbConnector(final Context context, final UsbDevice device) {
		super();
		mDevice = device;
		mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}

	// IMPLEMENTATION ******************************************************************************
	private UsbManager mUsbManager;
	private UsbDevice mDevice;
	private UsbDeviceConnection mConnection;
	private UsbInterface mInterface;
	private UsbEndpoint mInputEndpoint;
	private UsbEndpoint mOutputEndpoint;
	/**
	 * Index of the last interface of communication class found, used as the target of
	 * SET_CONTROL_LINE_STATE. It stays 0 if no such interface exists.
	 */
	private int mCommClassInterfaceIndex;

	private static final int INPUT_ENDPOINT_DIRECTION_MASK = UsbConstants.USB_DIR_IN;
	private static final int OUTPUT_ENDPOINT_DIRECTION_MASK = UsbConstants.USB_DIR_OUT;
	/**
	 * The low bits of a standard USB request type select the recipient: 1 is an interface and 2 is
	 * an endpoint.
	 */
	private static final int REQUEST_TYPE_INTERFACE = 1;
	private static final int REQUEST_TYPE_ENDPOINT = 2;
	private static final int REQUEST_CLEAR_FEATURE = 1;
	private static final int REQUEST_GET_STATUS = 0;
	/**
	 * 0x22 is the CDC class request that sets the DTR and RTS line bits.
	 */
	private static final int REQUEST_SET_CONTROL_LINE_STATE= 0x22;

	@Override
	protected int connectImpl(final int timeout)
		throws Exception {

		// This must come before claimInterface, which needs mInterface.
		if (!findEndpoints()) {
			mConnectionState = ConnectionState.Disconnected;
			log("UsbConnector.connect", "Endpoints not found.");
			throw new IOException("Endpoints not found.");
		}

		mConnection = mUsbManager.openDevice(mDevice);

		if (mConnection == null) {
			mConnectionState = ConnectionState.Disconnected;
			throw new SecurityException("Permission denied for the device.");
		}

		// Passing true lets Android detach a kernel driver that already holds the interface.
		if (!mConnection.claimInterface(mInterface, true)) {
			mConnectionState = ConnectionState.Disconnected;
			log("UsbConnector.connect", "Interface could not be claimed.");
			throw new IOException("Interface could not be claimed.");
		}



		final Date startTime = new Date();
		final byte[] getStatusRequestResult = new byte[2];
		int remainingTime;

		// Clearing possible STALL on all the endpoints
		if (timeout == 0) {
			remainingTime = 0;
		}
		else {
			// Each control transfer gets the timeout minus the time already spent, while 0 stays
			// unlimited. Example: timeout 2000 with 300 ms spent gives 1700. Once it is all spent,
			// a transfer gets 1 ms, since 0 would be unlimited.
			remainingTime = Math.max(1, timeout - (int)(new Date().getTime() - startTime.getTime()));
		}

		// GET_STATUS on an endpoint returns two bytes, and bit 0 of the first is the halt flag. A
		// failed GET_STATUS is ignored; only a failed clear aborts the connect.
		int requestResult = mConnection.controlTransfer(
			UsbConstants.USB_TYPE_STANDARD | UsbConstants.USB_DIR_IN | REQUEST_TYPE_ENDPOINT, REQUEST_GET_STATUS, 0,
			OUTPUT_ENDPOINT_DIRECTION_MASK | mOutputEndpoint.getEndpointNumber(),
			getStatusRequestResult, getStatusRequestResult.length, remainingTime);

		if (requestResult >= 0) {
			if ((getStatusRequestResult[0] & 0x0001) == 1) {
				if (timeout == 0) {
					remainingTime = 0;
				}
				else {
					remainingTime = Math.max(1, timeout - (int)(new Date().getTime() - startTime.getTime()));
				}

				// CLEAR_FEATURE with feature selector 0 clears the endpoint halt.
				requestResult = mConnection.controlTransfer(
					UsbConstants.USB_TYPE_STANDARD | UsbConstants.USB_DIR_OUT | REQUEST_TYPE_ENDPOINT, REQUEST_CLEAR_FEATURE, 0,
					OUTPUT_ENDPOINT_DIRECTION_MASK | mOutputEndpoint.getEndpointNumber(),
					null, 0, remainingTime);

				if (requestResult < 0) {
					mConnectionState = ConnectionState.Disconnected;
					log("UsbConnector.connect", "Output endpoint settings could not be executed.");
					throw new IOException("Output endpoint settings could not be executed.");
				}
			}
		}

		if (timeout == 0) {
			remainingTime = 0;
		}
		else {
			remainingTime = Math.max(1, timeout - (int)(new Date().getTime() - startTime.getTime()));
		}

		// The same halt check and clear are repeated for the input endpoint.
		requestResult = mConnection.controlTransfer(
			UsbConstants.USB_TYPE_STANDARD | UsbConstants.USB_DIR_IN | REQUEST_TYPE_ENDPOINT, REQUEST_GET_STATUS, 0,
			INPUT_ENDPOINT_DIRECTION_MASK | mInputEndpoint.getEndpointNumber(),
			getStatusRequestResult, getStatusRequestResult.length, remainingTime);

		if (requestResult >= 0) {
			if ((getStatusRequestResult[0] & 0x0001) == 1) {
				if (timeout == 0) {
					remainingTime = 0;
				}
				else {
					remainingTime = Math.max(1, timeout - (int)(new Date().getTime() - startTime.getTime()));
				}
				requestResult = mConnection.controlTransfer(
					UsbConstants.USB_TYPE_STANDARD | UsbConstants.USB_DIR_OUT | REQUEST_TYPE_ENDPOINT, REQUEST_CLEAR_FEATURE, 0,
					INPUT_ENDPOINT_DIRECTION_MASK | mInputEndpoint.getEndpointNumber(),
					null, 0, remainingTime);

				if (requestResult < 0) {
					mConnectionState = ConnectionState.Disconnected;
					log("UsbConnector.connect", "Input endpoint settings could not be executed.");
					throw new IOException("Input endpoint settings could not be executed.");
				}
			}
		}

		if (timeout == 0) {
			remainingTime = 0;
		}
		else {
			remainingTime = Math.max(1, timeout - (int)(new Date().getTime() - startTime.getTime()));
		}
		// wValue 1 sets DTR and clears RTS.
		requestResult = mConnection.controlTransfer(
			UsbConstants.USB_TYPE_CLASS | UsbConstants.USB_DIR_OUT | REQUEST_TYPE_INTERFACE,
			REQUEST_SET_CONTROL_LINE_STATE,
			1,
			mCommClassInterfaceIndex,
			null, 0, remainingTime);

		if (requestResult < 0) {
			mConnectionState = ConnectionState.Disconnected;
			log("UsbConnector.connect", "Interface settings could not be executed. result=" + requestResult);
			throw new IOException("Interface settings could not be executed. result=" + requestResult);
		}

		// The return value is the elapsed time of every transfer. The base class subtracts it from
		// the caller's timeout before authenticating.
		return (int)(new Date().getTime() - startTime.getTime());
	}

	@Override
	protected void disconnectImpl() throws Exception {

		// mConnection is set to null at the end, so a second call, or a call after a failed open,
		// does nothing.
		synchronized (this)
		{
			if (mConnection != null)
			{
				// wValue 0 drops DTR. Its result is ignored, and it uses a fixed 5000 ms limit so
				// disconnect cannot hang forever.
				mConnection.controlTransfer(
					UsbConstants.USB_TYPE_CLASS | UsbConstants.USB_DIR_OUT | REQUEST_TYPE_INTERFACE,
					REQUEST_SET_CONTROL_LINE_STATE,
					0,
					mCommClassInterfaceIndex,
					null, 0, 5000);

				mConnection.releaseInterface(mInterface);
				mConnection.close();
				mConnection = null;
			}
		}
	}

	@Override
	protected void writeImpl(final byte[] buffer, final int offset, final int count) throws Exception {

		// bulkTransfer here sends from index 0, so the range from offset to offset + count is
		// copied into its own array.
		final byte[] requestedBuffer = Arrays.copyOfRange(buffer, offset, offset + count);

		final int sentByteCount = mConnection.bulkTransfer(mOutputEndpoint, requestedBuffer, count, 5000);

		// Only a negative result raises an error. A short positive count passes as success.
		if (sentByteCount < 0)
			throw new IOException("USB transfer has failed");
	}

	@Override
	protected int readImpl(final byte[] buffer, final int offset, final int maxBytes) {
		return readImpl(buffer, offset, maxBytes, 0);
	}

	@Override
	protected int readImpl(final byte[] buffer, final int offset, final int maxBytes, final int timeout) {

		// A temporary array is used for the same reason, and the data is copied to offset
		// afterward. A timeout of 0 makes bulkTransfer wait without limit.
		final byte[] readBuffer = new byte[maxBytes];

		int receivedByteCount = mConnection.bulkTransfer(mInputEndpoint, readBuffer, maxBytes, timeout);

		// A negative count copies nothing and is returned unchanged. The base read then neither
		// logs nor updates the last-operation time.
		for (int i=0; i<receivedByteCount; i++)
			buffer[offset + i] = readBuffer[i];

		return receivedByteCount;
	}

	private boolean findEndpoints()
	{
		// Every interface is scanned. If several interfaces share a class, the last one wins.
		for (int i = 0; i < mDevice.getInterfaceCount(); i++) {

			if (mDevice.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM)
				mCommClassInterfaceIndex = i;

			if (mDevice.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA)
			{
				mInterface = mDevice.getInterface(i);

				for (int n = 0; n < mInterface.getEndpointCount(); n++)
				{
					// Each endpoint of the data interface is sorted by direction. A later endpoint
					// with the same direction replaces an earlier one.
					switch (mInterface.getEndpoint(n).getDirection()) {
						case OUTPUT_ENDPOINT_DIRECTION_MASK:
							mOutputEndpoint = mInterface.getEndpoint(n);
							break;
						case INPUT_ENDPOINT_DIRECTION_MASK:
							mInputEndpoint = mInterface.getEndpoint(n);
							break;
					}
				}
			}
		}

		// Both bulk directions are required. The device is rejected if either one is missing.
		if (mInputEndpoint == null || mOutputEndpoint == null)
			return false;
		else
			return true;
	}
}
