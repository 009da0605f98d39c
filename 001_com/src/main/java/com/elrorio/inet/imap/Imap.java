package com.elrorio.inet.imap;

import com.elrorio.inet.email.EmailMessage;
import com.elrorio.inet.mime.MimeHeader;
import com.elrorio.inet.util.Base64;
import com.elrorio.inet.util.MD5;
import com.elrorio.inet.util.TimedSocket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * 
 * <p>The Imap class is a simple client for the IMAPREV1 (Internet Message Access Protocol) standard.  It can be used to 
 * access, download, list, and remove email messages on a remote server.</p>
 *
 * <p>This class implements the IMAP protocol as specified in RFC 2060, the IMAP4R1 specification. You can read about IMAP at
 * <a target="_blank" href="https://www.ietf.org/rfc/rfc2060.txt">https://www.ietf.org/rfc/rfc2060.txt</a>.</p>
 *
 * <h4>Imap Example</h4>
 *
 * <div class="fragment">
 * <pre>
 *
 * public class Example {
 *
 *  public static void main(String[] args) {
 *    try {
 *       Imap imap = new Imap(hostname, username, password);
 *       imap.connect();
 *
 *       // count the number of messages
 *       int messages = imap.getMessageCount();
 *       System.out.println("Found " + messages + " messages");
 *
 *       // now print out the the contents of each message
 *       for (int n = 0; n < messages; n++) {
 *          EmailMessage m = imap.getMessage(n + 1);
 *          System.out.println("\nMessage " + n);
 *          System.out.println("Date: " + m.getHeader("Date"));
 *          System.out.println("From: " + m.getHeader("From"));
 *          System.out.println("To: " + m.getHeader("To"));
 *          System.out.println("Message: " + m.getBody());
 *        }
 *
 *        imap.disconnect();
 *     } catch (ImapException e) {
 *         e.printStackTrace();
 *     }
 *  }
 * }
 * </pre>
 * </div>
 *
 *
 * <p>To create and send a simple mail message to the IMAP server, use the <code>SmtpMailer</code> class
 * <a href="SmtpMailer.html">SmtpMailer</a>. </p>
 *
 */
public class Imap implements AutoCloseable, Serializable {
    /**
     * Carriage return character
     */
    private static final byte CR = 13;
    /**
     * Linefeed character
     */
    private static final byte LF = 10;
    /**
     * Carriage return newline string.
     */
    private static final String CRLF = "\r\n";
    /**
     * The default port to access the proxy on.
     */
    private static final int DEFAULT_PROXY_PORT = 1080;
    /**
     * The default proxy type.
     */
    private static final String DEFAULT_PROXY_TYPE = "SOCKS5";
    /**
     * Flags supported by the Imap class.
     */
    private static final String[] FLAGS = { "\\Seen", "\\Answered",
            "\\Flagged", "\\Deleted", "\\Draft", "\\Recent" };
    /**
     * Login type constant used by the Imap class
     */
    public static final int AUTH_LOGIN = 0;
    /**
     * Login type constant used by the Imap class
     */
    public static final int AUTH_CRAM_MD5 = 1;
    /**
     * Message flag mode constant used by the Imap class
     */
    public static final int FLAG_MODE_REPLACE = 0;
    /**
     * Message flag mode constant used by the Imap class
     */
    public static final int FLAG_MODE_ADD = 1;
    /**
     * Message flag mode constant used by the Imap class
     */
    public static final int FLAG_MODE_DELETE = 2;
    /**
     * Message flag modes supported by the Imap class.
     */
    private static final String[] FLAG_MODES = { "FLAGS", "+FLAGS", "-FLAGS" };
    /**
     * Message flag constant used by the Imap class
     */
    public static final int FLAG_SEEN = 0;
    /**
     * Message flag constant used by the Imap class
     */
    public static final int FLAG_ANSWERED = 1;
    /**
     * Message flag constant used by the Imap class
     */
    public static final int FLAG_FLAGGED = 2;
    /**
     * Message flag constant used by the Imap class
     */
    public static final int FLAG_DELETED = 3;
    /**
     * Message flag constant used by the Imap class
     */
    public static final int FLAG_DRAFT = 4;
    /**
     * Message flag constant used by the Imap class
     */
    public static final int FLAG_RECENT = 5;
    /**
     * Socket input stream
     */
    protected transient BufferedInputStream input;
    /**
     * Socket output stream
     */
    protected transient BufferedOutputStream output;
    /**
     * Listener list used to notify listeners of events
     */
    protected transient Vector imapListeners = new Vector();
    /**
     * Current mailbox
     */
    protected String currentMailbox = "";
    /**
     * The hostname of the IMAP server
     */
    protected String hostname = "";
    /**
     * The password for this session
     */
    protected String password = "";
    /**
     * The username for this login
     */
    protected String username = "";
    /**
     * The authentication mode for this login
     */
    protected int authMode = AUTH_LOGIN;
    /**
     * The maximum length of time to wait for a connection succeed. Set to 0 to disable the timeout. Default is 30000
     */
    protected int connectTimeout = 30000;
    /**
     * The port of the IMAP server. Default is 143.
     */
    protected int port = 143;
    /**
     * The maximum length of time to wait for data to be read from the IMAP server. Set to 0 to disable the timeout. Default is 30000
     */
    protected int readTimeout = 30000;
    /**
     * The combined connect and read timeout last set through setTimeout. Default is 30000
     */
    protected int timeout = 30000;
    /*
     * The debug print stream
     */
    private transient PrintStream debugStream = System.out;
    private transient Socket socket;
    /**
     * The hostname of the proxy to use during the IMAP connection.
     */
    private String proxyHostname = null;
    /**
     * The port to connect to on the proxy.
     */
    private int proxyPort = DEFAULT_PROXY_PORT;
    /**
     * The username to use when authenticating with the proxy.
     */
    private String proxyUsername = null;
    /**
     * The password to use when authenticating with the proxy.
     */
    private String proxyPassword = null;
    /**
     * The type of proxy to use if proxy info has been specified.
     */
    private String proxyType = DEFAULT_PROXY_TYPE;
    /**
     * A boolean flag to determine whether or not we should automatically delete messages retrieved.
     */
    private boolean delete;
    private boolean debug = false;
    /**
     * Current command count
     */
    private int commandCount = 0;
    
    public Imap() {
    }
    
    /**
     * <p>Creates an Imap instance which is configured to communicate with
     * the IMAP server located at <code>hostname</code>, using <code>username</code>
     * as the username and <code>password</code> as the password.</p>
     *
     * @param hostname connect to this IMAP host
     * @param username authenticate as this user
     * @param password authenticate using this password
     */
    public Imap(String hostname, String username, String password) {
        this();
        this.hostname = hostname;
        this.username = username;
        setPassword(password);
    }
    
