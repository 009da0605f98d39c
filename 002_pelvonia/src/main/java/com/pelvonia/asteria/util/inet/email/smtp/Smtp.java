package com.pelvonia.asteria.util.inet.email.smtp;

import com.pelvonia.asteria.util.inet.email.EmailAddress;
import com.pelvonia.asteria.util.inet.email.EmailAddressList;
import com.pelvonia.asteria.util.inet.email.EmailMessage;
import com.pelvonia.asteria.util.inet.email.mime.MimeHeader;
import com.pelvonia.asteria.util.inet.util.DataCodec;
import com.pelvonia.asteria.util.inet.util.OAuth2Util;
import com.pelvonia.asteria.util.inet.util.socket.TimedSocket;
import com.pelvonia.asteria.util.mime.Encoder;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * Simple IO SMTP email client.  This class can be used by clients to send
 * email messages to SMTP servers for mail delivery.  A number of methods
 * are provided to send basic SMTP commands to a server.
 * <p>
 * <p>Usage of this class requires basic knowledge of the SMTP protocol.</p>
 *
 * @see com.pelvonia.asteria.util.inet.email.pop.Pop
 */
@SuppressWarnings({"java:S1133", "java:S1161", "java:S112", "java:S1774", "java:S1854", "java:S1118", "java:S108", "java:S2589", "java:S1192", "java:S5411", "java:S1488", "java:S1168", "java:S6204", "java:S5826", "java:S1128", "java:S4769", "java:S1068", "java:S131", "java:S3457", "java:S115"})
public class Smtp implements Serializable {
	
	private static final long serialVersionUID = -3871885124957662416L;

    //variables
    protected transient BufferedOutputStream _smtpOut = null;
    // Connection state is transient, so a deserialized instance must call connect() before any
    // command.
    protected transient BufferedReader _smtpIn = null;
    protected transient Socket _smtpConn = null;
    protected String                    _hostname = ""; //default hostname of localhost
    protected String                    _heloAddress;
    // A concurrent queue lets listeners be added or removed while events are being fired, without
    // taking the object lock.
    private transient ConcurrentLinkedQueue<SmtpListener> _smtpListeners = new ConcurrentLinkedQueue<>();
    protected boolean                   _debug = false;
    protected int                       _connectTimeout = 30000; //30 second timeout
    protected int                       _port = 25; //default SMTP port
    protected int                       _readTimeout = 30000; //30 second tiemout
    private transient java.io.PrintStream _debugStream = System.out;

    //the following two variables are used only if you need to override the
    //from and to addresses in the envelope and not associate it with the
    //correct fields in the email headers
    private String _fromAddress;
    private String _toAddress;

    protected String                    _proxyHostname = null;
    protected int                       _proxyPort = 1080;
    protected String                    _proxyUsername = null;
    protected String                    _proxyPassword = null;
    protected String                    _proxyType = "SOCKS5";

    //constants
    
    /**
     * LOGIN authentication mode for SMTP servers
     */
    public static final int AUTH_LOGIN = 0;

    /**
     * CRAM-MD5 authentication mode for SMTP servers
     */
    public static final int AUTH_CRAM_MD5 = 1;

    /**
     * PLAIN authentication for SMTP servers
     */
    public static final int AUTH_PLAIN = 2;

    /**
     * XOAUTH2 authentication for OAuth2 authentication servers
     */
    public static final int AUTH_OAUTH2 = 3;

    /**
     * Default command length.
     */
    public static final int DEFAULT_COMMAND_LENGTH = 512;

    private static final int    DEFAULT_PROXY_PORT = 1080;
    private static final String DEFAULT_PROXY_TYPE = "SOCKS5";


    /**
     * Creates a new instance of Smtp
     */
    public Smtp() {

    }

    /**
     * Creates a new instance of Smtp
     *
     * @param hostname description of server to use
     */
    public Smtp(String hostname) {
        this();
        _hostname = hostname;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        _smtpListeners = new ConcurrentLinkedQueue<>();
        _debugStream = System.out;
    }

    /**
     * Set the connection timeout used when attempting to connect to the
     * mail server;
     *
     * @param timeout the time in milliseconds to fail on a connection request
     * @see #getConnectTimeout
     */
    public void setConnectTimeout(int timeout) {
        _connectTimeout = timeout;
    }

