/*
 * Lists the four access control entry kinds, each carrying its numeric wire code from zero to
 * three.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

public enum AceType {

    ACE4_ACCESS_ALLOWED_ACE_TYPE(0x0),
    ACE4_ACCESS_DENIED_ACE_TYPE(0x1),
    ACE4_SYSTEM_AUDIT_ACE_TYPE(0x2),
    ACE4_SYSTEM_ALARM_ACE_TYPE(0x3);

    public final int code;

    AceType(int code) {
        this.code = code;
    }
}
