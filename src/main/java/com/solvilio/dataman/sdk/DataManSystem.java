package com.solvilio.dataman.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.solvilio.dataman.sdk.exceptions.DataManException;
import com.solvilio.dataman.sdk.exceptions.IncorrectChecksumException;
import com.solvilio.dataman.sdk.exceptions.InvalidCommandException;
import com.solvilio.dataman.sdk.exceptions.InvalidParameterException;
import com.solvilio.dataman.sdk.exceptions.OperationCanceledException;
import com.solvilio.dataman.sdk.exceptions.ParameterRejectedException;
import com.solvilio.dataman.sdk.exceptions.SystemOfflineException;
import com.solvilio.dataman.sdk.exceptions.UnknownErrorException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * This class represents a DataMan System. It provides an API for interacting with DataMan readers both directly over 
 * Ethernet as well as other connectivity options like Bluetooth, USB and Mobile Computing Devices through DMCD.
 */
public class DataManSystem {
	/** System Battery Reporter Interval **/
	private static final int BATTERY_REPORTER_INTERVAL = 30000;

    /** Charset used to format commands when communicating with the DataMan reader. <strong>PLEASE</strong> be careful
     *  when manually editing this as it may affect your ability to communicate with the DataMan. **/
	private Charset mCharset;

	/** Extra data to be added to the header of every command that is sent to the DataMan. **/
	private String mExtraHeaderData;

    /** The DataMan command ID that will be used when disconnecting from a serial connection. **/
	private int mDisconnectCommandId;

	/** The maximum time to wait for a DataMan command to finish, measured in milliseconds. Defaults to 5 seconds. **/
	private int mTimeout;
	/**
	 * Milliseconds of inbound silence before a heartbeat probe. It is also that probe's timeout.
	 */
	private int mHeartbeatInterval;
	/**
	 * Set by enableHeartbeat. ReaderTask and HeartbeatTask check it before re-arming.
	 */
	private boolean mHeartbeatEnabled;
	/**
	 * Set only by createDataManSystemForMXDevice.
	 */
	private boolean mBatteryReporterEnabled;
    private SystemConnector mConnector;

    /** This field stores whether or not the reader should only respond to commands or also report read strings as they
     * become available. **/
    private boolean mExpectReadStringAsResponse;

    /** The expected result types when retrieving a result from a DataMan. **/
    private EnumSet<ResultType> mResultTypes;

    /** The current version of the DataManSystem. **/
    private static final String version = "2.2.0 (92)";

    /** The main handler for the DataManSystem **/
    private Handler mHandler;
    /**
     * Delivers listener callbacks on mHandler.
     */
    private EventDispatcher mEventDispatcher;
    /**
     * The executors below are created on each successful connector open and shut down in
     * cleanupConnection.
     */
    private ExecutorService mReaderExecutor;
    /**
     * Single thread, so commands reach the wire in the order they were queued.
     */
    private ExecutorService mWriterExecutor;
    private ReaderTask mReaderTask;
    /**
     * Runs each CommandInfo after its timeout.
     */
    private ScheduledExecutorService mTimeoutExecutor;
    /**
     * Shared by the heartbeat probe and the battery reporter.
     */
    private ScheduledExecutorService mHeartbeatExecutor;
    private ScheduledFuture<?> mHeartbeatFuture;
    private ScheduledFuture<?> mBatteryReporterFuture;
    private Context context;
    private List<String> batchDmccCommands;
    private Handler batteryUpdateHandler;
    /**
     * Null for connectors not listed in the constructor.
     */
    private DataManDeviceClass mDeviceClass;

    private final String defaultUserName = "admin";
    private final String defaultPassword = "";

    /** The internal Command ID used for these commands. It is a static counter. **/
    private static AtomicInteger internalCommandId = new AtomicInteger(0);
    /**
     * Read without locks from the reader, writer, connect and caller threads.
     */
    private volatile ConnectionState mConnectionState = ConnectionState.Disconnected;

    /** This map stores the commands that have been sent to the DataMan but haven't received their response yet. **/
    @SuppressLint("UseSparseArrays")
    private Map<Integer, CommandInfo> mPendingCommands = Collections.synchronizedMap(new HashMap<Integer, CommandInfo>());
    private DmccParser mParser;
    private boolean mLiveImageEnabled;

    /**
     * Size in bytes of each binary write. -1 means the whole array is written at once.
     */
    private int writeChunkSize = 4096;
    private boolean mFlushBufferEnabled = true;

    private Runnable batteryStateUpdateRunnable = new Runnable()
    {
        @Override
        public void run() {
            retrieveBatteryStateFromDms();
        }
    };

    /**
     * 1 * 60 * 1000 = 60000 ms between reader battery polls.
     */
    private static final int BATTERY_UPDATE_FREQUENCY_MILLIS = 1 * 60 * 1000;
    private static final String ACCESSORY_SESSION_CLOSE_COMMAND = "SESSION.CLOSE";

    private DataManSystem(SystemConnector connector, Handler handler)
	{
		mConnector = connector;
		// Callbacks run on the main Looper unless a handler is supplied.
		mHandler = handler == null ? new Handler(Looper.getMainLooper()) : handler;
		mEventDispatcher = new EventDispatcher(mHandler);
		mCharset = Charset.forName("US-ASCII");
		mTimeout = 5000;
		mHeartbeatInterval = 2000;
		mDisconnectCommandId = -1;
        batchDmccCommands = Collections.synchronizedList(new ArrayList<String>());

        if (connector instanceof MXConnectServiceConnector)
        {
            // Only MXConnect systems get this handler. It binds to the Looper of the constructing
            // thread, so those systems must be created on a thread that has one.
            batteryUpdateHandler = new Handler();
        }

        // Connector types not listed here leave mDeviceClass null.
        if (connector instanceof MXConnectServiceConnector ||
            connector instanceof UsbConnector ||
            connector instanceof UsbAccessoryConnector ||
            connector instanceof BluetoothConnector)
        {
            mDeviceClass = DataManDeviceClass.MX;
        }
        else if (connector instanceof CameraConnector)
        {
            mDeviceClass = DataManDeviceClass.PhoneCamera;
        }
        else if (connector instanceof EthernetConnector)
        {
            mDeviceClass = DataManDeviceClass.Network;
        }

	}

	private DataManSystem(SystemConnector connector)
	{
		this(connector, null);
	}

	/**
     * Creates a DataMan system over an Ethernet connection.
     * @param address The IP address of the reader.
     * @return The <code>DataManSystem</code> that allows you to communicate with the reader.
     */
	public static DataManSystem createDataManSystemOverEthernet(InetAddress address)
	{
		return new DataManSystem(new EthernetConnector(address));
	}

	/**
     * Creates a DataMan system over an Ethernet connection.
     * @param address The IP address of the reader.
     * @param handler The Handler that the SDK will automatically run its callbacks on.
     * @return The <code>DataManSystem</code> that allows you to communicate with the reader.
     */
	public static DataManSystem createDataManSystemOverEthernet(InetAddress address, Handler handler)
	{
		return new DataManSystem(new EthernetConnector(address), handler);
	}


    /**
     * Creates a DataMan system over an Ethernet connection.
     * @param address The IP address of the reader.
     * @param port    The port for the instance of dataman-device you want to target.
     * @return The <code>DataManSystem</code> that allows you to communicate with the reader.
     */
    public static DataManSystem createDataManSystemOverEthernet(InetAddress address, int port)
    {
        return new DataManSystem(new EthernetConnector(address, port));
    }

    /**
     * Creates a DataMan system over an Ethernet connection.
     * @param address The IP address of the reader.
     * @param port    The port for the instance of dataman-device you want to target.
     * @param handler The Handler that the SDK will automatically run its callbacks on.
     * @return The <code>DataManSystem</code> that allows you to communicate with the reader.
     */
    public static DataManSystem createDataManSystemOverEthernet(InetAddress address, int port, Handler handler)
    {
        return new DataManSystem(new EthernetConnector(address, port), handler);
    }

	/**
     * Creates a DataMan system over an MXConnect Service Connection.
     * @param context The Android Application context.
     * @return The <code>DataManSystem</code> that allows you to communicate with the reader.
     */
	public static DataManSystem createDataManSystemForMXDevice(Context context)
	{
		return createDataManSystemForMXDevice(context, null);
	}

	/**
     * Creates a DataMan system over an MXConnect Service Connection.
     * @param context The Android Application context.
     * @param handler The Handler that the SDK will automatically run its callbacks on.
     * @return The <code>DataManSystem</code> that allows you to communicate with the reader.
     */
	public static DataManSystem createDataManSystemForMXDevice(Context context, Handler handler)
	{
		DataManSystem dms = new DataManSystem(new MXConnectServiceConnector(context, false), handler);
        // The application context is kept rather than the caller's context, which may be an
        // Activity.
        dms.context = context.getApplicationContext();
        // Only systems created through this factory report the phone battery to the reader.
        dms.mBatteryReporterEnabled = true;
		return dms;
	}

    /**
     * Creates a DataMan system over a Camera Connection.
     * @param context The Android Application context.
     * @param cameraMode      The camera mode
     * @param previewOptions  The preview options
     * @return The <code>DataManSystem</code> that allows you to communicate with the camera.
     */
    public static DataManSystem createDataManSystemOverCamera(Context context, int cameraMode, int previewOptions)
    {
        CameraConnector cc = new CameraConnector(context, cameraMode, previewOptions);
        DataManSystem dms = new DataManSystem(cc);
        // -1 makes WriterTask send binary data in a single write.
        dms.writeChunkSize = -1;
        return dms;
    }

