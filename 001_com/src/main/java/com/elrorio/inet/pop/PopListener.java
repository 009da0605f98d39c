/*
 * Callback contract for a POP3 client, with one method per event class; PopAdapter supplies empty
 * bodies so implementers override only what they need.
 */
package com.elrorio.inet.pop;

import java.util.EventListener;

/**
 * Receives the events of a POP3 client.
 */
public interface PopListener extends EventListener {

    void commandSent(PopCommandEvent event);

    void responseReceived(PopResponseEvent event);

    void connected(PopConnectedEvent event);

    void disconnected(PopDisconnectedEvent event);

    void messageRetrieved(PopMessageEvent event);

    void progress(PopMessageProgressEvent event);
}
