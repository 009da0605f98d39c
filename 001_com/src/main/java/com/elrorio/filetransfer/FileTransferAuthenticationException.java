/*
 * Lets callers catch rejected credentials apart from other FileTransferException failures.
 */
package com.elrorio.filetransfer;

/**
 * The server rejected the credentials.
 */
public class FileTransferAuthenticationException extends FileTransferException {

    public FileTransferAuthenticationException() {
        super("Authentication failed.");
    }

    public FileTransferAuthenticationException(String message) {
        super(message);
    }
}
