/*
 * Negotiation picks a name from compressions, and the two builder methods make the Compression for
 * each direction. Mode tells a builder whether the result compresses or decompresses.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms;

import java.io.IOException;
import java.util.List;

/**
 * Names the compression algorithms on offer, in order of preference, and builds them.
 */
public interface CompressionFactory {

    List<String> compressions();

    Compression clientToServerCompressionFor(String name, Mode mode) throws OperationException;

    Compression serverToClientCompressionFor(String name, Mode mode) throws OperationException;

    /**
     * Chooses between the two directions of work a built Compression performs.
     */
    enum Mode {
        COMPRESSION,
        DECOMPRESSION
    }

    /**
     * Extends IOException, so callers that catch IOException catch build failures too.
     */
    class OperationException extends IOException {

        public OperationException() {
        }

        public OperationException(String message) {
            super(message);
        }

        public OperationException(String message, Throwable cause) {
            super(message, cause);
        }

        /**
         * Uses the cause's message, or its toString when that message is null.
         */
        public OperationException(Throwable cause) {
            super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
        }
    }
}
