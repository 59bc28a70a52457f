package com.solvilio.dataman.sdk;

/**
 * The status in brackets of a DMCC response. Command replies carry NO_ERROR or an error; the
 * reader's unsolicited outputs carry their own type.
 */
public enum DmccResponseStatusCode
{
	NO_ERROR(0),
	READ_STRING(1),
	XML_RESULT(2),
	XML_STATISTICS(3),
	IMAGE(4),
	IMAGE_GRAPHICS(5),
	TRAINIG_RESULT(6),
	CODE_QUALITY_DATA(7),
	STATUS_EVENT(8),
	INVALID_COMMAND(101),
	INVALID_PARAM_OR_MISSING_FEATURE(102),
	INCORRECT_CHECKSUM(103),
	PARAMETER_REJECTED(104),
	READER_OFFLINE(105),
	/** Any status number not listed above. */
	UNKNOWN_ERROR(-1);

	private final int mValue;

	DmccResponseStatusCode(int value)
	{
		mValue = value;
	}

	public int getValue()
	{
		return mValue;
	}

	/**
	 * @return the code with this number, or UNKNOWN_ERROR; never null.
	 */
	static DmccResponseStatusCode fromValue(int value)
	{
		for (DmccResponseStatusCode code : values())
		{
			if (code.mValue == value)
				return code;
		}
		return UNKNOWN_ERROR;
	}
}
