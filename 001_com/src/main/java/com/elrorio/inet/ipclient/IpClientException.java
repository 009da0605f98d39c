/*
 * Checked exception thrown when an IP client operation fails.
 */
package com.elrorio.inet.ipclient;

/**
 * An operation of the IP client failed.
 */
public class IpClientException extends Exception {

    public IpClientException() {
    }

    public IpClientException(String message) {
        super(message);
    }

    public IpClientException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Takes the cause's message as its own, falling back to cause.toString() when that message is
     * null.
     */
    public IpClientException(Throwable cause) {
        super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
    }
}
