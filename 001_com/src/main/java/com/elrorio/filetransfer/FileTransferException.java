/*
 * Checked exception for transfer failures; wrap lets callers turn any throwable into one without
 * nesting.
 */
package com.elrorio.filetransfer;

public class FileTransferException extends Exception {

    private static final long serialVersionUID = -3067153238481652621L;


    /**
     * Returns a FileTransferException unchanged, so wrapping twice never adds a layer; anything
     * else becomes the cause of a new one.
     */
    public static FileTransferException wrap(Throwable e) {
        return (e instanceof FileTransferException)
                ? (FileTransferException) e
                : new FileTransferException(e);
    }


    public FileTransferException() {}

    public FileTransferException(String message) { super(message); }

    public FileTransferException(String message, Throwable exception) { super(message, exception); }

    /**
     * Reuses the cause's message, or its toString when the message is null, so the message is
     * never null for a non-null cause.
     */
    public FileTransferException(Throwable cause) {
        super((cause.getMessage() != null) ? cause.getMessage() : cause.toString(), cause);
    }

}
