/*
 * Carries the host name and port of a closed Telnet connection to TelnetListener.disconnected.
 */
package com.elrorio.inet.telnet;

/**
 * The Telnet client disconnected from hostname:port.
 */
public class TelnetDisconnectedEvent extends java.util.EventObject {

    private final String hostname;
    private final int port;

    /**
     * The source must be non-null, since EventObject rejects null with IllegalArgumentException.
     */
    public TelnetDisconnectedEvent(Object source, String hostname, int port) {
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
        return "TelnetDisconnectedEvent {" + "hostname=" + hostname + ", " + "port=" + port + "}";
    }
}