    /**
     * Get the connection timeout used when attempting to connect to the
     * mail server;
     *
     * @return timeout the time in milliseconds to fail on a connection request
     * @see #setConnectTimeout
     */
    public int getConnectTimeout() {
        return _connectTimeout;
    }

    /**
     * Determine if connected to mail server
     *
     * @return true if connected to mail server, false otherwise
     */
    public boolean isConnected() {
        // A non-null _smtpOut marks a live session, and every call costs a NOOP round trip to the
        // server.
        if (_smtpOut != null) {
            boolean connected = true;

            try {
                String response = issueCommand("NOOP");

                // 421 and 221 both mean the server is closing the channel; readResponse returns
                // 421 rather than throwing.
                if (response.startsWith("421") || response.startsWith("221")) {
                    connected = false;
                }
            } catch (SmtpException se) {
                //if we get a this error, then NOOP is unimplemented so assume
                //we are still connected
                if (se.getMessage().startsWith("500")) {
                    connected = true;
                } else {
                    // Any other 5xx reply or I/O failure is treated as disconnected.
                    connected = false;
                }
            }

            return connected;
        } else {
            return false;
        }
    }

    /**
     * Set debug status for this object.
     *
     * @param debug indicates if we should output debugging statements
     * @see #isDebug
     */
    public void setDebug(boolean debug) {
        _debug = debug;
    }

    /**
     * Indicates if we should be outputting debugging statements
     *
     * @return true if we should output debugging statements
     * @see #setDebug
     */
    public boolean isDebug() {
        return _debug;
    }

    /**
     * Sets a special output stream for which to send debugging information to.
     * By default, this value is set equal to standard output.
     *
     * @param debugStream description of stream to send debug info
     * @see #getDebugStream
     */
    public void setDebugStream(PrintStream debugStream) {
        _debugStream = debugStream;
    }

    /**
     * Retrieves debug stream description
     *
     * @return returns description of stream to send debug info
     * @see #setDebugStream
     */
    public PrintStream getDebugStream() {
        return _debugStream;
    }

    /**
     * Set the hostname to identify our system when using HELO/EHLO commands
     * with the server.   If none is specified, then InetAddress.getLocalHost()
     * is used.    If unable to retrieve either, then 'localhost' is used.
     *
     * @param heloAddress with which to identify system in HELO/EHLO commands
     */
    public void setHeloAddress(String heloAddress) {
        _heloAddress = heloAddress;
    }

    /**
     * Sets description for this object.
     *
     * @param hostname new description for this mail server
     * @see #getHostname
     */
    public void setHostname(String hostname) {
        // Taken under the same lock as connect(), so the hostname cannot change while a connection
        // is being opened.
        synchronized (this) {
            _hostname = hostname;
        }
    }

    /**
     * Gets description for this object.
     *
     * @return description for this mail server
     * @see #setHostname
     */
    public String getHostname() {
        return _hostname;
    }

    /**
     * Sets port number for this mail server.  Default port SMTP port is 25.
     * Some servers may use alternate ports.
     *
     * @param port port number for this mail server.
     * @see #getPort
     */
    public void setPort(int port) {
        _port = port;
    }

    /**
     * Gets port number for this mail server.  Default port SMTP port is 25.
     * Some servers may use alternate ports.
     *
     * @return port number for this mail server.
     * @see #setPort
     */
    public int getPort() {
        return _port;
    }

    /**
     * Sets default read timeout to SO_TIMEOUT on socket.  A ReadTimeout of
     * zero is interpreted as an infinite timeout. Timeout is in milliseconds.
     * Default timeout is 30 seconds.
     *
     * @param timeout timeout for read operations in milliseconds.
     * @see #getReadTimeout
     */
    public void setReadTimeout(int timeout) {
        _readTimeout = timeout;
    }

    /**
     * Gets default read timeout on socket.  A ReadTimeout of
     * zero is interpreted as an infinite timeout. Timeout is in milliseconds.
     * Default timeout is 30 seconds.
     *
     * @return timeout for read operations in milliseconds
     * @see #setReadTimeout
     */
    public int getReadTimeout() {
        return _readTimeout;
    }

