package com.elrorio.inet.proxy.socks.protocol.v5.messages;

/**
 * Reply field of a SOCKS5 command response (RFC 1928, section 6).
 */
public enum CommandStatus {

    SUCCEEDED(0),
    GENERAL_FAILURE(1),
    NOT_ALLOWED(2),
    NETWORK_UNREACHABLE(3),
    HOST_UNREACHABLE(4),
    CONNECTION_REFUSED(5),
    TTL_EXPIRED(6),
    COMMAND_NOT_SUPPORTED(7),
    ADDRESS_TYPE_NOT_SUPPORTED(8);

    public final int code;

    CommandStatus(int code) {
        this.code = code;
    }
}
