/*
 * Carries the status code of a SOCKS5 password authentication reply;
 * PasswordAuthenticationStatus.SUCCESS corresponds to code 0.
 */
package com.elrorio.inet.proxy.socks.protocol.v5.messages;

public class PasswordAuthenticationResponse extends Message {

    public final int statusCode;

    public PasswordAuthenticationResponse(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public String toString() {
        return "PasswordAuthenticationResponse {statusCode=" + statusCode + '}';
    }
}
