package com.solvilio.dataman.sdk;

/**
 * The ";1" or ";0" of a command header: whether the reader answers with a status code.
 */
enum DmccMessageStatusCodeRequestType
{
	Send,
	DoNotSend
}
