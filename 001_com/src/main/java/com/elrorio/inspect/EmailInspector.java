package com.elrorio.inspect;

import com.elrorio.inet.dns.Dns;
import com.elrorio.inet.dns.DnsException;
import com.elrorio.inet.dns.DnsRequest;
import com.elrorio.inet.dns.DnsResponse;
import com.elrorio.inet.dns.record.Address;
import com.elrorio.inet.dns.record.CanonicalName;
import com.elrorio.inet.dns.record.DnsRecord;
import com.elrorio.inet.dns.record.MailExchanger;
import com.elrorio.inet.dns.record.MailExchangerComparator;
import com.elrorio.inet.email.EmailAddress;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 *  The <i>EmailInspector</i> object validates and inspects the syntax
 *  of an e-mail address.
 */
public class EmailInspector implements Serializable
{
    /**
     * Each level adds checks on top of the lower ones. validate matches levels by getLevel, so
     * these ints must stay equal to the EmailInspectionLevel constants.
     */
    public final static EmailInspectionLevel SYNTAX_VALIDATION = new EmailInspectionLevel(1);
    public final static EmailInspectionLevel DOMAIN_VALIDATION = new EmailInspectionLevel(2);
    public final static EmailInspectionLevel MX_VALIDATION = new EmailInspectionLevel(3);
    public final static EmailInspectionLevel USER_VALIDATION = new EmailInspectionLevel(4);
    private final static int SMTP_PORT = 25;
    
    private EmailInspectionLevel inspectionLevel = SYNTAX_VALIDATION;
    private EmailAddress email = null;
    /**
     * The default nameserver is the loopback address, so DNS queries go to the local machine
     * unless this is changed.
     */
    private String nameServer = "127.0.0.1";
    private Vector denyDomains = new Vector();
    private boolean debug = false;
    private PrintStream debugStream = System.out;
    private File dnsCache = null;
    private Hashtable dnsCacheEntries = null;
    /**
     * Expiry is fixed when an entry is written, so changing this only affects entries written
     * afterwards.
     */
    private int dnsCacheDays = 30;
    private boolean ignoreDnsResponseLength =  false;
    /**
     * In milliseconds. It is used for DNS requests as well as the SMTP connection.
     */
    private int timeout = 10000;
    private String heloAddress = null;
    private String fromAddress = null;

  /** Gets the e-mail address used with the MAIL FROM Smtp command
    *
    */
    public String getFromAddress()
    {
        return fromAddress;
    }
    
    
  /** Sets the e-mail address used with the MAIL FROM Smtp command.  The
    * default is the user being validated's e-mail address.
    *
    * @param fromAddress e-mail address to use
    *
    */
    public void setFromAddress(String fromAddress)
    {
        this.fromAddress = fromAddress;
    }
    
    
  /**
    *  Constructs an EmailInspector
    *
    */
    public EmailInspector()
    {
    }


  /**
    *  Constructs an EmailInspector
    *
    *  @param inspectionLevel The level by which to inspect
    *  @param nameServer The nameserver to use for inspection
    */
    public EmailInspector(EmailInspectionLevel inspectionLevel, String nameServer)
    {
        this();
        this.inspectionLevel = inspectionLevel;
        this.nameServer = nameServer;
    }


  /** Sets the file used to cache DNS responses
    *
    *  @param cache the cache file
    */
    public void setDnsCache(File cache)
    {
        this.dnsCache = cache;
    }


  /** Gets the file used to cache DNS responses
    *
    */
    public File getDnsCache()
    {
        return this.dnsCache;
    }
    
    
  /** Sets the number of days a DNS response should remain
    * in the cache.  The default is 30 days.
    *
    *  @param days days DNS response remains cached
    */
    public void setDnsCacheDays(int days)
    {
        this.dnsCacheDays = days;
    }        
    
    
  /** Sets whether the number of reported results in the DNS header section
    * should be ignored.  The default is false.
    *
    *  @param value true to ignore results, otherwise false
    */
    public void setIgnoreDnsResponseLength(boolean value)
    {
        this.ignoreDnsResponseLength = value;
    }    


