/*
 * Gives synchronous stream-style access to one SSH channel with no reader thread of its own. Any
 * thread that needs input calls receive() under receiveLock. That pulls one message from the base
 * connection and dispatches it back to a handle method here, which fills the stdout or stderr
 * reading buffer, grows the remote window, records a request result or marks EOF and close. Reads
 * pump messages this way until their buffer has bytes or is closed, and then may grant the peer
 * more window. Writes pump only while the remote window is empty, and they send at most one
 * packet-sized piece per message. close() sends EOF and close, and it can keep pumping until the
 * peer confirms.
 */
package com.elrorio.inet.ssh.protocol.v2.connection;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.messages.ChannelOpenFailureReason;
import com.elrorio.inet.ssh.protocol.v2.messages.DataType;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelClose;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelData;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelEof;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelExtendedData;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelFailure;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelOpenFailure;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelOpenUnknown;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestUnknown;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelSuccess;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelWindowAdjust;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgGlobalRequestUnknown;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgRequestFailure;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.TransportAddress;
import com.elrorio.util.net.connection.Connection.ConnectionException;
import com.elrorio.util.net.connection.MessageConnection;
import com.elrorio.util.net.connection.SyncMessageConnection;
import com.elrorio.util.net.connection.SyncRawConnection;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static java.util.logging.Level.FINE;
import static java.util.logging.Level.WARNING;

/**
 * SSH connection channel.
 */
