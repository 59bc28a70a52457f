// Stand-in for a DMCC barcode reader device, used by the tests and the README example. It is not a
// reader: it speaks the DMCC protocol the SDK speaks, keeps settings, and plays back a fixed list of
// reads. It knows no transport; StandInReaderServer serves it over TCP.
package com.solvilio.standin;

import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.solvilio.dataman.sdk.DmccResponseStatusCode;
import com.solvilio.dataman.sdk.ResultType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The logic of a stand-in reader. Each connection to it is a {@link Link}: the transport hands the
 * link the bytes the client sent, and the reader writes its answers to the link's OutputStream.
 * Settings, the reads left and the result counters belong to the reader and survive reconnects;
 * the login state belongs to the link. Results and the messages sent on request go to every link
 * that has logged in.
 */
public class StandInReader
{
	/**
	 * One code in a read: its text and its symbology name as the reader writes it in the XML result,
	 * e.g. "QR", "Code 128", "Data Matrix".
	 */
	public static final class Code
	{
		private final String mText;
		private final String mSymbology;

		public Code(String text, String symbology)
		{
			mText = text;
			mSymbology = symbology;
		}

		public String getText()
		{
			return mText;
		}

		public String getSymbology()
		{
			return mSymbology;
		}
	}

	/** Symbologies the stand-in can picture, with the setting that enables each. */
	private static final String[][] SYMBOLOGIES = {
		{ "Data Matrix", "SYMBOL.DATAMATRIX" },
		{ "QR", "SYMBOL.QR" },
		{ "Code 128", "SYMBOL.C128" },
		{ "UPC/EAN", "SYMBOL.UPC-EAN" },
		{ "Code 39", "SYMBOL.C39" },
		{ "Code 93", "SYMBOL.C93" },
		{ "Interleaved 2 of 5", "SYMBOL.I2O5" },
		{ "Codabar", "SYMBOL.CODABAR" },
		{ "PDF417", "SYMBOL.PDF417" },
		{ "AztecCode", "SYMBOL.AZTECCODE" },
	};

	/** White space around and between the codes of a picture, in pixels. */
	private static final int MARGIN = 32;
	/** Room under the codes for the labels of the graphics. */
	private static final int LABEL_HEIGHT = 60;

	private final String mUserName;
	private final String mPassword;
	private final LinkedList<List<Code>> mReads;
	private final Map<String, String> mSettings = new HashMap<String, String>();
	private final List<Link> mLinks = new ArrayList<Link>();
	/** The id of the last result; ids go up by one per read, by one more per code of a multi-code read. */
	private int mResultId;
	private int mGoodReads;
	private int mBadReads;
	private boolean mAnswersCommands = true;

	/**
	 * @param userName the user name the reader accepts
	 * @param password the password the reader accepts ("" for none)
	 * @param reads what successive TRIGGER ONs read, one list of codes per trigger. An empty list, or
	 *              a trigger after the last read, is a no-read.
	 */
	public StandInReader(String userName, String password, List<List<Code>> reads)
	{
		mUserName = userName;
		mPassword = password;
		mReads = new LinkedList<List<Code>>(reads);
		loadDefaultSettings();
	}

	/**
	 * Starts a connection. Nothing is sent until the client logs in.
	 * @param out where the reader writes what it sends on this connection
	 * @return the link, to hand the client's bytes to
	 */
	public synchronized Link open(OutputStream out)
	{
		Link link = new Link(out);
		mLinks.add(link);
		return link;
	}

	/**
	 * With false the reader ignores every command it gets from now on, like a reader that hangs;
	 * true makes it answer again. Logins are answered either way.
	 */
	public synchronized void setAnswersCommands(boolean answers)
	{
		mAnswersCommands = answers;
	}

	/** Sends the read statistics as an XML statistics message (status 3). */
	public synchronized void sendXmlStatistics()
	{
		sendToAll(bodyMessage(mResultId, DmccResponseStatusCode.XML_STATISTICS, statisticsXml()));
	}

	/** Sends code quality data (status 7); the data is the body. */
	public synchronized void sendCodeQualityData(String data)
	{
		sendToAll(bodyMessage(mResultId, DmccResponseStatusCode.CODE_QUALITY_DATA, data));
	}

