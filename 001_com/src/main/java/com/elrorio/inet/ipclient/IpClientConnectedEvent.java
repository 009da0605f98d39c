/*
 * Immutable event for IpClientListener.connected that records the host name and port of the new
 * connection.
 */
package com.elrorio.inet.ipclient;

/**
 * The IP client connected to hostname:port.
 */
public class IpClientConnectedEvent extends java.util.EventObject {

    private final String hostname;
    private final int port;

    public IpClientConnectedEvent(Object source, String hostname, int port) {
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
     * Renders both values, e.g. a port of 80 gives "IpClientConnectedEvent {hostname=...,
     * port=80}".
     */
    public String toString() {
        return "IpClientConnectedEvent {" + "hostname=" + hostname + ", " + "port=" + port + "}";
    }
}
