/*
 * Gives each disconnect reason the numeric code that goes on the wire, 1 to 15, through the public
 * code field.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

/**
 * Reason codes of SSH_MSG_DISCONNECT (RFC 4253, section 11.1).
 */
public enum DisconnectReason {

    HOST_NOT_ALLOWED_TO_CONNECT(1),
    PROTOCOL_ERROR(2),
    KEY_EXCHANGE_FAILED(3),
    RESERVED(4),
    MAC_ERROR(5),
    COMPRESSION_ERROR(6),
    SERVICE_NOT_AVAILABLE(7),
    PROTOCOL_VERSION_NOT_SUPPORTED(8),
    HOST_KEY_NOT_VERIFIABLE(9),
    CONNECTION_LOST(10),
    BY_APPLICATION(11),
    TOO_MANY_CONNECTIONS(12),
    AUTH_CANCELLED_BY_USER(13),
    NO_MORE_AUTH_METHODS_AVAILABLE(14),
    ILLEGAL_USER_NAME(15);

    /**
     * In this order each code equals ordinal() + 1, but reordering the constants changes only the
     * ordinal, so encoding must use the code.
     */
    public final int code;

    DisconnectReason(int code) {
        this.code = code;
    }
}
