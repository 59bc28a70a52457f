package com.solvilio.dataman.sdk;

/**
 * The checksum digit of a header: 0 is none, 1 is an XOR byte before the footer.
 */
enum DmccMessageChecksumType
{
	NoChecksum,
	XorAtFooter
}
