package com.pelvonia.asteria.util.inet.email.mime;

/**
 * Thrown when a MIME message, header or attribute cannot be parsed or built.
 */
public class MimeException extends Exception {

    private static final long serialVersionUID = 1L;

    public MimeException(String message) {
        super(message);
    }

    public MimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
