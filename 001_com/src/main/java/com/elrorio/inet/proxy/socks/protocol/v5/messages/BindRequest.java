/*
 * Holds the address and port for a SOCKS5 BIND command; CommandRequest stores both and checks the
 * address.
 */
package com.elrorio.inet.proxy.socks.protocol.v5.messages;

import java.net.InetAddress;

public class BindRequest extends CommandRequest {

    public BindRequest(InetAddress destinationAddress, int port) {
        super(destinationAddress, port);
    }

    @Override
    public String toString() {
        return "BindRequest {destinationAddress=" + destinationAddress + ", port=" + port + '}';
    }
}
