/*
 * Negotiation picks a name from macs, and the two builder methods make the Mac for each direction
 * with keys taken from the given keyFactory.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms;

import java.io.IOException;
import java.util.List;

/**
 * Names the MAC algorithms on offer, in order of preference, and builds them with negotiated
 * keys.
 */
public interface MacFactory {

    List<String> macs();

    Mac clientToServerMacFor(String name, KeyFactory keyFactory) throws OperationException;

    Mac serverToClientMacFor(String name, KeyFactory keyFactory) throws OperationException;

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
