/*
 * NNTP client holding one socket with a line reader and a byte writer, both using ISO-8859-1.
 * connect opens the socket, checks the greeting, authenticates when a username is set and tries
 * MODE READER; every later command goes through issueCommand, which writes one line and reads one
 * reply line. LIST, HEAD and ARTICLE replies are then read up to the "." line by
 * readMultiLineResponse, while BODY hands the shared reader to NntpArticleBody. Commands are
 * serialized by locking the instance, and listeners are notified after that lock is released. A
 * non-null writer marks the connection as open, and close resets all connection state.
 */
package com.elrorio.inet.nntp;

import com.elrorio.inet.mime.MimeException;
import com.elrorio.inet.util.TimedSocket;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.EventObject;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * NNTP client (RFC 3977): reads newsgroup listings, article headers and bodies, and posts
 * articles. A reply code of 400 or above fails the command with NntpException.
 */
public class Nntp {

    public static final int DEFAULT_PORT = 119;

    protected String hostname;
    /**
     * Defaults to 119 unless a constructor or setPort changes it; it is read only when connect
     * opens the socket.
     */
    protected int port = DEFAULT_PORT;
    /**
     * Connection and reading timeout in milliseconds; 0 means none.
     */
    protected int timeout;
    protected String username;
    protected String password;
    /**
     * Null while not connected; connect sets it and close clears it.
     */
    protected BufferedReader reader;
    protected BufferedOutputStream writer;
    /**
     * The lines of the last multi-line reply.
     */
    protected final Vector serverResponse = new Vector();
    protected boolean debug;
    protected PrintStream debugStream = System.out;

    private Socket socket;
    /**
     * CopyOnWriteArrayList iterates over a snapshot, so listeners can be added or removed while
     * events are being fired.
     */
    private final List<NntpListener> listeners = new CopyOnWriteArrayList<NntpListener>();

    public Nntp() {
    }

    public Nntp(String hostname) {
        this.hostname = hostname;
    }