    /**
     * Creates a DataMan system over a Camera Connection.
     * @param context The Android Application context.
     * @param cameraMode      The camera mode
     * @param previewOptions  The preview options
     * @param previewContainer  Container for the camera preview.
     * @return The <code>DataManSystem</code> that allows you to communicate with the camera.
     */
    public static DataManSystem createDataManSystemOverCamera(Context context, int cameraMode, int previewOptions, ViewGroup previewContainer)
    {
        CameraConnector cc = new CameraConnector(context, cameraMode, previewOptions);
        cc.setCameraContainer(previewContainer);
        DataManSystem dms = new DataManSystem(cc);
        dms.writeChunkSize = -1;
        return dms;
    }


    /**
     * Creates a DataMan system over a Camera Connection.
     * @param context The Android Application context.
     * @param cameraMode      The camera mode
     * @param previewOptions  The preview options
     * @param previewContainer  Container for the camera preview.
     * @param regKey The key for registering MXPC
     * @return The <code>DataManSystem</code> that allows you to communicate with the camera.
     */
    public static DataManSystem createDataManSystemOverCamera(Context context, int cameraMode, int previewOptions, ViewGroup previewContainer, String regKey)
    {
        CameraConnector cc = new CameraConnector(context, cameraMode, previewOptions);
        cc.setCameraContainer(previewContainer);
        if (regKey != null) cc.setRegistrationKey(regKey);
        DataManSystem dms = new DataManSystem(cc);
        dms.writeChunkSize = -1;
        return dms;
    }


    /**
     * Creates a DataMan system over a Camera Connection.
     * @param context The Android Application context.
     * @param cameraMode      The camera mode
     * @param previewOptions  The preview options
     * @param previewContainer  Container for the camera preview.
     * @param regKey The key for registering MXPC
     * @param customData Custom data to be passed in the MXPC registartion
     * @return The <code>DataManSystem</code> that allows you to communicate with the camera.
     */
    public static DataManSystem createDataManSystemOverCamera(Context context, int cameraMode, int previewOptions, ViewGroup previewContainer, String regKey, String customData)
    {
        CameraConnector cc = new CameraConnector(context, cameraMode, previewOptions);
        cc.setCameraContainer(previewContainer);
        cc.setRegistrationCustomData(customData);
        if (regKey != null) cc.setRegistrationKey(regKey);
        DataManSystem dms = new DataManSystem(cc);
        dms.writeChunkSize = -1;
        return dms;
    }


    /**
     * Creates a DataMan system over a serial USB connection.
     * @param context The Android Application context.
     * @param usbDevice The USB Device to connect to.
     * @return The <code>DataManSystem</code> that allows you to communicate with the reader.
     */
	@Deprecated
    public static DataManSystem createDataManSystemOverUsb(Context context, UsbDevice usbDevice)
	{
		return new DataManSystem(new UsbConnector(context, usbDevice));
	}

	/**
     * Creates a DataMan system over a serial USB connection.
     * @param context The Android Application context.
     * @param usbDevice The USB Device to connect to.
     * @param handler The Handler that the SDK will automatically run its callbacks on.
     * @return The <code>DataManSystem</code> that allows you to communicate with the reader.
     */
	@Deprecated
    public static DataManSystem createDataManSystemOverUsb(Context context, UsbDevice usbDevice, Handler handler)
	{
		return new DataManSystem(new UsbConnector(context, usbDevice), handler);
	}

	/**
     * Creates a DataMan system over a USB Accessory connection.
     * @param context The Android Application context.
     * @param accessory The USB Accessory to connect to.
     * @return The <code>DataManSystem</code> that allows you to communicate with the reader.
     */
	@Deprecated
    public static DataManSystem createDataManSystemOverUsbAccessory(Context context, UsbAccessory accessory)
	{
		return new DataManSystem(new UsbAccessoryConnector(context, accessory));
	}

	/**
     * Creates a DataMan system over a USB Accessory connection.
     * @param context The Android Application context.
     * @param accessory The USB Accessory to connect to.
     * @param handler The Handler that the SDK will automatically run its callbacks on.
     * @return The <code>DataManSystem</code> that allows you to communicate with the reader.
     */
	@Deprecated
	public static DataManSystem createDataManSystemOverUsbAccessory(Context context, UsbAccessory accessory, Handler handler)
	{
		return new DataManSystem(new UsbAccessoryConnector(context, accessory), handler);
	}

	/**
     * Creates a DataMan system over a bluetooth connection.
     * @param bluetoothDevice The Bluetooth Device to connect to.
     * @return The <code>DataManSystem</code> that allows you to communicate with the reader.
     */
	public static DataManSystem createDataManSystemOverBlutooth(BluetoothDevice bluetoothDevice)
	{
		return new DataManSystem(new BluetoothConnector(bluetoothDevice));
	}

	/**
     * Creates a DataMan system over a bluetooth connection.
     * @param bluetoothDevice The Bluetooth Device to connect to.
     * @param handler The Handler that the SDK will automatically run its callbacks on.
     * @return The <code>DataManSystem</code> that allows you to communicate with the reader.
     */
	public static DataManSystem createDataManSystemOverBlutooth(BluetoothDevice bluetoothDevice, Handler handler)
	{
		return new DataManSystem(new BluetoothConnector(bluetoothDevice), handler);
	}

	/**
     * Gets the current version of the DMSDK.
     * @return A String containing the version information for the DMSDK.
     */
	public static String getVersion()
	{
		return version;
	}

    /**
     * Sets the container that the Camera SDK should utilize when placing a Camera Preview.
     * Only applicable to a DataMan System created over the phone camera.
     * @param previewContainer The ViewGroup that will house the camera preview view.
     * @throws UnsupportedOperationException If the method is called and the DMS was not created over the phone camera
     * @see CameraConnector#setCameraContainer(ViewGroup)
     */
    public void setCameraPreviewContainer(ViewGroup previewContainer) throws UnsupportedOperationException
    {
        if (mConnector instanceof CameraConnector)
        {
            ((CameraConnector)mConnector).setCameraContainer(previewContainer);
        }
        else
        {
            throw new UnsupportedOperationException("Method is only supported for Phone Camera");
        }

    }

    /**
     * Sets flush buffer enabled flag. By default it is set to true. Change it to false before calling connect, if you want the connection to initiate faster.
     * @param enabled Flush buffer enabled flag value
     */
    public void setFlushBufferEnabled(boolean enabled) {
        mFlushBufferEnabled = enabled;
    }

    /**
     * @return True if the Flush Buffer on connect flag is enabled
     */
    public boolean isFlushBufferEnabled() {
        return mFlushBufferEnabled;
    }

    /**
     * Method that tells whether or not the reader will only respond to commands or also report read strings as they
     * become available.
     * @return true if the reader will only respond to commands and not report read strings as they become available,
     * false otherwise.
     */
    public boolean getExpectReadStringAsResponse()
    {
        return mExpectReadStringAsResponse;
    }

    /**
     * Method used to set whether the reader should only respond to commands or also report read strings as they become
     * available.
     * @param value Whether the reader will only respond to commands or also report read strings as they become available.
     */
    public void setExpectReadStringAsResponse(boolean value)
    {
        this.mExpectReadStringAsResponse = value;
    }

    /**
     * @return The timeout for commands in milliseconds.
     */
	public int getTimeout()
	{
		return mTimeout;
	}

    /**
     * @param timeout The timeout in milliseconds for commands.
     */
	public void setTimeout(int timeout)
	{
		mTimeout = timeout;
	}

    /**
     * @return The extra header data that each command will be prefixed with.
     */
	public String getExtraHeaderData()
	{
		return mExtraHeaderData;
	}

    /**
     * Sets the extra data to be added to the header of each command that is sent to the DataMan.
     * @param extraHeaderData The extra data to be added to the header of each command that is sent to the DataMan.
     */
	public void setExtraHeaderData(String extraHeaderData)
	{
		mExtraHeaderData = extraHeaderData;
	}

    /**
     * Gets the expected result types on decodes that the dataman should be utilizing.
     * @return The expected result types on decodes that the dataman should be utilizing.
     */
	public EnumSet<ResultType> getResultTypes()
	{
		return mResultTypes;
	}

	/**
     * Sets the expected return types that you would like to receive when decoding a code.
     * @param resultTypes The EnumSet of ResultTypes that you would like to receive from the DataMan.
     */
	public void setResultTypes(EnumSet<ResultType> resultTypes)
	{
		// While disconnected, the types are only stored, and connect() sends them. The stored
		// value is replaced even if the command fails.
		if(mConnectionState == ConnectionState.Connected)
		{
			sendCommand("SET DATA.RESULT-TYPE " + getResultTypesValue(resultTypes), null);
		}
		mResultTypes = resultTypes;
	}
	
	/**
     * Gets the character set that the DataMan Configuration Language should be formatted with. <strong>PLEASE</strong> 
     * be careful when manually editing this as it may affect your ability to communicate with the DataMan.
     * @return The character set that the DataMan Configuration Language should be formatted with.
     */
	public Charset getCharset()
	{
		return mCharset;
	}

