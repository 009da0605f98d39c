package com.elrorio.inet.dns.record;

import com.elrorio.inet.dns.DnsInputStream;

import java.io.IOException;

/**
 * A class that represents an electronic mail exchange resource record as
 * defined in <a href="http://www.ietf.org/rfc/rfc1035.txt">RFC 1035</a>.
 *
 */
public class MailExchanger extends DnsRecord
{
	/** The relative priority. */
	private int preference;
	/** Mail forwarding host. */
	private String mx;


	/**
	 * The 16-bit preference precedes the exchange name in the rdata, so the reads must stay in
	 * this order or both values come out wrong.
	 */
	protected void decode(DnsInputStream in) throws IOException
	{
		preference = in.readShort();
		mx = in.readDomainName();
	}


	/**
	 * Returns the domain name of the mail exchange host.
	 *
	 * @return mx.
	 */
	public String getMX()
	{
		return mx;
	}


	/**
	 * Returns the preference given to this record among other mail exchange
	 * records at the same owner. Lower values are preferred.
	 *
	 * @return preference.
	 */
	public int getPreference()
	{
		return preference;
	}


	public String toString()
	{
		return getRecordName() +
			"\tpreference = " + preference + ", mail exchanger = " + mx;
	}
}
