package com.solvilio.dataman.sdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * What the SDK's listeners were called with, in the order the calls came: each entry is the
 * listener's name followed by its arguments. Waiting on the main thread runs the main looper.
 */
public class Events
{
	private final LinkedBlockingQueue<Object[]> mQueue = new LinkedBlockingQueue<Object[]>();

	public void add(String name, Object... args)
	{
		Object[] event = new Object[args.length + 1];
		event[0] = name;
		System.arraycopy(args, 0, event, 1, args.length);
		mQueue.add(event);
	}

	/**
	 * Waits up to 10 s for the next event of that name and takes it, leaving other events queued.
	 */
	public Object[] await(String name) throws InterruptedException
	{
		Object[] event = poll(name, 10000);
		assertNotNull("no " + name, event);
		return event;
	}

	/**
	 * Checks that no event of that name comes within the time given.
	 */
	public void assertNone(String name, long millis) throws InterruptedException
	{
		assertNull("unexpected " + name, poll(name, millis));
	}

	public void clear()
	{
		mQueue.clear();
	}

	public Object[] poll(String name, long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		while (true)
		{
			for (Iterator<Object[]> it = mQueue.iterator(); it.hasNext(); )
			{
				Object[] event = it.next();
				if (name.equals(event[0]))
				{
					it.remove();
					return event;
				}
			}
			// Callbacks posted to the main looper run only while its thread lets them.
			if (Looper.getMainLooper().isCurrentThread())
				shadowOf(Looper.getMainLooper()).idle();
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				return null;
			Thread.sleep(Math.min(left, 20));
		}
	}
}
