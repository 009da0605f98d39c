package com.elrorio.inet.dns.record;

import com.elrorio.inet.dns.DnsInputStream;

import java.io.IOException;
import java.net.InetAddress;

/**
 * An address resource record (type A, RFC 1035): the IPv4 address of a host.
 */
public class Address extends DnsRecord
{
	private byte[] address;


	protected void decode(DnsInputStream in) throws IOException
	{
		address = in.readBytes(4);
	}


	/**
	 * The address in dotted form, e.g. "192.0.2.1".
	 */
	public String getAddress()
	{
		return (address[0] & 0xff) + "." + (address[1] & 0xff) + "." + (address[2] & 0xff) + "." + (address[3] & 0xff);
	}


	public InetAddress getInetAddress() throws IOException
	{
		return InetAddress.getByAddress(getRecordName(), address);
	}


	public String toString()
	{
		return getRecordName() + "\tinternet address = " + getAddress();
	}
}
