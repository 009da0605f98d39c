/*
 * Wraps a blocking message connection so that a task submitted to the executor reads messages and
 * hands them to the listener given at start. Writes and the connection's properties go straight to
 * the wrapped connection. Starting submits run. Stopping or closing closes the raw connection,
 * which makes the blocked read fail and so ends the loop.
 */
package com.elrorio.util.net.connection;

import com.elrorio.util.Parameters;
import com.elrorio.util.io.DataCodec;
import com.elrorio.util.net.TransportAddress;
import com.elrorio.util.service.AbstractService;

import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Message connection over a raw connection whose incoming messages are read on the executor and
 * passed to the listener the service is started with. Writes block the caller.
 */
public class AsyncMessageConnectionSyncRawBase<M>
extends AbstractService<AsyncMessageConnectionSyncRawBase.Listener<M>>
implements MessageCodecConnection<M> {

    private final SyncMessageConnectionSyncRawBase<M> base;
    private final ExecutorService executorService;

    public AsyncMessageConnectionSyncRawBase(SyncRawConnection base, DataCodec<M> messageCodec, ExecutorService executorService) {
        // The wrapped blocking connection owns the codec and buffered streams; this class adds
        // only the reading task.
        this.base = new SyncMessageConnectionSyncRawBase<M>(base, messageCodec);
        Parameters.assertNotNull(executorService);
        this.executorService = executorService;
    }

    public SyncRawConnection base() {
        return base.base();
    }

    public DataCodec<M> messageCodec() {
        return base.messageCodec();
    }

    public void messageCodec(DataCodec<M> value) {
        base.messageCodec(value);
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
        // Stopping first means that a read failing because of this close is not reported through
        // onError, provided isStarted is already false by then.
        stop();
        base.close();
    }

    public void write(M message) throws ConnectionException {
        base.write(message);
    }

    @Override
    public String toString() {
        return base.toString();
    }

    @Override
    protected void actualStart() {
        // The task calls run once and holds an executor thread in the read loop until the
        // connection closes or reading fails.
        executorService.submit(new Runnable() {
            public void run() {
                AsyncMessageConnectionSyncRawBase.this.run();
            }
        });
    }

    @Override
    protected void actualStop() {
        // Closing the raw connection is what unblocks a read waiting in run.
        base.close();
    }

    /**
     * Reads until the service stops or reading fails; a failure while started is reported, and the
     * listener always learns that the connection closed.
     */
    protected void run() {
        // The listener is read once, so the whole loop reports to the same listener.
        Listener<M> listener = context;
        try {
            while (isStarted()) {
                M message = base.read();
                // An exception thrown by onMessage is caught below like a read failure and ends
                // the loop.
                listener.onMessage(this, message);
            }
        } catch (Exception e) {
            // After a stop the failure is the expected result of the close and is not reported.
            if (isStarted()) {
                listener.onError(this, e);
            }
        } finally {
            // Runs after an error too, so onClosed is called once each time run ends.
            base.close();
            listener.onClosed(this);
        }
    }

    public interface Listener<M> {

        void onMessage(MessageConnection<M> connection, M message);

        void onError(MessageConnection<M> connection, Exception error);

        void onClosed(MessageConnection<M> connection);
    }
}
