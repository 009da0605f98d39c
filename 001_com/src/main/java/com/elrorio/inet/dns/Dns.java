package com.elrorio.inet.dns;

import com.elrorio.inet.dns.record.Address;
import com.elrorio.inet.dns.record.CanonicalName;
import com.elrorio.inet.dns.record.DnsRecord;
import com.elrorio.inet.dns.record.HostInfo;
import com.elrorio.inet.dns.record.MailBox;
import com.elrorio.inet.dns.record.MailDomain;
import com.elrorio.inet.dns.record.MailExchanger;
import com.elrorio.inet.dns.record.MailForwarder;
import com.elrorio.inet.dns.record.MailGroup;
import com.elrorio.inet.dns.record.MailInfo;
import com.elrorio.inet.dns.record.MailRename;
import com.elrorio.inet.dns.record.NameServer;
import com.elrorio.inet.dns.record.Null;
import com.elrorio.inet.dns.record.Pointer;
import com.elrorio.inet.dns.record.StartOfAuthority;
import com.elrorio.inet.dns.record.Text;
import com.elrorio.inet.dns.record.WellKnownServices;
import com.elrorio.inet.util.TimedSocket;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.StringTokenizer;

/**
 * DNS client over TCP. Each getResponse opens one connection to port 53 of the request's
 * nameserver, sends one query and parses one reply.
 */
public final class Dns {
    /**
     * Default port number for DNS requests.
     */
    public static final int DEFAULT_PORT = 53;

    /**
     * Type constant for IP Address. <b>A</b> type records map host names
     * to IP addresses.
     *
     * @see Address
     */
    public static final int TYPE_A = 1;

    /**
     * Type constant for Name Server. <b>NS</b> type records delegate a DNS zone
     * to use the given authoritative name servers.
     *
     * @see NameServer
     */
    public static final int TYPE_NS = 2;

    /**
     * Type constant for Mail Domain. <b>MD</b> type records established the DNS
     * domain name used to deliver mail. This type code is obsolete.
     */
    public static final int TYPE_MD = 3;

    /**
     * Type constant for Mail Forwarder. <b>MF</b> type records specified the
     * host that will accept mail for forwarding to the destination. This type
     * code is obsolete.
     *
     * @see MailForwarder
     */
    public static final int TYPE_MF = 4;

    /**
     * Type constant for Canonical Name. <b>CNAME</b> type records is used to alias
     * different domain names to a common name so that changes and lookups only
     * need to deal with the canonical name.
     *
     * @see CanonicalName
     */
    public static final int TYPE_CNAME = 5;

    /**
     * Type constant for Start of Authority. <b>SOA</b> type records is used to
     * specify the information for zone of authority for the domain name in which
     * it appears.
     */
    public static final int TYPE_SOA = 6;

    /**
     * Type constant for Mail Box. <b>MB</b> type records specify a host which
     * has the given mailbox. This type code is experimental.
     */
    public static final int TYPE_MB = 7;

    /**
     * Type constant for Mail Group. <b>MG</b> type records specifies a mail
     * group which has a name as a member of the group.
     *
     * @see MailGroup
     */
    public static final int TYPE_MG = 8;

    /**
     * Type constant for Mail Rename. <b>MR</b> type records specify a renamed
     * mailbox.
     *
     * @see MailRename
     */
    public static final int TYPE_MR = 9;

    /**
     * Type constant for Null. <b>NULL</b> type records are a null RR. This type
     * code is experimental.
     */
    public static final int TYPE_NULL = 10;

    /**
     * Type constant for Well Known Services. <b>WKS</b> type records describe well
     * known services supported by particular protocols.
     *
     * @see WellKnownServices
     */
    public static final int TYPE_WKS = 11;

    /**
     * Type constant for Pointer. <b>PTR</b> type records map an IP address to a
     * hostname within a special delegation domain, <b>in-addr.arpa</b>.
     *
     * @see Pointer
     */
    public static final int TYPE_PTR = 12;

