package com.elrorio.util.net.connection;

/**
 * A message connection read by blocking calls.
 */
public interface SyncMessageConnection<M> extends MessageConnection<M> {

    M read() throws ConnectionException;
}
