/*
 * Signals a failed SSH operation, with an optional message and cause.
 */
package com.elrorio.inet.ssh;

/**
 * An SSH operation failed.
 */
public class SshException extends Exception {

    public SshException() {
    }

    public SshException(String message) {
        super(message);
    }

    public SshException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Uses the cause's message, or its toString when that message is null.
     */
    public SshException(Throwable cause) {
        super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
    }
}
