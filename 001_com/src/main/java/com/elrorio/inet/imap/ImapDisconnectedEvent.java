/*
 * Event object passed to ImapListener.disconnected with the host name of the session that ended.
 * The host name is set once in the constructor and only read afterwards.
 */
package com.elrorio.inet.imap;

import java.util.EventObject;

/**
 * The client disconnected from the IMAP server.
 */
public class ImapDisconnectedEvent extends EventObject {

    private final String hostname;

    public ImapDisconnectedEvent(Object source, String hostname) {
        super(source);
        this.hostname = hostname;
    }

    public String getHostname() {
        return hostname;
    }

    public String toString() {
        return "ImapDisconnectedEvent {" + "hostname=" + hostname + "}";
    }
}
