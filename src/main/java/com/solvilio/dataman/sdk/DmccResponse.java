package com.solvilio.dataman.sdk;

/**
 * Represents DMCC response data from DataMan reader in case of successful command execution or an Exception object
 * if command failed.
 */
public class DmccResponse
{
    private int mCommandId;
    private int mResponseId;
    private String mPayLoad;
    private byte[] mBinaryData;
    private DmccResponseStatusCode mStatus;
    private long mCommandRoundtripTime;
    private Exception mError;

    DmccResponse()
    {
    }

    /**
     * Failed-command response: only the error is set. The IDs stay 0, and payload, binary data and
     * status stay null.
     */
    DmccResponse(Exception error)
    {
        mError = error;
    }

    int getCommandId()
    {
        return mCommandId;
    }

    void setCommandId(int value)
    {
        mCommandId = value;
    }

    /**
     * Gets response identifier. This parameter is used by some DataMan commands to distinguish different messages sent
     * in response to a single command.
     */
    public int getResponseId()
    {
        return mResponseId;
    }

    void setResponseId(int value)
    {
        mResponseId = value;
    }

    /** Gets response data. */
    public String getPayLoad()
    {
        return mPayLoad;
    }

    void setPayLoad(String value)
    {
        mPayLoad = value;
    }

    /**
     * If the command response contains binary data, this property returns this binary data.
     */
    public byte[] getBinaryData()
    {
        // Returns the stored array itself, so changes made by the caller show in this response.
        return mBinaryData;
    }

    void setBinaryData(byte[] value)
    {
        // Keeps the caller's array as given, without copying it.
        mBinaryData = value;
    }

    /** Gets round trip time duration. */
    long getCommandRoundtripTime()
    {
        return mCommandRoundtripTime;
    }

    void setCommandRoundtripTime(long value)
    {
        mCommandRoundtripTime = value;
    }

    /** Gets status code returned by DataMan reader. */
    DmccResponseStatusCode getStatus()
    {
        return mStatus;
    }

    void setStatus(DmccResponseStatusCode value)
    {
        mStatus = value;
    }

    /**
     * Gets exception object that describes failed command execution.
     */
    public Exception getError()
    {
        return mError;
    }

    void setError(Exception value)
    {
        mError = value;
    }
}
