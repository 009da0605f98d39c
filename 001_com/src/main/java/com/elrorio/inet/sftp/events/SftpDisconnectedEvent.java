/*
 * Immutable event giving the host and port an Sftp client disconnected from; accept passes it to
 * the listener's disconnected method.
 */
package com.elrorio.inet.sftp.events;

import com.elrorio.inet.sftp.Sftp;

/**
 * The client has disconnected from the server at hostname:port.
 */
public class SftpDisconnectedEvent extends SftpEvent {

    private final String hostname;
    private final int port;

    public SftpDisconnectedEvent(Sftp source, String hostname, int port) {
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

    @Override
    public void accept(SftpListener listener) {
        // This is the double dispatch step: calling accept on any SftpEvent reaches the matching
        // listener method without an instanceof check.
        listener.disconnected(this);
    }

    @Override
    public String toString() {
        // A null hostname is not rejected and prints as 'null' here.
        return "SftpDisconnectedEvent {hostname='" + hostname + '\'' + ", port=" + port + '}';
    }
}
