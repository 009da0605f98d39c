/*
 * Opens a client SSH session over a raw connection obtained from another connector. connect runs
 * its steps in a fixed order. First it exchanges identification strings through the line-based
 * initial codec and switches the connection to the session's packet codec. Then it exchanges keys,
 * requests the user-auth service and applies the configured authentication for the connection
 * service. Last it registers connection-layer messages and returns a SessionConnection. A server
 * whose protocol version doesn't match is sent a disconnect message before the connection closes,
 * any other failure closes the raw connection, and every failure leaves as OperationException.
 */
package com.elrorio.inet.ssh.protocol.v2.connection;

import com.elrorio.inet.ssh.protocol.messages.IdentificationString;
import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.authentication.ClientAuthentication;
import com.elrorio.inet.ssh.protocol.v2.marshaling.ClientSession;
import com.elrorio.inet.ssh.protocol.v2.marshaling.IdentificationStringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.CompressionFactory;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.EncryptionFactory;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.MacFactory;
import com.elrorio.inet.ssh.protocol.v2.messages.DisconnectReason;
import com.elrorio.inet.ssh.protocol.v2.messages.ServiceType;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgDisconnect;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgServiceRequest;
import com.elrorio.inet.ssh.protocol.v2.transport.TransportConnection;
import com.elrorio.inet.ssh.protocol.v2.transport.TransportMessages;
import com.elrorio.inet.ssh.protocol.v2.transport.keyexchange.ClientKeyExchangeFactory;
import com.elrorio.inet.ssh.protocol.v2.transport.keyexchange.HostKeyVerificationService;
import com.elrorio.util.Parameters;
import com.elrorio.util.io.DataCodec;
import com.elrorio.util.net.connection.Connection;
import com.elrorio.util.net.connection.Connector;
import com.elrorio.util.net.connection.MessageConnection;
import com.elrorio.util.net.connection.SyncMessageConnectionSyncRawBase;
import com.elrorio.util.net.connection.SyncRawConnection;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SessionConnector implements Connector<SessionConnection> {

    /**
     * Shared by every connection because it keeps no instance state; it only carries the
     * identification exchange, after which each connection gets its own packet codec.
     */
    private static final DataCodec<Message> INITIAL_CODEC = new IdentificationStringCodec();
    /**
     * Language tag placed in the disconnect message sent to an unsupported server.
     */
    private static final String LANGUAGE_TAG = "en";


    private final Connector<SyncRawConnection> base;
    private final IdentificationString identificationString;
    private final ClientKeyExchangeFactory keyExchangeFactory;
    private final EncryptionFactory encryptionFactory;
    private final MacFactory macFactory;
    private final CompressionFactory compressionFactory;
    private final HostKeyVerificationService hostKeyVerificationService;
    private final ClientAuthentication authentication;
    /**
     * Passed unchanged, along with maxPacketSize, to each SessionConnection; the constructor
     * requires both to be above zero.
     */
    private final int initialWindowSize;
    private final int maxPacketSize;
    private final Logger logger;


    /**
     * Each reference argument is checked non-null and both sizes checked positive before its field
     * is kept; no connection is made until connect is called.
     */
    public SessionConnector(Connector<SyncRawConnection> base, IdentificationString identificationString, ClientKeyExchangeFactory keyExchangeFactory, EncryptionFactory encryptionFactory,
            MacFactory macFactory, CompressionFactory compressionFactory, HostKeyVerificationService hostKeyVerificationService, ClientAuthentication authentication, int initialWindowSize,
            int maxPacketSize, Logger logger) {
        Parameters.assertNotNull(base);
        this.base = base;
        Parameters.assertNotNull(identificationString);
        this.identificationString = identificationString;
        Parameters.assertNotNull(keyExchangeFactory);
        this.keyExchangeFactory = keyExchangeFactory;
        Parameters.assertNotNull(encryptionFactory);
        this.encryptionFactory = encryptionFactory;
        Parameters.assertNotNull(macFactory);
        this.macFactory = macFactory;
        Parameters.assertNotNull(compressionFactory);
        this.compressionFactory = compressionFactory;
        Parameters.assertNotNull(hostKeyVerificationService);
        this.hostKeyVerificationService = hostKeyVerificationService;
        Parameters.assertNotNull(authentication);
        this.authentication = authentication;
        Parameters.assertGreater(initialWindowSize, 0L, "Bad initial window size value.");
        this.initialWindowSize = initialWindowSize;
        Parameters.assertGreater(maxPacketSize, 0L, "Bad max packet size value.");
        this.maxPacketSize = maxPacketSize;
        Parameters.assertNotNull(logger);
        this.logger = logger;
    }

    @Override
    public SessionConnection connect() throws OperationException {
        SyncRawConnection baseConnection = this.base.connect();
        // The message connection starts with the identification-string codec because the version
        // exchange is text lines, not binary packets.
        SyncMessageConnectionSyncRawBase<Message> messageConnection = new SyncMessageConnectionSyncRawBase<Message>(baseConnection, INITIAL_CODEC);
        logConnectionCreated(messageConnection);
        try {
            ClientSession session = exchangeProtocolVersion(messageConnection);
            TransportConnection transportConnection = new TransportConnection(messageConnection, session, this.keyExchangeFactory, this.encryptionFactory, this.macFactory,
                    this.compressionFactory, this.hostKeyVerificationService, this.logger);
            transportConnection.exchangeKeys();
            requestAuthenticationService(transportConnection);
            // Runs only after the service request's reply has been read, and is handed the
            // connection service name.
            this.authentication.applyTo(transportConnection, ServiceType.CONNECTION.name);
            // Connection-layer entries are added to the session's message codec only after
            // authentication, just before the SessionConnection is built.
            SessionConnectionMessages.init(session.messageCodec);
            return new SessionConnection(transportConnection, this.initialWindowSize, this.maxPacketSize);
        } catch (SessionConnector.UnsupportedServerException e) {
            disconnect(DisconnectReason.PROTOCOL_VERSION_NOT_SUPPORTED, String.format("Unsupported protocol version: %s.", e.getMessage()), messageConnection);
            throw new OperationException(String.format("Unsupported server protocol version: %s.", e.getMessage()));
        } catch (Exception e) {
            baseConnection.close();
            throw new OperationException(e);
        }
    }

    /**
     * Sends the client identification first, then reads the server's, and keeps both in the new
     * ClientSession. The codec is switched before the version check so a rejected server can still
     * be sent a disconnect message, which the initial codec can't encode because its write casts
     * every message to IdentificationString.
     */
    private ClientSession exchangeProtocolVersion(SyncMessageConnectionSyncRawBase<Message> connection) throws Exception {
        send(this.identificationString, connection);
        IdentificationString serverIdentificationString = receive(connection);
        ClientSession session = new ClientSession(TransportMessages.init(new MessageCodec()), this.identificationString, serverIdentificationString);
        connection.messageCodec(session.packetCodec);
        assertServerSupported(serverIdentificationString);
        return session;
    }

    /**
     * Treats a server announcing "1.99" as "2.0", otherwise requiring an exact match with the
     * client's protocol version; e.g. a client at "2.0" accepts "1.99" and "2.0", while a server
     * at "1.5" is rejected with "1.5" as the message that connect puts into both the disconnect
     * text and the OperationException.
     */
    private void assertServerSupported(IdentificationString serverIdentificationString) throws SessionConnector.UnsupportedServerException {
        String serverProtocolVersion;
        if ("1.99".equals(serverIdentificationString.protocolVersion)) {
            serverProtocolVersion = "2.0";
        } else {
            serverProtocolVersion = serverIdentificationString.protocolVersion;
        }
        if(!this.identificationString.protocolVersion.equals(serverProtocolVersion)) {
            throw new SessionConnector.UnsupportedServerException(serverIdentificationString.protocolVersion);
        }
    }

    /**
     * Writes the user-auth service request and reads one message, so authentication begins with
     * the message after the server's reply.
     */
    private void requestAuthenticationService(TransportConnection transportConnection) throws Exception {
        transportConnection.write(new SshMsgServiceRequest(ServiceType.USERAUTH));
        transportConnection.read();
    }

    /**
     * The disconnect is best effort: a send failure is only logged, and the finally block closes
     * the connection either way.
     */
    private void disconnect(DisconnectReason reason, String message, MessageConnection<Message> connection) {
        try {
            send(new SshMsgDisconnect(reason, message, LANGUAGE_TAG), connection);
        } catch (Exception e) {
            logError(e);
        } finally {
            close(connection);
        }
    }

    /**
     * Logs before writing, so the message is logged even if the write then throws.
     */
    private void send(Message message, MessageConnection<Message> connection) throws Exception {
        logOutgoingMessage(connection, message);
        connection.write(message);
    }

    /**
     * The return type is chosen by the caller; exchangeProtocolVersion takes the result as an
     * IdentificationString.
     */
    private <M extends Message> M receive(SyncMessageConnectionSyncRawBase<Message> connection) throws Exception {
        Message message = connection.read();
        logIncomingMessage(connection, message);
        return (M)message;
    }

    /**
     * Checks closed first so close is only called on a connection that is still open.
     */
    private void close(MessageConnection<Message> connection) {
        if (!connection.closed()) {
            connection.close();
        }
    }

    /**
     * Each log helper checks the level first, so the message text and address lookups are only
     * built when the record will be logged.
     */
    private void logConnectionCreated(Connection connection) {
        if (this.logger.isLoggable(Level.FINE)) {
            this.logger.log(Level.FINE, String.format("SSH connection created: [%s <-> %s].", connection.localAddress(), connection.remoteAddress()));
        }
    }

    private void logIncomingMessage(Connection connection, Message message) {
        if (this.logger.isLoggable(Level.FINER)) {
            this.logger.log(Level.FINER, String.format("Incoming message at [%s <-> %s]: %s", connection.localAddress(), connection.remoteAddress(), message));
        }
    }

    private void logOutgoingMessage(Connection connection, Message message) {
        if (this.logger.isLoggable(Level.FINER)) {
            this.logger.log(Level.FINER, String.format("Outgoing message at [%s <-> %s]: %s", connection.localAddress(), connection.remoteAddress(), message));
        }
    }

    private void logError(Throwable error) {
        if (this.logger.isLoggable(Level.WARNING)) {
            this.logger.log(Level.WARNING, "Operation error.", error);
        }
    }


    /**
     * Checked exception carrying the server's protocol version as its message; being private, it
     * is always caught in connect and turned into an OperationException.
     */
    private static class UnsupportedServerException extends Exception {

        private UnsupportedServerException(String serverVersion) {
            super(serverVersion);
        }

    }

}
