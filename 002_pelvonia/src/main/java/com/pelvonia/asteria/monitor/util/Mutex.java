/*
 * Reentrant lock built on the object's monitor: a counter tracks how many times the owning thread
 * has locked, other threads wait until it drops to zero, and unlock wakes them.
 */
package com.pelvonia.asteria.monitor.util;

public class Mutex
{
	private int _lockcount = 0;
	private Thread _holder = null;

	public Mutex()
	{
	}

	public synchronized boolean lock()
	{
		if (_lockcount != 0 && Thread.currentThread() == _holder)
		{
			_lockcount++;
		}
		else
		{
			while (_lockcount != 0)
			{
				try
				{
					wait();
				}
				catch (InterruptedException e)
				{
				}
			}
			_lockcount = 1;
			_holder = Thread.currentThread();
		}
		return _lockcount != 0 ? true : false;
	}

	public synchronized void unlock()
	{
		if (_lockcount != 0 && Thread.currentThread() == _holder)
		{
			_lockcount--;
		}
		if (_lockcount == 0)
		{
			_holder = null;
			notifyAll();
		}
	}

	public synchronized boolean trylock()
	{
		// Returns false whenever the lock is held, even by the caller itself, so trylock never
		// re-enters.
		return (islocked() ? false : lock());
	}

	public synchronized boolean islocked()
	{
		return _lockcount != 0;
	}
}
