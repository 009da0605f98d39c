package com.elrorio.inet.dns.record;

import com.elrorio.inet.dns.DnsInputStream;

import java.io.IOException;

/**
 * A class that represents a mailbox resource record as defined in
 * <a href="http://www.ietf.org/rfc/rfc1035.txt">RFC 1035</a>.
 *
 */
public class MailBox extends DnsRecord
{
	/** Domain specifying a mailbox. */
	private String mailBox;


	/**
	 * The rdata holds only the mailbox domain name, read once when init decodes the record.
	 */
	protected void decode(DnsInputStream in) throws IOException
	{
		mailBox = in.readDomainName();
	}


	/**
	 * Returns the domain name that specifies the mailbox associated with
	 * this mailbox record.
	 *
	 * @return mailBox.
	 */
	public String getMailbox()
	{
		return mailBox;
	}


	public String toString()
	{
		return getRecordName() + "\tmailbox = " + mailBox;
	}
}
