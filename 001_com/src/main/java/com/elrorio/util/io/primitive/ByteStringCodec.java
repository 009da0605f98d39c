/*
 * Encodes a string in a chosen charset and stores the bytes through ByteArrayCodec, so the
 * one-byte prefix counts encoded bytes, not characters, and caps each string at 255 bytes; reading
 * decodes those bytes with the same charset.
 */
package com.elrorio.util.io.primitive;

import com.elrorio.util.Parameters;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class ByteStringCodec implements DataCodec<String> {

    public static void writeValue(String value, Charset charset, OutputStream out) throws IOException {
        ByteArrayCodec.writeValue(value.getBytes(charset), out);
    }

    public static String readValue(Charset charset, InputStream in) throws IOException {
        byte[] data = ByteArrayCodec.readValue(in);
        return new String(data, charset);
    }

    /**
     * Fixed at construction and used in both directions, so data reads back correctly only through
     * an instance with the same charset.
     */
    private final Charset charset;

    public ByteStringCodec(Charset charset) {
        Parameters.assertNotNull(charset);
        this.charset = charset;
    }

    public String read(InputStream in) throws IOException {
        return readValue(charset, in);
    }

    public void write(String value, OutputStream out) throws IOException {
        writeValue(value, charset, out);
    }
}
