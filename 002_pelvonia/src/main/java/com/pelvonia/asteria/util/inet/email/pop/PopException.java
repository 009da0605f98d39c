package com.pelvonia.asteria.util.inet.email.pop;

/**
 * Thrown when a POP3 command fails, the server answers -ERR, or the connection breaks.
 */
public class PopException extends Exception {

    private static final long serialVersionUID = 1L;

    public PopException(String message) {
        super(message);
    }

    public PopException(String message, Throwable cause) {
        super(message, cause);
    }
}
