package com.elrorio.inet.dns.record;

import com.elrorio.inet.dns.DnsInputStream;

import java.io.IOException;

/**
 * A text resource record (type TXT, RFC 1035): one or more character strings, joined here in
 * order.
 */
public class Text extends DnsRecord
{
	private String text;


	protected void decode(DnsInputStream in) throws IOException
	{
		StringBuilder buffer = new StringBuilder();
		while (in.available() > 0)
		{
			buffer.append(in.readString());
		}
		text = buffer.toString();
	}


	public String getText()
	{
		return text;
	}


	public String toString()
	{
		return getRecordName() + "\ttext = \"" + text + "\"";
	}
}
