/*
 * Converts DSA signatures between two forms. On the wire, a string holds r and s as two fixed
 * 20-byte values; DsaSignature holds a DER SEQUENCE of two INTEGERs. read builds the DER bytes
 * from the 40-byte blob. write takes r and s back out of the DER and pads or trims each to 20
 * bytes.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.keys;

import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.DsaSignature;
import com.elrorio.inet.ssh.protocol.v2.messages.Signature;
import com.elrorio.util.io.ByteArrayOutputStream;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DsaSignatureCodec implements DataCodec<Signature> {

    private static final int R_LENGTH = 20;
    private static final int S_LENGTH = 20;

    @Override
    public Signature read(InputStream in) throws IOException {
        byte[] blob = StringCodec.readValue(in);
        if (blob.length != R_LENGTH + S_LENGTH) {
            throw new IOException("Invalid DSA signature length: " + blob.length);
        }

        byte[] rData = createSignValue(blob, 0, R_LENGTH);
        byte[] sData = createSignValue(blob, R_LENGTH, S_LENGTH);

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The layout is 0x30 and the total length, then 0x02, a length and the bytes for r, and
        // the same for s. The 4 counts the two tags and two length bytes, and each length is
        // written as one byte.
        buffer.write(0x30);
        buffer.write(rData.length + sData.length + 4);
        buffer.write(0x02);
        buffer.write(rData.length);
        buffer.write(rData);

        buffer.write(0x02);
        buffer.write(sData.length);
        buffer.write(sData);

        return new DsaSignature(buffer.toByteArray());
    }

    @Override
    public void write(Signature value, OutputStream out) throws IOException {
        DsaSignature signature = (DsaSignature) value;
        // Parses at fixed offsets. Index 3 holds r's length and r starts at 4, so s's length sits
        // at rLength + 5 and its bytes start at rLength + 6.
        int rLength = signature.blob[3];
        byte[] rData = createSignDataValue(signature.blob, 4, rLength, R_LENGTH);

        int sLength = signature.blob[rLength + 5];
        byte[] sData = createSignDataValue(signature.blob, rLength + 6, sLength, S_LENGTH);

        byte[] blob = new byte[rData.length + sData.length];
        System.arraycopy(rData, 0, blob, 0, rData.length);
        System.arraycopy(sData, 0, blob, rData.length, sData.length);

        StringCodec.writeValue(blob, out);
    }

    /**
     * Strips leading zero bytes, then prepends one zero byte when the first remaining byte has its
     * high bit set, so the INTEGER stays positive. For example, 00 00 8F and 17 more bytes become
     * 00 8F plus those 17, which is 19 bytes. An all-zero value becomes the single byte 00.
     */
    private byte[] createSignValue(byte[] data, int offset, int length) {
        int off = offset;
        int len = length;

        while (len > 0 && data[off] == 0) {
            off++;
            len--;
        }

        boolean positive = len > 0 && data[off] > 0;
        int size = positive ? len : len + 1;
        int resultOff = positive ? 0 : 1;
        byte[] result = new byte[size];
        System.arraycopy(data, off, result, resultOff, len);
        return result;
    }

    /**
     * Drops leading bytes beyond resultLength and right-aligns the rest in a zero-filled array. A
     * 21-byte r loses its first byte, and a 19-byte r lands at offset 1.
     */
    private byte[] createSignDataValue(byte[] sign, int offset, int length, int resultLength) {
        int off = offset;
        int len = length;

        while (len > resultLength) {
            off++;
            len--;
        }

        byte[] result = new byte[resultLength];
        int resultOff = resultLength - len;
        System.arraycopy(sign, off, result, resultOff, len);
        return result;
    }
}
