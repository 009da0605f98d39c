/*
 * Opens an IMAP session over TLS, either with TLS from the first byte (implicit, default port 993)
 * or by upgrading a plain connection with the STARTTLS command after the server greeting.
 * Certificate store paths and passwords, and an optional SSLContext, are only stored by the
 * setters and are applied when connect runs, so they must be set before it. connect builds the
 * client socket, applies proxy and timeout settings, wraps its streams, reads the greeting, logs
 * in using the inherited auth mode and selects INBOX. disconnect sends CLOSE and LOGOUT, then
 * clears the streams and notifies listeners.
 */
package com.pelvonia.asteria.util.inet.email.imap;

import com.pelvonia.asteria.util.inet.email.ipclient.IpClient;
import com.pelvonia.asteria.util.inet.email.ipclient.IpClientSsl;
import com.pelvonia.asteria.util.inet.email.ipclient.SecureSocket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;

import javax.net.ssl.SSLContext;

public class ImapSsl extends Imap {

    private static final long serialVersionUID = -8960679515490319406L;

    /**
     * connect compares _mode with IMPLICIT_SSL and STARTTLS: IMPLICIT_SSL creates a TLS client,
     * and STARTTLS creates a plain client that is upgraded after the greeting.
     */
    public static final int IMPLICIT_SSL = 0;

    public static final int STARTTLS = 1;

    public static final int DEFAULT_PORT = 993;

    /**
     * Replaced with a new client on every connect call, and used by disconnect to close the
     * socket.
     */
    private IpClient _client;

    private SSLContext _context;

    private String _clientFilename;

    private String _clientPassword;

    private String _clientStoretype;

    private String _serverFilename;

    private String _serverPassword;

    private String _serverStoretype;

    /**
     * Defaults to IMPLICIT_SSL in both constructors; change it with setConnectionType before
     * connect.
     */
    private int _mode;

    public ImapSsl(String hostname, String username, String password) {
        super(hostname, username, password);
        _client = null;
        _context = null;
        _clientFilename = null;
        _clientPassword = null;
        _clientStoretype = null;
        _serverFilename = null;
        _serverPassword = null;
        _serverStoretype = null;
        _mode = IMPLICIT_SSL;
        setPort(DEFAULT_PORT);
    }

    public ImapSsl(String hostname, int port, String username, String password) {
        super(hostname, username, password);
        _client = null;
        _context = null;
        _clientFilename = null;
        _clientPassword = null;
        _clientStoretype = null;
        _serverFilename = null;
        _serverPassword = null;
        _serverStoretype = null;
        _mode = IMPLICIT_SSL;
        setPort(port);
    }

    /**
     * Leaves any store type set earlier unchanged; a null type is passed on to the certificate
     * loaders, and SecureSocket maps null to JKS.
     */
    public void setClientCertificates(String filename, String password) {
        _clientFilename = filename;
        _clientPassword = password;
    }

    public void setClientCertificates(String filename, String password, String storetype) {
        _clientFilename = filename;
        _clientPassword = password;
        _clientStoretype = storetype;
    }

    public void setConnectionType(int mode) {
        _mode = mode;
    }

    public int getConnectionType() {
        return _mode;
    }

    public void setSSLContext(SSLContext context) {
        _context = context;
    }

    public void setServerCertificates(String filename, String password) {
        _serverFilename = filename;
        _serverPassword = password;
    }

    public void setServerCertificates(String filename, String password, String storetype) {
        _serverFilename = filename;
        _serverPassword = password;
        _serverStoretype = storetype;
    }

