/*
 * Immutable event naming the POP3 host the client connected to; the source is whatever object the
 * publisher passes in.
 */
package com.elrorio.inet.pop;

import java.util.EventObject;

/**
 * The client connected to the POP3 server.
 */
public class PopConnectedEvent extends EventObject {

    private final String hostname;

    public PopConnectedEvent(Object source, String hostname) {
        super(source);
        this.hostname = hostname;
    }

    public String getHostname() {
        return hostname;
    }

    public String toString() {
        // A null hostname is not rejected and prints as "null" here.
        return "PopConnectedEvent {" + "hostname=" + hostname + "}";
    }
}
