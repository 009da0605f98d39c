package com.pelvonia.asteria.util.inet.email.pop;

import com.pelvonia.asteria.util.inet.email.ipclient.IpClient;
import com.pelvonia.asteria.util.inet.email.ipclient.IpClientSsl;
import com.pelvonia.asteria.util.inet.email.ipclient.SecureSocket;

import java.io.BufferedInputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.net.ssl.SSLContext;

/**
 * POP client that talks to the server over SSL, either with implicit SSL
 * or by upgrading a plain connection with the STLS command.
 */
@SuppressWarnings({"java:S1133", "java:S1161", "java:S112", "java:S1774", "java:S1854", "java:S1118", "java:S108", "java:S2589", "java:S1192", "java:S5411", "java:S1488", "java:S1168", "java:S6204", "java:S5826", "java:S1128", "java:S4769", "java:S1068", "java:S131", "java:S3457", "java:S115"})
public class PopSsl extends Pop {

    private static final long serialVersionUID = 7527335678855294747L;

    // Any mode value other than these two opens a plain connection and never issues STLS, because
    // connect() tests for IMPLICIT_SSL first and for STARTTLS second.
    public static final int IMPLICIT_SSL = 0;
    public static final int STARTTLS = 1;
    // Used only by the three-argument constructor, whatever connection type is chosen afterwards.
    public static final int DEFAULT_PORT = 995; //default SSL port for POP

    private IpClient _client = null;
    private SSLContext _context = null;

    private String _clientFilename = null;
    private String _clientPassword = null;
    private String _clientStoretype = null;

    private String _serverFilename = null;
    private String _serverPassword = null;
    private String _serverStoretype = null;

    private int _mode = IMPLICIT_SSL;

    /**
     * Create a new PopSsl connection object using PopSsl.DEFAULT_PORT as port
     *
     * @param hostname name of SSL POP server
     * @param username user name
     * @param password password
     */
    public PopSsl(String hostname, String username, String password) {
        // The port is fixed here, before any connection type is set, so switching to STARTTLS
        // later keeps 995 unless setPort is called.
        this(hostname, DEFAULT_PORT, username, password);
    }

    /**
     * Create a new PopSsl connection with supplied port number
     *
     * @param port     port number of SSL POP server
     * @param hostname name of SSL POP server
     * @param username user name
     * @param password password
     */
    public PopSsl(String hostname, int port, String username, String password) {
        super(hostname, username, password);
        // Runs after the base constructor, so this port replaces whatever port that constructor
        // chose.
        setPort(port);
    }

    /**
     * Set the client certificates
     *
     * @param filename of client certificates store
     * @param password to access the certificates store
     */
    public void setClientCertificates(String filename, String password) {
        // Leaves any storetype from an earlier three-argument call in place.
        _clientFilename = filename;
        _clientPassword = password;
    }

    /**
     * Set the client certificates with ability to set storetype
     *
     * @param filename  of client certificates store
     * @param password  to access the certificates store
     * @param storetype of client certificates store
     */
    public void setClientCertificates(String filename, String password, String storetype) {
        _clientFilename = filename;
        _clientPassword = password;
        _clientStoretype = storetype;
    }

    /**
     * Set the type of SSL to use
     *
     * @param mode of STARTTLS or IMPLICIT_SSL (default)
     */
    public void setConnectionType(int mode) {
        _mode = mode;
    }

    /**
     * Get the type of SSL used
     *
     * @return mode of SSL used STARTTLS or IMPLICIT_SSL (default)
     */
    public int getConnectionType() {
        return _mode;
    }

    /**
     * Set the SSLContext to use when creating SSL sockets.   This is considered
     * an expert method.
     *
     * @param context used to create SSLSockets
     */
    public void setSSLContext(SSLContext context) {
        // The context is stored as given, and null is passed on unchanged to IpClientSsl or
        // SecureSocket.
        _context = context;
    }

    /**
     * Set the certificate file and password for server certificates.
     *
     * @param filename of server certificates store
     * @param password used when accessing certificates file
     */
    public void setServerCertificates(String filename, String password) {
        _serverFilename = filename;
        _serverPassword = password;
    }

