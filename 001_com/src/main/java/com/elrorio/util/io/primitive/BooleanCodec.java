/*
 * Encodes a boolean as one byte, 1 for true and 0 for false, and decodes any nonzero byte as true;
 * the static methods do the work and the instance methods adapt them to DataCodec.
 */
package com.elrorio.util.io.primitive;

import com.elrorio.util.IOTools;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BooleanCodec implements DataCodec<Boolean> {

    public static void writeValue(boolean value, OutputStream out) throws IOException {
        out.write(value ? 1 : 0);
    }

    public static boolean readValue(InputStream in) throws IOException {
        return IOTools.read(in) != 0;
    }

    public void write(Boolean data, OutputStream out) throws IOException {
        // Unboxing means a null Boolean fails here with NullPointerException.
        writeValue(data, out);
    }

    public Boolean read(InputStream in) throws IOException {
        return readValue(in) ? Boolean.TRUE : Boolean.FALSE;
    }
}
