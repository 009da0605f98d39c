/*
 * Inflates each data range with one long-lived zlib stream and writes the output to the caller's
 * stream in chunks of up to 36864 bytes. The stream keeps its state across apply calls, so input
 * must arrive in the order it was compressed.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms;

import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.zlib.ZStream;

import java.io.OutputStream;

public class ZlibDecompressor implements Compression {

    private static final int BUFFER_SIZE = 9 * 0x1000;

    private final ZStream stream;
    private final byte[] buffer;

    private int decompressedDataLength;
    private boolean decompressionCompleted;

    public ZlibDecompressor() {
        this.stream = new ZStream();
        this.stream.inflateInit();

        this.buffer = new byte[BUFFER_SIZE];
    }

    @Override
    public int apply(byte[] data, int offset, int length, OutputStream out) throws OperationException {
        try {
            init(data, offset, length);
            int totalDecompressedDataLength = 0;
            do {
                inflate();
                // The pass that ends the loop, with status -5, writes nothing. So even input whose
                // output fits one buffer needs two inflate calls, the second one reporting no
                // progress.
                if (!decompressionCompleted) {
                    out.write(buffer, 0, decompressedDataLength);
                    totalDecompressedDataLength += decompressedDataLength;
                }
            } while (!decompressionCompleted);
            return totalDecompressedDataLength;
        }
        catch (Exception e) {
            // Any failure, including a zlib status other than 0 or -5, is wrapped in
            // OperationException.
            throw new OperationException(e);
        }
    }

    private void init(byte[] data, int offset, int length) {
        stream.nextIn = data;
        stream.nextInIndex = offset;
        stream.availIn = length;
        decompressionCompleted = false;
    }

    private void inflate() throws Exception {
        stream.nextOut = buffer;
        stream.nextOutIndex = 0;
        stream.availOut = buffer.length;
        // status 0 means OK, -5 (buffer error) means no more progress is possible
        int status = stream.inflate(1);
        if (status != 0 && status != -5) {
            throw new Exception("Zlib decompression error. Status: " + status);
        }
        decompressedDataLength = buffer.length - stream.availOut;
        // Only status -5 ends the loop; status 0, whether the buffer is full or only partly
        // filled, always leads to another pass.
        decompressionCompleted = status == -5;
    }
}
