/*
 * Runs as a thread that copies bytes from a local input stream to the remote side one at a time,
 * flushing after each byte. After each byte it fires a bytes-transmitted event with the running
 * total to the shared listener list. It stops at end of input, when the thread's interrupt flag is
 * found set, or on an IOException, which is printed.
 */
package com.elrorio.inet.bsd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class InputWriter extends Thread
{
	private InputStream localInput;
	private OutputStream remoteInput;
	private Vector bsdListeners = null;

	public InputWriter(InputStream localInput, OutputStream remoteInput,
                       Vector bsdListeners)
	{
		this.localInput = localInput;
		this.remoteInput = remoteInput;
		this.bsdListeners = bsdListeners;
	}

	public void run()
	{
		int ch;
		long total = 0;

		try
		{
			// Thread.interrupted is static and tests and clears the flag of the running thread, so
			// it checks this writer only when run executes on the writer's own thread.
			while (!this.interrupted() && ((ch = localInput.read()) != -1))
			{
				total++;

				remoteInput.write(ch);
				remoteInput.flush();

				fireBytesTransmitted(total, 1);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	protected void fireBytesTransmitted(long total, int bytes)
	{
		Vector thisList = new Vector();
		BsdBytesTransmittedEvent thisEvent =
			new BsdBytesTransmittedEvent(this, total, bytes);

		// Listeners are called on a copy taken under the lock, so the shared list may change
		// during dispatch without affecting it.
		synchronized (this)
		{
			thisList = (Vector) bsdListeners.clone();
		}

		for (int elem = 0; elem < thisList.size(); elem++)
		{
			((BsdListener) thisList.elementAt(elem)).bytesTransmitted(thisEvent);
		}
	}
}
