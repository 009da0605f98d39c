package com.elrorio.util;

/**
 * Counts work/resource usage limit until and determines when it is exceeded. One counts work units using
 * {@link #increment(long)} and checks used amount using {@link #isExceeded()}.
 */
public class Limit {

    /**
     * counter stays between 0 and value because increments are clamped to remained(), so
     * remained() is never negative.
     */
    private final long value;
    private long counter;

    public Limit(long value) {
        Parameters.assertGreaterOrEqual(value, 0, "Bad limit value.");
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    public long getCounter() {
        return counter;
    }

    /**
     * Returns remained limit value, i.e. difference between configured limit value and current counter value.
     *
     * @return remained limit
     */
    public long remained() {
        return value - counter;
    }

    /**
     * Increment usage counter.
     *
     * @return this limit to support method chaining
     */
    public Limit increment() {
        return increment(1);
    }

    /**
     * Increment usage counter for specified units.
     *
     * @param value units to increment counter by, actual increment value is limited by amount left before limit is reached
     * @return this limit to support method chaining
     * @see #remained()
     */
    public Limit increment(long value) {
        Parameters.assertGreaterOrEqual(value, 0, "Bad increment value.");
        // Units past the limit are dropped: with value 10 and counter 8, increment(5) leaves
        // counter at 10.
        value = Math.min(remained(), value);
        counter += value;
        return this;
    }

    /**
     * Reset usage counter.
     *
     * @return this limit to support method chaining
     */
    public Limit reset() {
        // value is kept; only usage starts over.
        counter = 0;
        return this;
    }

    /**
     * Checks usage counter is still in limit.
     * <p/>
     * For 0 limit this method will return {@code true}.
     *
     * @return {@code true} if current usage counter has reached configured limit
     */
    public boolean isExceeded() {
        // Reaching the limit counts as exceeded, so a limit of 0 is exceeded from the start.
        return value <= counter;
    }

    @Override
    public String toString() {
        return "Limit {" +
               "value=" + value +
               ", counter=" + counter +
               '}';
    }

}
