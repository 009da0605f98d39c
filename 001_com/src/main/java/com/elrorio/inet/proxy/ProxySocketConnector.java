/*
 * Connects to a target through a proxy. The base socket connector dials the proxy's host and port,
 * and the proxy service then runs its handshake on that connection toward the real remote address.
 * On success the connection's remote address is rewritten to the target, so callers see the
 * endpoint they asked for. On any failure the socket is closed and the error wrapped.
 */
package com.elrorio.inet.proxy;

import com.elrorio.util.Parameters;
import com.elrorio.util.net.ConnectionDescriptor;
import com.elrorio.util.net.TransportAddress;
import com.elrorio.util.net.connection.Connector;
import com.elrorio.util.net.connection.SyncRawConnection;
import com.elrorio.util.net.socket.SocketConnector;
import com.elrorio.util.net.socket.SocketParameters;
import com.elrorio.util.net.socket.SocketRawConnection;

public class ProxySocketConnector implements Connector<SyncRawConnection> {

    private final ProxyDescriptor     proxyDescriptor;
    private final ProxyService        proxyService;
    private final SocketConnector     base;
    private final ConnectionDescriptor descriptor;


    public ProxySocketConnector(ProxyDescriptor proxyDescriptor, ProxyService proxyService,
                                ConnectionDescriptor descriptor, SocketParameters socketParameters) {
        Parameters.assertNotNull(proxyDescriptor);
        this.proxyDescriptor = proxyDescriptor;
        Parameters.assertNotNull(proxyService);
        this.proxyService = proxyService;
        Parameters.assertNotNull(descriptor);
        this.descriptor = descriptor;

        // Only the remote address is replaced, by the proxy's; the local address and timeout come
        // from the caller's descriptor.
        base = new SocketConnector(
            new ConnectionDescriptor(descriptor.getLocalAddress(),
                                     new TransportAddress(this.proxyDescriptor.getHost(), this.proxyDescriptor.getPort()),
                                     descriptor.getTimeout()),
            socketParameters
        );
    }


    public TransportAddress remoteAddress() {
        return descriptor.getRemoteAddress();
    }

    @Override
    public SyncRawConnection connect() throws Connector.OperationException {
        // The cast relies on the base connector returning a SocketRawConnection, whose
        // remoteAddress setter is used below.
        SocketRawConnection connection = (SocketRawConnection) base.connect();

        try {
            proxyService.openProxy(connection,
                                   descriptor.getRemoteAddress(),
                                   proxyDescriptor.getUsername(),
                                   proxyDescriptor.getPassword());

            // Set only after the handshake, so logging inside openProxy still shows the proxy as
            // the remote end.
            connection.remoteAddress(descriptor.getRemoteAddress());

            return connection;
        } catch (Exception e) {
            // Closing here keeps the proxy socket from staying open when the handshake or the
            // address update fails; the cause is kept inside OperationException.
            connection.close();
            throw new Connector.OperationException(e);
        }
    }
}
