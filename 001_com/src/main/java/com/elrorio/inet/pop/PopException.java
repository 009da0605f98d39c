package com.elrorio.inet.pop;

/**
 * A POP3 operation failed: a communication error, or a negative reply from the server.
 */
public class PopException extends Exception {

    public PopException() {
    }

    public PopException(String message) {
        super(message);
    }

    public PopException(String message, Throwable cause) {
        super(message, cause);
    }

    public PopException(Throwable cause) {
        super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
    }
}