  /** Gets whether the number of reported results in the DNS header section
    * should be ignored.  The default is false.
    *
    */
    public boolean getIgnoreDnsResponseLength()
    {
        return this.ignoreDnsResponseLength;
    }


  /** Gets the number of days a DNS response should remain
    * in the cache.  The default is 30 days.
    *
    */
    public int getDnsCacheDays()
    {
        return this.dnsCacheDays;
    }

    
  /** Indicates whether debug messages should be sent to the
    * debug output stream.
    *
    *  @param debug true to enable debug messages, otherwise false
    */
    public void setDebug(boolean debug)
    {
        this.debug = debug;
    }


  /** Returns whether debug messages are being sent to the
    * debug output stream.
    */
    public boolean getDebug()
    {
        return debug;
    }


  /**
    *  Specifies the stream to output the debugging messages.
    *  The default is System.out
    *
    *  @param stream   the stream to output to
    */
    public void setDebugStream(PrintStream stream)
    {
        debugStream = stream;
    }


  /**
    *  Indicates the stream debugging messages are being sent to
    *
    */
    public PrintStream getDebugStream()
    {
        return debugStream;
    }


  /**
    *  Sends a debug message.  Used internally
    */
    private void debug(String msg)
    {
        if (debug)
        {
            debugStream.println(msg);
        }
    }


  /**
    *  Adds a domain to the list of denied domains.  If an e-mail address
    * matches this domain, then it is considered not valid.
    *
    * @param domain domain to not allow
    */
    public void addDenyDomain(String domain)
    {
        synchronized (this)
        {
            // Stored lower-cased. checkDeniedDomain lower-cases the address domain too, so
            // matching ignores case.
            denyDomains.addElement(domain.toLowerCase());
        }
    }


  /**
    *  Adds all the denied domains contained in a stream.  If an e-mail address matches
    * one of these domains, then it is considered not valid
    */
    private void addDenyDomain(InputStream fin) throws IOException
    {
        // Expects one domain per line. Empty lines are skipped. Lines are not trimmed, so
        // surrounding spaces stay part of the entry.
        BufferedReader bin = new BufferedReader(new InputStreamReader(fin));
        String domain = null;

        while ((domain = bin.readLine()) != null)
        {
            if (domain.length() > 0)
            {
                synchronized (this)
                {
                    denyDomains.addElement(domain.toLowerCase());
                }
            }
        }

        // Closing the reader also closes the given stream.
        bin.close();
    }


  /**
    *  Adds all the denied domains contained in a file.  If an e-mail address matches
    * one of these domains, then it is considered not valid
    */
    public void addDenyDomain(File file) throws IOException
    {
        // The private overload takes the lock again. Java monitors are reentrant, so this does not
        // block.
        synchronized (this)
        {
            FileInputStream fin = new FileInputStream(file);
            addDenyDomain(fin);
        }
    }


  /**
    *  Removes all the denied domains from the deny domain list
    *
    */
    public void clearDenyDomain()
    {
        synchronized (this)
        {
            denyDomains.removeAllElements();
        }
    }


  /** Removes the specified domain from the deny list of domains
    *
    */
    public void removeDenyDomain(String domain)
    {
        synchronized (this)
        {
            // Removes only the first equal entry. A domain added twice stays listed once.
            denyDomains.remove(domain.toLowerCase());
        }
    }


  /** Gets an enumeration of the domains to deny e-mail addresses on
    *
    */
    public Enumeration getDenyDomain()
    {
        return denyDomains.elements();
    }
    
    
  /** Sets the Nameserver used to perform DNS lookups
    *
    *  @param nameserver IP address of the DNS server to use
    */
    public void setNameserver(String nameserver)
    {
        synchronized (this)
        {
           nameServer = nameserver;
        }
    }


  /** Gets the Nameserver used to perform DNS lookups
    * @return IP address of the DNS server used
    */
    public String getNameserver()
    {
        return nameServer;
    }


