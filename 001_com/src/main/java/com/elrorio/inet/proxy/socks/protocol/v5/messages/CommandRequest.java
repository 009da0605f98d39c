/*
 * Shared base for CONNECT, BIND and UDP associate requests, holding the destination address and
 * port as public final fields.
 */
package com.elrorio.inet.proxy.socks.protocol.v5.messages;

import com.elrorio.util.Parameters;

import java.net.InetAddress;

public abstract class CommandRequest extends Message {

    public final InetAddress destinationAddress;

    public final int port;

    protected CommandRequest(InetAddress destinationAddress, int port) {
        Parameters.assertNotNull(destinationAddress);

        this.destinationAddress = destinationAddress;
        this.port = port;
    }
}