    /**
     * <p>Sets the authentication mode to be used.  Valid values are <code>AUTH_LOGIN</code> and
     * <code>AUTH_CRAM_MD5</code>.</p>
     *
     * @param mode authentication mode
     */
    public void setAuthMode(int mode) {
        switch (mode) {
            case AUTH_LOGIN:
                authMode = mode;
                break;
            case AUTH_CRAM_MD5:
                authMode = mode;
                break;
            default:
                authMode = AUTH_LOGIN;
                break;
        }
    }
    
    /**
     * Returns the configured authentication mode.
     *
     * @return authentication mode
     */
    public int getAuthMode() {
        return authMode;
    }
    
    /**
     * <p>Sets the maximum length of time to wait for a connection to succeed.
     * Set to 0 to disable the timeout. Default is 30000.</p>
     *
     * @param timeout connection timeout (in milliseconds)
     */
    public void setConnectTimeout(int timeout) {
        connectTimeout = timeout;
    }
    
    /**
     * Gets the connection timeout value. A non-zero value indicates the amount
     * of time to wait for a connection to succeed.
     *
     * @return The connection timeout value in milliseconds.
     */
    public int getConnectTimeout() {
        return connectTimeout;
    }
    
    /**
     * <p>Returns true if we are currently connected to the IMAP server; false
     * otherwise.</p>
     *
     * @return true if we are connected to the IMAP server, and false otherwise.
     */
    public boolean isConnected() {
        return input != null;
    }
    
    /**
     * <p>Turns debug mode on and off.</p>
     *
     * @param debug true to turn debug mode on; false otherwise
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }
    
    /**
     * <p>Returns true if debug mode is on; false otherwise.</p>
     *
     * @return true if debug mode is on; false otherwise.
     *
     */
    public boolean isDebug() {
        return debug;
    }
    
    /**
     * <p>Sets the PrintStream to be used for debug  mode.
     *
     * @param debugStream sets the PrintStream to be used for debug mode.
     */
    public void setDebugStream(PrintStream debugStream) {
        this.debugStream = debugStream;
    }
    
    /**
     * <p>Returns the PrintStream to be used for debug mode.
     *
     * @return the the PrintStream to be used for debug mode.
     */
    public PrintStream getDebugStream() {
        return debugStream;
    }
    
    /**
     * <p>Set the deletion flag.  If set to true the imap client will automatically
     * delete messages after they are downloaded.  If it is set to
     * false messages will not be deleted after they have been downloaded.</p>
     *
     * @param delete true if messages are to be deleted after they've been downloaded; false otherwise.
     */
    public void setDelete(boolean delete) {
        this.delete = delete;
    }
    
    /**
     * Gets the deletion flag.  If set to true the imap client will automatically
     * delete messages after they are downloaded.  If it is set to
     * false messages will not be deleted after they have been downloaded.
     *
     * @return true if messages are deleted after they've been downloaded. false otherwise.
     */
    public boolean isDelete() {
        return delete;
    }
    
    /**
     * Sets the hostname of the IMAP server to connect to.
     *
     * @param hostname the hostname of the IMAP server to connect to.
     */
    public void setHostname(String hostname) {
        this.hostname = hostname;
    }
    
    /**
     * Returns the hostname of the IMAP server to connect to.
     *
     * @return the hostname of the IMAP server to connect to.
     */
    public String getHostname() {
        return hostname;
    }
    
    /**
     * <p>Gets the mailboxes on the server.</p>
     *
     * @return mailboxes on the server
     * @throws ImapException if there is an error getting the mailboxes
     */
    public Enumeration getMailboxes() throws ImapException {
        Vector v = new Vector();
        String st;
        
        String response = issueCommand("FIND ALL.MAILBOXES *");
        
        StringTokenizer st2 = new StringTokenizer(response, CRLF);
        
        while (st2.hasMoreTokens()) {
            st = st2.nextToken();
            
            if (st != null && st.length() > 10) {
                st = st.substring(10);
                v.addElement(st);
            }
        }
        
        return v.elements();
    }
    
    /**
     * Lists the mailboxes on the server. This method is a cross between getMailboxes()
     * and the issueCommand("LIST"). Where getMailboxes() uses the FIND ALL.MAILBOXES
     * command (non-standard) to get the list of mailboxes, listMailboxes() get the list
     * using the LIST command (standard IMAP).
     * @throws ImapException if there is an error getting the mailboxes.
     * @return enumeration of the mailboxes on the server.
     */
    public Enumeration listMailboxes() throws ImapException {
        return listMailboxes(null, null);
    }
    
    /**
     * Lists the mailboxes on the server. This method is a cross between getMailboxes()
     * and the issueCommand("LIST"). Where getMailboxes() uses the FIND ALL.MAILBOXES
     * command (non-standard) to get the list of mailboxes, listMailboxes() get the list
     * using the LIST command (standard IMAP4).
     * @param mailbox The mailbox to list.
     * @param filter A mailbox name with possible wildcards.
     * @throws ImapException If there is an error getting the mailboxes.
     * @return An enumeration of the mailboxes on the server.
     */
    public Enumeration listMailboxes(String mailbox, String filter) throws ImapException {
        Vector v = new Vector();
        
        if (mailbox == null || mailbox.length() == 0) {
            mailbox = "\"\"";
        }
        
        if (filter == null || filter.length() == 0) {
            filter = "*";
        }
        
        String response = issueCommand("LIST " + mailbox + " " + filter);
        
        StringTokenizer st2 = new StringTokenizer(response, CRLF);
        
        while (st2.hasMoreElements()) {
            String box = st2.nextToken();
            
            if (box.endsWith("\"")) {
                // Quoted mailbox value. Since the mailbox itself can contain quotes
                // we need to do a fancy parse...
                
                char[] values = box.toCharArray();
                int index = -1;
                
                for (int i = (values.length - 2); i > 0; i--) {
                    if (values[i] == '"') {
                        index = i;
                        break;
                    }
                }
                
                box = box.substring(index + 1, box.length() - 1);
            } else {
                // Non-quoted mailbox. They use spaces to delimit fields, so we can scan from the right to 
                // end up where we want to be
                int last = box.lastIndexOf(" ");
                box = box.substring(last).trim();
                
            }
            
            if (box.startsWith("\"") && box.endsWith("\"")) {
                box = box.substring(1, box.lastIndexOf("\""));
            }
            
            v.addElement(box);
        }
        
        return (v.elements());
    }
    