  /**
    *  Reads response from Smtp server
    */
     private String readResponse(BufferedReader reader) throws IOException
     {
        String response = null;

        // An SMTP reply may span several lines. Every line but the last has '-' after the
        // three-digit code, as in "250-SIZE" followed by "250 OK". Each line must be at least four
        // characters long for substring(3,4).
        do
        {
            response = reader.readLine();
            debug(response);
        }
        while (response != null && response.substring(3,4).equals("-"));
        
        // At end of stream this returns "". The "5" checks in checkUser do not treat "" as a
        // rejection.
        if (response == null)
            return "";
            
        return response;
     }


  /** Sets the level to validate the email addresses
    *
    *  @param level the level by which to validate e-mail addresses
    */
    public void setEmailInspectionLevel(EmailInspectionLevel level)
    {
        synchronized (this)
        {
            this.inspectionLevel = level;
        }
    }

  /** Gets the level to validate e-mail addresses
    * @return the level by which to validate e-mail addresses
    */
    public EmailInspectionLevel getEmailInspectionLevel()
    {
        return inspectionLevel;
    }

    /**
     *  Updates and saves the DNS cache
     */    
    private void updateCache(String host, DnsResponse response) throws IOException, ClassNotFoundException
    {
        ObjectOutputStream out = null;
        
        // With no cache file nothing is cached, not even in memory, so every validate repeats the
        // lookup.
        if (dnsCache != null)
        {
            try
            {
                // Load previous cache
                initCache();
                
                // Create a new cache if it's the first time
                if (dnsCacheEntries == null)
                {
                    dnsCacheEntries = new Hashtable();
                }
                
                // Add and save response
                dnsCacheEntries.put(host, new DnsResponseCached(response, dnsCacheDays));
                // The whole table is rewritten each time, replacing the file's previous contents.
                // Entries are keyed by domain alone.
                out = new ObjectOutputStream(new FileOutputStream(dnsCache));
                out.writeObject(dnsCacheEntries);
                debug("DNS cache updated.");
            }
            finally
            {
                if (out != null)
                {
                    out.close();
                }
            }
        }
    }


    /**
     *  Loads the DNS cache from the cache file
     */
    private void initCache() throws IOException, ClassNotFoundException
    {
        ObjectInputStream in = null;

        // The file is loaded once per instance. After that, later changes to the file, or a new
        // file set with setDnsCache, are not read. If the file does not exist, the table stays
        // null.
        if (dnsCacheEntries == null)
        {
            debug("Reading DNS cache.");
            try
            {
                if (dnsCache.exists())
                {
                    in = new ObjectInputStream(new FileInputStream(dnsCache));
                    dnsCacheEntries = (Hashtable) in.readObject();
                }
            }
            finally
            {
                if (in != null)
                {
                    in.close();
                }
            }
        }
    }
    
    /**
     *  Attempts to locate a DNS response for a host
     */    
    private DnsResponse getDnsResponseCached(String host)
    {
        DnsResponse response = null;
        
        if (dnsCacheEntries != null)
        {
            debug("Attempting to locate DNS response in cache.");
            
            // Look for an entry for DNS cache
            DnsResponseCached cachedResponse = (DnsResponseCached) dnsCacheEntries.get(host);
            
            // An expired entry is skipped but kept; the next successful lookup replaces it through
            // updateCache. An entry expiring exactly now still counts as valid.
            if (cachedResponse != null)
            {
                debug("DNS response found in cache.");
                debug("Checking DNS cache expiration.");
                
                // Check expiration
                if (cachedResponse.getDate().before(new Date()))
                {
                    debug("Cached response expired on " + cachedResponse.getDate() + ". Will perform lookup.");
                }
                else
                {
                    response = cachedResponse.getResponse();
                }
            }
        }
        
        return response;
    }


