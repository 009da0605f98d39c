/*
 * Names extended-data stream types; each constant's code field supplies
 * SshMsgChannelExtendedData.dataTypeCode.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

public enum DataType {
    SSH_EXTENDED_DATA_STDERR(1);

    public final int code;

    DataType(int code) {
        this.code = code;
    }
}
