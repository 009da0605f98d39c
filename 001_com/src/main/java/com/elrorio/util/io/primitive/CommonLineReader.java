/*
 * Reads lines from a byte stream, ending a line at CR, LF or CR followed by LF, and returns each
 * without its terminator as a byte array, a decoded string or bytes copied into a caller's array.
 * The last character seen is kept across calls, so the LF of a CRLF pair, met at the start of the
 * next call, is skipped instead of producing an empty line. Lines longer than the limit are cut,
 * and the rest comes back on the next call. Closing closes the wrapped stream.
 */
package com.elrorio.util.io.primitive;

import com.elrorio.util.ArrayTools;
import com.elrorio.util.IOTools;
import com.elrorio.util.Parameters;
import com.elrorio.util.io.ByteArrayOutputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class CommonLineReader implements AutoCloseable {

    private static final int CR = 13;
    private static final int LF = 10;

    /**
     * Turns end of stream, which readLine reports as null, into an EOFException for callers that
     * require another line.
     */
    public static byte[] readLine(CommonLineReader reader) throws IOException {
        byte[] data = reader.readLine();
        if (data == null) {
            throw new EOFException();
        }
        return data;
    }

    public static String readLine(CommonLineReader reader, Charset charset) throws IOException {
        String data = reader.readLine(charset);
        if (data == null) {
            throw new EOFException();
        }
        return data;
    }

    private final InputStream in;
    private final int maxLineLength;
    private final ByteArrayOutputStream buffer;
    /**
     * Shared by all three readLine variants and consumeLF, so mixing them still treats a CRLF
     * split across calls as one terminator.
     */
    private int previousChar;

    public CommonLineReader(InputStream in, int maxLineLength) {
        Parameters.assertNotNull(in);
        this.in = in;
        Parameters.assertGreater(maxLineLength, 0, "Bad max line length.");
        this.maxLineLength = maxLineLength;
        this.buffer = new ByteArrayOutputStream();
    }

    public CommonLineReader(InputStream in) {
        this(in, Integer.MAX_VALUE);
    }

    /**
     * For "a\r\nb" the CR returns "a"; the next call skips the LF because previousChar is CR, then
     * returns "b" at end of stream, and a further call returns null. An empty line between two
     * terminators comes back as an empty array.
     */
    public byte[] readLine() throws IOException {
        buffer.reset();
        int ch;
        while ((ch = in.read()) != -1) {
            if (ch == CR) {
                previousChar = ch;
                return makeLine();
            }
            if (ch == LF && previousChar == CR) {
                previousChar = ch;
            } else if (ch == LF) {
                previousChar = ch;
                return makeLine();
            } else {
                buffer.write(ch);
                previousChar = ch;
            }
            // Checked after every byte, so with a limit of 3 the input "abcde\n" yields "abc" and
            // then "de".
            if (buffer.position() >= maxLineLength) {
                return makeLine();
            }
        }
        // Bytes left without a terminator still form a final line; null comes back only when
        // nothing was collected.
        return buffer.isEmpty() ? null : makeLine();
    }

    /**
     * Fills the given array, whose name hides the field, and returns the count; 0 means an empty
     * line, -1 means end of stream with nothing read, and a full array ends the line early.
     */
    public int readLine(byte[] buffer) throws IOException {
        int read = 0;
        int ch;
        while ((ch = in.read()) != -1) {
            if (ch == CR) {
                previousChar = ch;
                return read;
            }
            if (ch == LF && previousChar == CR) {
                previousChar = ch;
            } else if (ch == LF) {
                previousChar = ch;
                return read;
            } else {
                buffer[read++] = (byte) ch;
                previousChar = ch;
            }
            if (read >= buffer.length) {
                return read;
            }
        }
        return read != 0 ? read : -1;
    }

    public String readLine(Charset charset) throws IOException {
        buffer.reset();
        int ch;
        while ((ch = in.read()) != -1) {
            if (ch == CR) {
                previousChar = ch;
                return makeLine(charset);
            }
            if (ch == LF && previousChar == CR) {
                previousChar = ch;
            } else if (ch == LF) {
                previousChar = ch;
                return makeLine(charset);
            } else {
                buffer.write(ch);
                previousChar = ch;
            }
            if (buffer.position() >= maxLineLength) {
                return makeLine(charset);
            }
        }
        return buffer.isEmpty() ? null : makeLine(charset);
    }

    public void close() {
        IOTools.close(in);
        buffer.reset();
    }

    /**
     * Lets a caller consume the LF of a CRLF right after a CR-terminated line rather than on the
     * next read; it needs a stream that supports mark, and a byte that is not LF is pushed back
     * with reset.
     */
    public void consumeLF() throws IOException {
        if (previousChar != CR) {
            return;
        }
        in.mark(1);
        int ch = in.read();
        if (ch == LF) {
            previousChar = LF;
        } else {
            in.reset();
        }
    }

    @Override
    public String toString() {
        return "CommonLineReader {in=" + in
                + ", maxLineLength=" + maxLineLength
                + ", buffer=" + buffer
                + ", previousEol=" + previousChar
                + '}';
    }

    /**
     * Copies only up to position, since the backing array from buffer() can be longer than the
     * data written.
     */
    private byte[] makeLine() {
        return ArrayTools.copy(buffer.buffer(), 0, buffer.position());
    }

    private String makeLine(Charset charset) {
        return new String(buffer.buffer(), 0, buffer.position(), charset);
    }
}
