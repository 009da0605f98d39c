/*
 * POP3 client that opens a plain or proxied socket, logs in with USER/PASS or APOP, and then sends
 * commands and reads replies over one shared pair of streams. Most public operations lock on the
 * instance and go through issueCommand and readLine, which both use the same input and output, so
 * a reply must be fully read before the next command is sent. Message retrieval reads raw bytes up
 * to the CRLF.CRLF terminator, removes the periods the server doubled, and builds an EmailMessage.
 * Registered listeners get events for commands, responses, progress, retrieved messages, connect
 * and disconnect.
 */
package com.elrorio.inet.pop;

import com.elrorio.inet.email.EmailMessage;
import com.elrorio.inet.mime.MimeException;
import com.elrorio.inet.util.MD5;
import com.elrorio.inet.util.TimedSocket;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class Pop implements AutoCloseable, Serializable {
    /**
     * Both streams are created in connect and cleared on login failure or disconnect; a non-null
     * out is what isConnected treats as connected.
     */
    protected BufferedInputStream in;
    protected PrintWriter out;
    protected String hostname;
    /**
     * 0 selects USER/PASS login in connect and 1 selects APOP.
     */
    protected int authMode = 0;
    protected int connectTimeout = 30000;
    protected int port = 110;
    protected int readTimeout = 30000;
    /**
     * Only recorded here; setTimeout copies it into connectTimeout and readTimeout, which are the
     * values connect actually uses.
     */
    protected int timeout = 30000;
    private transient PrintStream debugStream = System.out;
    private Socket socket;
    private String password;
    private String username;
    /**
     * Transient, so readObject creates a fresh empty list after deserialization.
     */
    private transient Vector listeners = new Vector();
    private boolean debug = false;
    /**
     * When set, getMessage sends DELE for each message right after it has been retrieved.
     */
    private boolean delete = false;
    private static final int DEFAULT_PROXY_PORT = 1080;
    private static final String DEFAULT_PROXY_TYPE = "SOCKS5";
    private String proxyHostname = null;
    private int proxyPort = 1080;
    private String proxyUsername = null;
    private String proxyPassword = null;
    private String proxyType = "SOCKS5";
    /**
     * AUTH_PASS and AUTH_LOGIN share the value 0, so either one selects USER/PASS login.
     */
    public static final int AUTH_PASS = 0;
    public static final int AUTH_LOGIN = 0;
    public static final int AUTH_APOP = 1;
    private static final byte CR = 13;
    private static final byte LF = 10;
    private static final byte PERIOD = 46;
    private static final String CRLF = "\r\n";

    public Pop() {
    }

    public Pop(String hostname, String username, String password) {
        this();
        this.hostname = hostname;
        this.username = username;
        this.password = password;
    }

    /**
     * Any value other than 0 or 1 falls back to 0, USER/PASS.
     */
    public void setAuthMode(int mode) {
        switch(mode) {
            case 0:
                this.authMode = mode;
                break;
            case 1:
                this.authMode = mode;
                break;
            default:
                this.authMode = 0;
        }

    }

    public int getAuthMode() {
        return this.authMode;
    }

    public void setConnectTimeout(int timeout) {
        this.connectTimeout = timeout;
    }

    public int getConnectTimeout() {
        return this.connectTimeout;
    }

    public boolean isConnected() {
        return this.out != null;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isDebug() {
        return this.debug;
    }

    public void setDebugStream(PrintStream debugStream) {
        this.debugStream = debugStream;
    }

    public PrintStream getDebugStream() {
        return this.debugStream;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public boolean isDelete() {
        return this.delete;
    }

    public void setHostname(String hostname) {
        synchronized(this) {
            this.hostname = hostname;
        }
    }

    public String getHostname() {
        return this.hostname;
    }

    public EmailMessage getMessage(int msg) throws PopException {
        // The end-of-reply marker: CR LF, a period, CR LF.
        byte[] delim = new byte[]{13, 10, 46, 13, 10};
        EmailMessage message = null;

        try {
            synchronized(this) {
                // The LIST size is used only as the total in progress events, and it is -1 when
                // the reply cannot be parsed.
                int totalBytes = this.getMessageSize(msg);
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                this.issueCommand("RETR " + msg, false);
                String answer = readLine(this.in);
                this.firePopResponse(answer);
                this.debug(answer);
                if (answer.toLowerCase().startsWith("-err")) {
                    throw new PopException("Error in RETR: " + answer);
                } else {
                    // count is how many bytes of delim have matched in a row; total is how many
                    // reads have been made.
                    int count = 0;
                    int total = 0;

                    int b;
                    // read raw bytes until the CRLF.CRLF terminator has been seen
                    do {
                        b = this.in.read();
                        ++total;
                        // A progress event is fired after every 1024 reads, for example after 1024
                        // and 2048 reads.
                        if (total % 1024 == 0) {
                            this.firePopMessageProgress(msg, (long)total, (long)totalBytes);
                        }

                        // End of stream stops the loop even though the terminator was not seen.
                        if (b == -1) {
                            break;
                        }

                        bout.write(b);
                        if (delim[count] == b) {
                            ++count;
                        } else {
                            // On a mismatch the match starts again, and the same byte may begin a
                            // new match: with CR LF CR, the second CR fails delim[2], resets count
                            // to 0, then matches delim[0], so count becomes 1.
                            if (count != 0) {
                                count = 0;
                            }

                            if (delim[count] == b) {
                                ++count;
                            }
                        }
                    } while(count != delim.length);

                    // A last progress event reports the whole size once the terminator has
                    // arrived.
                    this.firePopMessageProgress(msg, (long)totalBytes, (long)totalBytes);
                    byte[] data = stripLeadingPeriods(bout.toByteArray());
                    // The last three bytes are the terminator's period and CR LF, so dropping them
                    // keeps the CR LF that ends the final line. For example, 100 bytes become 97
                    // bytes of message.
                    if (data.length > 3) {
                        byte[] messageData = new byte[data.length - 3];
                        System.arraycopy(data, 0, messageData, 0, data.length - 3);
                        message = new EmailMessage(messageData);
                    } else {
                        // A reply of three bytes or fewer leaves no content, so a placeholder
                        // message is built instead.
                        message = new EmailMessage("Unable to retrieve message contents due to potential conflict with anti-virus software".getBytes(StandardCharsets.US_ASCII));
                    }

                    bout.close();
                    this.firePopMessageRetrieved(message);
                    // The retrieved event fires before the deletion is sent.
                    if (this.delete) {
                        this.deleteMessage(msg);
                    }

                    return message;
                }
            }
        } catch (MimeException me) {
            throw new PopException("an error occurred in retrieving message", me);
        } catch (IOException ioe) {
            throw new PopException("an I/O error occurred", ioe);
        }
    }

    public int getMessageCount() throws PopException {
        int messages = 0;

        try {
            synchronized(this) {
                this.issueCommand("STAT", false);
                String answer = readLine(this.in);
                this.debug(answer);
                this.firePopResponse(answer);
                // A STAT reply such as "+OK 3 1234" gives the message count 3 from its second
                // token.
                StringTokenizer tok = new StringTokenizer(answer);
                if ("-err".equalsIgnoreCase(tok.nextToken())) {
                    throw new PopException("Error in STAT: " + answer);
                } else {
                    try {
                        messages = Integer.parseInt(tok.nextToken().trim());
                    } catch (Exception e) {
                        // A missing or non-numeric count is returned as -1 instead of an
                        // exception.
                        messages = -1;
                    }

                    return messages;
                }
            }
        } catch (IOException ioe) {
            throw new PopException("an I/O error occurred", ioe);
        }
    }

    public PopMessageReader getMessageReader(int msg) throws PopException {
        PopMessageReader reader = null;

        try {
            // Unlike getMessage, this does not lock the instance and reads no LIST size first.
            this.issueCommand("RETR " + msg, false);
            String answer = readLine(this.in);
            this.firePopResponse(answer);
            this.debug(answer);
            if (answer.toLowerCase().startsWith("-err")) {
                throw new PopException("Error in RETR: " + answer);
            } else {
                // The reader consumes the reply straight from the shared input stream, so the
                // caller must read it to its end before any other command is sent.
                reader = new PopMessageReader(this.in);
                return reader;
            }
        } catch (IOException ioe) {
            throw new PopException("an I/O error occured.");
        }
    }

    public int getMessageSize(int msg) throws PopException {
        int size = 0;

        try {
            synchronized(this) {
                this.issueCommand("LIST " + msg, false);
                String answer = readLine(this.in);
                this.debug(answer);
                this.firePopResponse(answer);
                StringTokenizer tok = new StringTokenizer(answer);
                if ("-err".equalsIgnoreCase(tok.nextToken())) {
                    throw new PopException("Error in LIST: " + answer);
                } else {
                    try {
                        // A LIST reply such as "+OK 2 4096" is parsed by skipping the message
                        // number and reading 4096 as the size.
                        tok.nextToken();
                        size = Integer.parseInt(tok.nextToken().trim());
                    } catch (Exception e) {
                        size = -1;
                    }

                    return size;
                }
            }
        } catch (IOException ioe) {
            throw new PopException("an I/O error occurred", ioe);
        }
    }

    public Enumeration getMessages() throws PopException {
        Vector messages = new Vector();
        synchronized(this) {
            // Messages are numbered from 1 to the STAT count; a count of -1 or 0 gives an empty
            // enumeration, and with delete set each message is removed after it is fetched.
            int count = this.getMessageCount();

            for(int i = 1; i <= count; ++i) {
                messages.addElement(this.getMessage(i));
            }

            return messages.elements();
        }
    }

    public void setPassword(String password) {
        synchronized(this) {
            this.password = password;
        }
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return this.port;
    }

    public void setReadTimeout(int timeout) {
        this.readTimeout = timeout;
    }

    public int getReadTimeout() {
        return this.readTimeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
        // Sets one value for both the connect and the read timeout.
        this.setConnectTimeout(timeout);
        this.setReadTimeout(timeout);
    }

    public int getTimeout() {
        return this.timeout;
    }

    public String getTop(int msg, int lines) throws PopException {
        // The reply is the message headers plus the requested number of body lines, returned as
        // CRLF-joined text without the status line.
        return this.issueCommandMultiLine("TOP " + msg + " " + lines);
    }

    public String getUid(int msg) throws PopException {
        // A reply like "+OK 2 abc" yields "abc" as the uid; a reply with a single token yields
        // that token itself.
        String response = this.issueCommand("UIDL " + msg);
        StringTokenizer st = new StringTokenizer(response);

        // the uid is the last token of the response
        while(st.hasMoreTokens()) {
            response = st.nextToken();
        }

        return response;
    }

    public void setUsername(String username) {
        synchronized(this) {
            this.username = username;
        }
    }

    public String getUsername() {
        return this.username;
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
        this.setProxyAuthentication(null, null);
        // Restores the defaults: no proxy host or credentials, port 1080 and type SOCKS5.
        this.setProxyHost(null, 1080);
        this.setProxyType("SOCKS5");
    }

    public synchronized void addPopListener(PopListener listener) {
        this.listeners.addElement(listener);
    }

    public Pop connect() throws PopException {
        try {
            synchronized(this) {
                if (this.isConnected()) {
                    throw new PopException("Already connected to host " + this.hostname + ":" + this.port);
                } else {
                    // A proxy is used only when a proxy host has been set; its port, credentials
                    // and type are passed along with it.
                    if (this.proxyHostname == null) {
                        this.socket = TimedSocket.getSocket(this.hostname, this.port, this.connectTimeout);
                    } else {
                        this.socket = TimedSocket.getSocket(this.hostname, this.port, this.connectTimeout, this.proxyHostname, this.proxyPort, this.proxyUsername, this.proxyPassword, this.proxyType);
                    }

                    // A read timeout of 0 or less leaves the socket's default blocking behaviour.
                    if (this.readTimeout > 0) {
                        this.socket.setSoTimeout(this.readTimeout);
                    }

                    this.in = new BufferedInputStream(this.socket.getInputStream());
                    // Autoflush only acts on println, so issueCommand calls flush itself after
                    // print.
                    this.out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(this.socket.getOutputStream())), true);
                    // The greeting line must be read before logging in, and APOP needs its
                    // timestamp.
                    String banner = readLine(this.in);
                    this.debug(banner);
                    try {
                        if (this.authMode == 1) {
                            this.loginAPOP(banner);
                        } else {
                            this.loginPASS(banner);
                        }
                    } catch (PopException pe) {
                        // On login failure the streams are cleared before closing the socket, so
                        // isConnected reports false and connect can be called again.
                        this.out = null;
                        this.in = null;
                        try {
                            this.socket.close();
                        } catch (IOException ignored) {
                        }
                        this.socket = null;
                        throw pe;
                    }

                    this.firePopConnected();
                    return this;
                }
            }
        } catch (IOException ioe) {
            throw new PopException("an I/O error occurred", ioe);
        }
    }

    public void deleteMessage(int msg) throws PopException {
        this.issueCommand("DELE " + msg);
    }

    public void disconnect() throws PopException {
        if (!this.isConnected()) {
            return;
        } else {
            try {
                synchronized(this) {
                    // QUIT is sent with its reply checked, so a -ERR reply raises a PopException,
                    // but the finally block still clears the state.
                    this.issueCommand("QUIT", true);
                    this.in.close();
                    this.out.close();
                    this.socket.close();
                }
            } catch (IOException ioe) {
                throw new PopException("an I/O error occurred", ioe);
            } catch (NullPointerException npe) {
                // Reached when another thread has already cleared the streams while this call was
                // running.
                throw new PopException("POP client already disconnected");
            } finally {
                // The state is reset and the disconnected event fires whether or not QUIT and the
                // closes succeeded.
                this.out = null;
                this.in = null;
                this.socket = null;
                this.firePopDisconnected();
            }

        }
    }

    @Override
    public void close() throws Exception {
        this.disconnect();
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        // debugStream is also transient and is not set here.
        this.listeners = new Vector();
    }

    public String issueCommand(String command) throws PopException {
        return this.issueCommand(command, true);
    }

    public String issueCommand(String command, boolean readResponse) throws PopException {
        String response = null;

        try {
            synchronized(this) {
                this.debug(command);
                // Each command line must end in CR LF; the listeners see the command with that
                // ending.
                command = command + "\r\n";
                this.out.print(command);
                this.out.flush();
                this.firePopCommand(command);
                // With readResponse false the caller reads the reply itself and null is returned.
                if (readResponse) {
                    response = readLine(this.in);
                    this.debug(response);
                    this.firePopResponse(response);
                    // Any reply not starting with "+OK", in any letter case, is treated as a
                    // failure.
                    if (!response.toLowerCase().startsWith("+ok")) {
                        throw new PopException("Error in " + command + ": " + response);
                    }
                }

                return response;
            }
        } catch (IOException ioe) {
            throw new PopException("an I/O error occurred in " + command, ioe);
        }
    }

    public String issueCommandMultiLine(String command) throws PopException {
        StringBuffer response = new StringBuffer();

        try {
            synchronized(this) {
                this.issueCommand(command, false);
                String answer = readLine(this.in);
                this.debug(answer);
                this.firePopResponse(answer);
                if (answer.toLowerCase().startsWith("-err")) {
                    throw new PopException("Error in " + command + ": " + answer);
                }

                // A status line starting with neither "+OK" nor "-ERR" produces an empty result.
                if (answer.toLowerCase().startsWith("+ok")) {
                    // collect lines until the terminating "."
                    while(true) {
                        // readLine returns an empty string at end of stream just as it does for a
                        // blank line, so one byte is peeked and pushed back to tell a closed
                        // connection apart and avoid looping forever.
                        this.in.mark(1);
                        if (this.in.read() == -1) {
                            throw new IOException("connection closed before end of reply");
                        }
                        this.in.reset();
                        answer = readLine(this.in);
                        if (answer.equals(".")) {
                            break;
                        }

                        // Lines are appended as received, each followed by CR LF; the terminating
                        // period line itself is not included.
                        response.append(answer);
                        response.append("\r\n");
                    }
                }
            }

            return response.toString();
        } catch (IOException ioe) {
            throw new PopException("an I/O error occurred", ioe);
        }
    }

    public synchronized void removePopListener(PopListener listener) {
        if (this.listeners.contains(listener)) {
            this.listeners.removeElement(listener);
        }

    }

    protected void debug(String line) {
        if (this.debug) {
            // Lines starting with "PASS" are printed masked so the password does not reach the
            // debug output.
            if (line.startsWith("PASS")) {
                this.debugStream.println("PASS ******");
            } else {
                this.debugStream.println(line);
            }

        }
    }

    protected void firePopCommand(String command) {
        PopCommandEvent event = new PopCommandEvent(this, command);
        Vector list;
        synchronized(this) {
            // Dispatching over a copy lets listeners add or remove listeners during the callback,
            // and the lock is not held while listeners run; the other fire methods work the same
            // way.
            list = (Vector)this.listeners.clone();
        }

        for(int i = 0; i < list.size(); ++i) {
            ((PopListener)list.elementAt(i)).commandSent(event);
        }

    }

    protected void firePopConnected() {
        PopConnectedEvent event = new PopConnectedEvent(this, this.getHostname());
        Vector list;
        synchronized(this) {
            list = (Vector)this.listeners.clone();
        }

        for(int i = 0; i < list.size(); ++i) {
            ((PopListener)list.elementAt(i)).connected(event);
        }

    }

    protected void firePopDisconnected() {
        PopDisconnectedEvent event = new PopDisconnectedEvent(this, this.getHostname());
        Vector list;
        synchronized(this) {
            list = (Vector)this.listeners.clone();
        }

        for(int i = 0; i < list.size(); ++i) {
            ((PopListener)list.elementAt(i)).disconnected(event);
        }

    }

    protected void firePopMessageProgress(int msg, long bytes, long totalBytes) {
        PopMessageProgressEvent event = new PopMessageProgressEvent(this, msg, bytes, totalBytes);
        Vector list;
        synchronized(this) {
            list = (Vector)this.listeners.clone();
        }

        for(int i = 0; i < list.size(); ++i) {
            ((PopListener)list.elementAt(i)).progress(event);
        }

    }

    protected void firePopMessageRetrieved(EmailMessage message) {
        PopMessageEvent event = new PopMessageEvent(this, message);
        Vector list;
        synchronized(this) {
            list = (Vector)this.listeners.clone();
        }

        for(int i = 0; i < list.size(); ++i) {
            ((PopListener)list.elementAt(i)).messageRetrieved(event);
        }

    }

    protected void firePopResponse(String response) {
        PopResponseEvent event = new PopResponseEvent(this, response);
        Vector list;
        synchronized(this) {
            list = (Vector)this.listeners.clone();
        }

        for(int i = 0; i < list.size(); ++i) {
            ((PopListener)list.elementAt(i)).responseReceived(event);
        }

    }

    protected void loginAPOP(String banner) throws PopException {
        if (banner == null) {
            throw new PopException("Error in APOP: invalid POP3 server timestamp");
        } else {
            // The APOP timestamp is the text from the first "<" through the next ">"; for a banner
            // ending in "<abc>" the digest input is "<abc>" followed by the password.
            int startTimestamp = banner.indexOf("<");
            int endTimestamp = banner.indexOf(">", startTimestamp);

            try {
                String timestamp = banner.substring(startTimestamp, endTimestamp + 1);
                MD5 digest = new MD5(timestamp + this.password);
                synchronized(this) {
                    this.issueCommand("APOP " + this.username + " " + digest.getHash());
                }

            } catch (IndexOutOfBoundsException ioe) {
                // A missing "<" gives index -1 and a missing ">" gives an end before the start;
                // either makes substring throw, which is reported here.
                throw new PopException("Error in APOP: invalid POP3 server timestamp");
            }
        }
    }

    protected void loginPASS(String banner) throws PopException {
        try {
            synchronized(this) {
                this.issueCommand("USER " + this.username);
                // PASS is sent only after USER succeeds, since issueCommand throws on a non-OK
                // reply.
                this.issueCommand("PASS " + this.password);
            }

        } catch (Exception e) {
            // Any failure in either step, including an I/O error, is replaced by this single
            // message and its cause is dropped.
            throw new PopException("Error in USER: invalid username or password. Consider using APOP authentication.");
        }
    }

    protected String readLine(InputStream input) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();

        // read up to LF or end of stream, dropping CR characters
        while(true) {
            int b;
            b = input.read();
            // Reads up to LF or end of stream; CR bytes are dropped wherever they appear, and the
            // bytes are decoded with the platform default charset.
            if (b == 10 || b == -1) {
                return bout.toString();
            }

            if (b != 13) {
                bout.write((byte)b);
            }
        }
    }

    // removes the extra period that the server adds to lines starting with "."
    private static byte[] stripLeadingPeriods(byte[] data) {
        // A period counts as leading only when the two bytes before it are CR LF, so CR LF ".."
        // becomes CR LF "." and CR LF "..." becomes CR LF ".."; a period at the very start of the
        // data is never counted as leading.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte prev2 = -1;
        byte prev = -1;
        byte curr = -1;
        boolean leadingPeriod = false;

        for(int i = 0; i < data.length; ++i) {
            curr = data[i];
            if (curr == 46) {
                if (prev == 10 && prev2 == 13) {
                    leadingPeriod = true;
                    bout.write(curr);
                } else if (prev == 46) {
                    // The second period straight after a leading one is the one the server added,
                    // so it is skipped and the flag is cleared.
                    if (leadingPeriod) {
                        leadingPeriod = false;
                    } else {
                        leadingPeriod = false;
                        bout.write(curr);
                    }
                } else {
                    leadingPeriod = false;
                    bout.write(curr);
                }
            } else {
                leadingPeriod = false;
                bout.write(curr);
            }

            // prev and prev2 track the raw input bytes, including any skipped period, not the
            // bytes written out.
            prev2 = prev;
            prev = curr;
        }

        return bout.toByteArray();
    }
}
