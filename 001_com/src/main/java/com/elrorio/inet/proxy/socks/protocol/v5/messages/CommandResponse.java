/*
 * Holds a SOCKS5 reply to a command: the status code plus the address and port the server bound.
 */
package com.elrorio.inet.proxy.socks.protocol.v5.messages;

import com.elrorio.util.Parameters;

import java.net.InetAddress;

public class CommandResponse extends Message {

    public final int status;

    public final InetAddress boundAddress;

    public final int boundPort;

    public CommandResponse(int status, InetAddress boundAddress, int boundPort) {
        this.status = status;

        // Only the address goes through the null check; status and port are stored as passed.
        Parameters.assertNotNull(boundAddress);

        this.boundAddress = boundAddress;
        this.boundPort = boundPort;
    }

    @Override
    public String toString() {
        return "CommandResponse {status=" + status + ", boundAddress=" + boundAddress + ", boundPort=" + boundPort + '}';
    }
}
