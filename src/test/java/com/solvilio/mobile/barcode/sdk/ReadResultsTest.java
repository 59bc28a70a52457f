package com.solvilio.mobile.barcode.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;

import com.solvilio.dataman.sdk.DataManSystem;
import com.solvilio.dataman.sdk.Events;
import com.solvilio.dataman.sdk.ResultType;
import com.solvilio.mobile.barcode.sdk.ReaderDevice.ResultParser;
import com.solvilio.mobile.barcode.sdk.ReaderDevice.Symbology;
import com.solvilio.mobile.barcode.sdk.resultcollector.ComplexResult;
import com.solvilio.mobile.barcode.sdk.resultcollector.ResultCollector;
import com.solvilio.mobile.barcode.sdk.resultcollector.SimpleResult;
import com.solvilio.standin.StandInReader;
import com.solvilio.standin.StandInReader.Code;
import com.solvilio.standin.StandInReaderServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An app that uses DataManSystem directly: a ResultCollector on a system connected over Ethernet
 * to the stand-in reader, its complex results turned into ReadResults.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadResultsTest
{
	private static final String GS = "\u001d";
	private static final String RS = "\u001e";
	private static final String EOT = "\u0004";

	private final Events events = new Events();
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private StandInReaderServer server;
	private HandlerThread callbacks;
	private DataManSystem dms;
	private ResultCollector collector;

	/** Connects to a reader that sends the outputs given and collects the types given; each read is one trigger. */
	private void connect(EnumSet<ResultType> sent, EnumSet<ResultType> collected, List<List<Code>> reads) throws Exception
	{
		server = new StandInReaderServer(new StandInReader("admin", "", reads));
		callbacks = new HandlerThread("callbacks");
		callbacks.start();
		dms = DataManSystem.createDataManSystemOverEthernet(InetAddress.getLoopbackAddress(), server.getPort(), new Handler(callbacks.getLooper()));
		dms.setResultTypes(sent);
		collector = new ResultCollector(dms, collected, executor);
		collector.setResultCollectorListener(new ResultCollector.ResultCollectorListener()
		{
			public void onComplexResultArrived(ComplexResult result) { events.add("complex", result); }
			public void onSimpleResultDropped(SimpleResult result) { events.add("dropped", result); }
		});
		dms.setOnConnectedListener(d -> events.add("connected"));
		dms.connect();
		events.await("connected");
	}

	private void connect(EnumSet<ResultType> types, Code... codes) throws Exception
	{
		List<List<Code>> reads = new ArrayList<List<Code>>();
		for (Code code : codes)
			reads.add(Collections.singletonList(code));
		connect(types, types, reads);
	}

	private ComplexResult scan() throws Exception
	{
		dms.sendCommand("TRIGGER ON");
		return (ComplexResult) events.await("complex")[1];
	}

	@After
	public void tearDown() throws Exception
	{
		dms.disconnect();
		server.close();
		callbacks.quitSafely();
		collector.release();
		executor.shutdown();
	}

	@Test
	public void aReadGivesItsStringSymbologyFlagsAndXml() throws Exception
	{
		connect(EnumSet.of(ResultType.READ_XML, ResultType.XML_CONTENT), new Code(GS + "0109501101530003", "Data Matrix"));
		ReadResults results = ReadResults.parse(scan(), ResultParser.NONE);
		assertEquals(1, results.getCount());
		ReadResult result = results.getResultAt(0);
		assertEquals(GS + "0109501101530003", result.getReadString());
		assertEquals(Symbology.DATAMATRIX, result.getSymbology());
		assertTrue(result.isGoodRead());
		assertTrue(result.getIsGS1());
		assertTrue(result.getXml().contains("<status>GOOD READ</status>"));
		assertNull(result.getParsedText());

		ReadResult noRead = ReadResults.parse(scan(), ResultParser.NONE).getResultAt(0);
		assertFalse(noRead.isGoodRead());
		assertEquals("", noRead.getReadString());
	}

	@Test
	public void severalCodesGiveTheOuterResultThenItsSubResults() throws Exception
	{
		EnumSet<ResultType> types = EnumSet.of(ResultType.READ_XML, ResultType.XML_CONTENT);
		connect(types, types, Collections.singletonList(Arrays.asList(new Code("FIRST", "QR"), new Code("SECOND", "Code 128"))));
		ReadResults results = ReadResults.parse(scan(), ResultParser.NONE);
		assertEquals("FIRST\r\nSECOND", results.getResultAt(0).getReadString());
		List<ReadResult> subResults = results.getSubResults();
		assertEquals(2, subResults.size());
		assertEquals("FIRST", subResults.get(0).getReadString());
		assertEquals(Symbology.QR, subResults.get(0).getSymbology());
		assertEquals("SECOND", subResults.get(1).getReadString());
		assertEquals(Symbology.C128, subResults.get(1).getSymbology());
	}

	@Test
	public void resultsCarryTheirImageAndGraphics() throws Exception
	{
		connect(EnumSet.of(ResultType.READ_XML, ResultType.IMAGE, ResultType.IMAGE_GRAPHICS), new Code("PICTURED", "QR"));
		ReadResult result = ReadResults.parse(scan(), ResultParser.NONE).getResultAt(0);
		assertNotNull(result.getImage());
		assertTrue(result.getImageGraphics().contains("<svg"));
	}

	@Test
	public void aReadStringAloneGivesOneResult() throws Exception
	{
		connect(EnumSet.of(ResultType.READ_STRING), new Code("PLAIN", "QR"));
		ReadResults results = ReadResults.parse(scan(), ResultParser.NONE);
		assertEquals(1, results.getCount());
		assertEquals("PLAIN", results.getResultAt(0).getReadString());
		assertTrue(results.getResultAt(0).isGoodRead());
	}

	@Test
	public void eachParserParsesItsKindAndAutoFindsIt() throws Exception
	{
		String aamvaBody = "DLDAQD12345678\nDCSSMITH\nDACJOHN\r";
		String aamva = "@\n" + RS + "\rANSI 636000090001DL" + String.format("%04d%04d", 31, aamvaBody.length()) + aamvaBody;
		Object[][] cases = {
			{ ResultParser.GS1, GS + "0109501101530003" + "10ABC123" + GS + "21XYZ", "01: 09501101530003\n10: ABC123\n21: XYZ" },
			{ ResultParser.AAMVA, aamva, "DAQ: D12345678" },
			{ ResultParser.HIBC, "+A99912345/$$52001510X3", "A999" },
			{ ResultParser.ISBT128, "=A99971812345600=<E0023V00", "E0023V00" },
			{ ResultParser.IUID, "[)>" + RS + "06" + GS + "17V0CVA5" + GS + "1P1234" + GS + "S786950" + RS + EOT, "1P: 1234" },
			{ ResultParser.SCM, "[)>" + RS + "01" + GS + "96841706672" + GS + "840" + GS + "001" + RS + EOT, "841706672" },
		};
		List<List<Code>> reads = new ArrayList<List<Code>>();
		for (Object[] kind : cases)
			reads.add(Collections.singletonList(new Code((String) kind[1], "Data Matrix")));
		reads.add(Arrays.asList(new Code(GS + "21SN-0042", "Data Matrix"), new Code(GS + "10LOT7", "Data Matrix")));
		connect(EnumSet.of(ResultType.READ_XML), EnumSet.of(ResultType.READ_XML), reads);

		for (Object[] kind : cases)
		{
			ComplexResult read = scan();
			ReadResult parsed = ReadResults.parse(read, (ResultParser) kind[0]).getResultAt(0);
			assertTrue(kind[0] + ": " + parsed.getParsedText(), parsed.getParsedText().contains((String) kind[2]));
			assertEquals(parsed.getParsedText().split("\n").length, new JSONObject(parsed.getParsedJSON()).length());

			ReadResult auto = ReadResults.parse(read, ResultParser.AUTO).getResultAt(0);
			assertEquals(parsed.getParsedText(), auto.getParsedText());
			assertEquals(parsed.getParsedJSON(), auto.getParsedJSON());

			for (Object[] other : cases)
			{
				if (other != kind)
				{
					ReadResult wrong = ReadResults.parse(read, (ResultParser) other[0]).getResultAt(0);
					assertNull(other[0] + " on " + kind[0], wrong.getParsedText());
					assertNull(wrong.getParsedJSON());
					assertEquals(kind[1], wrong.getReadString());
				}
			}
		}

		// two codes: each is parsed alone, the result that joins them is not parsed
		ReadResults two = ReadResults.parse(scan(), ResultParser.GS1);
		assertNull(two.getResultAt(0).getParsedText());
		assertEquals("21: SN-0042", two.getSubResults().get(0).getParsedText());
		assertEquals("10: LOT7", two.getSubResults().get(1).getParsedText());
	}

	@Test
	public void collectorJoinsOneReadAndDropsWhatNeverCompletes() throws Exception
	{
		EnumSet<ResultType> sent = EnumSet.of(ResultType.READ_XML);
		List<Code> read = Collections.singletonList(new Code("ONE", "QR"));
		connect(sent, EnumSet.of(ResultType.READ_XML, ResultType.IMAGE), Arrays.asList(read, read, read));

		collector.setResultTimeOut(300);
		dms.sendCommand("TRIGGER ON");
		SimpleResult dropped = (SimpleResult) events.await("dropped")[1];
		assertEquals(ResultType.READ_XML, dropped.getResultId().getType());
		events.assertNone("complex", 0);

		collector.setResultTimeOut(60000);
		dms.sendCommand("TRIGGER ON");
		dms.sendCommand("TRIGGER ON");
		// Both reads come before this reply, are handed on before this marker, and are stored
		// before this task runs.
		dms.sendCommandSync("GET DEVICE.TYPE", null, 5000, false);
		new Handler(callbacks.getLooper()).post(() -> events.add("handled"));
		events.await("handled");
		executor.submit(() -> { }).get();
		collector.setResultCacheLength(1);
		assertEquals(dropped.getResultId().getResultId() + 1, ((SimpleResult) events.await("dropped")[1]).getResultId().getResultId());
		events.assertNone("dropped", 300);
	}
}
