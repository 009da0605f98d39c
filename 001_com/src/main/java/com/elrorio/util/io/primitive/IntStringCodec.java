/*
 * Stores a string as its bytes in a given charset behind a four-byte length from
 * IntByteArrayCodec, so the prefix counts encoded bytes rather than characters; reading decodes
 * the bytes with the charset. Byte order comes from an EndianBits or from the big-endian and
 * little-endian method pairs.
 */
package com.elrorio.util.io.primitive;

import com.elrorio.util.EndianBits;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class IntStringCodec implements DataCodec<String> {

    public static void writeValue(String value, EndianBits bits, Charset charset, OutputStream out)
            throws IOException {
        // In UTF-8 "é" is one character but two bytes, so the prefix written is 2.
        IntByteArrayCodec.writeValue(value.getBytes(charset), bits, out);
    }

    public static void writeBigEndianValue(String value, Charset charset, OutputStream out) throws IOException {
        IntByteArrayCodec.writeBigEndianValue(value.getBytes(charset), out);
    }

    public static void writeLittleEndianValue(String value, Charset charset, OutputStream out) throws IOException {
        IntByteArrayCodec.writeLittleEndianValue(value.getBytes(charset), out);
    }

    public static String readValue(EndianBits bits, Charset charset, InputStream in) throws IOException {
        return new String(IntByteArrayCodec.readValue(bits, in), charset);
    }

    public static String readBigEndianValue(Charset charset, InputStream in) throws IOException {
        return new String(IntByteArrayCodec.readBigEndianValue(in), charset);
    }

    public static String readLittleEndianValue(Charset charset, InputStream in) throws IOException {
        return new String(IntByteArrayCodec.readLittleEndianValue(in), charset);
    }

    private final EndianBits bits;
    private final Charset charset;

    /**
     * Both settings are fixed per instance, and data reads back correctly only with the byte order
     * and charset used to write it.
     */
    public IntStringCodec(EndianBits bits, Charset charset) {
        this.bits = bits;
        this.charset = charset;
    }

    public void write(String data, OutputStream out) throws IOException {
        writeValue(data, bits, charset, out);
    }

    public String read(InputStream in) throws IOException {
        return readValue(bits, charset, in);
    }
}
