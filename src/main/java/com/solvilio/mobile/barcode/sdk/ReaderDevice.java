/*
 * Presents a barcode reader, either the MX device or the phone camera, as one device object on top
 * of a DataManSystem connection. Subclasses build and connect the connection; initDMS must run
 * first, because almost every public method uses dms. Commands go out as DMCC text through
 * dms.sendCommand, and each reply callback is forwarded to one of the small listener interfaces.
 * Connection events from the system come back through onConnected, onDisconnected and
 * onConnectionError. Read results pass from a ResultCollector to onComplexResultArrived, which
 * parses them with the chosen parser and posts them to the Handler's thread.
 */
package com.solvilio.mobile.barcode.sdk;

import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;

import com.solvilio.dataman.sdk.ConnectionState;
import com.solvilio.dataman.sdk.DataManDeviceClass;
import com.solvilio.dataman.sdk.DataManSystem;
import com.solvilio.dataman.sdk.DataManSystem.OnConnectedListener;
import com.solvilio.dataman.sdk.DataManSystem.OnConnectionErrorListener;
import com.solvilio.dataman.sdk.DataManSystem.OnDisconnectedListener;
import com.solvilio.dataman.sdk.DataManSystem.OnResponseReceivedListener;
import com.solvilio.dataman.sdk.DmccResponse;
import com.solvilio.dataman.sdk.ResultType;
import com.solvilio.mobile.barcode.sdk.resultcollector.ComplexResult;
import com.solvilio.mobile.barcode.sdk.resultcollector.ResultCollector;
import com.solvilio.mobile.barcode.sdk.resultcollector.ResultCollector.ResultCollectorListener;
import com.solvilio.mobile.barcode.sdk.resultcollector.SimpleResult;

