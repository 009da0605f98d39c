/*
 * Names password authentication status codes; only SUCCESS, code 0, is defined.
 */
package com.elrorio.inet.proxy.socks.protocol.v5.messages;

public enum PasswordAuthenticationStatus {

    SUCCESS(0);

    public final int code;

    PasswordAuthenticationStatus(int code) {
        this.code = code;
    }
}
