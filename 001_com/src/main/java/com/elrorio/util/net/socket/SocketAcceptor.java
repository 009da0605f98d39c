/*
 * Runs a listening TCP service. Starting it binds a ServerSocket, records the bound address and
 * hands an accept loop to the executor. Each accepted socket goes back to the same executor, where
 * it is configured with the timeout and socket parameters, wrapped in a SocketRawConnection and
 * delivered to the listener in context; setup failures go to onError. The accept loop holds one
 * executor thread for as long as the service runs, so a single-threaded executor would never run
 * connection setup.
 */
package com.elrorio.util.net.socket;

import com.elrorio.util.IOTools;
import com.elrorio.util.Parameters;
import com.elrorio.util.Time;
import com.elrorio.util.net.TransportAddress;
import com.elrorio.util.net.connection.AsyncConnector;
import com.elrorio.util.net.connection.SyncRawConnection;
import com.elrorio.util.service.AbstractService;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;

public class SocketAcceptor
extends AbstractService<AsyncConnector.Listener<SyncRawConnection>>
implements AsyncConnector<SyncRawConnection> {
    private final TransportAddress address;
    private final int backlog;
    private final Time timeout;
    private final SocketParameters socketParameters;
    private final ExecutorService executorService;
    /**
     * Created in actualStart and closed in actualStop, and read by the accept loop on an executor
     * thread.
     */
    private ServerSocket acceptor;
    /**
     * Null until started. It is taken from the bound socket, so a requested port of 0 shows the
     * port the system picked.
     */
    private TransportAddress boundAddress;

    public SocketAcceptor(
        TransportAddress address, int backlog, Time timeout, SocketParameters socketParameters, ExecutorService executorService) {
        Parameters.assertNotNull(address);
        this.address = address;
        this.backlog = backlog;
        this.timeout = timeout;
        Parameters.assertNotNull(socketParameters);
        this.socketParameters = socketParameters;
        Parameters.assertNotNull(executorService);
        this.executorService = executorService;
    }

    public TransportAddress boundAddress() {
        return boundAddress;
    }

    public String toString() {
        final StringBuilder b = new StringBuilder("SocketAcceptor {");
        b.append("address=").append(address);
        b.append(", backlog=").append(backlog);
        b.append(", timeout=").append(timeout);
        b.append(", socketParameters=").append(socketParameters);
        b.append(", executorService=").append(executorService);
        b.append(", acceptor=").append(acceptor);
        b.append(", boundAddress=").append(boundAddress);
        b.append('}');
        return b.toString();
    }

    protected void actualStart() throws Exception {
        initAcceptor();
        boundAddress = new TransportAddress(acceptor.getInetAddress(), acceptor.getLocalPort());
        executorService.submit(new Runnable() {
            public void run() {
                SocketAcceptor.this.run();
            }
        });
    }

    protected void actualStop() {
        IOTools.close(acceptor);
    }

    protected void initAcceptor() throws Exception {
        acceptor = new ServerSocket(address.getPort(), backlog, address.inetAddress());
        acceptor.setReuseAddress(true);
    }

    /**
     * Blocks in accept until a client arrives. Closing the acceptor in actualStop makes accept
     * throw, which ends the loop; processError reports that exception only if the service still
     * counts as started.
     */
    protected void run() {
        try {
            while(isStarted()) {
                Socket socket = acceptor.accept();
                postConnection(socket);
            }
        } catch (Exception e) {
            processError(e);
        }
    }

    /**
     * Setup runs as a separate task so the loop can return to accept at once.
     */
    protected void postConnection(final Socket socket) {
        executorService.submit(new Runnable() {
            public void run() {
                SocketAcceptor.this.processConnection(socket);
            }
        });
    }

    protected void processConnection(Socket socket) {
        try {
            initSocket(socket);
            SocketRawConnection connection = new SocketRawConnection(socket);
            context.onConnection(this, connection);
        } catch (Exception e) {
            // The socket is closed here because no connection object owns it yet when setup fails.
            IOTools.close(socket);
            context.onError(this, e);
        }
    }

    /**
     * The timeout is set first, so a soTimeout in socketParameters, applied afterwards, overrides
     * it.
     */
    protected void initSocket(Socket socket) throws Exception {
        if(timeout != null) {
            socket.setSoTimeout((int)timeout.toMillis());
        }
        socketParameters.applyTo(socket);
    }

    protected void processError(Exception e) {
        if(isStarted()) {
            context.onError(this, e);
            stop();
        }
    }

}
