package com.elrorio.inet.dns.record;

import com.elrorio.inet.dns.DnsInputStream;

import java.io.IOException;

/**
 * A <code>NameServer</code> is a class that represents a name server
 * resource record as defined in
 * <a href="http://www.ietf.org/rfc/rfc1035.txt">RFC 1035</a>.
 *
 */
public class NameServer extends DnsRecord
{
	/** Authoritative name server. */
	private String nameServer;


	/**
	 * The rdata is only the authoritative server's domain name, read once after init stores the
	 * header fields.
	 */
	protected void decode(DnsInputStream in) throws IOException
	{
		nameServer = in.readDomainName();
	}


	/**
	 * Returns the domain name which specifies a host which should be
	 * authoritative for the specified class and domain.
	 *
	 * @return nameServer.
	 */
	public String getNameServer()
	{
		return nameServer;
	}


	public String toString()
	{
		return getRecordName() + "\tnameserver = " + nameServer;
	}
}
