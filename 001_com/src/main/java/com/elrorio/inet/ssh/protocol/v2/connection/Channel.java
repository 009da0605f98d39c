/*
 * Runs one SSH channel over a shared message connection. Incoming channel messages arrive through
 * the handler methods: data goes to the bound listeners, EOF and close raise events, and each data
 * message is counted against the local window, which is topped up with a window-adjust once it
 * falls low. Outgoing bytes pass through a Writer. By default this is a NonBlockingWriter, which
 * sends what the remote window allows and buffers the rest until a window-adjust arrives. After
 * blockingWrite(), a BlockingWriter instead makes callers wait for window space, and it lets the
 * old writer's buffered bytes drain first.
 */
package com.elrorio.inet.ssh.protocol.v2.connection;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.messages.DataType;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelClose;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelData;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelEof;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelExtendedData;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelFailure;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelSuccess;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelWindowAdjust;
import com.elrorio.util.Parameters;
import com.elrorio.util.Time;
import com.elrorio.util.io.ByteArrayOutputStream;
import com.elrorio.util.net.TransportAddress;
import com.elrorio.util.net.connection.Connection.ConnectionClosedException;
import com.elrorio.util.net.connection.Connection.ConnectionException;
import com.elrorio.util.net.connection.MessageConnection;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

import static java.util.logging.Level.WARNING;

/**
 * SSH channel.
 */
