/*
 * Carries the single authentication method code chosen in reply to a SOCKS5 greeting, given either
 * raw or from an AuthenticationMethodType.
 */
package com.elrorio.inet.proxy.socks.protocol.v5.messages;

public class AuthenticationMethodResponse extends Message {

    public final int method;

    public AuthenticationMethodResponse(int method) {
        this.method = method;
    }

    public AuthenticationMethodResponse(AuthenticationMethodType method) {
        this(method.code);
    }

    @Override
    public String toString() {
        return "AuthenticationMethodResponse {method=" + method + '}';
    }
}
