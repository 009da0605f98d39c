/*
 * Carries the host name and port of a new Telnet connection to TelnetListener.connected.
 */
package com.elrorio.inet.telnet;

/**
 * The Telnet client connected to hostname:port.
 */
public class TelnetConnectedEvent extends java.util.EventObject {

    private final String hostname;
    private final int port;

    /**
     * The source must be non-null, since EventObject rejects null with IllegalArgumentException.
     */
    public TelnetConnectedEvent(Object source, String hostname, int port) {
        super(source);
        this.hostname = hostname;
        this.port = port;
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    public String toString() {
        return "TelnetConnectedEvent {" + "hostname=" + hostname + ", " + "port=" + port + "}";
    }
}
