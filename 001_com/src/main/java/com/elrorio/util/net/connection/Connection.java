package com.elrorio.util.net.connection;

import com.elrorio.util.net.TransportAddress;

import java.io.IOException;
import java.util.Map;

/**
 * An open link between two transport addresses. Closing is idempotent.
 */
public interface Connection {

    long creationTime();

    TransportAddress localAddress();

    TransportAddress remoteAddress();

    /**
     * Free-form values kept with the connection for its users.
     */
    Map<Object, Object> attributes();

    boolean closed();

    void close();

    /**
     * Failure of an operation on a connection.
     */
    class ConnectionException extends IOException {

        /**
         * Returns a ConnectionException as is and wraps anything else, keeping it as the cause.
         */
        public static ConnectionException wrap(Throwable e) {
            return e instanceof ConnectionException ? (ConnectionException) e : new ConnectionException(e);
        }

        public ConnectionException() {
        }

        public ConnectionException(String message) {
            super(message);
        }

        public ConnectionException(String message, Throwable cause) {
            super(message, cause);
        }

        public ConnectionException(Throwable cause) {
            super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
        }
    }

    /**
     * The connection was already closed.
     */
    class ConnectionClosedException extends ConnectionException {

        public ConnectionClosedException() {
            super("Connection is closed.");
        }

        public ConnectionClosedException(String message) {
            super(message);
        }
    }

    /**
     * A blocking read did not complete within the connection's timeout.
     */
    class ReadTimeoutException extends ConnectionException {

        public ReadTimeoutException() {
            super("Read timed out.");
        }

        public ReadTimeoutException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Data could not be written to the connection.
     */
    class WriteException extends ConnectionException {

        public WriteException(String message) {
            super(message);
        }

        public WriteException(Throwable cause) {
            super(cause);
        }
    }
}
