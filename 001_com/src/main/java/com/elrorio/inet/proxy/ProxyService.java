package com.elrorio.inet.proxy;

import com.elrorio.util.net.TransportAddress;
import com.elrorio.util.net.connection.SyncRawConnection;

import java.io.IOException;

/**
 * Opens a tunnel to a target through a proxy, on a connection that is already open to the proxy.
 * Once openProxy returns, the connection carries the target's traffic.
 */
public interface ProxyService {

    /**
     * For a direct connection: nothing is exchanged.
     */
    ProxyService NULL = new ProxyService() {
        @Override
        public void openProxy(SyncRawConnection connection, TransportAddress target, String username, String password) {
        }
    };

    void openProxy(SyncRawConnection connection, TransportAddress target, String username, String password) throws IOException;

    /**
     * The proxy refused the request or answered with an error.
     */
    class ServerException extends IOException {

        public ServerException(String message) {
            super(message);
        }
    }
}
