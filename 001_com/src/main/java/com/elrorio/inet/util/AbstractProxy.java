/*
 * Connects a socket to a fixed proxy host and port, then has the proxy service open a tunnel to
 * the target host over it; each subclass only picks the service. Credentials from setUserPasswd
 * are used only if set before connect. The socket and stream getters return null until a connect
 * succeeds, and close closes the socket and clears the reference getSocket returns.
 */
package com.elrorio.inet.util;

import com.elrorio.inet.proxy.ProxyService;
import com.elrorio.util.IOTools;
import com.elrorio.util.net.TransportAddress;
import com.elrorio.util.net.socket.SocketRawConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;

/**
 * Opens a socket to the proxy and runs the proxy service's handshake on it.
 */
abstract class AbstractProxy implements Proxy {

    private final String proxyHost;
    private final int proxyPort;
    private final ProxyService service;
    private String username;
    private String password;
    private Socket socket;
    private InputStream in;
    private OutputStream out;

    AbstractProxy(String proxyHost, int proxyPort, ProxyService service) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.service = service;
    }

    /**
     * A null username sends no credentials.
     */
    public void setUserPasswd(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public void connect(SocketFactory factory, String host, int port, long timeout) throws Exception {
        // A fresh unconnected socket is created either way, so the connect timeout below applies
        // to the proxy connection.
        Socket socket = factory != null ? factory.createSocket() : new Socket();
        try {
            socket.connect(new InetSocketAddress(proxyHost, proxyPort), (int) timeout);
            // The same timeout bounds each read during the handshake.
            socket.setSoTimeout((int) timeout);
            service.openProxy(new SocketRawConnection(socket), new TransportAddress(host, port), username, password);
            // Cleared after the handshake, so reads on the open tunnel wait without limit.
            socket.setSoTimeout(0);
            this.in = socket.getInputStream();
            this.out = socket.getOutputStream();
            // Fields are assigned only after the handshake succeeds, so a failed connect leaves
            // them as they were.
            this.socket = socket;
        } catch (IOException e) {
            // The half-open socket is closed before the I/O error is rethrown.
            IOTools.close(socket);
            throw e;
        }
    }

    public Socket getSocket() {
        return socket;
    }

    public InputStream getInputStream() {
        return in;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public void close() {
        IOTools.close(socket);
        socket = null;
    }
}
