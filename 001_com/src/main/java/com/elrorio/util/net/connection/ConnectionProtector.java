package com.elrorio.util.net.connection;

/**
 * Adds a protection layer (such as TLS) to an open connection and removes it again.
 */
public interface ConnectionProtector {

    void protect(Connection connection) throws OperationException;

    void unprotect(Connection connection) throws OperationException;

    class OperationException extends Exception {

        public OperationException(String message) {
            super(message);
        }

        public OperationException(Throwable cause) {
            super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
        }
    }
}
