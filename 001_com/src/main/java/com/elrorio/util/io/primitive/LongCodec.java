/*
 * Encodes a long as eight bytes through an EndianBits helper, filling a new eight-byte array on
 * write and reading exactly eight bytes on read; the big-endian and little-endian methods pass
 * BigEndianBits.INSTANCE or LittleEndianBits.INSTANCE, and instances use the EndianBits given at
 * construction.
 */
package com.elrorio.util.io.primitive;

import com.elrorio.util.BigEndianBits;
import com.elrorio.util.EndianBits;
import com.elrorio.util.IOTools;
import com.elrorio.util.LittleEndianBits;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LongCodec implements DataCodec<Long> {

    public static void writeValue(long value, EndianBits bits, OutputStream out) throws IOException {
        byte[] data = bits.putLong(value, new byte[8], 0);
        out.write(data);
    }

    public static void writeBigEndianValue(long value, OutputStream out) throws IOException {
        writeValue(value, BigEndianBits.INSTANCE, out);
    }

    public static void writeLittleEndianValue(long value, OutputStream out) throws IOException {
        writeValue(value, LittleEndianBits.INSTANCE, out);
    }

    public static long readValue(EndianBits bits, InputStream in) throws IOException {
        // Reader and writer must agree on byte order: 1 written big-endian as 00 00 00 00 00 00 00
        // 01 reads as 1 big-endian but as 2 to the 56th little-endian.
        byte[] data = IOTools.read(new byte[8], in);
        return bits.getLong(data, 0);
    }

    public static long readBigEndianValue(InputStream in) throws IOException {
        return readValue(BigEndianBits.INSTANCE, in);
    }

    public static long readLittleEndianValue(InputStream in) throws IOException {
        return readValue(LittleEndianBits.INSTANCE, in);
    }

    private final EndianBits bits;

    public LongCodec(EndianBits bits) {
        this.bits = bits;
    }

    public void write(Long data, OutputStream out) throws IOException {
        writeValue(data, bits, out);
    }

    public Long read(InputStream in) throws IOException {
        return readValue(bits, in);
    }
}
