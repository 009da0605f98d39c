package com.elrorio.inet.bsd;

/**
 * The BSD remote command client connected to the host.
 */
public class BsdConnectedEvent extends java.util.EventObject {

    private final String hostname;

    public BsdConnectedEvent(Object source, String hostname) {
        super(source);
        this.hostname = hostname;
    }

    public String getHostname() {
        return hostname;
    }

    public String toString() {
        return "BsdConnectedEvent {" + "hostname=" + hostname + "}";
    }
}
