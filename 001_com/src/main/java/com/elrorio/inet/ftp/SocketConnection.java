/*
 * Manages one FTP data connection. The socket is either accepted on a listening server socket or
 * connected outward through TimedSocket, with or without a proxy. For incoming use,
 * prepareIncoming must run before openIncoming; the streams come from getInputStream or
 * getOutputStream, and close ends the connection. The socket field alone decides whether the
 * connection counts as open. When compression is set, the streams are wrapped in zlib
 * inflate/deflate streams and kept so close can release them. close resets every field, so the
 * same instance can be prepared or opened again.
 */
package com.elrorio.inet.ftp;

import com.elrorio.inet.util.ServerSocketUtil;
import com.elrorio.inet.util.TimedSocket;
import com.elrorio.util.IOTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class SocketConnection implements FtpConnection {
    /**
     * Non-null exactly while a data connection is open; isOpen and the ensure checks look only at
     * this field.
     */
    private Socket socket;
    /**
     * The listening socket from prepareIncoming, kept until close so openIncoming can accept on
     * it.
     */
    private ServerSocket server;
    /**
     * When true, getInputStream and getOutputStream wrap the raw socket streams in the zlib
     * streams held below.
     */
    private boolean compression = false;
    private DeflaterOutputStream deflaterOut = null;
    private InflaterInputStream inflaterIn = null;
    /**
     * Both stay -1 unless set and are passed as is to TimedSocket, and only by the openOutgoing
     * overloads without proxy arguments.
     */
    private int sendBufferSize = -1;
    private int receiveBufferSize = -1;

    /**
     * Opens a listening socket on a port from the given range. The timeout becomes its SO_TIMEOUT,
     * so a later accept gives up after that many milliseconds. This fails if a data connection is
     * already open.
     */
    public void prepareIncoming(ServerSocketUtil.PortRange range, int timeout) throws FtpException {
        ensureClosed();
        try {
            server = ServerSocketUtil.createServerSocket(range);
            server.setSoTimeout(timeout);
        } catch (Exception ex) {
            throw new FtpException(ex.getMessage(), ex);
        }
    }

    public ServerSocket getServerSocket() {
        return server;
    }

    public Socket getSocket() {
        return socket;
    }

    /**
     * Blocks in accept until a peer connects or the server timeout expires; a timeout surfaces as
     * an FtpException. The server socket stays open until close.
     */
    public void openIncoming(int timeout, int linger, boolean keepAlive) throws FtpException {
        ensurePrepared();
        ensureClosed();

        try {
            socket = server.accept();
            socket.setReuseAddress(true);
            socket.setSoTimeout(timeout);
            socket.setKeepAlive(keepAlive);
            // A positive linger enables SO_LINGER for that many seconds, so with 5 a close waits
            // up to five seconds for unsent data. Zero or a negative value disables it, so close
            // returns at once.
            if (linger > 0) {
                socket.setSoLinger(true, linger);
            } else {
                socket.setSoLinger(false, 0);
            }
        } catch (IOException ex) {
            throw new FtpException(ex.getMessage(), ex);
        }
    }

    /**
     * Same as the overload above, but SO_KEEPALIVE keeps the socket's default.
     */
    public void openIncoming(int timeout, int linger) throws FtpException {
        ensurePrepared();
        ensureClosed();
        try {
            socket = server.accept();
            socket.setReuseAddress(true);
            socket.setSoTimeout(timeout);
            if (linger > 0) {
                socket.setSoLinger(true, linger);
            } else {
                socket.setSoLinger(false, 0);
            }
        } catch (IOException ex) {
            throw new FtpException(ex.getMessage(), ex);
        }
    }

    /**
     * The timeout is given to TimedSocket for the connect and is also set as the read timeout of
     * the resulting socket.
     */
    public void openOutgoing(String host, int port, int timeout, int linger, boolean keepAlive) throws FtpException {
        ensureClosed();
        try {
            socket = TimedSocket.getSocket(host, port, timeout, sendBufferSize, receiveBufferSize);

            socket.setReuseAddress(true);
            socket.setSoTimeout(timeout);
            socket.setKeepAlive(keepAlive);
            if (linger > 0) {
                socket.setSoLinger(true, linger);
            } else {
                socket.setSoLinger(false, 0);
            }
        } catch (Exception ex) {
            throw new FtpException(ex.getMessage(), ex);
        }
    }

    /**
     * Same as the overload above, but SO_KEEPALIVE is left untouched.
     */
    public void openOutgoing(String host, int port, int timeout, int linger) throws FtpException {
        ensureClosed();
        try {
            socket = TimedSocket.getSocket(host, port, timeout, sendBufferSize, receiveBufferSize);
            socket.setReuseAddress(true);
            socket.setSoTimeout(timeout);
            if (linger > 0) {
                socket.setSoLinger(true, linger);
            } else {
                socket.setSoLinger(false, 0);
            }
        } catch (Exception ex) {
            throw new FtpException(ex.getMessage(), ex);
        }
    }

    /**
     * Connects through the given proxy via TimedSocket. The configured buffer sizes are not passed
     * on this path.
     */
    public void openOutgoing(String host, int port, int timeout, boolean keepAlive, int linger, String proxyHost,
            int proxyPort, String proxyUserId, String proxyPassword, String proxyType) throws FtpException {
        ensureClosed();
        try {
            socket = TimedSocket.getSocket(host, port, timeout, proxyHost, proxyPort, proxyUserId, proxyPassword,
                    proxyType);

            socket.setReuseAddress(true);
            socket.setSoTimeout(timeout);
            socket.setKeepAlive(keepAlive);
            if (linger > 0) {
                socket.setSoLinger(true, linger);
            } else {
                socket.setSoLinger(false, 0);
            }
        } catch (Exception ex) {
            throw new FtpException(ex.getMessage(), ex);
        }
    }

    /**
     * Proxy variant that leaves SO_KEEPALIVE at its default.
     */
    public void openOutgoing(String host, int port, int timeout, int linger, String proxyHost, int proxyPort,
            String proxyUserId, String proxyPassword, String proxyType) throws FtpException {
        ensureClosed();
        try {
            socket = TimedSocket.getSocket(host, port, timeout, proxyHost, proxyPort, proxyUserId, proxyPassword,
                    proxyType);

            socket.setReuseAddress(true);
            socket.setSoTimeout(timeout);
            if (linger > 0) {
                socket.setSoLinger(true, linger);
            } else {
                socket.setSoLinger(false, 0);
            }
        } catch (Exception ex) {
            throw new FtpException(ex.getMessage(), ex);
        }
    }

    /**
     * The zlib streams are closed first so the deflater can write its remaining compressed data
     * through the still-open socket. The server socket and socket are closed after that.
     */
    public void close() {
        closeZLibStreams();
        closeServer();
        closeSocket();
    }

    public boolean isOpen() {
        return socket != null;
    }

    /**
     * With compression on, each call builds a new InflaterInputStream over the socket stream and
     * keeps the latest one for close. Compression must therefore be set before the streams are
     * fetched.
     */
    public InputStream getInputStream() throws FtpException {
        ensureOpen();
        try {
            if (!compression) {
                return socket.getInputStream();
            }
            inflaterIn = new InflaterInputStream(socket.getInputStream());
            return inflaterIn;
        } catch (IOException ex) {
            throw new FtpException(ex.getMessage());
        }
    }

    /**
     * Mirrors getInputStream: it wraps the stream in a DeflaterOutputStream only when compression
     * is on and keeps that wrapper for close.
     */
    public OutputStream getOutputStream() throws FtpException {
        ensureOpen();
        try {
            if (!compression) {
                return socket.getOutputStream();
            }
            deflaterOut = new DeflaterOutputStream(socket.getOutputStream());
            return deflaterOut;
        } catch (IOException ex) {
            throw new FtpException(ex.getMessage());
        }
    }

    /**
     * Reports the local host's address from InetAddress.getLocalHost, not the socket's own
     * address. It returns an empty string when the local name cannot be resolved.
     */
    public String getHost() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException ex) {
        }
        return "";
    }

    /**
     * Affects only streams fetched after this call.
     */
    public void setCompression(boolean compression) {
        this.compression = compression;
    }

    public void setSendBufferSize(int sendBufferSize) {
        this.sendBufferSize = sendBufferSize;
    }

    public void setReceiveBufferSize(int receiveBufferSize) {
        this.receiveBufferSize = receiveBufferSize;
    }

    public String toString() {
        return "SocketConnection {" + "socket=" + socket + ", " + "server=" + server + ", " + "compression="
                + compression + ", " + "deflaterOut=" + deflaterOut + ", " + "inflaterIn=" + inflaterIn + ", "
                + "sendBufferSize=" + sendBufferSize + ", " + "receiveBufferSize=" + receiveBufferSize + "}";
    }

    private void closeServer() {
        IOTools.close(server);
        server = null;
    }

    private void closeSocket() {
        IOTools.close(socket);
        socket = null;
    }

    private void closeZLibStreams() {
        IOTools.close(deflaterOut);
        deflaterOut = null;
        IOTools.close(inflaterIn);
        inflaterIn = null;
    }

    /**
     * Lets openIncoming run only after prepareIncoming has created the server socket.
     */
    private void ensurePrepared() {
        if (server == null) {
            throw new IllegalStateException("incoming connection is not prepared");
        }
    }

    private void ensureOpen() {
        if (!isOpen()) {
            throw new IllegalStateException("connection closed");
        }
    }

    /**
     * Allows one connection per instance, so opening again requires close first.
     */
    private void ensureClosed() {
        if (isOpen()) {
            throw new IllegalStateException("connection open");
        }
    }
}