    /**
     * Set the certificate file and password for server certificates
     *
     * @param filename  of server certificates store
     * @param password  used when accessing certificates file
     * @param storetype of server certificates file
     */
    public void setServerCertificates(String filename, String password, String storetype) {
        _serverFilename = filename;
        _serverPassword = password;
        _serverStoretype = storetype;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PopSsl connect() throws PopException {
        try {

            // With implicit SSL the TLS session is set up inside connect(), before the banner is
            // read.
            if (_mode == IMPLICIT_SSL) {

                _client = new IpClientSsl(_hostname, _port, _connectTimeout, _context);
                if (_proxyHostname != null) {
                    _client.setProxyHost(_proxyHostname, _proxyPort);
                    _client.setProxyAuthentication(_proxyUsername, _proxyPassword);
                    _client.setProxyType(_proxyType);
                }

                // Certificates are applied only when both filename and password are non-null; the
                // storetype may still be null.
                if (_serverFilename != null && _serverPassword != null) {
                    ((IpClientSsl) _client).setServerCertificates(_serverFilename, _serverPassword, _serverStoretype);
                }
                if (_clientFilename != null && _clientPassword != null) {
                    ((IpClientSsl) _client).setClientCertificates(_clientFilename, _clientPassword, _clientStoretype);
                }

                _client.setReadTimeout(_readTimeout);
                ((IpClientSsl) _client).connect();


            } else {

                _client = new IpClient(_hostname, _port, _connectTimeout);
                if (_proxyHostname != null) {
                    _client.setProxyHost(_proxyHostname, _proxyPort);
                    _client.setProxyAuthentication(_proxyUsername, _proxyPassword);
                    _client.setProxyType(_proxyType);
                }
                _client.setReadTimeout(_readTimeout);
                _client.connect();
            }

            // With STARTTLS these streams wrap the plain socket and are used only for the banner
            // and the STLS exchange.
            _in  = new BufferedInputStream(_client.getInputStream());
            _out = new PrintWriter(new OutputStreamWriter(_client.getOutputStream()));

            // The banner is kept because every login variant below receives it.
            String banner = readLine(_in);
            debug(banner);

            // The upgrade happens after the banner and before login, so credentials are sent only
            // over the TLS socket.
            if (_mode == STARTTLS) {

                //start ssl connection, by issuing STLS command and negotiate SSL connection
                issueCommand("STLS");

                SecureSocket ss = new SecureSocket(_hostname, _client.getSocket(), _context);

                if (_serverFilename != null && _serverPassword != null) {
                    ss.setServerCertificates(_serverFilename, _serverPassword, _serverStoretype);
                }

                if (_clientFilename != null && _clientPassword != null) {
                    ss.setClientCertificates(_clientFilename, _clientPassword, _clientStoretype);
                }

                //replace socket in wrapped by IPClient
                _client.setSocket(ss.getSocket());

                //rebuild both streams
                _in  = new BufferedInputStream(_client.getInputStream());
                // Both streams are rebuilt on the new socket; the plain streams must not be used
                // after the swap.
                _out = new PrintWriter(new OutputStreamWriter(_client.getOutputStream()));
            }

            //Authenticate the connection: 1 is APOP, 2 is OAuth2, anything else USER/PASS
            try {
                if (_authMode == Pop.AUTH_APOP) 
                	loginAPOP(banner);
                else if (_authMode == Pop.AUTH_OAUTH2) 
                	loginOAuth(banner);
                else 
                	loginPASS(banner);
            } catch (PopException pe) {
                _out = null;
                _in  = null;
                _client.disconnect();
                throw pe;
            }
            
            // Listeners hear of the connection only after login has succeeded.
            firePopConnected();
        } catch (Exception e) {
            // Every failure, including a login rejection, reaches the caller as a PopException
            // that wraps the cause.
            throw new PopException(e.getMessage(), e);
        }
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void disconnect() throws PopException {
        // Returns without firing a disconnected event when there is no connection.
        if (!isConnected()) {
            return;
        }
        
        try {
            
            synchronized (this) {
                issueCommand("QUIT");
                _client.disconnect();
            } 
            
        } catch (NullPointerException npe) {
            // A null client or stream surfaces as this message instead of a bare
            // NullPointerException.
            throw new PopException("POP client already disconnected");
        } catch (Exception e) {
            throw new PopException(e.getMessage(), e);
        } finally {
            // Streams are cleared and listeners notified even when QUIT or the socket close fails.
            _out = null;
            _in  = null;
            firePopDisconnected();
        }
    }
}
