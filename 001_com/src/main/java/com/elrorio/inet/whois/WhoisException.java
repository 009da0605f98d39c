/*
 * Checked exception raised when a WHOIS query fails.
 */
package com.elrorio.inet.whois;

/**
 * A WHOIS query failed.
 */
public class WhoisException extends Exception {

    public WhoisException() {
    }

    public WhoisException(String message) {
        super(message);
    }

    public WhoisException(String message, Throwable cause) {
        super(message, cause);
    }

    public WhoisException(Throwable cause) {
        // Takes the cause's message, or its toString when that message is null, so this exception
        // has a message.
        super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
    }
}
