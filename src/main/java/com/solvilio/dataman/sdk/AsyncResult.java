package com.solvilio.dataman.sdk;

import java.util.concurrent.TimeoutException;

/**
 * The result of an operation that completes on another thread.
 */
interface AsyncResult<T>
{
	boolean isCompleted();

	/**
	 * Waits without limit for the result.
	 */
	T get() throws InterruptedException;

	/**
	 * Waits at most timeoutMillis for the result.
	 */
	T get(long timeoutMillis) throws InterruptedException, TimeoutException;
}