    /**
     * <p>Gets a email message from the IMAP server.</p>
     *
     * @param index the number of the message on the server to be retrieved. The first message in the server is indexed at 1.
     * @return an EmailMessage object containing the information in the internet mail message on the IMAP server.
     * @throws ImapException if a connection or IO exception occurs which prevents the message from being downloaded..
     */
    public EmailMessage getMessage(int index) throws ImapException {
        synchronized (this) {
            EmailMessage message = null;
            String response = null;
            // Get a command tag.
            String tag = "A" + commandCount++;
            String command = tag + " FETCH " + index + " (RFC822)";
            
            try {
                if (!isConnected()) {
                    throw new ImapException("not connected to IMAP server");
                }
                
                output.write((command + CRLF).getBytes(StandardCharsets.US_ASCII));
                output.flush();
                
                fireImapCommand(command);
                debug("C: " + command);
                
                response = readLine(input);
                
                debug("S: " + response);
                
                if (response.startsWith(tag + " BAD ") || response.startsWith(tag + " NO ")) {
                    throw new ImapException(response);
                }
                
                while (!response.startsWith("* " + index + " FETCH")) {
                    response = readLine(input);
                    debug("S: " + response);
                    if (response.length() == 0) {
                        throw new IOException("Connection closed by server");
                    }
                    if (response.startsWith(tag + " ")) {
                        throw new ImapException(response);
                    }
                }
                
                int left = response.indexOf('{');
                int right = response.indexOf('}', left);
                
                int totalBytes = Integer.parseInt(response.substring(left + 1, right));
                
                ByteArrayOutputStream msg = new ByteArrayOutputStream();
                
                for (int i = 0; i < totalBytes; i++) {
                    int b = input.read();
                    msg.write((byte) b);
                    
                    if ((i != 0) && ((i % 1024) == 0)) {
                        fireImapMessageProgress(index, i, totalBytes);
                    }
                }
                
                fireImapMessageProgress(index, totalBytes, totalBytes);
                
                message = new EmailMessage(msg.toByteArray());
                
                fireImapMessageRetrieved(message);
                
                do {
                    response = readLine(input);
                    if (response.length() == 0) {
                        throw new IOException("Connection closed by server");
                    }
                    if (response.startsWith(tag + " BAD ") || response.startsWith(tag + " NO ")) {
                        throw new ImapException(response);
                    }
                } while (!response.startsWith(tag + " OK"));
                
                debug("S: " + response);
                
                fireImapResponse(response);
                
                // If we're deleting the messages after we download them, do so...
                if (delete) {
                    deleteMessage(index);
                }
            } catch (Exception e) {
                throw new ImapException(e.getMessage(), e);
            }
            
            return message;
        }
    }
    
    /**
     * <p>Gets the number of messages from the current mailbox on the IMAP server.</p>
     *
     * @return number of messages present in the current mailbox.
     * @throws ImapException in the event of an unexpected or exceptional IO state; for example, perhaps we
     * couldn't read a line from the input stream because it closed.
     */
    public int getMessageCount() throws ImapException {
        synchronized (this) {
            int messageCount = -1;
            
            String command = "STATUS";
            String args = quote(currentMailbox) + " (MESSAGES)";
            
            String buffer = issueCommand(command + " " + args);
            String answer = getAnswer(command, buffer);
            
            if (answer != null) {
                int space = answer.indexOf(' ');
                messageCount = Integer.parseInt(answer.substring(space + 1));
            }
            
            return (messageCount);
        }
    }
    
    /**
     * <p>Gets the value of the header field specified by <code>name</code> from the message.</p>
     *
     * @param index the number of the message on the server to be retrieved
     * @param name  the name of the header field to retrieve from the message.
     * @return the header object
     * @throws ImapException in the event of an unexpected or exceptional IO state; for example, perhaps we
     * couldn't read a line from the input stream because it closed.
     * @see EmailMessage#getHeader(String)
     */
    public MimeHeader getMessageHeader(int index, String name) throws ImapException {
        MimeHeader header = null;
        
        if (name == null) {
            throw new ImapException("Invalid header name.");
        }
        
        name = name.toLowerCase();
        
        Enumeration e = getMessageHeaders(index);
        
        while (e.hasMoreElements()) {
            MimeHeader tmp = (MimeHeader) e.nextElement();
            
            if (tmp.getName().toLowerCase().equals(name)) {
                header = tmp;
                break;
            }
        }
        
        return header;
    }
    
    /**
     * <p>Gets all headers enclosed within the specified message.</p>
     *
     * @param index the message index
     * @return all headers enclosed within the message
     * @throws ImapException in the event of an unexpected or exceptional IO state; for example, perhaps we
     * couldn't read a line from the input stream because it closed.
     * @see EmailMessage#getHeaders()
     */
    public Enumeration getMessageHeaders(int index) throws ImapException {
        synchronized (this) {
            // Get a command tag.
            String tag = "A" + commandCount++;
            String command = tag + " FETCH " + index + " (RFC822.HEADER)";
            String response = null;
            
            EmailMessage message = null;
            
            try {
                if (!isConnected()) {
                    throw new ImapException("not connected to IMAP server");
                }
                
                output.write((command + CRLF).getBytes(StandardCharsets.US_ASCII));
                output.flush();
                
                fireImapCommand(command);
                debug("C: " + command);
                
                response = readLine(input);
                debug("S: " + response);
                
                if (response.startsWith(tag + " BAD ") || response.startsWith(tag + " NO ")) {
                    throw new ImapException(response);
                }
                
                while (!response.startsWith("* " + index + " FETCH")) {
                    response = readLine(input);
                    debug("S: " + response);
                    if (response.length() == 0) {
                        throw new IOException("Connection closed by server");
                    }
                    if (response.startsWith(tag + " ")) {
                        throw new ImapException(response);
                    }
                }
                
                int left = response.indexOf('{');
                int right = response.indexOf('}', left);
                
                int totalBytes = Integer.parseInt(response.substring(left + 1, right));
                
                ByteArrayOutputStream msg = new ByteArrayOutputStream();
                
                for (int i = 0; i < totalBytes; i++) {
                    int b = input.read();
                    msg.write((byte) b);
                }
                
                message = new EmailMessage(msg.toByteArray());
                
                do {
                    response = readLine(input);
                    if (response.length() == 0) {
                        throw new IOException("Connection closed by server");
                    }
                    if (response.startsWith(tag + " BAD ") || response.startsWith(tag + " NO ")) {
                        throw new ImapException(response);
                    }
                } while (!response.startsWith(tag + " OK"));
                
                debug("S: " + response);
                fireImapResponse(response);
            } catch (Exception e) {
                throw new ImapException(e.getMessage(), e);
            }
            
            return message.getHeaders();
        }
    }
    
    /**
     * <p>Gets an array of the numbers of the messages on the server which match the criteria specified by <code>expression</code>.</p>
     *
     * @param expression the Imap criteria used for searching the message IDs
     * @return the numbers of the matching messages, or null if no message matches
     * @throws ImapException in the event of an unexpected or exceptional IO state; for example, perhaps we
     * couldn't read a line from the input stream because it closed.
     */
    public int[] getMessageID(String expression) throws ImapException {
        int[] ids = null;
        Vector messages = new Vector();
        
        synchronized (this) {
            String response = issueCommand("SEARCH " + expression);
            
            int startIndex = response.indexOf("SEARCH");
            int endIndex = response.indexOf(CRLF, startIndex);
            
            StringTokenizer str = new StringTokenizer(response.substring(startIndex, endIndex));
            
            // skip over the "SEARCH" token
            str.nextToken();
            
            while (str.hasMoreTokens()) {
                Integer tmp = new Integer(str.nextToken());
                messages.add(tmp);
            }
            
            if (messages.size() != 0) {
                ids = new int[messages.size()];
            }
            
            for (int i = 0; i < messages.size(); i++) {
                Integer tmp = (Integer) messages.elementAt(i);
                ids[i] = tmp.intValue();
            }
            
            return ids;
        }
    }
    
