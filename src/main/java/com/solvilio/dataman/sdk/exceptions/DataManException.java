package com.solvilio.dataman.sdk.exceptions;

/**
 * Base of the exceptions the SDK reports for a reader.
 */
public class DataManException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataManException(String message)
	{
		super(message);
	}
}
