/*
 * Keeps a long counter inside an inclusive range, optionally wrapping from one end to the other.
 * The constructor checks that upper is at least lower and starts at the lower bound. increment and
 * decrement change the shared value under the object's lock. Each one fails through
 * Parameters.assertStateValid when the matching incrementAllowed or decrementAllowed check is
 * false.
 */
package com.elrorio.util;

import java.io.Serializable;

public class Counter implements Serializable {
    private long lowerBound;
    private long upperBound;
    private long value;
    private boolean wrapped;

    public Counter(long lowerBound, long upperBound, boolean wrapped) {
        Parameters.assertGreaterOrEqual(upperBound, lowerBound, "bad bounds");
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        reset();
        this.wrapped = wrapped;
    }

    public Counter(Counter that) {
        // Copies only the bounds and wrap mode, so the new counter starts at the lower bound, not
        // at that.value.
        this(that.lowerBound, that.upperBound, that.wrapped);
    }

    public long getLowerBound() {
        return lowerBound;
    }

    public long getUpperBound() {
        return upperBound;
    }

    public boolean isWrapped() {
        return wrapped;
    }

    public synchronized long getValue() {
        return value;
    }

    public synchronized boolean incrementAllowed() {
        return wrapped || value != upperBound;
    }

    public synchronized boolean decrementAllowed() {
        return wrapped || value != lowerBound;
    }

    public synchronized void increment() {
        Parameters.assertStateValid(incrementAllowed(), "Upper bound reached.");

        // Wrap example with bounds 0..2: value 2 becomes 3, which equals upperBound + 1, so it
        // resets to 0. At a Long.MAX_VALUE bound both sides overflow alike, so the test still
        // holds.
        value++;
        if (wrapped && value == upperBound + 1) {
            value = lowerBound;
        }
    }

    public synchronized void decrement() {
        Parameters.assertStateValid(decrementAllowed(), "Lower bound reached.");

        value--;
        if (wrapped && value == lowerBound - 1) {
            value = upperBound;
        }
    }

    public synchronized void reset() {
        value = lowerBound;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Counter counter = (Counter) o;

        // Equality and hashCode use only the bounds, so counters with different current values or
        // wrap modes compare equal.
        if (lowerBound != counter.lowerBound) return false;
        if (upperBound != counter.upperBound) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = (int) (lowerBound ^ (lowerBound >>> 32));
        result = 29 * result + (int) (upperBound ^ (upperBound >>> 32));
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Counter {");
        sb.append("lowerBound=").append(lowerBound);
        sb.append(", upperBound=").append(upperBound);
        sb.append(", value=").append(value);
        sb.append(", wrapped=").append(wrapped);
        sb.append('}');
        return sb.toString();
    }
}
