package com.solvilio.dataman.sdk;

/**
 * The direction of a binary data transfer reported to OnBinaryDataTransferProgressListener.
 */
public enum TransferDirection
{
	Incoming,
	Outgoing
}