public class ChannelConnection implements
    SyncRawConnection,
    SshMsgGlobalRequestUnknown.Handler,
    SshMsgChannelOpenUnknown.Handler,
    SshMsgChannelWindowAdjust.Handler,
    SshMsgChannelData.Handler,
    SshMsgChannelExtendedData.Handler,
    SshMsgChannelEof.Handler,
    SshMsgChannelClose.Handler,
    SshMsgChannelRequestUnknown.Handler,
    SshMsgChannelSuccess.Handler,
    SshMsgChannelFailure.Handler
{

    /**
     * Language tag sent with the channel-open failure description.
     */
    private static final String LANGUAGE_TAG = "en";

    protected final SyncMessageConnection<Message> base;

    // reading
    protected final int localId;
    protected final int remoteId;
    protected final Window localWindow;
    protected final long localWindowMinSize;
    protected final int localMaxPacketSize;

    // writing
    protected final Window remoteWindow;
    protected final int remoteMaxPacketSize;

    /**
     * When true, close() keeps receiving messages until the peer's own close has arrived.
     */
    protected final boolean closeConfirmationRequired;

    /**
     * Reused by the single-byte read() and write(byte) overloads instead of allocating per call.
     */
    protected final byte[] oneByteReadingBuffer;
    protected final ReadingBuffer readingBuffer;
    protected final ReadingBuffer stderrReadingBuffer;
    protected final byte[] oneByteWritingBuffer;

    /**
     * Ensures only one thread at a time reads a message from the base connection and dispatches
     * it.
     */
    protected final Lock receiveLock;
    /**
     * Keeps localWindow in step with the buffer contents between the data handlers and
     * adjustLocalWindow.
     */
    protected final Lock localWindowLock;

    protected final Logger logger;
    protected final AtomicBoolean closed;
    /** Set by the peer's close only: close() sets closed itself first, so it waits on this one. */
    protected final AtomicBoolean peerClosed = new AtomicBoolean(false);

    /**
     * Null means no answer yet. The success and failure handlers set TRUE or FALSE, and
     * processRequestResult resets it afterwards.
     */
    protected Boolean requestSuccess;

    public ChannelConnection(
        SyncMessageConnection<Message> base,
        int localId,
        int remoteId,
        long localInitialWindowSize,
        int localMaxPacketSize,
        long remoteInitialWindowSize,
        int remoteMaxPacketSize,
        boolean closeConfirmationRequired)
    {
        Parameters.assertNotNull(base);

        this.base = base;
        this.localId = localId;
        this.remoteId = remoteId;
        this.localWindow = new Window(localInitialWindowSize);
        // One third of the initial window; adjustLocalWindow does nothing while the window stays
        // above it.
        this.localWindowMinSize = localInitialWindowSize / 3;
        Parameters.assertGreater(localMaxPacketSize, 0, "Bad local max packet size value.");
        this.localMaxPacketSize = localMaxPacketSize;
        this.remoteWindow = new Window(remoteInitialWindowSize);
        Parameters.assertGreater(remoteMaxPacketSize, 0, "Bad remote max packet size value.");
        this.remoteMaxPacketSize = remoteMaxPacketSize;
        this.closeConfirmationRequired = closeConfirmationRequired;

        oneByteReadingBuffer = new byte[1];
        readingBuffer = new ReadingBuffer();
        stderrReadingBuffer = new ReadingBuffer();
        oneByteWritingBuffer = new byte[1];

        receiveLock = new ReentrantLock();
        localWindowLock = new ReentrantLock();
        closed = new AtomicBoolean(false);

        logger = Logger.getLogger("com.elrorio.inet.ssh");
    }

    public long creationTime() {
        return base.creationTime();
    }

    public TransportAddress localAddress() {
        return base.localAddress();
    }

    public TransportAddress remoteAddress() {
        return base.remoteAddress();
    }

    public Map<Object, Object> attributes() {
        return base.attributes();
    }

    public boolean closed() {
        return closed.get();
    }

    public void close() {
        // getAndSet makes only the first caller send EOF and close; later calls, and calls after a
        // peer close, return at once.
        if (closed.getAndSet(true)) {
            return;
        }

        sendSafe(new SshMsgChannelEof(remoteId));
        sendSafe(new SshMsgChannelClose(remoteId));

        if (closeConfirmationRequired) {
            awaitCloseConfirmation();
        }
    }

    public int read() throws ConnectionException {
        int read = read(oneByteReadingBuffer, 0, 1);
        // Masking maps the signed byte to 0..255, e.g. byte -1 becomes 255, so -1 stays reserved
        // for end of stream.
        return read != -1 ? oneByteReadingBuffer[0] & 0xFF : read;
    }

    public int read(byte[] data, int offset, int length) throws ConnectionException {
        return readBuffer(readingBuffer, data, offset, length);
    }

    public int readStderr(byte[] data, int offset, int length) throws ConnectionException {
        return readBuffer(stderrReadingBuffer, data, offset, length);
    }

    public void write(byte data) throws ConnectionException {
        oneByteWritingBuffer[0] = data;

        write(oneByteWritingBuffer, 0, 1);
    }

    public void write(byte[] data, int offset, int length) throws ConnectionException {
        // Each sendData call may block for window space and returns how many bytes it sent, so the
        // loop ends only when every byte is out or an exception is thrown.
        while (length > 0) {
            int written = sendData(data, offset, length);

            offset += written;
            length -= written;
        }
    }

    public void flush() {
        //nothing to do
    }

    public void handle(SshMsgGlobalRequestUnknown message, MessageConnection<Message> connection) {
        if (message.wantReply) {
            // A reply goes only to requests that ask for one, and it is always a failure.
            sendSafe(new SshMsgRequestFailure());
        }
    }

    public void handle(SshMsgChannelOpenUnknown message, MessageConnection<Message> connection) {
        // Addressed to the peer's sender channel, because no local channel exists for the refused
        // open.
        sendSafe(new SshMsgChannelOpenFailure(
            message.senderChannel,
            ChannelOpenFailureReason.SSH_OPEN_UNKNOWN_CHANNEL_TYPE,
            "Unsupported channel type.",
            LANGUAGE_TAG
        ));
    }

    public void handle(SshMsgChannelWindowAdjust message, MessageConnection<Message> connection) {
        // A writer spinning in sendData sees the larger window on its next check.
        remoteWindow.increase(message.bytesToAdd);
    }

    public void handle(SshMsgChannelData message, MessageConnection<Message> connection) {
        localWindowLock.lock();
        try {
            // Data that arrives when the window is already empty is dropped and not counted.
            if (localWindow.size() > 0) {
                readingBuffer.put(message.data);
                localWindow.decrease(message.length);
            }
        } finally {
            localWindowLock.unlock();
        }
    }

    public void handle(SshMsgChannelExtendedData message, MessageConnection<Message> connection) {
        // Only the stderr type is kept; other extended data is discarded and not counted against
        // the window.
        if (message.dataTypeCode != DataType.SSH_EXTENDED_DATA_STDERR.code) {
            return;
        }

        localWindowLock.lock();
        try {
            if (localWindow.size() > 0) {
                stderrReadingBuffer.put(message.data);
                localWindow.decrease(message.data.length);
            }
        } finally {
            localWindowLock.unlock();
        }
    }

    public void handle(SshMsgChannelEof message, MessageConnection<Message> connection) {
        // Closing both buffers ends the receive loop in readBuffer for readers of either stream.
        readingBuffer.close();
        stderrReadingBuffer.close();
    }

    public void handle(SshMsgChannelClose message, MessageConnection<Message> connection) {
        // Replies with our own close only if this side had not already closed; otherwise the
        // peer's close is the confirmation.
        if (!closed.getAndSet(true)) {
            sendSafe(new SshMsgChannelClose(remoteId));
        }
        // Set in every case, which ends awaitCloseConfirmation.
        peerClosed.set(true);

        readingBuffer.close();
        stderrReadingBuffer.close();
    }

    public void handle(SshMsgChannelRequestUnknown message, MessageConnection<Message> connection)
    {
        if (message.wantReply) {
            sendSafe(new SshMsgChannelFailure(remoteId));
        }
    }

    public void handle(SshMsgChannelSuccess message, MessageConnection<Message> connection) {
        requestSuccess = TRUE;
    }

    public void handle(SshMsgChannelFailure message, MessageConnection<Message> connection) {
        requestSuccess = FALSE;
    }

    public String toString() {
        return base.toString();
    }

    protected int readBuffer(ReadingBuffer buffer, byte[] data, int offset, int length)
        throws ConnectionException
    {
        try {
            // Checked again under the lock, because another thread may have received the message
            // that filled or closed this buffer while we waited for it.
            while (buffer.empty() && !buffer.closed()) {
                receiveLock.lock();
                try {
                    if (buffer.empty() && !buffer.closed()) {
                        receive();
                    }
                } finally {
                    receiveLock.unlock();
                }
            }

            int read = buffer.read(data, offset, length);
            // Done after reading, so window space freed by the consumed bytes can be granted back
            // to the peer.
            adjustLocalWindow();

            return read;
        } catch (Exception e) {
            return processReadingError(e);
        }
    }

    protected int sendData(byte[] data, int offset, int length) throws ConnectionException {
        // With an empty window, messages are pumped only if the receive lock is free. Otherwise
        // the loop spins until the receiving thread's window-adjust shows up.
        while (remoteWindow.size() == 0 && !closed.get()) {
            if (receiveLock.tryLock()) {
                try {
                    if (remoteWindow.size() == 0 && !closed.get()) {
                        receive();
                    }
                } finally {
                    receiveLock.unlock();
                }
            }
        }

        assertNotClosed();

        // E.g. a packet limit of 32768, a window of 10000 and a length of 50000 send 10000 bytes;
        // the caller's loop sends the rest later.
        int bytesToSend = Math.min(remoteMaxPacketSize, (int)Math.min(remoteWindow.size(), length));

        send(new SshMsgChannelData(remoteId, data, offset, bytesToSend));

        remoteWindow.decrease(bytesToSend);

        return bytesToSend;
    }

    protected void adjustLocalWindow() throws ConnectionException {
        localWindowLock.lock();
        try {
            // Grants more space only once the window has fallen to the threshold.
            if (localWindow.size() > localWindowMinSize) {
                return;
            }

            int available = readingBuffer.available() + stderrReadingBuffer.available();
            // Bytes still unread in either buffer are subtracted, e.g. space() 20000 with 5000
            // unread gives 15000, so the peer cannot send more than the reader has taken out.
            long bytesToAdd = localWindow.space() - available;
            if (bytesToAdd > 0) {
                send(new SshMsgChannelWindowAdjust(remoteId, bytesToAdd));
                localWindow.increase(bytesToAdd);
            }
        } finally {
            localWindowLock.unlock();
        }
    }

    protected int processReadingError(Exception e) throws ConnectionException {
        // Errors after close are reported as end of stream (-1) rather than thrown.
        if (closed.get()) {
            return -1;
        }

        throw ConnectionException.wrap(e);
    }

    protected void processRequestResult(boolean wantReply) throws ConnectionException {
        if (wantReply) {
            // Blocks until the peer answers, throws on a failure, then clears the result for the
            // next request.
            awaitRequestResult();

            assertRequestSuccess();
            requestSuccess = null;
        }
    }

    protected void awaitRequestResult() throws ConnectionException {
        // Cleared first so that an answer left from an earlier request cannot end the wait at
        // once.
        requestSuccess = null;
        while (requestSuccess == null) {
            receiveLock.lock();
            try {
                receive();
            } finally {
                receiveLock.unlock();
            }
        }
    }

    protected void awaitCloseConfirmation() {
        try {
            // Any receive error ends the wait; it is logged at FINE, so close() itself never
            // throws.
            while (!peerClosed.get()) {
                receiveLock.lock();
                try {
                    receive();
                } finally {
                    receiveLock.unlock();
                }
            }
        } catch (Exception e) {
            logErrorClosingChannel(e);
        }
    }

    protected void assertNotClosed() throws ConnectionException {
        if (closed.get()) {
            throw new ConnectionException("Connection is closed.");
        }
    }

    protected void assertRequestSuccess() throws ConnectionException {
        if (requestSuccess != null && !requestSuccess) {
            throw new ConnectionException("Channel request failure.");
        }
    }

    protected void send(Message message) throws ConnectionException {
        // Unlike sendSafe, errors reach the caller.
        base.write(message);
    }

    protected void sendSafe(Message message) {
        try {
            send(message);
        } catch (Exception e) {
            logErrorSendMessage(e);
        }
    }

    protected void receive() throws ConnectionException {
        // Errors reading from the base connection propagate to the caller. Errors from dispatch,
        // including messages with no handler here, are only logged.
        Message message = base.read();
        try {
            message.accept(this, base);
        } catch (Exception e) {
            logUnsupportedMessage(message);
        }
    }

    protected void logErrorSendMessage(Throwable error) {
        if (logger.isLoggable(WARNING)) {
            logger.log(WARNING, "Error sending message.", error);
        }
    }

    private void logErrorClosingChannel(Throwable error) {
        if (logger.isLoggable(FINE)) {
            logger.log(FINE, "Error closing channel.", error);
        }
    }

    protected void logUnsupportedMessage(Message message) {
        if (logger.isLoggable(WARNING)) {
            logger.log(
                WARNING,
                String.format("Unsupported message at [%s <-> %s]: %s",
                    localAddress(), remoteAddress(), message)
            );
        }
    }

}
