package com.elrorio.inet.http;

import com.elrorio.inet.mime.MimeMessage;
import com.elrorio.inet.util.TimedSocket;
import com.elrorio.inet.util.URLParser;
import com.elrorio.util.IOTools;
import com.elrorio.util.LineReader;
import com.elrorio.util.Parameters;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements the client side of the HTTP protocol. This class is used by all the
 * specialized HTTP transfer classes.
 */
public class Http implements Serializable {
    protected static final byte[] EOL = {'\r', '\n'};
    protected static final long    DEFAULT_MAX_DATA_SIZE = Long.MAX_VALUE;
    protected static final int     DEFAULT_PROXY_PORT    = 1080;
    protected static final String  DEFAULT_PROXY_TYPE    = "SOCKS5";
    protected static final int     DEFAULT_BLOCK_SIZE  = 1024;

    /**
     * Milliseconds. 0 is accepted; the socket read timeout is then left unset.
     */
    protected int timeout;
    /**
     * Copy-on-write, so listeners may be added or removed from another thread, or from inside a
     * callback, while an event is being delivered.
     */
    protected transient Set<HttpListener> httpListeners = new CopyOnWriteArraySet<>();
    protected HttpRequest request;
    /**
     * The socket and both streams belong to the request in progress. connect replaces them, and
     * disconnect closes the socket after each request.
     */
    protected transient Socket socket;
    protected transient InputStream inputStream;
    protected transient OutputStream outputStream;
    protected boolean debug;
    protected transient PrintStream debugStream = System.out;
    protected int writeBlockSize = DEFAULT_BLOCK_SIZE;
    protected int readBlockSize = DEFAULT_BLOCK_SIZE;
    protected long maxDataSize = DEFAULT_MAX_DATA_SIZE;
    protected String proxyHostname;
    protected int proxyPort = DEFAULT_PROXY_PORT;
    protected String proxyUsername;
    protected String proxyPassword;
    protected String proxyType = DEFAULT_PROXY_TYPE;
    /**
     * Serializes requests. The request, socket and streams are shared fields, so two overlapping
     * calls would overwrite each other's connection.
     */
    protected final Lock lock = new ReentrantLock();

    /**
     * Returns the timeout
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * Sets the timeout
     *
     * @param value - the timeout
     */
    public void setTimeout(int value) {
        Parameters.assertGreaterOrEqual(value, 0L,
                "Bad timeout value.");
        this.timeout = value;
    }

    /**
     * Returns the debug setting.
     */
    public boolean isDebug() {
        return debug;
    }

    /**
     * Sets the debug setting.
     *
     * @param value the debug setting
     */
    public void setDebug(boolean value) {
        this.debug = value;
    }

    /**
     * Returns the print stream to use for debugging (if debug
     * is set to true).
     */
    public PrintStream getDebugStream() {
        return debugStream;
    }

    /**
     * Sets the debug print stream.
     *
     * @param debugStream the debug print stream
     */
    public void setDebugStream(PrintStream debugStream) {
        Parameters.assertNotNull(debugStream);
        
        this.debugStream = debugStream;
    }

    /**
     * Returns the write block size.
     */
    public int getWriteBlockSize() {
        return writeBlockSize;
    }

    /**
     * Sets the write block size.  This value dictates how many bytes at a time will
     * be written to the output stream.
     *
     * @param value Write block size value.
     */
    public void setWriteBlockSize(int value) {
        Parameters.assertGreater(value, 0L,
                "Bad write block size value.");
        
        this.writeBlockSize = value;
    }

    /**
     * Returns the read block size.
     */
    public int getReadBlockSize() {
        return readBlockSize;
    }

    /**
     * Sets the read block size.  This value dictates how many bytes at a time will
     * be read from the input stream.
     *
     * @param value Read block size value.
     */
    public void setReadBlockSize(int value) {
        Parameters.assertGreater(value, 0L,
                "Bad read block size  value.");
        
        this.readBlockSize = value;
    }

    /**
     * Returns the maximum data size allowed for upload or download of files.
     */
    public long getMaxDataSize() {
        return maxDataSize;
    }

