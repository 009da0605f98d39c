package com.elrorio.inet.imap;

/**
 * A IMAP operation failed: a communication error, or a negative reply from the server.
 */
public class ImapException extends Exception {

    public ImapException() {
    }

    public ImapException(String message) {
        super(message);
    }

    public ImapException(String message, Throwable cause) {
        super(message, cause);
    }

    public ImapException(Throwable cause) {
        super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
    }
}
