package com.elrorio.inet.dns.record;

import com.elrorio.inet.dns.DnsInputStream;

import java.io.IOException;

/**
 * A <code>Pointer</code> is a class that represents a pointer resource record
 * as defined in <a href="http://www.ietf.org/rfc/rfc1035.txt">RFC 1035</a>.
 *
 */
public class Pointer extends DnsRecord
{
	/** The name of the host which the resource record points to. */
	private String pointer;


	/**
	 * The rdata is only the target domain name, read once after init stores the header fields.
	 */
	protected void decode(DnsInputStream in) throws IOException
	{
		pointer = in.readDomainName();
	}


	/**
	 * Returns a domain name which points to some location in the domain
	 * name space.
	 *
	 * @return pointer.
	 */
	public String getPointer()
	{
		return pointer;
	}


	public String toString()
	{
		return getRecordName() + "\tpointer = " + pointer;
	}
}
