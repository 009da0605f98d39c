package com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Compresses or decompresses payloads for one direction of the packet stream.
 */
public interface Compression {

    /**
     * The "none" compression: data is written unchanged.
     */
    Compression NULL = new Compression() {

        @Override
        public int apply(byte[] data, int offset, int length, OutputStream out) throws OperationException {
            try {
                out.write(data, offset, length);
                return length;
            } catch (IOException e) {
                throw new OperationException(e);
            }
        }
    };

    /**
     * Writes the result to out and returns the number of bytes written.
     */
    int apply(byte[] data, int offset, int length, OutputStream out) throws OperationException;

    class OperationException extends IOException {

        public OperationException() {
        }

        public OperationException(String message) {
            super(message);
        }

        public OperationException(String message, Throwable cause) {
            super(message, cause);
        }

        public OperationException(Throwable cause) {
            super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
        }
    }
}
