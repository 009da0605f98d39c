package com.elrorio.inet.util;

/**
 * This Codec implementation provides methods for encoding a byte array
 * into an array of char and for decoding an array of char into a
 * byte array compatible with the source data used for encoding
 * using the UUEncode algorithm. This class is thread safe.
 *
 */
public class Uuencode implements Codec {
    private static char[] encmap = new char[64];
    private static byte[] decmap;

    static {
        for (int i = 0; i < encmap.length; i++) {
            encmap[i] = (char) (' ' + i);
        }

        decmap = new byte[128];
        for (int i = 0; i < encmap.length; i++) {
            decmap[encmap[i]] = (byte) i;
        }
    }

    public Uuencode() {
    }

    /**
     * Encodes the provided data into an ASCII 6-bit array using the UUencode algorithm
     *
     * @param contents The byte[] data to be encoded.
     * @return The encoded contents.
     */
    public char[] encode(byte[] contents) {
        if (contents == null) {
            return null;
        }

        if (contents.length == 0) {
            return new char[0];
        }

        int line_len = 45;
        char[] nl = System.getProperty("line.separator", "\n").toCharArray();
        char[] dest = new char[((contents.length + 2) / 3) * 4 + ((contents.length + line_len - 1) / line_len) * (nl.length + 1)];
        int didx = 0;
        int sidx = 0;

        while (true) {
            if (sidx + line_len < contents.length) {
                //  Write a long line of data
                dest[didx++] = encmap[line_len];
                int end = sidx + line_len;
                while (sidx < end) {
                    dest[didx++] = encmap[(contents[sidx] >>> 2) & 0x3F];
                    dest[didx++] = encmap[((contents[sidx] << 4) & 0x3F) | ((contents[sidx + 1] >>> 4) & 0xF)];
                    dest[didx++] = encmap[((contents[sidx + 1] << 2) & 0x3F) | ((contents[sidx + 2] >>> 6) & 0x3)];
                    dest[didx++] = encmap[contents[sidx + 2] & 0x3F];
                    sidx += 3;
                }
                for (int i = 0; i < nl.length; i++) {
                    dest[didx++] = nl[i];
                }
            } else {
                break;
            }
        }

        //  Write the last line of data
        dest[didx++] = encmap[contents.length - sidx];
        while (sidx + 2 < contents.length) {
            dest[didx++] = encmap[(contents[sidx] >>> 2) & 0x3F];
            dest[didx++] = encmap[((contents[sidx] << 4) & 0x3F) | ((contents[sidx + 1] >>> 4) & 0xF)];
            dest[didx++] = encmap[((contents[sidx + 1] << 2) & 0x3F) | ((contents[sidx + 2] >>> 6) & 0x3)];
            dest[didx++] = encmap[contents[sidx + 2] & 0x3F];
            sidx += 3;
        }
        if (sidx < contents.length - 1) {
            dest[didx++] = encmap[(contents[sidx] >>> 2) & 0x3F];
            dest[didx++] = encmap[((contents[sidx] << 4) & 0x3F) | ((contents[sidx + 1] >>> 4) & 0xF)];
            dest[didx++] = encmap[(contents[sidx + 1] << 2) & 0x3F];
            dest[didx++] = encmap[0];
        } else if (sidx < contents.length) {
            dest[didx++] = encmap[(contents[sidx] >>> 2) & 0x3F];
            dest[didx++] = encmap[(contents[sidx] << 4) & 0x3F];
            dest[didx++] = encmap[0];
            dest[didx++] = encmap[0];
        }
        for (int i = 0; i < nl.length; i++) {
            dest[didx++] = nl[i];
        }

        if (didx != dest.length) {
            throw new Error("Calculated " + dest.length + " chars but wrote " + didx + " chars!");
        }
        return dest;
    }

    /**
     * Decodes the provided UU encoded 6-bit data
     *
     * @param contents The content to be decoded.
     * @return The decoded data (byte[]).
     */
    public byte[] decode(char[] contents) {
        if (contents == null) {
            return null;
        }

        byte[] dest;
        dest = new byte[(contents.length / 4) * 3];
        int sidx = 0, didx = 0;
        while (sidx < contents.length) {
            int len = decmap[contents[sidx++]];
            int end = didx + len;
            while (didx + 2 < end) {
                byte A = decmap[contents[sidx]];
                byte B = decmap[contents[sidx + 1]];
                byte C = decmap[contents[sidx + 2]];
                byte D = decmap[contents[sidx + 3]];

                dest[didx++] = (byte) (((A << 2) & 0xFF) | ((B >>> 4) & 0x3));
                dest[didx++] = (byte) (((B << 4) & 0xFF) | ((C >>> 2) & 0xF));
                dest[didx++] = (byte) (((C << 6) & 0xFF) | ((D >>> 0) & 0x3F));
                sidx += 4;
            }
            if (didx < end) {
                byte A = decmap[contents[sidx]];
                byte B = decmap[contents[sidx + 1]];

                dest[didx++] = (byte) (((A << 2) & 0xFF) | ((B >>> 4) & 0x3));
            }
            if (didx < end) {
                byte B = decmap[contents[sidx + 1]];
                byte C = decmap[contents[sidx + 2]];

                dest[didx++] = (byte) (((B << 4) & 0xFF) | ((C >>> 2) & 0xF));
            }

            while (sidx < contents.length && contents[sidx] != '\n' && contents[sidx] != '\r') {
                ++sidx;
            }
            while (sidx < contents.length && (contents[sidx] == '\n' || contents[sidx] == '\r')) {
                ++sidx;
            }
        }

        byte[] tmp = new byte[didx];
        System.arraycopy(dest, 0, tmp, 0, didx);
        return tmp;
    }
}
