/*
 * Bounds each write to the wrapped stream by a time limit: the arguments go into shared fields, a
 * helper thread performs the write, and the caller waits at most that limit. A timeout or
 * interruption raises InterruptedIOException, and an IOException caught by the helper is rethrown
 * to the caller.
 */
package com.pelvonia.ipex.stream;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

class TimeoutOutputStream extends FilterOutputStream
{
	private long _millis;
	private java.io.OutputStream _out;
	private byte[] _b;
	private int _off;
	private int _len;
	private IOException _exception;

	TimeoutOutputStream(java.io.OutputStream out,long millis)
	{
		super(out);

		_out = out;
		_millis = millis;
	}

	class OutputThread extends Thread
	{
		private TimeoutOutputStream _ts;

		OutputThread(TimeoutOutputStream ts)
		{
			_ts = ts;
		}

		public void run()
		{
			try
			{
				_ts._out.write(_ts._b,_ts._off,_ts._len);
			}
			catch (IOException e)
			{
				_ts._exception = e;
			}
		}
	}

	public void write(int b) throws IOException
	{
		byte[] ba = new byte[1];
		ba[0] = (byte)b;

		write(ba,0,1);
	}

	public void write(byte[] b) throws IOException
	{
		write(b,0,b.length);
	}

	public void write(byte[] b,int off,int len) throws IOException
	{
		_b = b;
		_off = off;
		_len = len;
		_exception = null; 

		OutputThread ot = new OutputThread(this);

		ot.start();

		try
		{
			// join(0) waits with no limit, so a zero timeout blocks until the write finishes.
			ot.join(_millis);
		}
		catch (InterruptedException e)
		{
			throw new InterruptedIOException();
		}

		if (ot.isAlive())
		{
			ot.interrupt();

			throw new InterruptedIOException();
		}

		if (_exception != null)
			throw _exception;
	}
}
