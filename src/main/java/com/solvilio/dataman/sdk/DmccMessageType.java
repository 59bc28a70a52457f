package com.solvilio.dataman.sdk;

/**
 * A header that ends with '>' is a command, one that ends with a bracketed status is a response.
 */
enum DmccMessageType
{
	Command,
	Response
}
