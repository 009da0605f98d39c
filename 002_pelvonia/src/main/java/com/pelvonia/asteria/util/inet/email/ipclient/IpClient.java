package com.pelvonia.asteria.util.inet.email.ipclient;

import com.pelvonia.asteria.util.inet.util.socket.TimedSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Plain TCP client used by the mail protocols: opens the socket (directly or through a proxy) and
 * exposes its streams. setSocket lets a caller swap in a TLS socket after STARTTLS.
 */
public class IpClient implements AutoCloseable {

    private static final int DEFAULT_PROXY_PORT = 1080;

    private static final String DEFAULT_PROXY_TYPE = "SOCKS5";

    protected InputStream _input = null;

    protected OutputStream _output = null;

    protected Socket _socket = null;

    protected String _hostname;

    protected int _port;

    /** Limits only the opening of the socket. */
    protected int _connectTimeout = 30000;

    /** Applied to the socket in connect; 0 or less leaves the socket's own timeout. */
    protected int _readTimeout = 30000;

    protected String _proxyHostname = null;

    protected int _proxyPort = DEFAULT_PROXY_PORT;

    protected String _proxyUsername = null;

    protected String _proxyPassword = null;

    protected String _proxyType = DEFAULT_PROXY_TYPE;

    public IpClient(String hostname, int port) {
        _hostname = hostname;
        _port = port;
    }

    public IpClient(String hostname, int port, int connectTimeout) {
        this(hostname, port);
        _connectTimeout = connectTimeout;
    }

    public void setConnectTimeout(int timeout) {
        _connectTimeout = timeout;
    }

    public int getConnectTimeout() {
        return _connectTimeout;
    }

    public void setReadTimeout(int timeout) {
        _readTimeout = timeout;
    }

    public int getReadTimeout() {
        return _readTimeout;
    }

    public InputStream getInputStream() {
        return _input;
    }

    public OutputStream getOutputStream() {
        return _output;
    }

    public Socket getSocket() {
        return _socket;
    }

    /**
     * Replaces the socket and both streams, e.g. with a TLS socket layered over the current one.
     */
    public synchronized void setSocket(Socket socket) throws IOException {
        _socket = socket;
        _input = socket.getInputStream();
        _output = socket.getOutputStream();
    }

    public void setProxyHost(String hostname, int port) {
        _proxyHostname = hostname;
        _proxyPort = port;
    }

    public void setProxyAuthentication(String username, String password) {
        _proxyUsername = username;
        _proxyPassword = password;
    }

    public void setProxyType(String type) {
        _proxyType = type;
    }

    /**
     * Opens the plain socket; the proxy is used only when a proxy hostname is set.
     */
    protected Socket openSocket() throws IOException {
        Socket socket;
        if (_proxyHostname == null) {
            socket = TimedSocket.getSocket(_hostname, _port, _connectTimeout);
        } else {
            socket = TimedSocket.getSocket(_hostname, _port, _connectTimeout, _proxyHostname, _proxyPort,
                    _proxyUsername, _proxyPassword, _proxyType);
        }
        if (_readTimeout > 0) {
            socket.setSoTimeout(_readTimeout);
        }
        return socket;
    }

    public synchronized IpClient connect() throws IOException {
        setSocket(openSocket());
        return this;
    }

    public synchronized void disconnect() throws IOException {
        if (_socket != null) {
            _socket.close();
        }
    }

    @Override
    public void close() throws IOException {
        disconnect();
    }
}
