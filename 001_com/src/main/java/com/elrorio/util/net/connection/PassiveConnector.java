package com.elrorio.util.net.connection;

import com.elrorio.util.net.TransportAddress;

/**
 * A connector that waits for the peer to connect to a bound local address.
 */
public interface PassiveConnector<C extends Connection> extends Connector<C> {

    TransportAddress boundAddress();

    /**
     * Stops listening; a pending or later connect() fails.
     */
    void close();
}
