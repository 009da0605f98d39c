package com.elrorio.filetransfer;

/**
 * A {@link FileTransferListener} that is also told when a file of a multi-file transfer fails.
 */
public interface FileTransferErrorListener extends FileTransferListener {

    void error(FileTransferErrorEvent event);
}
