package com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.zlib;

import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * A zlib stream in the classic z_stream style: the caller sets the input and output windows
 * (nextIn/nextInIndex/availIn and nextOut/nextOutIndex/availOut) and calls deflate or inflate,
 * which move the windows forward. Backed by java.util.zip; one stream serves one direction.
 */
public class ZStream {

    public static final int Z_NO_FLUSH = 0;
    public static final int Z_PARTIAL_FLUSH = 1;
    public static final int Z_SYNC_FLUSH = 2;
    public static final int Z_FULL_FLUSH = 3;
    public static final int Z_FINISH = 4;

    public static final int Z_OK = 0;
    public static final int Z_STREAM_END = 1;
    public static final int Z_STREAM_ERROR = -2;
    public static final int Z_DATA_ERROR = -3;
    public static final int Z_BUF_ERROR = -5;

    public byte[] nextIn;
    public int nextInIndex;
    public int availIn;
    public long totalIn;

    public byte[] nextOut;
    public int nextOutIndex;
    public int availOut;
    public long totalOut;

    public String msg;

    private Deflater deflater;
    private Inflater inflater;

    public int deflateInit(int level) {
        deflater = new Deflater(level);
        return Z_OK;
    }

    /**
     * Compresses the pending input into the output window. Any flush mode other than
     * Z_NO_FLUSH ends the output on a byte boundary (sync flush), so the peer can decode
     * everything sent so far. Returns Z_BUF_ERROR when no progress was possible.
     */
    public int deflate(int flush) {
        if (deflater == null) {
            return Z_STREAM_ERROR;
        }
        if (availIn > 0) {
            deflater.setInput(nextIn, nextInIndex, availIn);
            totalIn += availIn;
            nextInIndex += availIn;
            availIn = 0;
        }
        if (availOut == 0) {
            return Z_BUF_ERROR;
        }
        int mode = flush == Z_NO_FLUSH ? Deflater.NO_FLUSH : flush == Z_FULL_FLUSH ? Deflater.FULL_FLUSH : Deflater.SYNC_FLUSH;
        if (flush == Z_FINISH) {
            deflater.finish();
        }
        int written = deflater.deflate(nextOut, nextOutIndex, availOut, mode);
        nextOutIndex += written;
        availOut -= written;
        totalOut += written;
        if (flush == Z_FINISH && deflater.finished()) {
            return Z_STREAM_END;
        }
        return Z_OK;
    }

    public int deflateEnd() {
        if (deflater != null) {
            deflater.end();
            deflater = null;
        }
        return Z_OK;
    }

    public int inflateInit() {
        inflater = new Inflater();
        return Z_OK;
    }

    /**
     * Decompresses the pending input into the output window. Returns Z_OK when output was
     * produced, Z_BUF_ERROR when no progress was possible (input used up or output window full),
     * Z_STREAM_END at the end of the stream and Z_DATA_ERROR on corrupt input.
     */
    public int inflate(int flush) {
        if (inflater == null) {
            return Z_STREAM_ERROR;
        }
        if (availIn > 0) {
            inflater.setInput(nextIn, nextInIndex, availIn);
            totalIn += availIn;
            nextInIndex += availIn;
            availIn = 0;
        }
        if (inflater.finished()) {
            return Z_STREAM_END;
        }
        if (availOut == 0) {
            return Z_BUF_ERROR;
        }
        try {
            int written = inflater.inflate(nextOut, nextOutIndex, availOut);
            nextOutIndex += written;
            availOut -= written;
            totalOut += written;
            if (inflater.finished()) {
                return Z_STREAM_END;
            }
            return written > 0 ? Z_OK : Z_BUF_ERROR;
        } catch (DataFormatException e) {
            msg = e.getMessage();
            return Z_DATA_ERROR;
        }
    }

    public int inflateEnd() {
        if (inflater != null) {
            inflater.end();
            inflater = null;
        }
        return Z_OK;
    }
}
