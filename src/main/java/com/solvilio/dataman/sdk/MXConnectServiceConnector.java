/*
 * Talks to a separate Android service by starting and binding it, then exchanges raw bytes with it
 * as Messenger messages, acting as the transport below SystemConnectorBase. connectImpl starts and
 * binds the service and then waits on connectLock. Once bound, the ServiceConnection creates the
 * client Messenger and registers it, and MessageHandler later sets connected and wakes the wait.
 * Incoming data messages are appended to readBuffer, which readImpl drains under readLock.
 * writeImpl sends each chunk as one data message. terminate sets readBufferPos to -1 and wakes
 * both waits, so a pending connect fails and pending reads return -1 until the next connectImpl
 * resets the buffer.
 */
package com.solvilio.dataman.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.solvilio.dataman.sdk.exceptions.MXConnectException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;

class MXConnectServiceConnector extends SystemConnectorBase {
    /**
     * This is only the starting capacity; ByteArrayOutputStream grows past it as data messages
     * arrive faster than reads drain them.
     */
    private static final int INITIAL_BUF_SIZE = 65536;
    /**
     * Milliseconds, used when connectImpl is called with a timeout of 0.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 5000;

    private Context context;
    /**
     * connectImpl waits on this lock. MessageHandler (connected or failed) and terminate notify
     * it.
     */
    private final Object connectLock = new Object();
    private final Object readLock = new Object();
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. Every send to the service
     * goes through it.
     */
    private Messenger mServiceMessenger;
    /**
     * Wraps MessageHandler and is sent as replyTo, so the service's replies arrive in
     * handleMessage.
     */
    private Messenger mClientMessenger;

