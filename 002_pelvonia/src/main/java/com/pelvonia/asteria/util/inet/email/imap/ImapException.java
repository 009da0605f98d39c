package com.pelvonia.asteria.util.inet.email.imap;

/**
 * Thrown when an IMAP command fails, the server answers NO or BAD, or the connection breaks.
 */
public class ImapException extends Exception {

    private static final long serialVersionUID = 1L;

    public ImapException(String message) {
        super(message);
    }

    public ImapException(String message, Throwable cause) {
        super(message, cause);
    }
}
