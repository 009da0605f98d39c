package com.elrorio.inet.dns.record;

import com.elrorio.inet.dns.DnsInputStream;

import java.io.IOException;
import java.io.Serializable;

/**
 * The base class for resource records as defined in
 * <a href="http://www.ietf.org/rfc/rfc1035.txt">RFC 1035</a>.
 * This class defines methods and data common to all resource records types.
 *
 */
public abstract class DnsRecord implements Serializable
{
	/** The domain name. */
	private String recordName;
	/** The record type. */
	private int recordType;
	/** The data class. */
	private int recordClass;
	/** The amount of time this record is valid. */
	private long recordTTL;
	/** The time the record was created. */
	private long recordCreated;


	/**
	 * Initializes a <code>DnsRecord</code> object.
	 *
	 * @param recordName The record's domain name.
	 * @param recordType The record's type.
	 * @param recordClass The record's data class.
	 * @param recordTTL The amount of time this record is valid.
	 * @param in The input stream used for decoding rdata.
	 * @exception java.io.IOException
	 */
	public void init(
		String recordName,
		int recordType,
		int recordClass,
		long recordTTL,
		DnsInputStream in) throws IOException
	{
		// The header fields are set before decode runs, so they are already filled in if a
		// subclass reads them while parsing the rdata.
		this.recordName    = recordName;
		this.recordType    = recordType;
		this.recordClass   = recordClass;
		this.recordTTL     = recordTTL;
		// The creation time is taken before the rdata is read. isValid measures the record's age
		// from this moment.
		this.recordCreated = System.currentTimeMillis();

		decode(in);
	}


	/**
	 * Does additional decoding for this resource record. Subclasses
	 * implement this method to decode the record data from the
	 * server response.
	 */
	protected abstract void decode(DnsInputStream in) throws IOException;


	/**
	 * Gets the domain name of this record.
	 *
	 * @return name.
	 */
	public String getRecordName()
	{
		return recordName;
	}


	/**
	 * Gets the type of this record.
	 *
	 * @return The type.
	 */
	public int getRecordType()
	{
		return recordType;
	}


	/**
	 * Gets the record's data class.
	 *
	 * @return The class.
	 */
	public int getRecordClass()
	{
		return recordClass;
	}


	/**
	 * Gets time to live for this record.
	 *
	 * @return ttl.
	 */
	public long getRecordTTL()
	{
		return recordTTL;
	}


	/**
	 * This method returns true if the record is still valid (age of record <
	 * time-to-live).
	 */
	public boolean isValid()
	{
		// The TTL is in seconds and the age is in milliseconds, so the TTL is scaled by 1000. A
		// TTL of 300 stays valid while under 300000 ms have passed. A TTL of 0 is never valid.
		return (recordTTL * 1000 >
			System.currentTimeMillis() - recordCreated);
	}
}
