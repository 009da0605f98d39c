/*
 * Drives the connection layer over a TransportConnection on the client side. It opens a session or
 * direct-tcpip channel by writing the open message and reading replies until one is not handled
 * locally. It then wraps the confirmation in a channel connection that shares the same transport.
 * Only one open channel at a time is allowed, tracked through currentChannel. While waiting,
 * messages whose handler interface this class implements, such as unknown global requests, are
 * handled in place. Metadata comes from the transport, and close shuts it once.
 */
package com.elrorio.inet.ssh.protocol.v2.connection;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelOpenConfirmation;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelOpenDirectTcpIp;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelOpenSession;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgGlobalRequestUnknown;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgRequestFailure;
import com.elrorio.inet.ssh.protocol.v2.transport.TransportConnection;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.TransportAddress;
import com.elrorio.util.net.connection.Connection;
import com.elrorio.util.net.connection.MessageConnection;

import java.security.PublicKey;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SessionConnection implements Connection,
        SshMsgGlobalRequestUnknown.Handler {

    private final TransportConnection base;
    private final int initialWindowSize;
    private final int maxPacketSize;
    private final AtomicBoolean closed;
    private final Logger logger;

    /**
     * Last channel id handed out. It starts at 0, so the first channel gets id 1.
     */
    private int channelIds;
    /**
     * Most recently opened channel. A new open is refused while it is set and not closed.
     */
    private ChannelConnection currentChannel;

    public SessionConnection(
            TransportConnection base,
            int initialWindowSize,
            int maxPacketSize) {
        // Window and packet size must be positive, since they are advertised as this side's values
        // in every channel open.
        Parameters.assertNotNull(base);
        this.base = base;
        Parameters.assertGreater(initialWindowSize, 0L, "Bad initial window size value.");
        this.initialWindowSize = initialWindowSize;
        Parameters.assertGreater(maxPacketSize, 0L, "Bad max packet size value.");
        this.maxPacketSize = maxPacketSize;
        this.closed = new AtomicBoolean(false);
        this.logger = Logger.getLogger("com.elrorio.inet.ssh");
    }

    @Override
    public long creationTime() {
        return base.creationTime();
    }

    @Override
    public TransportAddress localAddress() {
        return base.localAddress();
    }

    @Override
    public TransportAddress remoteAddress() {
        return base.remoteAddress();
    }

    @Override
    public Map<Object, Object> attributes() {
        return base.attributes();
    }

    @Override
    public boolean closed() {
        return closed.get();
    }

    @Override
    public void close() {
        // getAndSet makes close idempotent: only the first call, even among concurrent ones,
        // closes the transport.
        if (closed.getAndSet(true)) {
            return;
        }
        base.close();
    }

    public TransportConnection base() {
        return base;
    }

    public PublicKey hostKey() {
        return base.session().hostKey;
    }

    @Override
    public void handle(SshMsgGlobalRequestUnknown message, MessageConnection<Message> connection) {
        // Unknown global requests are always refused. A failure reply goes out only when the peer
        // asked for one, and send errors are logged, not thrown.
        if (message.wantReply) {
            sendSafe(new SshMsgRequestFailure());
        }
    }

    public SessionChannelConnection openSessionChannel(boolean closeChannelConfirmationRequired) throws ConnectionException {
        assertNotBusy();
        int localId = nextChannelId();
        // The local id goes into the open message. The peer's own id for the channel comes back as
        // senderChannel and becomes remoteId.
        base.write(new SshMsgChannelOpenSession(localId, initialWindowSize, maxPacketSize));
        Message response = read();
        // Any other reply, such as an open failure, ends the attempt with a ConnectionException
        // and leaves currentChannel unchanged.
        assertChannelOpenSuccess(response);
        SshMsgChannelOpenConfirmation confirmation = (SshMsgChannelOpenConfirmation) response;
        // Remote window and packet size come from the confirmation; the local ones are this
        // connection's settings.
        currentChannel = new SessionChannelConnection(
                base, localId, confirmation.senderChannel,
                initialWindowSize, maxPacketSize,
                confirmation.initialWindowSize, confirmation.maxPacketSize, closeChannelConfirmationRequired);
        return (SessionChannelConnection) currentChannel;
    }

    /**
     * Same handshake as openSessionChannel but with a direct-tcpip open message; the result is a
     * plain ChannelConnection.
     */
    public ChannelConnection openDirectTcpIpChannel(String host, int port, String originatorAddress, int originatorPort, boolean closeChannelConfirmationRequired) throws ConnectionException {
        assertNotBusy();
        int localId = nextChannelId();
        base.write(new SshMsgChannelOpenDirectTcpIp(localId, initialWindowSize, maxPacketSize, host, port, originatorAddress, originatorPort));
        Message response = read();
        assertChannelOpenSuccess(response);
        SshMsgChannelOpenConfirmation confirmation = (SshMsgChannelOpenConfirmation) response;
        currentChannel = new ChannelConnection(
                base, localId, confirmation.senderChannel,
                initialWindowSize, maxPacketSize,
                confirmation.initialWindowSize, confirmation.maxPacketSize, closeChannelConfirmationRequired);
        return currentChannel;
    }

    @Override
    public String toString() {
        return base.toString();
    }

    private void sendSafe(Message message) {
        try {
            base.write(message);
        } catch (Exception e) {
            logErrorSendMessage(e);
        }
    }

    /**
     * Blocks on the transport until a message arrives that this class does not handle itself. That
     * message is the reply the caller is waiting for.
     */
    private Message read() throws ConnectionException {
        Message message;
        do {
            message = receive();
        } while (message == null);
        return message;
    }

    private Message receive() throws ConnectionException {
        Message message = base.read();
        if (dispatchable(message)) {
            dispatch(message);
            return null;
        } else {
            return message;
        }
    }

    private boolean dispatchable(Message message) {
        // True when this class implements the message's handler interface, such as
        // SshMsgGlobalRequestUnknown.Handler. Such messages are handled here instead of being
        // returned.
        return message.handlerClass().isAssignableFrom(getClass());
    }

    private void dispatch(Message message) {
        try {
            // Handling failures are logged as unsupported and swallowed, so read keeps looping.
            message.accept(this, base);
        } catch (Exception e) {
            logUnsupportedMessage(message);
        }
    }

    private void assertNotBusy() throws ConnectionException {
        if (currentChannel != null && !currentChannel.closed()) {
            throw new ConnectionException("Multiple channels are not supported.");
        }
    }

    private int nextChannelId() {
        // Wraps before overflow: at Integer.MAX_VALUE the counter resets to 0 and the next id is
        // 1, so ids stay in 1..MAX_VALUE.
        if (channelIds == Integer.MAX_VALUE) {
            this.channelIds = 0;
        }
        return ++channelIds;
    }

    private void assertChannelOpenSuccess(Message response) throws ConnectionException {
        if (!(response instanceof SshMsgChannelOpenConfirmation)) {
            throw new ConnectionException("Error opening session channel.");
        }
    }

    private void logErrorSendMessage(Throwable error) {
        if (logger.isLoggable(Level.WARNING)) {
            logger.log(Level.WARNING, "Error sending message.", error);
        }
    }

    private void logUnsupportedMessage(Message message) {
        if (logger.isLoggable(Level.WARNING)) {
            logger.log(Level.WARNING, String.format("Unsupported message at [%s <-> %s]: %s", localAddress(), remoteAddress(), message));
        }
    }

}
