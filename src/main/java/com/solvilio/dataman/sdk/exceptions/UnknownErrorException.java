package com.solvilio.dataman.sdk.exceptions;

/**
 * The reader answered with a status the SDK does not know.
 */
public class UnknownErrorException extends DataManOperationException {

	private static final long serialVersionUID = 1L;

	public UnknownErrorException(String command, int status)
	{
		super(command, status);
	}
}
