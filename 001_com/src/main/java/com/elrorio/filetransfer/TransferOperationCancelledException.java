package com.elrorio.filetransfer;

/**
 * The operation was cancelled before it finished.
 */
public class TransferOperationCancelledException extends FileTransferException {

    public TransferOperationCancelledException() {
        super("Operation cancelled.");
    }

    public TransferOperationCancelledException(String message) {
        super(message);
    }
}
