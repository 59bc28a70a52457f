package com.solvilio.dataman.sdk;

/**
 * Receives the SDK's log lines and the bytes it sends and receives. Set one with
 * {@link DataManSystem#setLogger(Logger)}.
 */
public interface Logger
{
	/**
	 * @return Whether the SDK should call {@link #log} and {@link #logTraffic} at all.
	 */
	boolean isEnabled();

	void log(String function, String message);

	/**
	 * @param sessionId The id that {@link #getNextUniqueSessionId()} gave the connection.
	 * @param isRead True for bytes received, false for bytes sent.
	 */
	void logTraffic(int sessionId, boolean isRead, byte[] buffer, int offset, int count);

	/**
	 * Called once per connection attempt.
	 * @return an id that no earlier connection of this logger used.
	 */
	int getNextUniqueSessionId();
}