    /**
     * <p>Gets the message specified by <code>index</code> along with its current flags from the IMAP server</p>
     *
     * @param index the number of the message to be retrieved. The first message in the server is indexed at 1
     * @return an ImapMessage containing the specified message along with its flags.
     * @throws ImapException in the event of an unexpected or exceptional IO state; for example, perhaps we
     * couldn't read a line from the input stream because it closed.
     * @see ImapMessage
     */
    public ImapMessage getMessageWithFlags(int index) throws ImapException {
        String flgs = issueCommand("FETCH " + index + " FLAGS");
        EmailMessage message = getMessage(index);
        
        return new ImapMessage(message, index, flgs);
    }
    
    /**
     * <p>Gets an enumeration of the messages on the server from
     * at the indices specified by <code>ids</code>.</p>
     *
     * <p>Each element in the enumeration is an <code>EmailMessage</code>.</p>
     *
     * @param ids the IDs of the messages to retrieve
     * @return enumeration of the messages on the server at the indices specified by <code>ids</code>.
     * @throws ImapException in the event of an unexpected or exceptional IO state; for example, perhaps we
     * couldn't read a line from the input stream because it closed.
     */
    public Enumeration getMessages(int[] ids) throws ImapException {
        Vector messages = new Vector();
        
        synchronized (this) {
            if (ids != null) {
                for (int i = 0; i < ids.length; i++) {
                    EmailMessage message = getMessage(ids[i]);
                    messages.add(message);
                }
            }
            
            return messages.elements();
        }
    }
    
    /**
     * <p>Gets an enumeration of the messages from the server which match the criteria specified by <code>expression</code></p>
     *
     * <p>Each element in the enumeration is an <code>EmailMessage</code>.</p>
     *
     * @param expression the search expression
     * @return the messages which match the criteria specified by <code>expression</code>
     * @throws ImapException in the event of an unexpected or exceptional IO state; for example, perhaps we
     * couldn't read a line from the input stream because it closed.
     */
    public Enumeration getMessages(String expression) throws ImapException {
        int[] ids = getMessageID(expression);
        return getMessages(ids);
    }
    
    /**
     * <p>Gets an enumeration of the messages on the server.</p>
     *
     * @return enumeration of the messages on the server
     * @throws ImapException in the event of an unexpected or exceptional IO state; for example, perhaps we
     * couldn't read a line from the input stream because it closed.
     */
    public Enumeration getMessages() throws ImapException {
        Vector messages = new Vector();
        
        synchronized (this) {
            int count = getMessageCount();
            
            for (int i = 1; i <= count; i++) {
                messages.addElement(getMessage(i));
            }
            
            return messages.elements();
        }
    }
    
    /**
     * <p>Gets an enumeration of the messages on the server from
     * at the indices specified by <code>ids</code>.</p>
     *
     * <p>Each element in the enumeration is an <code>ImapMessage</code> containing the message's flags.</p>
     *
     * @param ids A list of integers who refer to messages on the server
     * @return messages from server which have IDs specified by <code>ids</code>
     * @throws ImapException in the event of an unexpected or exceptional IO state; for example, perhaps we
     * couldn't read a line from the input stream because it closed.
     */
    public Enumeration getMessagesWithFlags(int[] ids) throws ImapException {
        Vector messages = new Vector();
        
        synchronized (this) {
            if (ids != null) {
                for (int i = 0; i < ids.length; i++) {
                    ImapMessage message = getMessageWithFlags(ids[i]);
                    messages.add(message);
                }
            }
            
            return messages.elements();
        }
    }
    
    /**
     * <p>Gets an enumeration of the messages from the server which match the criteria specified by <code>expression</code></p>
     *
     * <p>Each element in the enumeration is an <code>ImapMessage</code> containing the message's flags.</p>
     *
     * @param expression the Imap expression to search with
     * @return messages which match the criteria specified by <code>expression</code>
     * @throws ImapException in the event of an unexpected or exceptional IO state; for example, perhaps we
     * couldn't read a line from the input stream because it closed.
     */
    public Enumeration getMessagesWithFlags(String expression) throws ImapException {
        int[] ids = getMessageID(expression);
        return getMessagesWithFlags(ids);
    }
    
    /**
     * <p>Gets an enumeration of the messages in the current mailbox on the server.</p>
     *
     * <p>Each element in the enumeration is an <code>ImapMessage</code> containing the message's flags.</p>
     *
     * @return all messages in the current mailbox
     * @throws ImapException in the event of an unexpected or exceptional IO state; for example, perhaps we
     * couldn't read a line from the input stream because it closed.
     */
    public Enumeration getMessagesWithFlags() throws ImapException {
        Vector messages = new Vector();
        
        synchronized (this) {
            int count = getMessageCount();
            
            for (int i = 1; i <= count; i++) {
                messages.addElement(getMessageWithFlags(i));
            }
            
            return messages.elements();
        }
    }
    
    /**
     * <p>Gets an array containing the numbers of all unseen messages on the server.</p>
     *
     * @return a list of the new message IDs
     * @throws ImapException in the event of an unexpected or exceptional IO state; for example, perhaps we
     * couldn't read a line from the input stream because it closed.
     */
    public int[] getNewMessageID() throws ImapException {
        return getMessageID("UNSEEN");
    }
    
    /**
     * <p>Gets an enumeration of new (unseen) messages on the server.</p>
     *
     * @return new messages on the IMAP server
     * @throws ImapException in the event of an unexpected or exceptional IO state; for example, perhaps we
     * couldn't read a line from the input stream because it closed.
     */
    public Enumeration getNewMessages() throws ImapException {
        int[] ids = getNewMessageID();
        return getMessages(ids);
    }
    
    /**
     * <p>Gets an enumeration of all new (unseen) messages on the
     * server along with their flags.</p>
     *
     * <p>Each element in the enumeration is a <code>ImapMessage</code> containing
     * the message's flags.</p>
     */
    public Enumeration getNewMessagesWithFlags() throws ImapException {
        int[] ids = getNewMessageID();
        return getMessagesWithFlags(ids);
    }
    
    /**
     * <p>Sets the password which should be used when authenticating with the Imap server.</p>
     *
     * @param password password to be used for authentication
     */
    public void setPassword(String password) {
        this.password = password;
    }
    
