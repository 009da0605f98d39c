package com.elrorio.inet.ipclientssl;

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

/**
 * A Secure Socket negotiates SSL or TLS protocol with a remote host. Supports
 * client and server certificates.
 */
public class SecureSocket {

    /**
     * The default SSL socket protocol.
     */
    protected static final String DEFAULT_PROTOCOL = "TLS";

    /**
     * The default algorithm used.
     */
    protected static final String DEFAULT_ALGORITHM = "SunX509";

    /**
     * The default certificate store type.
     */
    protected static final String DEFAULT_TYPE = "JKS";

    /**
     * The protocol used to initiate SSL communication.
     */
    protected String protocol = DEFAULT_PROTOCOL;

    /**
     * The key manager algorithm name.
     */
    protected String algorithm = DEFAULT_ALGORITHM;

    /**
     * The client certificate store type.
     */
    protected String clientStoreType = DEFAULT_TYPE;

    /**
     * The server certificate store type.
     */
    protected String serverStoreType = DEFAULT_TYPE;

    /**
     * The collection of supported key managers.
     */
    protected KeyManager[] keyManagers = null;

    /**
     * The collection of supported trust managers; null uses the platform
     * default trust managers.
     */
    protected TrustManager[] trustManagers = null;

    /**
     * The host name used during connections.
     */
    private String hostName = null;

    /**
     * The underlying java.net.Socket connection.
     */
    private Socket socket = null;

    /**
     * The SSL context.
     */
    private SSLContext context = null;


    /**
     * The socket must already be connected. A null hostName falls back to the peer's IP address. A
     * null context is built in getSocket from whatever the certificate setters have loaded, so
     * they must run first.
     */
    public SecureSocket(final String hostName, final Socket socket, final SSLContext context) {
        this.hostName = hostName;
        this.socket = socket;
        this.context = context;
    }

    /**
     * Establishes a secure connection to the target host using a collection
     * of user defined managers.
     *
     * @return the secured java.net.Socket.
     * @throws Exception on I/O or connection error.
     */
    public Socket getSocket()
        throws Exception {
        // The built context is kept, so certificates set after the first getSocket call do not
        // change this instance.
        if (context == null) {
            context = getContext();
        }
        final SSLSocketFactory factory = context.getSocketFactory();
        // The last argument is autoClose, so closing the returned SSL socket also closes the plain
        // socket beneath it.
        this.socket = factory.createSocket(socket, (hostName != null ? hostName : socket.getInetAddress()
            .getHostAddress()), socket.getPort(), true);
        // check the server certificate against the host name
        final SSLParameters params = ((SSLSocket) socket).getSSLParameters();
        params.setEndpointIdentificationAlgorithm("HTTPS");
        ((SSLSocket) socket).setSSLParameters(params);
        // begin handshake.
        ((SSLSocket) socket).startHandshake();
        return socket;
    }

    protected static TrustManager[] getTrustAllManagers() {
        return new TrustManager[]{ new X509TrustManager() {
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }

            public boolean isClientTrusted(final X509Certificate[] certs) {
                return true;
            }

            public boolean isServerTrusted(final X509Certificate[] certs) {
                return true;
            }

            @Override
            public void checkClientTrusted(final X509Certificate[] certs, final String val) {
            }

            @Override
            public void checkServerTrusted(final X509Certificate[] certs, final String val) {
            }
        } };
    }

    /**
     * Sets the certificate data from the client certificate file.
     *
     * @param filename     the name of the client certificate file.
     * @param password     the security authentication password.
     * @param clientStoreType store file type.
     * @throws Exception if an error occurs while loading the specified file.
     */
    public void setClientCertificates(final String filename, final String password, final String clientStoreType)
        throws Exception {
        // A null store type falls back to JKS, and the type in use is recorded in the field.
        this.clientStoreType = (clientStoreType != null ? clientStoreType : DEFAULT_TYPE);
        final KeyStore keyStore = KeyStore.getInstance(this.clientStoreType);

        try (InputStream in = Files.newInputStream(Paths.get(filename))) {
            // The one password both opens the store and unlocks its keys, and it must be non-null.
            keyStore.load(in, password.toCharArray());

            // The platform's default key manager algorithm is used, not the algorithm field.
            final KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore, password.toCharArray());
            // This replaces any key managers loaded earlier.
            keyManagers = factory.getKeyManagers();
        }
    }

    /**
     * Sets the certificate data from the client certificate file.
     *
     * @param filename the name of the client certificate file.
     * @param password the security authentication password.
     * @throws Exception if an error occurs while loading the specified file.
     */
    public void setClientCertificates(final String filename, final String password)
        throws Exception {
        setClientCertificates(filename, password, DEFAULT_TYPE);
    }

    /**
     * Sets the certificate data from the server certificate file.
     *
     * @param filename the name of the server certificate file.
     * @param password the security authentication password.
     * @param serverStoreType store file type.
     * @throws Exception if an error occurs while loading the specified file.
     */
    public void setServerCertificates(final String filename, final String password, final String serverStoreType)
        throws Exception {
        this.serverStoreType = (serverStoreType != null ? serverStoreType : DEFAULT_TYPE);

        final KeyStore trustStore = KeyStore.getInstance(this.serverStoreType);

        try (InputStream in = Files.newInputStream(Paths.get(filename))) {
            // The password is used only to open the store; a trust store needs no key password.
            trustStore.load(in, password.toCharArray());

            final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

            factory.init(trustStore);

            // The server's chain is then checked only against entries in this store, in place of
            // the platform defaults.
            trustManagers = factory.getTrustManagers();
        }
    }

    /**
     * Sets the certificate data from the server certificate file.
     *
     * @param filename the name of the server certificate file.
     * @param password the security authentication password.
     * @throws Exception if an error occurs while loading the specified file.
     */
    public void setServerCertificates(final String filename, final String password)
        throws Exception {
        setServerCertificates(filename, password, DEFAULT_TYPE);
    }

    /**
     * Constructs an ssl context using the user defined protocol, key
     * managers and trust managers.
     *
     * @return an SSL context.
     * @throws Exception on connection error.
     */
    public SSLContext getContext()
        throws Exception {
        final SSLContext context = SSLContext.getInstance(protocol);
        // Null manager arrays make SSLContext fall back to the installed providers' defaults for
        // that side.
        context.init(keyManagers, trustManagers, new SecureRandom());
        return context;
    }
}
