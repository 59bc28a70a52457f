package com.solvilio.dataman.sdk;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns a byte stream into one DmccMessage at a time. A header starts with "||" and ends either
 * with '>' for a command or with a bracketed status code for a response. The payload that follows
 * is unescaped and ends at CR LF, after which the caller may announce binary data with
 * setExpectedBinaryDataSize.
 */
class DmccParser
{
    /**
     * FOOTER_LF is left only through setExpectedBinaryDataSize or reset, and bytes that arrive in
     * it are ignored. AT_MESSAGE_END and ERROR last only until the next input byte, which resets
     * the parser.
     */
    enum DmccParserState
    {
        EMPTY,
        ERROR,
        AT_HEADER_END,
        AT_MESSAGE_END,
        HEADER_BAR1,
        HEADER_BAR2,
        HEADER_CHECKSUM_TYPE,
        HEADER_COLON1,
        HEADER_COMMAND_ID,
        HEADER_SEMICOLON,
        HEADER_RESP_MODE_FLAG,
        HEADER_COMMAND_END,
        PAYLOAD,
        CHECKSUM,
        FOOTER_CR,
        FOOTER_LF,
        HEADER_COLON2,
        HEADER_RESPONSE_ID,
        STATUS_OPEN_BRACKET,
        STATUS_CODE,
        STATUS_CLOSE_BRACKET,
        BINARY_DATA,
        HEADER_FIRST_NUM
    }

    private Logger mLogger;

    private DmccMessage mLastDmccMessage;
    private Charset mCharset;
    private int mTotalBinaryDataSize;

    private DmccParserState mState;
    private DmccMessageChecksumType mChecksumType;
    /**
     * Digits of whichever header number is being read; cleared when the next numeric field starts.
     */
    private StringBuilder mHdrNum;
    /**
     * Unescaped payload bytes of the current message, including a trailing checksum byte until the
     * footer removes it.
     */
    private List<Byte> mPayload = new ArrayList<Byte>();
    /**
     * True while a backslash is pending; the next payload byte decides what it stands for.
     */
    private Boolean mInPayloadEscape;
    private byte mChecksumByteInCommand;
    /**
     * Binary bytes still expected; BINARY_DATA ends exactly when this reaches zero.
     */
    private int mBinaryDataLeft;

    DmccParser(Logger logger)
    {
        mLastDmccMessage = new DmccMessage();
        mCharset = Charset.forName("US-ASCII");
        mHdrNum = new StringBuilder();
        reset();
        mLogger = logger;
    }

    DmccMessage getLastDmccMessage()
    {
        return mLastDmccMessage;
    }

    DmccParserState getState()
    {
        return mState;
    }

    Charset getCharset()
    {
        return mCharset;
    }

    void setCharset(Charset value)
    {
        mCharset = value;
    }

    int getTotalBinaryDataSize()
    {
        return mTotalBinaryDataSize;
    }

    void setTotalBinaryDataSize(int value)
    {
        mTotalBinaryDataSize = value;
    }

    /**
     * Clears all per-message state, including the total binary size, and returns to EMPTY. This
     * runs on the first byte after a finished or failed message, so getLastDmccMessage must be
     * read before that byte is fed.
     */
    void reset()
    {
        mChecksumType = DmccMessageChecksumType.NoChecksum;

        // Replace the message object with a new one instead of clearing the old one, so that existing
        // references to the old message stay intact.
        mLastDmccMessage = new DmccMessage();

        stateChange(DmccParserState.EMPTY);

        mHdrNum.setLength(0);

        mInPayloadEscape = false;
        mPayload.clear();
        mChecksumByteInCommand = 0;

        mBinaryDataLeft = 0;
        mTotalBinaryDataSize = 0;
    }

