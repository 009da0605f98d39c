package com.elrorio.inet.pop;

/**
 * A {@link PopListener} whose methods do nothing, so a subclass overrides only the events it
 * wants.
 */
public class PopAdapter implements PopListener {

    public void commandSent(PopCommandEvent event) {
    }

    public void responseReceived(PopResponseEvent event) {
    }

    public void connected(PopConnectedEvent event) {
    }

    public void disconnected(PopDisconnectedEvent event) {
    }

    public void messageRetrieved(PopMessageEvent event) {
    }

    public void progress(PopMessageProgressEvent event) {
    }
}
