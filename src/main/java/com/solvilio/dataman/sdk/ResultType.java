package com.solvilio.dataman.sdk;

/**
 * The outputs a reader sends for each read. Each value is one bit of DATA.RESULT-TYPE, so a set of
 * them adds up to the command's argument.
 */
public enum ResultType
{
	NONE(0),
	READ_STRING(1),
	READ_XML(2),
	XML_STATISTICS(4),
	IMAGE(8),
	IMAGE_GRAPHICS(16),
	TRAINING_RESULTS(32),
	CODE_QUALITY_DATA(64),
	XML_CONTENT(128);

	private final int mValue;

	ResultType(int value)
	{
		mValue = value;
	}

	public int getValue()
	{
		return mValue;
	}
}
