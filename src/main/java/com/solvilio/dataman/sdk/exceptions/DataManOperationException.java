package com.solvilio.dataman.sdk.exceptions;

/**
 * In case an error occurs while the SDK tries to read or change data from/in the reader; 
 * the corresponding command and the status of the failed command are stored in this exception 
 * 
 * @see com.solvilio.dataman.sdk.DataManSystem
 */
public class DataManOperationException extends DataManException {

	private static final long serialVersionUID = 6475467537145191640L;

	/**
	 * These are protected so subclasses can reach them. Here they are set only by the constructor.
	 */
	protected String mCommand;
	protected int mStatus;
	
	public DataManOperationException(String command, int status)
	{
		// The message shows only the numeric status. The failed command is available only through
		// getCommand().
		super("Response status: " + status);
		mCommand = command;
		mStatus = status;
	}

	/**
	 * @return the command that failed
	 */
	public String getCommand() {
		return mCommand;
	}

	/**
	 * @return the status returned in the response for the command
	 */
	public int getStatus() {
		return mStatus;
	}
}
