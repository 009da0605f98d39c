/*
 * Immutable pair of long timestamps, modification and access, stored without validation or unit
 * conversion; toString prints both.
 */
package com.elrorio.inet.scp.protocol.messages;

public class TimeMessage extends Message {

    public final long modificationDate;
    public final long accessTime;

    public TimeMessage(long modificationDate, long accessTime) {
        this.modificationDate = modificationDate;
        this.accessTime = accessTime;
    }

    @Override
    public String toString() {
        return "TimeMessage {" +
                "modificationDate=" + modificationDate +
                ", accessTime=" + accessTime +
                '}';
    }
}
