// Stand-in for a DMCC barcode reader device on the network, used by the tests and the README
// example: it serves a StandInReader over TCP on the loopback address.
package com.solvilio.standin;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Listens on the loopback address and gives each accepted connection its own thread and its own
 * {@link StandInReader.Link}. The port is the system property {@code standin.reader.port}; the
 * default 0 takes any free port, which {@link #getPort()} tells.
 */
public class StandInReaderServer implements Closeable
{
	private final StandInReader mReader;
	private final ServerSocket mServerSocket;
	private final List<Socket> mSockets = new ArrayList<Socket>();

	/**
	 * Binds and starts accepting connections.
	 * @throws IOException if the port cannot be bound
	 */
	public StandInReaderServer(StandInReader reader) throws IOException
	{
		mReader = reader;
		mServerSocket = new ServerSocket(Integer.getInteger("standin.reader.port", 0), 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				accept();
			}
		}, "StandInReaderServer-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort()
	{
		return mServerSocket.getLocalPort();
	}

	/** Stops listening and closes every open connection. */
	@Override
	public void close() throws IOException
	{
		mServerSocket.close();
		synchronized (mSockets)
		{
			for (Socket socket : mSockets)
				closeQuietly(socket);
			mSockets.clear();
		}
	}

	private void accept()
	{
		while (!mServerSocket.isClosed())
		{
			final Socket socket;
			try
			{
				socket = mServerSocket.accept();
			}
			catch (IOException e)
			{
				return;
			}
			synchronized (mSockets)
			{
				if (mServerSocket.isClosed())
				{
					closeQuietly(socket);
					return;
				}
				mSockets.add(socket);
			}
			Thread thread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					serve(socket);
				}
			}, "StandInReaderServer-link");
			thread.setDaemon(true);
			thread.start();
		}
	}

	/** Bridges the socket's bytes to a link until either side closes. */
	private void serve(Socket socket)
	{
		StandInReader.Link link = null;
		try
		{
			link = mReader.open(socket.getOutputStream());
			InputStream in = socket.getInputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1)
				link.receive(buffer, 0, count);
		}
		catch (IOException e)
		{
			// the connection is gone
		}
		finally
		{
			if (link != null)
				link.close();
			closeQuietly(socket);
			synchronized (mSockets)
			{
				mSockets.remove(socket);
			}
		}
	}

	private static void closeQuietly(Socket socket)
	{
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
			// already closed
		}
	}
}