	/** Sends a training result (status 6); the text is the payload. */
	public synchronized void sendTrainingResult(String text)
	{
		sendToAll(payloadMessage(mResultId, DmccResponseStatusCode.TRAINIG_RESULT, text));
	}

	/**
	 * Sends a status event (status 8), e.g.
	 * {@code <event><connection><status>offline</status></connection></event>}.
	 */
	public synchronized void sendStatusEvent(String eventXml)
	{
		sendToAll(bodyMessage(0, DmccResponseStatusCode.STATUS_EVENT, eventXml));
	}

	/** Sends the bytes as they are, outside the protocol. */
	public synchronized void sendRawBytes(byte[] bytes)
	{
		sendToAll(bytes);
	}

	/**
	 * One connection to the reader.
	 */
	public final class Link
	{
		private final OutputStream mOut;
		private final ByteArrayOutputStream mLine = new ByteArrayOutputStream();
		/** 0: the user name is next, 1: the password is next, 2: logged in. */
		private int mLoginStep;
		private String mGivenUserName;
		private boolean mClosed;

		private Link(OutputStream out)
		{
			mOut = out;
		}

		/**
		 * Hands the reader bytes the client sent; they may end anywhere within a line. Answers are
		 * written before this returns.
		 */
		public void receive(byte[] b, int off, int len)
		{
			synchronized (StandInReader.this)
			{
				for (int i = off; i < off + len && !mClosed; i++)
				{
					if (b[i] == '\n')
					{
						String line = new String(mLine.toByteArray(), StandardCharsets.US_ASCII);
						mLine.reset();
						if (line.endsWith("\r"))
							line = line.substring(0, line.length() - 1);
						onLine(this, line);
					}
					else
					{
						mLine.write(b[i]);
					}
				}
			}
		}

		/** Ends the connection: the reader stops sending to it and closes its OutputStream. */
		public void close()
		{
			synchronized (StandInReader.this)
			{
				if (mClosed)
					return;
				mClosed = true;
				mLinks.remove(this);
				try
				{
					mOut.close();
				}
				catch (IOException e)
				{
					// already gone
				}
			}
		}

		/** A link whose stream fails is closed. */
		private void send(byte[] bytes)
		{
			if (mClosed)
				return;
			try
			{
				mOut.write(bytes);
				mOut.flush();
			}
			catch (IOException e)
			{
				close();
			}
		}
	}

	private void loadDefaultSettings()
	{
		mSettings.clear();
		mSettings.put("DEVICE.TYPE", "STANDIN-1");
		mSettings.put("BATTERY.CHARGE", "85");
		mSettings.put("COM.DMCC-RESPONSE", "0");
		mSettings.put("COM.DMCC-HEADER", "0");
		mSettings.put("COM.DMCC-EVENT", "0");
		mSettings.put("DATA.RESULT-TYPE", String.valueOf(ResultType.READ_STRING.getValue()));
		mSettings.put("LIVEIMG.MODE", "0");
		mSettings.put("LIGHT.INTERNAL-ENABLE", "ON");
		mSettings.put("LIGHT.DIRECT", "ON ON ON ON");
		for (String[] symbology : SYMBOLOGIES)
			mSettings.put(symbology[1], "ON");
	}

	private void onLine(Link link, String line)
	{
		if (link.mLoginStep == 0)
		{
			link.mGivenUserName = line;
			link.mLoginStep = 1;
		}
		else if (link.mLoginStep == 1)
		{
			if (mUserName.equals(link.mGivenUserName) && mPassword.equals(line))
			{
				link.mLoginStep = 2;
				link.send(ascii("Login succeeded\r\n"));
			}
			else
			{
				link.send(ascii("Login failed\r\n"));
				link.close();
			}
		}
		else
		{
			onCommandLine(link, line);
		}
	}

	/**
	 * A command line is "||" [checksum type] [":" id] [";" ...] ">" text. Lines in any other form
	 * are ignored.
	 */
	private void onCommandLine(Link link, String line)
	{
		int end = line.indexOf('>');
		if (!line.startsWith("||") || end < 0 || !mAnswersCommands)
			return;
		String header = line.substring(2, end).split(";", -1)[0];
		int colon = header.indexOf(':');
		int commandId = -1;
		if (colon >= 0 && colon + 1 < header.length())
		{
			try
			{
				commandId = Integer.parseInt(header.substring(colon + 1));
			}
			catch (NumberFormatException e)
			{
				return;
			}
		}
		execute(link, commandId, line.substring(end + 1).trim());
	}

