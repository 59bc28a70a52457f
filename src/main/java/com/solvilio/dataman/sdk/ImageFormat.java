package com.solvilio.dataman.sdk;

/**
 * The encoding of an image the reader sends.
 */
public enum ImageFormat
{
	BITMAP(0),
	JPEG(1),
	PNG(2);

	private final int mValue;

	ImageFormat(int value)
	{
		mValue = value;
	}

	public int getValue()
	{
		return mValue;
	}
}