    /**
     * Sets the maximum data size allowed for upload or download of files.
     *
     * @param value Maximum data size value.
     */
    public void setMaxDataSize(long value) {
        // Caps the bytes read after the status line. With 0 the read buffer is empty and no body
        // is read.
        this.maxDataSize = value;
    }

    /**
     * Sets proxy authentication credentials.
     */
    public void setProxyAuthentication(String proxyUsername, String proxyPassword) {
        this.proxyUsername = proxyUsername;
        this.proxyPassword = proxyPassword;
    }

    /**
     * Sets the proxy host
     */
    public void setProxyHost(String proxyHostname, int proxyPort) {
        this.proxyHostname = proxyHostname;
        this.proxyPort = proxyPort;
    }

    /**
     * Sets the proxy type
     */
    public void setProxyType(String proxyType) {
        this.proxyType = proxyType;
    }

    /**
     * Clears proxy settings.
     */
    public void clearProxySettings() {
        proxyUsername = null;
        proxyPassword = null;
        proxyHostname = null;
        proxyPort = DEFAULT_PROXY_PORT;
        proxyType = DEFAULT_PROXY_TYPE;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        httpListeners = new CopyOnWriteArraySet<>();
    }

    /**
     * Adds the specified HTTP listener.
     *
     * @param listener the HTTP listener
     */
    public void addHttpListener(HttpListener listener) {
        Parameters.assertNotNull(listener);
        
        httpListeners.add(listener);
    }

    /**
     * Removes the specified HTTP listener.
     *
     * @param listener the http Listener
     */
    public void removeHttpListener(HttpListener listener) {
        httpListeners.remove(listener);
    }

