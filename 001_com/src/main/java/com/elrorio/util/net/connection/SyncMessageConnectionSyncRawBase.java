/*
 * Turns a raw byte connection into a blocking message connection by decoding and encoding messages
 * with the current codec over buffered streams. A read lock and a separate write lock let one
 * reader and one writer run at once, while readers and writers are each serialized. The codec can
 * be swapped between messages. Property and close calls go straight to the raw connection.
 */
package com.elrorio.util.net.connection;

import com.elrorio.util.Parameters;
import com.elrorio.util.io.DataCodec;
import com.elrorio.util.net.TransportAddress;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Blocking message connection over a raw connection: each message is read and written through the
 * message codec. Reads and writes may run on different threads; writes are flushed per message.
 */
public class SyncMessageConnectionSyncRawBase<M> implements SyncMessageConnection<M>, MessageCodecConnection<M> {

    private final SyncRawConnection base;
    /**
     * Volatile so that a codec set on one thread is seen by reads and writes on others; a swap
     * during a call takes effect on the next call.
     */
    private volatile DataCodec<M> messageCodec;
    private final InputStream in;
    private final OutputStream out;
    /**
     * Separate locks keep a blocked read from holding up writes.
     */
    private final Object readLock = new Object();
    private final Object writeLock = new Object();

    public SyncMessageConnectionSyncRawBase(SyncRawConnection base, DataCodec<M> messageCodec) {
        Parameters.assertNotNull(base);
        Parameters.assertNotNull(messageCodec);
        this.base = base;
        this.messageCodec = messageCodec;
        // One buffered stream for the life of the connection, so bytes read ahead stay available
        // when the codec is swapped.
        this.in = new BufferedInputStream(new SyncRawConnection.ConnectionInputStream(base));
        this.out = new BufferedOutputStream(new SyncRawConnection.ConnectionOutputStream(base));
    }

    public SyncRawConnection base() {
        return base;
    }

    public DataCodec<M> messageCodec() {
        return messageCodec;
    }

    public void messageCodec(DataCodec<M> value) {
        Parameters.assertNotNull(value);
        messageCodec = value;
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
        return base.closed();
    }

    public void close() {
        base.close();
    }

    public M read() throws ConnectionException {
        // A connection already closed fails fast here; a close during a read shows up as whatever
        // the codec throws, wrapped.
        if (base.closed()) {
            throw new ConnectionClosedException();
        }
        synchronized (readLock) {
            try {
                return messageCodec.read(in);
            } catch (Exception e) {
                // Every failure, checked or runtime, leaves as a ConnectionException, and one that
                // already is one is rethrown as is.
                throw ConnectionException.wrap(e);
            }
        }
    }

    public void write(M message) throws ConnectionException {
        if (base.closed()) {
            throw new ConnectionClosedException();
        }
        synchronized (writeLock) {
            try {
                messageCodec.write(message, out);
                // The flush sends each message to the raw connection; without it the bytes could
                // stay in the buffer.
                out.flush();
            } catch (Exception e) {
                throw ConnectionException.wrap(e);
            }
        }
    }

    @Override
    public String toString() {
        return base.toString();
    }
}
