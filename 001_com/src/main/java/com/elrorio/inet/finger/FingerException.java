/*
 * Signals a failed Finger query, with or without a wrapped cause.
 */
package com.elrorio.inet.finger;

/**
 * A Finger query failed.
 */
public class FingerException extends Exception {

    public FingerException() {
    }

    public FingerException(String message) {
        super(message);
    }

    public FingerException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Uses the cause's toString when its message is null, so a cause without a message still gives
     * readable text.
     */
    public FingerException(Throwable cause) {
        super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
    }
}
