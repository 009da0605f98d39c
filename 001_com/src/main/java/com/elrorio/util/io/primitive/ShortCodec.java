package com.elrorio.util.io.primitive;

import com.elrorio.util.EndianBits;
import com.elrorio.util.IOTools;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ShortCodec implements DataCodec<Short> {

    public static void writeValue(short value, EndianBits bits, OutputStream out) throws IOException {
        out.write(bits.putShort(value, new byte[2], 0));
    }

    public static void writeBigEndianValue(short value, OutputStream out) throws IOException {
        out.write(value >>> 8);
        out.write(value);
    }

    public static short readValue(EndianBits bits, InputStream in) throws IOException {
        byte[] data = IOTools.read(new byte[2], in);
        return bits.getShort(data, 0);
    }

    public static short readBigEndianValue(InputStream in) throws IOException {
        int value = IOTools.read(in) << 8;
        value |= IOTools.read(in);
        return (short) value;
    }

    private final EndianBits bits;

    public ShortCodec(EndianBits bits) {
        this.bits = bits;
    }

    public void write(Short data, OutputStream out) throws IOException {
        writeValue(data, bits, out);
    }

    public Short read(InputStream in) throws IOException {
        return readValue(bits, in);
    }
}
