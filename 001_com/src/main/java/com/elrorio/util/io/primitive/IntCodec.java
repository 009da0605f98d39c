/*
 * Encodes an int as four bytes in big-endian or little-endian order, either through an EndianBits
 * helper that fills a four-byte array or by shifting out each byte directly; decoding reverses the
 * same order.
 */
package com.elrorio.util.io.primitive;

import com.elrorio.util.EndianBits;
import com.elrorio.util.IOTools;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IntCodec implements DataCodec<Integer> {

    public static void writeValue(int value, EndianBits bits, OutputStream out) throws IOException {
        byte[] data = bits.putInt(value, new byte[4], 0);
        out.write(data);
    }

    public static void writeBigEndianValue(int value, OutputStream out) throws IOException {
        // write(int) keeps the low eight bits of its argument, so each shift selects one byte;
        // 0x01020304 goes out as 01 02 03 04.
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    public static void writeLittleEndianValue(int value, OutputStream out) throws IOException {
        out.write(value);
        out.write(value >>> 8);
        out.write(value >>> 16);
        out.write(value >>> 24);
    }

    public static int readValue(EndianBits bits, InputStream in) throws IOException {
        byte[] data = IOTools.read(new byte[4], in);
        return bits.getInt(data, 0);
    }

    public static int readBigEndianValue(InputStream in) throws IOException {
        // The four reads are shifted into place and ORed, so bytes 01 02 03 04 give 0x01020304.
        int value = IOTools.read(in) << 24;
        value |= IOTools.read(in) << 16;
        value |= IOTools.read(in) << 8;
        value |= IOTools.read(in);
        return value;
    }

    public static int readLittleEndianValue(InputStream in) throws IOException {
        // Same scheme with the significance reversed: bytes 04 03 02 01 read here give 0x01020304.
        int value = IOTools.read(in);
        value |= IOTools.read(in) << 8;
        value |= IOTools.read(in) << 16;
        value |= IOTools.read(in) << 24;
        return value;
    }

    private final EndianBits bits;

    public IntCodec(EndianBits bits) {
        this.bits = bits;
    }

    public void write(Integer data, OutputStream out) throws IOException {
        writeValue(data, bits, out);
    }

    public Integer read(InputStream in) throws IOException {
        return readValue(bits, in);
    }
}
