/*
 * Holds the address and port for a SOCKS5 UDP associate command; storage and the address check
 * live in CommandRequest.
 */
package com.elrorio.inet.proxy.socks.protocol.v5.messages;

import java.net.InetAddress;

public class AssociateUdpRequest extends CommandRequest {

    public AssociateUdpRequest(InetAddress destinationAddress, int port) {
        super(destinationAddress, port);
    }

    @Override
    public String toString() {
        return "AssociateUdpRequest {destinationAddress=" + destinationAddress + ", port=" + port + '}';
    }
}
