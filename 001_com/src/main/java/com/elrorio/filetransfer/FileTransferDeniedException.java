package com.elrorio.filetransfer;

/**
 * The server denied the operation for lack of permission.
 */
public class FileTransferDeniedException extends FileTransferException {

    public FileTransferDeniedException() {
        super("Permission denied.");
    }

    public FileTransferDeniedException(String message) {
        super(message);
    }
}
