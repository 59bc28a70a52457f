package com.solvilio.dataman.sdk.exceptions;

/**
 * The MXConnect service could not be started, bound or connected to its reader.
 */
public class MXConnectException extends DataManException {

	private static final long serialVersionUID = 1L;

	public MXConnectException(String message)
	{
		super(message);
	}
}