public class Channel implements
    SshMsgChannelWindowAdjust.Handler,
    SshMsgChannelData.Handler,
    SshMsgChannelExtendedData.Handler,
    SshMsgChannelEof.Handler,
    SshMsgChannelClose.Handler
{

    /**
     * Bounds each wait in BlockingWriter, so the wait conditions are checked again every
     * millisecond even when no signal comes.
     */
    protected static final Time WRITE_ALLOWED_TIMEOUT = Time.millis(1);

    protected final MessageConnection<Message> connection;

    // reading
    protected final int localId;
    /**
     * Peer's id for this channel; every outgoing channel message is addressed with it.
     */
    protected final int remoteId;
    protected final Window localWindow;
    /**
     * Threshold at or below which adjustLocalWindow sends a window-adjust to the peer.
     */
    protected final long localWindowMinSize;
    protected final int localMaxPacketSize;

    // writing
    protected final Window remoteWindow;
    protected final int remoteMaxPacketSize;

    /**
     * Insertion-ordered set, so listeners are called in bind order and binding the same listener
     * twice has no effect.
     */
    protected final Set<Listener> listeners;

    protected final Logger logger;

    /**
     * Swapped from NonBlockingWriter to BlockingWriter by blockingWrite(); window-adjusts, writes
     * and close all go through whichever is current.
     */
    protected Writer writer;
    /**
     * Checked by the write loop, so a close() from another thread stops a pending write.
     */
    protected volatile boolean closed;

    public Channel(MessageConnection<Message> connection, int localId, int remoteId,
                   long localInitialWindowSize, int localMaxPacketSize,
                   long remoteInitialWindowSize, int remoteMaxPacketSize)
    {
        Parameters.assertNotNull(connection);

        this.connection = connection;
        this.localId = localId;
        this.remoteId = remoteId;
        this.localWindow = new Window(localInitialWindowSize);
        // One third of the initial window, e.g. 30000 gives 10000, so the peer is granted more
        // room once two thirds have been used.
        this.localWindowMinSize = localInitialWindowSize / 3;
        Parameters.assertGreater(localMaxPacketSize, 0, "Bad local max packet size value.");
        this.localMaxPacketSize = localMaxPacketSize;
        this.remoteWindow = new Window(remoteInitialWindowSize);
        Parameters.assertGreater(remoteMaxPacketSize, 0, "Bad remote max packet size value.");
        this.remoteMaxPacketSize = remoteMaxPacketSize;

        this.listeners = new LinkedHashSet<>();

        this.logger = Logger.getLogger("com.elrorio.inet.ssh");

        writer = new NonBlockingWriter();
    }

    public int localId() {
        return localId;
    }

    public int remoteId() {
        return remoteId;
    }

    public TransportAddress localAddress() {
        return connection.localAddress();
    }

    public TransportAddress remoteAddress() {
        return connection.remoteAddress();
    }

    public long creationTime() {
        return connection.creationTime();
    }

    public Map<Object, Object> attributes() {
        return connection.attributes();
    }

    public MessageConnection<Message> connection() {
        return connection;
    }

    public void handle(SshMsgChannelWindowAdjust message, MessageConnection<Message> connection) {
        // Delegated so the current writer can flush buffered bytes or wake blocked writers after
        // growing the remote window.
        writer.adjustWindow(message.bytesToAdd);
    }

    public void handle(SshMsgChannelData message, MessageConnection<Message> connection) {
        // Listeners run before the window is decreased and adjusted, on the thread that dispatched
        // the message.
        raiseDataEvent(message);

        localWindow.decrease(message.length);

        adjustLocalWindow();
    }

    /**
     * Extended data is not delivered, but it is counted against the local window.
     */
    public void handle(SshMsgChannelExtendedData message, MessageConnection<Message> connection) {
        //don't support stderr in context of channel
        localWindow.decrease(message.length);

        // Even though the bytes are dropped, counting them keeps the local window in step with
        // what the peer believes it has sent.
        adjustLocalWindow();
    }

    public void handle(SshMsgChannelEof message, MessageConnection<Message> connection) {
        raiseEofEvent();
    }

    public void handle(SshMsgChannelClose message, MessageConnection<Message> connection) {
        // Goes through close(), which answers with our own close only if the channel was not
        // already closed.
        close();
    }

    /**
     * A reply is sent only when the peer asked for one; with wantReply false this does nothing.
     */
    public void sendRequestSuccess(boolean wantReply) {
        if (wantReply) {
            SshMsgChannelSuccess response = new SshMsgChannelSuccess(remoteId);
            send(response);
        }
    }

    public void sendRequestFailure(boolean wantReply) {
        if (wantReply) {
            SshMsgChannelFailure response = new SshMsgChannelFailure(remoteId);
            send(response);
        }
    }

    public void bind(Listener listener) {
        Parameters.assertNotNull(listener);

        listeners.add(listener);
    }

    public void unbind(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Sets the flag first so running write loops stop, then sends the close, notifies listeners,
     * and closes the writer last so blocked BlockingWriter waits end.
     */
    public void close() {
        if (closed) {
            return;
        }
        closed = true;

        SshMsgChannelClose message = new SshMsgChannelClose(remoteId);
        // Send errors are only logged, so listeners are notified even if the close message could
        // not be written.
        send(message);

        raiseClosedEvent();
        writer.close();
    }

    public boolean closed() {
        return closed;
    }

    public void write(byte[] data, int offset, int length) throws ConnectionException {
        write(data, offset, length, false);
    }

    public void writeStderr(byte[] data, int offset, int length) throws ConnectionException {
        write(data, offset, length, true);
    }

    public void eof() {
        SshMsgChannelEof message = new SshMsgChannelEof(remoteId);
        send(message);
    }

    /**
     * Switches only once. The replaced NonBlockingWriter is kept as queued, so bytes it still
     * buffers are flushed by later window-adjusts before any blocking write may proceed.
     */
    public void blockingWrite() {
        if (writer instanceof NonBlockingWriter) {
            BlockingWriter blocking = new BlockingWriter();
            blocking.queued = (NonBlockingWriter) writer;
            writer = blocking;
        }
    }

    public String toString() {
        return "Channel {" +
               "localId=" + localId +
               ", remoteId=" + remoteId +
               ", localWindow=" + localWindow +
               ", localWindowMinSize=" + localWindowMinSize +
               ", localMaxPacketSize=" + localMaxPacketSize +
               ", remoteWindow=" + remoteWindow +
               ", remoteMaxPacketSize=" + remoteMaxPacketSize +
               ", writer=" + writer +
               ", closed=" + closed +
               '}';
    }

    /**
     * Loops because a writer may take fewer bytes than asked: BlockingWriter takes one packet per
     * call, and NonBlockingWriter takes everything at once when it buffers.
     */
    protected void write(byte[] data, int offset, int length, boolean stderr)
        throws ConnectionException
    {
        while (length > 0 && !closed) {
            int written = writer.write(data, offset, length, stderr);
            offset += written;
            length -= written;
        }

        // Checked even when every byte was handed to the writer, so a close that lands during the
        // call still surfaces as ConnectionClosedException.
        if (closed) {
            throw new ConnectionClosedException();
        }
    }

    /**
     * Acts only when the window has fallen to the threshold. It grants localWindow.space() bytes,
     * sending the adjust before growing the local count.
     */
    protected void adjustLocalWindow() {
        if (localWindow.size() <= localWindowMinSize) {
            long bytesToAdd = localWindow.space();
            SshMsgChannelWindowAdjust message = new SshMsgChannelWindowAdjust(remoteId, bytesToAdd);
            send(message);
            localWindow.increase(bytesToAdd);
        }
    }

    /**
     * Failures are logged and swallowed; callers such as close() and the handlers go on
     * regardless.
     */
    protected void send(Message message) {
        try {
            connection.write(message);
        } catch (Exception e) {
            logErrorSendingMessage(e);
        }
    }

    /**
     * If the write throws, the remote window is left unchanged, because the decrease comes only
     * after a successful write.
     */
    protected void sendData(byte[] data, int offset, int length, boolean stderr)
        throws ConnectionException
    {
        if (stderr) {
            connection.write(
                new SshMsgChannelExtendedData(
                    remoteId, DataType.SSH_EXTENDED_DATA_STDERR, data, offset, length)
            );
        } else {
            connection.write(new SshMsgChannelData(remoteId, data, offset, length));
        }

        remoteWindow.decrease(length);
    }

    /**
     * Smallest of packet limit, window and request. For example, a limit of 32768, a window of
     * 100000 and a length of 50000 give 32768, and an empty window gives 0. The inner min never
     * exceeds length, so the int cast keeps its value.
     */
    protected int nextDataPacketSize(int length) {
        return Math.min(remoteMaxPacketSize, (int) Math.min(remoteWindow.size(), length));
    }

    protected void raiseDataEvent(SshMsgChannelData message) {
        for (Listener listener : listeners) {
            listener.onData(this, message.data);
        }
    }

    protected void raiseEofEvent() {
        for (Listener listener : listeners) {
            listener.onEof(this);
        }
    }

    protected void raiseClosedEvent() {
        for (Listener listener : listeners) {
            listener.onClosed(this);
        }
    }

    protected void logErrorSendingMessage(Throwable error) {
        if (logger.isLoggable(WARNING)) {
            logger.log(WARNING, "Error SSH sending message.", error);
        }
    }

    public interface Listener {

        /**
         * Receives the payload of each data message; extended data never reaches listeners.
         */
        void onData(Channel channel, byte[] data);

        void onEof(Channel channel);

        void onClosed(Channel channel);

    }

    protected interface Writer {

        /**
         * Returns how many bytes were consumed, possibly fewer than length; the caller's loop
         * resubmits the rest.
         */
        int write(byte[] data, int offset, int length, boolean stderr) throws ConnectionException;

        void adjustWindow(long size);

        void close();

    }

    /**
     * Never blocks the caller: bytes the remote window cannot take are kept in a per-stream buffer
     * and sent from adjustWindow.
     */
    protected class NonBlockingWriter implements Writer {

        private final ByteArrayOutputStream dataBuffer;
        private final ByteArrayOutputStream stderrBuffer;

        /**
         * Serialises direct sends against buffer flushes, so bytes of one stream go out in
         * submission order.
         */
        private final Lock writeLock;

        public NonBlockingWriter() {
            dataBuffer = new ByteArrayOutputStream(2 * remoteMaxPacketSize);
            stderrBuffer = new ByteArrayOutputStream(2 * remoteMaxPacketSize);
            writeLock = new ReentrantLock();
        }

        public int write(byte[] data, int offset, int length, boolean stderr)
            throws ConnectionException
        {
            writeLock.lock();
            try {
                int packetSize = nextDataPacketSize(length);

                ByteArrayOutputStream buffer = stderr ? stderrBuffer : dataBuffer;

                // Sends directly only if the window has room and nothing of that stream is already
                // buffered; otherwise newer bytes could overtake older ones.
                if (packetSize > 0 && buffer.isEmpty()) {
                    sendData(data, offset, packetSize, stderr);
                    return packetSize;
                }

                // Buffers the whole remainder and reports it all as written, e.g. 500 bytes with
                // an empty window are stored and 500 is returned, ending the caller's loop.
                buffer.write(data, offset, length);
                return length;
            } finally {
                writeLock.unlock();
            }
        }

        public void adjustWindow(long size) {
            writeLock.lock();
            try {
                remoteWindow.increase(size);
                // Data is flushed before stderr, so the stdout buffer gets the new window space
                // first.
                sendBufferedData(dataBuffer);
                sendBufferedData(stderrBuffer);
            } finally {
                writeLock.unlock();
            }
        }

        public void close() {
            /*
             * nothing todo
             */
        }

        /**
         * Lets BlockingWriter hold back new writes while bytes from before the switch remain.
         */
        private boolean pending() {
            return !dataBuffer.isEmpty() || !stderrBuffer.isEmpty();
        }

        /**
         * Sends buffered bytes in window-sized packets until the buffer or the window runs out,
         * then hands relocate the count of bytes sent. Errors are logged, and relocate is skipped
         * if sendData throws.
         */
        private void sendBufferedData(ByteArrayOutputStream buffer) {
            try {
                int offset = 0;
                int length = buffer.position();
                int packetSize;
                while (length > 0 && (packetSize = nextDataPacketSize(length)) > 0) {
                    sendData(buffer.buffer(), offset, packetSize, buffer == stderrBuffer);
                    offset += packetSize;
                    length -= packetSize;
                }
                buffer.relocate(offset);
            } catch (Exception e) {
                logErrorSendingMessage(e);
            }
        }

    }

    protected class BlockingWriter implements Writer {

        private final Lock writeLock;
        private final Condition writeAllowed;

        /**
         * Separate from the channel's flag; set only by close() and read by awaitRemoteWindow.
         */
        private volatile boolean closed;

        private NonBlockingWriter queued;

        public BlockingWriter() {
            writeLock = new ReentrantLock();
            writeAllowed = writeLock.newCondition();
        }

        /**
         * Sends at most one packet per call after waiting for window space; the outer write loop
         * calls again for the rest.
         */
        public int write(byte[] data, int offset, int length, boolean stderr)
            throws ConnectionException
        {
            writeLock.lock();
            try {
                awaitRemoteWindow();

                int packetSize = nextDataPacketSize(length);
                sendData(data, offset, packetSize, stderr);

                return packetSize;
            } finally {
                writeLock.unlock();
            }
        }

        public void adjustWindow(long size) {
            writeLock.lock();
            try {
                // With a queued writer, that writer grows the remote window and flushes its
                // buffers; growing it here as well would count the space twice.
                if (queued != null) {
                    queued.adjustWindow(size);
                } else {
                    remoteWindow.increase(size);
                }
                // Wakes every waiting writer, since the grown window or the drained queue may let
                // them proceed.
                writeAllowed.signalAll();
            } finally {
                writeLock.unlock();
            }
        }

        public void close() {
            writeLock.lock();
            try {
                closed = true;
                writeAllowed.signalAll();
            } finally {
                writeLock.unlock();
            }
        }

        /**
         * Interrupts are swallowed. Only window space with no queued bytes left, or close, ends
         * the wait.
         */
        private void awaitRemoteWindow() {
            // Waits while the window is empty or the old writer still has buffered bytes, unless
            // this writer has been closed.
            while ((remoteWindow.size() == 0 || (queued != null && queued.pending())) && !closed) {
                try {
                    writeAllowed.await(WRITE_ALLOWED_TIMEOUT.value, WRITE_ALLOWED_TIMEOUT.unit);
                } catch (InterruptedException e) {
                    //ignore and loop
                }
            }
        }
    }

}
