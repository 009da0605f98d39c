/*
 * Accepts incoming TCP connections one at a time on the caller's thread. connectorFor binds a
 * ServerSocket, and each connect call blocks in accept, configures the new socket and wraps it in
 * a SocketRawConnection. The same timeout bounds both the wait in accept and reads on accepted
 * sockets. close releases the listening socket.
 */
package com.elrorio.util.net.socket;

import com.elrorio.util.IOTools;
import com.elrorio.util.Parameters;
import com.elrorio.util.Time;
import com.elrorio.util.net.TransportAddress;
import com.elrorio.util.net.connection.Connector;
import com.elrorio.util.net.connection.PassiveConnector;
import com.elrorio.util.net.connection.SyncRawConnection;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class SocketPassiveConnector implements PassiveConnector<SyncRawConnection> {
    private final ServerSocket acceptor;
    private final Time timeout;
    private final SocketParameters socketParameters;
    private final TransportAddress boundAddress;

    /**
     * With a null timeout, accept waits with no limit. With a non-null one, connect gives up with
     * OperationTimeoutException when no client arrives in time.
     */
    public static SocketPassiveConnector connectorFor(TransportAddress address, int backlog, Time timeout, SocketParameters socketParameters) throws IOException {
        ServerSocket acceptor = new ServerSocket(address.getPort(), backlog, address.inetAddress());
        acceptor.setReuseAddress(true);
        if(timeout != null) {
            acceptor.setSoTimeout((int)timeout.toMillis());
        }
        return new SocketPassiveConnector(acceptor, timeout, socketParameters);
    }

    public SocketPassiveConnector(ServerSocket acceptor, Time timeout, SocketParameters socketParameters) {
        Parameters.assertNotNull(acceptor);
        this.acceptor = acceptor;
        this.timeout = timeout;
        Parameters.assertNotNull(socketParameters);
        this.socketParameters = socketParameters;
        // Taken from the bound socket, so a requested port of 0 shows the port actually assigned.
        boundAddress = new TransportAddress(this.acceptor.getInetAddress(), this.acceptor.getLocalPort());
    }

    public TransportAddress boundAddress() {
        return boundAddress;
    }

    public void close() {
        IOTools.close(acceptor);
    }

    public SyncRawConnection connect() throws Connector.OperationException {
        Socket socket = null;
        try {
            socket = acceptor.accept();
            initSocket(socket);
            return new SocketRawConnection(socket);
        } catch (SocketTimeoutException e) {
            IOTools.close(socket);
            throw new Connector.OperationTimeoutException();
        } catch (Exception e) {
            // An accepted socket whose configuration fails is closed here, because no connection
            // object owns it yet.
            IOTools.close(socket);
            throw new Connector.OperationException(e);
        }
    }

    public String toString() {
        final StringBuilder b = new StringBuilder("SocketPassiveConnector {");
        b.append("acceptor=").append(acceptor);
        b.append(", timeout=").append(timeout);
        b.append(", socketParameters=").append(socketParameters);
        b.append(", boundAddress=").append(boundAddress);
        b.append('}');
        return b.toString();
    }

    /**
     * The timeout is set first and socketParameters second, so a soTimeout set in socketParameters
     * wins.
     */
    private void initSocket(Socket socket) throws Exception {
        if(timeout != null) {
            socket.setSoTimeout((int)timeout.toMillis());
        }
        socketParameters.applyTo(socket);
    }

}
