/*
 * Compresses each data range with one long-lived zlib deflate stream and writes the output to the
 * caller's stream chunk by chunk. The stream keeps its state between apply calls, so packets must
 * be compressed in the order they are sent.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms;

import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.zlib.ZStream;

import java.io.OutputStream;

public class ZlibCompressor implements Compression {

    private static final int LEVEL = 6;
    /**
     * Gives 36864 bytes of output space for each deflate pass.
     */
    private static final int BUFFER_SIZE = 9 * 0x1000;

    private final ZStream stream;
    private final byte[] buffer;

    private int compressedDataLength;
    private boolean compressionCompleted;

    public ZlibCompressor() {
        this.stream = new ZStream();
        this.stream.deflateInit(LEVEL);

        this.buffer = new byte[BUFFER_SIZE];
    }

    @Override
    public int apply(byte[] data, int offset, int length, OutputStream out) throws OperationException {
        try {
            initBlock(data, offset, length);
            int totalCompressedDataLength = 0;
            do {
                deflate();
                out.write(buffer, 0, compressedDataLength);
                totalCompressedDataLength += compressedDataLength;
            } while (!compressionCompleted);
            return totalCompressedDataLength;
        }
        catch (Exception e) {
            // Stream write errors and zlib errors are both wrapped in OperationException.
            throw new OperationException(e);
        }
    }

    private void initBlock(byte[] data, int offset, int length) {
        stream.nextIn = data;
        stream.nextInIndex = offset;
        stream.availIn = length;
        compressionCompleted = false;
    }

    private void deflate() throws Exception {
        stream.nextOut = buffer;
        stream.nextOutIndex = 0;
        stream.availOut = buffer.length;

        // flush mode 1 (partial flush); status 0 means OK
        int status = stream.deflate(1);
        if (status != 0) {
            throw new Exception("Zlib compression error. Status: " + status);
        }
        compressedDataLength = buffer.length - stream.availOut;
        compressionCompleted = stream.availOut != 0;
    }
}
