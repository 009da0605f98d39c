/*
 * Fixed-capacity ring buffer that keeps the latest bufferSize values and overwrites the oldest
 * once full. put writes at position, wraps it to zero at the end and sets overflow, which stays
 * true until reset. iterator() takes a snapshot of position and overflow and yields values oldest
 * first. It reads the same array, so values overwritten by later puts show through.
 */
package com.elrorio.util.collections;

import com.elrorio.util.ArrayTools;

public class CircularBuffer<T> implements Iterable<T> {

    private final T[] data;
    private int position;
    private boolean overflow;

    public CircularBuffer(int bufferSize) {
        // Generic arrays cannot be created, so an Object array is cast. With a size of zero, the
        // first put throws ArrayIndexOutOfBoundsException.
        data = (T[])new Object[bufferSize];
    }

    /**
     * Example with size 3: after a, b, c, position is back at 0 and overflow is true; putting d
     * gives [d, b, c] with position 1.
     */
    public void put(T value) {
        data[position++] = value;
        adjustPosition();
    }

    @Override
    public java.util.Iterator<T> iterator() {
        return new Iterator<T>(data, position, overflow);
    }

    public int size() {
        return data.length;
    }

    /**
     * The number of valid values: position before the first wrap, the full capacity after it.
     */
    public int filled() {
        return overflow ? data.length : position;
    }

    public boolean isEmpty() {
        return filled() == 0;
    }

    /**
     * The array is not cleared: filled() and the iterator depend only on position and overflow, so
     * the old values just become unreachable.
     */
    public void reset() {
        position = 0;
        overflow = false;
    }

    @Override
    public String toString() {
        return "CircularBuffer {" +
                "data=" + ArrayTools.toString(data) +
                ", position=" + position +
                ", overflow=" + overflow +
                '}';
    }

    private void adjustPosition() {
        if (position >= data.length) {
            position = 0;
            overflow = true;
        }
    }

    public static class Iterator<T> implements java.util.Iterator<T> {

        private final T[] data;
        private final int initialPosition;
        private final int length;
        private int position;
        private final boolean overflow;
        private int read;

        public Iterator(T[] data, int position, boolean overflow) {
            this.data = data;
            // Once the buffer has wrapped, the oldest value sits at position, so reading starts
            // there and covers the whole array; before that it starts at 0 and covers only the
            // position values written.
            this.initialPosition = overflow ? position : 0;
            this.length = overflow ? data.length : position;
            this.position = initialPosition;
            this.overflow = overflow;
        }

        @Override
        public boolean hasNext() {
            return read < length;
        }

        @Override
        public T next() {
            // Example: with data [d, b, c], position 1 and overflow set, it yields b, c, then
            // wraps and yields d.
            T ret = data[position++];
            read++;
            adjustPosition();
            return ret;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        /**
         * Restarts from the start index fixed at creation; hasNext depends on read, so read is
         * cleared too.
         */
        public void reset() {
            position = initialPosition;
            read = 0;
        }

        @Override
        public String toString() {
            return "Iterator {" +
                    "data=" + ArrayTools.toString(data) +
                    ", initialPosition=" + initialPosition +
                    ", length=" + length +
                    ", position=" + position +
                    ", overflow=" + overflow +
                    ", read=" + read +
                    '}';
        }

        /**
         * Wraps only for a wrapped buffer; an unwrapped one stops after length reads, before the
         * array end.
         */
        private void adjustPosition() {
            if (position >= data.length && overflow) {
                position = 0;
            }
        }
    }
}