    /**
     * Sets the port of the IMAP server to connect to. Default is 143.
     *
     * @param port the port of the IMAP server to connect to.
     */
    public void setPort(int port) {
        this.port = port;
    }
    
    /**
     * Returns the IMAP host port this client is configured to
     * connect to.
     *
     * @return the port of the IMAP server to connect to.
     */
    public int getPort() {
        return port;
    }
    
    /**
     * Sets the maximum length of time to wait for data to be read from the IMAP server.
     * Set to 0 to disable the timeout. Default is 30000.
     *
     * @param timeout The read timeout value in milliseconds.
     */
    public void setReadTimeout(int timeout) {
        readTimeout = timeout;
    }
    
    /**
     * Gets the read timeout value. A non-zero value indicates the amount of
     * time to wait for data to be read from the host.
     *
     * @return The read timeout value in milliseconds.
     */
    public int getReadTimeout() {
        return readTimeout;
    }
    
    /**
     * Set the connection and read timeout properties for the Imap client. Passing
     * a value of 0 disables the timeout functionality (e.g. our operations
     * never timeout).Default is 30000.
     * @param timeout The timeout value in milliseconds.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
        setConnectTimeout(timeout);
        setReadTimeout(timeout);
    }
    
    /**
     * Gets the connect timeout and read timeout values. A non-zero value indicates
     * the amount of time to wait for an operation to complete.
     * @return The timeout value (connect or read) in milliseconds.
     */
    public int getTimeout() {
        return timeout;
    }
    
    /**
     * <p>Get the UID (unique identifier) for a message.</p>
     *
     * <p>For a specific message, a UID will remain valid as long as the value to the UIDVALIDITY
     * response code remains the same.  Unlike message sequence numbers, message UIDs are
     * permanently assigned, and will not be reused.  Once the value of the UIDVALIDITY response
     * code changes, all message UIDs are invalid, and will need to be refetched.
     *
     * @param msgId the message sequence ID you for which want the UID value.
     * @return the UID in which have been assigned to the message.
     * @throws ImapException if an Imap error occurs.
     */
    public int getUid(int msgId) throws ImapException {
        try {
            String command = "UID SEARCH " + msgId;
            String response = issueCommand(command);
            StringTokenizer st = new StringTokenizer(response);
            st.nextToken(); // toss
            st.nextToken(); // toss
            return Integer.parseInt(st.nextToken());
        } catch (Exception e) {
            throw new ImapException(e.getMessage(), e);
        }
    }
    
    /**
     * <p>Get the UID (unique identifier) for a range of messages.</p>
     *
     * <p>For a specific message, a UID will remain valid as long as the value to the UIDVALIDITY
     * response code remains the same.  Unlike message sequence numbers, message UIDs are
     * permanently assigned, and will not be reused.  Once the value of the UIDVALIDITY response
     * code changes, all message UIDs are invalid, and will need to be refetched.</p>
     *
     * @param startMsgId the message sequence ID you for which want the UID value.
     * @param endMsgId the message sequence ID you for which want the UID value.
     * @return the UID in which have been assigned to the message.
     * @throws ImapException if an Imap error occurs.
     */
    public int[] getUid(int startMsgId, int endMsgId) throws ImapException {
        try {
            String command = "UID SEARCH " + startMsgId + ":" + endMsgId;
            String response = issueCommand(command);
            StringTokenizer st = new StringTokenizer(response);
            Vector ids = new Vector();
            
            st.nextToken(); // toss 1
            st.nextToken(); // toss 2
            
            while (st.hasMoreElements()) {
                Integer value = new Integer(st.nextToken());
                ids.addElement(value);
            }
            
            int[] values = new int[ids.size()];
            
            for (int i = 0; i < ids.size(); i++) {
                Integer val = (Integer) ids.elementAt(i);
                values[i] = val.intValue();
            }
            
            return values;
        } catch (Exception e) {
            throw new ImapException(e.getMessage(), e);
        }
    }
    
    /**
     * Sets the username under which we will authenticate to the Imap server.
     *
     * @param username the username of the Imap server to connect to.
     */
    public void setUsername(String username) {
        this.username = username;
    }
    
    /**
     * <p>Gets the username under which we authenticate with the Imap server.</p>
     *
     * @return the username under which we authenticate with the Imap server.
     */
    public String getUsername() {
        return username;
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        imapListeners = new Vector();
    }
    
    /**
     * <p>Registers an <code>ImapListener</code> with the client.</p>
     *
     * @param listener the listener to be added
     * @see ImapListener
     */
    public synchronized void addImapListener(ImapListener listener) {
        imapListeners.addElement(listener);
    }
    
    /**
     * Sets the credentials for authenticating with the proxy.
     * @param proxyUsername The username to use to authenticate with the proxy.
     * @param proxyPassword The password to use to authenticate with the proxy.
     */
    public void setProxyAuthentication(String proxyUsername,
            String proxyPassword) {
        this.proxyUsername = proxyUsername;
        this.proxyPassword = proxyPassword;
    }
    
    /**
     * Sets the host (firewall) to use when communicating with the IMAP server. This host must
     * support the type of host that is being passed in as well.
     * @param proxyHostname The hostname of the proxy to use.
     * @param proxyPort The port on the proxy to connect to.
     */
    public void setProxyHost(String proxyHostname, int proxyPort) {
        this.proxyHostname = proxyHostname;
        this.proxyPort = proxyPort;
    }
    
    /**
     * Sets the type of host (firewall) we will be moving through when communicating with the
     * server.
     * @param proxyType The type of host we will be moving through. (SOCKS4, SOCKS5, etc...)
     */
    public void setProxyType(String proxyType) {
        this.proxyType = proxyType;
    }
    
    /**
     * Resets proxy authentication information and proxy host information. Sets
     * the proxy port to the default values (1080) and the proxy type to the
     * default value (SOCKS5).
     */
    public void clearProxySettings() {
        setProxyAuthentication(null, null);
        setProxyHost(null, DEFAULT_PROXY_PORT);
        setProxyType(DEFAULT_PROXY_TYPE);
    }
    
    /**
     * <p>This appends an email message to the specified mailbox.
     * If the mailbox does not exist an error will be returned.</p>
     *
     * <p>The user must have the insert right.</p>
     *
     * @param mailbox the mailbox to append this message to
     * @param messages a list of messages to append to the mailbox.
     * 
     * @throws ImapException if an Imap error occurs.
     */
    public void append(String mailbox, Enumeration messages)
            throws ImapException {
        synchronized (this) {
            // Append each message to the specified mailbox.
            while (messages.hasMoreElements()) {
                append(mailbox, (EmailMessage) messages.nextElement());
            }
        }
    }
    
