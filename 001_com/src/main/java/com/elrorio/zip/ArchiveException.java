/*
 * Checked exception for archive failures; the cause-only constructor takes the cause's message,
 * falling back to the cause's toString when that message is null.
 */
package com.elrorio.zip;

/**
 * An archive could not be created, read or extracted.
 */
public class ArchiveException extends Exception {

    public ArchiveException() {
    }

    public ArchiveException(String message) {
        super(message);
    }

    public ArchiveException(String message, Throwable cause) {
        super(message, cause);
    }

    public ArchiveException(Throwable cause) {
        super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
    }
}
