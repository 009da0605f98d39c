/*
 * Wraps a PrintStream so that each print, println and flush call runs while holding the shared
 * Console lock. That lock is reentrant per thread, so a caller can take Console.lock() first,
 * issue several calls and then unlock, and no other thread's output can land between them. Each
 * call here releases only the count it added.
 */
package com.pelvonia.asteria.monitor.util;

import java.io.PrintStream;

public class ConsoleStream
{
	/**
	 * Target stream; every write and flush reaches it only after the Console lock is taken.
	 */
	private PrintStream _stream;

	public ConsoleStream(PrintStream stream)
	{
		_stream = stream;
	}

	public void flush()
	{
		// Every method below repeats this lock-write-unlock pattern, so a write from another
		// thread waits here until the holder's count drops to zero.
		Console.lock();
		_stream.flush();
		Console.unlock();
	}

	public void print(boolean b)
	{
		Console.lock();
		_stream.print(b);
		Console.unlock();
	}

	public void print(char c)
	{
		Console.lock();
		_stream.print(c);
		Console.unlock();
	}

	public void print(char[] s)
	{
		Console.lock();
		_stream.print(s);
		Console.unlock();
	}

	public void print(double d)
	{
		Console.lock();
		_stream.print(d);
		Console.unlock();
	}

	public void print(float f)
	{
		Console.lock();
		_stream.print(f);
		Console.unlock();
	}

	public void print(int i)
	{
		Console.lock();
		_stream.print(i);
		Console.unlock();
	}

	public void print(long l)
	{
		Console.lock();
		_stream.print(l);
		Console.unlock();
	}

	public void print(Object o)
	{
		Console.lock();
		_stream.print(o);
		Console.unlock();
	}

	public void print(String s)
	{
		Console.lock();
		_stream.print(s);
		Console.unlock();
	}

	public void println()
	{
		Console.lock();
		_stream.println();
		Console.unlock();
	}

	public void println(boolean b)
	{
		Console.lock();
		_stream.println(b);
		Console.unlock();
	}

	public void println(char c)
	{
		Console.lock();
		_stream.println(c);
		Console.unlock();
	}

	public void println(char[] s)
	{
		Console.lock();
		_stream.println(s);
		Console.unlock();
	}

	public void println(double d)
	{
		Console.lock();
		_stream.println(d);
		Console.unlock();
	}

	public void println(float f)
	{
		Console.lock();
		_stream.println(f);
		Console.unlock();
	}

	public void println(int i)
	{
		Console.lock();
		_stream.println(i);
		Console.unlock();
	}

	public void println(long l)
	{
		Console.lock();
		_stream.println(l);
		Console.unlock();
	}

	public void println(Object o)
	{
		Console.lock();
		_stream.println(o);
		Console.unlock();
	}

	public void println(String s)
	{
		Console.lock();
		_stream.println(s);
		Console.unlock();
	}
}
