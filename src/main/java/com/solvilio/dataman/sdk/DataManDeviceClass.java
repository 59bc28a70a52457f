package com.solvilio.dataman.sdk;

/**
 * The kind of reader a DataManSystem is connected to.
 */
public enum DataManDeviceClass
{
	/** A reader on Bluetooth, USB or the MXConnect service. */
	MX,
	/** The phone's own camera. */
	PhoneCamera,
	/** A reader on Ethernet. */
	Network
}
