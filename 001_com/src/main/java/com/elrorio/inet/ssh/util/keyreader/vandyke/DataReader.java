/*
 * Reads SSH-style length-prefixed fields from a byte stream, where each field is a 4-byte
 * big-endian length followed by that many bytes. The string and mpint readers both build on
 * readStringAsByteArray, so each call consumes exactly one field in stream order.
 */
package com.elrorio.inet.ssh.util.keyreader.vandyke;

import com.elrorio.util.Assert;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

public class DataReader {
    private final DataInputStream in;

    public DataReader(InputStream in) {
        Assert.notNull(in);
        this.in = new DataInputStream(in);
    }

    public int readInt() throws IOException {
        return in.readInt();
    }

    /**
     * A negative length, or one too large to allocate, is reported as IOException, because either
     * usually means wrong bytes were decoded.
     */
    public byte[] readStringAsByteArray() throws IOException {
        try {
            int length = readInt();
            byte[] data = new byte[length];
            in.readFully(data);
            return data;
        } catch (NegativeArraySizeException e) {
            throw new IOException("file corrupted or bad passphrase");
        } catch (OutOfMemoryError e) {
            throw new IOException("file corrupted or bad passphrase");
        }
    }

    public String readString() throws IOException {
        return new String(readStringAsByteArray(), StandardCharsets.US_ASCII);
    }

    public BigInteger readMpint() throws IOException {
        byte[] data = readStringAsByteArray();
        return new BigInteger(convertToPositive(data));
    }

    /**
     * Prepends a zero byte when the high bit is set so BigInteger reads the value as unsigned:
     * {0x80} becomes {0x00, 0x80}, which is 128 rather than -128.
     */
    private byte[] convertToPositive(byte[] data) {
        if (data[0] >= 0) {
            return data;
        }
        byte[] tmp = new byte[data.length + 1];
        System.arraycopy(data, 0, tmp, 1, data.length);
        return tmp;
    }

}
