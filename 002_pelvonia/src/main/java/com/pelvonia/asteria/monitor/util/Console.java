/*
 * Gives process-wide out and err streams whose writes share one reentrant lock, so a caller
 * holding lock() can emit several lines without interleaving.
 */
package com.pelvonia.asteria.monitor.util;

public class Console
{
	public static ConsoleStream out = new ConsoleStream(System.out);
	public static ConsoleStream err = new ConsoleStream(System.err);

	private static Mutex _mutex = new Mutex();

	private Console()
	{
	}

	public static void lock()
	{
		_mutex.lock();
	}

	public static void unlock()
	{
		_mutex.unlock();
	}

	public static boolean trylock()
	{
		return _mutex.trylock();
	}

	public static boolean islocked()
	{
		return _mutex.islocked();
	}
}
