package com.pelvonia.asteria.util.inet.email.smtp;

/**
 * Thrown when an SMTP command fails, the server answers with an error, or the connection breaks.
 */
public class SmtpException extends Exception {

    private static final long serialVersionUID = 1L;

    public SmtpException(String message) {
        super(message);
    }

    public SmtpException(String message, Throwable cause) {
        super(message, cause);
    }
}
