/*
 * Static precondition checks that throw unchecked exceptions on failure. The numeric checks take
 * long, so int arguments widen without loss.
 */
package com.elrorio.util;

/**
 * Argument checks; a failed check throws IllegalArgumentException, or IllegalStateException for
 * {@link #isValidState}.
 */
public final class Assert {

    public static void notNull(Object value) {
        // Uses a fixed default message.
        notNull(value, "Null value.");
    }

    public static void notNull(Object value, String message) {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void isTrue(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void isFalse(boolean condition, String message) {
        // Negates and delegates, so a true condition throws IllegalArgumentException with the
        // given message.
        isTrue(!condition, message);
    }

    public static void greater(long value, long bound, String message) {
        // Strict: greater(5, 5, m) throws.
        isTrue(value > bound, message);
    }

    public static void greaterOrEqual(long value, long bound, String message) {
        isTrue(value >= bound, message);
    }

    public static void inRangeInclusive(long value, long lowerBound, long upperBound, String message) {
        // Both bounds pass: inRangeInclusive(10, 0, 10, m) passes, 11 throws.
        isTrue(value >= lowerBound && value <= upperBound, message);
    }

    /**
     * A valid string is not null and not empty.
     */
    public static void isValidString(String value) {
        isTrue(value != null && value.length() > 0, "Bad string value.");
    }

    public static void isValidState(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    private Assert() {
    }
}
