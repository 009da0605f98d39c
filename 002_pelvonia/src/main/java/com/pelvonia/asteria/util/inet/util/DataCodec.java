package com.pelvonia.asteria.util.inet.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads and writes the primitive values of the SSH wire format (RFC 4251): bytes, booleans,
 * big-endian uint32/uint64, length-prefixed byte strings, name-lists and mpints. Reads throw
 * EOFException when the stream ends before a value is complete.
 */
public final class DataCodec {

    private DataCodec() {
    }

    /** Casts each char to its low byte, as the legacy mail protocols expect for ASCII secrets. */
    public static byte[] castToBytes(char[] chars) {
        byte[] bytes = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            bytes[i] = (byte) chars[i];
        }
        return bytes;
    }

    public static byte readByteValue(InputStream in) throws IOException {
        return (byte) readByteValueAsInt(in);
    }

    /** @return the next byte as 0..255 */
    public static int readByteValueAsInt(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    public static void writeByteValue(byte value, OutputStream out) throws IOException {
        out.write(value);
    }

    public static boolean readBooleanValue(InputStream in) throws IOException {
        return readByteValueAsInt(in) != 0;
    }

    public static void writeBooleanValue(boolean value, OutputStream out) throws IOException {
        out.write(value ? 1 : 0);
    }

    /** Reads exactly length bytes. */
    public static byte[] readByteArrayValue(int length, InputStream in) throws IOException {
        byte[] data = new byte[length];
        int off = 0;
        while (off < length) {
            int n = in.read(data, off, length - off);
            if (n < 0) {
                throw new EOFException();
            }
            off += n;
        }
        return data;
    }

    public static int readBigEndianIntValue(InputStream in) throws IOException {
        byte[] b = readByteArrayValue(4, in);
        return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
    }

    public static void writeBigEndianIntValue(int value, byte[] buffer, int offset) {
        buffer[offset] = (byte) (value >>> 24);
        buffer[offset + 1] = (byte) (value >>> 16);
        buffer[offset + 2] = (byte) (value >>> 8);
        buffer[offset + 3] = (byte) value;
    }

    public static void writeBigEndianIntValue(int value, OutputStream out) throws IOException {
        byte[] b = new byte[4];
        writeBigEndianIntValue(value, b, 0);
        out.write(b);
    }

    public static long readBigEndianLongValue(InputStream in) throws IOException {
        long high = readBigEndianIntValue(in) & 0xFFFFFFFFL;
        long low = readBigEndianIntValue(in) & 0xFFFFFFFFL;
        return (high << 32) | low;
    }

    public static void writeBigEndianLongValue(long value, OutputStream out) throws IOException {
        writeBigEndianIntValue((int) (value >>> 32), out);
        writeBigEndianIntValue((int) value, out);
    }

    /** Reads a uint32 length followed by that many bytes (SSH "string"). */
    public static byte[] readBigEndianByteValue(InputStream in) throws IOException {
        int length = readBigEndianIntValue(in);
        if (length < 0) {
            throw new IOException("Invalid string length " + (length & 0xFFFFFFFFL));
        }
        return readByteArrayValue(length, in);
    }

    public static void writeBigEndianByteValue(byte[] value, OutputStream out) throws IOException {
        writeBigEndianByteValue(value, 0, value.length, out);
    }

    public static void writeBigEndianByteValue(byte[] value, int offset, int length, OutputStream out)
            throws IOException {
        writeBigEndianIntValue(length, out);
        out.write(value, offset, length);
    }

    /** SSH name-list: a string holding comma-separated names; an empty string is an empty list. */
    public static List<String> readStringListValue(InputStream in, Charset charset) throws IOException {
        String s = new String(readBigEndianByteValue(in), charset);
        if (s.isEmpty()) {
            return new ArrayList<String>();
        }
        return new ArrayList<String>(Arrays.asList(s.split(",")));
    }

    public static void writeStringListValue(List<String> value, Charset charset, OutputStream out)
            throws IOException {
        writeBigEndianByteValue(String.join(",", value).getBytes(charset), out);
    }

    /** SSH mpint: a string holding the two's complement big-endian value; empty is zero. */
    public static BigInteger readBigIntegerValue(InputStream in) throws IOException {
        byte[] data = readBigEndianByteValue(in);
        return data.length == 0 ? BigInteger.ZERO : new BigInteger(data);
    }

    public static void writeBigIntegerValue(BigInteger value, OutputStream out) throws IOException {
        byte[] data = value.signum() == 0 ? new byte[0] : value.toByteArray();
        writeBigEndianByteValue(data, out);
    }
}
