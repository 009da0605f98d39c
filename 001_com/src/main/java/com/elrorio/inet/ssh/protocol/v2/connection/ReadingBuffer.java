/*
 * Queues byte arrays in arrival order and serves them through read, counting unread bytes in
 * available. put appends, read copies from the front array, and currentBlock drops that array once
 * it is used up. close lets a drained buffer report -1 instead of 0.
 */
package com.elrorio.inet.ssh.protocol.v2.connection;

import com.elrorio.util.ArrayTools;

import java.util.LinkedList;
import java.util.List;

public class ReadingBuffer {

    private final List<byte[]> blocks;
    private int currentPosition;
    private volatile int available;
    private volatile boolean closed;

    public ReadingBuffer() {
        blocks = new LinkedList<>();
    }

    public int available() {
        return available;
    }

    public boolean empty() {
        return available == 0;
    }

    public void put(byte[] data) {
        // Skipping empty arrays keeps currentBlock from moving onto a front array that has nothing
        // to read.
        if (data.length == 0) {
            return;
        }
        blocks.add(data);
        available += data.length;
    }

    /**
     * Copies from one array per call, so the result can be below length even when more is queued:
     * with arrays of 3 and 5 bytes, read(buf, 0, 10) returns 3, then 5 on the next call.
     */
    public int read(byte[] buffer, int offset, int length) {
        if (empty()) {
            return closed ? -1 : 0;
        }
        byte[] currentBlock = currentBlock();
        int read = Math.min(currentBlock.length - currentPosition, length);
        ArrayTools.copy(currentBlock, currentPosition, buffer, offset, read);
        currentPosition += read;
        available -= read;
        return read;
    }

    public void close() {
        this.closed = true;
    }

    public boolean closed() {
        return closed;
    }

    @Override
    public String toString() {
        return "ReadingBuffer {"
                + "blocks=" + blocks
                + ", currentPosition=" + currentPosition
                + ", available=" + available
                + '}';
    }

    /**
     * Only reached while available is positive, so another array exists after a used-up one is
     * removed.
     */
    private byte[] currentBlock() {
        byte[] block = blocks.get(0);
        if (currentPosition < block.length) {
            return block;
        }
        blocks.remove(0);
        currentPosition = 0;
        return blocks.get(0);
    }

}
