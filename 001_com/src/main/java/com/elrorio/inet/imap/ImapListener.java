/*
 * Callback interface for IMAP client events. ImapAdapter implements every method as a no-op, so a
 * listener can extend it and override only the events it needs.
 */
package com.elrorio.inet.imap;

import java.util.EventListener;

/**
 * Receives the events of a IMAP client.
 */
public interface ImapListener extends EventListener {

    void commandSent(ImapCommandEvent event);

    void responseReceived(ImapResponseEvent event);

    void connected(ImapConnectedEvent event);

    void disconnected(ImapDisconnectedEvent event);

    void messageRetrieved(ImapMessageEvent event);

    void progress(ImapMessageProgressEvent event);
}
