package com.pelvonia.asteria.util.inet.email.ipclient;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLContext;

/**
 * IP client that negotiates TLS right after the TCP connection is opened (implicit SSL).
 */
public class IpClientSsl extends IpClient {

    private final SSLContext _context;

    private String _clientFilename = null;

    private String _clientPassword = null;

    private String _clientStoretype = null;

    private String _serverFilename = null;

    private String _serverPassword = null;

    private String _serverStoretype = null;

    public IpClientSsl(String hostname, int port) {
        this(hostname, port, 30000, null);
    }

    /**
     * @param context the SSL context to use, or null to build one from the certificate files
     */
    public IpClientSsl(String hostname, int port, int connectTimeout, SSLContext context) {
        super(hostname, port, connectTimeout);
        _context = context;
    }

    public void setClientCertificates(String filename, String password, String storetype) {
        _clientFilename = filename;
        _clientPassword = password;
        _clientStoretype = storetype;
    }

    public void setServerCertificates(String filename, String password, String storetype) {
        _serverFilename = filename;
        _serverPassword = password;
        _serverStoretype = storetype;
    }

    /**
     * Opens the plain socket, then runs the TLS handshake over it; the streams are the TLS ones.
     */
    @Override
    public synchronized IpClientSsl connect() throws IOException {
        Socket plain = openSocket();
        try {
            SecureSocket ss = new SecureSocket(_hostname, plain, _context);
            if (_clientFilename != null && _clientPassword != null) {
                ss.setClientCertificates(_clientFilename, _clientPassword, _clientStoretype);
            }
            if (_serverFilename != null && _serverPassword != null) {
                ss.setServerCertificates(_serverFilename, _serverPassword, _serverStoretype);
            }
            setSocket(ss.getSocket());
        } catch (IOException e) {
            plain.close();
            throw e;
        } catch (Exception e) {
            plain.close();
            throw new IOException(e.getMessage(), e);
        }
        return this;
    }
}
