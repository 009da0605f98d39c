package com.elrorio.util.net.connection;

/**
 * A connection that carries whole messages.
 */
public interface MessageConnection<M> extends Connection {

    void write(M message) throws ConnectionException;
}
