/*
 * Tests the phone camera reader by sending DMCC commands to a DataManSystem created over the
 * camera, or to the system behind a ReaderDevice. The CameraStage supplies the activity, the
 * preview container and the event queue: listeners add events to it and the tests wait on them by
 * name through stage.await. send pairs each command with its reply by waiting for it before
 * returning, so command, fails, load and scan all run strictly one after another. look sets the
 * picture the camera sees, and clearing CameraManager.IMAGE_PROPERTY leaves no code to see, as the
 * later no-reads show. Each test starts from DEVICE.DEFAULT, and tearDown restores the defaults
 * before disconnecting.
 */
package com.solvilio.mobile.barcode.sdk;

import static com.google.zxing.BarcodeFormat.QR_CODE;
import static com.solvilio.dataman.sdk.ResultType.IMAGE;
import static com.solvilio.dataman.sdk.ResultType.IMAGE_GRAPHICS;
import static com.solvilio.dataman.sdk.ResultType.READ_STRING;
import static com.solvilio.mobile.barcode.sdk.CameraStage.look;
import static com.solvilio.mobile.barcode.sdk.CameraStage.picture;
import static com.solvilio.mobile.barcode.sdk.CameraStage.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import com.manateeworks.CameraManager;
import com.solvilio.dataman.sdk.ConnectionState;
import com.solvilio.dataman.sdk.DataManSystem;
import com.solvilio.dataman.sdk.DmccResponse;
import com.solvilio.dataman.sdk.DmccResponseStatusCode;
import com.solvilio.dataman.sdk.Events;
import com.solvilio.dataman.sdk.ImageFormat;
import com.solvilio.dataman.sdk.ImageQuality;
import com.solvilio.dataman.sdk.ImageSize;
import com.solvilio.dataman.sdk.Logger;
import com.solvilio.dataman.sdk.R;
import com.solvilio.dataman.sdk.ResultType;
import com.solvilio.dataman.sdk.exceptions.InvalidCommandException;
import com.solvilio.dataman.sdk.exceptions.InvalidParameterException;
import com.solvilio.dataman.sdk.exceptions.ParameterRejectedException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The phone camera reader's settings, result images and graphics, IMAGE.LOAD, live image and view
 * controls, through DataManSystem on a camera system and through ReaderDevice.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraReaderTest
{
	private CameraStage stage;
	/**
	 * The same queue as stage.events, so events.poll and stage.await see the same listener calls.
	 */
	private Events events;
	private DataManSystem dms;
	/**
	 * Bytes the SDK logged as read from the reader; imageSent searches them and then empties them.
	 */
	private final ByteArrayOutputStream traffic = new ByteArrayOutputStream();

	@Before
	public void setUp()
	{
		stage = new CameraStage();
		events = stage.events;
	}

	@After
	public void tearDown() throws Exception
	{
		// Clearing the picture keeps this test's code out of the next test's camera.
		System.clearProperty(CameraManager.IMAGE_PROPERTY);
		// Defaults are restored only while connected, since the command needs a live system.
		if (dms != null && dms.getConnectionState() == ConnectionState.Connected)
		{
			command("DEVICE.DEFAULT");
			dms.disconnect();
			// The wait gives the disconnect time on the stage before the next test starts.
			stage.idle(500);
		}
	}

	/** A camera system with its preview in the container, or full screen for null, reading QR. */
	private void connect(ViewGroup container, ResultType... types) throws Exception
	{
		dms = DataManSystem.createDataManSystemOverCamera(stage.activity, 0, 0, container);
		dms.setOnConnectedListener(d -> events.add("connected"));
		dms.setOnReadStringArrivedListener((d, id, text) -> events.add("read", text));
		dms.setOnImageArrivedListener((d, id, image) -> events.add("image", image));
		dms.setOnImageGraphicsArrivedListener((d, id, svg) -> events.add("svg", svg));
		dms.setLogger(new Logger()
		{
			public boolean isEnabled() { return true; }
			public void log(String function, String message) { }
			public void logTraffic(int session, boolean read, byte[] bytes, int offset, int count) { if (read) traffic.write(bytes, offset, count); }
			public int getNextUniqueSessionId() { return 1; }
		});
		// EnumSet.copyOf throws on an empty collection, so every caller passes at least one type.
		dms.setResultTypes(EnumSet.copyOf(Arrays.asList(types)));
		dms.connect();
		stage.await("connected");
		ready();
	}

	/** Starts from the reader's defaults, keeping the result types the system asked for, and reads QR. */
	private void ready() throws Exception
	{
		command("DEVICE.DEFAULT");
		// Sending the system's own result types again after DEVICE.DEFAULT is what puts them back
		// on the reader.
		dms.setResultTypes(dms.getResultTypes());
		command("SET SYMBOL.QR ON");
	}

	private DmccResponse send(String command) throws Exception
	{
		// Replies come as "reply" events; waiting for one before the next send keeps each reply
		// matched with its command.
		dms.sendCommand(command, (d, r) -> events.add("reply", r));
		return (DmccResponse) stage.await("reply")[1];
	}

	/** Sends commands that must succeed and returns the last answer. */
	private String command(String... commands) throws Exception
	{
		// With no commands given, null is returned.
		String answer = null;
		for (String command : commands)
		{
			DmccResponse response = send(command);
			// A null error means the command succeeded, and the command text is the assertion
			// message on failure.
			assertNull(command, response.getError());
			answer = response.getPayLoad();
		}
		return answer;
	}

	private void fails(Class<?> error, String... commands) throws Exception
	{
		for (String command : commands)
			assertTrue(command, error.isInstance(send(command).getError()));
	}

	private void trigger() throws Exception
	{
		command("TRIGGER ON");
		// stage.preview is given the view that holds the preview: the container here, and the
		// dialog's window for a full screen preview.
		stage.preview(stage.container);
	}

	/** Scans, stopping after a while if told to, and returns what was read: "" for a no-read. */
	private Object scan(boolean stop) throws Exception
	{
		trigger();
		if (stop)
		{
			// After 1.5 s, TRIGGER OFF ends a scan that has found nothing, which then reports a
			// no-read as "".
			stage.idle(1500);
			command("TRIGGER OFF");
		}
		Object text = stage.await("read")[1];
		// Waiting after the read lets the scan finish before the next command.
		stage.idle(500);
		return text;
	}

	private void load(byte[] image) throws Exception
	{
		// The image length goes in the command and the bytes follow as its binary data, with a 5 s
		// timeout.
		dms.sendCommand("IMAGE.LOAD " + image.length, image, 5000, false, (d, r) -> events.add("reply", r));
		assertNull(((DmccResponse) stage.await("reply")[1]).getError());
	}

	/** The length of the image sent since the last call, which starts with that file signature. */
	private int imageSent(String signature)
	{
		Matcher image = Pattern.compile("\\[" + DmccResponseStatusCode.IMAGE.getValue() + "\\](\\d+)\r\n" + signature)
				.matcher(new String(traffic.toByteArray(), StandardCharsets.ISO_8859_1));
		traffic.reset();
		assertTrue("no image " + signature, image.find());
		return Integer.parseInt(image.group(1));
	}

	private static String size(Object image)
	{
		return ((Bitmap) image).getWidth() + "x" + ((Bitmap) image).getHeight();
	}

	/** The camera's zoom ratio and flash mode. */
	private static String camera()
	{
		Camera.Parameters camera = CameraManager.get().camera.getParameters();
		// The zoom ratios are hundredths of the magnification, so "400 torch" is 4x with the torch
		// on.
		return camera.getZoomRatios().get(camera.getZoom()) + " " + camera.getFlashMode();
	}

	@Test
	public void settingsAnswerGetAndSetWithinTheirRanges() throws Exception
	{
		connect(stage.container, READ_STRING);
		for (String setting : new String[] {"C39.CHKCHAR ON", "C39.ASCII ON", "I2O5.CHKCHAR ON", "C93.ASCII ON", "UPC-EAN.SUPPLEMENT 3",
				"C11.CHKCHAR ON", "MSI.CHKCHAR ON", "C128.MIN-LENGTH ON 5 20", "DECODER.EFFORT 4", "MULTICODE.NUMBER-OF-CODES 3",
				"MULTICODE.ALLOW-REREAD 5", "MULTICODE.ALLOW-PARTIAL ON", "DECODER.MAX-SCAN-TIMEOUT 30", "TRIGGER.TYPE 5",
				"FOCUS.FOCUSTIME 4", "BEEP.GOOD 2 0", "DATA.RESULT-TYPE 9"})
		{
			// For "C39.CHKCHAR ON" the name is C39.CHKCHAR, the GET answers "ON", and name plus
			// answer rebuilds the setting.
			String name = setting.substring(0, setting.indexOf(' '));
			assertEquals(setting, name + " " + command("SET " + setting, "GET " + name));
		}
		assertEquals("front desk", command("SET DEVICE.NAME \"front desk\"", "GET DEVICE.NAME"));
		// The GET takes the first value as an argument and answers with the second.
		assertEquals("2", command("SET MULTICODE.MAX-NUMBER-OF-CODES 1 2", "GET MULTICODE.MAX-NUMBER-OF-CODES 1"));
		// Expects the serial number, the device id and the SDK's version, in that order.
		assertEquals(android.os.Build.SERIAL + " 0 " + DataManSystem.getVersion(),
				command("GET DEVICE.SERIAL-NUMBER") + " " + command("GET DEVICE.ID") + " " + command("GET DEVICE.FIRMWARE-VER"));

		// Each value is outside what the reader accepts, or a malformed name: unquoted, or a lone
		// quote.
		fails(InvalidParameterException.class, "SET UPC-EAN.SUPPLEMENT 5", "SET C128.MIN-LENGTH ON 1 20", "SET DECODER.EFFORT 6",
				"SET MULTICODE.NUMBER-OF-CODES 0", "SET MULTICODE.ALLOW-REREAD 101", "SET DECODER.MAX-SCAN-TIMEOUT 121",
				"SET TRIGGER.TYPE 3", "SET FOCUS.FOCUSTIME 11", "SET BEEP.GOOD 4 0", "SET DEVICE.NAME unquoted", "SET DEVICE.NAME \"", "SET DATA.RESULT-TYPE 32");
		// Unlike the values above, this one is rejected as a parameter rather than as invalid.
		fails(ParameterRejectedException.class, "SET MULTICODE.MAX-NUMBER-OF-CODES 1 4");
		// These settings can be read but not set.
		fails(InvalidCommandException.class, "SET DEVICE.FIRMWARE-VER 1", "SET DEVICE.SERIAL-NUMBER 1", "SET DEVICE.ID 1");
	}

	@Test
	public void resetsRestoreTheirSettingsAndTheOutputsFollow() throws Exception
	{
		connect(stage.container, READ_STRING, IMAGE);
		// CONFIG.DEFAULT comes last and resets the settings changed before it.
		command("SET C128.MIN-LENGTH ON 5 20", "SET BEEP.GOOD 2 0", "SET DEVICE.NAME \"front desk\"", "SET LIGHT.AIMER 1", "CONFIG.DEFAULT");
		// The aimer stays at 1 after CONFIG.DEFAULT, while DEVICE.DEFAULT below sets it back to 0.
		assertEquals("OFF 4 50/1 1/MX-Mobile/1", command("GET C128.MIN-LENGTH") + "/" + command("GET BEEP.GOOD") + "/"
				+ command("GET DEVICE.NAME") + "/" + command("GET LIGHT.AIMER"));
		// the outputs that the system chose stay: a read still sends its read string and its image
		command("SET SYMBOL.QR ON");
		look(QR_CODE, "after reset");
		assertEquals("after reset", scan(false));
		stage.await("image");
		assertEquals("0", command("DEVICE.DEFAULT", "GET LIGHT.AIMER"));
	}

	@Test
	public void triggerType5KeepsScanningUntilTheScanTimesOut() throws Exception
	{
		connect(stage.container, READ_STRING);
		// Trigger type 5 with a 1 s scan timeout.
		command("SET TRIGGER.TYPE 5", "SET DECODER.MAX-SCAN-TIMEOUT 1");
		look(QR_CODE, "again");
		trigger();
		// Two reads of the same code under one trigger show that the scan goes on after a read.
		assertEquals("again", stage.await("read")[1]);
		assertEquals("again", stage.await("read")[1]);
		System.clearProperty(CameraManager.IMAGE_PROPERTY);
		// a second after the last read, the scan times out with a no-read
		while (!"".equals(stage.await("read")[1]))
			;
		stage.idle(500);
		// Once the scan has timed out, the preview is gone from the container.
		assertNull(CameraStage.find(stage.container));
	}

	@Test
	public void readsAndNoReadsSendTheirImageAndGraphics() throws Exception
	{
		connect(stage.container, READ_STRING, IMAGE, IMAGE_GRAPHICS);
		look(QR_CODE, "pictured");
		// Format 0 at size 1 gives a BMP at half size, as the checks below show.
		command("SET IMAGE.FORMAT 0", "SET IMAGE.SIZE 1");
		assertEquals("pictured", scan(false));
		Object image = stage.await("image")[1];
		String svg = (String) stage.await("svg")[1];
		// the image is the camera's field of view, on which the graphics draw, at half size, as BMP
		Matcher view = Pattern.compile("width=\"(\\d+)px\" height=\"(\\d+)px\"").matcher(svg);
		assertTrue(view.find());
		int width = Integer.parseInt(view.group(1)), height = Integer.parseInt(view.group(2));
		assertEquals(width / 2 + "x" + height / 2, size(image));
		// A BMP has a 54-byte header and rows of 3 bytes per pixel padded to 4 bytes. For a
		// 340x240 view: 170 * 3 = 510, padded to 512, times 120 rows, plus 54 gives 61494.
		assertEquals(54 + (width / 2 * 3 + 3) / 4 * 4 * (height / 2), imageSent("BM"));
		assertTrue(svg, svg.contains("<polygon class=\"result\"") && svg.contains(">pictured</text>") && svg.contains(">QR</text>"));
		// The upright corners are kept to check the rotated graphics against.
		String[] upright = points(svg).split(" ");

		// Format 2 at size 2 gives a PNG at quarter size.
		command("SET IMAGE.FORMAT 2", "SET IMAGE.SIZE 2");
		System.clearProperty(CameraManager.IMAGE_PROPERTY);
		assertEquals("", scan(true));
		assertEquals(width / 4 + "x" + height / 4, size(stage.await("image")[1]));
		imageSent("\u0089PNG");
		svg = (String) stage.await("svg")[1];
		// A no-read's graphics draw the region of interest and no result outline.
		assertTrue(svg, svg.contains("<polygon class=\"ROI\"") && !svg.contains("class=\"result\""));

		// upside down, the image is turned the other way and the graphics turn with it
		shadowOf(stage.activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_180);
		look(QR_CODE, "pictured");
		assertEquals("pictured", scan(false));
		assertEquals(width / 4 + "x" + height / 4, size(stage.await("image")[1]));
		StringBuilder turned = new StringBuilder();
		for (int i = 0; i < 4; i++)
		{
			// Turning by 180 degrees maps corner i to the old corner i + 2 mirrored in both axes.
			// With corners 78,78 162,78 162,162 78,162 in a 340x240 view, the first becomes 340 -
			// 162, 240 - 162, that is 178,78.
			String[] point = upright[(i + 2) % 4].split(",");
			turned.append(' ').append(width - Integer.parseInt(point[0])).append(',').append(height - Integer.parseInt(point[1]));
		}
		assertEquals(turned.substring(1), points((String) stage.await("svg")[1]));
	}

	/** The corners of the first code's outline in the graphics. */
	private static String points(String svg)
	{
		Matcher points = Pattern.compile("<polygon class=\"result\" fill=\"none\" points=\"([^\"]*)\"").matcher(svg);
		assertTrue(svg, points.find());
		return points.group(1);
	}

	@Test
	public void imageLoadReadsAStillImageWhole() throws Exception
	{
		// full screen: outside a scan there is no preview container
		connect(null, READ_STRING, IMAGE, IMAGE_GRAPHICS);
		// Format 1 is JPEG here, as the signature check shows, at half size with quality 90.
		command("SET IMAGE.FORMAT 1", "SET IMAGE.SIZE 1", "SET IMAGE.QUALITY 90");
		byte[] still = picture(false, QR_CODE, "still");
		load(still);
		assertEquals("still", stage.await("read")[1]);
		// The graphics give the loaded picture as 340x240, and the half-size image is 170x120.
		assertEquals("170x120", size(stage.await("image")[1]));
		// The length at quality 90, which the lower-quality image below must undercut.
		int fine = imageSent("\u00FF\u00D8");
		String svg = (String) stage.await("svg")[1];
		assertTrue(svg, svg.contains("width=\"340px\" height=\"240px\"")
				&& svg.contains("<polygon class=\"result\" fill=\"none\" points=\"78,78 162,78 162,162 78,162\""));
		// the live image is now the loaded picture, whole
		dms.sendCommand("LIVEIMG.SEND 0 0 50", null, 5000, true, (d, r) -> events.add("reply", r));
		byte[] live = ((DmccResponse) stage.await("reply")[1]).getBinaryData();
		assertEquals("340x240", size(BitmapFactory.decodeByteArray(live, 0, live.length)));

		// image bytes that hold "||" are still the image
		command("SET IMAGE.QUALITY 10");
		still = Arrays.copyOf(still, still.length + 2);
		// The last two bytes become '|', so the load must treat "||" as image data and not as an
		// end of the command.
		still[still.length - 2] = still[still.length - 1] = '|';
		load(still);
		for (String output : new String[] {"read", "image", "svg"})
			stage.await(output);
		// Quality 10 must give a smaller JPEG than quality 90.
		assertTrue(imageSent("\u00FF\u00D8") < fine);

		// a picture without a code: a no-read, with that picture and its graphics
		load(picture(false));
		assertEquals("", stage.await("read")[1]);
		// With no code, the no-read still sends the loaded picture at half size and graphics with
		// the region of interest.
		assertEquals("20x120", size(stage.await("image")[1]));
		assertTrue(((String) stage.await("svg")[1]).contains("<polygon class=\"ROI\""));
	}

	@Test
	public void liveImageShowsThePreviewUntilItIsClosed() throws Exception
	{
		connect(stage.container, READ_STRING);
		look(QR_CODE, "live");
		// Live image mode opens the preview without a trigger.
		command("SET LIVEIMG.MODE 1");
		stage.preview(stage.container);
		stage.idle(1500);
		dms.sendCommand("LIVEIMG.SEND 1 0 50", null, 5000, true, (d, r) -> events.add("reply", r));
		// The reply's data starts with BM, a BMP frame of the preview.
		byte[] half = ((DmccResponse) stage.await("reply")[1]).getBinaryData();
		assertEquals("BM", new String(half, 0, 2, StandardCharsets.ISO_8859_1));
		Bitmap frame = BitmapFactory.decodeByteArray(half, 0, half.length);
		command("SET LIVEIMG.MODE 0");
		stage.idle(500);
		assertNull(CameraStage.find(stage.container));

		dms.enableLiveImage(ImageFormat.JPEG, ImageSize.QUARTER, ImageQuality.LOW, (d, image) -> events.add("frame", image));
		stage.preview(stage.container);
		for (int i = 0; i < 3; i++)
			assertEquals(frame.getWidth() / 2 + "x" + frame.getHeight() / 2, size(stage.await("frame")[1]));
		dms.disableLiveImage();
		stage.idle(500);
		assertNull(CameraStage.find(stage.container));
		// nothing was read while the live image showed the code
		assertNull(events.poll("read", 0));
		assertEquals("live", scan(false));

		// closing the live image also ends a scan, and the next trigger scans again
		System.clearProperty(CameraManager.IMAGE_PROPERTY);
		trigger();
		stage.idle(500);
		command("SET LIVEIMG.MODE 0");
		stage.idle(500);
		look(QR_CODE, "next");
		assertEquals("next", scan(false));
	}

	@Test
	public void viewControlsChooseWhatIsReadAndSetTheCamera() throws Exception
	{
		connect(stage.container, READ_STRING, IMAGE_GRAPHICS);
		look(QR_CODE, "centre");
		// the code in the middle is outside a region in the corner
		assertEquals("0 10 0 10", command("SET DECODER.ROI-PERCENT 0 10 0 10", "GET DECODER.ROI-PERCENT"));
		assertEquals("", scan(true));
		command("SET DECODER.ROI-PERCENT 25 50 25 50");
		assertEquals("centre", scan(false));
		// with target decoding, only a code over the centering window is read
		command("SET DECODER.CENTERING-WINDOW 10 10 10 10", "SET DECODER.TARGET-DECODING ON", "SET DECODER.DISPLAY-TARGET ON");
		assertEquals("", scan(true));
		// The GET answers the window just set.
		assertEquals("50 50 10 10", command("SET DECODER.CENTERING-WINDOW 50 50 10 10", "GET DECODER.CENTERING-WINDOW"));
		assertEquals("centre", scan(false));
		// the graphics show the window once it is displayed
		for (int i = 0; i < 4; i++)
			assertEquals(i >= 2, ((String) stage.await("svg")[1]).contains("<line"));

		System.clearProperty(CameraManager.IMAGE_PROPERTY);
		// Set before the trigger, so the scan turns the torch on.
		command("SET LIGHT.INTERNAL-ENABLE ON");
		trigger();
		command("SET CAMERA.ZOOM-PERCENT 200 1000", "SET CAMERA.ZOOM 2");
		stage.idle(300);
		// The GET answers 200 400 for the zoom percentages, and zoom level 2 gives the camera a
		// ratio of 400.
		assertEquals("400 torch", camera());
		assertEquals("200 400 2 ON", command("GET CAMERA.ZOOM-PERCENT") + " " + command("GET CAMERA.ZOOM") + " " + command("GET LIGHT.INTERNAL-ENABLE"));
		command("SET LIGHT.INTERNAL-ENABLE OFF");
		stage.idle(300);
		// Turning the light off during the scan turns the torch off at once while the zoom stays.
		assertEquals("400 off", camera());
		command("TRIGGER OFF");
		// TRIGGER OFF ends the scan with a no-read, which is taken here so it does not match a
		// later wait.
		stage.await("read");
		stage.idle(500);

		assertEquals("1", command("SET DECODER.THREADS-USED 1", "GET DECODER.THREADS-USED"));
		// BEEP plays now; BEEP.GOOD changes the beep for the reads after it.
		command("BEEP 2 0", "SET BEEP.GOOD 1 2");
		look(QR_CODE, "feedback");
		assertEquals("feedback", scan(false));
		Vibrator vibrator = (Vibrator) stage.activity.getSystemService(Context.VIBRATOR_SERVICE);
		// A good read vibrates for 200 ms until VIBRATION.GOOD is off; after the reset, the next
		// read leaves the count at 0.
		assertEquals(200, shadowOf(vibrator).getMilliseconds());
		assertEquals("OFF", command("SET VIBRATION.GOOD OFF", "GET VIBRATION.GOOD"));
		shadowOf(vibrator).reset();
		assertEquals("feedback", scan(false));
		assertEquals(0, shadowOf(vibrator).getMilliseconds());
		// a medium beep for each read before, two low ones, and a high one for each read after
		StringBuilder tones = new StringBuilder();
		for (ShadowToneGenerator.Tone tone : ShadowToneGenerator.getPlayedTones())
			tones.append(tone.type()).append(' ');
		assertEquals("15 15 94 94 57 57 ", tones.toString());
		stage.activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
				.putExtra(BatteryManager.EXTRA_SCALE, 50));
		// A level of 45 on a scale of 50 is answered as 90 percent.
		assertEquals("90", command("GET BATTERY.CHARGE"));

		fails(InvalidParameterException.class, "SET DECODER.ROI-PERCENT 95 5 0 10", "SET DECODER.CENTERING-WINDOW 10 10 0 10",
				"SET CAMERA.ZOOM 3", "SET CAMERA.ZOOM-PERCENT 99 200", "SET DECODER.THREADS-USED 0", "BEEP 4 0", "SET VIBRATION.GOOD 2");
	}

	/** A camera reader device with these preview options, connected, reading QR. */
	private ReaderDevice device(int previewOptions, ViewGroup container) throws Exception
	{
		ReaderDevice device = stage.device(0, previewOptions, container);
		device.connect((d, e) -> events.add("connected", e));
		// The connect callback gives a null error on success.
		assertNull(stage.await("connected")[1]);
		dms = device.getDataManSystem();
		ready();
		return device;
	}

	private List<String> read() throws Exception
	{
		// texts turns the results into strings such as "soft QR", the text and its symbology.
		return texts((ReadResults) stage.await("read")[1]);
	}

	private static void pressVolumeKey(View window)
	{
		// A full press needs both the down and the up event.
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
	}

	@Test
	public void embeddedPreviewHasASoftTriggerAndACloseButton() throws Exception
	{
		// high resolution: the camera's frames are larger than those assumed before it opens
		ReaderDevice device = device(8 | 64 | 256, stage.container);
		device.enableImageGraphics(true);
		look(QR_CODE, "soft");
		device.startScanning();
		stage.preview(stage.container);
		// the preview waits for its button
		stage.idle(1000);
		assertNull(events.poll("read", 0));
		View trigger = stage.container.findViewById(R.id.btnTrigger);
		// Clicking the trigger button starts decoding, and the code in view is read.
		trigger.performClick();
		ReadResults results = (ReadResults) stage.await("read")[1];
		assertEquals(List.of("soft QR"), texts(results));
		// the graphics span the camera's whole width, 1080 in portrait
		assertTrue(results.getResultAt(0).getImageGraphics().contains("width=\"1080px\""));
		stage.idle(500);

		// pressed again, the button stops decoding
		device.startScanning();
		stage.preview(stage.container);
		trigger.performClick();
		// The first click starts decoding and the second stops it, leaving the button unselected
		// with nothing read.
		trigger.performClick();
		assertFalse(trigger.isSelected());
		stage.idle(1000);
		assertNull(events.poll("read", 0));
		// The view tagged 1112 ends the scan: an empty result arrives and the preview leaves the
		// container.
		stage.container.findViewWithTag("1112").performClick();
		assertEquals(List.of(), read());
		stage.idle(500);
		assertNull(CameraStage.find(stage.container));
	}

	@Test
	public void fullScreenPreviewHasVolumeKeyTriggerAndZoomAndFlashButtons() throws Exception
	{
		// A null container puts the preview on a full-screen dialog, where the volume key
		// triggers.
		device(4, null);
		look(QR_CODE, "volume");
		pressVolumeKey(stage.activity.getWindow().getDecorView());
		stage.preview(stage.dialog());
		assertEquals(List.of("volume QR"), read());
		stage.idle(500);

		System.clearProperty(CameraManager.IMAGE_PROPERTY);
		pressVolumeKey(stage.activity.getWindow().getDecorView());
		View window = stage.dialog();
		stage.preview(window);
		stage.idle(500);
		window.findViewWithTag("1110").performClick();
		// After the two tagged buttons, the camera is at ratio 150 with the torch on, and the
		// reader's settings agree.
		window.findViewWithTag("1111").performClick();
		assertEquals("150 torch", camera());
		assertEquals("1 ON", command("GET CAMERA.ZOOM") + " " + command("GET LIGHT.INTERNAL-ENABLE"));
		pressVolumeKey(window);
		// A second press during the scan ends it with no results; the preview closes and the torch
		// goes off.
		assertEquals(List.of(), read());
		stage.idle(500);
		assertNull(CameraStage.find(window));
		assertTrue(camera().endsWith(" off"));
	}
}
