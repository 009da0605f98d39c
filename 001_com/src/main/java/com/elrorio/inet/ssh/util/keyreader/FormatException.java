package com.elrorio.inet.ssh.util.keyreader;

/**
 * Serialized key pair data could not be read.
 */
public class FormatException extends java.io.IOException {

    public FormatException(String message) {
        super(message);
    }

    public FormatException(String message, Throwable cause) {
        super(message, cause);
    }

    public FormatException(Throwable cause) {
        super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
    }
}
