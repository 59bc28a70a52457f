package com.solvilio.dataman.sdk;

import java.util.Date;

/**
 * A link to a reader: Ethernet, Bluetooth, USB, USB accessory, the MXConnect service or the phone
 * camera. DataManSystem talks to every reader through this interface.
 */
interface SystemConnector
{
	void connect(String userName, String password) throws Exception;

	/**
	 * Opens the link and logs in. A timeout of 0 means no time limit.
	 */
	void connect(String userName, String password, int timeout) throws Exception;

	/**
	 * @return false if the connector was not connected.
	 */
	boolean disconnect();

	ConnectionState getState();

	Date getLastOperationTime();

	/**
	 * @return the number of bytes read, 0 if none arrived, or -1 once the link is lost.
	 */
	int read(byte[] buffer, int offset, int maxBytes);

	int read(byte[] buffer, int offset, int maxBytes, int timeout);

	/**
	 * @return false if the bytes could not be written.
	 */
	boolean write(byte[] buffer, int offset, int bytes);

	Logger getLogger();

	void setLogger(Logger logger);
}
