package com.solvilio.dataman.sdk.exceptions;

/**
 * A parameter of the command is invalid, or the reader lacks the feature.
 */
public class InvalidParameterException extends DataManOperationException {

	private static final long serialVersionUID = 1L;

	public InvalidParameterException(String command, int status)
	{
		super(command, status);
	}
}
