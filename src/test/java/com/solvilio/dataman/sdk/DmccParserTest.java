package com.solvilio.dataman.sdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

/**
 * The reader-to-SDK message forms that DmccParser accepts and rejects.
 */
public class DmccParserTest
{
	private final DmccParser parser = new DmccParser(null);

	/** Feeds the text and returns the state after its last byte. */
	private DmccParser.DmccParserState feed(String text)
	{
		DmccParser.DmccParserState state = null;
		for (byte b : text.getBytes(StandardCharsets.ISO_8859_1))
			state = parser.parseByte(b);
		return state;
	}

	@Test
	public void commandReplyKeepsIdStatusAndUnescapedPayload()
	{
		assertEquals(DmccParser.DmccParserState.FOOTER_LF, feed("||0:7[0]A\\|B\\\\C\\r\r\n"));
		DmccMessage message = parser.getLastDmccMessage();
		assertEquals(7, message.getCommandId());
		assertEquals(DmccResponseStatusCode.NO_ERROR, message.getResponseStatusCode());
		assertEquals("A|B\\C\r", message.getPayLoad());
	}

	@Test
	public void unsolicitedOutputHasResponseIdAndNoCommandId()
	{
		feed("||::12[1]ABC\r\n");
		DmccMessage message = parser.getLastDmccMessage();
		assertEquals(-1, message.getCommandId());
		assertEquals(12, message.getResponseId());
		assertEquals(DmccResponseStatusCode.READ_STRING, message.getResponseStatusCode());
	}

	@Test
	public void statusNumbersMapBothWaysAndUnknownOnesToUnknownError()
	{
		for (DmccResponseStatusCode code : DmccResponseStatusCode.values())
			assertEquals(code, DmccResponseStatusCode.fromValue(code.getValue()));
		feed("||0:3[199]\r\n");
		assertEquals(DmccResponseStatusCode.UNKNOWN_ERROR, parser.getLastDmccMessage().getResponseStatusCode());
	}

	@Test
	public void messageEndsAtItsFooterOrItsLastBinaryByte()
	{
		// a CR that no LF follows belongs to the payload
		feed("||0:4[0]A\rB\r\n");
		assertEquals("A\rB", parser.getLastDmccMessage().getPayLoad());
		// bytes after the binary data are left for the next message
		parser.setExpectedBinaryDataSize(2);
		assertEquals(DmccParser.DmccParserState.AT_MESSAGE_END, parser.parseBytes("AB||".getBytes(StandardCharsets.ISO_8859_1)));
		assertEquals("AB", new String(parser.getLastDmccMessage().getBinaryData().toByteArray(), StandardCharsets.ISO_8859_1));
	}

	@Test
	public void checksumByteIsTakenOffThePayload()
	{
		feed("||1:3[0]AB\u0007\r\n");
		assertEquals("AB", parser.getLastDmccMessage().getPayLoad());
	}

	@Test
	public void malformedHeadersAreErrors()
	{
		assertEquals(DmccParser.DmccParserState.ERROR, feed("x"));
		assertEquals(DmccParser.DmccParserState.ERROR, feed("||0:7:3"));
		assertEquals(DmccParser.DmccParserState.ERROR, feed("||2:3[0]"));
		assertEquals(DmccParser.DmccParserState.ERROR, feed("||0:3[x"));
	}
}
