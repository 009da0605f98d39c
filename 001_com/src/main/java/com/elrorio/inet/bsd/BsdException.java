/*
 * Checked exception with message, cause and combined constructors, so callers must catch or
 * declare it.
 */
package com.elrorio.inet.bsd;

/**
 * A BSD remote command (rexec, rsh, rlogin) failed.
 */
public class BsdException extends Exception {

    public BsdException() {
    }

    public BsdException(String message) {
        super(message);
    }

    public BsdException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Uses the cause's message, or the cause's toString when the message is null, so this form
     * always gets a message text.
     */
    public BsdException(Throwable cause) {
        super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
    }
}
