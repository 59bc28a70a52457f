package com.solvilio.dataman.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The device connector via an Bluetooth serial port.
  */
class BluetoothConnector extends SystemConnectorBase {

    /**
     * This is the standard Serial Port Profile UUID, so the RFCOMM socket targets the device's
     * serial port service.
     */
    private static final UUID UUID_SERIAL_PORT =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * InputStream instance.
     */
    private InputStream mInputStream;

    /**
     * OutputStream instance.
     */
    private OutputStream mOutputStream;

    /**
     * BluetoothSocket instance.
     */
    private BluetoothSocket mBluetoothSocket;

    /**
     * BluetoothDevice instance.
     */
    private BluetoothDevice mBluetoothDevice;

    /**
     * Constructor.
     *
     * @param btdevice  BluetoothDevice instance.
     */
    public BluetoothConnector(BluetoothDevice btdevice) {
        mBluetoothDevice = btdevice;
    }

    /**
     * The connection implementation method.
     *
     * @param connectionTimeout Connection timeout in milliseconds.
     *
     * @return Connection elapsed time in milliseconds.
     *
     * @throws Exception
     */
    @Override
    protected int connectImpl(
            int connectionTimeout)
                throws Exception {

        // The elapsed time covers socket creation and the blocking connect.
        long startTime = System.currentTimeMillis();

        // create a socket
        mBluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(UUID_SERIAL_PORT);

        // connect to the socket
        mBluetoothSocket.connect();

        // get an input stream
        mInputStream = mBluetoothSocket.getInputStream();

        // get an output stream
        mOutputStream = mBluetoothSocket.getOutputStream();

        return (int)(System.currentTimeMillis() - startTime);
    }

    /**
     * The disconnection implementation method.
     *
     * @throws Exception
     */
    @Override
    protected void disconnectImpl() throws Exception {
        if (mBluetoothSocket != null) {
            //close the socket
            mBluetoothSocket.close();
        }
    }

    /**
     * The send implementation method.
     *
     * @param outData       The buffer to be sent.
     * @param offset        The start position in buffer.
     * @param length        The number of bytes to be sent.
     *
     * @throws Exception
     */
    @Override
    protected void writeImpl(
        byte[] outData,
        int offset,
        int length)
            throws Exception {

        // Writes before a successful connect are silently dropped.
        if (mOutputStream != null) {
            mOutputStream.write(outData, offset, length);
        }
    }

    /**
     * The read implementation method.
     *
     * @param inData        The buffer for storing data.
     * @param offset        The start position in buffer.
     * @param maxLength     The maximum number of bytes to be read.
     *
     * @return The number of bytes read if successful, otherwise returns a number that is less than 0.
     */
    @Override
    protected int readImpl(
        byte[] inData,
        int offset,
        int maxLength) {

        return readImpl(inData, offset, maxLength, 0);
    }

    /**
     * The read with timeout implementation method.
     *
     * The timeout is detected by polling the available data of the input stream.
     *
     * @param inData        The buffer for storing data.
     * @param offset        The start position in buffer.
     * @param maxLength     The maximum number of bytes to be read.
     * @param readTimeout   The read time out with units milliseconds.
     *
     * @return The number of bytes read if successful, 0 on timeout, otherwise returns a number that is less than 0.
     */
    @Override
    protected int readImpl(
        byte[] inData,
        int offset,
        int maxLength,
        int readTimeout) {

        if (readTimeout > 0) {
            try {
                final int checkInterval = 1000; // Check read data in 1 second interval
                int timeoutCnt = 0;
                int bytesAvailable;

                // Run a loop to detect the read timeout.
                while ((bytesAvailable = mInputStream.available()) == 0 && timeoutCnt < readTimeout) {
                    timeoutCnt += checkInterval;

                    // Sleep 100 milliseconds less than the check interval.
                    Thread.sleep(checkInterval - 100);
                }

                // Once data is available, a single read may return fewer than maxLength bytes.
                if (bytesAvailable > 0) {
                    return mInputStream.read(inData, offset, maxLength);
                }
                return 0;
            } catch (Exception e) {
                // Do nothing
            }

            // -1 is any exception, including an interrupt during sleep.
            return -1;
        } else {
            try {
                // Without a timeout this blocks until data arrives. Per the InputStream contract
                // it also gives -1 at end of stream.
                return mInputStream.read(inData, offset, maxLength);
            } catch (Exception e) {
                return -1;
            }
        }
    }
}
