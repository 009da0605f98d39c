package com.elrorio.inet.dns.record;

import com.elrorio.inet.dns.DnsInputStream;

import java.io.IOException;

/**
 * A class that represents a mail forwarding resource record as defined in
 * <a href="http://www.ietf.org/rfc/rfc1035.txt">RFC 1035</a>.
 *
 */
public class MailForwarder extends DnsRecord
{
	/** Mail forwarding host. */
	private String mailForwarder;

	/**
	 * The rdata is only the forwarding host's domain name, read once when init decodes the record.
	 */
	protected void decode(DnsInputStream in) throws IOException
	{
		mailForwarder = in.readDomainName();
	}


	/**
	 * Returns the domain name of the mail forwarding host.
	 *
	 * @return mailForwarder.
	 */
	public String getMailForwarder()
	{
		return mailForwarder;
	}


	public String toString()
	{
		return getRecordName() + "\tmail forwarder = " + mailForwarder;
	}
}