import java.lang.ref.WeakReference;
import java.util.EnumSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class ReaderDevice
		implements
			OnConnectedListener,
			OnDisconnectedListener,
			OnConnectionErrorListener,
			ResultCollectorListener {
	/**
	 * Values that subclasses report from getAvailability.
	 */
	public static enum Availability {
		UNKNOWN, AVAILABLE, UNAVAILABLE
	}

	/**
	 * Each constant pairs a display label with the DMCC parameter name used to build SET and GET
	 * commands for that symbology.
	 */
	public static enum Symbology {
		UNKNOWN("Unknown", ""), DATAMATRIX("Data Matrix",
				"SYMBOL.DATAMATRIX"), QR("QR",
				"SYMBOL.QR"), C128("Code 128",
				"SYMBOL.C128"), UPC_EAN("UPC/EAN",
				"SYMBOL.UPC-EAN"), C11("Code 11",
				"SYMBOL.C11"), C39("Code 39",
				"SYMBOL.C39"), C93("Code 93",
				"SYMBOL.C93"), I2O5("Interleaved 2 of 5",
				"SYMBOL.I2O5"), CODABAR("Codabar",
				"SYMBOL.CODABAR"), EAN_UCC("EAN-UCC",
				"SYMBOL.EAN-UCC"), PHARMACODE("Pharmacode",
				"SYMBOL.PHARMACODE"), MAXICODE("MaxiCode",
				"SYMBOL.MAXICODE"), PDF417("PDF417",
				"SYMBOL.PDF417"), MICROPDF417("Micro PDF417",
				"SYMBOL.MICROPDF417"), DATABAR("Databar",
				"SYMBOL.DATABAR"), PLANET("PLANET",
				"SYMBOL.PLANET"), POSTNET("POSTNET",
				"SYMBOL.POSTNET"), FOUR_STATE_JAP("Japan Post",
				"SYMBOL.4STATE-JAP"), FOUR_STATE_AUS(
				"Australia Post",
				"SYMBOL.4STATE-AUS"), FOUR_STATE_UPU("UPU",
				"SYMBOL.4STATE-UPU"), FOUR_STATE_IMB("IMB",
				"SYMBOL.4STATE-IMB"), VERICODE(
				"VERICODE", "SYMBOL.VERICODE"), RPC("RPC",
				"SYMBOL.RPC"), MSI("MSI", "SYMBOL.MSI"), AZTECCODE(
				"AztecCode", "SYMBOL.AZTECCODE"), DOTCODE(
				"DotCode",
				"SYMBOL.DOTCODE"), C25("Code 25",
				"SYMBOL.C25"), C39_CONVERT_TO_C32(
				"C39 to C32",
				"SYMBOL.C39-CONVERT-TO-C32"), OCR("OCR",
				"SYMBOL.OCR"), FOUR_STATE_RMC("RMC",
				"SYMBOL.4STATE-RMC"), TELEPEN("Telepen",
				"SYMBOL.TELEPEN");

		/**
		 * toString and getName return this label, not the constant's name(); for C128, name() is
		 * "C128" but toString() is "Code 128".
		 */
		private String name;
		private String dmcc;

		private Symbology(String name, String dmcc) {
			this.name = name;
			this.dmcc = dmcc;
		}

		@Override
		public String toString() {
			return name;
		}

		public String getDMCC() {
			return dmcc;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * The constant stored by setParser is passed to ReadResults.parse for every complex result;
	 * the code never checks the description, which is only text for display.
	 */
	public static enum ResultParser {
		NONE("None", ""),
		AUTO("Automatically detect and parse", ""),
		AAMVA("AAMVA", ""),
		GS1("GS1", "Requires QR, 128, Data Matrix or Databar to be enabled"),
		HIBC("HIBC", "Requires Data Matrix to be enabled"),
		ISBT128("ISBT 128",
				"Requires 128 and Data matrix to be enabled, No FIN remote look-up"),
		IUID("IUID", "Requires Data Matrix to be enabled"),
		SCM("Structured Carrier Message (SCM)",
				"Used predominantly by UPS. Requires MaxiCode to be enabled.");

		private String name;
		private String description;

		private ResultParser(String name, String description) {
			this.name = name;
			this.description = description;
		}

		@Override
		public String toString() {
			return name;
		}

		public String getDescription() {
			return description;
		}
	}

	/**
	 * Drives a single internal light: set(boolean[]) returns null, so it offers no per-light
	 * control, and setAll(true) yields "SET LIGHT.INTERNAL-ENABLE ON".
	 */
	private static class DefaultLightCommand implements LightCommand {

		public DefaultLightCommand() {
		}

		public String set(boolean[] on) {
			return null;
		}

		public String setAll(boolean on) {
			return "SET LIGHT.INTERNAL-ENABLE "
					+ (on ? "ON" : "OFF");
		}

		public String get() {
			return "GET LIGHT.INTERNAL-ENABLE";
		}

		/**
		 * Only an exact "ON" payload counts as on; a null payload or any other text gives false.
		 */
		public boolean isOn(DmccResponse response) {
			return "ON".equals(response.getPayLoad());
		}

	}

	/**
	 * Supplied by getLightCommand, which subclasses may override; setLightsOn uses setAll, and
	 * isLightsOn uses get to query and isOn to read the reply.
	 */
	protected interface LightCommand {
		String set(boolean[] on);

		String setAll(boolean on);

		String get();

		boolean isOn(DmccResponse response);
	}

	public interface ReaderDeviceListener {
		void onConnectionStateChanged(ReaderDevice readerDevice);

		void onAvailabilityChanged(ReaderDevice readerDevice);

		void onReadResultReceived(ReaderDevice readerDevice,
				ReadResults readResults);
	}

	public interface OnConnectionCompletedListener {
		void onConnectionCompleted(ReaderDevice readerDevice,
				Throwable error);
	}

	public interface OnSymbologyListener {
		void onSymbologyEnabled(ReaderDevice readerDevice,
				Symbology symbology, Boolean enabled,
				Throwable error);
	}

	public interface OnLightsListener {
		void onLightsOnCompleted(ReaderDevice readerDevice, Boolean on,
				Throwable error);
	}

	public interface OnResetConfigListener {
		void onResetConfigCompleted(ReaderDevice readerDevice,
				Throwable error);
	}

	public interface OnDeviceBatteryLevelListener {
		void onDeviceBatteryLevelReceived(
				ReaderDevice readerDevice, int batteryLevel, Throwable error);
	}

	/**
	 * Null until a subclass calls initDMS, so methods that use it must not be called before then.
	 */
	protected DataManSystem dms;
	protected ReaderDeviceListener readerDeviceListener;
	protected String deviceType;
	/**
	 * Read each time a complex result arrives, so a change applies to the next result.
	 */
	private ResultParser parserType = ResultParser.NONE;
	/**
	 * new Handler() binds to the Looper of the thread that builds the device, and read results are
	 * delivered on that thread.
	 */
	private Handler handler = new Handler();
	/**
	 * One single-thread executor is shared by every ResultCollector this device creates, so result
	 * collection runs one task at a time even after the collector is rebuilt.
	 */
	private ExecutorService executor = Executors
			.newSingleThreadExecutor();
	/**
	 * Kept until the first connected reply or connection error fires it, then cleared so it is
	 * called at most once per connect.
	 */
	private OnConnectionCompletedListener connectionCompletedListener;
	/**
	 * Replaced, after releasing the old one, each time the result-type set changes.
	 */
	private ResultCollector resultCollector;

	ReaderDevice() {
	}

	public static ReaderDevice getMXDevice(Context context) {
		return new MXReaderDevice(context);
	}

	public static ReaderDevice getPhoneCameraDevice(
			Context context, int cameraMode,
			int previewOptions) {
		return new PhoneCameraReaderDevice(context,
				cameraMode, previewOptions);
	}

	public static ReaderDevice getPhoneCameraDevice(
			Context context, int cameraMode,
			int previewOptions, ViewGroup previewContainer) {
		return new PhoneCameraReaderDevice(context,
				cameraMode, previewOptions,
				previewContainer);
	}

	public static ReaderDevice getPhoneCameraDevice(
			Context context, int cameraMode,
			int previewOptions, ViewGroup previewContainer,
			String registrationKey) {
		return new PhoneCameraReaderDevice(context,
				cameraMode, previewOptions,
				previewContainer, registrationKey);
	}

	public static ReaderDevice getPhoneCameraDevice(
			Context context, int cameraMode,
			int previewOptions, ViewGroup previewContainer,
			String registrationKey, String customData) {
		return new PhoneCameraReaderDevice(context,
				cameraMode, previewOptions,
				previewContainer, registrationKey,
				customData);
	}

	public void setCameraPreviewContainer(
			ViewGroup previewContainer)
			throws UnsupportedOperationException {
		dms.setCameraPreviewContainer(previewContainer);
	}

	public void setReaderDeviceListener(
			ReaderDeviceListener readerDeviceListener) {
		this.readerDeviceListener = readerDeviceListener;
	}

	public void enableImage(boolean enable) {
		enableResultType(ResultType.IMAGE, enable);
	}

	public void enableImageGraphics(boolean enable) {
		enableResultType(ResultType.IMAGE_GRAPHICS, enable);
	}

	public void setParser(ResultParser parserType) {
		this.parserType = parserType;
	}

	public ResultParser getParser() {
		return parserType;
	}

	public DataManDeviceClass getDeviceClass() {
		return dms.getDeviceClass();
	}

	public ConnectionState getConnectionState() {
		return dms.getConnectionState();
	}

	public void connect(
			OnConnectionCompletedListener connectionCompletedListener) {
		// Stored before connectImpl so that any callback raised during connectImpl finds it.
		this.connectionCompletedListener = connectionCompletedListener;
		// Comparing the state before and after connectImpl reports a change made at once; later
		// changes arrive through onConnected or onConnectionError.
		ConnectionState cs = getConnectionState();
		connectImpl();
		if (getConnectionState() != cs) {
			if (readerDeviceListener != null) {
				readerDeviceListener.onConnectionStateChanged(this);
			}
		}
	}

	public void disconnect() {
		ConnectionState cs = getConnectionState();
		// As in connect, a listener is told only if the state differs right after the call
		// returns.
		dms.disconnect();
		if (getConnectionState() != cs) {
			if (readerDeviceListener != null) {
				readerDeviceListener.onConnectionStateChanged(this);
			}
		}
	}

	public void startScanning() {
		// Trigger and beep commands are sent with no reply callback, so errors are not reported.
		dms.sendCommand("TRIGGER ON");
	}

	public void stopScanning() {
		dms.sendCommand("TRIGGER OFF");
	}

	public void beep() {
		dms.sendCommand("BEEP 1 1");
	}

	public void getDeviceBatteryLevel(OnDeviceBatteryLevelListener listener)
	{
		dms.sendCommand("GET BATTERY.CHARGE", new OnResponseReceivedListener() {
			
			@Override
			public void onResponseReceived(DataManSystem dataManSystem,
					DmccResponse dmccResponse) {
				if (listener != null)
				{
					int batteryLevel;
					try
					{
						// The payload is parsed as an integer; "85" gives 85, while a null payload
						// or text such as "abc" gives 0, and the response error is passed on
						// unchanged.
						batteryLevel = dmccResponse.getPayLoad() == null ? 0 : Integer.valueOf(dmccResponse.getPayLoad());
					}
					catch(Exception e)
					{
						batteryLevel = 0;
					}
					listener.onDeviceBatteryLevelReceived(ReaderDevice.this, batteryLevel, dmccResponse.getError());
				}
				
			}
		});
	}
	public void setSymbologyEnabled(Symbology symbology,
			boolean enabled,
			final OnSymbologyListener listener) {
		// Builds for example "SET SYMBOL.QR ON" for QR with enabled true.
		StringBuilder cmd = new StringBuilder();
		cmd.append("SET ");
		cmd.append(symbology.getDMCC());
		cmd.append(enabled ? " ON" : " OFF");
		// The callbacks hold the device only weakly, so self.get() can hand the listener null if
		// the device has been garbage collected.
		final WeakReference<ReaderDevice> self = new WeakReference<ReaderDevice>(
				this);
		dms.sendCommand(cmd.toString(),
				new OnResponseReceivedListener() {

					@Override
					public void onResponseReceived(
							DataManSystem dataManSystem,
							DmccResponse response) {
						// Reports the requested enabled value, not a value read back from the
						// device; success or failure shows only in the error argument.
						if (listener != null)
							listener.onSymbologyEnabled(
									self.get(),
									symbology,
									enabled,
									response.getError());
					}
				});
	}

	public void isSymbologyEnabled(Symbology symbology,
			final OnSymbologyListener listener) {
		final WeakReference<ReaderDevice> self = new WeakReference<ReaderDevice>(
				this);
		dms.sendCommand("GET " + symbology.getDMCC(),
				new OnResponseReceivedListener() {

					@Override
					public void onResponseReceived(
							DataManSystem dataManSystem,
							DmccResponse response) {
						if (listener != null) {
							// Any payload other than exactly "ON" gives FALSE, even when the
							// response carries an error.
							Boolean isON = "ON".equals(response
									.getPayLoad());
							listener.onSymbologyEnabled(
									self.get(),
									symbology,
									isON,
									response.getError());
						}
					}
				});
	}

	public void setLightsOn(final boolean enabled,
			final OnLightsListener listener) {
		final WeakReference<ReaderDevice> self = new WeakReference<ReaderDevice>(
				this);
		dms.sendCommand(getLightCommand().setAll(enabled),
				new OnResponseReceivedListener() {

					@Override
					public void onResponseReceived(
							DataManSystem dataManSystem,
							DmccResponse response) {
						if (listener != null)
							listener.onLightsOnCompleted(
									self.get(),
									enabled,
									response.getError());
					}
				});
	}

	public void isLightsOn(final OnLightsListener listener) {
		final WeakReference<ReaderDevice> self = new WeakReference<ReaderDevice>(
				this);
		// Fetched once, so the same object both builds the query and reads the reply.
		final LightCommand lightCommand = getLightCommand();
		dms.sendCommand(lightCommand.get(),
				new OnResponseReceivedListener() {

					@Override
					public void onResponseReceived(
							DataManSystem dataManSystem,
							DmccResponse response) {
						if (listener != null) {
							// Unlike isSymbologyEnabled, an error response leaves the state null
							// instead of false.
							Boolean isON = null;
							if (response.getError() == null)
								isON = lightCommand.isOn(response);
							listener.onLightsOnCompleted(
									self.get(),
									isON,
									response.getError());
						}
					}
				});
	}

	public void resetConfig(final OnResetConfigListener listener) {
		final WeakReference<ReaderDevice> self = new WeakReference<ReaderDevice>(
				this);
		// The listener learns only whether the reset command failed; nothing on the device object
		// is reset.
		dms.sendCommand("CONFIG.DEFAULT",
				new OnResponseReceivedListener() {

					@Override
					public void onResponseReceived(
							DataManSystem dataManSystem,
							DmccResponse response) {
						if (listener != null)
							listener.onResetConfigCompleted(
									self.get(),
									response.getError());
					}
				});
	}

	public DataManSystem getDataManSystem() {
		return dms;
	}

	protected abstract void connectImpl();

	public abstract Availability getAvailability();

	public abstract boolean startAvailabilityListening();

	public abstract void stopAvailabilityListening();

	/**
	 * Registers this object for connection events, stores dms, then sets the default READ_XML and
	 * XML_CONTENT result types, which also creates the first ResultCollector.
	 */
	protected void initDMS(DataManSystem dms) {
		dms.setOnConnectedListener(this);
		dms.setOnDisconnectedListener(this);
		dms.setOnConnectionErrorListener(this);
		this.dms = dms;
		setDMSResultTypes(EnumSet.of(ResultType.READ_XML,
				ResultType.XML_CONTENT));
	}

	protected LightCommand getLightCommand() {
		return new DefaultLightCommand();
	}

	private void enableResultType(ResultType rt, boolean enable) {
		// Changes the set returned by dms and then applies it again; enabling a type already
		// present skips the rebuild, but disabling always rebuilds, even when the type was absent.
		EnumSet<ResultType> resultTypes = dms.getResultTypes();
		if (enable) {
			if (!resultTypes.contains(rt)) {
				resultTypes.add(rt);
				setDMSResultTypes(resultTypes);
			}
		} else {
			resultTypes.remove(rt);
			setDMSResultTypes(resultTypes);
		}
	}

	private void setDMSResultTypes(EnumSet<ResultType> resultTypes) {
		// Releases the old collector before the new one is created, so results reach the listener
		// through only one collector at a time.
		if (resultCollector != null) {
			resultCollector.release();
		}
		dms.setResultTypes(resultTypes);
		resultCollector = new ResultCollector(dms,
				resultTypes, executor);
		resultCollector.setResultCollectorListener(this);
	}

	// OnConnectedListener
	public void onConnected(DataManSystem dataManSystem) {
		// Asks for the device type before reporting completion, so deviceType is already set when
		// the listeners run.
		final WeakReference<ReaderDevice> self = new WeakReference<ReaderDevice>(
				this);
		dataManSystem.sendCommand("GET DEVICE.TYPE",
				new OnResponseReceivedListener() {

					@Override
					public void onResponseReceived(
							DataManSystem dataManSystem,
							DmccResponse response) {
						// Left null if the reply carries no payload.
						deviceType = response.getPayLoad();
						if (connectionCompletedListener != null) {
							connectionCompletedListener
									.onConnectionCompleted(
											self.get(), null);
							// Cleared after the call so a later reconnect without connect() does
							// not call it again.
							connectionCompletedListener = null;
						}
						if (readerDeviceListener != null) {
							readerDeviceListener
									.onConnectionStateChanged(self
											.get());
						}
					}
				});
	}

	// OnDisconnectedListener
	public void onDisconnected(DataManSystem dataManSystem) {
		// Only the state listener is told; a pending completion listener stays in place.
		if (readerDeviceListener != null) {
			readerDeviceListener.onConnectionStateChanged(this);
		}
	}

	// OnConnectionErrorListener
	public void onConnectionError(DataManSystem dataManSystem,
			Exception error) {
		if (connectionCompletedListener != null) {
			// Passes the connection error to the caller of connect, then clears the listener so it
			// is called only once.
			connectionCompletedListener.onConnectionCompleted(this,
					error);
			connectionCompletedListener = null;
		}
		if (readerDeviceListener != null) {
			readerDeviceListener.onConnectionStateChanged(this);
		}
	}

	// ResultCollectorListener
	public void onSimpleResultDropped(SimpleResult result) {
	}

	// ResultCollectorListener
	public void onComplexResultArrived(ComplexResult result) {
		ReadResults rrs;
		// A parse failure yields an empty ReadResults, so the listener still hears that a read
		// took place.
		try {
			rrs = ReadResults.parse(result, parserType);
		} catch (Exception e) {
			rrs = new ReadResults();
		}
		if (readerDeviceListener != null) {
			final ReadResults finalrrs = rrs;
			// Collection runs on the executor; posting moves delivery onto the Handler's thread.
			handler.post(new Runnable() {

				@Override
				public void run() {
					// Read again here: the app may have cleared the listener since the post.
					ReaderDeviceListener listener = readerDeviceListener;
					if (listener != null) listener.onReadResultReceived(
							ReaderDevice.this, finalrrs);
				}
			});
		}
	}
}
