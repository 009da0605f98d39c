/*
 * Rewrites one line-ending byte sequence into another while reading a stream byte by byte. When a
 * byte matches the start of baseEol, readPossibleEol reads ahead into buffer and loads eolStream
 * with either targetEol or the raw bytes it consumed. read serves eolStream before it touches the
 * base stream again.
 */
package com.elrorio.util.io;

import com.elrorio.util.Parameters;

import java.io.IOException;
import java.io.InputStream;

public class EolFilterInputStream extends InputStream {

    private static final byte[] WINDOWS_EOL = {13, 10};
    private static final byte[] UNIX_EOL = {10};
    private static final byte[] MAC_EOL = {13};

    private final InputStream base;

    private final byte[] baseEol;
    private final byte[] targetEol;

    private final ByteArrayInputStream eolStream;
    private final ByteArrayOutputStream buffer;

    public static EolFilterInputStream commonEolFilterStream(InputStream base, byte[] targetEol) {
        // Three stages turn CRLF into LF, then a lone CR into LF, then LF into targetEol; e.g.
        // with a CRLF target, a\r\nb\rc\n becomes a\r\nb\r\nc\r\n.
        return new EolFilterInputStream(
                new EolFilterInputStream(
                        new EolFilterInputStream(base, WINDOWS_EOL, UNIX_EOL),
                        MAC_EOL, UNIX_EOL),
                UNIX_EOL, targetEol);
    }

    public EolFilterInputStream(InputStream base, byte[] baseEol, byte[] targetEol) {
        Parameters.assertNotNull(base);
        this.base = base;

        Parameters.assertGreater(baseEol.length, 0L, "Bad base EOL length.");
        this.baseEol = baseEol;

        Parameters.assertNotNull(targetEol);
        this.targetEol = targetEol;

        this.eolStream = new ByteArrayInputStream(new byte[0]);
        // Sized for a full baseEol, so the look-ahead never grows it.
        this.buffer = new ByteArrayOutputStream(this.baseEol.length);
    }

    @Override
    public int read() throws IOException {
        int read = eolStream.read();
        if (read != -1) {
            return read;
        }

        read = base.read();
        if (read != -1 && read == baseEol[0]) {
            readPossibleEol(read);
            return eolStream.read();
        } else {
            return read;
        }
    }

    @Override
    public void close() throws IOException {
        base.close();
    }

    private void readPossibleEol(int read) throws IOException {
        buffer.reset();
        buffer.write(read);
        for (int i = 1; i < baseEol.length && (read = base.read()) != -1; i++) {
            buffer.write(read);
            if (read != baseEol[i]) {
                // On a mismatch, the bytes read so far, including the mismatching one, pass
                // through unchanged. eolStream points into buffer's array, which works because
                // buffer is reset only after eolStream has been drained.
                eolStream.put(buffer.buffer(), 0, buffer.position());
                return;
            }
        }

        // read is -1 only when the base ended before the sequence was complete, and then the
        // partial bytes pass through. For a one-byte baseEol the loop never runs, so the first
        // byte alone counts as a match.
        if (read != -1) {
            eolStream.put(targetEol, 0, targetEol.length);
        } else {
            eolStream.put(buffer.buffer(), 0, buffer.position());
        }
    }

}
