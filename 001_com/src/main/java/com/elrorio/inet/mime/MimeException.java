package com.elrorio.inet.mime;

/**
 * A MIME message or header could not be built or parsed.
 */
public class MimeException extends Exception {

    public MimeException() {
    }

    public MimeException(String message) {
        super(message);
    }

    public MimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public MimeException(Throwable cause) {
        super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
    }
}
