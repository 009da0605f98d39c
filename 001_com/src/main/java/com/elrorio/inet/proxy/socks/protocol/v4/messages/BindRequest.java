/*
 * Immutable version 4 bind request holding a port, IPv4 address and user id. CommandRequest does
 * the null checks, and toString formats the three fields.
 */
package com.elrorio.inet.proxy.socks.protocol.v4.messages;

import java.net.Inet4Address;

public class BindRequest extends CommandRequest {
    public BindRequest(int port, Inet4Address ip, String userId) {
        super(port,ip, userId);
    }

    @Override
    public String toString() {
        return "BindRequest {" +
                "port=" + port +
                ", ip=" + ip +
                ", userId='" + userId + '\'' +
                '}';
    }
}