    /**  Tests if the e-mail address is valid at the domain level.
      *  That is, if the domain in the e-mail address exists
      *
      *  @exception com.elrorio.inspect.InvalidEmailException Thrown
      *  to indicate an unrecoverable error that has occured during
      *  the validation of the e-mail
      */
      private void checkDomain() throws InvalidEmailException
      {
        debug("Initiating DOMAIN level check of e-mail " + email.getEmail());
        
        // Attempt to locate DNS response in cache
        DnsResponse response = getDnsResponseCached(email.getDomain());
        
        // The cache key is the domain only. A response stored by checkMailExchanger for this
        // domain is reused here, and the other way round.
        if (response == null)
        {
            debug("Connecting to Nameserver " + nameServer);
            
            // Perform lookup
            Dns dns = new Dns();
            DnsRequest request = new DnsRequest(nameServer, email.getDomain());
            request.setTimeout(timeout);
            // 255 asks for any record type, so any answer for the name shows that the domain
            // exists.
            request.setRecordType(255);
    
            try
            {
                response = dns.getResponse(request, ignoreDnsResponseLength);
            }
            catch (DnsException dne)
            {
                // DNS errors are told apart by their exact message text. A wording change in
                // DnsException sends every error to the generic branch.
                if (dne.getMessage() == null)
                {
                    throw new InvalidEmailException("An error occured while performing domain lookup.", email.toString(), dne);
                }
                else if (dne.getMessage().equals("Name not known (3)"))
                {
                    throw new InvalidEmailException(email.getEmail(), InvalidEmailException.INVALID_DOMAIN_ERROR);
                }
                else if (dne.getMessage().equals("Server failure (2)"))
                {
                    throw new InvalidEmailException(email.getEmail(), InvalidEmailException.INVALID_MX_ERROR);
                }
                else
                {
                    throw new InvalidEmailException("An error occured while performing domain lookup.", email.toString(), dne);
                }
            }
            
            // Store DNS response in cache
            try
            {
                // A failed cache write is only logged; the lookup result is still used.
                updateCache(email.getDomain(), response);
            }
            catch (Exception ioe)
            {
                debug(("Unable to update DNS cache.  " + ioe.getMessage()));
            }
        }
        
        Enumeration answers = response.getAnswers();

        // No answers at all means the domain does not exist for this check.
        if (answers == null || (answers != null && !answers.hasMoreElements()))
        {
            throw new InvalidEmailException(email.getEmail(), InvalidEmailException.INVALID_DOMAIN_ERROR);
        }
        else if (debug)
        {
            // Reads only the first answer, and only for the log line.
            DnsRecord record = (DnsRecord) answers.nextElement();
            debug("Found DNS record for domain " + email.getDomain() + " :" + record.toString());
        }
    }
    
    
  /**  Tests if the e-mail address is valid at the user level.
      *  That is, if the user in the e-mail address is valid.
      *
      *  @exception com.elrorio.inspect.InvalidEmailException Thrown
      *  to indicate an unrecoverable error that has occured during
      *  the validation of the e-mail
      */
      private void checkUser() throws InvalidEmailException
      {
        BufferedReader smtpIn = null;
        DataOutputStream smtpOut = null;
        Socket con = null;
        String responseCode = null;
        // This call is outside the try, so its InvalidEmailException reaches the caller unchanged
        // instead of being wrapped below.
        String smtpHostname = checkMailExchanger();

        try
        {
            debug("Initiating USER level check of e-mail " + email.getEmail());
            debug("Connecting to SMTP server " + smtpHostname);

            // Every reply must be read before the next command, so each readResponse sees the
            // answer to the command just sent. The greeting and HELO codes are not checked.
            con = com.elrorio.inet.util.TimedSocket.getSocket(smtpHostname, SMTP_PORT, timeout);
            smtpIn = new BufferedReader(new InputStreamReader(con.getInputStream()));
            smtpOut = new DataOutputStream(con.getOutputStream());

            // Read greeting
            responseCode = readResponse(smtpIn);

            // Send HELO
            String ip = (heloAddress != null ? heloAddress : InetAddress.getLocalHost().getHostName());
            smtpOut.writeBytes("HELO " + ip + "\r\n");
            smtpOut.flush();
            debug("HELO " + ip);

            // Read response
            responseCode = readResponse(smtpIn);

            // Send MAIL FROM
            if (fromAddress != null)
            {
                // When fromAddress is not set, the sender is the address being checked.
                smtpOut.writeBytes("MAIL FROM:<" + fromAddress + ">\r\n");
                debug("MAIL FROM:<" + fromAddress + ">");
            }
            else
            {
                smtpOut.writeBytes("MAIL FROM:<" + email.getEmail() + ">\r\n");
                debug("MAIL FROM:<" + email.getEmail() + ">");
            }
            smtpOut.flush();
            responseCode = readResponse(smtpIn);

            // Only 5xx replies reject. 4xx replies, other codes and an empty reply let validation
            // continue.
            if (responseCode.startsWith("5"))
            {
                throw new InvalidEmailException(email.getEmail(), InvalidEmailException.INVALID_USER_ERROR);
            }

            // Send RCPT TO
            smtpOut.writeBytes("RCPT TO:<" + email.getEmail() + ">\r\n");
            smtpOut.flush();
            debug("RCPT TO:<" + email.getEmail() + ">");
            responseCode = readResponse(smtpIn);

            if (responseCode.startsWith("5"))
            {
                throw new InvalidEmailException(email.getEmail(), InvalidEmailException.INVALID_USER_ERROR);
            }
        }
        catch (SocketException rhe)
        {
            // SocketException is an IOException, so it must be caught first to keep its own
            // message.
            throw new InvalidEmailException("Unable to connect to SMTP server " + smtpHostname + " or connection dropped", email.toString(), rhe);
        }
        catch (IOException ioe)
        {
            throw new InvalidEmailException("An error occured while performing validating user", email.toString(), ioe);
        }
        finally
        {
            // No DATA or QUIT is sent. Closing the socket ends the session, so no message is
            // delivered.
            if (con != null)
            {
                try
                {
                    con.close();
                }
                catch (IOException ioe)
                {
                }
            }
        }
    }


