package com.elrorio.inet.nntp;

/**
 * An NNTP operation failed: a communication error, or a negative reply from the server.
 */
public class NntpException extends Exception {

    public NntpException() {
    }

    public NntpException(String message) {
        super(message);
    }

    public NntpException(String message, Throwable cause) {
        super(message, cause);
    }

    public NntpException(Throwable cause) {
        super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
    }
}
