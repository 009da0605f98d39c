package com.elrorio.inet.dns.record;

import com.elrorio.inet.dns.DnsInputStream;

import java.io.IOException;

/**
 * A class that represents a mail rename resource record as defined in
 * <a href="http://www.ietf.org/rfc/rfc1035.txt">RFC 1035</a>.
 *
 */
public class MailRename extends DnsRecord
{
	/** RMN */
	private String mailRename;

	/**
	 * The rdata is a single domain name, read once when init decodes the record.
	 */
	protected void decode(DnsInputStream in) throws IOException
	{
		mailRename = in.readDomainName();
	}


	/**
	 * Gets RMN.
	 *
	 * @return name of mail rename.
	 */
	public String getMailRename()
	{
		return mailRename;
	}


	public String toString()
	{
		return getRecordName() + "\tmail rename = " + mailRename;
	}
}
