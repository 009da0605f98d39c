/*
 * Writes text or bytes followed by a caller-chosen end-of-line byte sequence. It reads lines back
 * in three ways: into a caller's array up to a length, into a string ending at a given sequence,
 * or into a string ending at CR, LF or CRLF. Each reader consumes the terminator but leaves it out
 * of the result, and instances use their sequence and charset in both directions.
 */
package com.elrorio.util.io.primitive;

import com.elrorio.util.ArrayTools;
import com.elrorio.util.Parameters;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class LineCodec implements DataCodec<String> {

    public static void writeValue(byte[] data, int offset, int length, byte[] eol, OutputStream out) throws IOException {
        out.write(data, offset, length);
        out.write(eol);
    }

    public static void writeValue(byte[] data, byte[] eol, OutputStream out) throws IOException {
        writeValue(data, 0, data.length, eol, out);
    }

    public static void writeValue(String value, byte[] eol, Charset charset, OutputStream out) throws IOException {
        byte[] data = value.getBytes(charset);
        writeValue(data, eol, out);
    }

    /**
     * Bytes go in from offset, and after each one the tail is compared with eol; a match takes
     * eol.length off the count. With eol {13, 10} and input "ab\r\n", four bytes are read and 2 is
     * returned. Reaching length returns what was read and leaves the rest of the line in the
     * stream. The result is -1 only when the stream ended before any byte.
     */
    public static int readValue(byte[] buffer, int offset, int length, byte[] eol, InputStream in) throws IOException {
        int i = offset;
        int lineLength = 0;
        boolean eolReached = false;
        boolean somethingRead = false;
        int read;
        while (!eof(read = in.read())) {
            buffer[i++] = (byte) read;
            lineLength++;
            somethingRead = true;
            if (eolReached(buffer, lineLength, offset + lineLength, eol)) {
                eolReached = true;
                break;
            }
            if (lineLength >= length) {
                break;
            }
        }
        if (eolReached) {
            lineLength -= eol.length;
        }
        return somethingRead ? lineLength : -1;
    }

    public static int readValue(byte[] buffer, byte[] eol, InputStream in) throws IOException {
        return readValue(buffer, 0, buffer.length, eol, in);
    }

    public static String readValue(byte[] eol, Charset charset, InputStream in) throws IOException {
        com.elrorio.util.io.ByteArrayOutputStream buffer = new com.elrorio.util.io.ByteArrayOutputStream();
        int read;
        while (!eof(read = in.read())) {
            buffer.write(read);
            if (eolReached(buffer, eol)) {
                break;
            }
        }
        if (!eof(read)) {
            // The loop leaves before end of stream only on a match, so moving position back by
            // eol.length drops the terminator.
            buffer.position(buffer.position() - eol.length);
        }
        // At end of stream the collected bytes are returned without a terminator; null means
        // nothing was left.
        return eof(read) && buffer.isEmpty() ? null : new String(buffer.buffer(), 0, buffer.position(), charset);
    }

    public static String readValue(Charset charset, InputStream in) throws IOException {
        // A CR may be followed by LF, which takes one byte of lookahead that mark and reset can
        // undo.
        if (!in.markSupported()) {
            throw new IOException("Unsupported input stream type: markSupported() required");
        }
        com.elrorio.util.io.ByteArrayOutputStream buffer = new com.elrorio.util.io.ByteArrayOutputStream();
        int read;
        while (!eof(read = in.read())) {
            buffer.write(read);
            if (eolReached(buffer)) {
                skipPossibleLineFeed(buffer, in);
                break;
            }
        }
        if (!eof(read)) {
            // Drops the single CR or LF that ended the line; a swallowed LF was never written to
            // the buffer.
            buffer.position(buffer.position() - 1);
        }
        return eof(read) && buffer.isEmpty() ? null : new String(buffer.buffer(), 0, buffer.position(), charset);
    }

    private static boolean eof(int i) {
        return i == -1;
    }

    private static boolean eolReached(byte[] buffer, int dataLength, int bufferLength, byte[] eol) {
        // The dataLength check keeps the comparison inside the current line, so bytes stored
        // before offset never count toward a match.
        return dataLength >= eol.length && ArrayTools.ends(buffer, eol, bufferLength);
    }

    private static boolean eolReached(com.elrorio.util.io.ByteArrayOutputStream buffer, byte[] eol) {
        return buffer.position() >= eol.length && ArrayTools.ends(buffer.buffer(), eol, buffer.position());
    }

    private static boolean eolReached(com.elrorio.util.io.ByteArrayOutputStream buffer) {
        byte lastByte = buffer.buffer()[buffer.position() - 1];
        return lastByte == '\r' || lastByte == '\n';
    }

    private static void skipPossibleLineFeed(com.elrorio.util.io.ByteArrayOutputStream buffer, InputStream in) throws IOException {
        byte lastByte = buffer.buffer()[buffer.position() - 1];
        if (lastByte != '\r') {
            return;
        }
        // For "a\r\nb" the LF after the CR is read here and dropped, so the next call starts at
        // "b"; any other byte is pushed back, and at end of stream there is nothing to push back.
        in.mark(1);
        int read = in.read();
        if (!eof(read) && read != '\n') {
            in.reset();
        }
    }

    private final byte[] eol;
    private final Charset charset;

    public LineCodec(byte[] eol, Charset charset) {
        Parameters.assertNotNull(eol);
        this.eol = eol;
        Parameters.assertNotNull(charset);
        this.charset = charset;
    }

    public String read(InputStream in) throws IOException {
        return readValue(eol, charset, in);
    }

    public void write(String value, OutputStream out) throws IOException {
        writeValue(value, eol, charset, out);
    }
}