  /**  Tests if the e-mail address has a valid syntax.
      *
      *  @exception com.elrorio.inspect.InvalidEmailException Thrown
      *  to indicate an unrecoverable error that has occured during
      *  the validation of the e-mail
      */
      private void checkSyntax() throws InvalidEmailException
      {
        debug("Initiating SYNTAX level check of e-mail " + email.getEmail());

        if (email != null)
        {
           if (!email.isValid())
            {
                throw new InvalidEmailException(email.getEmail(), InvalidEmailException.INVALID_SYNTAX_ERROR);
            }
        }
        else
        {
            throw new InvalidEmailException("", InvalidEmailException.INVALID_SYNTAX_ERROR);
        }
    }
    
    
  /**
    *  Checks whether the domain contained in the e-mail address is denied
    *
    */
    private void checkDeniedDomain() throws InvalidEmailException
    {
        // Only exact matches count: denying "example.com" does not deny "mail.example.com".
        if (denyDomains.contains(email.getDomain().toLowerCase()))
        {
            throw new InvalidEmailException(email.getEmail(), InvalidEmailException.DENIED_DOMAIN_ERROR);
        }
    }


  /** Tests if the e-mail address has a valid Mail Exchanger (MX) Record.
    *  This is done by querying the configured nameserver and determining
    *  if the domain has an MX Record
    *
    *  @exception com.elrorio.inspect.InvalidEmailException Thrown
    *  to indicate an unrecoverable error that has occured during
    *  the validation of the e-mail
    */
    private String checkMailExchanger() throws InvalidEmailException
    {
        debug("Initiating MX level check of e-mail " + email.getEmail());
        
        DnsResponse response = getDnsResponseCached(email.getDomain());
        
        if (response == null)
        {
            debug("Connecting to Nameserver " + nameServer);
            
            // Perform lookup
            Dns dns = new Dns();
            DnsRequest request = new DnsRequest(nameServer, email.getDomain());
            request.setTimeout(timeout);
            // 15 is the MX record type.
            request.setRecordType(15);

            try
            {
                response = dns.getResponse(request, ignoreDnsResponseLength);
            }
            catch (DnsException dne)
            {
                if (dne.getMessage() == null)
                {
                    throw new InvalidEmailException("An error occured while performing domain lookup.", email.toString(), dne);
                }
                else if (dne.getMessage().equals("Name not known (3)"))
                {
                    throw new InvalidEmailException(email.getEmail(), InvalidEmailException.INVALID_DOMAIN_ERROR);
                }
                else if (dne.getMessage().equals("Server failure (2)"))
                {
                    throw new InvalidEmailException(email.getEmail(), InvalidEmailException.INVALID_MX_ERROR);
                }
                else
                {
                    throw new InvalidEmailException("An error occured while performing domain lookup.", email.toString(), dne);
                }
            }
            
            // Store DNS response in cache
            try
            {
                updateCache(email.getDomain(), response);
            }
            catch (Exception ioe)
            {
                debug(("Unable to update DNS cache.  " + ioe.getMessage()));
            }
        }        

        // The returned hostname may be null when no usable record is found.
        return getSmtpHostname(response);
    }


