/*
 * Collects the settings for one outgoing TCP connection: target host and port, timeouts, buffer
 * sizes, socket options, an optional proxy and incoming window bounds, and turns them into a
 * Socket. Each shorter constructor delegates to a longer one, filling defaults, until the
 * fifteen-argument constructor stores every field. createSocket picks a proxy or direct socket by
 * whether proxyHost is set, obtains it from TimedSocket, then applies the read timeout and the
 * optional socket options. Setters change the fields in place, so later createSocket calls use the
 * new values.
 */
package com.elrorio.inet.util;

import com.elrorio.util.Assert;
import com.elrorio.util.Parameters;

import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.net.SocketException;

/**
 * Connection parameters
 */
public class ConnectionParameters implements Serializable {
    /** Value for indicating there is no timeout */
    public static final long INFINITE_TIMEOUT = 0;
    /**
     * Passed through to TimedSocket unchanged when no buffer size is given; nothing in this class
     * interprets it.
     */
    private static final int DEFAULT_BUFFER_SIZE = -1;
    /**
     * Stored by the five-argument constructor even though proxyHost is null there, so they only
     * take effect if setProxyHost is called later.
     */
    private static final int DEFAULT_PROXY_PORT = 1080;
    private static final String DEFAULT_PROXY_TYPE = "SOCKS5";
    /**
     * 2097152 bytes; the thirteen-argument constructor uses it as the maximum and 20% of it as the
     * minimum incoming window.
     */
    private static final int DEFAULT_WINDOW_SIZE = 2 * 1024 * 1024; // 2M

    private String host;
    private int port;
    private long connectionTimeout;
    private long soTimeout;
    private int sendBuffer;
    private int receiveBuffer;
    /**
     * Null means leave the socket's own setting, because initSocket applies trafficClass and
     * tcpNoDelay only when they are non-null.
     */
    private Integer trafficClass;
    private Boolean tcpNoDelay;
    /**
     * A non-null value switches createSocket to the proxy path.
     */
    private String proxyHost;
    private int proxyPort;
    private String proxyUserId;
    private String proxyPassword;
    private String proxyType;
    private long minIncomingWindowSize;
    private long maxIncomingWindowSize;

    public ConnectionParameters(String host, int port, long connectionTimeout, long soTimeout, int sendBuffer,
                                int receiveBuffer, Integer trafficClass, Boolean tcpNoDelay, String proxyHost,
                                int proxyPort, String proxyUserId, String proxyPassword, String proxyType,
                                long minIncomingWindowSize, long maxIncomingWindowSize) {
        // Only host is checked here; port, timeouts and the other values are stored without the
        // range checks the setters perform.
        Parameters.assertNotNull(host);

        this.host = host;
        this.port = port;
        this.connectionTimeout = connectionTimeout;
        this.soTimeout = soTimeout;
        this.sendBuffer = sendBuffer;
        this.receiveBuffer = receiveBuffer;
        this.trafficClass = trafficClass;
        this.tcpNoDelay = tcpNoDelay;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUserId = proxyUserId;
        this.proxyPassword = proxyPassword;
        this.proxyType = proxyType;
        this.minIncomingWindowSize = minIncomingWindowSize;
        this.maxIncomingWindowSize = maxIncomingWindowSize;
    }

    public ConnectionParameters(String host, int port, long connectionTimeout, long soTimeout, int sendBuffer,
                                int receiveBuffer, Integer trafficClass, Boolean tcpNoDelay, String proxyHost,
                                int proxyPort, String proxyUserId, String proxyPassword, String proxyType) {
        // The minimum window is (long)(2097152 * 0.2) = (long)419430.4 = 419430, truncated; the
        // maximum is 2097152.
        this(host, port, connectionTimeout, soTimeout, sendBuffer, receiveBuffer, trafficClass, tcpNoDelay, proxyHost, proxyPort, proxyUserId, proxyPassword, proxyType, (long)(DEFAULT_WINDOW_SIZE * 0.2), DEFAULT_WINDOW_SIZE);
    }

    public ConnectionParameters(String host, int port, long timeout, String proxyHost, int proxyPort,
                                String proxyUserId, String proxyPassword, String proxyType) {
        // One timeout serves as both the connection timeout and the SO timeout, and both buffers
        // stay at the -1 default.
        this(host, port, timeout, timeout, DEFAULT_BUFFER_SIZE, DEFAULT_BUFFER_SIZE, proxyHost, proxyPort, proxyUserId,
                proxyPassword, proxyType);
    }

    /**
     * Copies every field, including window sizes that setters may have changed, and host goes
     * through the same non-null check again.
     */
    public ConnectionParameters(ConnectionParameters that) {
        this(that.host, that.port, that.connectionTimeout, that.soTimeout, that.sendBuffer, that.receiveBuffer,
                that.trafficClass, that.tcpNoDelay, that.proxyHost, that.proxyPort, that.proxyUserId, that.proxyPassword,
                that.proxyType, that.minIncomingWindowSize, that.maxIncomingWindowSize);
    }

    public ConnectionParameters(String host, int port, long connectionTimeout, long soTimeout, int sendBuffer,
                                int receiveBuffer, String proxyHost, int proxyPort, String proxyUserId,
                                String proxyPassword, String proxyType) {
        // Traffic class and TCP_NODELAY are left null, so the created socket keeps its defaults
        // for them.
        this(host, port, connectionTimeout, soTimeout, sendBuffer, receiveBuffer, null, null,
                proxyHost, proxyPort, proxyUserId, proxyPassword, proxyType);
    }

