/*
 * Immutable event for IpClientListener.disconnected that records the host name and port of the
 * connection that ended. Both values are fixed in the constructor.
 */
package com.elrorio.inet.ipclient;

/**
 * The IP client disconnected from hostname:port.
 */
public class IpClientDisconnectedEvent extends java.util.EventObject {

    private final String hostname;
    private final int port;

    public IpClientDisconnectedEvent(Object source, String hostname, int port) {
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

    /**
     * Output form is "IpClientDisconnectedEvent {hostname=..., port=...}", for logs and debug
     * output.
     */
    public String toString() {
        return "IpClientDisconnectedEvent {" + "hostname=" + hostname + ", " + "port=" + port + "}";
    }
}
