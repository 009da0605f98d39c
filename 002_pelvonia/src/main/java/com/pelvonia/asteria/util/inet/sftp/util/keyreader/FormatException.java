package com.pelvonia.asteria.util.inet.sftp.util.keyreader;

import java.io.IOException;

/**
 * Thrown when a key file cannot be read: unknown format, bad structure or wrong passphrase.
 */
public class FormatException extends IOException {

    private static final long serialVersionUID = 1L;

    public FormatException(String message) {
        super(message);
    }

    public FormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
