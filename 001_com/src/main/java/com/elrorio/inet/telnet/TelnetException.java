/*
 * Checked exception for a failed Telnet operation.
 */
package com.elrorio.inet.telnet;

/**
 * A Telnet operation failed.
 */
public class TelnetException extends Exception {

    public TelnetException() {
    }

    public TelnetException(String message) {
        super(message);
    }

    public TelnetException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Takes the cause's message as its own, or the cause's toString when that message is null.
     */
    public TelnetException(Throwable cause) {
        super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
    }
}
