/*
 * Version 4 command reply holding a result, a port and an IPv4 address. Only ip is null-checked.
 * result is a plain int, so any value is stored, including ones no CommandResult constant has.
 */
package com.elrorio.inet.proxy.socks.protocol.v4.messages;

import com.elrorio.util.Parameters;

import java.net.Inet4Address;

public class CommandResponse extends Message {
    public final int result;
    public final int port;
    public final Inet4Address ip;

    public CommandResponse(int result, int port, Inet4Address ip) {
        this.result = result;
        this.port = port;

        Parameters.assertNotNull(ip);
        this.ip = ip;
    }

    @Override
    public String toString() {
        return "CommandResponse {" +
                "result=" + result +
                ", port=" + port +
                ", ip=" + ip +
                '}';
    }
}
