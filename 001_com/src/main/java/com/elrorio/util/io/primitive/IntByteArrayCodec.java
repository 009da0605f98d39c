/*
 * Writes a byte array, or a slice of one, as a four-byte length followed by the bytes. The length
 * is written big-endian, little-endian or in the order of a given EndianBits. Reading decodes the
 * length the same way and fills a new array of that size. An instance fixes the EndianBits at
 * construction so its reads and writes agree.
 */
package com.elrorio.util.io.primitive;

import com.elrorio.util.EndianBits;
import com.elrorio.util.IOTools;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IntByteArrayCodec implements DataCodec<byte[]> {

    public static void writeValue(byte[] value, int offset, int length, EndianBits bits, OutputStream out)
            throws IOException {
        // The prefix holds the slice length, not the whole array's: writing 3 bytes from offset 5
        // of a 10-byte array gives prefix 3 and those 3 bytes.
        IntCodec.writeValue(length, bits, out);
        out.write(value, offset, length);
    }

    public static void writeValue(byte[] value, EndianBits bits, OutputStream out) throws IOException {
        writeValue(value, 0, value.length, bits, out);
    }

    public static void writeBigEndianValue(byte[] value, int offset, int length, OutputStream out) throws IOException {
        IntCodec.writeBigEndianValue(length, out);
        out.write(value, offset, length);
    }

    public static void writeBigEndianValue(byte[] value, OutputStream out) throws IOException {
        writeBigEndianValue(value, 0, value.length, out);
    }

    public static void writeLittleEndianValue(byte[] value, int offset, int length, OutputStream out) throws IOException {
        IntCodec.writeLittleEndianValue(length, out);
        out.write(value, offset, length);
    }

    public static void writeLittleEndianValue(byte[] value, OutputStream out) throws IOException {
        writeLittleEndianValue(value, 0, value.length, out);
    }

    public static byte[] readValue(EndianBits bits, InputStream in) throws IOException {
        int length = IntCodec.readValue(bits, in);
        // The stored length alone sizes the array, so the reader must use the writer's byte order;
        // a big-endian prefix 00 00 00 05 read as little-endian gives 83886080.
        return IOTools.read(new byte[length], in);
    }

    public static byte[] readBigEndianValue(InputStream in) throws IOException {
        int length = IntCodec.readBigEndianValue(in);
        return IOTools.read(new byte[length], in);
    }

    public static byte[] readLittleEndianValue(InputStream in) throws IOException {
        int length = IntCodec.readLittleEndianValue(in);
        return IOTools.read(new byte[length], in);
    }

    private final EndianBits bits;

    public IntByteArrayCodec(EndianBits bits) {
        this.bits = bits;
    }

    public void write(byte[] data, OutputStream out) throws IOException {
        writeValue(data, bits, out);
    }

    public byte[] read(InputStream in) throws IOException {
        return readValue(bits, in);
    }
}
