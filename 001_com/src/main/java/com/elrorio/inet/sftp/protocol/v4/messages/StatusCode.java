/*
 * Maps each SFTP version 4 status name to its wire code; codes 0 to 8 are the same as in version
 * 3.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

/**
 * Status codes of SSH_FXP_STATUS replies (draft-ietf-secsh-filexfer-04, protocol version 4).
 */
public enum StatusCode {

    SSH_FX_OK(0),
    SSH_FX_EOF(1),
    SSH_FX_NO_SUCH_FILE(2),
    SSH_FX_PERMISSION_DENIED(3),
    SSH_FX_FAILURE(4),
    SSH_FX_BAD_MESSAGE(5),
    SSH_FX_NO_CONNECTION(6),
    SSH_FX_CONNECTION_LOST(7),
    SSH_FX_OP_UNSUPPORTED(8),
    /**
     * Codes 9 to 13 are the additions of version 4 over the version 3 set.
     */
    SSH_FX_INVALID_HANDLE(9),
    SSH_FX_NO_SUCH_PATH(10),
    SSH_FX_FILE_ALREADY_EXISTS(11),
    SSH_FX_WRITE_PROTECT(12),
    SSH_FX_NO_MEDIA(13);

    /**
     * Each code here equals its constant's ordinal, from 0 to 13.
     */
    public final int code;

    StatusCode(int code) {
        this.code = code;
    }
}
