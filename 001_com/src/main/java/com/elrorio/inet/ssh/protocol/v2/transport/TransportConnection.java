/*
 * Adds the SSH transport layer for a client on top of a message connection: disconnect, ignore,
 * debug and KEXINIT messages are consumed here, and all others reach the caller of read(). A key
 * exchange begins from exchangeKeys(), which sends our KEXINIT and keeps receiving, or from a
 * server KEXINIT reaching handle(SshMsgKexInit). Either way it runs on the reading thread under
 * the reentrant keyExchangeLock, while write() from other threads waits and arriving application
 * messages are queued. Negotiated algorithms and keys go into the shared ClientSession. On a
 * key-exchange failure the error is stored, a disconnect is attempted and receive() rethrows the
 * error.
 */
package com.elrorio.inet.ssh.protocol.v2.transport;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.ClientSession;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.Algorithms;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.Compression;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.CompressionFactory;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.Encryption;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.EncryptionFactory;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.KeyFactory;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.Mac;
import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.MacFactory;
import com.elrorio.inet.ssh.protocol.v2.messages.DisconnectReason;
import com.elrorio.inet.ssh.protocol.v2.messages.KeyType;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgDebug;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgDisconnect;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgIgnore;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexInit;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgNewKeys;
import com.elrorio.inet.ssh.protocol.v2.transport.keyexchange.ClientKeyExchange;
import com.elrorio.inet.ssh.protocol.v2.transport.keyexchange.ClientKeyExchangeFactory;
import com.elrorio.inet.ssh.protocol.v2.transport.keyexchange.HostKeyVerificationService;
import com.elrorio.inet.ssh.protocol.v2.transport.keyexchange.KeyExchangeResult;
import com.elrorio.util.net.TransportAddress;
import com.elrorio.util.net.connection.Connection.ConnectionException;
import com.elrorio.util.net.connection.MessageConnection;
import com.elrorio.util.net.connection.SyncMessageConnection;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

import static com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.CompressionFactory.Mode.COMPRESSION;
import static com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.CompressionFactory.Mode.DECOMPRESSION;
import static com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.EncryptionFactory.Mode.DECRYPTION;
import static com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.EncryptionFactory.Mode.ENCRYPTION;
import static com.elrorio.util.Clock.now;
import static com.elrorio.util.Parameters.assertNotNull;
import static com.elrorio.util.net.connection.Connection.ConnectionException.wrap;
import static java.lang.String.format;
import static java.util.logging.Level.FINER;
import static java.util.logging.Level.WARNING;

