package com.elrorio.util.net.connection;

import com.elrorio.util.net.TransportAddress;
import com.elrorio.util.service.Service;

/**
 * A connector running in the background; each connection made, and each failure, is reported to
 * the listener the service was started with.
 */
public interface AsyncConnector<C extends Connection> extends Service<AsyncConnector.Listener<C>> {

    /**
     * The listening address, or null for a connector that connects out.
     */
    TransportAddress boundAddress();

    interface Listener<C extends Connection> {

        void onConnection(AsyncConnector<C> connector, C connection);

        void onError(AsyncConnector<C> connector, Exception error);
    }
}
