/*
 * Event object passed to ImapListener.connected. It carries the host name the client connected to,
 * and its toString gives "ImapConnectedEvent {hostname=...}" for logs.
 */
package com.elrorio.inet.imap;

import java.util.EventObject;

/**
 * The client connected to the IMAP server.
 */
public class ImapConnectedEvent extends EventObject {

    private final String hostname;

    public ImapConnectedEvent(Object source, String hostname) {
        super(source);
        this.hostname = hostname;
    }

    public String getHostname() {
        return hostname;
    }

    public String toString() {
        return "ImapConnectedEvent {" + "hostname=" + hostname + "}";
    }
}
