/*
 * Tells listeners that data arrived, carrying the running byte total and the size of the latest
 * chunk; getBytes widens the stored int to long.
 */
package com.elrorio.inet.bsd;

import java.util.EventObject;

public class BsdBytesReceivedEvent extends EventObject
{
	private long total;
	private int bytes;

	public BsdBytesReceivedEvent(Object source, long total, int bytes)
	{
		super(source);

		this.total = total;
		this.bytes = bytes;
	}

	public long getTotal()
	{
		return total;
	}

	public long getBytes()
	{
		return bytes;
	}
}
