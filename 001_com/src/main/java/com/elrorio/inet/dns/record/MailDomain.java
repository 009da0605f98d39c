package com.elrorio.inet.dns.record;

import com.elrorio.inet.dns.DnsInputStream;

import java.io.IOException;

/**
 * A class that represents a mail domain (MD) resource record as defined in
 * <a href="http://www.ietf.org/rfc/rfc882.txt">RFC 882</a>.
 *
 */
public class MailDomain extends DnsRecord
{
	/** Mail destination host. */
	private String mailDestination;


	/**
	 * The rdata holds just the destination host's domain name. init calls this after storing the
	 * header fields.
	 */
	protected void decode(DnsInputStream dnsIn) throws IOException
	{
		mailDestination = dnsIn.readDomainName();
	}


	/**
	 * Returns the domain name of the mail destination host.
	 *
	 * @return mailDestination.
	 */
	public String getMailDestination()
	{
		return mailDestination;
	}


	public String toString()
	{
		return getRecordName() + "\tmail destination = " + mailDestination;
	}
}
