package com.elrorio.util;

/**
 * A time limit in milliseconds that starts running when created.
 */
public class Timeout {
    private final long value;
    private final long start;

    public Timeout(long valueMillis) {
        this.value = valueMillis;
        this.start = System.currentTimeMillis();
    }

    public long getValue() {
        return value;
    }

    /**
     * Milliseconds left before the limit is reached, never below 0.
     */
    public long remainedTime() {
        return Math.max(0L, value - (System.currentTimeMillis() - start));
    }

    public boolean isExceeded() {
        return System.currentTimeMillis() - start >= value;
    }

    @Override
    public String toString() {
        return "Timeout {value=" + value + ", remained=" + remainedTime() + '}';
    }
}
