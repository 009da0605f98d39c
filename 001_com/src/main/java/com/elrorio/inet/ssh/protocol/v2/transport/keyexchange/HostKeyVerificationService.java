/*
 * Declares the hook a key exchange calls to accept or reject a server's host key, along with an
 * exception hierarchy for failures. NULL accepts every key because its body does nothing, and
 * InvalidHostKeyException carries the rejected host and key.
 */
package com.elrorio.inet.ssh.protocol.v2.transport.keyexchange;

import com.elrorio.util.Parameters;

import java.net.InetAddress;
import java.security.PublicKey;

public interface HostKeyVerificationService {

    void assertKeyValid(InetAddress host, PublicKey key) throws OperationException;

    /**
     * Accepts any host and key without checks and never throws.
     */
    HostKeyVerificationService NULL = new HostKeyVerificationService() {
        public void assertKeyValid(InetAddress host, java.security.PublicKey key) {
        }
    };

    class OperationException extends Exception {

        private static final long serialVersionUID = -8196168395850634791L;

        /**
         * Returns the throwable itself when it already is an OperationException, avoiding a second
         * layer of wrapping.
         */
        public static OperationException wrap(Throwable e) {
            return e instanceof OperationException ? (OperationException)e : new OperationException(e);
        }

        public OperationException() {
        }

        public OperationException(String message) {
            super(message);
        }

        public OperationException(String message, Throwable cause) {
            super(message, cause);
        }

        /**
         * Uses the cause's message, or its toString when the message is null, so the wrapper gets
         * text from the cause either way.
         */
        public OperationException(Throwable cause) {
            super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
        }

    }

    class InvalidHostKeyException extends OperationException {

        private static final long serialVersionUID = 1361814658990574111L;

        public final InetAddress host;
        public final PublicKey key;

        /**
         * Both host and key must be non-null.
         */
        public InvalidHostKeyException(InetAddress host, PublicKey key) {
            super("Invalid host key.");
            Parameters.assertNotNull(host);
            this.host = host;
            Parameters.assertNotNull(key);
            this.key = key;
        }

    }

}