    /**
     * Feeds one byte and returns the state it leaves. When the previous call ended in ERROR or
     * AT_MESSAGE_END, the reset at the top makes this byte the first of a new message.
     */
    DmccParserState parseByte(byte b)
    {
        resetStateOnInput();
        // The byte is decoded on its own with mCharset only for digit and delimiter tests; the
        // payload keeps the raw byte.
        String byteStringForCharacterEval = new String(new byte[] { b }, mCharset);
        char byteAsChar = byteStringForCharacterEval.charAt(0);

        switch (mState)
        {
            case EMPTY:
                if (b == '|')
                    stateChange(DmccParserState.HEADER_BAR1);
                else
                    emitOffProtocolByteError(true, b);
                break;

            case HEADER_BAR1:
                if (b == '|')
                    stateChange(DmccParserState.HEADER_BAR2);
                else
                    emitOffProtocolByteError(false, b);
                break;

            case HEADER_BAR2:
                if (Character.isDigit(byteAsChar))
                {
                    // We're only at the beginning of the header block.
                    // If there's a digit, we'll have to see if it's the checksum type or the command ID.
                    mHdrNum.append(byteAsChar);
                    stateChange(DmccParserState.HEADER_FIRST_NUM);
                }
                else if (byteAsChar == ':')
                    // If it's not a digit, maybe it's a colon.
                    stateChange(DmccParserState.HEADER_COLON1);
                else if (byteAsChar == ';')
                    // If there's no checksum type and no command ID, this is probably the end of the '#;1' / '#;0' flags
                    stateChange(DmccParserState.HEADER_SEMICOLON);
                else if (byteAsChar == '>')
                    // If there's nothing except a '>', it must be the end of the header.
                    stateChange(DmccParserState.HEADER_COMMAND_END);
                else if (byteAsChar == '[')
                {
                    // If the first thing after the bars is an open bracket, this is a response from an on-card application
                    mLastDmccMessage.setType(DmccMessageType.Response);
                    stateChange(DmccParserState.STATUS_OPEN_BRACKET);
                }
                else
                    // Everything else is an error.
                    parseError(String.format("invalid character after second bar: 0x%02X", b));
                break;

            case HEADER_FIRST_NUM:
                // Digits gather without a length limit. At the first non-digit the number must be
                // exactly "0" or "1", so "||2>" and "||01>" fail. A failed eval has already set
                // ERROR, which is why there is no else branch.
                if (Character.isDigit(byteAsChar))
                {
                    mHdrNum.append(byteAsChar);
                }
                else if (evalChecksumTypeString(mHdrNum.toString()))
                {
                    // If it's not a digit but an eval of checksum type worked, we must now be at the end of the
                    // checksum type part of the header.
                    if (byteAsChar == ':')
                        // If it's not a digit, maybe it's a colon.
                        stateChange(DmccParserState.HEADER_COLON1);
                    else if (byteAsChar == ';')
                        // If there's no command ID, this is probably the end of the '#;1' / '#;0' flags
                        stateChange(DmccParserState.HEADER_SEMICOLON);
                    else if (byteAsChar == '>')
                    {
                        // If there's nothing except a '>', it must be the end of a command header.
                        mLastDmccMessage.setType(DmccMessageType.Command);
                        stateChange(DmccParserState.HEADER_COMMAND_END);
                    }
                    else if (byteAsChar == '[')
                    {
                        // If the first thing after the bars is an open bracket, this is a response from an on-card application
                        mLastDmccMessage.setType(DmccMessageType.Response);
                        stateChange(DmccParserState.STATUS_OPEN_BRACKET);
                    }
                    else
                        // Everything else is an error.
                        parseError(String.format("invalid character after header number: 0x%02X", b));
                }
                break;

            case HEADER_COLON1:
                if (Character.isDigit(byteAsChar))
                {
                    // If there's a digit now, it's the command ID field.
                    // We'll have to see if there's other digits following. (There don't have to be for the command ID
                    // field.) That's why, for now, we just go to a dedicated state that collects the remaining nnn
                    // digits of the command ID.
                    // Everything we got so far was part of the checksum type, so clear that.
                    mHdrNum.setLength(0);
                    mHdrNum.append(byteAsChar);
                    stateChange(DmccParserState.HEADER_COMMAND_ID);
                }
                else if (byteAsChar == ':')
                    // If the next character is a colon, we're between the command ID field and the response ID field.
                    // For now, we don't care that there wasn't a command ID field between.
                    stateChange(DmccParserState.HEADER_COLON2);
                    else if (byteAsChar == ';')
                    // If there's no command ID, this is probably the end of the '#;1' / '#;0' flags
                    stateChange(DmccParserState.HEADER_SEMICOLON);
                else if (byteAsChar == '>')
                {
                    // If there's nothing except a '>', it must be the end of the header.
                    mLastDmccMessage.setType(DmccMessageType.Command);
                    stateChange(DmccParserState.HEADER_COMMAND_END);
                }
                else if (byteAsChar == '[')
                {
                    // If the first thing after the bars is an open bracket, this is a response from an on-card application
                    mLastDmccMessage.setType(DmccMessageType.Response);
                    stateChange(DmccParserState.STATUS_OPEN_BRACKET);
                }
                else
                    // Everything else is an error.
                    parseError(String.format("invalid character after header colon: 0x%02X", b));
                break;

            case HEADER_COMMAND_ID:
                // A command ID may be followed only by ';', '>' or '['. A ':' fails here, so
                // HEADER_RESPONSE_ID is reached only through "::" with no command ID between.
                if (Character.isDigit(byteAsChar))
                {
                    mHdrNum.append(byteAsChar);
                }
                else if (evalCommandIdString(mHdrNum.toString()))
                {
                    // If it's not a digit but an eval of command ID worked, we must now be at the end of the
                    // command ID part of the header.
                    if (byteAsChar == ';')
                        // If there's no response ID, this is probably the end of the '#;1' / '#;0' flags
                        stateChange(DmccParserState.HEADER_SEMICOLON);
                    else if (byteAsChar == '>')
                    {
                        // If there's nothing except a '>', it must be the end of a command header.
                        mLastDmccMessage.setType(DmccMessageType.Command);
                        stateChange(DmccParserState.HEADER_COMMAND_END);
                    }
                    else if (byteAsChar == '[')
                    {
                        // If the first thing after the bars is an open bracket, this is a response from an on-card application
                        mLastDmccMessage.setType(DmccMessageType.Response);
                        stateChange(DmccParserState.STATUS_OPEN_BRACKET);
                    }
                    else
                        // Everything else is an error.
                        parseError(String.format("invalid character after command id: 0x%02X", b));
                }
                break;

            case HEADER_COLON2:
                if (Character.isDigit(byteAsChar))
                {
                    // If there's a digit now, it's the response ID field.
                    // We'll save the digit and check if there's other digits following.
                    // Everything we got so far was part of the command ID, so clear that.
                    mHdrNum.setLength(0);
                    mHdrNum.append(byteAsChar);
                    stateChange(DmccParserState.HEADER_RESPONSE_ID);
                }
                else if (byteAsChar == ';')
                    // If there's no response ID, this is probably the end of the '#;1' / '#;0' flags
                    stateChange(DmccParserState.HEADER_SEMICOLON);
                else if (byteAsChar == '>')
                {
                    // If there's nothing except a '>', it must be the end of the header.
                    mLastDmccMessage.setType(DmccMessageType.Command);
                    stateChange(DmccParserState.HEADER_COMMAND_END);
                }
                else if (byteAsChar == '[')
                {
                    // If the first thing after the bars is an open bracket, this is a response from an on-card application
                    mLastDmccMessage.setType(DmccMessageType.Response);
                    stateChange(DmccParserState.STATUS_OPEN_BRACKET);
                }
                else
                    // Everything else is an error.
                    parseError(String.format("invalid character after header colon: 0x%02X", b));
                break;

            case HEADER_RESPONSE_ID:
                // The response ID is the last numeric field, so only the flag, '>' or '[' may
                // follow it.
                if (Character.isDigit(byteAsChar))
                {
                    mHdrNum.append(byteAsChar);
                }
                else if (evalResponseIdString(mHdrNum.toString()))
                {
                    // If it's not a digit but an eval of response ID worked,
                    // we must now be at the end of the response ID part of the header.
                    if (byteAsChar == ';')
                        // After the response ID, this is probably the end of the '#;1' / '#;0' flags
                        stateChange(DmccParserState.HEADER_SEMICOLON);
                    else if (byteAsChar == '>')
                    {
                        // If there's nothing except a '>', it must be the end of a command header.
                        mLastDmccMessage.setType(DmccMessageType.Command);
                        stateChange(DmccParserState.HEADER_COMMAND_END);
                    }
                    else if (byteAsChar == '[')
                    {
                        // If the first thing after the bars is an open bracket, this is a response from an on-card application
                        mLastDmccMessage.setType(DmccMessageType.Response);
                        stateChange(DmccParserState.STATUS_OPEN_BRACKET);
                    }
                    else
                        // Everything else is an error.
                        parseError(String.format("invalid character after response id: 0x%02X", b));
                }
                break;

            case HEADER_SEMICOLON:
                // Only a single '0' or '1' is valid here, and the byte after it must be '>'.
                if (byteAsChar == '1')
                {
                    mLastDmccMessage.setStatusCodeRequestType(DmccMessageStatusCodeRequestType.Send);
                    stateChange(DmccParserState.HEADER_RESP_MODE_FLAG);
                }
                else if (byteAsChar == '0')
                {
                    mLastDmccMessage.setStatusCodeRequestType(DmccMessageStatusCodeRequestType.DoNotSend);
                    stateChange(DmccParserState.HEADER_RESP_MODE_FLAG);
                }
                else
                    parseError(String.format("invalid character after command id: 0x%02X", b));
                break;

            case HEADER_RESP_MODE_FLAG:
                if (byteAsChar == '>')
                {
                    mLastDmccMessage.setType(DmccMessageType.Command);
                    stateChange(DmccParserState.HEADER_COMMAND_END);
                }
                else
                    parseError(String.format("invalid character after response mode flag: 0x%02X", b));
                break;

            case HEADER_COMMAND_END:
                // This is where the payload starts. No matter what follows, we'll go to the payload state.
                stateChange(DmccParserState.PAYLOAD);
                // The state must change before the byte is stored. storePayloadByte checks for
                // FOOTER_CR, and if a leading CR set FOOTER_CR first, the switch to PAYLOAD would
                // overwrite it and lose the start of the footer.
                storePayloadByte(b);
                break;

            case STATUS_OPEN_BRACKET:
                // There must be a digit after an open bracket.
                if (Character.isDigit(byteAsChar))
                {
                    mHdrNum.setLength(0);
                    mHdrNum.append(byteAsChar);
                    stateChange(DmccParserState.STATUS_CODE);
                }
                else
                    parseError(String.format("invalid character after opening bracket: 0x%02X", b));
                break;

            case STATUS_CODE:
                // Only ']' may end the status code; a code beyond int range fails in
                // evalStatusCodeString and sets ERROR.
                if (Character.isDigit(byteAsChar))
                {
                    mHdrNum.append(byteAsChar);
                }
                else if (evalStatusCodeString(mHdrNum.toString()))
                {
                    if (byteAsChar == ']')
                    {
                        stateChange(DmccParserState.STATUS_CLOSE_BRACKET);
                    }
                    else
                    {
                        parseError(String.format("invalid character in status code: 0x%02X", b));
                    }
                }
                break;

            case STATUS_CLOSE_BRACKET:
                // This is where the payload starts. No matter what follows, we'll go to the payload state.
                stateChange(DmccParserState.PAYLOAD);
                // Same order as after '>': state first, then the byte.
                storePayloadByte(b);
                break;

            case PAYLOAD:
            // Both states go to storePayloadByte, which uses the state to tell a footer CR from a
            // CR that follows one.
            case FOOTER_CR:
                storePayloadByte(b);
                break;

            case FOOTER_LF:
            // AT_MESSAGE_END is reset to EMPTY at the top of this method, so only FOOTER_LF
            // actually reaches this branch.
            case AT_MESSAGE_END:
                // This state, while ending one command and beginning the next in case they are concatenated in the
                // incoming stream, doesn't do anything other than wait for the beginning of the next command. This
                // prevents garbage that may follow the line feed from creating any invalid state.
                break;

            case BINARY_DATA:
                storeBinaryDataByte(b);
                break;

            default:
                // After the reset at the top, only AT_HEADER_END can end up here.
                parseError(String.format("invalid parser state: %s", mState.toString()));
                break;
        }

        return mState;
    }

