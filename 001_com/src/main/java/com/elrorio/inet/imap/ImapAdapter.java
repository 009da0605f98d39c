package com.elrorio.inet.imap;

/**
 * A {@link ImapListener} whose methods do nothing, so a subclass overrides only the events it
 * wants.
 */
public class ImapAdapter implements ImapListener {

    public void commandSent(ImapCommandEvent event) {
    }

    public void responseReceived(ImapResponseEvent event) {
    }

    public void connected(ImapConnectedEvent event) {
    }

    public void disconnected(ImapDisconnectedEvent event) {
    }

    public void messageRetrieved(ImapMessageEvent event) {
    }

    public void progress(ImapMessageProgressEvent event) {
    }
}
