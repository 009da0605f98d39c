/*
 * Progress event carrying the message number, the bytes read so far and the expected total; Pop
 * sends it during getMessage, where the total can be -1.
 */
package com.elrorio.inet.pop;

import java.util.EventObject;

public class PopMessageProgressEvent extends EventObject {
    private int msg;
    private long bytes;
    private long totalBytes;

    public PopMessageProgressEvent(Object source, int msg, long bytes, long totalBytes) {
        super(source);
        this.msg = msg;
        this.bytes = bytes;
        this.totalBytes = totalBytes;
    }

    public long getBytes() {
        return this.bytes;
    }

    public long getTotalBytes() {
        return this.totalBytes;
    }

    public int getMessageIndex() {
        return this.msg;
    }
}