    public Nntp(String hostname, int port) {
        this.hostname = hostname;
        this.port = port;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Credentials sent with AUTHINFO at connect; a null username skips authentication.
     */
    public void setAuthentication(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setDebugStream(PrintStream debugStream) {
        this.debugStream = debugStream;
    }

    public void addNntpListener(NntpListener listener) {
        listeners.add(listener);
    }

    public void removeNntpListener(NntpListener listener) {
        listeners.remove(listener);
    }

    public synchronized boolean isConnected() {
        return writer != null;
    }

    /**
     * Connects, reads the greeting, authenticates when a username is set and switches the server
     * to reader mode.
     */
    public void connect() throws NntpException {
        try {
            synchronized (this) {
                socket = TimedSocket.getSocket(hostname, port, timeout);
                // The timeout is also used as SO_TIMEOUT, so a silent server makes readLine throw
                // after that many milliseconds; 0 blocks indefinitely.
                socket.setSoTimeout(timeout);
                // ISO-8859-1 maps each byte to one char, so reply bytes pass through unchanged
                // whatever their real encoding.
                reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                writer = new BufferedOutputStream(socket.getOutputStream());
                // The greeting is read directly because issueCommand always sends a line first. If
                // the server closes at once, readLine gives null, code returns 500 and the
                // exception message is empty.
                String response = reader.readLine();
                debug(response);
                if (code(response) >= 400) {
                    throw new NntpException(message(response));
                }
                // writer is already set at this point, so issueCommand accepts the AUTHINFO
                // commands; authentication happens before MODE READER.
                if (username != null) {
                    authenticate(username, password);
                }
                try {
                    issueCommand("MODE READER");
                } catch (NntpException e) {
                    // servers without reader mode still serve articles
                }
            }
            // Fired outside the synchronized block, so other threads are not held off while
            // listeners run.
            fireNntpConnected();
        } catch (NntpException e) {
            // Any failure closes the socket and clears state, so isConnected is false afterwards.
            close();
            throw e;
        } catch (Exception e) {
            close();
            // Other exceptions, such as IOException from the socket, are wrapped with their cause
            // kept.
            throw new NntpException(e.getMessage(), e);
        }
    }

    public void disconnect() {
        synchronized (this) {
            if (writer != null) {
                try {
                    // QUIT is sent only while connected, and its failure is ignored so that close
                    // always runs.
                    issueCommand("QUIT");
                } catch (Exception e) {
                    // the connection is closed anyway
                }
            }
            close();
        }
        // Fired even when the client was not connected.
        fireNntpDisconnected();
    }

    public void authenticate(String username, String password) throws NntpException {
        String response = issueCommand("AUTHINFO USER " + username);
        // 381 means the server wants a password; any other reply below 400 means the username
        // alone was accepted, and a reply of 400 or more has already thrown in issueCommand.
        if (code(response) == 381) {
            // A null password is sent as an empty string.
            issueCommand("AUTHINFO PASS " + (password != null ? password : ""));
        }
    }

    /**
     * Sends one command line and returns the reply line.
     */
    public synchronized String issueCommand(String command) throws NntpException {
        if (writer == null) {
            throw new NntpException("Not connected.");
        }
        try {
            // Masks the password in debug output.
            debug(command.startsWith("AUTHINFO PASS") ? "AUTHINFO PASS ****" : command);
            writer.write((command + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            writer.flush();
            String response = reader.readLine();
            debug(response);
            // A null line means the server closed the stream.
            if (response == null) {
                throw new NntpException("Connection closed by server.");
            }
            // Example: "411 No such group" gives code 411, so NntpException("No such group") is
            // thrown.
            if (code(response) >= 400) {
                throw new NntpException(message(response));
            }
            return response;
        } catch (IOException e) {
            throw new NntpException(e.getMessage(), e);
        }
    }

    /**
     * All newsgroups of the server (LIST).
     */
    public synchronized Vector getNewsgroups() throws NntpException {
        issueCommand("LIST");
        Vector groups = new Vector();
        for (Object line : readMultiLineResponse()) {
            // Each line of the LIST reply becomes one NntpNewsgroup; dot-stuffing has already been
            // undone.
            groups.addElement(new NntpNewsgroup((String) line));
        }
        return groups;
    }

    /**
     * Makes the newsgroup current (GROUP) and returns its article range.
     */
    public synchronized NntpNewsgroup selectNewsgroup(String name) throws NntpException {
        String response = issueCommand("GROUP " + name);
        // message strips the code, so a reply "211 5 1 5 misc.test" passes "5 1 5 misc.test" to
        // NntpNewsgroup.
        return new NntpNewsgroup(message(response), true);
    }

    public NntpArticleHeader getArticleHeader(int id) throws NntpException {
        NntpArticleHeader header;
        synchronized (this) {
            issueCommand("HEAD " + id);
            try {
                // The reply lines are joined again with CRLF into bytes for the MIME parser.
                header = new NntpArticleHeader(readMultiLineData());
            } catch (MimeException e) {
                throw new NntpException(e.getMessage(), e);
            }
            // Records which article number this header came from.
            header.setID(id);
        }
        NntpArticleHeaderEvent event = new NntpArticleHeaderEvent(this, header);
        for (NntpListener listener : listeners) {
            listener.headerRetrieved(event);
        }
        return header;
    }

    public NntpArticleBody getArticleBody(int id) throws NntpException {
        NntpArticleBody body;
        synchronized (this) {
            issueCommand("BODY " + id);
            // Unlike HEAD and ARTICLE, the reply lines are not collected here; NntpArticleBody
            // receives the shared reader, and the lock is released once its constructor returns.
            body = new NntpArticleBody(reader);
        }
        NntpArticleBodyEvent event = new NntpArticleBodyEvent(this, body);
        for (NntpListener listener : listeners) {
            listener.bodyRetrieved(event);
        }
        return body;
    }

    public NntpArticle getArticle(int id) throws NntpException {
        NntpArticle article;
        synchronized (this) {
            issueCommand("ARTICLE " + id);
            try {
                article = new NntpArticle(readMultiLineData());
            } catch (MimeException e) {
                throw new NntpException(e.getMessage(), e);
            }
            article.setID(id);
        }
        NntpArticleEvent event = new NntpArticleEvent(this, article);
        for (NntpListener listener : listeners) {
            listener.articleRetrieved(event);
        }
        return article;
    }

    /**
     * Posts the article headers and body (POST); lines of the body starting with a dot are
     * dot-stuffed.
     */
    public void postArticle(NntpArticle article, NntpArticleBody body) throws NntpException {
        synchronized (this) {
            // A reply of 400 or more, for example when posting is not allowed, throws here before
            // any article data is written.
            issueCommand("POST");
            try {
                byte[] headers = article.getMessage();
                writer.write(headers);
                // Ensures the headers end with CRLF before the blank line that separates them from
                // the body; headers ending "Subject: x\r\n" get only the blank line added.
                if (headers.length < 2 || headers[headers.length - 2] != '\r' || headers[headers.length - 1] != '\n') {
                    writer.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
                }
                writer.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
                String text = body.toPostString();
                // A null body text posts an article with an empty body.
                if (text != null) {
                    writer.write(text.getBytes(StandardCharsets.ISO_8859_1));
                }
                writer.write(".\r\n".getBytes(StandardCharsets.ISO_8859_1));
                writer.flush();
                // The final reply is read directly, because issueCommand would send another line
                // first.
                String response = reader.readLine();
                debug(response);
                // A null reply means the server closed the connection before confirming the post.
                if (response == null || code(response) >= 400) {
                    throw new NntpException(response != null ? message(response) : "Connection closed by server.");
                }
            } catch (IOException | MimeException e) {
                throw new NntpException(e.getMessage(), e);
            }
        }
        NntpArticlePostedEvent event = new NntpArticlePostedEvent(this, article);
        for (NntpListener listener : listeners) {
            listener.articlePosted(event);
        }
    }

    protected void fireNntpConnected() {
        EventObject event = new EventObject(this);
        for (NntpListener listener : listeners) {
            listener.connected(event);
        }
    }

    protected void fireNntpDisconnected() {
        EventObject event = new EventObject(this);
        for (NntpListener listener : listeners) {
            listener.disconnected(event);
        }
    }

    protected void debug(String text) {
        if (debug && debugStream != null) {
            debugStream.println(text);
        }
    }

    /**
     * The reply code of a reply line, or 500 when the line has none.
     */
    protected int code(String response) {
        try {
            // "211 5 1 5 g" gives 211. A null, short or non-numeric line throws inside the try and
            // yields 500, so malformed replies count as errors.
            return Integer.parseInt(response.substring(0, 3));
        } catch (Exception e) {
            return 500;
        }
    }

    /**
     * The text after the reply code.
     */
    protected String message(String response) {
        // "200" or anything shorter gives "", while "200 Ready" gives "Ready".
        return response != null && response.length() > 4 ? response.substring(4) : "";
    }

    /**
     * Reads the lines of a multi-line reply up to the terminating "." line, undoing
     * dot-stuffing; the lines are also kept in serverResponse.
     */
    protected Vector readMultiLineResponse() throws NntpException {
        // Cleared first so that it holds only the lines of this reply.
        serverResponse.removeAllElements();
        try {
            for (String line = reader.readLine(); ; line = reader.readLine()) {
                if (line == null) {
                    throw new NntpException("Connection closed by server.");
                }
                if (line.equals(".")) {
                    break;
                }
                // Undoes dot-stuffing: "..foo" becomes ".foo", and a line ".." becomes ".".
                serverResponse.addElement(line.startsWith("..") ? line.substring(1) : line);
            }
        } catch (IOException e) {
            throw new NntpException(e.getMessage(), e);
        }
        // Returns a copy, so later commands that clear serverResponse do not change the caller's
        // vector.
        return new Vector(serverResponse);
    }

    private byte[] readMultiLineData() throws NntpException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (Object line : readMultiLineResponse()) {
            // readLine strips line endings, so CRLF is added back to each line.
            byte[] bytes = (line + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
            data.write(bytes, 0, bytes.length);
        }
        return data.toByteArray();
    }

    private void close() {
        // Can run more than once: a null socket is skipped and errors from closing are ignored.
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // already closed
        }
        socket = null;
        // Clearing writer makes isConnected false, and issueCommand then refuses with "Not
        // connected."
        writer = null;
        reader = null;
        serverResponse.removeAllElements();
    }
}