    @Override
    public ImapSsl connect() throws ImapException {
        try {

            // Do implicit connection
            if (_mode == IMPLICIT_SSL) {
                _client = new IpClientSsl(_hostname, _port, _connectTimeout, _context);
                if (_proxyHostname != null) {
                    _client.setProxyHost(_proxyHostname, _proxyPort);
                    _client.setProxyAuthentication(_proxyUsername, _proxyPassword);
                    _client.setProxyType(_proxyType);
                }
                // A store is loaded only when both the file name and the password are non-null;
                // otherwise the certificate setting is ignored.
                if (_serverFilename != null && _serverPassword != null) {
                    ((IpClientSsl) _client).setServerCertificates(_serverFilename, _serverPassword, _serverStoretype);
                }
                if (_clientFilename != null && _clientPassword != null) {
                    ((IpClientSsl) _client).setClientCertificates(_clientFilename, _clientPassword, _clientStoretype);
                }
                // Set before connecting, so the timeout also covers the TLS handshake and reading
                // the greeting.
                _client.setReadTimeout(_readTimeout);
                ((IpClientSsl) _client).connect();
            } // Do explicit connect
            else {
                _client = new IpClient(_hostname, _port, _connectTimeout);
                if (_proxyHostname != null) {
                    _client.setProxyHost(_proxyHostname, _proxyPort);
                    _client.setProxyAuthentication(_proxyUsername, _proxyPassword);
                    _client.setProxyType(_proxyType);
                }
                _client.setReadTimeout(_readTimeout);
                _client.connect();
            }
            _input = new BufferedInputStream(_client.getInputStream());
            _output = new BufferedOutputStream(_client.getOutputStream());
            fireImapConnected(_hostname);

            // Read the welcome message
            String banner = readLine(_input);
            debug(banner);

            // Do STARTTLS
            if (_mode == STARTTLS) {
                // The command is sent over the plain socket, and the handshake that follows reuses
                // the same TCP connection.
                issueCommand("STARTTLS");
                // Wraps the already connected socket; getSocket below performs the handshake and
                // checks the certificate against _hostname.
                SecureSocket ss = new SecureSocket(_hostname, _client.getSocket(), _context);
                if (_serverFilename != null && _serverPassword != null) {
                    ss.setServerCertificates(_serverFilename, _serverPassword, _serverStoretype);
                }
                if (_clientFilename != null && _clientPassword != null) {
                    ss.setClientCertificates(_clientFilename, _clientPassword, _clientStoretype);
                }
                // The old buffered streams belong to the plain socket, so both must be rebuilt on
                // the TLS socket or later traffic would bypass encryption.
                _client.setSocket(ss.getSocket());
                _input = new BufferedInputStream(_client.getInputStream());
                _output = new BufferedOutputStream(_client.getOutputStream());
            }

            // Login to the IMAP server (1: CRAM-MD5, 2: OAuth, otherwise plain login)
            if (_authMode == 1) {
                loginCRAMMD5();
            } else if (_authMode == 2) {
                loginOAuth();
            } else {
                loginPASS();
            }

            // Select the INBOX folder
            issueCommand("SELECT INBOX");
            _currentMailbox = "INBOX";
            return this;
        } catch (Exception e) {
            // The streams are cleared and the socket closed, so isConnected is false again.
            _input = null;
            _output = null;
            try {
                // Any failure during disconnect is swallowed, so the ImapException thrown below
                // carries the original error.
                _client.disconnect();
            } catch (Exception e1) {
                // the connection is unusable anyway
            }
            throw new ImapException(e.getMessage(), e);
        }
    }

    @Override
    public void disconnect() throws ImapException {

        // Check if connected
        if (!isConnected()) {
            return;
        }
        try {
            // Holding the lock on this object keeps CLOSE, LOGOUT and the socket close together,
            // with respect to other code synchronized on the same instance.
            synchronized (this) {

                // Close folder and log out
                issueCommand("CLOSE");
                issueCommand("LOGOUT");
                _client.disconnect();
            }
        } catch (NullPointerException npe) {
            throw new ImapException("IMAP client already disconnected");
        } catch (Exception e) {
            throw new ImapException(e.getMessage(), e);
        } finally {
            // Runs even when a command fails, so the streams are always cleared and listeners
            // always get the disconnect event.
            _output = null;
            _input = null;
            fireImapDisconnected(_hostname);
        }
    }
}