    /**
     * Stops at the first byte that leaves ERROR, AT_HEADER_END or AT_MESSAGE_END, and later bytes
     * in the array are not parsed. Bytes that follow a CR LF in the same array land in FOOTER_LF
     * and are ignored.
     */
    DmccParserState parseBytes(byte[] bytes)
    {
        resetStateOnInput();
        for (byte byteToStore : bytes)
        {
            parseByte(byteToStore);
            if (mState == DmccParserState.ERROR || mState == DmccParserState.AT_HEADER_END || mState == DmccParserState.AT_MESSAGE_END)
                break;
        }

        return mState;
    }

    void stateChange(DmccParserState newState)
    {
        mState = newState;
    }

    /**
     * A positive size opens a buffer presized to it and moves to BINARY_DATA. Zero or a negative
     * size ends the message without setting binary data.
     */
    void setExpectedBinaryDataSize(int size)
    {
        if (size > 0)
        {
            mBinaryDataLeft = size;
            mLastDmccMessage.setBinaryData(new ByteArrayOutputStream(mBinaryDataLeft));
            stateChange(DmccParserState.BINARY_DATA);
        }
        else
        {
            stateChange(DmccParserState.AT_MESSAGE_END);
        }
    }

    /**
     * Needs a prior setExpectedBinaryDataSize with a positive size, since it writes to the
     * message's binary data. A chunk larger than what is still expected is not split: it sets
     * ERROR and writes nothing. Example: with 10 expected, 6 bytes leave 4; a 5-byte chunk then
     * fails and a 4-byte chunk ends the message.
     */
    void storeBinaryDataBytes(byte[] bytes, int offset, int length)
    {
        if (mBinaryDataLeft < length)
        {
            stateChange(DmccParserState.ERROR);
        }
        else
        {
            mLastDmccMessage.getBinaryData().write(bytes, offset, length);
            mBinaryDataLeft -= length;

            if (mBinaryDataLeft == 0)
                stateChange(DmccParserState.AT_MESSAGE_END);
        }
    }

