package com.elrorio.util;

import java.util.Arrays;
import java.util.Comparator;

public final class ArrayTools {

    /**
     * Copies length bytes from src at srcOffset into dst at dstOffset and returns dst.
     */
    public static byte[] copy(byte[] src, int srcOffset, byte[] dst, int dstOffset, int length) {
        System.arraycopy(src, srcOffset, dst, dstOffset, length);
        return dst;
    }

    /**
     * Returns a new array holding length bytes of src from offset.
     */
    public static byte[] copy(byte[] src, int offset, int length) {
        return copy(src, offset, new byte[length], 0, length);
    }

    /**
     * Fills the whole of dst from src at offset and returns dst.
     */
    public static byte[] copy(byte[] src, int offset, byte[] dst) {
        return copy(src, offset, dst, 0, dst.length);
    }

    /**
     * Fills the whole of dst from the start of src and returns dst.
     */
    public static byte[] copy(byte[] src, byte[] dst) {
        return copy(src, 0, dst, 0, dst.length);
    }

    /**
     * Whether the first length bytes of data end with suffix.
     */
    public static boolean ends(byte[] data, byte[] suffix, int length) {
        if (length < suffix.length || length > data.length) {
            return false;
        }
        int start = length - suffix.length;
        for (int i = 0; i < suffix.length; i++) {
            if (data[start + i] != suffix[i]) {
                return false;
            }
        }
        return true;
    }

    public static boolean starts(byte[] data, byte[] prefix) {
        if (data == null || data.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the first length bytes of both arrays are equal.
     */
    public static boolean equals(byte[] a, byte[] b, int length) {
        if (a.length < length || b.length < length) {
            return false;
        }
        int diff = 0;
        for (int i = 0; i < length; i++) {
            diff |= a[i] ^ b[i];
        }
        return diff == 0;
    }

    /**
     * Sorts the array in place and returns it.
     */
    public static <T> T[] sort(T[] data, Comparator<? super T> comparator) {
        Arrays.sort(data, comparator);
        return data;
    }

    public static String toString(Object[] data) {
        return Arrays.toString(data);
    }

    public static String toString(byte[] data) {
        return Arrays.toString(data);
    }

    public static String toString(int[] data) {
        return Arrays.toString(data);
    }

    public static String toString(long[] data) {
        return Arrays.toString(data);
    }

    private ArrayTools() {
    }
}
