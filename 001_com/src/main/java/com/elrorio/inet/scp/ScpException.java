/*
 * Checked exception for failed SCP operations; the Scp client wraps each underlying failure in it
 * with the cause attached.
 */
package com.elrorio.inet.scp;

/**
 * An SCP operation failed.
 */
public class ScpException extends Exception {

    public ScpException() {
    }

    public ScpException(String message) {
        super(message);
    }

    public ScpException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Falls back to cause.toString() when the cause has no message.
     */
    public ScpException(Throwable cause) {
        super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
    }
}