    /**
     * "0" selects NoChecksum and "1" XorAtFooter. Anything else, including "00", sets ERROR and
     * returns false.
     */
    private Boolean evalChecksumTypeString(String ctStr)
    {
        Boolean result;

        if (ctStr.equals("0"))
        {
            mChecksumType = DmccMessageChecksumType.NoChecksum;
            result = true;
        }
        else if (ctStr.equals("1"))
        {
            mChecksumType = DmccMessageChecksumType.XorAtFooter;
            result = true;
        }
        else
        {
            parseError(String.format("invalid checksum type: %s", ctStr));
            result = false;
        }

        return result;
    }

    /**
     * Only a non-empty run of digits reaches here, so parseInt fails only past 2147483647, e.g.
     * "2147483648", which sets ERROR and returns false. The response ID and status code checks
     * below follow the same rule.
     */
    private Boolean evalCommandIdString(String idString)
    {
        Boolean result;

        try
        {
            mLastDmccMessage.setCommandId(Integer.parseInt(idString));
            result = true;
        }
        catch (NumberFormatException nfe)
        {
            parseError(String.format("invalid command id: %s", idString));
            result = false;
        }

        return result;
    }

    private Boolean evalResponseIdString(String idString)
    {
        Boolean result;

        try
        {
            mLastDmccMessage.setResponseId(Integer.parseInt(idString));
            result = true;
        }
        catch (NumberFormatException nfe)
        {
            parseError(String.format("invalid response id: %s", idString));
            result = false;
        }

        return result;
    }

