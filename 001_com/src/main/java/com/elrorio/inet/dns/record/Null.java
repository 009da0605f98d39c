package com.elrorio.inet.dns.record;

import com.elrorio.inet.dns.DnsInputStream;

import java.io.IOException;

/**
 * A null resource record (type NULL, RFC 1035): data of any form, kept as it is.
 */
public class Null extends DnsRecord
{
	private byte[] data;


	protected void decode(DnsInputStream in) throws IOException
	{
		data = in.readBytes(in.available());
	}


	public byte[] getData()
	{
		return data;
	}


	public String toString()
	{
		return getRecordName() + "\tnull record, " + data.length + " bytes";
	}
}
