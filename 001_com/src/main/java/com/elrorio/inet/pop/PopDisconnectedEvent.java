/*
 * Immutable event naming the POP3 host the client disconnected from; the source is whatever object
 * the publisher passes in.
 */
package com.elrorio.inet.pop;

import java.util.EventObject;

/**
 * The client disconnected from the POP3 server.
 */
public class PopDisconnectedEvent extends EventObject {

    private final String hostname;

    public PopDisconnectedEvent(Object source, String hostname) {
        super(source);
        this.hostname = hostname;
    }

    public String getHostname() {
        return hostname;
    }

    public String toString() {
        // A null hostname is not rejected and prints as "null" here.
        return "PopDisconnectedEvent {" + "hostname=" + hostname + "}";
    }
}
