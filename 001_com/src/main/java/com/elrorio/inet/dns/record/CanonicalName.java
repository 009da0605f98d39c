package com.elrorio.inet.dns.record;

import com.elrorio.inet.dns.DnsInputStream;

import java.io.IOException;

/**
 * A class that represents a canonical name resource record as defined in <a
 * href="http://www.ietf.org/rfc/rfc1035.txt">RFC 1035</a>.
 *
 */
public class CanonicalName extends DnsRecord
{
	/** Real domain name */
	private String canonicalName;


	/**
	 * The rdata is a single domain name. init calls this once, after the common header fields are
	 * stored.
	 */
	protected void decode(DnsInputStream in) throws IOException
	{
		canonicalName = in.readDomainName();
	}


	/**
	 * Returns the canonical name for the record.
	 *
	 * @return name.
	 */
	public String getCanonicalName()
	{
		return canonicalName;
	}


	public String toString()
	{
		return getRecordName() + "\tcanonical name = " + canonicalName;
	}
}
