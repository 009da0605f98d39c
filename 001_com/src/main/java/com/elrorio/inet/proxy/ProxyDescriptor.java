/*
 * Immutable record of a proxy's address and optional credentials; only the host is required, and
 * port, username and password are stored without checks.
 */
package com.elrorio.inet.proxy;

import com.elrorio.util.Parameters;

/**
 * Where a proxy listens and the credentials it wants; username and password may be null.
 */
public class ProxyDescriptor {

    private final String host;
    private final int port;
    private final String username;
    private final String password;

    public ProxyDescriptor(String host, int port, String username, String password) {
        // Host must be non-null; port gets no range check, and username and password may be null.
        Parameters.assertNotNull(host);
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        // The password is left out of the string; the username is printed and shows as 'null' when
        // absent.
        return "ProxyDescriptor {host='" + host + '\'' + ", port=" + port + ", username='" + username + '\'' + '}';
    }
}