    /**
     * Sets the proxy authentication that will be used to authenticate
     * with proxy server
     *
     * @param proxyUsername username used to authenticate with proxy
     * @param proxyPassword password used to authenticate with a proxy
     */
    public void setProxyAuthentication(String proxyUsername, String proxyPassword) {
        _proxyUsername = proxyUsername;
        _proxyPassword = proxyPassword;
    }

    /**
     * Sets the proxy server that will be used to connect through
     *
     * @param proxyHostname hostname of proxy server
     * @param proxyPort     port number of proxy server
     */
    public void setProxyHost(String proxyHostname, int proxyPort) {
        _proxyHostname = proxyHostname;
        _proxyPort = proxyPort;
    }

    /**
     * Sets the type of proxy server
     *
     * @param proxyType type of proxy
     */
    public void setProxyType(String proxyType) {
        _proxyType = proxyType;
    }

    /**
     * Clears proxy server connection information
     */
    public void clearProxySettings() {
        setProxyAuthentication(null, null);
        setProxyHost(null, DEFAULT_PROXY_PORT);
        setProxyType(DEFAULT_PROXY_TYPE);
    }

    /**
     * Adds a listener for changes to this object.
     *
     * @param listener new listener for changes to this object.
     * @see #removeSmtpListener
     */
    public void addSmtpListener(SmtpListener listener) {
        _smtpListeners.add(listener);
    }

    /**
     * Connect to server.
     *
     * @exception SmtpException if connection cannot be established
     */
    public void connect() throws SmtpException {
        synchronized (this) {
            try {
                // The proxy is used only when a proxy hostname is set; clearProxySettings() resets
                // it to null.
                if (_proxyHostname == null) {
                    _smtpConn = TimedSocket.getSocket(_hostname, _port, _connectTimeout);
                } else {
                    _smtpConn = TimedSocket.getSocket(_hostname, _port, _connectTimeout, _proxyHostname, _proxyPort, _proxyUsername, _proxyPassword, _proxyType);
                }
                // Zero or a negative value leaves the socket's own default timeout in place.
                if (_readTimeout > 0) {
                    _smtpConn.setSoTimeout(_readTimeout);
                }

                // ISO-8859-1 maps every byte to one char, so no server reply can fail to decode.
                _smtpIn = new BufferedReader(new InputStreamReader(_smtpConn.getInputStream(), "8859_1"));
                _smtpOut = new BufferedOutputStream(_smtpConn.getOutputStream());
                
                // Listeners are told of the connection before the greeting has been read or
                // checked.
                fireSmtpConnected(_hostname);

                //read initial welcome and ignore it
                readResponse();

                //write a helo to get configuration options from server
                String ip = null;
                if ((_heloAddress != null) && (_heloAddress.trim().length() > 0)) {
                    ip = _heloAddress;
                } else {
                    try {
                        ip = InetAddress.getLocalHost().getHostName();
                    } catch (UnknownHostException uh) {
                        ip = "localhost";
                    }
                }

                // A 5xx reply or I/O error on EHLO falls back to HELO; a failing HELO propagates
                // to the caller.
                try {
                    writeCommand(_smtpOut, "EHLO " + ip);
                    readResponse();
                } catch (Exception ez) {
                    writeCommand(_smtpOut, "HELO " + ip);
                    readResponse();
                }
            } catch (IOException ioe) {
                // Only IOException is wrapped here; an SmtpException from a 5xx greeting or HELO
                // passes through unchanged.
                throw new SmtpException("an I/O error occured: " + ioe.getMessage(), ioe);
            }
        }
    }

    /**
     * Disconnect from server
     *
     * @exception SmtpException if connection cannot be terminated
     */
    public void disconnect() throws SmtpException {
        synchronized (this) {
            try {
                // Does nothing when never connected, but the disconnected event below still fires.
                if (_smtpOut != null) {
                    try {
                        writeCommand(_smtpOut, "QUIT");
                        readResponse();
                    } finally {
                        _smtpConn.close();
                        // Clearing _smtpOut is what makes isConnected() report false afterwards.
                        _smtpOut = null;
                        _smtpIn = null;
                        _smtpConn = null;
                    }
                }
            } catch (IOException ioe) {
                throw new SmtpException("I/O error during disconnect", ioe);
            }
        }
        // Fired outside the lock and also when no connection existed.
        fireSmtpDisconnected(_hostname);
    }