	private void execute(Link link, int commandId, String command)
	{
		String[] words = command.split("\\s+", 3);
		String verb = words[0].toUpperCase(Locale.US);
		String name = words.length > 1 ? words[1].toUpperCase(Locale.US) : null;
		switch (verb)
		{
			case "GET":
				if (name == null)
					reply(link, commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
				else if (!mSettings.containsKey(name))
					reply(link, commandId, DmccResponseStatusCode.INVALID_COMMAND, "");
				else
					reply(link, commandId, DmccResponseStatusCode.NO_ERROR, mSettings.get(name));
				break;
			case "SET":
				if (words.length < 3)
				{
					reply(link, commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
				}
				else if (name.startsWith("SYMBOL.") && !mSettings.containsKey(name))
				{
					// The reader has no decoder for that symbology.
					reply(link, commandId, DmccResponseStatusCode.INVALID_COMMAND, "");
				}
				else
				{
					mSettings.put(name, words[2]);
					reply(link, commandId, DmccResponseStatusCode.NO_ERROR, "");
				}
				break;
			case "TRIGGER":
				if ("ON".equals(name))
				{
					reply(link, commandId, DmccResponseStatusCode.NO_ERROR, "");
					read();
				}
				else if ("OFF".equals(name))
				{
					reply(link, commandId, DmccResponseStatusCode.NO_ERROR, "");
				}
				else
				{
					reply(link, commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
				}
				break;
			case "LIVEIMG.SEND":
				sendLiveImage(link, commandId, command);
				break;
			case "CONFIG.DEFAULT":
			{
				// As a reader does, the outputs and the DMCC settings that the host chose stay.
				Map<String, String> kept = new HashMap<String, String>();
				for (String setting : new String[] {"DATA.RESULT-TYPE", "COM.DMCC-RESPONSE", "COM.DMCC-HEADER", "COM.DMCC-EVENT"})
					kept.put(setting, mSettings.get(setting));
				loadDefaultSettings();
				mSettings.putAll(kept);
				reply(link, commandId, DmccResponseStatusCode.NO_ERROR, "");
				break;
			}
			case "BEEP":
			case "COM.BUFFER-START-SEND":
			case "SESSION.CLOSE":
				reply(link, commandId, DmccResponseStatusCode.NO_ERROR, "");
				break;
			default:
				reply(link, commandId, DmccResponseStatusCode.INVALID_COMMAND, "");
				break;
		}
	}

	/** LIVEIMG.SEND size format quality: the picture of what is in front of the reader now, as a BMP. */
	private void sendLiveImage(Link link, int commandId, String command)
	{
		String[] args = command.split("\\s+");
		int size = -1;
		try
		{
			if (args.length == 4)
			{
				size = Integer.parseInt(args[1]);
				Integer.parseInt(args[2]);
				Integer.parseInt(args[3]);
			}
		}
		catch (NumberFormatException e)
		{
			size = -1;
		}
		if (size < 0 || size > 3)
		{
			reply(link, commandId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
			return;
		}
		List<Code> inView = mReads.isEmpty() ? Collections.<Code>emptyList() : mReads.peek();
		byte[] image = new Picture(inView).toBmp(1 << size);
		link.send(concat(header(commandId, DmccResponseStatusCode.NO_ERROR, String.valueOf(image.length)), image));
	}

	/**
	 * One trigger: takes the next read and sends the outputs DATA.RESULT-TYPE selects. One code
	 * gives one id for all outputs. Several codes take one id each, all pictured in one image that
	 * has the last of them as its id, and the read as a whole takes the next id, as the XML result
	 * shows.
	 */
	private void read()
	{
		List<Code> codes = enabled(mReads.isEmpty() ? Collections.<Code>emptyList() : mReads.poll());
		int imageId;
		int resultId;
		if (codes.size() > 1)
		{
			imageId = mResultId + codes.size();
			resultId = imageId + 1;
		}
		else
		{
			imageId = mResultId + 1;
			resultId = imageId;
		}
		mResultId = resultId;
		if (codes.isEmpty())
			mBadReads++;
		else
			mGoodReads++;

		int types;
		try
		{
			types = Integer.parseInt(mSettings.get("DATA.RESULT-TYPE").trim());
		}
		catch (RuntimeException e)
		{
			types = 0;
		}

		if ((types & ResultType.READ_XML.getValue()) != 0)
			sendToAll(bodyMessage(resultId, DmccResponseStatusCode.XML_RESULT, resultXml(codes, resultId, imageId)));
		if ((types & ResultType.XML_STATISTICS.getValue()) != 0)
			sendToAll(bodyMessage(resultId, DmccResponseStatusCode.XML_STATISTICS, statisticsXml()));
		if ((types & (ResultType.READ_STRING.getValue() | ResultType.XML_CONTENT.getValue())) != 0)
		{
			StringBuilder text = new StringBuilder();
			for (int i = 0; i < codes.size(); i++)
				text.append(i > 0 ? "\r\n" : "").append(codes.get(i).getText());
			sendToAll(payloadMessage(resultId, DmccResponseStatusCode.READ_STRING, text.toString()));
		}
		if ((types & (ResultType.IMAGE.getValue() | ResultType.IMAGE_GRAPHICS.getValue())) != 0)
		{
			Picture picture = new Picture(codes);
			if ((types & ResultType.IMAGE.getValue()) != 0)
				sendToAll(bodyMessage(imageId, DmccResponseStatusCode.IMAGE, picture.toBmp(1)));
			if ((types & ResultType.IMAGE_GRAPHICS.getValue()) != 0)
				sendToAll(bodyMessage(imageId, DmccResponseStatusCode.IMAGE_GRAPHICS, graphicsSvg(picture, codes, resultId, imageId)));
		}
	}

	/** The codes whose symbology is not switched off; a switched-off one is not read. */
	private List<Code> enabled(List<Code> codes)
	{
		List<Code> read = new ArrayList<Code>();
		for (Code code : codes)
		{
			boolean on = true;
			for (String[] symbology : SYMBOLOGIES)
			{
				if (symbology[0].equals(code.getSymbology()))
					on = !"OFF".equalsIgnoreCase(mSettings.get(symbology[1]));
			}
			if (on)
				read.add(code);
		}
		return read;
	}

	/**
	 * The XML result of a read. Several codes give an outer result with image_id -1 and one nested
	 * result per code, with ids counting down from the one before the read's id.
	 */
	private String resultXml(List<Code> codes, int resultId, int imageId)
	{
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\"?>\r\n");
		xml.append("<result id=\"").append(resultId).append("\" image_id=\"").append(codes.size() > 1 ? -1 : imageId)
				.append("\" version=\"1\">\r\n");
		if (codes.size() > 1)
		{
			for (int i = 0; i < codes.size(); i++)
			{
				xml.append("<result id=\"").append(resultId - i - 1).append("\" image_id=\"").append(imageId).append("\">\r\n");
				xml.append("<general>\r\n");
				xml.append("<status>GOOD READ</status>\n");
				xml.append("<full_string encoding=\"base64\">").append(base64(utf8(codes.get(i).getText()))).append("</full_string>\n");
				xml.append("<isGS1>").append(isGs1(codes.get(i)) ? 1 : 0).append("</isGS1>\n");
				xml.append("<symbology>").append(xmlEscape(codes.get(i).getSymbology())).append("</symbology>\n");
				xml.append("<decode_time>0</decode_time>\n");
				xml.append("</general>\n");
				xml.append("</result>\n");
			}
		}
		xml.append("<general>\r\n");
		xml.append("<status>").append(codes.isEmpty() ? "BAD READ" : "GOOD READ").append("</status>\n");
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (int i = 0; i < codes.size(); i++)
		{
			byte[] text = utf8((i > 0 ? "\r\n" : "") + codes.get(i).getText());
			all.write(text, 0, text.length);
		}
		xml.append("<full_string encoding=\"base64\">").append(all.size() > 0 ? base64(all.toByteArray()) : "").append("</full_string>\n");
		if (codes.size() == 1)
		{
			xml.append("<isGS1>").append(isGs1(codes.get(0)) ? 1 : 0).append("</isGS1>\n");
			xml.append("<symbology>").append(xmlEscape(codes.get(0).getSymbology())).append("</symbology>\n");
		}
		xml.append("<decode_time>0</decode_time>\n");
		xml.append("</general>\n");
		xml.append(statistics());
		xml.append("</result>\n");
		return xml.toString();
	}

	/** A code whose text starts with FNC1, given as a group separator, holds GS1 data. */
	private static boolean isGs1(Code code)
	{
		return code.getText().startsWith("\u001d");
	}

	private String statisticsXml()
	{
		return "<?xml version=\"1.0\"?>\r\n<status version = \"2\">\r\n" + statistics() + "</status>\n";
	}

	private String statistics()
	{
		return "<statistics>\r\n<read_stats>\r\n"
				+ "<good_reads>" + mGoodReads + "</good_reads>\n"
				+ "<bad_reads>" + mBadReads + "</bad_reads>\n"
				+ "<passed_validations>0</passed_validations>\r\n"
				+ "<failed_validations>0</failed_validations>\r\n"
				+ "<triggers_missed>0</triggers_missed>\r\n"
				+ "<trigger_overruns>0</trigger_overruns>\r\n"
				+ "<buffer_overflows>0</buffer_overflows>\r\n"
				+ "<item_count>0</item_count>\r\n"
				+ "</read_stats>\n</statistics>\n";
	}

	/**
	 * The graphics of a read's image, with the image id as its id: the whole image as the region of
	 * interest, in a group with the read's id, then per code its outline, text and symbology in a
	 * group with the code's id.
	 */
	private String graphicsSvg(Picture picture, List<Code> codes, int resultId, int imageId)
	{
		int w = picture.mWidth;
		int h = picture.mHeight;
		StringBuilder svg = new StringBuilder();
		svg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
		svg.append("<svg id=\"").append(imageId).append("\" xmlns=\"http://www.w3.org/2000/svg\" width=\"").append(w)
				.append("px\" height=\"").append(h).append("px\" viewBox=\"0 0 ").append(w).append(' ').append(h)
				.append("\" fill=\"none\">\r\n");
		svg.append("<g xml:space=\"preserve\" stroke=\"#0000FF\" id=\"").append(resultId).append("\">\n");
		svg.append("<polygon class=\"ROI\" fill=\"none\" points=\"0,0 ").append(w).append(",0 ").append(w).append(',').append(h)
				.append(" 0,").append(h).append("\" />\r\n");
		svg.append("</g>\r\n");
		for (int i = 0; i < codes.size(); i++)
		{
			int[] box = picture.mBoxes.get(i);
			int x = box[0], y = box[1], right = box[0] + box[2], bottom = box[1] + box[3];
			svg.append("<g xml:space=\"preserve\" stroke=\"#00FF00\" id=\"").append(imageId - i).append("\">\r\n");
			svg.append("<polygon class=\"result\" fill=\"none\" points=\"").append(x).append(',').append(y).append(' ')
					.append(right).append(',').append(y).append(' ').append(right).append(',').append(bottom).append(' ')
					.append(x).append(',').append(bottom).append("\" stroke-width=\"4\" />\r\n");
			svg.append("<text x=\"").append(x).append("\" y=\"").append(bottom + 24)
					.append("\" font-family=\"monospace\" font-size=\"20\">")
					.append(xmlEscape(codes.get(i).getText().replace('\r', ' ').replace('\n', ' '))).append("</text>\r\n");
			svg.append("<text x=\"").append(x).append("\" y=\"").append(bottom + 48)
					.append("\" font-family=\"monospace\" font-size=\"20\">")
					.append(xmlEscape(codes.get(i).getSymbology())).append("</text>\r\n");
			svg.append("</g>\n");
		}
		svg.append("</svg>\n");
		return svg.toString();
	}

	/** "||0:id[status]payload\r\n", or "||[status]payload\r\n" for a command without id. */
	private void reply(Link link, int commandId, DmccResponseStatusCode status, String payload)
	{
		link.send(header(commandId, status, escape(payload)));
	}

	private static byte[] header(int commandId, DmccResponseStatusCode status, String payload)
	{
		return utf8("||" + (commandId >= 0 ? "0:" + commandId : "") + "[" + status.getValue() + "]" + payload + "\r\n");
	}

	/** "||::id[status]payload\r\n" with the payload escaped. */
	private static byte[] payloadMessage(int responseId, DmccResponseStatusCode status, String payload)
	{
		return utf8("||::" + responseId + "[" + status.getValue() + "]" + escape(payload) + "\r\n");
	}

	private static byte[] bodyMessage(int responseId, DmccResponseStatusCode status, String body)
	{
		return bodyMessage(responseId, status, utf8(body));
	}

	/** "||::id[status]length\r\n" followed by the body. */
	private static byte[] bodyMessage(int responseId, DmccResponseStatusCode status, byte[] body)
	{
		return concat(utf8("||::" + responseId + "[" + status.getValue() + "]" + body.length + "\r\n"), body);
	}

	/** Header and body go out in one write, so no other message can come between them. */
	private static byte[] concat(byte[] head, byte[] body)
	{
		byte[] message = new byte[head.length + body.length];
		System.arraycopy(head, 0, message, 0, head.length);
		System.arraycopy(body, 0, message, head.length, body.length);
		return message;
	}

	private void sendToAll(byte[] message)
	{
		for (Link link : new ArrayList<Link>(mLinks))
		{
			if (link.mLoginStep == 2)
				link.send(message);
		}
	}

	/** The payload escapes: backslash, CR, LF and '|'. */
	private static String escape(String text)
	{
		StringBuilder escaped = new StringBuilder();
		for (char c : text.toCharArray())
		{
			switch (c)
			{
				case '\\':
					escaped.append("\\\\");
					break;
				case '\r':
					escaped.append("\\r");
					break;
				case '\n':
					escaped.append("\\n");
					break;
				case '|':
					escaped.append("\\|");
					break;
				default:
					escaped.append(c);
					break;
			}
		}
		return escaped.toString();
	}

	/** Characters outside printable ASCII become character references, so any charset reads the XML. */
	private static String xmlEscape(String text)
	{
		StringBuilder escaped = new StringBuilder();
		for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1))
		{
			int c = text.codePointAt(i);
			if (c == '&')
				escaped.append("&amp;");
			else if (c == '<')
				escaped.append("&lt;");
			else if (c == '>')
				escaped.append("&gt;");
			else if (c == '"')
				escaped.append("&quot;");
			else if (c == '\'')
				escaped.append("&#39;");
			else if (c < 0x20 || c > 0x7e)
				escaped.append("&#").append(c).append(';');
			else
				escaped.append((char) c);
		}
		return escaped.toString();
	}

	private static String base64(byte[] bytes)
	{
		return Base64.encodeToString(bytes, Base64.DEFAULT);
	}

	private static byte[] utf8(String text)
	{
		return text.getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] ascii(String text)
	{
		return text.getBytes(StandardCharsets.US_ASCII);
	}

	/**
	 * What the reader sees: the codes of a read drawn side by side in black on white, with room for
	 * labels below. Codes the stand-in cannot draw are an empty square frame. No codes give an empty
	 * 320 x 240 field.
	 */
	private static final class Picture
	{
		private final int mWidth;
		private final int mHeight;
		/** 0 black, 255 white, row by row from the top. */
		private final byte[] mGray;
		/** Per code: x, y, width, height. */
		private final List<int[]> mBoxes = new ArrayList<int[]>();

		Picture(List<Code> codes)
		{
			List<BitMatrix> matrices = new ArrayList<BitMatrix>();
			List<int[]> scales = new ArrayList<int[]>();
			int width = MARGIN;
			int tallest = 0;
			for (Code code : codes)
			{
				BitMatrix matrix = encode(code);
				// A one-row matrix is a linear code: two pixels per module, 80 pixels tall.
				int[] scale = matrix.getHeight() == 1 ? new int[] { 2, 80 } : new int[] { 4, 4 };
				int w = matrix.getWidth() * scale[0];
				int h = matrix.getHeight() * scale[1];
				mBoxes.add(new int[] { width, MARGIN, w, h });
				matrices.add(matrix);
				scales.add(scale);
				width += w + MARGIN;
				tallest = Math.max(tallest, h);
			}
			mWidth = codes.isEmpty() ? 320 : width;
			mHeight = codes.isEmpty() ? 240 : MARGIN + tallest + LABEL_HEIGHT;
			mGray = new byte[mWidth * mHeight];
			Arrays.fill(mGray, (byte) 255);
			for (int i = 0; i < matrices.size(); i++)
			{
				BitMatrix matrix = matrices.get(i);
				int[] box = mBoxes.get(i);
				int[] scale = scales.get(i);
				for (int y = 0; y < box[3]; y++)
				{
					for (int x = 0; x < box[2]; x++)
					{
						if (matrix.get(x / scale[0], y / scale[1]))
							mGray[(box[1] + y) * mWidth + box[0] + x] = 0;
					}
				}
			}
		}

		private static BitMatrix encode(Code code)
		{
			BarcodeFormat format = format(code);
			if (format != null)
			{
				Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
				hints.put(EncodeHintType.MARGIN, 0);
				try
				{
					return new MultiFormatWriter().encode(code.getText(), format, 0, 0, hints);
				}
				catch (Exception e)
				{
					// text the symbology cannot hold: drawn as a frame below
				}
			}
			BitMatrix frame = new BitMatrix(25, 25);
			frame.setRegion(0, 0, 25, 1);
			frame.setRegion(0, 24, 25, 1);
			frame.setRegion(0, 0, 1, 25);
			frame.setRegion(24, 0, 1, 25);
			return frame;
		}

		private static BarcodeFormat format(Code code)
		{
			int length = code.getText().length();
			switch (code.getSymbology())
			{
				case "Data Matrix":
					return BarcodeFormat.DATA_MATRIX;
				case "QR":
					return BarcodeFormat.QR_CODE;
				case "Code 128":
					return BarcodeFormat.CODE_128;
				case "UPC/EAN":
					return length == 7 || length == 8 ? BarcodeFormat.EAN_8
							: length == 11 || length == 12 ? BarcodeFormat.UPC_A
							: length == 13 ? BarcodeFormat.EAN_13 : null;
				case "Code 39":
					return BarcodeFormat.CODE_39;
				case "Code 93":
					return BarcodeFormat.CODE_93;
				case "Interleaved 2 of 5":
					return BarcodeFormat.ITF;
				case "Codabar":
					return BarcodeFormat.CODABAR;
				case "PDF417":
					return BarcodeFormat.PDF_417;
				case "AztecCode":
					return BarcodeFormat.AZTEC;
				default:
					return null;
			}
		}

		/**
		 * A plain 24-bit BMP, bottom row first, each row padded to 4 bytes. A divisor above 1 keeps
		 * every n-th pixel of every n-th row.
		 */
		byte[] toBmp(int divisor)
		{
			int w = Math.max(1, mWidth / divisor);
			int h = Math.max(1, mHeight / divisor);
			int rowSize = (w * 3 + 3) & ~3;
			byte[] bmp = new byte[54 + rowSize * h];
			bmp[0] = 'B';
			bmp[1] = 'M';
			putInt(bmp, 2, bmp.length);
			putInt(bmp, 10, 54);
			putInt(bmp, 14, 40);
			putInt(bmp, 18, w);
			putInt(bmp, 22, h);
			bmp[26] = 1;
			bmp[28] = 24;
			putInt(bmp, 34, rowSize * h);
			putInt(bmp, 38, 2835);
			putInt(bmp, 42, 2835);
			for (int y = 0; y < h; y++)
			{
				int row = 54 + (h - 1 - y) * rowSize;
				for (int x = 0; x < w; x++)
				{
					byte gray = mGray[y * divisor * mWidth + x * divisor];
					bmp[row + x * 3] = gray;
					bmp[row + x * 3 + 1] = gray;
					bmp[row + x * 3 + 2] = gray;
				}
			}
			return bmp;
		}

		private static void putInt(byte[] bytes, int at, int value)
		{
			bytes[at] = (byte) value;
			bytes[at + 1] = (byte) (value >> 8);
			bytes[at + 2] = (byte) (value >> 16);
			bytes[at + 3] = (byte) (value >> 24);
		}
	}
}
