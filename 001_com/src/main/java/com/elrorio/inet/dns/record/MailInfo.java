package com.elrorio.inet.dns.record;

import com.elrorio.inet.dns.DnsInputStream;

import java.io.IOException;

/**
 * A mail information resource record (type MINFO, RFC 1035): the mailbox responsible for a
 * mailing list and the mailbox that receives its errors.
 */
public class MailInfo extends DnsRecord
{
	private String responsibleMailbox;
	private String errorMailbox;


	protected void decode(DnsInputStream in) throws IOException
	{
		responsibleMailbox = in.readDomainName();
		errorMailbox = in.readDomainName();
	}


	public String getResponsibleMailbox()
	{
		return responsibleMailbox;
	}


	public String getErrorMailbox()
	{
		return errorMailbox;
	}


	public String toString()
	{
		return getRecordName() + "\tresponsible mailbox = " + responsibleMailbox + ", error mailbox = " + errorMailbox;
	}
}
