/*
 * Common base for version 4 command requests, with public final fields set once in the
 * constructor. ip and userId are null-checked through Parameters, while port is stored as given.
 */
package com.elrorio.inet.proxy.socks.protocol.v4.messages;

import com.elrorio.util.Parameters;

import java.net.Inet4Address;

public abstract class CommandRequest extends Message {
    public final int port;
    public final Inet4Address ip;
    public final String userId;

    protected CommandRequest(int port, Inet4Address ip, String userId) {
        this.port = port;

        Parameters.assertNotNull(ip);
        this.ip = ip;

        Parameters.assertNotNull(userId);
        this.userId = userId;
    }
}
