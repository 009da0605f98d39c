package com.elrorio.inet.popssl;

import com.elrorio.inet.ipclient.IpClient;
import com.elrorio.inet.ipclientssl.IpClientSsl;
import com.elrorio.inet.ipclientssl.SecureSocket;
import com.elrorio.inet.pop.Pop;
import com.elrorio.inet.pop.PopException;

import java.io.BufferedInputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.net.ssl.SSLContext;

/**
 * The PopSsl class extends the Pop class to allow POP clients to
 * communicate over an SSL based connection.  The PopSsl class adds an
 * "Implicit SSL" connection method.
 *
 */
public class PopSsl
    extends Pop {

    // fields
    private IpClient client = null;
    /**
     * Null leaves the choice of SSL context to IpClientSsl and SecureSocket.
     */
    private SSLContext context = null;
    // server and client certificate info
    private String clientFilename = null;
    private String clientPassword = null;
    private String clientStoretype = null;
    private String serverFilename = null;
    private String serverPassword = null;
    private String serverStoretype = null;
    // connection type
    private int mode = IMPLICIT_SSL;
    // proxy
    private static final int DEFAULT_PROXY_PORT = 1080;
    private static final String DEFAULT_PROXY_TYPE = "SOCKS5";
    private String proxyHostname = null;
    private int proxyPort = DEFAULT_PROXY_PORT;
    private String proxyUsername = null;
    private String proxyPassword = null;
    private String proxyType = DEFAULT_PROXY_TYPE;

    // Connection types
    /**
     * Implicit SSL connection type
     */
    public static final int IMPLICIT_SSL = 0;
    /**
     * STARTTLS connection type (issues STLS command to server)
     */
    public static final int STARTTLS = 1;
    /**
     * Default port (995) of SSL enabled mail servers (implicit mode)
     */
    public final static int DEFAULT_PORT = 995;

    /**
     * Creates a PopSsl object targeting the specified server and with the specified credentials.
     *
     * @param hostname The host name of the server to which to connect.
     * @param username The POP username.
     * @param password The POP password.
     *
     *        The default implicit port 995 will be used with implicit SSL as
     *        the default connection type.
     */
    public PopSsl(String hostname, String username, String password) {
        // Uses port 995 with implicit SSL.
        this(hostname, DEFAULT_PORT, username, password);
    }

    /**
     * Creates a PopSsl object to the specified server with specified credentials
     * and port.  This constructor can be used to specify non-standard ports.
     * The connection type is left at implicit SSL by default.
     *
     * @param hostname The host name of the server to which to connect.
     * @param port The port on which to connect.
     * @param username The POP username.
     * @param password The POP password.
     */
    public PopSsl(String hostname, int port, String username, String password) {
        super(hostname, username, password);
        // The port is applied after the base constructor, so it replaces whatever port that
        // constructor set.
        setPort(port);
    }

    /**
     * This overload keeps any store type set earlier.
     */
    public void setClientCertificates(String filename, String password) {
        clientFilename = filename;
        clientPassword = password;
    }

    public void setClientCertificates(String filename, String password, String storetype) {
        clientFilename = filename;
        clientPassword = password;
        clientStoretype = storetype;
    }

    /**
     * Sets the connection type to use when connecting to the server.
     *
     * @param mode Connection type (IMPLICIT_SSL, STARTTLS)
     */
    public void setConnectionType(int mode) {
        // Any int is stored. connect takes the implicit SSL path only for IMPLICIT_SSL and sends
        // STLS only for STARTTLS.
        this.mode = mode;
    }

    /**
     * Gets the current connection type that will be used.
     * @return The connection type (IMPLICIT_SSL, STARTTLS)
     */
    public int getConnectionType() {
        return mode;
    }

    /**
     * Sets an SSL context to use instead of the default SSL context.  This allows
     * different security enhancements and policies.
     *
     * @param context The SSL context to use.
     */
    public void setSSLContext(SSLContext context) {
        this.context = context;
    }

    /**
     * Specifies server certificates to be used to validate the server.
     * @param filename Name of file containing server auth certificates
     * @param password Password needed to access the trust manager certificate store
     */
    public void setServerCertificates(String filename, String password) {
        // This overload keeps any store type set earlier.
        this.serverFilename = filename;
        this.serverPassword = password;
    }
    /**
     * Specifies server certificates to be used to validate the server.
     * @param filename Name of file containing server auth certificates
     * @param password Password needed to access the trust manager certificate store
     * @param storetype Type of certificate store ("JKS", "PKCS12", etc)
     */
    public void setServerCertificates(String filename, String password, String storetype) {
        this.serverFilename = filename;
        this.serverPassword = password;
        this.serverStoretype = storetype;
    }


    // proxy

    /**
     * Sets the credentials to use for proxy authentication.
     *
     * @param username User name to use for proxy servers that require authentication
     * @param password Password to use for proxy servers that require authentication
     */
    @Override
    public void setProxyAuthentication(String username, String password) {
        this.proxyUsername = username;
        this.proxyPassword = password;
    }

    /**
     * Sets proxy server host information to use.
     *
     * @param hostname The host name of the proxy server to which to connect.
     * @param port The port on which to connect to the proxy server.
     */
    @Override
    public void setProxyHost(String hostname, int port) {
        this.proxyHostname = hostname;
        this.proxyPort = port;
    }

    /**
     * Sets the type of proxy that is being connected to.
     *
     * @param type The proxy type to use
     */
    @Override
    public void setProxyType(String type) {
        this.proxyType = type;
    }

    /**
     * Clears out all proxy settings for this connection.  All proxy settings are
     * reset to their default values.
     */
    @Override
    public void clearProxySettings() {
        setProxyAuthentication(null, null);
        // A null proxy host means connect skips every proxy setting.
        setProxyHost(null, DEFAULT_PROXY_PORT);
        setProxyType(DEFAULT_PROXY_TYPE);
    }


    /*
     * Connects to the host, gets a reference to the in and out streams,
     * authenticates.
     *
     *  throws:
     *      PopException:  Connection error
     */
    @Override
    public PopSsl connect() throws PopException {
        try {
            // Implicit mode negotiates TLS before any POP byte is read or written.
            if (mode == IMPLICIT_SSL) {
                client = new IpClientSsl(hostname, port, connectTimeout, context);
                // proxy
                if (proxyHostname != null) {
                    // Proxy settings are passed on only when a proxy host is set. Username and
                    // password may still be null.
                    client.setProxyHost(proxyHostname, proxyPort);
                    client.setProxyAuthentication(proxyUsername, proxyPassword);
                    client.setProxyType(proxyType);
                }
                // set server certificate info
                if (serverFilename != null && serverPassword != null) {
                    ((IpClientSsl) client).setServerCertificates(
                        serverFilename, serverPassword, serverStoretype);
                }
                // set client certificate info
                if (clientFilename != null && clientPassword != null) {
                    ((IpClientSsl) client).setClientCertificates(
                        clientFilename, clientPassword, clientStoretype);
                }
                // The read timeout is set on the client in both modes before it connects.
                client.setReadTimeout(readTimeout);
                ((IpClientSsl) client).connect();
            } else { // start tls
                // STARTTLS mode opens a plain connection. TLS is added only after the greeting and
                // the STLS command.
                client = new IpClient(hostname, port, connectTimeout);
                // proxy
                if (proxyHostname != null) {
                    client.setProxyHost(proxyHostname, proxyPort);
                    client.setProxyAuthentication(proxyUsername, proxyPassword);
                    client.setProxyType(proxyType);
                }
                client.setReadTimeout(readTimeout);
                client.connect();
            }

            in = new BufferedInputStream(client.getInputStream());
            out = new PrintWriter(new OutputStreamWriter(client.getOutputStream()));

            // In STARTTLS mode this greeting arrives unencrypted. It is kept for the login step.
            String banner = readLine(in);
            debug(banner);
            // STLS is sent and the open plain socket is wrapped in TLS. Certificates are passed
            // only when both a file name and a password are set, as in the implicit path.
            if (mode == STARTTLS) {
                // issue STLS command
                issueCommand("STLS");

                // do the ssl layer to the transport layer
                SecureSocket ss = new SecureSocket(hostname, client.getSocket(), context);
                // set server certificate info
                if (serverFilename != null && serverPassword != null) {
                    ss.setServerCertificates(serverFilename, serverPassword, serverStoretype);
                }
                // set client certificate info
                if (clientFilename != null && clientPassword != null) {
                    ss.setClientCertificates(clientFilename, clientPassword, clientStoretype);
                }
                // The old streams wrap the plain socket, so both are rebuilt on the TLS socket
                // before anything more is sent.
                client.setSocket(ss.getSocket());
                in = new BufferedInputStream(client.getInputStream());
                out = new PrintWriter(new OutputStreamWriter(client.getOutputStream()));
            }

            // auth mode 1 selects APOP login
            try {
                if (authMode == 1) {
                    // Login runs only after any STLS upgrade, so in both modes credentials go out on
                    // the TLS stream.
                    loginAPOP(banner);
                } else {
                    loginPASS(banner);
                }
            } catch (PopException pe) {
                out = null;
                in = null;
                client.disconnect();
                throw pe;
            }

            firePopConnected();
            return this;
        } catch (Exception e) {
            // Any failure, including certificate or proxy setup, is wrapped in a PopException that
            // keeps the cause.
            throw new PopException(e.getMessage(), e);
        }
    }

    /*
     * Disconnects from the server.  Issues a QUIT command and closes connection.
     *
     *  throws:
     *      PopException:  Disconnection error, or already disconnected.
     */
    @Override
    public void disconnect() throws PopException {
        // Returns quietly when not connected, so calling disconnect twice is harmless.
        if (!isConnected()) return;
        try {
            synchronized (this) {
                issueCommand("QUIT");
                client.disconnect();
            }
        } catch (NullPointerException npe) {
            throw new PopException("POP client already disconnected");
        } catch (Exception e) {
            throw new PopException(e.getMessage(), e);
        } finally {
            // Streams are cleared and listeners told even when QUIT or closing fails.
            out = null;
            in = null;
            firePopDisconnected();
        }
    }
}
