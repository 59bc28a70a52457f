// Stand-in for the service of the MXConnect app (com.solvilio.mxconnect/.service.MXConnectService),
// a host program that this project cannot include. It speaks the Messenger protocol that the SDK's
// MXConnectServiceConnector speaks and carries the DMCC bytes both ways between the app and the
// reader it has attached, a StandInReader. Under Robolectric the test, as the host, hands this
// service's binder to bindService.
package com.solvilio.mxconnect.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.solvilio.standin.StandInReader;

import java.io.OutputStream;
import java.util.Arrays;

/**
 * Messages from the app: 100 registers its Messenger (replyTo), 102 carries data, 103 the phone
 * app's battery percentage for the reader, 101 disconnects. Messages to the app: 1001 connected,
 * 1005 connection failed (no reader attached), 102 data, 1002 disconnected (the reader closed the
 * link).
 */
public class MXConnectService extends Service
{
	private static volatile StandInReader sReader;
	private static volatile int sBatteryPercentage = -1;

	private HandlerThread mThread;
	private Handler mHandler;
	private Messenger mMessenger;
	private Messenger mClient;
	private StandInReader.Link mLink;

	/**
	 * Attaches a reader to the phone; null detaches it.
	 */
	public static void setReader(StandInReader reader)
	{
		sReader = reader;
	}

	/**
	 * @return The last battery percentage the app sent (message 103), -1 if none.
	 */
	public static int getBatteryPercentage()
	{
		return sBatteryPercentage;
	}

	@Override
	public void onCreate()
	{
		mThread = new HandlerThread("MXConnectService");
		mThread.start();
		mHandler = new Handler(mThread.getLooper(), this::handleMessage);
		mMessenger = new Messenger(mHandler);
		sBatteryPercentage = -1;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return mMessenger.getBinder();
	}

	@Override
	public void onDestroy()
	{
		// On the service's thread, after the messages it is still handling.
		mHandler.post(this::closeLink);
		mThread.quitSafely();
	}

	private boolean handleMessage(Message msg)
	{
		switch (msg.what)
		{
			case 100:
				mClient = msg.replyTo;
				closeLink();
				if (sReader == null)
				{
					send(1005, null);
				}
				else
				{
					mLink = sReader.open(new ClientStream());
					send(1001, null);
				}
				break;
			case 102:
				byte[] data = msg.getData().getByteArray("data");
				if (mLink != null && data != null)
					mLink.receive(data, 0, data.length);
				break;
			case 103:
				sBatteryPercentage = msg.getData().getInt("battery_percentage");
				break;
			case 101:
				closeLink();
				break;
			default:
				return false;
		}
		return true;
	}

	/**
	 * Closes the link from the service's side, so the app is not told.
	 */
	private void closeLink()
	{
		StandInReader.Link link = mLink;
		mLink = null;
		if (link != null)
			link.close();
	}

	private void send(int what, byte[] data)
	{
		Message msg = Message.obtain(null, what);
		if (data != null)
		{
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			msg.setData(bundle);
		}
		try
		{
			mClient.send(msg);
		}
		catch (RemoteException e)
		{
			// the app is gone
		}
	}

	/**
	 * What the reader sends, passed on to the app as data messages.
	 */
	private class ClientStream extends OutputStream
	{
		@Override
		public void write(int b)
		{
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len)
		{
			send(102, Arrays.copyOfRange(b, off, off + len));
		}

		/** Called when the reader closes the link; a link closed by the app is no longer mLink. */
		@Override
		public void close()
		{
			if (mLink != null)
			{
				mLink = null;
				send(1002, null);
			}
		}
	}
}
