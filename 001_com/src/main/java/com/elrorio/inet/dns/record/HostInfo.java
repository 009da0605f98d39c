package com.elrorio.inet.dns.record;

import com.elrorio.inet.dns.DnsInputStream;

import java.io.IOException;

/**
 * A class that represents a host information resource record as defined in
 * <a href="http://www.ietf.org/rfc/rfc1035.txt">RFC 1035</a>.
 *
 */
public class HostInfo extends DnsRecord
{
	/** CPU information. */
	private String cpu;
	/** Operation system information. */
	private String os;


	/**
	 * CPU is read before OS because the two strings appear in that order in the rdata. Swapping
	 * the reads would swap the values.
	 */
	protected void decode(DnsInputStream in) throws IOException
	{
		cpu = in.readString();
		os  = in.readString();
	}


	/**
	 * Returns the type of CPU as described in "Assigned Numbers,"
	 * RFC 1700.
	 *
	 * @return cpu.
	 */
	public String getCPUInfo()
	{
		return cpu;
	}


	/**
	 * Returns the type OS as described in "Assigned Numbers,"
	 * RFC 1700.
	 *
	 * @return os.
	 */
	public String getOSInfo()
	{
		return os;
	}


	public String toString()
	{
		return getRecordName() + "\tOS = " + os + ", CPU = " + cpu;
	}
}