    /**
     * Type constant for Host Info. <b>HINFO</b> type records acquire general
     * information about a host. This type code is experimental.
     *
     * @see HostInfo
     */
    public static final int TYPE_HINFO = 13;

    /**
     * Type constant for Mail Info. <b>MINFO</b> type records contain information
     * about a mail list or mailbox. This type code is experimental.
     *
     * @see MailInfo
     */
    public static final int TYPE_MINFO = 14;

    /**
     * Type constant for Mail Exchanger. <b>MX</b> type records identify
     * a mail exchanger and sets a preference value for use in sorting.
     *
     * @see MailExchanger
     */
    public static final int TYPE_MX = 15;

    /**
     * Type constant for Text. <b>TXT</b> type records are used to
     * associate free-form text records with a host or domain.
     *
     * @see Text
     */
    public static final int TYPE_TXT = 16;

    /**
     * Type constant for Incremental Zone Transfer. DNS request types
     * IXFR and AXFR set up an zone transfer session between a primary
     * and secondary nameserver.
     */
    public static final int TYPE_IXFR = 251;

    /**
     * Type constant for Complete Zone Transfer. DNS request types
     * IXFR and AXFR set up an zone transfer session between a
     * primary and secondary nameserver.
     */
    public static final int TYPE_AXFR = 252;

    /**
     * Type constant for A mailboxes. <b>MAILB</b> type records match requests
     * for all mailbox related records, including MB, MG, and MR.
     */
    public static final int TYPE_MAILB = 253;

    /**
     * Type constant for mail agents. <b>MAILA</b> type no longer being used is
     * obsolete.
     */
    public static final int TYPE_MAILA = 254;

    /**
     * Type constant matching records of any type.
     */
    public static final int TYPE_ANY = 255;

    /**
     * Internet address class
     */
    public static final int CLASS_IN = 1;
    public static final int CLASS_CS = 2;
    public static final int CLASS_CH = 3;
    public static final int CLASS_HS = 4;
    public static final int CLASS_ANY = 255;

    /**
     * Bit positions within the 16-bit header flags word. The response bit is 1 << 15 = 0x8000. The
     * opcode and response code are 4-bit fields starting at bits 11 and 0.
     */
    public static final int SHIFT_QUERY = 15;
    public static final int SHIFT_OPCODE = 11;
    public static final int SHIFT_AUTHORITATIVE = 10;
    public static final int SHIFT_TRUNCATED = 9;
    public static final int SHIFT_RECURSE_PLEASE = 8;
    public static final int SHIFT_RECURSE_AVAILABLE = 7;
    public static final int SHIFT_RESERVED = 4;
    public static final int SHIFT_RESPONSE_CODE = 0;

    public static final int OPCODE_QUERY = 0;
    public static final int OPCODE_IQUERY = 1;
    public static final int OPCODE_STATUS = 2;

    private static final int DEFAULT_PROXY_PORT = 1080;
    private static final String DEFAULT_PROXY_TYPE = "SOCKS5";
    private String proxyHostname = null;
    private int proxyPort = DEFAULT_PROXY_PORT;
    private String proxyUsername = null;
    private String proxyPassword = null;
    private String proxyType = DEFAULT_PROXY_TYPE;

    /**
     * Indexed by type - 1, so entry order must follow TYPE_A (1) through TYPE_TXT (16).
     */
    private static final Class[] TYPE_NAMES = {
        Address.class,
        NameServer.class,
        MailDomain.class,
        MailForwarder.class,
        CanonicalName.class,
        StartOfAuthority.class,
        MailBox.class,
        MailGroup.class,
        MailRename.class,
        Null.class,
        WellKnownServices.class,
        Pointer.class,
        HostInfo.class,
        MailInfo.class,
        MailExchanger.class,
        Text.class
    };

    /**
     * Indexed by response code - 1, for codes 1 to 5.
     */
    private static final String CODE_NAMES[] = {
        "Format error",
        "Server failure",
        "Name not known",
        "Not implemented",
        "Refused"
    };

    /**
     * Returns null for types outside 1 to 16, including the request-only types 251 to 255.
     */
    public static Class typeName(int type) {
        return (type >= TYPE_A && type <= TYPE_TXT)? TYPE_NAMES[type - 1]: null;
    }

