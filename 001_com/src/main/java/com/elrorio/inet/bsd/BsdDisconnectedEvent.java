/*
 * Immutable event that names the host a BSD remote command client disconnected from.
 * BsdListener.disconnected takes it.
 */
package com.elrorio.inet.bsd;

/**
 * The BSD remote command client disconnected from the host.
 */
public class BsdDisconnectedEvent extends java.util.EventObject {

    private final String hostname;

    public BsdDisconnectedEvent(Object source, String hostname) {
        super(source);
        this.hostname = hostname;
    }

    public String getHostname() {
        return hostname;
    }

    /**
     * Prints the host name only and leaves the source object out.
     */
    public String toString() {
        return "BsdDisconnectedEvent {" + "hostname=" + hostname + "}";
    }
}