    private Boolean evalStatusCodeString(String statusCodeString)
    {
        Boolean result;
        try
        {
            mLastDmccMessage.setResponseStatusCode(Integer.parseInt(statusCodeString));
            result = true;
        }
        catch (NumberFormatException nfe)
        {
            parseError(String.format("invalid status code: %s", statusCodeString));
            result = false;
        }
        return result;
    }

    /**
     * Adds one payload byte to mPayload, unescaping it and watching for the CR LF footer. A
     * backslash followed by r, n or t gives CR, LF or tab. Followed by '|', '"' or another
     * backslash, it gives that character. Any other byte keeps the backslash, is stored after it,
     * and is logged.
     */
    private void storePayloadByte(byte data)
    {
        // A CR that no LF follows was no footer: it goes into the payload before this byte.
        if (mState == DmccParserState.FOOTER_CR && data != '\r' && data != '\n')
        {
            mPayload.add((byte) '\r');
            stateChange(DmccParserState.PAYLOAD);
        }

        switch (data)
        {
            case '\r':
                if (mState != DmccParserState.FOOTER_CR)
                {
                    // If the payload ends in a single backslash, we just treat it as a normal backslash.
                    if (mInPayloadEscape)
                    {
                        mPayload.add((byte) '\\');
                        mInPayloadEscape = false;
                    }

                    // Instead of putting this CR character in the payload buffer, we'll remember that we
                    // received it and check if an LF follows. If so, it means we really reached the end of this
                    // DMCC message. The CR and LF aren't part of the payload or checksum. It's just the footer.
                    stateChange(DmccParserState.FOOTER_CR);
                }
                else
                {
                    // If the previous char was CR, this one is now part of the payload.
                    mPayload.add(data);
                }

                break;

            case '\n':
                if (mState == DmccParserState.FOOTER_CR)
                {
                    // If the previous char was CR and now we got LF, that's the footer we expect!
                    // No need to keep this CR/LF part of the message payload.
                    stateChange(DmccParserState.FOOTER_LF);

                    // The checksum is the last byte of the already unescaped payload: bytes 'A',
                    // 'B', 0x07 give payload "AB" and checksum byte 0x07.
                    if (mChecksumType == DmccMessageChecksumType.XorAtFooter)
                    {
                        if (mPayload.size() < 1)
                            parseError("missing checksum byte");
                        else
                        {
                            // In case there's a checksum, it's the last byte before the footer.
                            mChecksumByteInCommand = mPayload.get(mPayload.size() - 1);
                            mPayload.remove(mPayload.size() - 1);
                        }
                    }

                    if (mState != DmccParserState.ERROR)
                    {
                        // The checksum didn't result in an error, so we can finally set the payload.
                        mLastDmccMessage.setPayLoad(new String(toByteArray(mPayload), mCharset));
                        mPayload.clear();
                    }
                }
                else
                {
                    // If the previous char wasn't CR and now we got LF,
                    // we'll add the LF to the payload since it wasn't in the footer.
                    mPayload.add(data);
                }

                break;

            case '\\':
                if (mInPayloadEscape)
                {
                    // If the previous character was a backslash and now this one is a backslash too,
                    // the escaped one results in a single backslash in the payload.
                    mPayload.add((byte) '\\');
                    mInPayloadEscape = false;
                }
                else
                {
                    // If this is now just a backslash, we don't put it in the buffer, but remember that the
                    // next character will decide if this backslash is an escape at all.
                    mInPayloadEscape = true;
                }

                break;

            default:
                // The pending backslash is always resolved by this byte, whichever branch runs.
                if (mInPayloadEscape)
                {
                    switch (data)
                    {
                        case 'r':
                            mPayload.add((byte) '\r');
                            break;

                        case 'n':
                            mPayload.add((byte) '\n');
                            break;

                        case 't':
                            mPayload.add((byte) '\t');
                            break;

                        case '|':
                            mPayload.add((byte) '|');
                            break;

                        case '\"':
                            mPayload.add((byte) '\"');
                            break;

                        default:
                            mPayload.add((byte) '\\');
                            mPayload.add(data);
                            log("DMCC parser", String.format("invalid escaped character: '%d', accepted as '\\%d'", data, data));
                            break;
                    }

                    mInPayloadEscape = false;
                }
                else
                {
                    mPayload.add(data);
                }

                break;
        }
    }

