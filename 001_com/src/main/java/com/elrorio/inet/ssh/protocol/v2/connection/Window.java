/*
 * Tracks a window size that increase raises and decrease lowers, never below zero, and reports
 * through space how far it sits below its starting size.
 */
package com.elrorio.inet.ssh.protocol.v2.connection;

import com.elrorio.util.Parameters;

public class Window {

    private final long initialSize;
    private volatile long size;

    public Window(long size) {
        Parameters.assertGreaterOrEqual(size, 0L, "Bad size value.");
        this.initialSize = size;
        this.size = size;
    }

    public void increase(long value) {
        this.size += value;
    }

    public void decrease(int value) {
        // E.g. size 10 decreased by 25 becomes 0.
        this.size -= Math.min(this.size, value);
    }

    public long size() {
        return size;
    }

    /**
     * E.g. initial 100 and size 30 give 70; a size above the initial gives 0.
     */
    public long space() {
        return Math.max(this.initialSize - this.size, 0L);
    }

    @Override
    public String toString() {
        return "Window {" +
                "initialSize=" + this.initialSize +
                ", size=" + this.size +
                '}';
    }

}
