/*
 * Upgrades an already connected plain socket to TLS. The constructor keeps the socket, the host
 * name and an optional SSLContext. setClientCertificates and setServerCertificates load key and
 * trust stores from files into key and trust managers. These take effect only when no context was
 * supplied, because getSocket builds a context from them through getContext only if the stored one
 * is null. getSocket then layers an SSLSocket over the existing connection, enables HTTPS-style
 * host name checking and completes the handshake before returning the socket.
 */
package com.pelvonia.asteria.util.inet.email.ipclient;

import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SecureSocket {

    /**
     * Protocol name passed to SSLContext.getInstance in getContext.
     */
    private static final String DEFAULT_PROTOCOL = "TLS";

    /**
     * Store type used when a certificate setter receives null.
     */
    private static final String DEFAULT_TYPE = "JKS";

    private String _protocol;

    private String _clientStoreType;

    private String _serverStoreType;

    private KeyManager[] _keyManagers;

    private TrustManager[] _trustManagers;

    private String _hostName;

    private Socket _socket;

    private SSLContext _context;

    public SecureSocket(String hostName, Socket socket, SSLContext context) {
        _protocol = DEFAULT_PROTOCOL;
        _clientStoreType = DEFAULT_TYPE;
        _serverStoreType = DEFAULT_TYPE;
        _keyManagers = null;
        // null selects the platform's default trust managers
        _trustManagers = null;
        _hostName = null;
        _socket = null;
        _context = null;
        _hostName = hostName;
        _socket = socket;
        _context = context;
    }

    public Socket getSocket() throws Exception {

        // Get the SSL context
        if (_context == null) {
            _context = getContext();
        }

        // Get the SSL socket factory
        SSLSocketFactory factory = _context.getSocketFactory();

        // Create the SSL socket
        _socket = factory.createSocket(_socket, _hostName != null ? _hostName : _socket.getInetAddress().getHostAddress(), _socket.getPort(), true);

        // Check the server certificate against the host name
        SSLParameters params = ((SSLSocket) _socket).getSSLParameters();
        // With the "HTTPS" algorithm, the handshake fails when the server certificate does not
        // match the host name passed to createSocket.
        params.setEndpointIdentificationAlgorithm("HTTPS");
        ((SSLSocket) _socket).setSSLParameters(params);

        // Do the handshake
        ((SSLSocket) _socket).startHandshake();
        return _socket;
    }

    protected static TrustManager[] getTrustAllManagers() {
        TrustManager[] tm = new TrustManager[1];
        tm[0] = new X509TrustManager() {
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }
        };
        return tm;
    }

    /**
     * A null store type becomes JKS. The same password opens the store and unlocks its private
     * keys, so it must be non-null. Each call replaces the previous key managers.
     */
    public void setClientCertificates(String filename, String password, String clientStoreType) throws Exception {
        _clientStoreType = (clientStoreType != null ? clientStoreType : DEFAULT_TYPE);
        KeyStore keyStore = KeyStore.getInstance(_clientStoreType);
        try (InputStream in = Files.newInputStream(Paths.get(filename))) {
            keyStore.load(in, password.toCharArray());
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore, password.toCharArray());
            _keyManagers = factory.getKeyManagers();
        }
    }

    public void setClientCertificates(String filename, String password) throws Exception {
        setClientCertificates(filename, password, DEFAULT_TYPE);
    }

    /**
     * The password is used only to open the trust store; the factory is built from the
     * certificates it contains.
     */
    public void setServerCertificates(String filename, String password, String serverStoreType) throws Exception {
        _serverStoreType = (serverStoreType != null ? serverStoreType : DEFAULT_TYPE);
        KeyStore trustStore = KeyStore.getInstance(_serverStoreType);
        try (InputStream in = Files.newInputStream(Paths.get(filename))) {
            trustStore.load(in, password.toCharArray());
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(trustStore);
            _trustManagers = factory.getTrustManagers();
        }
    }

    public void setServerCertificates(String filename, String password) throws Exception {
        setServerCertificates(filename, password, DEFAULT_TYPE);
    }

    /**
     * Builds a fresh context on each call. Null key managers mean no client certificate is
     * offered, and null trust managers select the platform defaults.
     */
    public SSLContext getContext() throws Exception {
        SSLContext context = SSLContext.getInstance(_protocol);
        context.init(_keyManagers, _trustManagers, new SecureRandom());
        return context;
    }
}
