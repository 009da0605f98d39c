/*
 * Names the three SOCKS5 commands with their wire codes 1 to 3.
 */
package com.elrorio.inet.proxy.socks.protocol.v5.messages;

public enum CommandType {

    CONNECT(1), BIND(2), UDP_ASSOCIATE(3);

    public final int code;

    CommandType(int code) {
        this.code = code;
    }
}
