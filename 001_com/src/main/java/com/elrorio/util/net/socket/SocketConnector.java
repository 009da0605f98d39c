/*
 * Opens outgoing TCP connections synchronously. Each connect call creates a fresh socket,
 * configures it, optionally binds it, connects with the descriptor's timeout and wraps the result
 * in a SocketRawConnection. Any failure closes the half-made socket. A SocketTimeoutException
 * surfaces as OperationTimeoutException, and other errors become OperationException.
 */
package com.elrorio.util.net.socket;

import com.elrorio.util.IOTools;
import com.elrorio.util.Parameters;
import com.elrorio.util.Time;
import com.elrorio.util.net.ConnectionDescriptor;
import com.elrorio.util.net.TransportAddress;
import com.elrorio.util.net.connection.Connector;
import com.elrorio.util.net.connection.SyncRawConnection;

import java.net.Socket;
import java.net.SocketTimeoutException;

public class SocketConnector implements Connector<SyncRawConnection> {
    private final ConnectionDescriptor descriptor;
    private final SocketParameters socketParameters;

    /**
     * The timeout must be non-null because its millis are taken here. It becomes both the connect
     * timeout and the read timeout of each new socket.
     */
    public static SocketConnector connectorTo(TransportAddress address, Time timeout) {
        return new SocketConnector(new ConnectionDescriptor(address, timeout.toMillis()), SocketParameters.defaultParameters());
    }

    public static SocketConnector connectorTo(String host, int port, long timeoutMillis) {
        return connectorTo(new TransportAddress(host, port), Time.millis(timeoutMillis));
    }

    public static SocketConnector connectorTo(String host, int port, Time timeout) {
        return connectorTo(new TransportAddress(host, port), timeout);
    }

    public SocketConnector(ConnectionDescriptor descriptor, SocketParameters socketParameters) {
        Parameters.assertNotNull(descriptor);
        this.descriptor = descriptor;
        Parameters.assertNotNull(socketParameters);
        this.socketParameters = socketParameters;
    }

    public SocketConnector(ConnectionDescriptor descriptor) {
        this(descriptor, SocketParameters.defaultParameters());
    }

    public TransportAddress remoteAddress() {
        return descriptor.getRemoteAddress();
    }

    public SyncRawConnection connect() throws OperationException {
        Socket socket = null;
        try {
            socket = new Socket();
            initSocket(socket);
            // The same descriptor timeout bounds connect here and later reads through initSocket.
            // A value of 0 means no limit for both.
            socket.connect(descriptor.getRemoteAddress().asSocketAddress(), (int)descriptor.getTimeout());
            return new SocketRawConnection(socket);
        } catch (SocketTimeoutException e) {
            IOTools.close(socket);
            throw new OperationTimeoutException();
        } catch (Exception e) {
            IOTools.close(socket);
            throw new OperationException(e);
        }
    }

    public String toString() {
        final StringBuilder b = new StringBuilder("SocketConnector {");
        b.append("descriptor=").append(descriptor);
        b.append(", socketParameters=").append(socketParameters);
        b.append('}');
        return b.toString();
    }

    /**
     * Options are set and any binding is done before connect, because a socket can only be bound
     * before it connects. A soTimeout in socketParameters overrides the descriptor timeout set
     * first.
     */
    protected void initSocket(Socket socket) throws Exception {
        socket.setSoTimeout((int)descriptor.getTimeout());
        socketParameters.applyTo(socket);
        if(descriptor.getLocalAddress() != null) {
            socket.bind(descriptor.getLocalAddress().asSocketAddress());
        }
    }

}