    private boolean isBound = false;
    /**
     * Volatile because MessageHandler and terminate write it on other threads while connectImpl
     * reads it after waking.
     */
    private volatile boolean connected = false;
    private ByteArrayOutputStream readBuffer = new ByteArrayOutputStream(INITIAL_BUF_SIZE);
    /**
     * Index of the first unread byte in readBuffer, or -1 after terminate until the next
     * connectImpl sets it back to 0.
     */
    private int readBufferPos = 0;
    /**
     * Sent to the service with the disconnect request; its meaning there is up to the service.
     */
    private boolean fullDisconnect = false;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // registerEventReceiver uses both messengers, so it must run after both are assigned.
            isBound = true;
            mServiceMessenger = new Messenger(service);
            mClientMessenger = new Messenger(new MessageHandler(MXConnectServiceConnector.this));
            registerEventReceiver();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mServiceMessenger = null;
            isBound = false;
            // Losing the service wakes any waiting connect or read so they do not wait for a reply
            // that cannot come.
            terminate();
        }
    };

    MXConnectServiceConnector(Context context, boolean fullDisconnect) {
        this.context = context;
        this.fullDisconnect = fullDisconnect;
    }

    @Override
    protected int connectImpl(int timeout) throws Exception {
        long startTime = System.currentTimeMillis();
        log("MXConnectServiceConnector.connectImpl", "timeout=" + timeout);
        if (timeout == 0) {
            timeout = DEFAULT_CONNECT_TIMEOUT;
        }
        // Clears bytes and the -1 marker left by an earlier connection; without this, a
        // reconnected readImpl would stop at once.
        synchronized (readBuffer) {
            readBufferPos = 0;
            readBuffer.reset();
        }

        ComponentName componentName = new ComponentName("com.solvilio.mxconnect", "com.solvilio.mxconnect.service.MXConnectService");
        Intent intent = new Intent();
        intent.setComponent(componentName);
        try {
            ComponentName name;
            // From Android O on, a background start has to use startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                name = context.startForegroundService(intent);
            } else {
                name = context.startService(intent);
            }

            // A null component name means the service could not be found or started.
            if (name == null) {
                throw new MXConnectException("Unable to start service, please check, whether MXConnect app is installed on your device.");
            }
            // Binding returns at once; onServiceConnected follows later, and the CONNECTED reply
            // after that.
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            log("MXConnectServiceConnector.connectImpl", "Service bound");
            synchronized (connectLock) {
                // connected is checked under the same lock the handler sets it under, so a reply
                // that arrived before this point is not missed by waiting.
                if (!connected) {
                    connectLock.wait(timeout);
                }
            }

            // The wait also ends early on a failure reply or terminate, which leaves connected
            // false and leads here.
            if (!connected) {
                log("MXConnectServiceConnector.connectImpl", "Connection has failed: The device might be busy or offline.");
                throw new MXConnectException("The device might be busy or offline.");
            }
        } catch (InterruptedException e) {
            log("connectImpl", "Interrupted: " + e.getMessage());
            throw e;
        } catch (MXConnectException e) {
            throw e;
        } catch (Exception e) {
            // Any other exception becomes this generic MXConnectException without the original
            // message.
            throw new MXConnectException("An unknown error is occurred while connecting via MX Connect. Please make sure that you have the latest version of MX Connect installed.");
        } finally {
            // Every failed path, including interrupts and timeouts, undoes the binding; a
            // successful connect keeps it.
            if (!connected) {
                unbindService();
            }
        }

        // Elapsed milliseconds, e.g. a start at 1000 and an end at 1350 give 350.
        return (int) (System.currentTimeMillis() - startTime);
    }

    @Override
    protected void disconnectImpl() throws Exception {
        // Does nothing unless a service binding exists.
        if (isBound) {
            log("MXConnectServiceConnector.disconnectImpl", "");
            Message msg = Message.obtain(null, ServiceConstants.MESSAGE_ID_DISCONNECT, 0, 0);
            msg.replyTo = mClientMessenger;

            Bundle data = new Bundle();
            data.putString(ServiceConstants.EXTRA_CLIENT_PACKAGE_NAME, context.getApplicationContext().getPackageName());
            data.putBoolean(ServiceConstants.EXTRA_FULL_DISCONNECT, fullDisconnect);
            msg.setData(data);

            try {
                mServiceMessenger.send(msg);
            } catch (Exception e) {
                throw new MXConnectException(e.getMessage());
            } finally {
                // terminate runs even when the send fails, so pending reads end with -1.
                if (connected) {
                    unbindService();
                }
                terminate();
            }
        }
    }

    @Override
    protected void writeImpl(byte[] buffer, int offset, int count) throws Exception {
        Bundle dataBundle = new Bundle();
        byte[] wrData = buffer;
        // only the requested range is sent
        if (offset != 0 || count != buffer.length) {
            // For example, offset 4 with count 10 sends a new 10-byte array holding bytes 4 to 13.
            wrData = Arrays.copyOfRange(buffer, offset, offset + count);
        }
        dataBundle.putByteArray(ServiceConstants.EXTRA_DATA, wrData);

        try {
            sendMessageToServer(ServiceConstants.MESSAGE_ID_DATA, dataBundle);
        } catch (Exception e) {
            // The original exception is replaced by this IOException.
            throw new IOException("Failed to send IPC message");
        }

        // Each write waits at least 1 ms before returning and can throw InterruptedException.
        Thread.sleep(1);
    }

    @Override
    protected int readImpl(byte[] buffer, int offset, int count) {
        // A timeout of 0 here means wait until data arrives or the connection ends.
        return readImpl(buffer, offset, count, 0);
    }

    @Override
    protected int readImpl(byte[] buffer, int offset, int count, int timeout) {
        // Returns before checking the -1 marker, so a zero-length read on a terminated connection
        // still gives 0.
        if (count == 0) {
            return 0;
        }

        log("MXConnectServiceConnector.readImpl", "timeout=" + timeout);
        long end = System.currentTimeMillis() + timeout;
        try {
            // Returns whatever is buffered, up to count bytes, or otherwise waits for a data,
            // disconnect or terminate notify. A timeout of 0 waits without limit; a timed read
            // that finds nothing in its time gives 0.
            while (true) {
                // readLock is held from the check to the wait, so a notify from the handler
                // thread, which appends data before it takes readLock, cannot come in between.
                synchronized (readLock) {
                    synchronized (readBuffer) {
                        // -1 marks a terminated connection
                        if (readBufferPos == -1) {
                            break;
                        }
                        int readLen = feedBuffer(buffer, offset, count);
                        if (readLen > 0) {
                            log("MXConnectServiceConnector.readImpl", "ReadLen " + readLen);
                            return readLen;
                        }
                    }

                    long left = end - System.currentTimeMillis();
                    // With timeout 500, a check at 520 ms gives left = -20 and returns 0.
                    if (timeout > 0 && left <= 0) {
                        return 0;
                    }
                    readLock.wait(timeout > 0 ? left : 0);
                }
            }
        } catch (InterruptedException e) {
        }

        // Reached after terminate or when the wait is interrupted.
        return -1;
    }

    /**
     * Send failures are ignored, so a battery update never reaches the caller as an error.
     */
    protected void sendBatteryStatusUpdateToMXConnect(int percentage) {
        Bundle extras = new Bundle();
        extras.putInt(ServiceConstants.EXTRA_BATTERY_PERCENTAGE, percentage);

        try {
            sendMessageToServer(ServiceConstants.MESSAGE_ID_BATTERY_UPDATE, extras);
        } catch (Exception e) {
        }
    }

    /**
     * The caller holds the readBuffer lock. toByteArray copies the whole buffer on each call. With
     * 10 bytes buffered, pos 6 and count 8, copyCount becomes 4, pos reaches 10 and the buffer is
     * reset. An empty buffer gives 0.
     */
    private int feedBuffer(byte[] buffer, int offset, int count) {
        byte[] readbuf = readBuffer.toByteArray();

        int copyCount = count;
        if (readBufferPos + copyCount > readbuf.length) {
            copyCount = readbuf.length - readBufferPos;
        }
        System.arraycopy(readbuf, readBufferPos, buffer, offset, copyCount);
        readBufferPos += copyCount;

        // Resetting once everything is consumed keeps readBuffer from growing across reads.
        if (readBufferPos >= readbuf.length) {
            readBuffer.reset();
            readBufferPos = 0;
        }

        return copyCount;
    }

    /**
     * If the send fails it is only logged, so connectImpl keeps waiting until its timeout or
     * another notify.
     */
    private void registerEventReceiver() {
        Message msg = Message.obtain(null, ServiceConstants.MESSAGE_ID_REGISTER_EVENT_RECEIVER, 0, 0);
        msg.replyTo = mClientMessenger;
        Bundle extras = new Bundle();
        extras.putString(ServiceConstants.EXTRA_CLIENT_PACKAGE_NAME, context.getApplicationContext().getPackageName());
        msg.setData(extras);

        try {
            mServiceMessenger.send(msg);
        } catch (Exception e) {
            log("registerEventReceiver", "Failed to send message " + e.getMessage());
        }
    }

    private void terminate() {
        log("MXConnectServiceConnector.terminate", "");
        connected = false;
        synchronized (readBuffer) {
            readBufferPos = -1;
        }

        synchronized (readLock) {
            // notify wakes a single waiting reader, not every reader.
            readLock.notify();
        }
        synchronized (connectLock) {
            connectLock.notify();
        }
    }

    /**
     * Exceptions from unbinding are ignored, and isBound is cleared either way.
     */
    private void unbindService() {
        if (serviceConnection != null) {
            try {
                context.unbindService(serviceConnection);
            } catch (Exception e) {
            }
            log("unbindService", "Service unbound");
        }

        isBound = false;
    }

    /**
     * No replyTo is set here, so replies to these messages come only through the Messenger
     * registered earlier.
     */
    private void sendMessageToServer(int what, Bundle extras) throws RemoteException {
        Message msg = Message.obtain(null, what);
        if (extras != null) {
            msg.setData(extras);
        }

        try {
            mServiceMessenger.send(msg);
        } catch (RemoteException e) {
            log("sendMessageToServer", "Failed to send message to remote " + e.getMessage());
            throw e;
        }
    }

    private static class MessageHandler extends Handler {
        /**
         * A weak reference so the handler does not keep the connector alive; messages arriving
         * after it is collected are dropped.
         */
        private WeakReference<MXConnectServiceConnector> weakConnector;

        public MessageHandler(MXConnectServiceConnector connector) {
            weakConnector = new WeakReference<>(connector);
        }

        @Override
        public void handleMessage(Message msg) {
            MXConnectServiceConnector connector = weakConnector.get();
            if (connector == null) {
                return;
            }

            switch (msg.what) {
                case ServiceConstants.MESSAGE_ID_CONNECTED:
                    // Set under connectLock so the waiting connectImpl sees it as soon as it
                    // wakes.
                    synchronized (connector.connectLock) {
                        connector.connected = true;
                        connector.connectLock.notify();
                    }
                    break;
                case ServiceConstants.MESSAGE_ID_DISCONNECTED:
                    connector.log("MXConnectServiceConnector.handleMessage", "disconnected");
                    // The service ended the link: binding and read state are both torn down.
                    connector.unbindService();
                    connector.terminate();
                    break;
                case ServiceConstants.MESSAGE_ID_CONNECTION_FAILED:
                    connector.log("MXConnectServiceConnector.handleMessage", "Connection failed");
                    // Wakes connectImpl with connected false, which then throws.
                    synchronized (connector.connectLock) {
                        connector.connected = false;
                        connector.connectLock.notify();
                    }
                    break;
                case ServiceConstants.MESSAGE_ID_DATA:
                    byte[] wrdata = msg.getData().getByteArray(ServiceConstants.EXTRA_DATA);
                    // Bytes are appended before readLock is notified, matching the order readImpl
                    // checks in. A message without data makes write throw, and that is caught and
                    // logged.
                    synchronized (connector.readBuffer) {
                        try {
                            connector.readBuffer.write(wrdata);
                        } catch (Exception e) {
                            connector.log("MXConnectServiceConnector.handleMessage MESSAGE_ID_DATA", "Error " + e.getMessage());
                        }
                    }
                    if (wrdata != null) {
                        connector.log("MXConnectServiceConnector.handleMessage", "Read data len: " + wrdata.length);
                    }
                    synchronized (connector.readLock) {
                        connector.readLock.notify();
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Data messages use 102 in both directions. The other values from 100 go out to the service,
     * and values from 1001 are matched in MessageHandler.
     */
    interface ServiceConstants {
        int MESSAGE_ID_REGISTER_EVENT_RECEIVER = 100;
        int MESSAGE_ID_DISCONNECT = 101;
        int MESSAGE_ID_DATA = 102;
        int MESSAGE_ID_BATTERY_UPDATE = 103;

        int MESSAGE_ID_CONNECTED = 1001;
        int MESSAGE_ID_DISCONNECTED = 1002;
        int MESSAGE_ID_ISCONNECTED = 1004;
        int MESSAGE_ID_CONNECTION_FAILED = 1005;

        /**
         * Bundle keys, which must match the keys the service reads and writes.
         */
        String EXTRA_CLIENT_PACKAGE_NAME = "package_name";
        String EXTRA_DATA = "data";
        String EXTRA_ERROR_MESSAGE = "errorMessage";
        String EXTRA_BATTERY_PERCENTAGE = "battery_percentage";
        String EXTRA_FULL_DISCONNECT = "full_disconnect";
    }
}
