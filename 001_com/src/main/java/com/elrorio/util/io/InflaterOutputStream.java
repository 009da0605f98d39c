/*
 * Decompresses zlib data on the write side. Compressed bytes written to this stream are fed to an
 * Inflater, and whatever it produces is written to the wrapped stream through a reusable output
 * buffer. flush drains output the Inflater still holds. close drains it as well, ends the Inflater
 * and closes the wrapped stream, so both are owned by this object. After close, writes and flushes
 * throw.
 */
package com.elrorio.util.io;

import com.elrorio.util.IOTools;
import com.elrorio.util.Parameters;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class InflaterOutputStream extends OutputStream {

    private static final int DEFAULT_BUFFER_SIZE = 512;
    /**
     * The one-byte array lets write(int) reuse the array path without allocating on each call.
     */
    private static final int INITIAL_BUFFER_SIZE = 1;

    private final OutputStream base;
    private final Inflater inflater;
    private final byte[] inflaterBuffer;
    private final byte[] buffer;

    private boolean closed;

    public InflaterOutputStream(OutputStream base, Inflater inflater, int bufferSize) {
        Parameters.assertNotNull(base);
        this.base = base;
        Parameters.assertNotNull(inflater);
        this.inflater = inflater;
        this.inflaterBuffer = new byte[bufferSize];
        // The inflaterBuffer size only bounds each inflate call; input is always fed in slices of
        // at most DEFAULT_BUFFER_SIZE.
        this.buffer = new byte[INITIAL_BUFFER_SIZE];
    }

    public InflaterOutputStream(OutputStream base, Inflater inflater) {
        this(base, inflater, DEFAULT_BUFFER_SIZE);
    }

    public InflaterOutputStream(OutputStream base) {
        this(base, new Inflater());
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }

        // The finally block closes the wrapped stream and marks this one closed even if draining
        // fails, so a second close returns at once.
        try {
            flush();
            inflater.end();
        } finally {
            IOTools.close(base);
            closed = true;
        }
    }

    @Override
    public void flush() throws IOException {
        ensureOpen();

        if (!inflater.finished()) {
            try {
                // Draining stops when the data is finished, more input is needed or inflate yields
                // nothing. Flushing cannot supply input, so only output that is already decodable
                // is written.
                while (!inflater.finished() && !inflater.needsInput()) {
                    int n = inflater.inflate(inflaterBuffer, 0, inflaterBuffer.length);
                    if (n < 1) {
                        break;
                    }
                    base.write(inflaterBuffer, 0, n);
                }
            } catch (DataFormatException e) {
                throw IOTools.ioException(e);
            }
        }

        base.flush();
    }

    @Override
    public void write(int b) throws IOException {
        buffer[0] = (byte) b;
        write(buffer, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        ensureOpen();
        try {
            // Input is handed over in slices. A call with 1200 bytes sets 512, 512 and then 176,
            // and after each slice inflate runs until it yields no more output. The call returns
            // once the input is used up and the Inflater asks for more, or once the compressed
            // data is finished. A finished stream ignores any trailing bytes.
            do {
                if (inflater.needsInput()) {
                    if (len < 1) {
                        break;
                    }
                    int part = Math.min(len, DEFAULT_BUFFER_SIZE);
                    inflater.setInput(b, off, part);
                    off += part;
                    len -= part;
                }
                do {
                    final int decompressedDataLength = inflater.inflate(inflaterBuffer, 0, inflaterBuffer.length);
                    if (decompressedDataLength > 0) {
                        base.write(inflaterBuffer, 0, decompressedDataLength);
                    } else {
                        break;
                    }
                } while (true);

                if (inflater.finished()) {
                    break;
                } else if (inflater.needsDictionary()) {
                    // The stream has no way to receive a preset dictionary, so data that needs one
                    // is rejected.
                    throw new IOException("Missing ZLIB dictionary.");
                }
            } while (true);
        } catch (DataFormatException e) {
            throw IOTools.ioException(e);
        }
    }

    private void ensureOpen() throws IOException {
        if (closed) {
            throw new IOException("Stream closed.");
        }
    }
}
