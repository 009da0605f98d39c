package com.elrorio.util;

import java.io.Serializable;

/**
 * Generates values sequentially.
 *
 */
public class Sequence implements Serializable {

    private Counter counter;

    /**
     * Allocates a new instance of {@code Sequence}.  Accepts lower and upper boundaries of
     * the range that this Sequence is going to use.
     *
     * @param lowerBound - lower boundary.
     * @param upperBound - upper boundary.
     */
    public Sequence(long lowerBound, long upperBound) {
        // Bounds and stepping are delegated entirely to Counter.
        counter = new Counter(lowerBound, upperBound, true);
    }

    /**
     * Creates a new instance with the same boundaries as another.
     *
     * @param that - sequence to be copied.
     */
    public Sequence(Sequence that) {
        // Only the bounds are taken from the other sequence, not its current position.
        this(that.getLowerBound(), that.getUpperBound());
    }


    /**
     * Returns lower boundary of the sequence.
     *
     * @return lower boundary.
     */
    public long getLowerBound() {
        return counter.getLowerBound();
    }

    /**
     * Returns upper boundary of the sequence.
     *
     * @return upper boundary.
     */
    public long getUpperBound() {
        return counter.getUpperBound();
    }

    /**
     * Returns the current value of this sequence and then increments it.
     *
     * @return sequence number.
     */
    public synchronized long nextValue() {
        // The value is read before it is stepped, so the first call returns the counter's initial
        // value. Synchronization makes the read and the step one atomic action.
        long value = counter.getValue();
        counter.increment();
        return value;
    }

    /**
     * Returns the current value of this sequence and then decrements it.
     *
     * @return sequence number.
     */
    public synchronized long previousValue() {
        long value = counter.getValue();
        counter.decrement();
        return value;
    }

    /**
     * Compares another object with this one.
     *
     * @param o - object to compare.
     * @return {@code true} in case of the equality, {@code false} - otherwise.
     */
    public boolean equals(Object o) {
        if(this == o) return true;
        // This requires the exact same class, so a subclass instance never equals a plain
        // Sequence.
        if(o == null || !getClass().equals(o.getClass())) return false;

        Sequence that = (Sequence)o;
        if(!counter.equals(that.counter)) return false;

        return true;
    }

    /**
     * Returns hash code of this Sequence.
     *
     * @return hash code
     */
    public int hashCode() {
        return counter.hashCode();
    }

    /**
     * Returns string representation of this object. (e.g., for debugging)
     *
     * @return string representation of this object.
     */
    public String toString() {
        return counter.toString();
    }
}
