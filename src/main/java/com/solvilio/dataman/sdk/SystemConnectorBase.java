package com.solvilio.dataman.sdk;

import com.solvilio.dataman.sdk.exceptions.LoginFailedException;

import java.io.IOException;
import java.util.Date;

/**
 * Contains common functionality for all specific connector classes.
 */
abstract class SystemConnectorBase implements SystemConnector
{
	/**
	 * Credentials stored here are only defaults; connect() replaces them with its own arguments
	 * before it authenticates.
	 */
	protected SystemConnectorBase(final String userName, final String password)
	{
		mUserName = userName;
		mPassword = password;
	}

	protected SystemConnectorBase()
	{
		// Default login is user "admin" with an empty password.
		this("admin", "");
	}

	/**
	 * @return User name that is used in the authentication procedure during the connection
	 */
	public String getUserName()
	{
		return mUserName;
	}

	/**
	 * @param userName User name used in the authentication procedure during the connection
	 */
	public void setUserName(String userName)
	{
		mUserName = userName;
	}

	/**
	 * @return Password used in the authentication procedure during the connection
	 */
	public String getPassword()
	{
		return mPassword;
	}

	/**
	 * @param password Password used in the authentication procedure during the connection
	 */
	public void setPassword(String password)
	{
		mPassword = password;
	}

	/**{@inheritDoc}*/
	@Override
	public void connect(final String userName, final String password)
		throws Exception
	{
		// A timeout of 0 means no time limit, both for opening the transport and for the login
		// exchange.
		connect(userName, password, 0);
	}
	/**{@inheritDoc}*/
	@Override
	public void connect(final String userName, final String password, final int timeout)
		throws Exception
	{
		synchronized (this)
		{
			// Connecting an instance that is already connected does nothing, so the new
			// credentials are not applied.
			if (mConnectionState == ConnectionState.Connected)
				return;

			mConnectionState = ConnectionState.Connecting;
			mUserName = userName;
			mPassword = password;
			if (mLogger != null)
				mSessionId = mLogger.getNextUniqueSessionId();
			else
				mSessionId++;


			log("Connector.connect", String.format("Connecting, timeout = %s...",
				timeout > 0 ? timeout + "ms" : "infinite"));

			try
			{
				int remainingTime = 0;
				// connectImpl returns the milliseconds it used, and authentication gets the rest
				// of the budget. Example: timeout 3000 and connectImpl taking 1200 leaves 1800 ms
				// for authenticate.
				final int elapsedTime = connectImpl(timeout);

				// With timeout 0, remainingTime stays 0, which authenticate also treats as no
				// limit.
				if( timeout != 0)
				{
					// subtract time consumed in connectImpl
					remainingTime = timeout - elapsedTime;
				}
				if( !authenticate(remainingTime) )
					throw new LoginFailedException();
			}
			catch (final Exception e)
			{
				// The state is set first, so it is Disconnected even if disconnectImpl throws.
				mConnectionState = ConnectionState.Disconnected;
				disconnectImpl();
				log("Connector.connect", "Failed to connect.");
				throw e;
			}

			// Reached only after authentication succeeded.
			mLastOperationTime = new Date();
			mConnectionState = ConnectionState.Connected;

			log("Connector.connect", "Connection succeeded.");
		}
	}

	/**{@inheritDoc}*/
	@Override
	public boolean disconnect()
	{
		synchronized (this)
		{
			// Checking connection was made within synchronized block
			// to prevent a situation when connections is interupted after
			// disconnect has been called but before it actually performs disconnection
			if (mConnectionState != ConnectionState.Connected)
				return false;

			// Disconnecting is visible to getState() while disconnectImpl runs.
			mConnectionState = ConnectionState.Disconnecting;

			log("Connector.disconnect", "Disconnecting...");
			try
			{
				// Errors here are only logged. The state still ends as Disconnected and the call
				// returns true.
				disconnectImpl();
			}
			catch (final Exception e)
			{
				log("Connector.disconnect", "Exception occured: " + e.getMessage());
			}

			mConnectionState = ConnectionState.Disconnected;
		}

		log("Connector.disconnect", "Disconnection succeeded.");

		return true;
	}

	/**{@inheritDoc}*/
	@Override
	public ConnectionState getState()
	{
		return mConnectionState;
	}
	/**{@inheritDoc}*/
	@Override
	public Date getLastOperationTime()
	{
		return mLastOperationTime;
	}

	/**{@inheritDoc}*/
	@Override
	public int read(final byte[] buffer, final int offset, final int maxBytes)
	{
		final int bytesReceived = readImpl(buffer, offset, maxBytes);

		// Only a positive count updates the last operation time and the traffic log. A result of 0
		// or -1 leaves both unchanged.
		if (bytesReceived > 0)
		{
			mLastOperationTime = new Date();

			logTraffic(true, buffer, offset, bytesReceived);
		}

		return bytesReceived;
	}
	/**{@inheritDoc}*/
	@Override
	public int read(final byte[] buffer, final int offset, final int maxBytes, final int timeout)
	{
		final int bytesReceived = readImpl(buffer, offset, maxBytes, timeout);

		if (bytesReceived > 0)
		{
			mLastOperationTime = new Date();

			logTraffic(true, buffer, offset, bytesReceived);
		}

		return bytesReceived;
	}