	/**
     * Sets the character set that the DataMan Configuration Language should be formatted with. <strong>PLEASE</strong> 
     * be careful when manually editing this as it may affect your ability to communicate with the DataMan.
     * @param charset The character set that the DataMan Configuration Language should be formatted with.
     */
	public void setCharset(Charset charset)
	{
		mCharset = charset;
		if (mParser != null) mParser.setCharset(charset);
	}

    public boolean isLiveImageEnabled()
    {
        return mLiveImageEnabled;
    }

    public boolean isHeartbeatEnabled()
    {
        return mHeartbeatEnabled;
    }

    /**
     * Returns null when no connector or logger is set.
     */
    Logger getLogger() {
        Logger logger = null;

        if (mConnector != null) {
            logger = mConnector.getLogger();
        }
        return logger;
    }

	/**
	 * Sets the logger used for internal SDK logging
	 *
	 * @param logger The logger which is used to do the logging in the SDK (set to null to disable logging)
	 */
	public void setLogger(Logger logger)
	{
		mConnector.setLogger(logger);
	}

    /**
     * Registers a callback to be invoked when the DataMan system connects successfully.
     * @param listener The callback that will run
     */
    public void setOnConnectedListener(OnConnectedListener listener)
    {
        mEventDispatcher.setOnConnectedListener(listener);
    }

    /**
     * Registers a callback to be invoked when the DataMan system encounters an error when trying to connect.
     * @param listener The callback that will run
     */
    public void setOnConnectionErrorListener(OnConnectionErrorListener listener)
    {
        mEventDispatcher.setOnConnectionErrorListener(listener);
    }
    
    /**
     * Registers a callback to be invoked when the DataMan system disconnects successfully.
     * @param listener The callback that will run
     */
    public void setOnDisconnectedListener(OnDisconnectedListener listener)
    {
        mEventDispatcher.setOnDisconnectedListener(listener);
    }

    /**
     * Registers a callback to be invoked to report progress of data transfer to and from the DMS.
     *
     * @param listener The callback that will run
     */
    public void setOnBinaryDataTransferProgressListener(OnBinaryDataTransferProgressListener listener)
    {
        mEventDispatcher.setOnBinaryDataTransferProgressListener(listener);
    }

    /**
     * Registers a callback to be invoked when a byte with unexpected value 
     * arrives instead of correct DMCC response header or footer during DMCC message parsing.
     * @param listener The callback that will run
     */
    public void setOnOffProtocolByteReceivedListener(OnOffProtocolByteReceivedListener listener)
    {
        mEventDispatcher.setOnOffProtocolByteReceivedListener(listener);
    }

    /**
     * Registers a callback to be invoked when a read string arrives.
     * @param listener The callback that will run
     */
    public void setOnReadStringArrivedListener(OnReadStringArrivedListener listener)
    {
        mEventDispatcher.setOnReadStringArrivedListener(listener);
    }

    /**
     * Registers a callback to be invoked when an XML result arrives.
     * @param listener The callback that will run
     */
    public void setOnXmlResultArrivedListener(OnXmlResultArrivedListener listener)
    {
        mEventDispatcher.setOnXmlResultArrivedListener(listener);
    }

    /**
     * Registers a callback to be invoked when XML statistics arrive.
     * @param listener The callback to run.
     */
    public void setOnXmlStatisticsArrivedListener(OnXmlStatisticsArrivedListener listener)
    {
        mEventDispatcher.setOnXmlStatisticsArrivedListener(listener);
    }

    /**
     * Registers a callback to be invoked when an image arrives.
     * @param listener The callback to run.
     */
    public void setOnImageArrivedListener(OnImageArrivedListener listener)
    {
        mEventDispatcher.setOnImageArrivedListener(listener);
    }

    /**
     * Registers a callback to be invoked when image graphics arrive.
     * @param listener The callback to run.
     */
    public void setOnImageGraphicsArrivedListener(OnImageGraphicsArrivedListener listener)
    {
        mEventDispatcher.setOnImageGraphicsArrivedListener(listener);
    }

    /**
     * Registers a callback to be invoked when a trainig result arrives.
     * @param listener The callback to run.
     */
    public void setOnTrainingResultArrivedListener(OnTrainingResultArrivedListener listener)
    {
        mEventDispatcher.setOnTrainingResultArrivedListener(listener);
    }

    /**
     * Registers a callback to be invoked when code quality data arrives.
     * @param listener The callback to run.
     */
    public void setOnCodeQualityDataArrivedListener(OnCodeQualityDataArrivedListener listener)
    {
        mEventDispatcher.setOnCodeQualityDataArrivedListener(listener);
    }

    /**
     * Registers a callback to be invoked when a status event arrives.
     * @param listener The callback to run.
     */
    public void setOnStatusEventArrivedListener(OnStatusEventArrivedListener listener)
    {
        mEventDispatcher.setOnStatusEventArrivedListener(listener);
    }

    /**
     * Registers a callback to be invoked when the DataMan system becomes online.
     * @param listener The callback to run.
     */
    public void setOnSystemWentOnlineListener(OnSystemWentOnlineListener listener)
    {
        mEventDispatcher.setOnSystemWentOnlineListener(listener);
    }

    /**
     * Registers a callback to be invoked when the DataMan system goes offline.
     * @param listener The callback to run.
     */
    public void setOnSystemWentOfflineListener(OnSystemWentOfflineListener listener)
    {
        mEventDispatcher.setOnSystemWentOfflineListener(listener);
    }

    /**
     * Registers a callback to be invoked each time a heartbeat is missed while heartbeats are engaged.
     * @param listener The callback to run.
     */
    public void setOnHeartbeatResponseMissedListener(OnHeartbeatResponseMissedListener listener)
    {
        mEventDispatcher.setOnHeartbeatResponseMissedListener(listener);
    }

    Handler getHandler() {
        return mHandler;
    }

    Map<Integer, CommandInfo> getPendingCommands() {
        return mPendingCommands;
    }

    /** Gets the current ConnectionState of this dms. Use {@link DataManSystem#getConnectionState()} instead.
     * @return The current connection state.
     */
    @Deprecated
    public ConnectionState getState()
    {
        return mConnectionState;
    }

    /**
     * Connects to a DataMan device using <code>admin</code> as the username and empty string as password.
     * Connection status is reported to a registered OnConnectedListener
     * A Connection can be monitored/signaled using OnConnectedListener/ OnConnectionErrorListener
     * @return Whether the connection attempt was started.
     */
    public boolean connect()
    {
        return connect(defaultUserName, defaultPassword);
    }

    /**
     * Connects to a DataMan device
     * Connecting will try to authenticate with the specified credentials.
     * Connection status is reported to a registered OnConnectedListener
     * A Connection can be monitored/signaled using OnConnectedListener/ OnConnectionErrorListener
     * @param username Username for authentication procedure, usual default value 'admin'
     * @param password Password for authentication procedure
     * @return Whether the connection attempt was started.
     */
    public boolean connect(final String username, final String password)
    {
        // Only one connect can move the state out of Disconnected. Every other state returns false
        // and starts nothing.
        synchronized (mConnectionState)
        {
            if (mConnectionState != ConnectionState.Disconnected)
                return false;
            mConnectionState = ConnectionState.Connecting;
        }

        // Entries from an earlier session are dropped, so reused command ids cannot match stale
        // CommandInfo objects.
        mPendingCommands.clear();
        ExecutorService connectorService = Executors.newSingleThreadExecutor();
        final DataManSystem system = this;
        connectorService.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    mConnector.connect(username, password, mTimeout);
                } catch (Exception e) {
                    // The connector failed to open, so no executors were created and there is
                    // nothing to clean up.
                    mConnectionState = ConnectionState.Disconnected;
                    mEventDispatcher.raiseConnectionErrorEvent(system, e);
                    return;
                }

                // These must exist before the setup commands below. sendCommandInternalSync queues
                // on mWriterExecutor, and replies only arrive through the running ReaderTask.
                mParser = new DmccParser(mConnector.getLogger());
                mParser.setCharset(mCharset);
                mWriterExecutor = Executors.newSingleThreadExecutor();
                mTimeoutExecutor = Executors.newScheduledThreadPool(0);
                mHeartbeatExecutor = Executors.newSingleThreadScheduledExecutor();
                mReaderExecutor = Executors.newSingleThreadExecutor();
                mReaderTask = new ReaderTask();
                mReaderExecutor.execute(mReaderTask);

