package com.elrorio.inet.smtp;

/**
 * A SMTP operation failed: a communication error, or a negative reply from the server.
 */
public class SmtpException extends Exception {

    public SmtpException() {
    }

    public SmtpException(String message) {
        super(message);
    }

    public SmtpException(String message, Throwable cause) {
        super(message, cause);
    }

    public SmtpException(Throwable cause) {
        super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
    }
}
