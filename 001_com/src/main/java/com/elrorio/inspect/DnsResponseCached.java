package com.elrorio.inspect;

import com.elrorio.inet.dns.DnsResponse;

import java.io.Serializable;
import java.util.Date;
import java.util.GregorianCalendar;

/**  This class represents a cached representation of a DNS Response.
 *   It carries the expiration date of a DNS Response
 */
public class DnsResponseCached implements Serializable
{
    /**
     * Both fields are kept exactly as given, and getDate returns that same Date object.
     */
    protected DnsResponse response;
    protected Date date;


    /**  Constructs a cached DNS response
     *
     *   @param response the DNS Response
     *   @param date the expiration date of this response
     */
    public DnsResponseCached(DnsResponse response, Date date)
    {
        this.response = response;
        this.date = date;
    }


    /**  Constructs a cached DNS response
     *
     *   @param response the DNS Response
     *   @param daysValid the number of days this response is valid
     */
    public DnsResponseCached(DnsResponse response, int daysValid)
    {
        this.response = response;
        // Expiry is now plus daysValid calendar days. For example, 30 from the 1st of a 31-day
        // month gives the 31st at the same time. Zero or less is expired at once.
        GregorianCalendar cal = new GregorianCalendar();
        cal.add(cal.DATE, daysValid);
        this.date = cal.getTime();
    }


    /**  Returns the DNS Response
     */
    public DnsResponse getResponse()
    {
        return response;
    }


    /**  Returns the expiration date of this response
     */
    public Date getDate()
    {
        return date;
    }

}