  /**
    *  Gets the SMTP hostname
    */
    private String getSmtpHostname(DnsResponse response) throws InvalidEmailException
    {
        String smtpHostname = null;
        Enumeration answers = response.getAnswers();

        // If no MX record, then try to resolve domain
        if (answers == null || (answers != null && !answers.hasMoreElements()))
        {
            try
            {
                debug("No MX record found.  Attempting to locate SMTP server");
                
                Address address = null;

                Dns dns = new Dns();
                DnsRequest request = new DnsRequest(nameServer, email.getDomain());
                request.setTimeout(timeout);
                // 1 is the address record type. This query is the fallback when the domain
                // publishes no MX records.
                request.setRecordType(1);
                response = dns.getResponse(request, ignoreDnsResponseLength);
                
                answers = response.getAnswers();
                
                // The first address record is used even if others follow.
                while (answers.hasMoreElements())
                {
                    DnsRecord obj = (DnsRecord) answers.nextElement();
                    
                    debug("Found DNS record: " + obj.toString());
                    
                    if (obj instanceof Address)
                    {
                        address = (Address) obj;
                        break;
                    }
                }
                
                if (address != null)
                {
                    InetAddress inetAddr = address.getInetAddress();
                    
                    // Opening the connection is the test. If port 25 refuses, the exception
                    // becomes an MX error below. Closing the input stream also closes the socket.
                    debug("Attempting to connect to port 25 for Address record with IP: " + inetAddr);
                    
                    // Attempt to connect to port 25
                    Socket s = new Socket();
                    InputStream in = null;
                    try
                    {
                        s.connect(new InetSocketAddress(inetAddr, SMTP_PORT), timeout);
                        in = s.getInputStream();
                    }
                    catch (IOException ioe)
                    {
                        s.close();
                        throw ioe;
                    }
                    
                    // Domain exposes Smtp server on port 25
                    if (in != null)
                    {
                        // Returns the IP text rather than a name, so checkUser connects to this
                        // address.
                        smtpHostname = inetAddr.getHostAddress();
                        
                        debug("Established connection on port 25 with address " + smtpHostname);
                        
                        in.close();
                        return smtpHostname;
                    }
                    else
                    {
                        throw new InvalidEmailException(email.getEmail(), InvalidEmailException.INVALID_MX_ERROR);
                    }
                }
                else
                {
                    debug("Unable to resolve Address record for domain: " + email.getDomain());
                    throw new InvalidEmailException(email.getEmail(), InvalidEmailException.INVALID_MX_ERROR);
                }
            }
            catch (Exception e)
            {
                // Every failure in this branch ends as INVALID_MX_ERROR, including the
                // InvalidEmailException thrown above.
                throw new InvalidEmailException(email.getEmail(), InvalidEmailException.INVALID_MX_ERROR);
            }
        }
        // MX record found
        else
        {
            Object[] exchanges = null;
            // All answers are collected, not only MX ones, since the response can also hold CNAME
            // or address records.
            Vector tmpAnswers = new Vector();

            // Put elements in vector
            while (answers.hasMoreElements())
            {
                tmpAnswers.add(answers.nextElement());
            }

           // Convert to array
            exchanges = tmpAnswers.toArray();

            //Sort record
            Arrays.sort(exchanges, new MailExchangerComparator());

            // Determines the datatype of the first record
            DnsRecord record = (DnsRecord) exchanges[0];

            // If the first record is not an MX record, take the first MX record that follows
            if (!(record instanceof MailExchanger))
            {
                // When no record is an MX, record keeps the first sorted entry. The checks below
                // then fall back to a CNAME target or an address host name.
                for (int i = 1; i < exchanges.length; i++)
                {
                    DnsRecord tmpRecord = (DnsRecord) exchanges[i];

                    if (tmpRecord instanceof MailExchanger)
                    {
                        record = tmpRecord;
                        break;
                    }
                }
            }

            // Extract SMTP hostname
            if (record instanceof MailExchanger)
            {
                smtpHostname = ((MailExchanger) record).getMX();
            }
            else if (record instanceof CanonicalName)
            {
                smtpHostname = ((CanonicalName) record).getCanonicalName();
            }
            else if (record instanceof Address)
            {
                try
                {
                    InetAddress addr = ((Address) record).getInetAddress();
                    // Any exception here leaves smtpHostname null.
                    smtpHostname = addr.getHostName();
                }
                catch (Exception e)
                {
                }
            }
        }

        debug("Located SMTP hostname " + smtpHostname);
        
        return smtpHostname;
    }


