/*
 * Ring buffer of primitive ints that keeps the latest bufferSize values. put writes at position
 * and wraps it to zero, setting overflow on the first wrap. filled reports position before the
 * wrap and the full capacity after it. reset rewinds the indices without clearing the data.
 * iterator() passes the current position and overflow to the nested Iterator, which reads oldest
 * first.
 */
package com.elrorio.util.collections;

import com.elrorio.util.ArrayTools;

public class CircularIntBuffer {

    private final int[] data;
    private int position;
    private boolean overflow;

    public CircularIntBuffer(int bufferSize) {
        data = new int[bufferSize];
    }

    /**
     * Example with size 2: put 5, 6 wraps to position 0 with overflow set; put 7 gives [7, 6] with
     * position 1.
     */
    public void put(int value) {
        data[position++] = value;
        adjustPosition();
    }

    public IntIterator iterator() {
        return new Iterator(data, position, overflow);
    }

    public int size() {
        return data.length;
    }

    public int filled() {
        return overflow ? data.length : position;
    }

    public boolean isEmpty() {
        return filled() == 0;
    }

    public void reset() {
        position = 0;
        overflow = false;
    }

    @Override
    public String toString() {
        return "CircularIntBuffer {" +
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

    public static class Iterator extends IntArrayIterator {

        private final boolean overflow;
        private int read;

        /**
         * Hands the parent a start and a count: after a wrap it starts at position, the oldest
         * value, and counts the whole array; before a wrap it starts at 0 and counts position
         * values.
         */
        public Iterator(int[] data, int position, boolean overflow) {
            super(
                    data,
                    overflow ? position : 0,
                    overflow ? data.length : position);
            this.overflow = overflow;
        }

        @Override
        public boolean hasNext() {
            // Counts reads against length, because after a wrap the position runs off the array
            // end and restarts at 0, so it cannot be compared with length directly.
            return read < length;
        }

        @Override
        public int next() {
            int ret = super.next();
            read++;
            // Wraps the inherited position after each read, but only for a wrapped buffer.
            adjustPosition();
            return ret;
        }

        @Override
        public void reset() {
            // read must also be cleared, since hasNext depends on it.
            super.reset();
            read = 0;
        }

        @Override
        public String toString() {
            return "Iterator {" +
                    "overflow=" + overflow +
                    ", read=" + read +
                    '}';
        }

        private void adjustPosition() {
            if (position >= data.length && overflow) {
                position = 0;
            }
        }
    }
}
