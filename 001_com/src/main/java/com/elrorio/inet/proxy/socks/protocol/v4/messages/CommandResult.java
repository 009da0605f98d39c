/*
 * Outcomes of a version 4 command, each constant carrying its numeric value in code, from 90
 * through 93.
 */
package com.elrorio.inet.proxy.socks.protocol.v4.messages;

public enum CommandResult {
    REQUEST_GRANTED(90),
    REQUEST_REJECTED_OR_FAILED(91),
    REQUEST_REJECTED_CONNECTION_REFUSED(92),
    REQUEST_REJECTED_INVALID_USER_ID(93)
    ;

    public final int code;

    CommandResult(int code) {
        this.code = code;
    }
}
