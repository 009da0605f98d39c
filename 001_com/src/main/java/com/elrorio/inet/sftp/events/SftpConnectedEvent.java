/*
 * Immutable event giving the host and port an Sftp client connected to; accept passes it to the
 * listener's connected method.
 */
package com.elrorio.inet.sftp.events;

import com.elrorio.inet.sftp.Sftp;

/**
 * The client has connected to the server at hostname:port.
 */
public class SftpConnectedEvent extends SftpEvent {

    private final String hostname;
    private final int port;

    public SftpConnectedEvent(Sftp source, String hostname, int port) {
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
        listener.connected(this);
    }

    @Override
    public String toString() {
        // A null hostname is not rejected and prints as 'null' here.
        return "SftpConnectedEvent {hostname='" + hostname + '\'' + ", port=" + port + '}';
    }
}
