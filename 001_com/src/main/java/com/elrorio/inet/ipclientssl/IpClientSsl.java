package com.elrorio.inet.ipclientssl;

import com.elrorio.inet.ipclient.IpClient;
import com.elrorio.inet.ipclient.IpClientException;
import com.elrorio.inet.util.TimedSocket;

import javax.net.ssl.SSLContext;

/**
 * IP client that negotiates secure communication with the target server using 
 * the SSL or TLS protocol on tcp. 
 */
public class IpClientSsl extends IpClient {

    /**
     * The SSL context the secure socket is to use, or null to build one.
     */
    private SSLContext context = null;

    /**
     * The location of the client key file.
     */
    private String clientFilename = null;

    /**
     * The password used to protect the client key file.
     */
    private String clientPassword = null;

    /**
     * The store type format for the client key file.
     */
    private String clientStoretype = null;

    /**
     * The location of the server certificate file.
     */
    private String serverFilename = null;

    /**
     * The password for the server certificate file.
     */
    private String serverPassword = null;

    /**
     * The store type for the server certificate file.
     */
    private String serverStoretype = null;

    /**
     * The default proxy port for client connection attempts through SOCKS.
     */
    private static final int DEFAULT_PROXY_PORT = 1080;

    /**
     * The default proxy type for client connection attempts.
     */
    private static final String DEFAULT_PROXY_TYPE = "SOCKS5";

    /**
     * The hostname of the proxy.
     */
    private String proxyHostname = null;

    /**
     * The port of the proxy.
     */
    private int proxyPort = DEFAULT_PROXY_PORT;

    /**
     * The username used in attempt to authenticate with the proxy.
     */
    private String proxyUsername = null;

    /**
     * Password used in attempt to authenticate with the proxy.
     */
    private String proxyPassword = null;

    /**
     * The type of the proxy.
     */
    private String proxyType = DEFAULT_PROXY_TYPE;

    /**
     * Constructs an IP client that connects to the specified hostname and port,
     * establishing a data channel using a TCP socket.
     *
     * @param hostname the name of the target host.
     * @param port     the port on the target host.
     */
    public IpClientSsl(final String hostname, final int port) {
        // No context is set here, so SecureSocket builds one at connect time from the certificate
        // files given to the setters.
        super(hostname, port);
    }

    /**
     * Constructs an IP client that connects to the specified hostname and port,
     * establishing a data channel using a TCP socket.
     *
     * @param hostname the name of the target host.
     * @param port     the port on the target host.
     * @param context  SSL context the socket is to use.
     */
    public IpClientSsl(final String hostname, final int port, final SSLContext context) {
        this(hostname, port);
        // A non-null context is used as given, so certificate files set later are still loaded at
        // connect time but take no part in the handshake.
        this.context = context;
    }

    /**
     * Constructs an IP client that connects to the specified host and port,
     * establishing a data channel using a TCP socket.
     *
     * @param hostname the name of the target host.
     * @param port     the port on the target host.
     * @param timeout  connection attempt timeout.
     */
    public IpClientSsl(final String hostname, final int port, final int timeout) {
        this(hostname, port, timeout, null);
    }

    /**
     * Constructs an IP client that connects to the specified host and port,
     * establishing a data channel using a TCP socket.
     *
     * @param hostname the name of the target host.
     * @param port     the port on the target host.
     * @param timeout  connection attempt timeout.
     * @param context  SSL context the socket is to use.
     */
    public IpClientSsl(final String hostname, final int port, final int timeout, final SSLContext context) {
        super(hostname, port, timeout);
        this.context = context;
    }

    /**
     * Sets client certificate information for all future connections.
     *
     * @param filename the path to the certificate file.
     * @param password the password of the client keystore.
     */
    public void setClientCertificates(final String filename, final String password) {
        // The store type is left as it was, so a type set by an earlier three-argument call still
        // applies; null makes SecureSocket use JKS.
        clientFilename = filename;
        clientPassword = password;
    }

    /**
     * Sets client certificate information for all future connections.
     *
     * @param filename  the path to the certificate file.
     * @param password  the password of the client keystore.
     * @param storetype the type of certificate key store.
     */
    public void setClientCertificates(final String filename, final String password, final String storetype) {
        clientFilename = filename;
        clientPassword = password;
        clientStoretype = storetype;
    }

