/*
 * Writes and reads a single byte, with the static methods doing the work and the instance methods
 * boxing and unboxing around them for DataCodec.
 */
package com.elrorio.util.io.primitive;

import com.elrorio.util.IOTools;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ByteCodec implements DataCodec<Byte> {

    public static void writeValue(byte value, OutputStream out) throws IOException {
        // OutputStream.write(int) keeps only the low eight bits, so a byte of -1 goes out as 0xFF.
        out.write(value);
    }

    public static byte readValue(InputStream in) throws IOException {
        return (byte) IOTools.read(in);
    }

    public void write(Byte data, OutputStream out) throws IOException {
        writeValue(data, out);
    }

    public Byte read(InputStream in) throws IOException {
        return readValue(in);
    }
}
