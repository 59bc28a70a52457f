package com.solvilio.dataman.sdk;

import java.io.ByteArrayOutputStream;

/**
 * One message as DmccParser reads it: its header fields, its payload and the binary data that
 * follows it.
 */
class DmccMessage
{
    private DmccMessageType mType = DmccMessageType.Response;
    private DmccMessageStatusCodeRequestType mStatusCodeRequestType = DmccMessageStatusCodeRequestType.DoNotSend;
    /**
     * -1 marks a message without a command id, that is an unsolicited output of the reader.
     */
    private int mCommandId = -1;
    private int mResponseId = -1;
    private DmccResponseStatusCode mResponseStatusCode = DmccResponseStatusCode.NO_ERROR;
    private String mPayLoad = "";
    private ByteArrayOutputStream mBinaryData = new ByteArrayOutputStream();

    void setType(DmccMessageType value)
    {
        mType = value;
    }

    void setStatusCodeRequestType(DmccMessageStatusCodeRequestType value)
    {
        mStatusCodeRequestType = value;
    }

    int getCommandId()
    {
        return mCommandId;
    }

    void setCommandId(int value)
    {
        mCommandId = value;
    }

    int getResponseId()
    {
        return mResponseId;
    }

    void setResponseId(int value)
    {
        mResponseId = value;
    }

    DmccResponseStatusCode getResponseStatusCode()
    {
        return mResponseStatusCode;
    }

    void setResponseStatusCode(int value)
    {
        mResponseStatusCode = DmccResponseStatusCode.fromValue(value);
    }

    String getPayLoad()
    {
        return mPayLoad;
    }

    void setPayLoad(String value)
    {
        mPayLoad = value;
    }

    ByteArrayOutputStream getBinaryData()
    {
        return mBinaryData;
    }

    void setBinaryData(ByteArrayOutputStream value)
    {
        mBinaryData = value;
    }
}
