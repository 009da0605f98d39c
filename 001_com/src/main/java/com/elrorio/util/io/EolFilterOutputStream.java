/*
 * Rewrites a byte stream on the fly, replacing each occurrence of one line-ending byte sequence
 * with another before the bytes reach the wrapped stream. A ShiftByteBuffer the length of the
 * source sequence holds the latest bytes: a match is swapped for the target, and otherwise the
 * oldest byte is released once the window is full.
 */
package com.elrorio.util.io;

import com.elrorio.util.Parameters;

import java.io.IOException;
import java.io.OutputStream;

public class EolFilterOutputStream extends OutputStream {

    private static final byte[] WINDOWS_EOL = new byte[]{0x0D, 0x0A};
    private static final byte[] UNIX_EOL = new byte[] {0x0A};
    private static final byte[] MAC_EOL = new byte[] {0x0D};

    // Converts Windows, Mac and Unix line endings to the target EOL.
    public static EolFilterOutputStream commonEolFilterStream(OutputStream base, byte[] targetEol) {
        // Writes pass outer to inner. CRLF becomes LF first, so the CR filter cannot turn a
        // Windows ending into two LFs. Lone CR then becomes LF, and every LF finally becomes the
        // target.
        return new EolFilterOutputStream(
                new EolFilterOutputStream(
                        new EolFilterOutputStream(base,
                                UNIX_EOL,
                                targetEol),
                        MAC_EOL,
                        UNIX_EOL
                ),
                WINDOWS_EOL,
                UNIX_EOL
        );
    }

    private final OutputStream base;
    private final byte[] baseEol;
    private final byte[] targetEol;
    private final ShiftByteBuffer buffer;

    public EolFilterOutputStream(OutputStream base, byte[] baseEol, byte[] targetEol) {
        Parameters.assertNotNull(base);
        this.base = base;
        Parameters.assertGreater(baseEol.length, 0L, "Bad base EOL length.");
        this.baseEol = baseEol;
        Parameters.assertNotNull(targetEol);
        this.targetEol = targetEol;
        this.buffer = new ShiftByteBuffer(this.baseEol.length);
    }

    @Override
    public void write(int data) throws IOException {
        buffer.put(data);
        // With source CRLF, writing 'a' then CR emits 'a' and keeps CR; a following LF matches and
        // emits the target. Any other byte would emit CR and keep that byte.
        if (buffer.equalsTo(baseEol)) {
            buffer.clear();
            base.write(targetEol);
        } else if (buffer.full()) {
            data = buffer.get();
            base.write(data);
        }
    }

    /**
     * Only the wrapped stream is flushed, so up to one byte short of the source sequence stays
     * held here until more data arrives or the stream is closed.
     */
    public void flush() throws IOException {
        base.flush();
    }

    public void close() throws IOException {
        // Bytes still held in the window are written out unchanged before the wrapped stream is
        // closed, and the finally block closes it even if that write fails.
        try {
            while (!buffer.empty()) {
                int data = 0xFF & buffer.get();
                base.write(data);
            }
        } finally {
            base.close();
        }
    }
}
