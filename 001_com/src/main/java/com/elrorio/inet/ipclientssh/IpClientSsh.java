package com.elrorio.inet.ipclientssh;

import com.elrorio.inet.ipclient.IpClient;
import com.elrorio.inet.ipclient.IpClientException;
import com.elrorio.inet.proxy.Proxy;
import com.elrorio.inet.proxy.ProxyDescriptor;
import com.elrorio.inet.proxy.ProxyService;
import com.elrorio.inet.proxy.ProxySocketConnector;
import com.elrorio.inet.ssh.SshConfiguration;
import com.elrorio.inet.ssh.protocol.v2.authentication.ClientAuthentication;
import com.elrorio.inet.ssh.protocol.v2.authentication.ComponentClientAuthentication;
import com.elrorio.inet.ssh.protocol.v2.authentication.NoneClientAuthentication;
import com.elrorio.inet.ssh.protocol.v2.authentication.PasswordClientAuthentication;
import com.elrorio.inet.ssh.protocol.v2.authentication.PublicKeyClientAuthentication;
import com.elrorio.inet.ssh.protocol.v2.connection.ChannelConnection;
import com.elrorio.inet.ssh.protocol.v2.connection.SessionConnection;
import com.elrorio.inet.ssh.protocol.v2.connection.SessionConnector;
import com.elrorio.inet.ssh.util.SshHostKeys;
import com.elrorio.inet.ssh.util.SshParameters;
import com.elrorio.util.Parameters;
import com.elrorio.util.Time;
import com.elrorio.util.log.DebugStreamLogger;
import com.elrorio.util.net.ConnectionDescriptor;
import com.elrorio.util.net.TransportAddress;
import com.elrorio.util.net.connection.Connector;
import com.elrorio.util.net.connection.SyncMessageConnectionSyncRawBase;
import com.elrorio.util.net.connection.SyncRawConnection;
import com.elrorio.util.net.socket.SocketConnector;
import com.elrorio.util.net.socket.SocketParameters;
import com.elrorio.util.net.socket.SocketRawConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * SSH client class.
 * A subclass of the IpClient class that reaches a remote host and port through an SSH
 * direct TCP/IP channel (local port forwarding). The SSH server, credentials and optional
 * proxy are taken from the supplied SshParameters.
 * 
 * @see IpClient
 * @see SshParameters
 */
public class IpClientSsh extends IpClient {
    /**
     * A new SshParameters instance built from the argument is kept, separate from the caller's
     * object.
     */
    private final SshParameters parameters;
    private final SshConfiguration configuration;
    private final SshHostKeys hostKeys;
    private final Logger logger;
    private SessionConnection sessionConnection;
    /**
     * Non-null here is the only test isConnected makes.
     */
    private ChannelConnection channelConnection;

	/**
	 *	Constructor.
	 *	Creates a new SSH IpClient that tunnels to a remote host through an SSH server.
	 *	@param parameters    SSH connection parameters
	 *	@param hostname		remote hostname reached through the tunnel
	 *	@param port         remote port reached through the tunnel
	 *	@param timeout		connection timeout in milliseconds
	 *	@param configuration SSH client configuration
	 */
	public IpClientSsh(SshParameters parameters, String hostname, int port, int timeout,
					   SshConfiguration configuration) {
		// The inherited hostname and port are the far end of the tunnel. The SSH server's address
		// comes from parameters.
		super(hostname, port, timeout);

        Parameters.assertNotNull(parameters);
        this.parameters = new SshParameters(parameters);

        Parameters.assertNotNull(configuration);
        this.configuration = configuration;
        hostKeys = new SshHostKeys();

        // Logging is off; this logger is handed to SessionConnector.
        logger = DebugStreamLogger.systemOutLogger(Level.OFF);
    }

	/**
	 *	Constructor.
	 *	Creates a new SSH IpClient using the default client configuration.
	 *	@param parameters    SSH connection parameters
	 *	@param hostname		remote hostname reached through the tunnel
	 *	@param port         remote port reached through the tunnel
	 *	@param timeout		connection timeout in milliseconds
	 */
	public IpClientSsh(SshParameters parameters, String hostname, int port, int timeout) {
        this(parameters, hostname, port, timeout, SshConfiguration.defaultClientConfiguration());
    }

	/**
	 *	Constructor.
	 *	Creates a new SSH IpClient using the default client configuration and no connection timeout.
	 *	@param parameters    SSH connection parameters
	 *	@param hostname		remote hostname reached through the tunnel
	 *	@param port         remote port reached through the tunnel
	 */
	public IpClientSsh(SshParameters parameters, String hostname, int port) {
		// A timeout of 0 only sets the inherited connectTimeout, which this class's connect does
		// not use. The SSH connection timeout comes from parameters.
		this(parameters, hostname, port, 0);
	}