    /**
     * Issue a command to the server.
     *
     * @param command to issue to server
     * @return text response from server
     * @exception SmtpException  if command cannot be issued
     */
    public String issueCommand(String command) throws SmtpException {
        String response = null;

        synchronized (this) {
            try {
                // Before connect() _smtpOut is null, and the resulting NullPointerException is
                // wrapped in an SmtpException.
                writeCommand(_smtpOut, command);
                response = readResponse();
            } catch (Exception ioe) {
                throw new SmtpException(ioe.getMessage(), ioe);
            }
        }

        return response;
    }

    /**
     * Perform a login to the server.
     *
     * @param username to login with 
     * @param password to use when connecting
     * @param authentication one of the AUTH_ modes
     * @exception SmtpException thrown if exception occurs during login
     */
    public void login(String username, String password, int authentication, Boolean isSendWithOneLineForAuthCommandWhenOAuthAuthenticating) throws SmtpException {
        // An unknown mode sends nothing and raises no error.
        if (authentication == AUTH_LOGIN) {
            loginPass(username, password);
        } else if (authentication == AUTH_CRAM_MD5) {
            loginCRAMMD5(username, password);
        } else if (authentication == AUTH_OAUTH2) {
            // Only this branch reads the flag, and it is unboxed there, so it must be non-null for
            // AUTH_OAUTH2.
            loginOAuth(username, password, isSendWithOneLineForAuthCommandWhenOAuthAuthenticating);
        } else if (authentication == AUTH_PLAIN) {
            loginPlain(username, password);
        }
    }

    /**
     * Perform a login to the server using AUTH LOGIN authentication.
     *
     * @param username to login with
     * @param password to use when connecting
     * @exception SmtpException thrown if exception occurs during login
     */
    public void login(String username, String password) throws SmtpException {

        login(username, password, AUTH_LOGIN, null);
    }

    /**
     * Removes a listener for changes to this object
     *
     * @param listener listener to stop receiving information about
     *                 changes to this object.
     * @see #addSmtpListener
     */
    public void removeSmtpListener(SmtpListener listener) {
        _smtpListeners.remove(listener);
    }

    /**
     * Send an email message to the server.
     *
     * @param message to send to server
     * @param from    address to use in envelope
     * @param to      address to use in envelope
     * @exception SmtpException  thrown if a socket exception occurs during message send
     */
    public void send(EmailMessage message, String from, String to) throws SmtpException {
        // These overrides hold for this send only.
        synchronized (this) {
            _fromAddress = from;
            _toAddress = to;
            try {
                send(message);
            } finally {
                _fromAddress = null;
                _toAddress = null;
            }
        }
    }

