package com.solvilio.dataman.sdk;

/**
 * How far the reader scales an image down: each step halves its width and height.
 */
public enum ImageSize
{
	FULL(0),
	HALF(1),
	QUARTER(2),
	EIGHTH(3);

	private final int mValue;

	ImageSize(int value)
	{
		mValue = value;
	}

	public int getValue()
	{
		return mValue;
	}
}
