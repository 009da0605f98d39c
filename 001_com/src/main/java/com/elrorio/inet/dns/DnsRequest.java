/*
 * Holds the parameters of one DNS query: server, name, record type, class, timeout and query ID.
 * The ID is drawn from a SecureRandom at construction, in 0 to 65535 to fit the 16-bit header
 * field, and no method changes it afterwards. setDomain rewrites dotted-quad addresses into
 * reverse-lookup names, so the name read back can differ from the one passed in.
 */
package com.elrorio.inet.dns;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.StringTokenizer;

public class DnsRequest implements Serializable {
    private String nameserver;

    private int recordType = Dns.TYPE_ANY;

    private String domain;

    private int classType = Dns.CLASS_IN;

    private int queryId;

    private int timeout;

    private static int globalId;

    private static final SecureRandom ID_RANDOM = new SecureRandom();

    public DnsRequest(String nameserver, String domain) {
        this.queryId = ID_RANDOM.nextInt(65536);
        this.nameserver = nameserver;
        setDomain(domain);
    }

    /**
     * The type is assigned after the delegating constructor has already run setDomain and chosen
     * the query ID.
     */
    public DnsRequest(String nameserver, String domain, int recordType) {
        this(nameserver, domain);
        this.recordType = recordType;
    }

    public DnsRequest(String nameserver, String domain, int recordType, int classType) {
        this(nameserver, domain, recordType);
        this.classType = classType;
    }

    public String getNameserver() {
        return nameserver;
    }

    public void setNameserver(String nameserver) {
        synchronized (this) {
            this.nameserver = nameserver;
        }
    }

    public int getRecordType() {
        return recordType;
    }

    public void setRecordType(int recordType) {
        this.recordType = recordType;
    }

    public int getClassType() {
        return classType;
    }

    public void setClassType(int classType) {
        this.classType = classType;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        synchronized (this) {
            // checks if it follows the a.b.c.d pattern. If so, inverse it
            // to <d, c, b, a, "in-addr", "arpa">
            StringTokenizer tokenizer = new StringTokenizer(domain, ".");
            if (tokenizer.countTokens() == 4) {
                int i = 0;
                int[] octets = new int[]{0, 0, 0, 0};
                boolean reverse = true;
                while (tokenizer.hasMoreElements()) {
                    String octet = (String)tokenizer.nextElement();
                    try {
                        octets[i] = Integer.parseInt(octet);
                        i++;
                    } catch (Exception e) {
                        //not a reverse IP address
                        reverse = false;
                        break;
                    }
                }
                if (reverse) {
                    domain = "";
                    // Octets are written last first, each followed by a dot, so the fixed suffix
                    // can be appended with no extra separator.
                    for (i = 3; i >= 0; i--) {
                        domain += octets[i];
                        domain += ".";
                    }
                    domain += "in-addr.arpa";
                }
            }
            this.domain = domain;
        }
    }

    public int getQueryId() {
        return queryId;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getTimeout() {
        return timeout;
    }
}
