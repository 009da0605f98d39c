/*
 * Lets threads block on this object, optionally with a timeout, until another thread calls wakeup,
 * which releases every sleeper at once.
 */
package com.pelvonia.asteria.monitor.util;

public class NotifySleep
{
	public synchronized void sleep() throws InterruptedException
	{
		wait();
	}

	public synchronized void sleep(long millis) throws InterruptedException
	{
		wait(millis);
	}

	public synchronized void sleep(long millis, int nanos) throws InterruptedException
	{
		wait(millis, nanos);
	}

	public synchronized void wakeup()
	{
		notifyAll();
	}
}
