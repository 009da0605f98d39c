/*
 * Negotiation picks a name from encryptions, and the two builder methods make the Encryption for
 * each direction with keys taken from the given keyFactory. Mode tells a builder whether the
 * result encrypts or decrypts.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms;

import java.io.IOException;
import java.util.List;

/**
 * Names the ciphers on offer, in order of preference, and builds them with negotiated keys.
 */
public interface EncryptionFactory {

    List<String> encryptions();

    Encryption clientToServerEncryptionFor(String name, KeyFactory keyFactory, Mode mode) throws OperationException;

    Encryption serverToClientEncryptionFor(String name, KeyFactory keyFactory, Mode mode) throws OperationException;

    /**
     * Chooses whether a built Encryption encrypts or decrypts.
     */
    enum Mode {
        ENCRYPTION,
        DECRYPTION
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
