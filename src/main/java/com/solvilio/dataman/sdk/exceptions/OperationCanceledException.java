package com.solvilio.dataman.sdk.exceptions;

/**
 * The command was still waiting for its reply when the connection closed.
 */
public class OperationCanceledException extends DataManOperationException {

	private static final long serialVersionUID = 1L;

	public OperationCanceledException(String command, int status)
	{
		super(command, status);
	}
}
