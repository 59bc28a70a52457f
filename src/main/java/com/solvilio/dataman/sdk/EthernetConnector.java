package com.solvilio.dataman.sdk;

import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;

/**
 * Used for connecting to DataMan via Ethernet.
 */
class EthernetConnector extends SystemConnectorBase
{
    private Socket mSocket;
    private InputStream mInputStream;
    private OutputStream mOutputStream;
    private InetAddress mAddress;
    private int mPort;

    /**
     * Creates a new instance of {@link EthernetConnector} for a specified network address.
     * The port defaults to 23.
     *
     * @param address
     *            Network address.
     */
    EthernetConnector(InetAddress address)
    {
        this(address, 23);
    }

    /**
     * Creates a new instance of {@link EthernetConnector} for a specified address and port.
     *
     * @param address
     *            Network address.
     * @param port
     *            The port to use for the connection.
     */
    EthernetConnector(InetAddress address, int port)
    {
        mAddress = address;
        mPort = port;
    }

    /**
     * Gets DataMan reader network address.
     *
     * @return The network address.
     */
    InetAddress getAddress()
    {
        return mAddress;
    }

    /**
     * Gets connection port.
     *
     * @return The port.
     */
    int getPort()
    {
        return mPort;
    }

    /**
     * Returns how long the connect took in milliseconds, measured with wall-clock Date values. A
     * timeoutMs of 0 waits without limit; on failure the exception propagates and the streams stay
     * unset.
     */
    @Override
    protected int connectImpl(int timeoutMs) throws Exception
    {
        Date currentTime = new Date();

        mSocket = new Socket();

        InetSocketAddress socketAddress = new InetSocketAddress(mAddress, mPort);
        mSocket.connect(socketAddress, timeoutMs);

        mInputStream = mSocket.getInputStream();
        mOutputStream = mSocket.getOutputStream();

        Date roundTrip = new Date();
        int roundTripTime = (int)(roundTrip.getTime() - currentTime.getTime());
        log("EthernetConnector.connectImpl", String.format("TCP connection opened to %s:%d", mAddress.toString(), mPort));
        return roundTripTime;
    }

    /**
     * Each field is nulled after closing, so a second call does nothing.
     */
    @Override
    protected void disconnectImpl() throws Exception
    {
        if (mInputStream != null)
        {
            mInputStream.close();
            mInputStream = null;
        }

        if (mOutputStream != null)
        {
            mOutputStream.close();
            mOutputStream = null;
        }

        if (mSocket != null)
        {
            mSocket.close();
            mSocket = null;
        }
    }

    @Override
    protected void writeImpl(byte[] buffer, int offset, int count) throws Exception
    {
        mOutputStream.write(buffer, offset, count);
    }

    /**
     * Returns the number of bytes read, which may be fewer than count, or -1 at end of stream or
     * on any error. Errors raised once the state is Disconnected, such as from a socket closed
     * meanwhile, are not logged.
     */
    @Override
    protected int readImpl(byte[] buffer, int offset, int count)
    {
        int bytesRead = -1;

        log("EthernetConnector.readImpl", "Reading...");
        try
        {
            bytesRead = mInputStream.read(buffer, offset, count);
        }
        catch (Exception ex)
        {
            if (mConnectionState != ConnectionState.Disconnected)
                log("EthernetConnector.readImpl", "Exception occured: "+ex.getMessage());
        }

        return bytesRead;
    }

    /**
     * Returns the number of bytes read, 0 when the timeout expires on a live connection, and -1 at
     * end of stream or on other errors.
     */
    @Override
    protected int readImpl(byte[] buffer, int offset, int count, int timeout)
    {
        int bytesRead = -1;

        log("EthernetConnector.readImpl", String.format("Reading with timeout (%dms)...", timeout));
        try
        {
            mSocket.setSoTimeout(timeout);
            bytesRead = mInputStream.read(buffer, offset, count);
        }
        catch (InterruptedIOException ex)
        {
            // A timeout on a live connection means no data was read; otherwise the stream is gone.
            if (mConnectionState != ConnectionState.Disconnected)
            {
                log("EthernetConnector.readImpl", "Operation timed out.");
                bytesRead = 0;
            }
        }
        catch (Exception ex)
        {
            if (mConnectionState != ConnectionState.Disconnected)
                log("EthernetConnector.readImpl", "Exception occured: "+ex.getMessage());
        }
        finally
        {
            // The timeout goes back to 0, meaning no limit, so the untimed readImpl keeps blocking
            // until data arrives. Failures here, such as a socket already nulled by
            // disconnectImpl, are ignored.
            try
            {
                mSocket.setSoTimeout(0);
            }
            catch (Exception ex) { }
        }

        return bytesRead;
    }
}
