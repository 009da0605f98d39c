package com.elrorio.util.net.connection;

/**
 * Opens connections of one kind.
 */
public interface Connector<C extends Connection> {

    C connect() throws OperationException;

    /**
     * A connection could not be opened.
     */
    class OperationException extends Exception {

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

    /**
     * The connection was not opened within the time allowed.
     */
    class OperationTimeoutException extends OperationException {

        public OperationTimeoutException() {
            super("Operation timed out.");
        }
    }
}
