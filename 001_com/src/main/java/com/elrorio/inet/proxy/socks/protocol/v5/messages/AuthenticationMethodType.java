/*
 * Names SOCKS5 authentication methods with their wire codes; UNSUPPORTED is 255.
 */
package com.elrorio.inet.proxy.socks.protocol.v5.messages;

public enum AuthenticationMethodType {

    NONE(0), GSSAPI(1), PASSWORD(2), UNSUPPORTED(255);

    public final int code;

    AuthenticationMethodType(int code) {
        this.code = code;
    }
}
