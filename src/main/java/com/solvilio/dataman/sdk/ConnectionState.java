package com.solvilio.dataman.sdk;

/**
 * The state of the connection between a DataManSystem and its reader.
 */
public enum ConnectionState
{
	Disconnected,
	Connecting,
	Connected,
	Disconnecting
}