public class TransportConnection implements SyncMessageConnection<Message>,
                                            SshMsgDisconnect.Handler,
                                            SshMsgIgnore.Handler,
                                            SshMsgDebug.Handler,
                                            SshMsgKexInit.Handler {

    /**
     * Language tag sent with each SSH_MSG_DISCONNECT built by disconnect().
     */
    private static final String LANGUAGE_TAG = "en";
    /**
     * Empty language lists, offered for both directions in our KEXINIT.
     */
    private static final List<String> LANGUAGES = Collections.emptyList();
    /**
     * Host key algorithms offered in our KEXINIT, RSA before DSA, taken from the KeyType names.
     */
    private static final List<String> HOST_KEY_ALGORITHMS = Arrays.asList(KeyType.RSA.name, KeyType.DSA.name);

    /**
     * Underlying connection: every read and write of this class goes to it, and close() closes it.
     */
    private final SyncMessageConnection<Message> base;
    /**
     * Shared session state written during key exchange: both KEXINIT messages, negotiated
     * algorithms, host key, session id, and the packet codec whose counters the statistics methods
     * report.
     */
    private final ClientSession session;

    private final ClientKeyExchangeFactory keyExchangeFactory;
    private final EncryptionFactory encryptionFactory;
    private final MacFactory macFactory;
    private final CompressionFactory compressionFactory;
    private final HostKeyVerificationService hostKeyVerificationService;
    /**
     * Serializes writes to base, so messages from write(), debug(), ignore(), disconnect() and the
     * key exchange never interleave.
     */
    private final Lock sendLock;
    /**
     * Held for a whole key exchange and for each write(). It is reentrant because
     * handle(SshMsgKexInit) runs inside exchangeKeys() on the same thread and locks it again.
     */
    private final Lock keyExchangeLock;
    /**
     * Set once by close(), which makes repeated close calls harmless.
     */
    private final AtomicBoolean closed;
    /**
     * Application messages received by exchangeKeys() before the exchange finished. read()
     * returns them first.
     */
    private final Queue<Message> pendingMessages;
    private final Logger logger;
    /**
     * True after exchangeKeys() has sent our KEXINIT and before the server's KEXINIT is handled;
     * it tells handle() not to send a second one.
     */
    private boolean keyExchangeStarted;
    /**
     * True from the server's KEXINIT until the reading algorithms are switched. While it is set,
     * read() bypasses pendingMessages and another KEXINIT is a protocol error.
     */
    private boolean keyExchangeInProgress;
    /**
     * Null until the first key exchange completes, then the Clock.now() value taken at its end.
     */
    private Long lastKeyExchangeDate;
    /**
     * Failure recorded by handle(SshMsgKexInit); once the connection is closed, receive() rethrows
     * it wrapped in a ConnectionException.
     */
    private Exception error;

    public TransportConnection(SyncMessageConnection<Message> base,
                               ClientSession session,
                               ClientKeyExchangeFactory keyExchangeFactory,
                               EncryptionFactory encryptionFactory,
                               MacFactory macFactory,
                               CompressionFactory compressionFactory,
                               HostKeyVerificationService hostKeyVerificationService,
                               Logger logger) {

        super();

        assertNotNull(base);
        this.base = base;

        assertNotNull(session);
        this.session = session;

        assertNotNull(keyExchangeFactory);
        this.keyExchangeFactory = keyExchangeFactory;

        assertNotNull(encryptionFactory);
        this.encryptionFactory = encryptionFactory;

        assertNotNull(macFactory);
        this.macFactory = macFactory;

        assertNotNull(compressionFactory);
        this.compressionFactory = compressionFactory;

        assertNotNull(hostKeyVerificationService);
        this.hostKeyVerificationService = hostKeyVerificationService;

        this.sendLock = new ReentrantLock();
        this.keyExchangeLock = new ReentrantLock();
        this.closed = new AtomicBoolean(false);
        this.pendingMessages = new ConcurrentLinkedQueue<Message>();

        assertNotNull(logger);
        this.logger = logger;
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
        // getAndSet lets only the first call close base; later calls return at once.
        if (closed.getAndSet(true)) return;

        base.close();
    }

    @Override
    public Message read() throws ConnectionException {
        // During a key exchange the queue is skipped, so the exchange reads fresh messages from
        // base, and queued application messages wait until it ends.
        Message message = keyExchangeInProgress ? null : pendingMessages.poll();
        if (message != null) return message;
        // receive() returns null after consuming a transport message, so the loop keeps reading
        // until an application message arrives or an exception ends it.
        do {
            message = receive();
        } while (message == null);
        return message;
    }

    @Override
    public void write(Message message) throws ConnectionException {
        // Taking keyExchangeLock makes an application write from another thread wait until a
        // running key exchange has switched to the new algorithms.
        keyExchangeLock.lock();
        try {
            send(message);
        } finally {
            keyExchangeLock.unlock();
        }
    }

    @Override
    public void handle(SshMsgDisconnect message, MessageConnection<Message> connection) {
        // Closes without sending a reply, and no error is recorded here.
        close();
    }

    /**
     * Ignore and debug messages are consumed with no action; receive() then returns null and
     * reading goes on.
     */
    @Override
    public void handle(SshMsgIgnore message, MessageConnection<Message> connection) {

    }

    @Override
    public void handle(SshMsgDebug message, MessageConnection<Message> connection) {

    }

    @Override
    public void handle(SshMsgKexInit message, MessageConnection<Message> connection) {
        keyExchangeLock.lock();
        try {
            // A second KEXINIT while an exchange is still in progress throws ProtocolException and
            // ends in a PROTOCOL_ERROR disconnect.
            assertNoKeyExchange();

            session.serverKexInitMessage = message;

            // When the server starts the exchange, our KEXINIT has not been sent yet, so it is
            // sent now. When exchangeKeys() started it, it was already sent.
            if (!keyExchangeStarted) {
                sendKexInitMessage();
            }
            // From here on, read() stops handing out queued messages until keyExchangeInProgress
            // is cleared.
            keyExchangeStarted = false;
            keyExchangeInProgress = true;

            // Both KEXINIT messages are stored in session before initAlgorithms runs. A
            // CommonAlgorithmsNotFoundException thrown during the exchange ends in a
            // KEY_EXCHANGE_FAILED disconnect.
            session.initAlgorithms();
            logSessionAlgorithms();

            ClientKeyExchange keyExchange = keyExchangeFactory.keyExchangeFor(session.algorithms.keyExchange);
            // This connection is passed in, so any messages the exchange reads or writes through
            // it still pass the transport handling of this class.
            KeyExchangeResult keyExchangeResult = keyExchange.exchangeKeys(this, session, hostKeyVerificationService);

            // NEWKEYS is sent before the writing algorithms are replaced, so it still goes out
            // under the old ones and only later messages use the new keys.
            send(new SshMsgNewKeys());

            session.hostKey = keyExchangeResult.hostKey;

            // The session id must be set before either init method runs, because both derive their
            // keys with session.sessionId.
            session.initSessionId(keyExchangeResult.exchangeHash);

            initWritingAlgorithms(keyExchangeResult);
            // Reading switches only after the server's NEWKEYS has been read under the old
            // algorithms. Any other message here fails the cast and ends in a BY_APPLICATION
            // disconnect.
            SshMsgNewKeys newKeysMessage = (SshMsgNewKeys) read();
            initReadingAlgorithms(keyExchangeResult);

            // Clearing the flag ends the loop in exchangeKeys() and lets read() return queued
            // messages again.
            keyExchangeInProgress = false;
            lastKeyExchangeDate = now();

        } catch (ProtocolException e) {
            // Each failure is stored in error before disconnect() closes the connection, so the
            // receive() that dispatched this KEXINIT throws it to its caller.
            error = e;
            disconnect(DisconnectReason.PROTOCOL_ERROR, "Unexpected SSH_MSG_KEX_INIT message.");
        } catch (Algorithms.CommonAlgorithmsNotFoundException e) {
            logError(e);
            error = e;
            disconnect(DisconnectReason.KEY_EXCHANGE_FAILED, "No common algorithms found.");
        } catch (Exception e) {
            logError(e);
            error = e;
            disconnect(DisconnectReason.BY_APPLICATION, "Internal server error.");
        } finally {
            keyExchangeLock.unlock();
        }
    }

    public SyncMessageConnection<Message> base() {
        return base;
    }

    /**
     * Starts a client-side key exchange and blocks until it finishes. The server's KEXINIT arrives
     * through receive(), which dispatches it to handle(SshMsgKexInit) on this thread while the
     * lock is held. Application messages received meanwhile are queued for read(). The loop ends
     * when both flags are false, or when receive() throws after a failed exchange.
     */
    public void exchangeKeys() throws ConnectionException {
        keyExchangeLock.lock();
        try {
            sendKexInitMessage();
            keyExchangeStarted = true;
            while (keyExchangeStarted || keyExchangeInProgress) {
                Message message = receive();
                if (message != null) pendingMessages.add(message);
            }
        } finally {
            keyExchangeLock.unlock();
        }
    }

    /**
     * debug() and ignore() call send() directly, without keyExchangeLock, so they do not wait for
     * a running key exchange.
     */
    public void debug(boolean alwaysDisplay, String message, String languageTag) throws ConnectionException {
        send(new SshMsgDebug(alwaysDisplay, message, languageTag));
    }

    public void ignore(byte[] data) throws ConnectionException {
        send(new SshMsgIgnore(data));
    }

    /**
     * Tries to send SSH_MSG_DISCONNECT and closes in every case; a send failure is only logged.
     * Every failure path of handle(SshMsgKexInit) ends here.
     */
    public void disconnect(DisconnectReason reason, String message) {
        try {
            send(new SshMsgDisconnect(reason, message, LANGUAGE_TAG));
        } catch (ConnectionException e) {
            logErrorSendMessage(e);
        } finally {
            close();
        }
    }

    public ClientSession session() {
        return session;
    }

    /**
     * These four counters are read from the session's packet codec.
     */
    public long readBytes() {
        return session.packetCodec.readBytes();
    }

    public long writtenBytes() {
        return session.packetCodec.writtenBytes();
    }

    public long readMessages() {
        return session.packetCodec.readMessages();
    }

    public long writtenMessages() {
        return session.packetCodec.writtenMessages();
    }

    public Long lastKeyExchangeDate() {
        return lastKeyExchangeDate;
    }

    @Override
    public String toString() {
        return base.toString();
    }

    /**
     * All outgoing messages pass through here. sendLock orders concurrent writers on base, and
     * logging happens inside the lock, so the log order matches the write order.
     */
    private void send(Message message) throws ConnectionException {
        sendLock.lock();
        try {
            logOutgoingMessage(message);
            base.write(message);
        } finally {
            sendLock.unlock();
        }
    }

    private Message receive() throws ConnectionException {
        Message message = base.read();
        logIncomingMessage(message);
        // transport-level messages are consumed here; null tells the caller to keep reading
        if (isTransportMessage(message)) {
            dispatch(message);
            // A failed key exchange closes the connection with error set. Throwing here stops
            // read() and exchangeKeys() from looping on a closed connection.
            if (closed() && error != null) {
                throw wrap(error);
            }
            return null;
        }
        return message;
    }

    /**
     * Builds our KEXINIT from the names each factory supports, offering the same encryption, MAC
     * and compression lists for both directions. It stores the message in session next to the
     * server's before sending it.
     */
    private void sendKexInitMessage() throws ConnectionException {
        List<String> keyExchanges = keyExchangeFactory.keyExchanges();
        List<String> encryptions = encryptionFactory.encryptions();
        List<String> macs = macFactory.macs();
        List<String> compressions = compressionFactory.compressions();
        session.clientKexInitMessage = SshMsgKexInit.messageFor(keyExchanges,
                                                                HOST_KEY_ALGORITHMS,
                                                                encryptions,
                                                                encryptions,
                                                                macs,
                                                                macs,
                                                                compressions,
                                                                compressions,
                                                                LANGUAGES,
                                                                LANGUAGES);
        send(session.clientKexInitMessage);
    }

    /**
     * True when the runtime class implements the message's Handler interface. For this class that
     * means disconnect, ignore, debug and KEXINIT, so every other message type goes to the caller.
     */
    private boolean isTransportMessage(Message message) {
        return message.handlerClass().isAssignableFrom(getClass());
    }

    /**
     * Any exception thrown through accept is logged as an unsupported message and wrapped in a
     * ConnectionException.
     */
    private void dispatch(Message message) throws ConnectionException {
        try {
            // base is passed as the connection argument, and the four handlers in this class do
            // not use it.
            message.accept(this, base);
        } catch (Exception e) {
            logUnsupportedMessage(message);
            throw new ConnectionException("Unsupported incoming message.", e);
        }
    }

    /**
     * Installs the server-to-client direction: decryption, MAC and decompression for the
     * negotiated names, with keys taken from the exchange result and the session id.
     */
    private void initReadingAlgorithms(KeyExchangeResult keyExchangeResult) throws Exception {
        KeyFactory keyFactory = keyExchangeResult.asKeyFactory(session.sessionId);
        Encryption encryption = encryptionFactory.serverToClientEncryptionFor(session.algorithms.encryptionServerToClient,
                                                                              keyFactory,
                                                                              DECRYPTION);

        Mac mac = macFactory.serverToClientMacFor(session.algorithms.macServerToClient, keyFactory);
        Compression compression = compressionFactory.serverToClientCompressionFor(session.algorithms.compressionServerToClient,
                                                                                  DECOMPRESSION);
        session.readingAlgorithms(encryption, mac, compression);
    }

    /**
     * Counterpart of initReadingAlgorithms for the client-to-server direction: encryption, MAC and
     * compression.
     */
    private void initWritingAlgorithms(KeyExchangeResult keyExchangeResult) throws Exception {
        KeyFactory keyFactory = keyExchangeResult.asKeyFactory(session.sessionId);
        Encryption encryption = encryptionFactory.clientToServerEncryptionFor(session.algorithms.encryptionClientToServer,
                                                                              keyFactory,
                                                                              ENCRYPTION);

        Mac mac = macFactory.clientToServerMacFor(session.algorithms.macClientToServer, keyFactory);
        Compression compression = compressionFactory.clientToServerCompressionFor(session.algorithms.compressionClientToServer,
                                                                                  COMPRESSION);
        session.writingAlgorithms(encryption, mac, compression);
    }

    private void assertNoKeyExchange() throws ProtocolException {
        if (keyExchangeInProgress) {
            throw new ProtocolException();
        }
    }

    private void logIncomingMessage(Message message) {
        if (logger.isLoggable(FINER)) {
            logger.log(FINER, format("Incoming SSH message at [%s <-> %s]: %s", localAddress(), remoteAddress(), message));
        }
    }

    private void logUnsupportedMessage(Message message) {
        if (logger.isLoggable(WARNING)) {
            logger.log(WARNING, format("Unsupported SSH message at [%s <-> %s]: %s", localAddress(), remoteAddress(), message));
        }
    }

    private void logOutgoingMessage(Message message) {
        if (logger.isLoggable(FINER)) {
            logger.log(FINER, format("Outgoing SSH message at [%s <-> %s]: %s", localAddress(), remoteAddress(), message));
        }
    }

    /**
     * A send failure is logged only while base is still open.
     */
    private void logErrorSendMessage(Throwable error) {
        if (logger.isLoggable(WARNING) && !base.closed()) {
            logger.log(WARNING, "Error sending message.", error);
        }
    }

    private void logSessionAlgorithms() {
        if (logger.isLoggable(FINER)) {
            logger.log(FINER, format("SSH session algorithms at [%s <-> %s]: %s",
                                     base.localAddress(),
                                     base.remoteAddress(),
                                     session.algorithms));
        }
    }

    private void logError(Throwable error) {
        if (logger.isLoggable(WARNING)) {
            logger.log(WARNING, "Operation error.", error);
        }
    }

    /**
     * Signals a KEXINIT received while an exchange is in progress; only handle(SshMsgKexInit)
     * throws and catches it.
     */
    private static class ProtocolException extends Exception {

    }

}
