package com.elrorio.inet.dns.record;

import com.elrorio.inet.dns.DnsInputStream;

import java.io.IOException;

/**
 * A well known services resource record (type WKS, RFC 1035): an address, an IP protocol number
 * and the bit map of the ports served with that protocol.
 */
public class WellKnownServices extends DnsRecord
{
	private byte[] address;
	private int protocol;
	private byte[] bitmap;


	protected void decode(DnsInputStream in) throws IOException
	{
		address = in.readBytes(4);
		protocol = in.readByte();
		bitmap = in.readBytes(in.available());
	}


	public String getAddress()
	{
		return (address[0] & 0xff) + "." + (address[1] & 0xff) + "." + (address[2] & 0xff) + "." + (address[3] & 0xff);
	}


	public int getProtocol()
	{
		return protocol;
	}


	/**
	 * Whether the bit map lists the port: bit 0 of the first byte is port 0.
	 */
	public boolean isServiceAvailable(int port)
	{
		int index = port / 8;
		return port >= 0 && index < bitmap.length && (bitmap[index] & (0x80 >> (port % 8))) != 0;
	}


	public String toString()
	{
		return getRecordName() + "\tinet address = " + getAddress() + ", protocol = " + protocol;
	}
}