	/**
	 * Connects to the remote host named in the constructor through the port number specified in the constructor.
	 * @return the connected instance
	 * @throws IpClientException any exceptions when connecting to the remote host.
	 */
	@Override
	public synchronized IpClientSsh connect() throws IpClientException {
		try {
            openSessionConnection();
            openChannelConnection();

			fireIpConnected();
			return this;
        } catch (Exception e) {
            // The channel is closed before the session it runs over. Both close methods skip
            // nulls, so a failure while opening the session is also handled.
            closeChannelConnection();
            closeSessionConnection();

            throw new IpClientException(e.getMessage(), e);
        }
	}

	/**
	 * Disconnects from the remote host.
	 * @throws IpClientException fails to disconnect.
	 */
	@Override
	public synchronized void disconnect() throws IpClientException {
		if (!isConnected()) {
            return;
        }

        closeChannelConnection();
        closeSessionConnection();

        input = null;
        output = null;

        fireIpDisconnected();
	}

    private boolean isConnected() {
        return channelConnection != null;
    }

    @Override
    public Socket getSocket() {
        // Returns the TCP socket to the SSH server or proxy, not to the tunnelled host. Returns
        // null when the raw connection is not socket based, and must not be called before
        // openSessionConnection.
        SyncMessageConnectionSyncRawBase messageConnection =
            (SyncMessageConnectionSyncRawBase) sessionConnection.base().base();

        return messageConnection.base() instanceof SocketRawConnection
            ? ((SocketRawConnection) messageConnection.base()).socket()
            : null;
    }

    public SshHostKeys getHostKeys() {
        return hostKeys;
	}

    protected void openSessionConnection() throws Exception {
        Connector<SyncRawConnection> rawConnector = rawConnector();
        ClientAuthentication authentication = authentication();
        Connector<SessionConnection> connector =
            new SessionConnector(rawConnector, configuration.identificationString, configuration.keyExchangeFactory,
                configuration.encryptionFactory, configuration.macFactory, configuration.compressionFactory,
                parameters.getHostKeyVerifier(), authentication, configuration.initialWindowSize,
                configuration.maxPacketSize, logger);

        sessionConnection = connector.connect();
        // Recorded only after the session is established, keyed by the SSH server's address.
        hostKeys.put(sessionConnection.remoteAddress().inetAddress(), sessionConnection.hostKey());
    }

    protected void closeSessionConnection() {
        if (sessionConnection != null) {
            sessionConnection.close();
        }
    }

    protected void openChannelConnection() throws Exception {
        // The originator is reported as the loopback address with port 0, since
        // InetAddress.getByName(null) yields loopback.
        channelConnection = sessionConnection.openDirectTcpIpChannel(hostname, port,
            InetAddress.getByName(null).getHostAddress(), 0, false);
        // These streams replace the inherited ones. The output is buffered, so writes reach the
        // channel only on flush or when the buffer fills.
        input = new BufferedInputStream(new SyncRawConnection.ConnectionInputStream(channelConnection));
        output = new BufferedOutputStream(new SyncRawConnection.ConnectionOutputStream(channelConnection));
    }

    protected void closeChannelConnection() {
        if (channelConnection != null) {
            channelConnection.close();
        }
    }

    protected Connector<SyncRawConnection> rawConnector() {
        // Connection timeout, read timeout, traffic class and TCP no-delay all come from
        // parameters, not from inherited fields.
        ConnectionDescriptor connectionDescriptor =
            new ConnectionDescriptor(new TransportAddress(parameters.getHostname(), parameters.getPort()),
                parameters.getConnectionTimeout());
        SocketParameters socketParameters =
            new SocketParameters(true, null, null, parameters.getSocketTrafficClass(), parameters.getTcpNoDelay(),
                null, null, Time.millis(parameters.getReadingTimeout()));

        // A proxy is used only when both its type and host are set; otherwise the proxy port and
        // credentials are ignored.
        if (parameters.getProxyType() != null && parameters.getProxyHost() != null) {
            ProxyDescriptor proxyDescriptor =
                new ProxyDescriptor(parameters.getProxyHost(), parameters.getProxyPort(), parameters.getProxyUsername(),
                    parameters.getProxyPassword());

            ProxyService proxyService = Proxy.serviceFor(parameters.getProxyType());
        
            return new ProxySocketConnector(proxyDescriptor, proxyService, connectionDescriptor, socketParameters);
        } else {
            return new SocketConnector(connectionDescriptor, socketParameters);
        }
    }

    protected ClientAuthentication authentication() {
        // Precedence: an explicit ClientAuthentication, then password plus key pair combined, then
        // password, then key pair, then none.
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
        } else {
            return NoneClientAuthentication.defaultAuthentication(parameters.getUsername());
        }
    }
}