    /**
     * Sets server certificate information for all future connections.
     *
     * @param filename the path to the certificate file.
     * @param password the password of the server keystore.
     */
    public void setServerCertificates(final String filename, final String password) {
        // The store type is left as it was, so a type set by an earlier three-argument call still
        // applies; null makes SecureSocket use JKS.
        serverFilename = filename;
        serverPassword = password;
    }

    /**
     * Sets server certificate information for all future connections.
     *
     * @param filename  the path to the certificate file.
     * @param password  the password of the server keystore.
     * @param storetype the type of certificate key store.
     */
    public void setServerCertificates(final String filename, final String password, final String storetype) {
        serverFilename = filename;
        serverPassword = password;
        serverStoretype = storetype;
    }

    @Override
    public void setProxyAuthentication(final String proxyUsername, final String proxyPassword) {
        // Proxy settings are kept in this class and read only by connect below.
        this.proxyUsername = proxyUsername;
        this.proxyPassword = proxyPassword;
    }

    @Override
    public void setProxyHost(final String proxyHostname, final int proxyPort) {
        // A null hostname turns the proxy off; connect tests only the hostname.
        this.proxyHostname = proxyHostname;
        this.proxyPort = proxyPort;
    }

    @Override
    public void setProxyType(final String proxyType) {
        this.proxyType = proxyType;
    }

    @Override
    public void clearProxySettings() {
        setProxyAuthentication(null, null);
        // Resetting the hostname to null is what makes the next connect go direct.
        setProxyHost(null, DEFAULT_PROXY_PORT);
        setProxyType(DEFAULT_PROXY_TYPE);
    }

    /**
     * Connects to the specified hostname on the designated port defined in the
     * constructor.
     *
     * @return this for convenience.
     * @throws IpClientException on I/O or connection failure.
     */
    @Override
    public IpClientSsl connect()
        throws IpClientException {
        try {
            // The proxy path is taken only when a proxy hostname is set; username and password may
            // still be null.
            if (proxyHostname == null) {
                socket = TimedSocket.getSocket(hostname, port, connectTimeout);
            } else {
                socket = TimedSocket.getSocket(hostname, port, connectTimeout, proxyHostname, proxyPort,
                    proxyUsername, proxyPassword, proxyType);
            }
            // A zero or negative read timeout leaves the socket's timeout as TimedSocket returned
            // it.
            if (readTimeout > 0) {
                // The timeout is set on the plain socket before wrapping, so reads made during the
                // handshake are bounded by it as well.
                socket.setSoTimeout(readTimeout);
            }
            final SecureSocket ss = new SecureSocket(hostname, socket, context);
            // A side is configured only when both its file and password are set; otherwise the
            // platform defaults apply to that side.
            if ((clientFilename != null) && (clientPassword != null)) {
                ss.setClientCertificates(clientFilename, clientPassword, clientStoretype);
            }
            if ((serverFilename != null) && (serverPassword != null)) {
                ss.setServerCertificates(serverFilename, serverPassword, serverStoretype);
            }
            // This runs the handshake and replaces the plain socket with the SSL socket, so the
            // streams and close below go through TLS.
            socket = ss.getSocket();
            input = socket.getInputStream();
            output = socket.getOutputStream();
            // Listeners are told only after the handshake has succeeded and both streams exist.
            fireIpConnected();
        } catch (final Exception e) {
            // Every failure, checked or runtime, reaches the caller as IpClientException with the
            // cause kept.
            throw new IpClientException(e.getMessage(), e);
        }
        return this;
    }

    /**
     * Terminates the connection with the host.
     *
     * @throws IpClientException on I/O failure.
     */
    @Override
    public void disconnect()
        throws IpClientException {
        // Locking on this keeps a close and its disconnected event together against other calls
        // synchronized on this client.
        synchronized (this) {
            try {
                socket.close();
                fireIpDisconnected();
            } catch (final Exception e) {
                throw new IpClientException(e.getMessage(), e);
            }
        }
    }
}