    /**
     * <p>This appends an email message to the specified mailbox.
     * If the mailbox does not exist an error will be returned.</p>
     *
     * <p>The user must have the insert right.</p>
     *
     * @param mailbox the mailbox to append this message to
     * @param message the message to append to the mailbox.
     * @throws ImapException if an Imap error occurs.
     */
    public void append(String mailbox, EmailMessage message)
            throws ImapException {
        // Get a command tag.
        String tag = "A" + commandCount++;
        
        StringBuffer responseBuffer = new StringBuffer();
        
        mailbox = quote(mailbox);
        
        try {
            byte[] data = message.getMessage();
            String command = tag + " APPEND " + mailbox + " {" + data.length
                    + '}';
            
            output.write((command + CRLF).getBytes(StandardCharsets.US_ASCII));
            output.flush();
            
            debug("C: " + command);
            fireImapCommand(command);
            
            // Read the "+" response.
            String response = readLine(input);
            responseBuffer.append(response + CRLF);
            
            if (response.startsWith(tag + " BAD ")
                    || response.startsWith(tag + " NO ")) {
                throw new ImapException(response);
            }
            
            debug("S: " + response);
            
            // Now we can send the rest of the message data.
            output.write(data);
            output.write(CRLF.getBytes(StandardCharsets.US_ASCII));
            output.flush();
            
            // Read the terminating OK.
            response = readLine(input);
            responseBuffer.append(response + CRLF);
            
            if (response.startsWith(tag + " BAD ")
                    || response.startsWith(tag + " NO ")) {
                throw new ImapException(response);
            }
            
            debug("S: " + response);
            
            fireImapResponse(responseBuffer.toString());
        } catch (Exception me) {
            throw new ImapException(me.getMessage(), me);
        }
    }
    
    /**
     * <p>Connects to the Imap server and attempts to authenticate the user.</p>
     *
     * @throws ImapException in the unlikely event of an unexpected or exceptional IO state; for example,
     * perhaps we couldn't read a line from the input stream because it closed.
     * @return this Imap instance.
     */
    public Imap connect() throws ImapException {
        synchronized (this) {
            String banner = null;
            
            if (isConnected()) {
                throw new ImapException("Already connected to host " + hostname
                        + ':' + port);
            }
            
            try {
                // Connect directly unless a proxy host has been configured.
                if (proxyHostname == null) {
                    socket = TimedSocket.getSocket(hostname, port,
                            connectTimeout);
                } else {
                    socket = TimedSocket.getSocket(hostname, port,
                            connectTimeout, proxyHostname, proxyPort,
                            proxyUsername, proxyPassword, proxyType);
                }
                
                // start socket timeouts
                if (readTimeout > 0) {
                    socket.setSoTimeout(readTimeout);
                }
                
                // get the I/O streams
                input = new BufferedInputStream(socket.getInputStream());
                output = new BufferedOutputStream(socket.getOutputStream());
                
                fireImapConnected(hostname);
            } catch (UnknownHostException e) {
                throw new ImapException("Unknown IMAP server: " + hostname, e);
            } catch (IOException e) {
                throw new ImapException(e.toString(), e);
            }
            
            // read socket banner
            // login to account according to current login mode
            // select INBOX as the default mailbox
            // IMAP errors during this segment lead to disconnection
            try {
                banner = readLine(input);
                debug("S: " + banner);
                
                if (authMode == AUTH_CRAM_MD5) {
                    loginCRAMMD5();
                } else {
                    loginPASS();
                }
                
                issueCommand("SELECT INBOX");
                currentMailbox = "INBOX";
            } catch (IOException | ImapException e) {
                try {
                    socket.close();
                } catch (IOException e1) {
                    // socket is unusable anyway
                }
                
                // We need to clear our fields so that our 'isConnected()'
                // methods continue to work.
                input = null;
                output = null;
                socket = null;
                
                throw e instanceof ImapException ? (ImapException) e : new ImapException(e.getMessage(), e);
            }
            
            return this;
        }
    }
    
    /**
     * <p>Creates a mailbox with the given name.</p>
     *
     * @param mailbox the name of the mailbox to create
     * @throws ImapException if an Imap error occurs.
     */
    public void createMailbox(String mailbox) throws ImapException {
        issueCommand("CREATE " + quote(mailbox));
    }
    
    /**
     * <p>Deletes the mailbox with <code>mailbox</code> as the name.</p>
     *
     * @param mailbox the folder to delete
     * @throws ImapException if an Imap error occurs.
     */
    public void deleteMailbox(String mailbox) throws ImapException {
        issueCommand("DELETE " + quote(mailbox));
    }
    
    /**
     * Deletes the message whose index, <code>index</code> is specified.  The first message is indexed at 1.
     *
     * @param index the index of the messsage to be deleted
     * @throws ImapException in the event of an unexpected or exceptional IO state; for example, perhaps we
     * couldn't read a line from the input stream because it closed.
     */
    public void deleteMessage(int index) throws ImapException {
        store(index, FLAG_MODE_ADD, FLAG_DELETED);
    }
    
    /**
     * Deletes messages in the range identified by <code>startIndex</code> and <code>endIndex</code>.  The first message is indexed at 1.
     *
     * @param startIndex the index of the first message to be deleted
     * @param endIndex the index of the last message to be deleted
     * @throws ImapException in the event of an unexpected or exceptional IO state; for example, perhaps we
     * couldn't read a line from the input stream because it closed.
     */
    public void deleteMessages(int startIndex, int endIndex)
            throws ImapException {
        store(startIndex, endIndex, FLAG_MODE_ADD, FLAG_DELETED);
    }
    
    /**
     * <p>Disconnects from the Imap server.</p>
     *
     * @throws ImapException in the event of an unexpected or exceptional IO state; for example, perhaps we
     * couldn't read a line from the input stream because it closed.
     */
    public void disconnect() throws ImapException {
        if (!isConnected()) {
            return;
        }
        
        try {
            issueCommand("CLOSE");
            issueCommand("LOGOUT");
            
            // close the socket
            socket.close();
        } catch (IOException e) {
            // ignored; the connection is being dropped anyway
        } finally {
            input = null;
            output = null;
            socket = null;
            
            fireImapDisconnected(hostname);
        }
    }
    
    @Override
    public void close() throws Exception {
        disconnect();
    }
    
    /**
     * <p>Deletes any messages flagged for deletion from the current mailbox.</p>
     *
     * @throws ImapException
     * @see Imap
     * @see #setDelete(boolean)
     */
    public void expunge() throws ImapException {
        issueCommand("EXPUNGE");
    }
    