    /**
     * Called only in BINARY_DATA, which is entered with a positive count, so the count reaches
     * zero exactly at the last byte.
     */
    private void storeBinaryDataByte(byte data)
    {
        mLastDmccMessage.getBinaryData().write(data);
        --mBinaryDataLeft;

        if (mBinaryDataLeft == 0)
            stateChange(DmccParserState.AT_MESSAGE_END);
    }

    /**
     * FOOTER_LF is not reset here, so ignored bytes after a footer never start a new message on
     * their own.
     */
    private void resetStateOnInput()
    {
        if (mState == DmccParserState.EMPTY || mState == DmccParserState.AT_MESSAGE_END)
            reset();

        if (mState == DmccParserState.ERROR)
            reset();
    }

    private void emitOffProtocolByteError(Boolean firstByte, byte b)
    {
        String charDescription;

        // Java bytes are signed, so 0x80 to 0xFF are negative and also take this branch.
        if (b < 0x20)
            charDescription = String.format("<0x%02X>", b);
        else
            charDescription = new String(new byte[] { b }, mCharset);

        parseError(String.format("unexpected byte: %s (%s | is expected)", charDescription, firstByte ? "first" : "second"));
    }

    /**
     * Every parse failure ends here; the ERROR state is cleared by the next input byte.
     */
    private void parseError(String errorMessage)
    {
        log("DMCC parser", String.format("parse error: %s", errorMessage));
        stateChange(DmccParserState.ERROR);
    }

    private void log(String method, String message)
    {
        // A null logger is allowed and means no logging.
        if (mLogger != null && mLogger.isEnabled())
            mLogger.log(method, message);
    }

    private byte[] toByteArray(List<Byte> data)
    {
        byte[] result = new byte[data.size()];
        int index = 0;

        for (Byte element : data)
            result[index++] = element;

        return result;
    }
}
