/*
 * Immutable RFC 1929 request carrying a username and password, both of which are required.
 */
package com.elrorio.inet.proxy.socks.protocol.v5.messages;

import com.elrorio.util.Parameters;

/**
 * Username/password sub-negotiation request (RFC 1929).
 */
public class PasswordAuthenticationRequest extends Message {

    public final String username;
    public final String password;

    public PasswordAuthenticationRequest(String username, String password) {
        Parameters.assertNotNull(username);
        this.username = username;
        // Unlike ProxyDescriptor, a null password is rejected, so a caller with no credentials
        // must not build this message.
        Parameters.assertNotNull(password);
        this.password = password;
    }

    @Override
    public String toString() {
        // The password is left out so it does not appear in the printed string.
        return "PasswordAuthenticationRequest {username='" + username + '\'' + '}';
    }
}
