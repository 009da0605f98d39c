/*
 * Converts bytes to and from the standard Base64 alphabet, with '=' as padding. The stream methods
 * do the work, and the byte-array overloads wrap the given range in a ByteArrayInputStream and
 * return what was collected in a ByteArrayOutputStream. The encoder turns each group of three
 * input bytes into four characters. The decoder turns four alphabet characters back into up to
 * three bytes. Both use forwardMap and its inverse, reverseMap, which the static initializer
 * builds.
 */
package com.pelvonia.asteria.usutils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Base64 {

    private Base64() {
    }

    // ================================================================
    // Write outputs
    // ================================================================

    public static byte[] encode(byte[] data) {
        return encode(data, 0, data.length, false);
    }

    public static byte[] encode(byte[] data, int offset, int len) {
        return encode(data, offset, len, false);
    }

    /**
     * An IOException from the stream encoder is dropped here, so the result holds only what was
     * written before it.
     */
    public static byte[] encode(byte[] data, int offset, int len, boolean useLineBreaks) {
        ByteArrayInputStream in = new ByteArrayInputStream(data, offset, len);
        ByteArrayOutputStream b64 = new ByteArrayOutputStream();
        try {
            encode(in, b64, useLineBreaks);
        } catch (IOException ex) {
        }
        return b64.toByteArray();
    }

    public static void encode(InputStream in, OutputStream out, boolean useLineBreaks) throws IOException {
        int[] buffer = new int[3];
        int column = 0;
        boolean eof = false;
        while (!eof) {
            buffer[0] = in.read();
            // Input that ends on a three-byte boundary stops here with no padding, and empty input
            // writes nothing.
            if (buffer[0] == -1) {
                break;
            }
            buffer[1] = in.read();
            buffer[2] = in.read();

            // Splits 24 bits into four 6-bit indices; for "Ma" (0x4D, 0x61) the indices are 19, 22
            // and 4, giving "TWE=".
            out.write(forwardMap[buffer[0] >> 2]);
            if (buffer[1] != -1) {
                out.write(forwardMap[((buffer[0] << 4) & 0x30) | (buffer[1] >> 4)]);
                if (buffer[2] != -1) {
                    out.write(forwardMap[((buffer[1] << 2) & 0x3c) | (buffer[2] >> 6)]);
                    out.write(forwardMap[buffer[2] & 0x3f]);
                } else {
                    // Two bytes were left: the low four bits of the second byte make the third
                    // character, and one '=' pads the group.
                    out.write(forwardMap[((buffer[1] << 2) & 0x3c)]);
                    out.write('=');
                    eof = true;
                }
            } else {
                // One byte was left: its low two bits make the second character, and two '=' pad
                // the group.
                out.write(forwardMap[((buffer[0] << 4) & 0x30)]);
                out.write('=');
                out.write('=');
                eof = true;
            }
            column += 4;
            // A CRLF follows every 19 groups, so each full line holds 76 characters.
            if (useLineBreaks && column >= 76) {
                out.write('\r');
                out.write('\n');
                column = 0;
            }
        }
    }

    // ================================================================
    // Read inputs
    // ================================================================

    public static byte[] decode(byte[] data) {
        return decode(data, 0, data.length);
    }

    /**
     * A character that is neither in the alphabet nor whitespace nor '=' makes the stream decoder
     * throw; that exception is dropped here, so the bytes decoded before it are returned.
     */
    public static byte[] decode(byte[] data, int offset, int len) {
        ByteArrayInputStream b64 = new ByteArrayInputStream(data, offset, len);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            decode(b64, out);
        } catch (IOException ex) {
        }
        return out.toByteArray();
    }

    private static int nextChar(InputStream in) throws IOException {
        // Get next valid Base64 char from the stream, or -1 on EOF
        int r = -1;
        while (r == -1) {
            int c = in.read();
            if (c == -1) {
                return -1;
            }
            // c is 0 to 255 here, and reverseMap holds -1 for every non-alphabet byte, so
            // whitespace and '=' loop to the next read while anything else throws.
            r = reverseMap[c];
            if (r == -1 && // not whitespace
                    c != ' ' && c != '\n' && c != '\r' &&
                    c != '\t' && c != '\f' && c != '=') {
                throw new IOException("Bad Base64 character: " + c);
            }
        }
        return r;
    }

    public static void decode(InputStream in, OutputStream out) throws IOException {
        int[] buffer = new int[4];
        boolean eof = false;
        while (!eof) {
            // Read four chars or EOF
            buffer[0] = nextChar(in);
            // Fewer than two characters cannot form a byte, so a lone trailing character yields no
            // output.
            if (buffer[0] == -1) {
                break;
            }
            buffer[1] = nextChar(in);
            if (buffer[1] == -1) {
                break;
            }
            buffer[2] = nextChar(in);
            // Because '=' is skipped by nextChar, padding shows up only as end of input, returned
            // as -1.
            buffer[3] = nextChar(in);

            // write(int) keeps only the low eight bits. For "TWE=", (19<<2)|(22>>4) gives 0x4D,
            // and (22<<4)|(4>>2) gives 353, which is written as 0x61.
            out.write((buffer[0] << 2) | (buffer[1] >> 4));
            if (buffer[2] != -1) {
                out.write((buffer[1] << 4) | (buffer[2] >> 2));
                if (buffer[3] != -1) {
                    out.write((buffer[2] << 6) | buffer[3]);
                } else {
                    eof = true;  // EOF after two bytes
                }
            } else {
                eof = true;  // EOF after one byte
            }
        }
    }

    /**
     * Test harness
     */
    public static void main(String[] args) {
        // Encodes the file named by the first argument with line breaks, prints it, then decodes
        // that output and prints it to show the round trip.
        try {
            // Encoding
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            encode(new FileInputStream(args[0]), bos, true);
            System.out.println(new String(bos.toByteArray()));
            // Decoding
            ByteArrayOutputStream decoded = new ByteArrayOutputStream();
            decode(new ByteArrayInputStream(bos.toByteArray()), decoded);
            System.out.println(new String(decoded.toByteArray()));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static final byte[] forwardMap = new byte[]{
            'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M',
            'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z',
            'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm',
            'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z',
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '+', '/'
    };
    /**
     * Indexed by the unsigned byte value that InputStream.read returns; maps each alphabet
     * character to its 6-bit value.
     */
    private static final byte[] reverseMap = new byte[256];

    static {
        for (int i = 0; i < reverseMap.length; i++) {
            reverseMap[i] = -1;
        }
        for (int i = 0; i < forwardMap.length; i++) {
            reverseMap[forwardMap[i]] = (byte) i;
        }
    }
}