    /**
     * Gets an HTTP response.
     *
     * @param request HttpFileUpload to use
     * @return HttpResponse resulting HTTP response
     * @throws HttpException on protocol error
     */
    public HttpResponse getResponse(HttpFileUpload request) throws HttpException {
        Parameters.assertNotNull(request);
        
        lock.lock();
        try {
            this.request = request;
            return doPost(request);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Gets an HTTP response.
     *
     * @param request HttpRequest to use
     * @return HttpResponse resulting HTTP response
     * @throws HttpException on protocol error
     */
    public HttpResponse getResponse(HttpRequest request) throws HttpException {
        Parameters.assertNotNull(request);
        
        lock.lock();
        try {
            this.request = request;

            // Methods other than GET, POST and HEAD go through doGet, which sends the request line
            // and message as given.
            if (request.getMethod().equals("GET")) {
                return doGet();
            } else if (request.getMethod().equals("POST")) {
                return doPost();
            } else if (request.getMethod().equals("HEAD")) {
                return doHead();
            } else {
                return doGet();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Gets an HTTP response and saves response body data to a file.
     *
     * @param request HttpRequest to use
     * @param file    destination file
     * @return HttpResponse resulting HTTP response
     * @throws HttpException on protocol error
     */
    public HttpResponse getResponseToFile(HttpRequest request, File file) throws HttpException {
        OutputStream out = null;
        lock.lock();
        // The lock is reentrant, so getResponse can take it again while this method holds it.
        try {
            HttpResponse response = getResponse(request);
            // The file is opened only after a response arrived, so a failed request creates no
            // file. An existing file is overwritten.
            out = new FileOutputStream(file);
            out.write(response.getBodyData());

            return response;
        } catch (Exception e) {
            throw HttpException.wrap(e);
        } finally {
            lock.unlock();
            IOTools.close(out);
        }
    }

    /**
     * Connects to the HTTP server.
     *
     * @throws IOException on protocol error
     */
    protected void connect() throws IOException {
        URLParser url = new URLParser(request.getURL());
        String serverHost = url.getHost();
        int serverPort = url.getPort();
        // -1 means the URL has no port, so 80 is used.
        if (serverPort == -1) {
            serverPort = 80;
        }

        // A proxy host set on the request becomes the connect target in place of the server. The
        // instance-level proxy fields are passed on in both branches whenever proxyHostname is
        // set.
        if (request.getProxyHost() == null) {
            if (proxyHostname == null) {
                this.socket = TimedSocket.getSocket(serverHost, serverPort, timeout);
            } else {
                this.socket = TimedSocket.getSocket(serverHost,
                                                    serverPort,
                                                    timeout,
                                                    proxyHostname,
                                                    proxyPort,
                                                    proxyUsername,
                                                    proxyPassword,
                                                    proxyType);
            }
            // The read timeout is set only when positive, since 0 on a socket means wait forever.
            if (timeout > 0) {
                socket.setSoTimeout(timeout);
            }
            outputStream = this.socket.getOutputStream();
            inputStream = this.socket.getInputStream();
        } else {
            if (proxyHostname == null) {
                this.socket = TimedSocket.getSocket(request.getProxyHost(), request.getProxyPort(), timeout);
            } else {
                this.socket = TimedSocket.getSocket(request.getProxyHost(),
                                                    request.getProxyPort(),
                                                    timeout,
                                                    proxyHostname,
                                                    proxyPort,
                                                    proxyUsername,
                                                    proxyPassword,
                                                    proxyType);
            }
            if (timeout > 0) {
                socket.setSoTimeout(timeout);
            }
            outputStream = this.socket.getOutputStream();
            inputStream = this.socket.getInputStream();
        }
        // Listeners are told only after both streams are in place.
        fireHttpConnected();
    }

    /**
     * Disconnects from the HTTP server.
     */
    protected void disconnect() {
        IOTools.close(socket);
        fireHttpDisconnected();
    }

    /**
     * Implements the POST method to upload a file to an HTTP server, streaming
     * the file data in place of the message placeholder.
     *
     * @param request HTTP request to send
     * @return HTTP server response
     * @throws HttpException on protocol error
     */
    protected HttpResponse doPost(HttpFileUpload request) throws HttpException {
        // Without streaming, the whole message is sent from memory by the plain POST path.
        if (!request.isStreamingEnabled()) {
            return doPost();
        }

        HttpResponse response = null;
        try {
            connect();
            String line = request.getRequestLine() + "\r\n";
            outputStream.write(line.getBytes(StandardCharsets.US_ASCII));

            File bfile = null;
            // Only the first part with a file body is streamed; later file parts are ignored.
            Enumeration parts = request.getParts();
            while (parts.hasMoreElements()) {
                MimeMessage fileMessage = (MimeMessage) parts.nextElement();
                if (fileMessage.getBodyAsFile() != null) {
                    bfile = fileMessage.getBodyAsFile();
                    break;
                }
            }

            if (bfile == null) {
                throw new HttpException("Unable to locate file data.");
            }

            // setup the request
            byte[] msg = request.getMessage();
            String entireMessage = new String(msg, StandardCharsets.UTF_8);
            // The message carries a "[PlaceHolder]" marker where the file goes. For
            // "A[PlaceHolder]B" it writes "A", then the file bytes, then "B".
            int index = entireMessage.indexOf("[PlaceHolder]");

            String firstPart = entireMessage.substring(0, index);
            String lastPart = entireMessage.substring(firstPart.length() + "[PlaceHolder]".length());

            msg = firstPart.getBytes(StandardCharsets.UTF_8);
            outputStream.write(msg, 0, msg.length);
            fireHttpProgress(msg.length, 1);
            // Upload progress counts the part before the marker plus the file bytes sent so far.
            int bytesWritten = msg.length;

            // now stream the file
            FileInputStream fis = new FileInputStream(bfile);
            // The file is copied in writeBlockSize chunks, so it is never held in memory whole.
            byte[] buffer = new byte[writeBlockSize];
            int read;
            while ((read = fis.read(buffer, 0, buffer.length)) != -1) {
                outputStream.write(buffer, 0, read);
                bytesWritten += read;
                fireHttpProgress(bytesWritten, 1);
            }
            fis.close();
            outputStream.flush();

            msg = lastPart.getBytes(StandardCharsets.UTF_8);
            outputStream.write(msg, 0, msg.length);
            fireHttpProgress(msg.length, 1);

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            LineReader lineReader = new LineReader(inputStream);
            // The status line is consumed first. Everything after it, headers and body, is
            // collected raw as the response data.
            String httpResponse = lineReader.readLine();
            debug("---RESPONSE---");
            debug(httpResponse);

            // The cast stays in range because the minimum never exceeds readBlockSize.
            buffer = new byte[(int) Math.min(readBlockSize, maxDataSize)];
            long bytesRead = 0;
            int b;
            // Reading stops at end of stream or once maxDataSize bytes have been counted.
            while (bytesRead < maxDataSize && (b = inputStream.read(buffer)) != -1) {
                bout.write(buffer, 0, b);
                bytesRead += b;
                fireHttpProgress(bytesRead, 0);
            }
            byte[] data = bout.toByteArray();
            debug("---DATA---");
            debug(new String(data, StandardCharsets.UTF_8));
            response = new HttpResponse(data);
            response.setResponseCode(getHttpResponseCode(httpResponse));
            response.setHttpVersion(getHttpVersion(httpResponse));
            debug("---DONE---");

            return response;
        } catch (Exception e) {
            e.printStackTrace();
            throw new HttpException(e.getMessage(), e);
        } finally {
            // Every request gets its own connection, closed here on success or failure, and the
            // disconnect event fires either way.
            disconnect();
        }
    }

    /**
     * Implements the POST method to issue an HTTP request to an HTTP server.
     *
     * @return HTTP server response
     * @throws HttpException on protocol error
     */
    protected HttpResponse doPost() throws HttpException {
        HttpResponse response = null;
        try {
            connect();
            String line = request.getRequestLine() + "\r\n";
            outputStream.write(line.getBytes(StandardCharsets.US_ASCII));
            byte[] msg = request.getMessage();
            int length = msg.length;
            int bytesWritten = 0;
            // Sends the message in writeBlockSize slices. 2500 bytes with 1024-byte blocks go out
            // as 1024, 1024 and 452, reporting progress of 1024, 2048 and 2500.
            while (bytesWritten < length) {
                if (length - bytesWritten >= writeBlockSize) {
                    outputStream.write(msg, bytesWritten, writeBlockSize);
                    bytesWritten += writeBlockSize;
                    fireHttpProgress(bytesWritten, 1);
                } else {
                    outputStream.write(msg, bytesWritten, length - bytesWritten);
                    bytesWritten += length - bytesWritten;
                    fireHttpProgress(bytesWritten, 1);
                }
            }
            outputStream.flush();

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            LineReader lineReader = new LineReader(inputStream);
            String httpResponse = lineReader.readLine();
            debug("---RESPONSE---");
            debug(httpResponse);

            byte[] buffer = new byte[(int) Math.min(readBlockSize, maxDataSize)];

            long bytesRead = 0;
            int b;
            while (bytesRead < maxDataSize && (b = inputStream.read(buffer)) != -1) {
                bout.write(buffer, 0, b);
                bytesRead += b;
                fireHttpProgress(bytesRead, 0);
            }
            byte[] data = bout.toByteArray();
            debug("---DATA---");
            debug(new String(data, StandardCharsets.UTF_8));
            response = new HttpResponse(data);
            debug("---PARSE RESPONSE CODE---");
            // Code and version come from the status line that was read before the body.
            response.setResponseCode(getHttpResponseCode(httpResponse));
            debug("---PARSE VERSION---");
            response.setHttpVersion(getHttpVersion(httpResponse));
            debug("---DONE---");
        } catch (Exception e) {
            throw new HttpException(e.getMessage(), e);
        } finally {
            disconnect();
        }
        return response;
    }

    /**
     * Sends a HEAD request and gathers whatever the server returns until end of stream or the size
     * cap.
     */
    protected HttpResponse doHead() throws HttpException {
        HttpResponse response = null;
        try {
            connect();
            // The request line gets its CRLF here; the message bytes follow unchanged.
            String requestLine = request.getRequestLine();
            debug(requestLine);
            outputStream.write(requestLine.getBytes(StandardCharsets.US_ASCII));
            outputStream.write(EOL);
            outputStream.write(request.getMessage());
            outputStream.flush();

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            LineReader lineReader = new LineReader(inputStream);
            String httpResponse = lineReader.readLine();

            byte[] buffer = new byte[(int) Math.min(readBlockSize, maxDataSize)];
            long bytesRead = 0;
            int b;
            while (bytesRead < maxDataSize && (b = inputStream.read(buffer)) != -1) {
                bout.write(buffer, 0, b);
                bytesRead += b;
                fireHttpProgress(bytesRead, 0);
            }

            response = new HttpResponse(bout.toByteArray());
            response.setResponseCode(getHttpResponseCode(httpResponse));
            response.setHttpVersion(getHttpVersion(httpResponse));
        } catch (Exception e) {
            throw new HttpException(e.getMessage(), e);
        } finally {
            disconnect();
        }
        return response;
    }

    /**
     * Implements the GET method to issue an HTTP request to an HTTP server.
     *
     * @return HTTP server response
     * @throws HttpException on protocol error
     */
    protected HttpResponse doGet() throws HttpException {
        HttpResponse response = null;
        try {
            connect();
            String requestLine = request.getRequestLine();
            debug(requestLine);
            outputStream.write(requestLine.getBytes(StandardCharsets.US_ASCII));
            outputStream.write(EOL);
            outputStream.write(request.getMessage());
            outputStream.flush();

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            LineReader lineReader = new LineReader(inputStream);
            String httpResponse = lineReader.readLine();

            byte[] buffer = new byte[(int) Math.min(readBlockSize, maxDataSize)];
            long bytesRead = 0;
            int b;
            while (bytesRead < maxDataSize && (b = inputStream.read(buffer)) != -1) {
                bout.write(buffer, 0, b);
                bytesRead += b;
                fireHttpProgress(bytesRead, 0);
            }

            response = new HttpResponse(bout.toByteArray());
            response.setResponseCode(getHttpResponseCode(httpResponse));
            response.setHttpVersion(getHttpVersion(httpResponse));
        } catch (Exception e) {
            throw new HttpException(e.getMessage(), e);
        } finally {
            disconnect();
        }

        return response;
    }

    /**
     * Returns the response code received for a particular
     * HTTP server response.
     *
     * @param line HTTP server response
     * @return the HTTP server response code
     */
    protected int getHttpResponseCode(String line) {
        // "HTTP/1.1 200 OK" gives 200. A null line, meaning no status line was read, gives -1. A
        // non-numeric code throws, and the callers wrap that in HttpException.
        int httpResponseCode = -1;
        if (line != null) {
            StringTokenizer tokenizer = new StringTokenizer(line, " ");
            tokenizer.nextToken();
            httpResponseCode = Integer.parseInt(tokenizer.nextToken());
        }

        return httpResponseCode;
    }

    /**
     * Returns the HTTP version.
     *
     * @param line HTTP server response
     * @return the HTTP version
     */
    protected String getHttpVersion(String line) {
        if (line == null) {
            return null;
        }

        // "HTTP/1.1 200 OK" gives "1.1". A malformed line yields null rather than an exception.
        try {
            // Take the first line as a string.
            StringTokenizer tokenizer = new StringTokenizer(line, " ");

            // Read the protocol and version token.
            String httpVersion = tokenizer.nextToken();
            tokenizer = new StringTokenizer(httpVersion, "/");
            // Skip the protocol name
            tokenizer.nextToken();
            // Return the version string.
            return tokenizer.nextToken();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Prints a debug string if debug is turned on.
     *
     * @param msg Debug string to print.
     */
    protected void debug(String msg) {
        if (debug) {
            debugStream.println(msg);
        }
    }

    protected void fireHttpConnected() {
        // Reads the URL from request, so events can fire only once a request has been set.
        HttpConnectedEvent event = new HttpConnectedEvent(this, request.getURL());
        for (HttpListener listener : httpListeners) {
            listener.connected(event);
        }
    }

    /**
     * Mode 1 is used while sending and mode 0 while receiving.
     */
    protected void fireHttpProgress(long bytes, int mode) {
        HttpProgressEvent event = new HttpProgressEvent(this, request.getURL(), bytes, mode);

        for (HttpListener listener : httpListeners) {
            listener.progress(event);
        }
    }

    protected void fireHttpDisconnected() {
        HttpDisconnectedEvent event = new HttpDisconnectedEvent(this, request.getURL());

        for (HttpListener listener : httpListeners) {
            listener.disconnected(event);
        }
    }
}
