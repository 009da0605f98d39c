/*
 * Holds the address and port for a SOCKS5 CONNECT command; CommandRequest stores both and checks
 * the address.
 */
package com.elrorio.inet.proxy.socks.protocol.v5.messages;

import java.net.InetAddress;

public class ConnectRequest extends CommandRequest {

    public ConnectRequest(InetAddress destinationAddress, int port) {
        super(destinationAddress, port);
    }

    @Override
    public String toString() {
        return "ConnectRequest {destinationAddress=" + destinationAddress + ", port=" + port + '}';
    }
}