    /**
     * <p>This method should NOT be directly called. This method is used internally.</p>
     *
     * @param command the raw Imap command without a command tag
     * @return the response the server returned for this command.
     * @throws ImapException in the event of an unexpected or exceptional IO state; for example, perhaps we
     * couldn't read a line from the input stream because it closed.
     */
    public String issueCommand(String command) throws ImapException {
        StringBuffer buffer = new StringBuffer();
        String response = null;
        String error = null;
        
        if (command.indexOf('\r') != -1 || command.indexOf('\n') != -1) {
            throw new ImapException("Invalid line break in IMAP command.");
        }
        
        // Get a command tag.
        String tag = String.format("A%03d", (++commandCount));
        command = tag + ' ' + command;
        
        synchronized (this) {
            if (!isConnected()) {
                throw new ImapException("not connected to IMAP server");
            }
            
            try {
                output.write((command + CRLF).getBytes(StandardCharsets.US_ASCII));
                output.flush();
            } catch (IOException ioe) {
                throw new ImapException(ioe.getMessage(), ioe);
            }
            
            fireImapCommand(command);
            debug("C: " + command);
            
            try {
                response = readLine(input);
                
                if (response.startsWith(tag + " BAD ")
                        || response.startsWith(tag + " NO ")) {
                    error = response;
                }
                
                if (!response.startsWith(tag + " OK")) {
                    buffer.append(response);
                    buffer.append(CRLF);
                }
                
                debug("S: " + response);
            } catch (IOException ioe) {
                throw new ImapException(ioe.getMessage(), ioe);
            }
            
            if (error != null) {
                throw new ImapException(error);
            }
            
            while (!response.startsWith(tag + " OK") && !response.trim().equals("")) {
                try {
                    response = readLine(input);
                    debug("S: " + response);
                    
                    if (response.startsWith(tag + " BAD ")
                            || response.startsWith(tag + " NO ")) {
                        throw new ImapException(response);
                    }
                    
                    if (!response.startsWith(tag + " OK")) {
                        buffer.append(response);
                        buffer.append(CRLF);
                    }
                } catch (IOException e) {
                    throw new ImapException(
                            "IO error occured while communicating with server.\n"
                                    + e.toString());
                }
            }
            
            fireImapResponse(buffer.toString());
            
            return (buffer.toString());
        }
    }
    
    /**
     * <p>Unregisters an ImapListener.</p>
     *
     * @param listener the listener to be removed
     */
    public synchronized void removeImapListener(ImapListener listener) {
        imapListeners.removeElement(listener);
    }
    
    /**
     * <p>Renames a mailbox.</p>
     *
     * @param mailbox the current name of the mailbox to be renamed
     * @param newMailbox the new name of the mailbox
     * @throws ImapException if an Imap error occurs.
     */
    public void renameMailbox(String mailbox, String newMailbox)
            throws ImapException {
        issueCommand("RENAME " + quote(mailbox) + ' ' + quote(newMailbox));
    }
    
    /**
     * <p>Selects the specific mailbox as the current inbox.</p>
     *
     * @param mailbox the folder to select
     * @throws ImapException if an Imap error occurs.
     */
    public void selectMailbox(String mailbox) throws ImapException {
        synchronized (this) {
            issueCommand("SELECT " + quote(mailbox));
            currentMailbox = mailbox;
        }
    }
    
    /**
     * <p>Sets or clears flags on a specific message.</p>
     *
     * @param message the message index, It must refer to a valid message.
     * @param mode specifies how <code>flag</code> should be set or cleared.
     * @param flag the flag to set
     * @throws ImapException if mode or flag are invalid.
     * @see #FLAG_MODE_ADD
     * @see #FLAG_MODE_DELETE
     * @see #FLAG_MODE_REPLACE
     * @see #FLAG_SEEN
     * @see #FLAG_ANSWERED
     * @see #FLAG_FLAGGED
     * @see #FLAG_DELETED
     * @see #FLAG_DRAFT
     * @see #FLAG_RECENT
     */
    public void store(int message, int mode, int flag) throws ImapException {
        store(message, message, mode, flag);
    }
    
    /**
     * <p>Sets or clears flags on a group of messages.</p>
     *
     * @param startMessage the range start index, It must refer to a valid message.
     * @param endMessage the range stop index, It must refer to a valid message.
     * @param mode specifies how <code>flag</code> should be set or cleared.
     * @param flag the flag to set
     * @throws ImapException if mode or flag are invalid.
     * @see #FLAG_MODE_ADD
     * @see #FLAG_MODE_DELETE
     * @see #FLAG_MODE_REPLACE
     * @see #FLAG_SEEN
     * @see #FLAG_ANSWERED
     * @see #FLAG_FLAGGED
     * @see #FLAG_DELETED
     * @see #FLAG_DRAFT
     * @see #FLAG_RECENT
     */
    public void store(int startMessage, int endMessage, int mode, int flag)
            throws ImapException {
        StringBuffer command = new StringBuffer();
        
        // If the user didn't provide an appropriate range, throw an
        // exception.
        if (startMessage > endMessage) {
            throw new ImapException(
                    "Start message index larger than end message index in STORE.");
        }
        
        // Construct the actual ranged command.
        if (startMessage == endMessage) {
            command.append("STORE " + startMessage);
        } else {
            command.append("STORE " + startMessage + ':' + endMessage);
        }
        
        // Figure out which mode is being requested.
        try {
            command.append(' ' + FLAG_MODES[mode]);
        } catch (ArrayIndexOutOfBoundsException ae) {
            throw new ImapException("Invalid mode " + mode + " in STORE.");
        }
        
        // Add the flag.
        try {
            command.append(" (" + FLAGS[flag] + ')');
        } catch (ArrayIndexOutOfBoundsException ae) {
            throw new ImapException("Invalid flag " + flag + " in STORE.");
        }
        
        issueCommand(command.toString());
    }
    
    /**
     * Prints the value to the debug stream if in debug mode, masking the password of LOGIN commands.
     * @param s The value to debug.
     */
    protected void debug(String s) {
        if (debug) {
            if ((s.indexOf("LOGIN") != -1)
                    && s.startsWith("C:")) {
                StringTokenizer st = new StringTokenizer(s);
                
                if (st.countTokens() == 5) { // has password
                    String token1 = st.nextToken(); // C:
                    String token2 = st.nextToken(); // tag
                    String token3 = st.nextToken(); // LOGIN
                    String token4 = st.nextToken(); // username
                    
                    debugStream.println(token1 + " "
                            + token2 + " "
                            + token3 + " "
                            + token4 + " "
                            + "******");
                } else {
                    debugStream.println(s.substring(0, s.indexOf("LOGIN") + 5) + " ******");
                }
            } else {
                debugStream.println(s);
            }
        }
    }
    
    /**
     * <p>Fires a <code>commandSent</code> event.</p>
     */
    protected void fireImapCommand(String command) {
        ImapCommandEvent thisEvent = new ImapCommandEvent(this, command);
        Vector thisList;
        
        synchronized (this) {
            thisList = (Vector) (imapListeners.clone());
        }
        
        for (int elem = 0; elem < thisList.size(); elem++) {
            ImapListener listener = (ImapListener) thisList.elementAt(elem);
            listener.commandSent(thisEvent);
        }
    }
    
