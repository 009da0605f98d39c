/*
 * Keeps a fixed-size circular FIFO of bytes that shifts out its oldest byte when a new one arrives
 * while it is full. Read and write positions wrap to zero at the array end, and count tracks how
 * many bytes are held.
 */
package com.elrorio.util.io;

import com.elrorio.util.Parameters;

public class ShiftByteBuffer {

    private final byte[] buffer;

    private int writePosition;
    private int readPosition;
    private int count;

    public ShiftByteBuffer(int size) {
        Parameters.assertGreater(size, 0L, "Bad buffer size value.");
        buffer = new byte[size];
    }

    public int size() {
        return buffer.length;
    }

    public boolean full() {
        return count == buffer.length;
    }

    public boolean empty() {
        return count == 0;
    }

    public int put(int data) {
        // Example with size 2: putting 1, 2 and then 3 returns -1, -1 and then 1, leaving 2 and 3
        // with both positions at index 1.
        int shifted = full() ? get() : -1;
        buffer[writePosition] = (byte) data;
        ++writePosition;
        adjustWritePosition();
        ++count;

        return shifted;
    }

    public int get() {
        if (empty()) {
            return -1;
        }

        // Masking returns an unsigned value from 0 to 255, so -1 can only mean empty.
        int data = buffer[readPosition] & 0xff;
        ++readPosition;
        adjustReadPosition();
        --count;

        return data;
    }

    public void clear() {
        // The stored bytes are left in place; resetting the positions and the count is enough to
        // make them unreachable.
        writePosition = 0;
        readPosition = 0;
        count = 0;
    }

    public boolean equalsTo(byte[] data) {
        return equalsTo(data, 0, data.length);
    }

    public boolean equalsTo(byte[] data, int offset, int length) {
        if (length != count) {
            return false;
        }

        // Bytes are compared in FIFO order from the oldest, wrapping past the array end, and a
        // different count fails at once.
        for (int i = 0, position = readPosition; i < length; ++i, ++position) {
            if (position == buffer.length) {
                position = 0;
            }
            if (data[offset + i] != buffer[position]) {
                return false;
            }
        }
        return true;
    }

    private void adjustWritePosition() {
        if (writePosition == buffer.length) {
            writePosition = 0;
        }
    }

    private void adjustReadPosition() {
        if (readPosition == buffer.length) {
            readPosition = 0;
        }
    }
}
