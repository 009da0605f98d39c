/*
 * Runs as a thread that copies data from the remote stream to a local stream in blocks of up to
 * 1024 bytes, flushing after each block. Before each write it fires a bytes-received event with
 * the running total and the block size to the shared listener list. It ends at end of stream or on
 * an IOException, which is printed.
 */
package com.elrorio.inet.bsd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class OutputReader extends Thread
{
	private InputStream remoteOutput;
	private OutputStream localOutput;
	private Vector bsdListeners = null;
	private int bytesCount, singleByte;
	private byte[] buffer = new byte[1024];
	/**
	 * Running count of bytes received, reported in every event.
	 */
	private long total = 0;

	public OutputReader(InputStream remoteOutput, OutputStream localOutput,
                        Vector bsdListeners)
	{
		this.remoteOutput = remoteOutput;
		this.localOutput = localOutput;
		this.bsdListeners = bsdListeners;
	}

	public void run()
	{
		try
		{
			while ((bytesCount = remoteOutput.read(buffer)) != -1)
			{
				total += bytesCount;

				// A read that returns zero bytes falls back to a single-byte read; -1 there ends
				// the thread, and any other value is counted and forwarded as one byte.
				if (bytesCount == 0)
				{
					singleByte = remoteOutput.read();
					if (singleByte < 0)
					{
						return;
					}

					total += 1;

					fireBytesReceived(total, 1);

					localOutput.write(singleByte);
					localOutput.flush();
				}
				else
				{
					// Listeners hear about a block before it is written locally.
					fireBytesReceived(total, bytesCount);

					localOutput.write(buffer, 0, bytesCount);
					localOutput.flush();
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return;
		}
	}

	protected void fireBytesReceived(long total, int bytes)
	{
		Vector thisList = new Vector();
		BsdBytesReceivedEvent thisEvent =
			new BsdBytesReceivedEvent(this, total, bytes);

		// Listeners are called on a copy taken under the lock, so the shared list may change
		// during dispatch.
		synchronized (this)
		{
			thisList = (Vector) bsdListeners.clone();
		}

		for (int elem = 0; elem < thisList.size(); elem++)
		{
			((BsdListener) thisList.elementAt(elem)).bytesReceived(thisEvent);
		}
	}
}
