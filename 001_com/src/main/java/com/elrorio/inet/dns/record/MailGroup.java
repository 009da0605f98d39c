package com.elrorio.inet.dns.record;

import com.elrorio.inet.dns.DnsInputStream;

import java.io.IOException;

/**
 * A class that represents a mail group resource record as defined in
 * <a href="http://www.ietf.org/rfc/rfc1035.txt">RFC 1035</a>.
 *
 */
public class MailGroup extends DnsRecord
{
	/** The name of the mailing list group. */
	private String mailGroup;


	/**
	 * The rdata is only the group member's domain name, read once when init decodes the record.
	 */
	protected void decode(DnsInputStream in) throws IOException
	{
		mailGroup = in.readDomainName();
	}


	/**
	 * Returns the domain name of the mailbox that is a member of the group.
	 *
	 * @return mailGroup.
	 */
	public String getMailGroup()
	{
		return mailGroup;
	}


	public String toString()
	{
		return getRecordName() + "\tmail group = " + mailGroup;
	}
}
