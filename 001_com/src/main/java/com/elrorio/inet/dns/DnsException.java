package com.elrorio.inet.dns;

/**
 * A DNS query failed or its reply could not be read.
 */
public class DnsException extends Exception {

    public DnsException() {
    }

    public DnsException(String message) {
        super(message);
    }

    public DnsException(String message, Throwable cause) {
        super(message, cause);
    }

    public DnsException(Throwable cause) {
        super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
    }
}
