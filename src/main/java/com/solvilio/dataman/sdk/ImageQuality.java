package com.solvilio.dataman.sdk;

/**
 * The compression quality, 0 to 100, of a JPEG image the reader sends.
 */
public enum ImageQuality
{
	LOW(20),
	MEDIUM(50),
	HIGH(80);

	private final int mValue;

	ImageQuality(int value)
	{
		mValue = value;
	}

	public int getValue()
	{
		return mValue;
	}
}
