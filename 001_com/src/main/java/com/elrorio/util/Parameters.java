/*
 * Static argument checks for the entry of public methods, such as the null check in
 * Base64Format.parseData. Numeric bounds are taken as long.
 */
package com.elrorio.util;

/**
 * Argument checks for public methods. A failed check throws IllegalArgumentException, or
 * IllegalStateException for {@link #assertStateValid}.
 */
public final class Parameters {

    public static void assertNotNull(Object value) {
        if (value == null) {
            // The same fixed message for every null argument.
            throw new IllegalArgumentException("Null parameter.");
        }
    }

    public static void assertNotNull(Object value, String message) {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void assertTrue(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void assertFalse(boolean condition, String message) {
        assertTrue(!condition, message);
    }

    public static void assertGreater(long value, long bound, String message) {
        // Strict: a value equal to the bound throws.
        assertTrue(value > bound, message);
    }

    public static void assertGreaterOrEqual(long value, long bound, String message) {
        assertTrue(value >= bound, message);
    }

    public static void assertLesserOrEqual(long value, long bound, String message) {
        assertTrue(value <= bound, message);
    }

    public static void assertInRangeInclusive(long value, long lowerBound, long upperBound, String message) {
        // Both bounds pass: 10 in 0..10 passes, 11 throws.
        assertTrue(value >= lowerBound && value <= upperBound, message);
    }

    public static void assertStateValid(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * Checks that offset and length select a range inside data.
     */
    public static void assertArrayValid(byte[] data, int offset, int length) {
        // Null is rejected first, so data.length below is safe.
        assertNotNull(data);
        // Once length >= 0 holds, data.length - length cannot overflow, unlike offset + length.
        // With a 5-byte array, offset 2 and length 3 pass, offset 3 and length 3 throw.
        assertTrue(offset >= 0 && length >= 0 && offset <= data.length - length, "Bad array range.");
    }

    private Parameters() {
    }
}