    /**
     * Send an email message to the server.
     *
     * @param message to send to server
     * @exception SmtpException  thrown if a socket exception occurs during message send
     */
    @SuppressWarnings("unused")
	public void send(EmailMessage message) throws SmtpException {
        synchronized (this) {
            //extract headers from message
            MimeHeader from = message.getHeader("From");
            MimeHeader to = message.getHeader("To");
            MimeHeader cc = message.getHeader("Cc");
            MimeHeader bcc = message.getHeader("Bcc");

            if (from == null) {
                throw new SmtpException("From address not defined");
            }

            // One of To, Cc or Bcc is enough; a missing To header yields an empty list, so only Cc
            // and Bcc recipients are sent.
            if ((to == null) && (cc == null) && (bcc == null)) {
                throw new SmtpException("To or Cc or Bcc address not defined");
            }

            try {
                //send MAIL command
                EmailAddressList fromList = (_fromAddress != null) ? new EmailAddressList(_fromAddress) : new EmailAddressList(from.getValue());
                List<EmailAddress> fromAddresses = fromList.getEmailAddresses();

                Iterator iterator = fromAddresses.iterator();
                if (iterator.hasNext()) {
                    EmailAddress email = (EmailAddress) iterator.next();
                    writeCommand(_smtpOut, "MAIL FROM:<" + email.getEmail() + ">");
                    readResponse();
                }

                //send RCPT command
                EmailAddressList toList = (_toAddress != null) ? new EmailAddressList(_toAddress) : new EmailAddressList((to != null) ? to.getValue() : "");
                List<EmailAddress> toAddresses = toList.getEmailAddresses();

                for (EmailAddress email : toAddresses) {
                    writeCommand(_smtpOut, "RCPT TO:<" + email.getEmail() + ">");
                    readResponse();
                }

                //multiple CC addresses are separated by commas
                if (cc != null) {
                    EmailAddressList ccList = new EmailAddressList(cc.getValue());
                    List<EmailAddress> ccAddresses = ccList.getEmailAddresses();

                    for (EmailAddress email : ccAddresses) {
                        writeCommand(_smtpOut, "RCPT TO:<" + email.getEmail() + ">");
                        readResponse();
                    }
                }

                //multiple BCC addresses are separated by commas
                if (bcc != null) {
                    EmailAddressList bccList = new EmailAddressList(bcc.getValue());
                    List<EmailAddress> bccAddresses = bccList.getEmailAddresses();

                    for (EmailAddress email : bccAddresses) {
                        writeCommand(_smtpOut, "RCPT TO:<" + email.getEmail() + ">");
                        readResponse();
                    }
                }

                //send DATA command
                writeCommand(_smtpOut, "DATA");
                // The 354 reply is not a 5xx code, so it passes readResponse without an exception.
                readResponse();

                //finally, write out content
                byte[] messageData = escapePeriods(message.getMessage());
                // Dot-stuffing must happen before the body is written, or a line holding a single
                // period would end DATA early.
                writeBytes(_smtpOut, messageData);

                //signal end of data
                writeCommand(_smtpOut, "\r\n.");
                // "\r\n." plus the CRLF from writeCommand forms the terminator; a body "hi\r\n" is
                // followed by "\r\n.\r\n".
                readResponse();
            } catch (Exception ioe) {
                // The first failing command, such as a rejected RCPT, stops the sequence, and no
                // further commands are sent.
                throw new SmtpException(ioe.getMessage(), ioe);
            }
        }
    }

    

    /**
     * Fires smtpCommand event to all SmtpListeners
     *
     * @param command command that was sent to server
     */
    protected void fireSmtpCommand(String command) {
        // The queue iterator is weakly consistent, so listeners added during the loop may or may
        // not be called.
        Iterator<SmtpListener> iter = _smtpListeners.iterator();

        while (iter.hasNext()) {
            iter.next().commandSent(command);
        }
    }

    /**
     * Fires smtpConnected event to all SmtpListeners
     *
     * @param hostname description of host connected to
     */
    protected void fireSmtpConnected(String hostname) {
        Iterator<SmtpListener> iter = _smtpListeners.iterator();

        while (iter.hasNext()) {
            iter.next().connected(hostname);
        }
    }

    /**
     * Fires smtpDisconnected event to all SmtpListeners
     *
     * @param hostname description of host disconnected from
     */
    protected void fireSmtpDisconnected(String hostname) {
        Iterator<SmtpListener> iter = _smtpListeners.iterator();

        while (iter.hasNext()) {
            iter.next().disconnected(hostname);
        }
    }

    /**
     * Fires smtpResponse event to all SmtpListeners
     *
     * @param response response received from server
     */
    protected void fireSmtpResponse(String response) {
        Iterator<SmtpListener> iter = _smtpListeners.iterator();

        while (iter.hasNext()) {
            iter.next().responseReceived(response);
        }
    }

    /**
     * Method readResponse
     *
     * @return The SMTP response
     * @throws IOException when I/O exception occurs
     * @throws SmtpException when SmtpException occurs
     */
    protected String readResponse() throws IOException, SmtpException {
        return readResponse(false);
    }

