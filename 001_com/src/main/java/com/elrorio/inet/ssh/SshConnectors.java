/*
 * Assembles the layers an SSH session connects through. rawConnector picks a direct or proxied
 * socket connector, and authentication picks the client authentication from the parameters.
 * sessionConnector combines both with the configuration's identification string, algorithm
 * factories, window size and packet size, and with the parameters' host key verifier. Each call
 * builds new connector objects, and nothing connects until the returned connector's connect runs.
 */
package com.elrorio.inet.ssh;

import com.elrorio.inet.proxy.Proxy;
import com.elrorio.inet.proxy.ProxyDescriptor;
import com.elrorio.inet.proxy.ProxyService;
import com.elrorio.inet.proxy.ProxySocketConnector;
import com.elrorio.inet.ssh.protocol.v2.authentication.ClientAuthentication;
import com.elrorio.inet.ssh.protocol.v2.authentication.ComponentClientAuthentication;
import com.elrorio.inet.ssh.protocol.v2.authentication.NoneClientAuthentication;
import com.elrorio.inet.ssh.protocol.v2.authentication.PasswordClientAuthentication;
import com.elrorio.inet.ssh.protocol.v2.authentication.PublicKeyClientAuthentication;
import com.elrorio.inet.ssh.protocol.v2.connection.SessionConnection;
import com.elrorio.inet.ssh.protocol.v2.connection.SessionConnector;
import com.elrorio.inet.ssh.util.SshParameters;
import com.elrorio.util.Time;
import com.elrorio.util.net.ConnectionDescriptor;
import com.elrorio.util.net.TransportAddress;
import com.elrorio.util.net.connection.Connector;
import com.elrorio.util.net.connection.SyncRawConnection;
import com.elrorio.util.net.socket.SocketConnector;
import com.elrorio.util.net.socket.SocketParameters;

import java.util.logging.Logger;

/**
 * Builds the connectors of an SSH session from SSH parameters: the socket (possibly through a
 * proxy), the client authentication and the session connector on top of them.
 */
public final class SshConnectors {

    public static Connector<SessionConnection> sessionConnector(SshParameters parameters, SshConfiguration configuration, Logger logger) {
        return new SessionConnector(rawConnector(parameters), configuration.identificationString,
            configuration.keyExchangeFactory, configuration.encryptionFactory, configuration.macFactory,
            configuration.compressionFactory, parameters.getHostKeyVerifier(), authentication(parameters),
            configuration.initialWindowSize, configuration.maxPacketSize, logger);
    }

    static Connector<SyncRawConnection> rawConnector(SshParameters parameters) {
        // The host, port and connection timeout go into the connection descriptor; the reading
        // timeout goes to the socket, converted with Time.millis.
        long connectionTimeout = parameters.getConnectionTimeout();
        ConnectionDescriptor connectionDescriptor =
            new ConnectionDescriptor(new TransportAddress(parameters.getHostname(), parameters.getPort()), connectionTimeout);
        SocketParameters socketParameters =
            new SocketParameters(true, null, null, parameters.getSocketTrafficClass(), parameters.getTcpNoDelay(),
                null, null, Time.millis(parameters.getReadingTimeout()));
        // A proxy is used only when both its type and its host are set; a type without a host, or
        // a host without a type, connects directly.
        if (parameters.getProxyType() != null && parameters.getProxyHost() != null) {
            ProxyDescriptor proxyDescriptor = new ProxyDescriptor(parameters.getProxyHost(), parameters.getProxyPort(),
                parameters.getProxyUsername(), parameters.getProxyPassword());
            // The proxy service is looked up from the type, while the descriptor carries host,
            // port and credentials.
            ProxyService proxyService = Proxy.serviceFor(parameters.getProxyType());
            return new ProxySocketConnector(proxyDescriptor, proxyService, connectionDescriptor, socketParameters);
        }
        return new SocketConnector(connectionDescriptor, socketParameters);
    }

    /**
     * Precedence: an explicit ClientAuthentication, then password plus key pair combined, then
     * password, then key pair, then none.
     */
    static ClientAuthentication authentication(SshParameters parameters) {
        // Example: with a password and a key pair both set and no explicit authentication, the
        // result is a ComponentClientAuthentication of password then public key, both for the same
        // username; with neither set, the none method is used.
        if (parameters.getClientAuthentication() != null) {
            return parameters.getClientAuthentication();
        } else if (parameters.getPassword() != null && parameters.getKeyPair() != null) {
            return new ComponentClientAuthentication(
                PasswordClientAuthentication.defaultAuthentication(parameters.getUsername(), parameters.getPassword()),
                PublicKeyClientAuthentication.defaultAuthentication(parameters.getUsername(), parameters.getKeyPair()));
        } else if (parameters.getPassword() != null) {
            return PasswordClientAuthentication.defaultAuthentication(parameters.getUsername(), parameters.getPassword());
        } else if (parameters.getKeyPair() != null) {
            return PublicKeyClientAuthentication.defaultAuthentication(parameters.getUsername(), parameters.getKeyPair());
        }
        return NoneClientAuthentication.defaultAuthentication(parameters.getUsername());
    }

    /**
     * Only static helpers here; never instantiated.
     */
    private SshConnectors() {
    }
}
