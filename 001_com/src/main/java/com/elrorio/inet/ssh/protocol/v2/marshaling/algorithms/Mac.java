/*
 * Defines a MAC step over a packet sequence number and a data range: apply writes its result to a
 * stream, and assertMacValid checks a given MAC. NULL is a do-nothing implementation, and
 * OperationException, with its subtype InvalidMacException, reports failures.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms;

import java.io.IOException;
import java.io.OutputStream;

public interface Mac {

    /**
     * Reports a digest length of 0, writes no bytes and accepts every MAC.
     */
    Mac NULL = new Mac() {

        @Override
        public int digestLength() {
            return 0;
        }

        @Override
        public void apply(byte[] sequenceNumber, byte[] data, int offset, int length, OutputStream out) {
        }

        @Override
        public void assertMacValid(byte[] sequenceNumber, byte[] data, int offset, int length, byte[] mac) {
        }
    };

    int digestLength();

    void apply(byte[] sequenceNumber, byte[] data, int offset, int length, OutputStream out) throws OperationException;

    void assertMacValid(byte[] sequenceNumber, byte[] data, int offset, int length, byte[] mac) throws OperationException;


    public static class OperationException extends IOException {

        public OperationException() {
        }

        public OperationException(String message) {
            super(message);
        }

        public OperationException(String message, Throwable cause) {
            super(message, cause);
        }

        public OperationException(Throwable cause) {
            // Falls back to cause.toString() when the cause has no message, so the message is
            // never null.
            super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
        }
    }

    public static class InvalidMacException extends OperationException {

        public InvalidMacException() {
            super("Invalid MAC.");
        }
    }
}