  /** Validates the e-mail accordingly to the inspection-level set.
    *
    *  @param emailString E-mail to validate
    *  @exception com.elrorio.inspect.InvalidEmailException Thrown
    *  to indicate an unrecoverable error that has occured during
    *  the validation of the e-mail
    */
    public void validate(String emailString) throws InvalidEmailException
    {
        // One lock covers the whole run, because email and the DNS cache are instance state used
        // by every check. Concurrent calls on one instance run one after another.
        synchronized (this)
        {
            // Init DNS cache
            try
            {
                // A cache that cannot be read is only logged, and lookups then go to the
                // nameserver.
                initCache();
            }
            catch (Exception ioe)
            {
                debug("Unable to load DNS cache. " + ioe.getMessage());
            }
            
            // Replaced on each call and read by every check method, which is why those methods
            // take no parameter.
            email = new EmailAddress(emailString);
        
            debug("Validation started");
        
            long start = System.currentTimeMillis();
        
            // A level value matching no case runs no checks, so any address passes.
            switch (inspectionLevel.getLevel())
            {
                case (EmailInspectionLevel.SYNTAX_VALIDATION):
                {
                    checkSyntax();
                }
                break;
    
                case (EmailInspectionLevel.DOMAIN_VALIDATION):
                {
                    checkSyntax();
                    checkDeniedDomain();
                    checkDomain();
                }
                break;
    
               // The MX level does not run checkDomain. A missing MX falls back to the address
               // lookup in getSmtpHostname.
               case (EmailInspectionLevel.MX_VALIDATION):
                {
                    checkSyntax();
                    checkDeniedDomain();
                    checkMailExchanger();
                }
                break;
    
               case (EmailInspectionLevel.USER_VALIDATION):
                {
                    checkSyntax();                    
                    checkDeniedDomain();
                    // checkUser finds the mail host itself through checkMailExchanger, so the MX
                    // check runs here too.
                    checkUser();
                }
                break;
            }
    
            long end = System.currentTimeMillis();
            debug("Validation completed in " + (end - start) + " milliseconds");
        }
    }    
           

  /**
    *  Gets the socket timeout value used to connect to SMTP server
    *
    */
    public int getTimeout()
    {
        return timeout;
    }


  /**
    *  Sets the socket timeout value used to connect to SMTP server
    *  The default value is 10000, or 10 seconds
    *
    *  @param timeout socket timeout, in milliseconds
    */
    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }


  /**
    *  Gets the HELO value (client IP or host name) used for
    *  SMTP lookups.  The default is null, thus using the host
    *  name of the machine
    */
    public String getHeloAddress()
    {
        return heloAddress;
    }


  /**
    *  Sets the HELO value (client IP or host name) used for
    *  SMTP lookups.  The default is null, thus using the host
    *  name of the machine
    */
    public void setHeloAddress(String helo)
    {
        heloAddress = helo;
    }
}
