/*
 * Wraps one connected TCP socket as a byte-stream connection with read, write and flush, and lets
 * TLS be stacked on it. protect wraps the current top socket in an SSLSocket and switches the
 * streams to it. unprotect pops the top layer and switches back to the one below. close unwinds
 * every layer, then closes the plain socket. The in and out fields follow the top of this stack,
 * so reads and writes always pass through the outermost layer.
 */
package com.elrorio.util.net.socket;

import com.elrorio.util.Clock;
import com.elrorio.util.IOTools;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.TransportAddress;
import com.elrorio.util.net.connection.Connection;
import com.elrorio.util.net.connection.SyncRawConnection;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SocketRawConnection
implements SyncRawConnection, SocketConnection {
    private final Socket socket;
    private final long creationTime;
    /**
     * TLS layers with the newest on top. Empty means traffic goes over the plain socket.
     */
    private final Stack<SslSocketEntry> sslSockets;
    /**
     * Set atomically, so only the first of several concurrent close calls does the teardown.
     */
    private final AtomicBoolean closed;
    private OutputStream out;
    private InputStream in;
    private TransportAddress localAddress;
    private TransportAddress remoteAddress;
    /**
     * A ConcurrentHashMap, so it can be shared across threads but rejects null keys and values.
     */
    private final Map<Object, Object> attributes;

    public SocketRawConnection(Socket socket) throws IOException {
        Parameters.assertNotNull(socket);
        this.socket = socket;
        this.creationTime = Clock.now();
        sslSockets = new Stack<SslSocketEntry>();
        closed = new AtomicBoolean(false);
        localAddress = new TransportAddress(socket.getLocalAddress(), socket.getLocalPort());
        remoteAddress = new TransportAddress(socket.getInetAddress(), socket.getPort());
        attributes = new ConcurrentHashMap<Object, Object>();
        initStreams(this.socket);
    }

    public long creationTime() {
        return creationTime;
    }

    public TransportAddress localAddress() {
        return localAddress;
    }

    public void localAddress(TransportAddress value) {
        Parameters.assertNotNull(value);
        localAddress = value;
    }

    public TransportAddress remoteAddress() {
        return remoteAddress;
    }

    /**
     * protect passes this address's host and port to the SSL factory, so changing it here affects
     * later TLS layers.
     */
    public void remoteAddress(TransportAddress value) {
        Parameters.assertNotNull(value);
        remoteAddress = value;
    }

    public Map<Object, Object> attributes() {
        return attributes;
    }

    public boolean closed() {
        return closed.get();
    }

    public void close() {
        if(closed.getAndSet(true)) {
            return;
        }
        // Layers are popped top first, and each is closed only if its entry asked for shutdown.
        // The plain socket is closed afterwards.
        while(!sslSockets.isEmpty()) {
            shutdownCurrentSsl();
        }
        IOTools.close(socket);
    }

    /**
     * InterruptedIOException, which includes the read timeout set by setSoTimeout, becomes
     * ReadTimeoutException. EOFException is reported as end of stream, -1.
     */
    public int read() throws Connection.ConnectionException {
        try {
            return in.read();
        } catch (InterruptedIOException e) {
            throw new Connection.ReadTimeoutException(e);
        } catch (EOFException e) {
            return -1;
        } catch (Exception e) {
            throw new Connection.ConnectionException(e);
        }
    }
    public int read(byte[] data, int offset, int length) throws Connection.ConnectionException {
        try {
            return in.read(data, offset, length);
        } catch (InterruptedIOException e) {
            throw new Connection.ReadTimeoutException(e);
        } catch (EOFException e) {
            return -1;
        } catch (Exception e) {
            throw new Connection.ConnectionException(e);
        }
    }

    public void write(byte data) throws Connection.ConnectionException {
        try {
            out.write(data);
        } catch (Exception e) {
            throw new Connection.WriteException(e);
        }
    }
    public void write(byte[] data, int offset, int length) throws Connection.ConnectionException {
        try {
            out.write(data, offset, length);
        } catch (Exception e) {
            throw new Connection.WriteException(e);
        }
    }

    public void flush() throws Connection.ConnectionException {
        try {
            out.flush();
        } catch (Exception e) {
            throw new Connection.WriteException(e);
        }
    }

    public Socket socket() {
        return socket;
    }

    public SSLSocket protect(SSLSocketFactory factory, boolean shutdownSsl) throws IOException {
        // The new layer wraps the top SSLSocket if there is one, else the plain socket. autoClose
        // false keeps closing it from closing the socket beneath. Example: two calls give plain,
        // then A, then B, with the streams on B.
        SSLSocket sslSocket = (SSLSocket)factory.createSocket(sslSockets.isEmpty() ? socket : sslSockets.peek().sslSocket, remoteAddress.getHost(), remoteAddress.getPort(), false);
        initStreams(sslSocket);
        sslSockets.push(new SslSocketEntry(sslSocket, shutdownSsl));
        return sslSocket;
    }

    public void unprotect() throws IOException {
        shutdownCurrentSsl();
        // After the pop, the streams go to the new top layer, or to the plain socket when no layer
        // remains. Example: with A (shutdown true) under B (shutdown false), unprotect pops B
        // without closing it and moves the streams to A.
        initStreams(sslSockets.empty() ? socket : sslSockets.peek().sslSocket);
    }

    public String toString() {
        return String.format("%s <-> %s", localAddress, remoteAddress);
    }

    /**
     * Both streams are fetched before either field changes, so if one getter throws, the old pair
     * stays in place.
     */
    private void initStreams(Socket socket) throws IOException {
        OutputStream out = socket.getOutputStream();
        InputStream in = socket.getInputStream();
        this.out = out;
        this.in = in;
    }

    private void shutdownCurrentSsl() {
        SslSocketEntry entry = sslSockets.pop();
        if(entry != null) {
            entry.close();
        }
    }

    private class SslSocketEntry {
        public final SSLSocket sslSocket;
        public final boolean shutdownSsl;

        private SslSocketEntry(SSLSocket sslSocket, boolean shutdownSsl) {
            this.sslSocket = sslSocket;
            this.shutdownSsl = shutdownSsl;
        }

        public void close() {
            if(shutdownSsl) {
                IOTools.close(sslSocket);
            }
        }

    }
}