                try {
                    // The setup commands go through sendCommandInternalSync because it accepts the
                    // Connecting state, and sendCommandImpl does not. The first two are required.
                    // A failure in either rethrows and tears the connection down.
                    try {
                        sendCommandInternalSync("SET COM.DMCC-RESPONSE 1", null, 5000, false);
                    } catch (Exception e) {
                        log("Connect", String.format("Command failed: SET COM.DMCC-RESPONSE 1 (%s)", e.getMessage()));
                        throw e;
                    }

                    try {
                        sendCommandInternalSync("SET COM.DMCC-HEADER 1", null, 5000, false);
                    } catch (Exception e) {
                        log("Connect", String.format("Command failed: SET COM.DMCC-HEADER 1 (%s)", e.getMessage()));
                        throw e;
                    }

                    // If no result types were set, iterating the null set throws. That is logged
                    // as non-critical, and the connection continues.
                    try {
                        setResultTypesInternal(mResultTypes);
                    } catch (Exception e) {
                        log("Connect", String.format("Command failed: SetResultTypes (%s)", e.getMessage()));
                        // non critical exception
                    }

                    // Failures here and in the buffer flush below are only logged. The connection
                    // continues without them.
                    try {
                        sendCommandInternalSync("SET COM.DMCC-EVENT 255", null, 5000, false);
                    } catch (Exception e) {
                        log("Connect", String.format("Command failed: SET COM.DMCC-EVENT 255 (%s)", e.getMessage()));
                        // non-critical, ignore
                    }

                    if (mFlushBufferEnabled)
                    {
                        try {
                            sendCommandInternalSync("COM.BUFFER-START-SEND", null, 5000, false);
                        } catch (Exception e) {
                            log("Connect", String.format("Action failed: COM.BUFFER-START-SEND (%s)", e.getMessage()));
                            //ignore exception, non-critical
                        }
                    }

                    // disconnect() may have run during setup. It owns teardown and its events, so
                    // this returns without raising anything.
                    if(mConnectionState == ConnectionState.Disconnecting || mConnectionState == ConnectionState.Disconnected)
                    {
                        // this can happen when the disconnect command is sent in between connection start and before entering the executor service...
                        return;
                    }

                    // The phone battery is reported to the reader every 30 s, first after one
                    // interval, on the heartbeat executor. That executor is shut down in
                    // cleanupConnection.
                    if (mBatteryReporterEnabled)
                    {
                        mBatteryReporterFuture = mHeartbeatExecutor.scheduleAtFixedRate(new BatteryReporterTask(), BATTERY_REPORTER_INTERVAL, BATTERY_REPORTER_INTERVAL, TimeUnit.MILLISECONDS);
                    }

                } catch (Exception e) {
                    // A required setup command failed. The state passes through Disconnecting
                    // while the connector closes, then the executors are torn down and the error
                    // is reported instead of a connected event.
                    mConnectionState = ConnectionState.Disconnecting;
                    mConnector.disconnect();
                    mConnectionState = ConnectionState.Disconnected;
                    cleanupConnection();
                    mEventDispatcher.raiseConnectionErrorEvent(system, e);
                    return;
                }

