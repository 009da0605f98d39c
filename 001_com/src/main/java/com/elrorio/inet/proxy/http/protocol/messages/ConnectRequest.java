package com.elrorio.inet.proxy.http.protocol.messages;

import com.elrorio.util.Parameters;

/**
 * HTTP CONNECT request asking the proxy for a tunnel to host:port. Username and password may be
 * null; without a username no credentials are sent.
 */
public class ConnectRequest extends Message {
    public final String host;
    public final int port;
    public final String username;
    public final String password;

    public ConnectRequest(String host, int port, String username, String password) {
        Parameters.assertNotNull(host);
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public String toString() {
        return "ConnectRequest {" +
                "host='" + host + '\'' +
                ", port=" + port +
                ", username='" + username + '\'' +
                '}';
    }
}
