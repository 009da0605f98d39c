/*
 * Makes one outgoing connection without blocking the caller. Starting the service submits a single
 * task that runs the blocking SocketConnector.connect on the executor and reports the resulting
 * connection, or the failure, to the listener in context.
 */
package com.elrorio.util.net.socket;

import com.elrorio.util.Parameters;
import com.elrorio.util.net.ConnectionDescriptor;
import com.elrorio.util.net.TransportAddress;
import com.elrorio.util.net.connection.AsyncConnector;
import com.elrorio.util.net.connection.Connector;
import com.elrorio.util.net.connection.SyncRawConnection;
import com.elrorio.util.service.AbstractService;

import java.util.concurrent.ExecutorService;

public class SocketAsyncConnector
extends AbstractService<AsyncConnector.Listener<SyncRawConnection>>
implements AsyncConnector<SyncRawConnection> {
    private final SocketConnector base;
    private final ExecutorService executorService;

    /**
     * Uses the descriptor with default socket parameters.
     */
    public static SocketAsyncConnector connectorFor(ConnectionDescriptor descriptor, ExecutorService executorService) {
        return new SocketAsyncConnector(new SocketConnector(descriptor), executorService);
    }

    public SocketAsyncConnector(SocketConnector base, ExecutorService executorService) {
        Parameters.assertNotNull(base);
        this.base = base;
        Parameters.assertNotNull(executorService);
        this.executorService = executorService;
    }

    /**
     * Always null, because this side only connects out and has no listening address.
     */
    public TransportAddress boundAddress() {
        return null;
    }

    public String toString() {
        final StringBuilder b = new StringBuilder("SocketAsyncConnector {");
        b.append("base=").append(base);
        b.append(", executorService=").append(executorService);
        b.append('}');
        return b.toString();
    }

    protected void actualStart() throws Exception {
        executorService.submit(new Runnable() {
            public void run() {
                SocketAsyncConnector.this.run();
            }
        });
    }

    /**
     * Every exception is wrapped in a new OperationException. A timeout from connect therefore
     * reaches onError as the cause of the wrapper rather than as itself.
     */
    protected void run() {
        try {
            SyncRawConnection connection = base.connect();
            context.onConnection(this, connection);
        } catch (Exception e) {
            context.onError(this, new Connector.OperationException(e));
        }
    }

}