                // The state must be Connected before the event and before
                // retrieveBatteryStateFromDms, which does nothing unless isConnected() is true.
                mConnectionState =  ConnectionState.Connected;
                mEventDispatcher.raiseConnectedEvent(system);
                if (mConnector instanceof MXConnectServiceConnector)
                {
                    retrieveBatteryStateFromDms();
                }
            }
        });
        // The thread ends once this connect has run.
        connectorService.shutdown();

        return true;
    }

    /**
     * Disconnects from the DataMan device.
     * Disconnection status is reported to a registered OnDisconnectedListener
     */
    public void disconnect()
    {
        log("disconnect", "Disconnect called state: " + mConnectionState);
        // Pending battery polls are removed even when disconnect returns early below.
        if (batteryUpdateHandler != null)
            batteryUpdateHandler.removeCallbacks(batteryStateUpdateRunnable);
        synchronized (mConnectionState) {
            // A second call while disconnecting or disconnected does nothing.
            if (mConnectionState == ConnectionState.Disconnected || mConnectionState == ConnectionState.Disconnecting) {
                return;// already running
            }

            mConnectionState = ConnectionState.Disconnecting;
        }
        log("disconnect", "Disconnecting...");
        if (mBatteryReporterEnabled && mBatteryReporterFuture != null)
        {
            mBatteryReporterFuture.cancel(false);
        }
        // Queued batch commands are discarded, so a later batch does not resume this one.
        batchDmccCommands.clear();
        // Most connectors close directly on a separate thread, once the reader is stopped so that
        // the closing stream starts no second disconnect. USB and USB accessory links with a
        // live reader first send SESSION.CLOSE, and the teardown waits for its reply in
        // processIncomingMessage.
        if ((!(mConnector instanceof UsbAccessoryConnector) && !(mConnector instanceof UsbConnector)) ||
            mReaderTask == null || !mReaderTask.running)
        {
            if (mReaderTask != null)
                mReaderTask.forceStop();
            (new DisconnectThread(this)).start();
        }
        else
        {
            // The close command goes straight to the writer executor. State is already
            // Disconnecting here, and sendCommandImpl would drop it. mDisconnectCommandId is set
            // before the write so the reader can recognise the reply.
            final int cmdid = getNextCommandId();
            CommandInfo commandInfo = new CommandInfo(this, cmdid, ACCESSORY_SESSION_CLOSE_COMMAND, null, mTimeout, false, null);
            log("disconnect", "Sending close command");
            mDisconnectCommandId = cmdid;
            mWriterExecutor.execute(new WriterTask(commandInfo));
        }
    }

    /**
     * @return Determines whether this <code>DataManSystem</code> is connected to a DataMan device.
     */
    public boolean isConnected()
    {
        return mConnectionState == ConnectionState.Connected;
    }

    /**
     * Retrieves the <code>DataManDeviceClass</code> of the current connector
     * associated with this <code>DataManSystem</code>.
     * @return The <code>DataManDeviceClass</code> or the current connector associated with this
     *          <code>DataManSystem</code>
     */
    public DataManDeviceClass getDeviceClass()
    {
        return mDeviceClass;
    }

    /**
     * Gets the current connection state of the underlying connector
     * @return The current connection state
     */
    public ConnectionState getConnectionState() {
        return mConnectionState;
    }

    /**
     * Sends a command to the DataMan device without expecting a response in return.
     * @param command The command to run on the DataMan device. Must not be null.
     */
    public void sendCommand(String command)
    {
        sendCommandImpl(command, null, mTimeout, false, null);
    }

    /**
     * Sends a command to the DataMan device and register a callback to fire when a response is received.
     * The callback is run on the mainthread on the Android app - by default on the device's main Looper - 
     * but may be specified with <code>createDataManSystemOver[method]</code>.
     * @param command The command to run on the DataMan. Must not be null.
     * @param listener The callback to fire when the response is received.
     */
    public void sendCommand(String command, OnResponseReceivedListener listener)
    {
        sendCommandImpl(command, null, mTimeout, false, listener);
    }

    /**
     * Sends a command to the DataMan device and register a callback to fire when a response is received.
     * The callback is run on the mainthread on the Android app - by default on the device's main Looper - 
     * but may be specified with <code>createDataManSystemOver[method]</code>.
     * @param command The command to run on the DataMan. Must not be null.
     * @param binaryData Optional binary data to include when running a command.
     * @param timeout The timeout for the <code>listener</code>.
     * @param expectBinaryResponse whether or not the response will be binary
     * @param listener The callback to fire when the response is received.
     */
    public void sendCommand(String command, byte[] binaryData, int timeout, boolean expectBinaryResponse, OnResponseReceivedListener listener)
    {
        sendCommandImpl(command, binaryData, timeout, expectBinaryResponse, listener);
    }

    /**
     * Sends a command to the DataMan device and blocks until a response is received.
     * @param command The command to run on the DataMan.
     * @return The response to the command.
     * @throws DataManException
     * @throws TimeoutException
     * @throws IOException
     * @throws InterruptedException
     */
    public DmccResponse sendCommandSync(String command, byte[] binaryData, int timeout, boolean expectBinaryResponse) throws InterruptedException, TimeoutException, DataManException, IOException
    {
        // The four declared exception types are rethrown unchanged. Any other exception results in
        // a null return.
        DmccResponse response = null;
        try
        {
            response = sendCommandInternalSync(command, binaryData, timeout, expectBinaryResponse);
        }
        catch (DataManException e)
        {
            throw e;
        }
        catch (InterruptedException e)
        {
            throw e;
        }
        catch (TimeoutException e)
        {
            throw e;
        }
        catch (IOException e)
        {
            throw e;
        }
        catch (Exception e)
        {
        }

        return response;
    }

    /**
     * Sends a batch of commands to the DataMan. The listener receives a callback when all of the commands have completed.
     * @param commands The DMCC commands to send to the DataMan
     * @param listener optional listener - to be notified when the commands have finished executing
     */
    @Deprecated
    public void sendBatchCommands(List<String> commands, final OnBatchCommandsCompletedListener listener)
    {
        batchDmccCommands.addAll(commands);
        sendBatchCommandInternal(listener);
    }

    /**
     * Enables live image
     * @param imageFormat The format in which teh image should be returned
     * @param imageSize The size that the image should be scaled to
     * @param imageQuality The quality of the returned image
     */
    public void enableLiveImage(final ImageFormat imageFormat, final ImageSize imageSize, final ImageQuality imageQuality, final OnLiveImageArrivedListener listener)
    {
        mLiveImageEnabled = true;
        sendCommand("SET LIVEIMG.MODE 2", new OnResponseReceivedListener()
        {
            @Override
            public void onResponseReceived(DataManSystem dms, DmccResponse response)
            {
                // If switching live-image mode fails, the listener is called once with null and no
                // frames are requested.
                if ((response.getStatus() == DmccResponseStatusCode.NO_ERROR))
                {
                    getLiveImage(imageFormat, imageSize, imageQuality, listener);
                }
                else
                {
                    if (listener != null)
                    {
                        listener.onLiveImageArrived(dms, null);
                    }
                }
            }
        });
    }

    /**
     * Disables live image reading capabilities
     */
    public void disableLiveImage()
    {
        mLiveImageEnabled = false;
        sendCommand("SET LIVEIMG.MODE 0");
    }

    /**
     * Enables the heartbeat capabilities of the DMSDK
     * @param interval the interval that a heartbeat should be issued in milliseconds
     */
    public void enableHeartbeat(int interval)
    {
        mHeartbeatEnabled = true;
        mHeartbeatInterval = interval;
        // While disconnected, only the settings are stored. ReaderTask starts the heartbeat when
        // the first data arrives.
        if(mConnectionState == ConnectionState.Connected)
        {
            cancelHeartbeat();
            startHeartbeat();
        }
    }

    /**
     * Disables the heartbeat capabilities of the DMSDK
     */
    public void disableHeartbeat()
    {
        mHeartbeatEnabled = false;
        cancelHeartbeat();
    }

    /**
     * Starts a heartbeat that is specified with {@link DataManSystem#enableHeartbeat(int)}
     */
    private void startHeartbeat()
    {
        // This is a one-shot schedule, not a repeating one. ReaderTask and HeartbeatTask re-arm
        // it.
        mHeartbeatFuture = mHeartbeatExecutor.schedule(new HeartbeatTask(), mHeartbeatInterval, TimeUnit.MILLISECONDS);
    }

    /**
     * Cancels the future associated with the heartbeat task.
     */
    private void cancelHeartbeat()
    {
        // A future whose delay is not positive is already due or running, and it is left alone.
        if(mHeartbeatFuture != null && mHeartbeatFuture.getDelay(TimeUnit.MILLISECONDS) > 0)
        {
            mHeartbeatFuture.cancel(false);
        }
    }

    private void sendCommandImpl(String command, byte[] binaryData, int timeout, boolean expectBinaryResponse, OnResponseReceivedListener listener)
    {
        // Outside the Connected state, the command is silently dropped and its listener never
        // fires.
        if(mConnectionState == ConnectionState.Connected)
        {
            CommandInfo commandInfo = new CommandInfo(this, getNextCommandId(), command, binaryData, timeout, expectBinaryResponse, listener);
            log("sendCommandImpl", String.format("Queuing command (%d) for execution (%s)", commandInfo.getId(), command));
            mWriterExecutor.execute(new WriterTask(commandInfo));
        }
    }

    /**
     * Used during connect setup and by sendCommandSync. This method blocks the caller until the
     * command completes or its timeout elapses. In any state other than Connecting or Connected it
     * sends nothing and returns null.
     */
    private DmccResponse sendCommandInternalSync(String command, byte[] binaryData, int timeout, boolean expectBinaryResponse) throws Exception
    {
        DmccResponse resp = null;
        if(mConnectionState == ConnectionState.Connecting || mConnectionState == ConnectionState.Connected)
        {
            CommandInfo commandInfo = new CommandInfo(this, getNextCommandId(), command, binaryData, timeout, expectBinaryResponse, null);
            mWriterExecutor.execute(new WriterTask(commandInfo));
            resp = commandInfo.get(timeout);
            // A reader error status arrives as an exception stored on the response, and it is
            // rethrown to the caller.
            if (resp.getError() != null)
            {
               throw resp.getError();
            }
        }
        return resp;
    }

    /**
     * Batch commands are sent one at a time, each after the previous response. If a command is
     * dropped because the system is not connected, the chain stops and the listener is never
     * called.
     */
    private void sendBatchCommandInternal(final OnBatchCommandsCompletedListener listener)
    {
        if(!batchDmccCommands.isEmpty())
        {
            final String command = batchDmccCommands.get(0);
            sendCommand(command, new OnResponseReceivedListener() {
                @Override
                public void onResponseReceived(DataManSystem dataManSystem, DmccResponse dmccResponse) {
                    log("sendBatchCommandInternal", "Batch command sent: " + command);
                    // remove(Object) drops the first equal string, which is the entry at index 0
                    // that was just sent, even when the batch holds duplicates.
                    batchDmccCommands.remove(command);
                    sendBatchCommandInternal(listener);
                }
            });
        }
        else
        {
            if (listener != null) listener.onBatchCommandsCompleted(this);
        }
    }

    /**
     * Only one live-image request is outstanding at a time. Each reply requests the next frame
     * while mLiveImageEnabled is set, so disableLiveImage stops the loop after the current frame.
     */
    private void getLiveImage(final ImageFormat imageFormat, final ImageSize imageSize, final ImageQuality imageQuality, final OnLiveImageArrivedListener listener)
    {
        String command = String.format("LIVEIMG.SEND %s %s %s", imageSize.getValue(), imageFormat.getValue(), imageQuality.getValue());
        sendCommand(command, null, mTimeout, true, new OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(DataManSystem dms, DmccResponse response) {
                Bitmap bitmap = null;
                // On an error status the listener receives a null bitmap, and polling continues.
                if (response.getStatus() == DmccResponseStatusCode.NO_ERROR) bitmap = getImageFromDmccResponse(response);
                if (listener != null)
                    listener.onLiveImageArrived(dms, bitmap);
                if (mLiveImageEnabled) getLiveImage(imageFormat, imageSize, imageQuality, listener);
            }
        });
    }

    private void setResultTypesInternal(EnumSet<ResultType> resultTypes) throws Exception
    {
        sendCommandInternalSync("SET DATA.RESULT-TYPE " + getResultTypesValue(resultTypes), null, 5000, false);
        mResultTypes = resultTypes;
    }

    /**
     * The selected values are summed into one integer. The sum equals a bitwise OR only while
     * every ResultType value is a distinct single bit. An empty set gives 0.
     */
    private int getResultTypesValue(EnumSet<ResultType> resultTypes)
    {
        int types = 0;
        for(ResultType type : resultTypes)
        {
            types += type.getValue();
        }
        return types;
    }

    /**
     * Ids run from 1 up to Integer.MAX_VALUE, and then the counter wraps back to 1. They never
     * return -1, which marks unsolicited responses, and never 0. The counter is static, so ids are
     * unique across every DataManSystem in the process.
     */
    private int getNextCommandId()
    {
        internalCommandId.compareAndSet(Integer.MAX_VALUE, 0);
        return internalCommandId.incrementAndGet();
    }

    private void retrieveBatteryStateFromDms()
    {
        // Reads the reader's battery charge and forwards it to MXConnect. Each reply, successful
        // or not, schedules the next poll 60 s later. The chain stops once the system is not
        // connected, or when disconnect() removes the pending runnable.
        if (isConnected())
        {
            sendCommand("GET BATTERY.CHARGE", new OnResponseReceivedListener() {
                @Override
                public void onResponseReceived(DataManSystem dataManSystem, DmccResponse dmccResponse)
                {
                    if (dmccResponse.getError() == null) {
                        String payload = dmccResponse.getPayLoad();
                        if (payload != null) {
                            try {
                                // A payload that is not an integer is ignored, but the next poll
                                // is still scheduled.
                                int percent = Integer.valueOf(payload);
                                if (mConnector instanceof MXConnectServiceConnector) {
                                    ((MXConnectServiceConnector) mConnector).sendBatteryStatusUpdateToMXConnect(percent);
                                }
                            } catch (Exception e) {
                                // ignore
                            }
                        }
                    }

                    batteryUpdateHandler.postDelayed(batteryStateUpdateRunnable, BATTERY_UPDATE_FREQUENCY_MILLIS);
                }
            });
        }
    }

    private class DisconnectThread extends Thread {

        private final DataManSystem mDataManSystem;
        public DisconnectThread(DataManSystem dms)
        {
            super("DMSDisconnectThread");
            mDataManSystem = dms;
        }

        @Override
        public void run()
        {
            // Cleanup and the disconnected event happen only if the connector reports a clean
            // close. Otherwise the state still ends as Disconnected, so connect() can be called
            // again.
            if (mConnector.disconnect())
            {
                cleanupConnection();
                mConnectionState = ConnectionState.Disconnected;
                mEventDispatcher.raiseDisconnectedEvent(mDataManSystem);
            }
            else
            {
                mConnectionState = ConnectionState.Disconnected;
            }
        }
    }

    private class HeartbeatTask implements Runnable
    {

        @Override
        public void run() {
            // The heartbeat probe uses the heartbeat interval as its own timeout. A successful
            // reply is not rescheduled here: its bytes pass through ReaderTask, which restarts the
            // heartbeat.
            sendCommand("GET DEVICE.TYPE", null, mHeartbeatInterval, false, new OnResponseReceivedListener() {
                @Override
                public void onResponseReceived(DataManSystem dms, DmccResponse resp)
                {
                    // Any status other than NO_ERROR counts as a missed beat. Another probe is
                    // scheduled only if the connector has also been idle longer than one interval.
                    if(resp.getStatus() != DmccResponseStatusCode.NO_ERROR)
                    {
                        mEventDispatcher.raiseHeartbeatResponseMissedEvent(dms);
                        if(mHeartbeatEnabled && (new Date().getTime() - mConnector.getLastOperationTime().getTime()) > mHeartbeatInterval)
                        {
                            startHeartbeat();
                        }
                    }
                }
            });
        }
    }

    private class WriterTask implements Runnable
    {

        private CommandInfo mCommandInfo;

        private WriterTask(CommandInfo commandInfo) {
            this.mCommandInfo = commandInfo;
        }

        @Override
        public void run() {
            // The command is pending before its bytes go out, so a reply that comes back at once
            // finds it. A command that failed to send is taken out again and completed with the
            // error directly.
            mPendingCommands.put(mCommandInfo.getId(), mCommandInfo);
            Exception e = writeCommand();
            if (e != null) {
                log("WriterTask.run", String.format("Command \"%s\" [#%d] could not be sent.", mCommandInfo.getCommand(), mCommandInfo.getId()));
                mPendingCommands.remove(mCommandInfo.getId());
                mCommandInfo.setError(e);
            } else {
                try
                {
                    // After cleanupConnection shuts this executor down, schedule() throws. The
                    // command stays in mPendingCommands, and the exception is only logged.
                    mTimeoutExecutor.schedule(mCommandInfo, mCommandInfo.getTimeout(), TimeUnit.MILLISECONDS);
                }
                catch (Exception ex)
                {
                    log("WriterTask.run", "DMS is currently cleaning up");
                }
            }
        }

        private Exception writeCommand()
        {
            try {
                // Wire format of a command. Example: id 7, no extra header, command GET
                // DEVICE.TYPE gives "||0:7;1>GET DEVICE.TYPE\r\n". With extra header data "X" it
                // gives "||0:7;1;X>GET DEVICE.TYPE\r\n". The id written here is the one the
                // reader's reply is matched on.
                String commandString = String.format(
                        "||0:%s;1%s>%s\r\n",
                        mCommandInfo.getId(),
                        (mExtraHeaderData != null && !mExtraHeaderData.isEmpty()) ? (";" + mExtraHeaderData) : "",
                        mCommandInfo.getCommand());
                log("WriterTask.writeCommand", String.format("Sending command [#%d] to wire: ", mCommandInfo.getId()) + commandString.replace("\r\n", ""));
                // The command text is encoded with mCharset. Characters that charset cannot
                // represent are replaced, not rejected.
                byte[] bytes = commandString.getBytes(mCharset);
                // If the header write fails, the binary data is not sent and the error is returned
                // to run().
                if (!mConnector.write(bytes, 0, bytes.length)) throw new IOException("Command write has failed");
                if (mCommandInfo.getBinaryData() != null)
                {
                    // Binary data is written in pieces of writeChunkSize bytes. Example: 10000
                    // bytes are written as 4096, 4096 and 1808. The camera factories set -1 so
                    // that the whole array goes in one write.
                    if (writeChunkSize != -1) {
                        byte[] tempbuf = new byte[writeChunkSize];
                        ByteArrayInputStream bais = new ByteArrayInputStream(mCommandInfo.getBinaryData());
                        int len;
                        while ((len = bais.read(tempbuf)) > 0) {
                            if (!mConnector.write(tempbuf, 0, len))
                                throw new IOException("Command binary data write has failed");
                        }
                        bais.close();
                    } else {
                        if (!mConnector.write(mCommandInfo.getBinaryData(), 0, mCommandInfo.getBinaryData().length))
                            throw new IOException("Command binary data write has failed");
                    }
                }
                return null;//no error
            } catch (Exception e) {
               return e;
            }
        }
    }

    private class ReaderTask implements Runnable
    {
        /**
         * Cleared by forceStop() or when the stream closes.
         */
        private volatile boolean running =  true;
        @Override
        public void run() {

            log("ReaderThread.run", "Starting main loop...");
            byte[] buffer = new byte[32767];
            // Runs on mReaderExecutor until forceStop() clears running or the stream fails.
            while (running) {
                int readBytes = mConnector.read(buffer, 0, buffer.length);
                // -1 from the connector means the stream has closed. The loop ends, and unless
                // disconnect() stopped this task first, a normal disconnect starts.
                if (readBytes == -1) {
                    log("ReaderThread.run", "Stream closed with an error.");
                    if (running) {
                        running = false;
                        disconnect();
                    }
                    break;
                } else if (readBytes == 0) {
                    // A zero-byte read is not treated as an error. The loop simply reads again.
                    log("ReaderThread.run", "0 bytes read");
                    continue;
                }

                // Any inbound data proves the link is alive, so the heartbeat timer restarts. A
                // heartbeat is therefore sent only after mHeartbeatInterval ms with no data at
                // all. The first received bytes also start the heartbeat when it was enabled
                // before connecting.
                cancelHeartbeat();
                if(mHeartbeatEnabled)
                {
                    startHeartbeat();
                }

                // The buffer is reused for every read, so only the bytes filled by this read are
                // copied out for parsing.
                byte[] data = Arrays.copyOf(buffer, readBytes);
                parseReadBuffer(data);
            }
            log("ReaderThread.run", "Finished.");
        }

        void forceStop()
        {
            running = false;
        }

    }
    /**
     * Method used to indicate that the system has connected to its reader.
     */
    public interface OnConnectedListener
    {
        public void onConnected(DataManSystem dms);
    }

    /**
     * Method used to indicate that the system has disconnected from its reader.
     */
    public interface OnDisconnectedListener
    {
        public void onDisconnected(DataManSystem dms);
    }

    /**
     * Method used to indicate that a connection attempt has failed.
     */
    public interface OnConnectionErrorListener
    {
        /**
         * @param dms The DataMan system that sent this indication.
         * @param e Why the connection failed, e.g. a LoginFailedException.
         */
        public void onConnectionError(DataManSystem dms, Exception e);
    }

    /** This interface is used to indicate that progress has been made in regards to transferring binary data.
     *
     */
    public interface OnBinaryDataTransferProgressListener {
        /** Callback used to indicate that progress has been made in regards to transferring binary data.
         *
         * @param dms
         * @param transferDirection
         * @param totalDataLength
         * @param dataTransferred
         */
        void onBinaryDataTransferProgress(DataManSystem dms, TransferDirection transferDirection, int totalDataLength, int dataTransferred);
    
    }

    /**
     * Method used to indicate that a byte with unexpected value has been received from DMS when receiving a DMCC message.
     */
    public interface OnOffProtocolByteReceivedListener
    {
        /**
         * Indicates that a byte with an unknown value has been received from DMS. Will be raised
         * only if {@link DmccParser.DmccParserState#ERROR} is assumed by the parser after processing
         * this byte.
         *
         * @param dms The DataMan system that sent this indication.
         * @param offProtocolByte The off-protocol byte value
         */
        public void onOffProtocolByteReceived(DataManSystem dms, byte offProtocolByte);
    }

    /**
     * Method used to indicate that a read string has been received from DMS.
     */
    public interface OnReadStringArrivedListener
    {
        /**
         * Indicates that a read string has been found.
         * 
         * @param dms The DataMan system that sent this indication.
         * @param responseId The response ID.
         * @param readString The read string.
         */
        public void onReadStringArrived(DataManSystem dms, int responseId, String readString);
    }

    /**
     * Method used to indicate that an XML result has been arrived.
     */
    public interface OnXmlResultArrivedListener
    {
        /**
         * Indicates that an XML result has been found.
         * 
         * @param dms The DataMan system that sent this indication.
         * @param responseId The response ID.
         * @param xmlResult The XML result.
         */
        public void onXmlResultArrived(DataManSystem dms, int responseId, String xmlResult);
    }

    /**
     * Method used to indicate that XML statistics has been found.
     */
    public interface OnXmlStatisticsArrivedListener
    {
        /**
         * Indicates that XML statistics have been found.
         * 
         * @param dms The DataMan system that sent this indication.
         * @param xmlStatistics The XML statistics.
         */
        public void onXmlStatisticsArrived(DataManSystem dms, String xmlStatistics);
    }

    /**
     * Method used to indicate that an image has been found.
     */
    public interface OnImageArrivedListener
    {
        /**
         * Indicates that an image has been found.
         * 
         * @param dms The DataMan system that sent this indication.
         * @param responseId The response ID.
         * @param image The image.
         */
        public void onImageArrived(DataManSystem dms, int responseId, Bitmap image);
    }

    /**
     * Method used to indicate that image graphics have been found.
     */
    public interface OnImageGraphicsArrivedListener
    {
        /**
         * Indicates that image graphics have been found.
         * 
         * @param dms The DataMan system that sent this indication.
         * @param responseId The response ID.
         * @param graphics The image graphics.
         */
        public void onImageGraphicsArrived(DataManSystem dms, int responseId, String graphics);
    }

    /**
     * Method used to indicate that a training result has been found.
     */
    public interface OnTrainingResultArrivedListener
    {
        /**
         * Indicates that a training result has been found.
         * 
         * @param dms The DataMan system that sent this indication.
         * @param trainingResult The training result.
         */
        public void onTrainingResultArrived(DataManSystem dms, String trainingResult);
    }

    /**
     * Method used to indicate that a code quality data has been found.
     */
    public interface OnCodeQualityDataArrivedListener
    {
        /**
         * Indicates that a code quality data has has been found.
         * 
         * @param dms The DataMan system that sent this indication.
         * @param qualityData The code quality data.
         */
        public void onCodeQualityDataArrived(DataManSystem dms, String qualityData);
    }

    /**
     * Method used to indicate that a status event has been found.
     */
    public interface OnStatusEventArrivedListener
    {
        /**
         * Indicates that a status event has been found.
         * 
         * @param dms The DataMan system that sent this indication.
         * @param event The status event.
         */
        public void onStatusEventArrived(DataManSystem dms, String event);
    }
        
    /**
     * Method used to indicate that the reader has went online.
     */
    public interface OnSystemWentOnlineListener
    {
        /**
         * Indicates that the reader done going online.
         * 
         * @param dms The DataMan system that sent this indication.
         */
        public void onSystemWentOnline(DataManSystem dms);
    }

    /**
     * Method used to indicate that the reader has went offline.
     */
    public interface OnSystemWentOfflineListener
    {
        /**
         * Indicates that the reader has went offline.
         * 
         * @param dms The DataMan system that sent this indication.
         */
        public void onSystemWentOffline(DataManSystem dms);
    }

    /**
     * Method used to indicate that a heartbeat response was not received.
     */
    public interface OnHeartbeatResponseMissedListener
    {
        /**
         * Indicates that a heartbeat response was not received.
         * 
         * @param dms The DataMan system that sent this indication.
         */
        public void onHeartbeatResponseMissed(DataManSystem dms);
    }

    /**
     * Method used to indicate that a DMCC response has been received to a command.
     */
    public interface OnResponseReceivedListener
    {
        /**
         * Indicates that a DMCC response has been received to a command.
         * 
         * @param dms The DataMan system that sent this indication.
         * @param response The DMCC response.
         */
        public void onResponseReceived(DataManSystem dms, DmccResponse response);
    }

    public interface OnLiveImageArrivedListener
    {
        public void onLiveImageArrived(DataManSystem dms, Bitmap image);
    }

    public interface OnBatchCommandsCompletedListener
    {
        public void onBatchCommandsCompleted(DataManSystem dms);
    }

    /**
     * Method used to indicate that the raw bytes of an image have arrived. Only the Xamarin peer
     * names it: this version of the SDK never raises it.
     */
    public interface OnImageDataArrivedListener
    {
        public void onImageDataArrived(DataManSystem dms, int responseId, byte[] data);
    }

    /**
     * Does nothing when no logger is set or logging is disabled.
     */
    private void log(String function, String message)
    {
        Logger l = null;
        if (mConnector != null) l = mConnector.getLogger();
        if (l != null && l.isEnabled()) l.log(function, message);
    }

    /**
     * Feeds one read chunk through the DMCC parser. Bytes arrive in arbitrary slices, so one call
     * may finish several messages, or only part of one. Parser state carries over between calls. A
     * binary body is consumed in bulk at the top of the loop, and everything else goes byte by
     * byte.
     */
    private void parseReadBuffer(byte[] buffer) {
        int bufferIdx = 0;
        while (true) {
            // A binary body is in progress. Take only as many bytes as it still needs, so that any
            // bytes after it are parsed as the next message.
            if (mParser.getState() == DmccParser.DmccParserState.BINARY_DATA) {
                int binaryDataBytesLeft = mParser.getTotalBinaryDataSize() - mParser.getLastDmccMessage().getBinaryData().size();
                int unprocessedByteCount = buffer.length - bufferIdx;
                log("ParserTask.run","Processing binary data chunk. Data left: " + binaryDataBytesLeft);
                // Example: the body is 10000 bytes, 6000 are stored, and 5000 unprocessed bytes
                // remain. 4000 are stored, the message is dispatched and the parser reset, and
                // parsing resumes at bufferIdx 4000 for the last 1000 bytes.
                if (unprocessedByteCount < binaryDataBytesLeft) {
                    // got some data - append to last message, will be needed in the next processing loop
                    log("ParserTask.run","We have less bytes than we need, storing " + unprocessedByteCount + " bytes.");
                    mParser.storeBinaryDataBytes(buffer, bufferIdx, unprocessedByteCount);
                    bufferIdx += unprocessedByteCount;
                } else {
                    log("ParserTask.run","We have more bytes than we need, storing " + binaryDataBytesLeft + " bytes.");
                    mParser.storeBinaryDataBytes(buffer, bufferIdx, binaryDataBytesLeft); 
                    bufferIdx += binaryDataBytesLeft;
                    mEventDispatcher.raiseBinaryDataTransferProgressEvent(this, TransferDirection.Incoming, mParser.getTotalBinaryDataSize(), mParser.getTotalBinaryDataSize());
                    // got all the data bytes - create response and notify listener
                    processIncomingMessage(mParser.getLastDmccMessage());
                    mParser.reset();
                }
            }
            // This check comes after the binary branch, because that branch may have consumed the
            // rest of the buffer. An empty buffer returns here without touching the parser.
            if (bufferIdx >= buffer.length) {
                return;
            }
            // in non-binary data part
            mParser.parseByte(buffer[bufferIdx]);
            // An ERROR state is reported per offending byte. How the parser recovers from it is
            // left to DmccParser.
            if(mParser.getState() == DmccParser.DmccParserState.ERROR){
                mEventDispatcher.raiseOffProtocolByteReceivedEvent(this, buffer[bufferIdx]);
            }
            // The header line is complete. Now decide whether the payload is the byte count of a
            // binary body that follows. The size is reset to 0 first, so a message without a body
            // never inherits the previous message's size.
            if (mParser.getState() == DmccParser.DmccParserState.FOOTER_LF) {
                mParser.setTotalBinaryDataSize(0);
                boolean expectBinaryDataSizeNumber = false;
                // Unsolicited result types always carry a binary body whose length is the payload.
                // READ_STRING carries one only when the reader was set to send read strings as
                // responses. processIncomingReadString must make the same choice.
                switch (mParser.getLastDmccMessage().getResponseStatusCode()) {
                case XML_RESULT:
                case XML_STATISTICS:
                case IMAGE:
                case IMAGE_GRAPHICS:
                case CODE_QUALITY_DATA:
                case STATUS_EVENT:
                    // make sure parser doesn't get upset when directly posting some binary data
                    expectBinaryDataSizeNumber = true;
                    break;
                case READ_STRING:
                    // make sure the parser is ready for multiple binary data responses for read strings.
                    if (mExpectReadStringAsResponse) expectBinaryDataSizeNumber = true;
                    break;
                default:
                    break;
                }
                if (expectBinaryDataSizeNumber) {
                    // make sure parser doesn't get upset when directly posting some binary data
                    try
                    {
                        // A payload that is not a number falls back to 0, which means no binary
                        // body.
                        mParser.setTotalBinaryDataSize(Integer.parseInt(mParser.getLastDmccMessage().getPayLoad())); 
                    }
                    catch(NumberFormatException ex)
                    {
                        mParser.setTotalBinaryDataSize(0);
                        log("ParserTask.run", "Response not being able to be parsed as a number");
                    }
                }
                else
                {
                    // For replies to our own commands, the payload is a byte count only when the
                    // pending command asked for a binary response. An id that is not pending gets
                    // no body.
                    if (mParser.getLastDmccMessage().getResponseStatusCode() == DmccResponseStatusCode.NO_ERROR)
                    {
                        CommandInfo ci = mPendingCommands.get(mParser.getLastDmccMessage().getCommandId());
                        if (ci != null)
                        {
                            if (ci.getExpectBinaryResponse())
                            {
                                try
                                {
                                    mParser.setTotalBinaryDataSize(Integer.parseInt(mParser.getLastDmccMessage().getPayLoad()));
                                }
                                catch(NumberFormatException ex)
                                {
                                    mParser.setTotalBinaryDataSize(0);
                                    log("ParserTask.run", "Response not being able to be parsed as a number");
                                }
                            }
                        }
                    }
                }
                // This call may move the parser into BINARY_DATA. The start-of-transfer progress
                // event, with 0 bytes transferred, fires only when it does.
                mParser.setExpectedBinaryDataSize(mParser.getTotalBinaryDataSize());
                if (mParser.getState() == DmccParser.DmccParserState.BINARY_DATA)
                    mEventDispatcher.raiseBinaryDataTransferProgressEvent(this, TransferDirection.Incoming, mParser.getTotalBinaryDataSize(), 0);
            }
            // A progress event is raised when the parser is in BINARY_DATA at an index of this
            // read that is a multiple of 4096, for example index 0 or 8192 of the current buffer.
            if (mParser.getState() == DmccParser.DmccParserState.BINARY_DATA && (bufferIdx % 4096) == 0) {
                mEventDispatcher.raiseBinaryDataTransferProgressEvent(this, TransferDirection.Incoming, mParser.getTotalBinaryDataSize(), mParser.getLastDmccMessage().getBinaryData().size());
            }
            // The message is complete in the byte path. It is dispatched here, and the parser is
            // reset for the next header.
            if (mParser.getState() == DmccParser.DmccParserState.AT_MESSAGE_END) {
                if (mParser.getTotalBinaryDataSize() > 0)
                    mEventDispatcher.raiseBinaryDataTransferProgressEvent(this, TransferDirection.Incoming, mParser.getTotalBinaryDataSize(), mParser.getTotalBinaryDataSize());
                processIncomingMessage(mParser.getLastDmccMessage());
                mParser.reset();
            }
            // Advance only after the byte has been parsed. The binary branch moves bufferIdx
            // itself, by the number of bytes it stored.
            ++bufferIdx;
        }
    }

    private void processIncomingMessage(DmccMessage message) {
        // we won't really need responses anywhere but here so let's just use
        // the one type
        DmccResponse response = new DmccResponse();
        response.setCommandId(message.getCommandId());
        response.setResponseId(message.getResponseId());
        response.setStatus(message.getResponseStatusCode());
        response.setPayLoad(message.getPayLoad());
        response.setBinaryData(message.getBinaryData().toByteArray());

        // Command id -1 marks an unsolicited response such as a read string, image or status
        // event. The -1 test must stay first: mDisconnectCommandId is also -1 when no close is
        // pending, and this order keeps the two from matching each other.
        if (response.getCommandId() == -1) {
            processAutoResponse(response);
        } else if (response.getCommandId() == mDisconnectCommandId) {// disconnect command sent
            // The reply to SESSION.CLOSE has arrived. Stop reading before tearing down, so that
            // the reader loop does not treat the closing stream as an error and call disconnect()
            // a second time.
            mReaderTask.forceStop();
            mDisconnectCommandId = -1;
            (new DisconnectThread(this)).start();
        } else {
            processCommandResponse(response);
        }
    }

    private void processAutoResponse(DmccResponse response) {
        log("processAutoResponse", String.format("Processing auto-response - CommandID = %d, Status = %d", response.getCommandId(), response.getStatus().getValue()));
        switch (response.getStatus()) {
            case XML_RESULT: {
                processIncomingXmlResult(response);
            }
            break;
            case XML_STATISTICS: {
                processIncomingXmlStatistics(response);
            }
            break;
            case IMAGE: {
                processIncomingImage(response);
            }
            break;
            case IMAGE_GRAPHICS: {
                processIncomingImageGraphics(response);
            }
            break;
            case CODE_QUALITY_DATA: {
                processIncomingCodeQualityData(response);
            }
            break;
            case STATUS_EVENT: {
                processIncomingStatusEvent(response);
            }
            break;
            case READ_STRING: {
                processIncomingReadString(response);
            }
            break;
            case TRAINIG_RESULT: {
                processIncomingTrainingResult(response);
            }
            break;
            default:
                break;
        }
    }

    private void processCommandResponse(DmccResponse response)
    {
        // remove() ensures that each command is completed at most once. A null result means the id
        // is no longer pending, for example after cleanupConnection cleared the map.
        CommandInfo commandInfo = mPendingCommands.remove(response.getCommandId());
        if (commandInfo != null) {
            // Every status other than NO_ERROR completes the command with an exception carrying
            // the raw status value. Statuses not listed map to UnknownErrorException.
            switch (response.getStatus()) {
                case NO_ERROR:
                    log("processCommandResponse", String.format("Completing command [#%d]", response.getCommandId()));
                    commandInfo.setComplete(response);
                    break;
                case INVALID_COMMAND:
                    log("processCommandResponse",  String.format("Completing command [#%d] with error, status=%d.", response.getCommandId(), response.getStatus().getValue()));
                    commandInfo.setError(new InvalidCommandException(commandInfo.getCommand(), response.getStatus().getValue()));
                    break;
                case INVALID_PARAM_OR_MISSING_FEATURE:
                    log("processCommandResponse",  String.format("Completing command [#%d] with error, status=%d.", response.getCommandId(), response.getStatus().getValue()));
                    commandInfo.setError(new InvalidParameterException(commandInfo.getCommand(), response.getStatus().getValue()));
                    break;
                case PARAMETER_REJECTED:
                    log("processCommandResponse",  String.format("Completing command [#%d] with error, status=%d.", response.getCommandId(), response.getStatus().getValue()));
                    commandInfo.setError(new ParameterRejectedException(commandInfo.getCommand(), response.getStatus().getValue()));
                    break;
                case READER_OFFLINE:
                    log("processCommandResponse",  String.format("Completing command [#%d] with error, status=%d.", response.getCommandId(), response.getStatus().getValue()));
                    commandInfo.setError(new SystemOfflineException(commandInfo.getCommand(), response.getStatus().getValue()));
                    break;
                case INCORRECT_CHECKSUM:
                    log("processCommandResponse",  String.format("Completing command [#%d] with error, status=%d.", response.getCommandId(), response.getStatus().getValue()));
                    commandInfo.setError(new IncorrectChecksumException(commandInfo.getCommand(), response.getStatus().getValue()));
                    break;
                default:
                    log("processCommandResponse", String.format("Completing command [#%d] with error, status=%d.", response.getCommandId(), response.getStatus().getValue()));
                    commandInfo.setError(new UnknownErrorException(commandInfo.getCommand(), response.getStatus().getValue()));
                    break;
            }
        } else {
            log("processCommandResponse", String.format("Response to command [#%d] arrived too late, ignoring response.", response.getCommandId()));
        }
    }

    private void processIncomingReadString(DmccResponse response)
    {
        if (mExpectReadStringAsResponse) {
            try {
                // When read strings come as responses, the text is the binary body, decoded with
                // mCharset. Otherwise it is the payload. This must match the READ_STRING branch in
                // parseReadBuffer.
                String readString = new String(response.getBinaryData(), mCharset.name());
                mEventDispatcher.raiseReadStringArrivedEvent(this, response.getResponseId(), readString);
            }
            catch (Exception ex) { }
        }
        else
        {
            mEventDispatcher.raiseReadStringArrivedEvent(this, response.getResponseId(), response.getPayLoad());
        }
    }

    private void processIncomingXmlResult(DmccResponse response)
    {
        try {
            String xmlResult = new String(response.getBinaryData(), mCharset.name());
            mEventDispatcher.raiseXmlResultArrivedEvent(this, response.getResponseId(), xmlResult);
        }
        catch (Exception ex) { }
    }

    private void processIncomingXmlStatistics(DmccResponse response)
    {
        try {
            String xmlStatistics = new String(response.getBinaryData(), mCharset.name());
            mEventDispatcher.raiseXmlStatisticsArrivedEvent(this, xmlStatistics);
        }
        catch (Exception ex) { }
    }

    private void processIncomingImage(DmccResponse response)
    {
        mEventDispatcher.raiseImageArrivedEvent(this, response.getResponseId(), getImageFromDmccResponse(response));
    }

    private void processIncomingImageGraphics(DmccResponse response)
    {
        try {
            String imageGraphics = new String(response.getBinaryData(), mCharset.name());
            mEventDispatcher.raiseImageGraphicsArrivedEvent(this, response.getResponseId(), imageGraphics);
        }
        catch (Exception ex) { }
    }

    private void processIncomingTrainingResult(DmccResponse response)
    {
        mEventDispatcher.raiseTrainingResultArrivedEvent(this, response.getPayLoad());
    }

    private void processIncomingCodeQualityData(DmccResponse response)
    {
        // The payload is only the size of the body, which holds the data.
        mEventDispatcher.raiseCodeQualityDataArrivedEvent(this, new String(response.getBinaryData(), mCharset));
    }

    private void processIncomingStatusEvent(DmccResponse response)
    {
        try {
            String event = new String(response.getBinaryData(), mCharset.name());
            // The status event body is XML that is parsed here. Any parse or XPath failure is
            // swallowed, and no event is raised.
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // refuse DOCTYPE declarations where the parser supports this feature
            try {
                // Parsers that do not support this feature throw ParserConfigurationException.
                // That is ignored, and parsing continues without the restriction.
                dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            }
            catch (ParserConfigurationException ex) { }
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(new InputSource(new StringReader(event)));

            XPathFactory xpathFactory = XPathFactory.newInstance();
            XPath xpath = xpathFactory.newXPath();

            // The path is relative to the document, so it matches only when the root element is
            // "event".
            Node nConnStatus = (Node)xpath.evaluate("event/connection/status", doc, XPathConstants.NODE);
            if (nConnStatus != null)
            {
                // The comparison ignores case. Locale.US keeps lower-casing independent of the
                // device locale. Any other status text is passed on as a plain status event.
                if ("online".equals(nConnStatus.getTextContent().toLowerCase(Locale.US)))
                    mEventDispatcher.raiseSystemWentOnlineEvent(this);
                else if ("offline".equals(nConnStatus.getTextContent().toLowerCase(Locale.US)))
                    mEventDispatcher.raiseSystemWentOfflineEvent(this);
                else
                    mEventDispatcher.raiseStatusEventArrivedEvent(this, event);
            }
            else
                mEventDispatcher.raiseStatusEventArrivedEvent(this, event);
        }
        catch (Exception ex) { }
    }

    private Bitmap getImageFromDmccResponse(DmccResponse response)
    {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha. decodeByteArray returns
        // null for data it cannot decode.
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeByteArray(response.getBinaryData(), 0, response.getBinaryData().length, opts);
    }

    /**
     * Shutting down the writer first stops new commands from being sent. Every pending command
     * then fails with OperationCanceledException, so synchronous waiters and listeners are
     * released.
     */
    private void cleanupConnection()
    {
        log("cleanupConnection", "cleanup started");
        mWriterExecutor.shutdownNow();
        // Iterating a synchronizedMap view requires holding the map's own lock.
        synchronized (mPendingCommands) {
            for (CommandInfo command : mPendingCommands.values()) {
                command.setError(new OperationCanceledException(command.getCommand(), 0));
            }
            mPendingCommands.clear();
        }

        mReaderExecutor.shutdownNow();
        mHeartbeatExecutor.shutdown();
        mTimeoutExecutor.shutdown();
    }

    private class BatteryReporterTask implements Runnable
    {
        @Override
        public void run()
        {
            // Registering a null receiver returns the sticky ACTION_BATTERY_CHANGED intent without
            // registering anything.
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = context.registerReceiver(null, intentFilter);
            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Float division keeps the fraction. Example: level 45 and scale 50 give 90. Integer
            // division would give 0 for any level below scale.
            int batteryPct = (int)(((float)level / (float)scale) * 100.0f);
            sendCommand("SET MOBILE-DEVICE.BATTERY-STATE " + batteryPct);

            log(getClass().getSimpleName(), "Reporting Battery Percent: " + batteryPct);

        }
    }
}