    private static String codeName(int code) {
        // Codes 0 and above 5 map to "Unknown error".
        return (code >= 1 && code <= 5)? CODE_NAMES[code - 1] : "Unknown error";
    }

    public void setProxyAuthentication(String proxyUsername, String proxyPassword) {
        this.proxyUsername = proxyUsername;
        this.proxyPassword = proxyPassword;
    }

    public void setProxyHost(String proxyHostname, int proxyPort) {
        this.proxyHostname = proxyHostname;
        this.proxyPort = proxyPort;
    }

	public void setProxyType(String proxyType) {
        this.proxyType = proxyType;
    }

    public void clearProxySettings() {
        setProxyAuthentication(null, null);
        setProxyHost(null, DEFAULT_PROXY_PORT);
        setProxyType(DEFAULT_PROXY_TYPE);
    }

    /**
     * Over TCP each message is prefixed by its length as a 2-byte unsigned value. With
     * ignoreLength the prefix is read and discarded, and everything up to end of stream is parsed
     * instead. The call then waits for the server to close the connection or for the read timeout.
     */
    public DnsResponse getResponse(DnsRequest request, boolean ignoreLength) throws DnsException {
        synchronized (this) {
            DnsResponse result = null;
            Socket con = null;
            try {
                if (proxyHostname == null) {
                    con = TimedSocket.getSocket(
                        request.getNameserver(), DEFAULT_PORT, request.getTimeout());
                } else {
                    con = TimedSocket.getSocket(
                        request.getNameserver(), DEFAULT_PORT, request.getTimeout(), 
                        proxyHostname, proxyPort, proxyUsername, proxyPassword, proxyType);
                }
                // Bounds each blocking read. A timeout of 0 means reads never time out.
                con.setSoTimeout(request.getTimeout());
                BufferedOutputStream bufferedOut =
                    new BufferedOutputStream(con.getOutputStream());
                DataOutputStream dataOut = new DataOutputStream(bufferedOut);
                byte[] queryData = getRequestData(request);
                // The query must stay under 65536 bytes to fit this length field.
                dataOut.writeShort(queryData.length);
                dataOut.write(queryData);
                dataOut.flush();

                DataInputStream dataIn = new DataInputStream(con.getInputStream());
                int len = dataIn.readUnsignedShort();
                if (!ignoreLength) {
                    byte[] buffer = new byte[len];
                    dataIn.readFully(buffer);
                    // readFully throws EOFException if the stream ends before len bytes arrive.
                    result = getResponse(request, buffer, buffer.length);
                } else {
                    byte[] buffer = new byte[1024];
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    int i = 0;
                    while ((i = dataIn.read(buffer)) != -1) 
                        bout.write(buffer, 0, i);
                    byte[] responseData = bout.toByteArray();
                    result = getResponse(request, responseData, responseData.length);
                }
            } catch (IOException ioe) {
                throw new DnsException(ioe.getMessage(), ioe);
            } finally {
                try {
                    // con is still null when socket creation failed. The exception from close is
                    // swallowed here, so the DnsException already thrown is the one that
                    // propagates.
                    con.close();
                } catch (Exception e) {}
            }
            return result;
        }
    }

    public DnsResponse getResponse(DnsRequest request) throws DnsException {
        return getResponse(request, false);
    }

    /**
     * Builds the 12-byte header plus one question. Writes go to a ByteArrayOutputStream, so the
     * IOException handler is not expected to run.
     */
    private byte[] getRequestData(DnsRequest request) {
        ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteArrayOut);