	/**{@inheritDoc}*/
	@Override
	public boolean write(final byte[] buffer, final int offset, final int bytes)
	{
		boolean result =  false;

		try
		{
			// Bytes are logged before the write, so a failed write still appears in the traffic
			// log.
			logTraffic(false, buffer, offset, bytes);

			writeImpl(buffer, offset, bytes);

			result = true;
		}
		catch (final Exception e)
		{
			// Failures are returned as false, not thrown, so callers must check the result.
			log("Connector.write", "Exception occured: " + e.getMessage());
		}

		return result;
	}

	/**{@inheritDoc}*/
	@Override
	public Logger getLogger() { return mLogger; }
	/**{@inheritDoc}*/
	@Override
	public void setLogger(final Logger logger)
	{
		mLogger = logger;
	}

	// IMPLEMENTATION ***************************************************************************
	protected Logger mLogger;
	protected ConnectionState mConnectionState;

	protected abstract int connectImpl(final int timeout) throws Exception;
	protected abstract void disconnectImpl() throws Exception;

	protected abstract void writeImpl(final byte[] buffer, final int offset, final int bytes) throws Exception;

	protected abstract int readImpl(final byte[] buffer, final int offset, final int maxBytes);
	protected abstract int readImpl(final byte[] buffer, final int offset, final int maxBytes, final int timeout);

	/*
	 * Logs a text message to local and logger-attached listeners (if the logger is enabled)
	 */
	protected void log(final String function, final String message)
	{
		if (mLogger != null && mLogger.isEnabled())
			mLogger.log(function, message);
	}
	/*
	 * Calls a logger-attached listener if the logger is enabled and initialized.
	 * The count parameter has different meaning depending on the isRead flag.
	 * If isReadFlag is true, the count shows how many bytes have been read.
	 * Otherwise, it shows number of bytes written.
	 */
	protected void logTraffic(final boolean isRead, final byte[] buffer,
							  final int offset, final int count)
	{
		if (mLogger != null && mLogger.isEnabled())
			mLogger.logTraffic(mSessionId, isRead, buffer, offset, count);
	}

	/*
	 * @param timeout   0 means no timeout
	 *                  it's not compared with any return value from real IO functions such as read
	 */
	protected boolean authenticate(final int timeout)
		throws IOException
	{
		// Only whether the password is empty is logged, never its content.
		log("Connector.authenticate",
			String.format("Authentication started: username = %s, password = %s, timeout = %d",
				mUserName, mPassword.isEmpty() ? "[empty]" : "[not empty]", timeout));

		final byte[] readBuffer = new byte[1024];
		String totalResponse = "";

		// Send user name and password
		if (!writeString(mUserName + "\r\n")) // User name
			throw new IOException("Failed to write to stream");

		// The results of this write and the next are not checked; the response read below decides
		// the outcome.
		writeString(mPassword + "\r\n");

		writeString("||;1>SET DATA.RESULT-TYPE 0\r\n");

		final Date startTime = new Date();
		// Wait for response from device
		while (timeout == 0 || (startTime.getTime() + timeout - new Date().getTime() > 0) )
		{
			int bytesRead = read(readBuffer, 0, readBuffer.length, 5000); // Check for response
			if ( bytesRead == 0 ) // if no response, in case of bluetooth, we occasionally get
				continue;    // 0 while it's waiting responding. so try again.
			if ( bytesRead == -1 )// in case of bluetooth, if connection is destroyed unexpectedly,
				break;   // it gets this value as a return value. so break except check

			// Bytes are collected as chars, and the text so far is checked each time a '\n'
			// completes a line.
			for (int i = 0; i < bytesRead; i++) {
				totalResponse += (char)readBuffer[i];
				if (readBuffer[i] == '\n') { // Need line ending '\n', not only '\r'
					if (totalResponse.contains("Login failed"))
						return false;
					else if (totalResponse.contains("Login succeeded"))
					{
						for(int k = i; k < bytesRead; k++)
						{
							if ( readBuffer[k] == '\n' )
								return true;
						}

						while (timeout == 0 || (startTime.getTime() + timeout - new Date().getTime() > 0))
						{
							bytesRead = read(readBuffer, 0, readBuffer.length, 5000);
							if ( bytesRead == 0 ) // no response yet, try again
								continue;
							if ( bytesRead != 1 ) // only the single remaining byte is expected
								return false;

							for(int k = 0; k < bytesRead; k++)
							{
								if ( readBuffer[k] == '\n')
									return true;
							}// waiting for one remaining byte.
						}
					}
					else
					{// one \n contained in totalResponse means it passed username authentication process.
						// A completed line that contains neither the failure nor the success text
						// counts as a successful login.
						return true;
					}
				}
			}
		}
		// A timeout, or a -1 from read, counts as a failed login.
		return false;
	}

	protected String mUserName;
	protected String mPassword;
	protected int mSessionId = 0;

	/**
	 * Starts at the epoch, Date(0), until the first successful connect or read.
	 */
	private Date mLastOperationTime = new Date(0);

	private boolean writeString(String str){
		boolean result = false;

		try {
			// Strings are sent as US-ASCII, and any exception from encoding or writing yields
			// false.
			byte[] toWrite = str.getBytes("US-ASCII");
			result = write(toWrite, 0, toWrite.length);
		} catch (Exception e) {
			result = false;
		}
		return result;
	}
}
