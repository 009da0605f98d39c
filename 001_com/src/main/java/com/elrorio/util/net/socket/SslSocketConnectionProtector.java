/*
 * Layers TLS over an existing socket connection and removes it again. protect casts the connection
 * to SocketConnection, has it wrap its socket using the factory and the shutdownSsl flag, applies
 * the stored settings through setupSocket, and then runs the handshake before returning. unprotect
 * hands the work to SocketConnection.unprotect. Every failure is rethrown as OperationException,
 * including a connection that is not a SocketConnection. The settings are fixed at construction,
 * so one instance applies the same setup to each connection it protects.
 */
package com.elrorio.util.net.socket;

import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.Connection;
import com.elrorio.util.net.connection.ConnectionProtector;
import com.elrorio.util.reflection.MethodInvoker;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SslSocketConnectionProtector implements ConnectionProtector {

    private final SSLSocketFactory sslSocketFactory;
    /**
     * Null or empty protocols or cipherSuites keep the socket's own defaults, as setupSocket
     * checks both before applying them.
     */
    private final String[] protocols;
    private final String[] cipherSuites;
    private final ClientAuthenticationNecessity clientAuthenticationNecessity;
    private final boolean useClientMode;
    private final boolean shutdownSsl;
    private final HandshakeCompletedListener handshakeCompletedListener;

    public SslSocketConnectionProtector(SSLSocketFactory sslSocketFactory,
            String[] protocols,
            String[] cipherSuites,
            ClientAuthenticationNecessity clientAuthenticationNecessity,
            boolean useClientMode,
            boolean shutdownSsl,
            HandshakeCompletedListener handshakeCompletedListener) {
        Parameters.assertNotNull(sslSocketFactory);
        this.sslSocketFactory = sslSocketFactory;
        this.protocols = protocols;
        this.cipherSuites = cipherSuites;
        Parameters.assertNotNull(clientAuthenticationNecessity);
        this.clientAuthenticationNecessity = clientAuthenticationNecessity;
        this.useClientMode = useClientMode;
        this.shutdownSsl = shutdownSsl;
        this.handshakeCompletedListener = handshakeCompletedListener;
    }

    @Override
    public void protect(Connection connection) throws OperationException {
        try {
            SocketConnection socketConnection = (SocketConnection)connection;
            // Setup must come before startHandshake, because JSSE rejects a client-mode change
            // once handshaking has begun. Suite or protocol lists set later would not govern this
            // handshake.
            SSLSocket sslSocket = socketConnection.protect(sslSocketFactory, shutdownSsl);
            setupSocket(sslSocket);
            sslSocket.startHandshake();
        } catch (Exception e) {
            throw new OperationException(e);
        }
    }

    @Override
    public void unprotect(Connection connection) throws OperationException {
        try {
            SocketConnection socketConnection = (SocketConnection)connection;
            socketConnection.unprotect();
        } catch (Exception e) {
            throw new OperationException(e);
        }
    }

    private void setupSocket(SSLSocket socket) {
        if (protocols != null && protocols.length > 0) {
            socket.setEnabledProtocols(protocols);
        }
        if (cipherSuites != null && cipherSuites.length > 0) {
            socket.setEnabledCipherSuites(cipherSuites);
            // The order preference is only attempted when suites are given, so it follows the
            // caller's list order, such as a list sorted by
            // PerfectForwardSecrecyCipherSuiteComparator.
            applyPreferredCipherSuites(socket);
        }
        clientAuthenticationNecessity.applyTo(socket);
        socket.setUseClientMode(useClientMode);
        if (handshakeCompletedListener != null) {
            socket.addHandshakeCompletedListener(handshakeCompletedListener);
        }
    }

    private void applyPreferredCipherSuites(SSLSocket socket) {
        SSLParameters sslParameters = socket.getSSLParameters();
        try {
            // A failure here keeps the enabled suites and only drops the order preference, so the
            // socket stays usable for the handshake.
            MethodInvoker.setProperty(sslParameters, "UseCipherSuitesOrder", true);
            socket.setSSLParameters(sslParameters);
        } catch (Exception e) {
            // best effort: the cipher suite order preference is optional
        }
    }

}
