/*
 * Encodes and decodes byte arrays and streams with MimeUtility transfer encodings such as base64
 * or quoted-printable. The byte-array methods print any exception and return null instead of
 * throwing; the stream methods pass MessagingException on to the caller.
 */
package com.pelvonia.asteria.util.mime;

import com.sun.mail.util.BASE64EncoderStream;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class Encoder {

    /**
     * Encodes into a buffer that drops one trailing CR LF, so the result ends with the last
     * encoded character rather than a line break.
     */
    public static byte[] encode(byte[] data, String encoding) {
        ByteArrayOutputStream out;

        try {
            out = new OutputStreamWithoutFinalNewLine();
            OutputStream os = MimeUtility.encode(out, encoding);
            os.write(data);
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return out.toByteArray();
    }

    public static OutputStream getEncoderOutputStream(OutputStream out, String encoding) throws MessagingException {
        if (encoding.equalsIgnoreCase("base64")) {
            // For base64, the returned stream's close flushes the encoder and then closes out.
            return new BASE64EncoderStream(out) {
                @Override
                public synchronized void close() throws IOException {
                    flush();
                    this.out.close();
                }
            };
        }
        return MimeUtility.encode(out, encoding);
    }

    public static byte[] decode(byte[] data, String encoding) {
        InputStream is;
        ByteArrayOutputStream out;
        ByteArrayInputStream in;
        byte[] ret = null;

        try {
            in = new ByteArrayInputStream(data);
            is = MimeUtility.decode(in, encoding);
            out = new ByteArrayOutputStream();
            int b = -1;

            // Copies one byte at a time until the decoder reports end of input.
            while ((b = is.read()) != -1) {
                out.write(b);
            }

            ret = out.toByteArray();

            out.close();
            is.close();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return ret;
    }

    public static InputStream getDecoderInputStream(InputStream in, String encoding) throws MessagingException {
        return MimeUtility.decode(in, encoding);
    }

    /**
     * Only toByteArray changes; the written bytes and size() still include the line break.
     */
    private static class OutputStreamWithoutFinalNewLine extends ByteArrayOutputStream {
        private static byte[] newline = { 0x0D, 0x0A };

        @Override
        public synchronized byte[] toByteArray() {
            // count > 2 keeps output that is nothing but CR LF. Example: 6 bytes ending in CR LF
            // give the first 4.
            if (count > 2 && buf[count - 2] == newline[0] && buf[count - 1] == newline[1]) {
                return Arrays.copyOf(buf, count - 2);
            } else {
                return super.toByteArray();
            }
        }
    }
}