    /**
     * <p>Fires a <code>connected</code> event.</p>
     *
     * @param hostname hostname of the server we connected to
     */
    protected void fireImapConnected(String hostname) {
        ImapConnectedEvent thisEvent = new ImapConnectedEvent(this, hostname);
        Vector thisList;
        
        synchronized (this) {
            thisList = (Vector) (imapListeners.clone());
        }
        
        for (int elem = 0; elem < thisList.size(); elem++) {
            ImapListener listener = (ImapListener) thisList.elementAt(elem);
            listener.connected(thisEvent);
        }
    }
    
    /**
     * <p>Fires a <code>disconnected</code> event.</p>
     *
     * @param hostname hostname of the server we disconnected from
     */
    protected void fireImapDisconnected(String hostname) {
        ImapDisconnectedEvent thisEvent = new ImapDisconnectedEvent(this,
                hostname);
        Vector thisList;
        
        synchronized (this) {
            thisList = (Vector) (imapListeners.clone());
        }
        
        for (int elem = 0; elem < thisList.size(); elem++) {
            ImapListener listener = (ImapListener) thisList.elementAt(elem);
            listener.disconnected(thisEvent);
        }
    }
    
    /**
     * <p>Fires a <code>messageProgress</code> event.</p>
     *
     * @param msg the index of the message being downloaded
     * @param bytes the number of bytes read so far
     * @param totalBytes the total number of bytes in the message being downloaded
     */
    protected void fireImapMessageProgress(int msg, long bytes, long totalBytes) {
        ImapMessageProgressEvent thisEvent = new ImapMessageProgressEvent(this,
                msg, bytes, totalBytes);
        Vector thisList;
        
        synchronized (this) {
            thisList = (Vector) (imapListeners.clone());
        }
        
        for (int elem = 0; elem < thisList.size(); elem++) {
            ImapListener listener = (ImapListener) thisList.elementAt(elem);
            listener.progress(thisEvent);
        }
    }
    
    /**
     * <p>Fires a <code>messageRetrieved</code> event.</p>
     *
     * @param message the message that was downloaded
     */
    protected void fireImapMessageRetrieved(EmailMessage message) {
        ImapMessageEvent thisEvent = new ImapMessageEvent(this, message);
        Vector thisList;
        
        synchronized (this) {
            thisList = (Vector) (imapListeners.clone());
        }
        
        for (int elem = 0; elem < thisList.size(); elem++) {
            ImapListener listener = (ImapListener) thisList.elementAt(elem);
            listener.messageRetrieved(thisEvent);
        }
    }
    
    /**
     * <p>Fires a <code>responseReceived</code> event.</p>
     *
     * @param response the response we got from the server
     */
    protected void fireImapResponse(String response) {
        ImapResponseEvent thisEvent = new ImapResponseEvent(this, response);
        Vector thisList;
        
        synchronized (this) {
            thisList = (Vector) (imapListeners.clone());
        }
        
        for (int elem = 0; elem < thisList.size(); elem++) {
            ImapListener listener = (ImapListener) thisList.elementAt(elem);
            listener.responseReceived(thisEvent);
        }
    }
    
    /**
     * <p>Logs in using the CRAM-MD5 authentication scheme (RFC 2195).</p>
     *
     * @throws ImapException in the event of an unexpected or exceptional IO state; for example, perhaps we
     * couldn't read a line from the input stream because it closed.
     */
    protected void loginCRAMMD5() throws ImapException {
        StringBuffer buffer = new StringBuffer();
        String response = null;
        String error = null;
        
        // Get a command tag.
        String tag = "A" + commandCount++;
        String command = tag + " AUTHENTICATE CRAM-MD5";
        
        synchronized (this) {
            if (!isConnected()) {
                throw new ImapException("not connected to IMAP server");
            }
            try {
                output.write((command + CRLF).getBytes(StandardCharsets.US_ASCII));
                output.flush();
            } catch (IOException ioe) {
                throw new ImapException(ioe.getMessage(), ioe);
            }
            
            fireImapCommand(command);
            debug("C: " + command);
            
            try {
                response = readLine(input);
                
                if (response.startsWith(tag + " BAD ")
                        || response.startsWith(tag + " NO ")) {
                    error = response;
                }
                
                debug("S: " + response);
                
                StringTokenizer tokenizer = new StringTokenizer(response);
                
                // send our authentication key
                tokenizer.nextToken(); // toss
                String value = tokenizer.nextToken();
                
                Base64 base64 = new Base64();
                byte[] data = base64.decode(value.toCharArray());
                String decodedValue = new String(data, StandardCharsets.US_ASCII);
                MD5 md5 = new MD5(decodedValue, password);
                String combined = username + ' ' + md5.getHash();
                
                char[] results = base64.encode(combined.getBytes(StandardCharsets.US_ASCII));
                String resultsResponse = new String(results);
                
                debug("C: " + resultsResponse);
                output.write((resultsResponse + CRLF).getBytes(StandardCharsets.US_ASCII));
                output.flush();
                
                // see if our authentication key was valid
                response = readLine(input);
                debug(response);
                
                if (response.startsWith(tag + " BAD ")
                        || response.startsWith(tag + " NO ")) {
                    error = response;
                }
            } catch (IOException ioe) {
                throw new ImapException("I/O error occured", ioe);
            }
            
            if (error != null) {
                throw new ImapException(error);
            }
            
            while (!response.startsWith(tag + " OK")) {
                try {
                    response = readLine(input);
                    debug("S: " + response);
                    
                    buffer.append(response);
                    buffer.append(CRLF);
                } catch (IOException e) {
                    throw new ImapException(
                            "IO error occured while communicating with server.\n"
                                    + e.toString());
                }
            }
            
            fireImapResponse(buffer.toString());
        }
    }
    
    /**
     * <p>Logs in using the standard Imap username and password.</p>
     *
     * @throws ImapException in the event of an unexpected or exceptional IO state; for example, perhaps we
     * couldn't read a line from the input stream because it closed.
     */
    protected void loginPASS() throws ImapException {
        issueCommand("LOGIN " + quoteString(username) + ' ' + quoteString(password));
    }
    
    /**
     * <p>Reads a line from the specified input stream.</p>
     *
     * @param input stream we are reading from
     * @return a line from the specified input stream
     * @throws IOException if there is in I/O error system.in.read()
     */
    protected static String readLine(InputStream input) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        
        int b = 0;
        
        while (((b = input.read()) != LF) && (b != -1)) {
            if (b != CR) {
                bout.write((byte) b);
            }
        }
        
        return (bout.toString());
    }
    
    private static String getAnswer(String command, String buffer) {
        String answer = null;
        
        if (buffer.indexOf(command) != -1) {
            int p = buffer.indexOf('(');
            int q = buffer.indexOf(')', p + 1);
            
            if (p != -1 && q > p) {
                answer = buffer.substring(p + 1, q);
            }
        }
        
        return answer;
    }
    
    private static String quoteString(String val) {
        String s = (val == null) ? "" : val;
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
    
    private static String quote(String val) {
        if (val.indexOf(" ") != -1) {
            return "\"" + val + '"';
        }
        
        return val;
    }
    
}