    /**
     * Reads a server response.  With readOneLine set, only a single line is
     * read and the reply code is not checked for being numeric.
     */
    protected String readResponse(boolean readOneLine) throws IOException, SmtpException {
        // Multi-line replies are joined, with each line ending in CRLF.
        StringBuilder            response = new StringBuilder();
        String line;
        boolean done = false;

        do {
            if ((line = _smtpIn.readLine()) != null) {
                debug(line);
                response.append(line).append("\r\n");

                //line should start with a number, put this in a try/catch for safety
                try {
                    if (!readOneLine) {
                        // Only the first character must be a digit; readOneLine skips this check
                        // for challenge lines.
                        Integer.parseInt(line.substring(0, 1));
                    }
                } catch (NumberFormatException nfe) {
                    throw new SmtpException("Unexpected response from SMTP server " + line);
                }

                // Every 5xx line throws, even in single-line mode.
                if (line.startsWith("5")) {
                    throw new SmtpException(line);
                }

                // Of the 4xx codes only 451 throws; others such as 421 are returned to the caller.
                if (line.startsWith("451")) {
                    throw new SmtpException(line);
                }

                //if we get a '250' response code, then we are done with this command
                //but if we get a '250-', we'll have to read another line
                if (readOneLine || !(line.length() > 3 && line.substring(3, 4).equals("-"))) {
                    done = true;
                }
            } else {
                // End of stream before a complete reply means the server closed the connection.
                throw new IOException("connection closed by SMTP server");
            }
        } while (!done);

        fireSmtpResponse(response.toString());

        return response.toString();
    }

    /**
     * Method writeBytes
     *
     * @param writer byte array to write
     * @param data   The data to write
     * @throws IOException when I/O exception occurs
     */
    private void writeBytes(BufferedOutputStream writer, byte[] data) throws IOException {
        writer.write(data, 0, data.length);
        writer.flush();
    }

    /**
     * Method writeCommand
     *
     * @param writer writer to write
     * @param line   One line of data
     * @throws IOException when I/O exception occurs
     */
    protected void writeCommand(OutputStream writer, String line) throws IOException {
        debug(line);
        line = line + "\r\n";

        // Characters outside US-ASCII become '?', so commands must be ASCII; base64 credentials
        // always are.
        byte[] data = line.getBytes(StandardCharsets.US_ASCII);

        writer.write(data, 0, data.length);
        writer.flush();
        // Listeners receive the line with its trailing CRLF.
        fireSmtpCommand(line);
    }

    

    /**
     * Method debug
     *
     * @param line description of response line
     */
    private void debug(String line) {
        if (_debug) {
            _debugStream.println(line);
        }
    }

    /**
     * Doubles every period that directly follows a CR or LF, so that the
     * message body cannot end the DATA section early.
     *
     * @param data description of mime content
     * @return fixed description of mime content
     */
    private byte[] escapePeriods(byte[] data) {
        // The input "a\r\n.b" becomes "a\r\n..b"; a period at byte 0 is left single because
        // previous starts at 0.
        java.io.ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte lf = 10;
        byte cr = 13;
        byte period = 46;
        byte previous = 0;
        byte current = 0;

        for (int i=0; i<data.length; i++) {
            current = data[i];

            // A period after CR alone is also doubled, and for input "\n.." only the first period
            // is doubled, since previous is then a period.
            if ((current == period) && ((previous == lf) || (previous == cr))) {
                bout.write(current);
                bout.write(current);
            } else {
                bout.write(current);
            }

            previous = current;
        }

        return bout.toByteArray();
    }

    /**
     * Method loginCRAMMD5
     *
     * @param username to login with
     * @param password to use when connection
     * @exception SmtpException  thrown if a socket exception occurs during login
     */
    private void loginCRAMMD5(String username, String password) throws SmtpException {
        String response = null;
        String command = "AUTH CRAM-MD5";

        try {
            writeCommand(_smtpOut, command);
            // Listeners get this command a second time here, without the CRLF that writeCommand
            // adds.
            fireSmtpCommand(command);

            // Single-line mode is needed because the 334 challenge must be read without waiting
            // for more lines.
            response = readResponse(true);

            StringTokenizer tokenizer = new StringTokenizer(response);
            String          value = null;

            //If we only have1 token, read another line
            if (tokenizer.countTokens() == 1) {
                // A reply with one token holds no challenge, so the challenge is taken from the
                // next line.
                value = readResponse(true);
            } else {
                tokenizer.nextToken(); //skip the first token (should be 334)
                value = tokenizer.nextToken();
            }

            //calculate CRAM-MD5 string based on RFC-2195
           
            //decode the base64 challenge
        	byte[] data = Encoder.decode (value.getBytes (), "base64");           	
        	        	
        	String macResultString = "";
        	try{
        		SecretKeySpec keyspec = new SecretKeySpec( DataCodec.castToBytes(password.toCharArray()), "HmacMd5");            	
            	Mac mac  = Mac.getInstance("HmacMd5");
            	mac.init(keyspec);        
            	byte[] macResult =  mac.doFinal( data );
            	// The 16-byte HMAC-MD5 result becomes 32 lowercase hex characters.
            	macResultString = Hex.encodeHexString(macResult);	        	
        	} catch(Throwable e){}
          
            // The response format is the username, a space, and then the hex digest.
            String combined = username + " " + macResultString;

            // A MIME encoder with a 512-character line length keeps inputs up to 384 bytes on one
            // line; longer output is split by CRLF.
            @SuppressWarnings("deprecation")
            Base64.Encoder base64 = Base64.getMimeEncoder(DEFAULT_COMMAND_LENGTH, new String("\r\n").getBytes());
            
            writeCommand(_smtpOut, base64.encodeToString(combined.getBytes(StandardCharsets.US_ASCII)) );
            response = readResponse();
        } catch (IOException ioe) {
            throw new SmtpException("I/O error occured", ioe);
        }
    }

