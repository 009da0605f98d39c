/*
 * Decodes an SOA record's data into two domain names followed by five 32-bit counters, in the
 * fixed order RFC 1035 sets. The getters and toString only read what decode stored.
 */
package com.elrorio.inet.dns.record;

import com.elrorio.inet.dns.DnsInputStream;

import java.io.IOException;

/**
 * A start of authority resource record (type SOA, RFC 1035): the primary name server and the
 * timing parameters of a zone.
 */
public class StartOfAuthority extends DnsRecord
{
	private String primaryServer;
	private String responsibleMailbox;
	private long serial;
	private long refresh;
	private long retry;
	private long expire;
	private long minimum;


	/**
	 * The read order matters. readDomainName follows compression pointers back into the whole
	 * message, and each readInt consumes four bytes, so reordering the reads would shift every
	 * later field.
	 */
	protected void decode(DnsInputStream in) throws IOException
	{
		primaryServer = in.readDomainName();
		responsibleMailbox = in.readDomainName();
		// readInt returns a long, so a serial of 0xFFFFFFFF reads as 4294967295 rather than -1.
		serial = in.readInt();
		refresh = in.readInt();
		retry = in.readInt();
		expire = in.readInt();
		minimum = in.readInt();
	}


	public String getPrimaryServer()
	{
		return primaryServer;
	}


	public String getResponsibleMailbox()
	{
		return responsibleMailbox;
	}


	public long getSerial()
	{
		return serial;
	}


	public long getRefresh()
	{
		return refresh;
	}


	public long getRetry()
	{
		return retry;
	}


	public long getExpire()
	{
		return expire;
	}


	public long getMinimum()
	{
		return minimum;
	}


	public String toString()
	{
		return getRecordName() + "\tprimary name server = " + primaryServer +
			", responsible mail addr = " + responsibleMailbox +
			", serial = " + serial + ", refresh = " + refresh + ", retry = " + retry +
			", expire = " + expire + ", minimum ttl = " + minimum;
	}
}