        synchronized (this) {
            try {
                dataOut.writeShort(request.getQueryId());
                // Flags 0x0100: a standard query with recursion desired and the response bit
                // clear.
                dataOut.writeShort(OPCODE_QUERY | (1 << SHIFT_RECURSE_PLEASE));
                // Question count 1. Answer, authority and additional counts are 0.
                dataOut.writeShort(1);
                dataOut.writeShort(0);
                dataOut.writeShort(0);
                dataOut.writeShort(0);

                // need one string per domain part
                StringTokenizer labels = new StringTokenizer(request.getDomain(), ".");
                while (labels.hasMoreTokens()) {
                    String label = labels.nextToken();
                    dataOut.writeByte(label.length());
                    dataOut.writeBytes(label);
                }
                // A zero-length label ends the name.
                dataOut.writeByte(0);

                // type and class of request
                dataOut.writeShort(request.getRecordType());
                dataOut.writeShort(request.getClassType());
            } catch (IOException ioe) {
            }
            return byteArrayOut.toByteArray();
        }
    }

    /**
     * Parses a reply in section order. Each read starts where the previous one stopped, so the
     * query section must be consumed even though it is discarded.
     */
    private DnsResponse getResponse(
        DnsRequest request, byte[] data, int length
    ) throws IOException {
        DnsResponse response = new DnsResponse();

        synchronized (this) {
            DnsInputStream inputStream = new DnsInputStream(data, 0, length);

            // A reply carrying another ID is rejected rather than parsed as the answer to this
            // request.
            int id = inputStream.readShort();          // id
            if (id != request.getQueryId())
                throw new IOException("ID does not match request");

            int flags = inputStream.readShort();       // flags
            // Sets response.truncated before any record is read. The EOFException handler below
            // depends on that value.
            decodeFlags(response, flags);

            int numQueries = inputStream.readShort();     // num of queries
            int numAnswers = inputStream.readShort();     // num of answers
            int numAuthorities = inputStream.readShort(); // num of authorities
            int numAdditional = inputStream.readShort();  // num of additional

            // Loop through each of the query records. We should get back
            // what we sent, so just ignore any data returned for query section
            // except to parse it and keep us in sync.
            while (numQueries-- > 0) {
                inputStream.readDomainName();           // domain name
                inputStream.readShort();                // type
                inputStream.readShort();                // class
            }

            try {
                // Loop though each of the answers. Store any that we recognise.
                // Unrecognised records are ignored.
                while (numAnswers-- > 0) {
                    DnsRecord record = inputStream.readRecord();
                    if (record != null)
                        response.answers.addElement(record);
                }

                // Authority records are collected the same way as answers.
                while (numAuthorities-- > 0) {
                    DnsRecord record = inputStream.readRecord();
                    if (record != null)
                        response.authorities.addElement(record);
                }

                // Same for the additional section...
                while (numAdditional-- > 0) {
                    DnsRecord record = inputStream.readRecord();
                    if (record != null)
                        response.additional.addElement(record);
                }
            } catch (EOFException ex) {
                // a truncated response may end early
                if (!response.truncated) throw ex;
            }
        }
        return response;
    }

    /**
     * Throws if the reply is not marked as a response or carries a nonzero response code.
     * Otherwise it sets authoritative, truncated and recursive on the response. E.g. 0x8180 passes
     * with recursion available, while 0x8183 fails with "Name not known (3)".
     */
    private void decodeFlags(DnsResponse response, int flags) throws IOException {
        synchronized (this) {
            int opcode;
            boolean isResponse;
            boolean recurseRequest;
            int code;

            isResponse = (flags >> SHIFT_QUERY & 1) != 0;
            if (!isResponse) throw new IOException("Response flag not set");

            opcode = flags >> SHIFT_OPCODE & 0xf;              // query type from the header
            response.authoritative = (flags >> SHIFT_AUTHORITATIVE & 1) != 0;   // authoritative answer
            response.truncated = (flags >> SHIFT_TRUNCATED & 1) != 0;           // check for truncated result
            recurseRequest = (flags >> SHIFT_RECURSE_PLEASE & 1) != 0;          // check for recursion requested
            response.recursive = (flags >> SHIFT_RECURSE_AVAILABLE & 1) != 0;   // check for recursion available
            code = flags >> SHIFT_RESPONSE_CODE & 0xf;
            // The code is in 0 to 15. Codes 6 to 15 are reported as "Unknown error".
            if (code != 0) throw new IOException(codeName(code) + " (" + code + ")");
        }
    }
}