    /**
     * Perform login to server.
     *
     * @param username to login with
     * @param password to use when connecting
     * @exception SmtpException thrown if a socket exception occurs during login
     */
    private void loginPass(String username, String password) throws SmtpException {
        synchronized (this) {
            try {
                writeCommand(_smtpOut, "AUTH LOGIN");
                // The 334 prompt is read but its text is not checked before the username is sent.
                readResponse();

            	@SuppressWarnings("deprecation")
				Base64.Encoder base64 = Base64.getMimeEncoder(DEFAULT_COMMAND_LENGTH, new String("\r\n").getBytes());

            	// The charset affects only the bytes that are encoded; the base64 text itself is
            	// always ASCII.
            	String encUsername = base64.encodeToString( username.getBytes(StandardCharsets.UTF_8) );
            	writeCommand(_smtpOut, encUsername);
                readResponse();
            	
            	String encPassword = base64.encodeToString( password.getBytes(StandardCharsets.UTF_8) );
            	writeCommand(_smtpOut, encPassword);   
                readResponse();
            	
            } catch (IOException ioe) {
                throw new SmtpException("an I/O error occured: " + ioe.getMessage(), ioe);
            }
        }
    }
    
    private void loginPlain(String username, String password) throws SmtpException {
        synchronized (this) {
            try {
                writeCommand(_smtpOut, "AUTH PLAIN");
                readResponse();

            	@SuppressWarnings("deprecation")
				Base64.Encoder base64 = Base64.getMimeEncoder(DEFAULT_COMMAND_LENGTH, new String("\r\n").getBytes());

            	// For PLAIN, username "bob" and password "pw" give "bob\0bob\0pw", with the
            	// username used as both identities.
            	String encUsername = username + (char) 0 + username + (char) 0 + password;
            	encUsername = base64.encodeToString( encUsername.getBytes(StandardCharsets.UTF_8) );
            	
            	writeCommand(_smtpOut, encUsername);
                readResponse();
                                	
            } catch (IOException ioe) {
                throw new SmtpException("an I/O error occured: " + ioe.getMessage(), ioe);
            }
        }
    }

    /**
     * Perform login to server.
     *
     * @param username to login with
     * @param token OAuth2 access token
     * @exception SmtpException thrown if a socket exception occurs during login
     */
    private void loginOAuth(String username, String token, Boolean isSendWithOneLineForAuthCommandWhenOAuthAuthenticating) throws SmtpException {
        synchronized (this) {
            String saslToken = OAuth2Util.formatSaslXoauth2(username, token);
            
            try {
            	// A null flag throws NullPointerException on unboxing, which is not caught here.
            	if(isSendWithOneLineForAuthCommandWhenOAuthAuthenticating) {
            		writeCommand(_smtpOut, "AUTH XOAUTH2 " + saslToken);
                    readResponse();            		
            	} else {
            		writeCommand(_smtpOut, "AUTH XOAUTH2");
                    // Single-line mode reads the 334 continuation that precedes the token.
                    readResponse(true);
                	writeCommand(_smtpOut, saslToken);   
                    readResponse();
            	}                                 	            	
            } catch (IOException ioe) {
                throw new SmtpException("an I/O error occured: " + ioe.getMessage(), ioe);
            }
        }
    }    
}
