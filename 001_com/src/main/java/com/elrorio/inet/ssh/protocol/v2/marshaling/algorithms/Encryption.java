package com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms;

import java.io.IOException;

/**
 * A cipher for one direction of the packet stream. State carries over between calls.
 */
public interface Encryption {

    /**
     * The "none" cipher: data is copied unchanged.
     */
    Encryption NULL = new Encryption() {

        @Override
        public int blockLength() {
            return 8;
        }

        @Override
        public void apply(byte[] data, int offset, int length, byte[] buffer, int bufferOffset) {
            if (data != buffer || offset != bufferOffset) {
                System.arraycopy(data, offset, buffer, bufferOffset, length);
            }
        }
    };

    int blockLength();

    /**
     * Encrypts or decrypts length bytes of data into buffer at bufferOffset; the two may be the
     * same array.
     */
    void apply(byte[] data, int offset, int length, byte[] buffer, int bufferOffset) throws OperationException;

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
