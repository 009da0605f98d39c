/*
 * Writes a byte array, or a slice of one, as one unsigned length byte followed by the bytes, and
 * reads it back by decoding that length first, so one value holds at most 255 bytes.
 */
package com.elrorio.util.io.primitive;

import com.elrorio.util.IOTools;
import com.elrorio.util.Parameters;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ByteArrayCodec implements DataCodec<byte[]> {

    public static void writeValue(byte[] value, int offset, int length, OutputStream out) throws IOException {
        // The length must fit the one-byte prefix, which read back as unsigned covers 0 to 255.
        Parameters.assertLesserOrEqual(length, 255L, "Bad data length.");
        ByteCodec.writeValue((byte) length, out);
        out.write(value, offset, length);
    }

    public static void writeValue(byte[] value, OutputStream out) throws IOException {
        writeValue(value, 0, value.length, out);
    }

    public static byte[] readValue(InputStream in) throws IOException {
        // Masking undoes the sign of the cast: a length of 200 is written as byte -56 and & 0xFF
        // turns it back into 200.
        int length = ByteCodec.readValue(in) & 0xFF;
        return IOTools.read(new byte[length], in);
    }

    public byte[] read(InputStream in) throws IOException {
        return readValue(in);
    }

    public void write(byte[] value, OutputStream out) throws IOException {
        ByteArrayCodec.writeValue(value, out);
    }
}