    public ConnectionParameters(String host, int port, long timeout, int sendBuffer, int receiveBuffer) {
        // Builds a direct-connection setup: with proxyHost null, useProxy is false, though proxy
        // port 1080 and type SOCKS5 are still recorded.
        this(host, port, timeout, timeout, sendBuffer, receiveBuffer,
                null, DEFAULT_PROXY_PORT, null, null, DEFAULT_PROXY_TYPE);
    }

    public ConnectionParameters(String host, int port, long timeout) {
        this(host, port, timeout, DEFAULT_BUFFER_SIZE, DEFAULT_BUFFER_SIZE);
    }

    public ConnectionParameters(String host, int port) {
        // Both timeouts become 0; for the read timeout, Socket.setSoTimeout treats 0 as waiting
        // forever.
        this(host, port, INFINITE_TIMEOUT);
    }

    public ConnectionParameters(String host, int port, int sendBuffer, int receiveBuffer) {
        this(host, port, INFINITE_TIMEOUT, sendBuffer, receiveBuffer);
    }

    /**
     * Stored as given, with no range check.
     */
    public void setMinIncomingWindowSize(long n) {
        minIncomingWindowSize = n;
    }
    public long getMinIncomingWindowSize() {
        return minIncomingWindowSize;
    }

    public void setMaxIncomingWindowSize(long n) {
        maxIncomingWindowSize = n;
    }
    public long getMaxIncomingWindowSize() {
        return maxIncomingWindowSize;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String v) {
        // Validated by Assert.isValidString before assignment, so host is only replaced once the
        // check passes.
        Assert.isValidString(v);
        host = v;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int v) {
        // Accepts 0 through 65535 inclusive, the full TCP port range.
        Assert.inRangeInclusive(v, 0, 65535, "Bad port value.");
        port = v;
    }

    public long getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(long v) {
        // Zero is allowed and equals INFINITE_TIMEOUT, while negative values fail the assertion.
        Assert.greaterOrEqual(v, 0, "Bad connection timeout value.");
        connectionTimeout = v;
    }

    public Integer getTrafficClass() {
        return trafficClass;
    }

    public void setTrafficClass(Integer v) {
        trafficClass = v;
    }

    public long getSoTimeout() {
        return soTimeout;
    }

    public void setSoTimeout(long v) {
        Assert.greaterOrEqual(v, 0, "Bad SO timeout value.");
        soTimeout = v;
    }

    public Boolean getTcpNoDelay() {
        return tcpNoDelay;
    }

    public void setTcpNoDelay(Boolean v) {
        tcpNoDelay = v;
    }

    public int getSendBuffer() {
        return sendBuffer;
    }

    public void setSendBuffer(int v) {
        sendBuffer = v;
    }

    public int getReceiveBuffer() {
        return receiveBuffer;
    }

    public void setReceiveBuffer(int v) {
        receiveBuffer = v;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String v) {
        proxyHost = v;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int v) {
        proxyPort = v;
    }

    public String getProxyUserId() {
        return proxyUserId;
    }

    public void setProxyUserId(String v) {
        proxyUserId = v;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String v) {
        proxyPassword = v;
    }

    public String getProxyType() {
        return proxyType;
    }

    public void setProxyType(String v) {
        proxyType = v;
    }

    public Socket createSocket() throws IOException {
        // Proxy sockets get no send or receive buffer sizes, which are passed only on the direct
        // path.
        Socket socket = useProxy() ? createProxySocket() : createPlainSocket();
        // Options are applied to both kinds of socket after creation.
        initSocket(socket);
        return socket;
    }

    @Override
    public String toString() {
        // The password is shown as **** when set and as null otherwise, so its text never appears
        // in the output.
        return "ConnectionParameters {" +
                "host='" + host + '\'' +
                ", port=" + port +
                ", connectionTimeout=" + connectionTimeout +
                ", soTimeout=" + soTimeout +
                ", sendBuffer=" + sendBuffer +
                ", receiveBuffer=" + receiveBuffer +
                ", trafficClass=" + trafficClass +
                ", tcpNoDelay=" + tcpNoDelay +
                ", proxyHost='" + proxyHost + '\'' +
                ", proxyPort=" + proxyPort +
                ", proxyUserId='" + proxyUserId + '\'' +
                ", proxyPassword='" + (proxyPassword != null ? "****" : null) + '\'' +
                ", proxyType='" + proxyType + '\'' +
                '}';
    }

    /**
     * An empty proxyHost string still counts as a proxy, and only null selects the direct path.
     */
    private boolean useProxy() {
        return proxyHost != null;
    }

    private Socket createProxySocket() throws IOException {
        return TimedSocket.getSocket(host, port, connectionTimeout, proxyHost, proxyPort, proxyUserId,
                proxyPassword, proxyType);
    }

    private Socket createPlainSocket() throws IOException {
        return TimedSocket.getSocket(host, port, connectionTimeout, sendBuffer, receiveBuffer);
    }

    private void initSocket(Socket socket) throws SocketException {
        // The long timeout is narrowed to int because Socket.setSoTimeout takes an int.
        socket.setSoTimeout((int) soTimeout);
        if (trafficClass != null) {
            socket.setTrafficClass(trafficClass);
        }
        if (tcpNoDelay != null) {
            socket.setTcpNoDelay(tcpNoDelay);
        }
    }
}
