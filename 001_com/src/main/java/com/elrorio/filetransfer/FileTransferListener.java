/*
 * Callback contract with one method per event type listed below. FileTransferErrorListener extends
 * it with error. An implementation must supply all thirteen methods, even the ones it ignores.
 */
package com.elrorio.filetransfer;

import java.util.EventListener;

/**
 * Receives the events of a {@link FileTransfer}; each event's accept method calls the matching
 * method.
 */
public interface FileTransferListener extends EventListener {

    void changeDir(FileTransferChangeDirEvent event);

    /**
     * commandSent and responseReceived are separate callbacks, one taking FileTransferCommandEvent
     * and the other FileTransferResponseEvent.
     */
    void commandSent(FileTransferCommandEvent event);

    void connected(FileTransferConnectedEvent event);

    void createDir(FileTransferCreateDirEvent event);

    void deleteDir(FileTransferDeleteDirEvent event);

    void deleteFile(FileTransferDeleteFileEvent event);

    void disconnected(FileTransferDisconnectedEvent event);

    void download(FileTransferDownloadEvent event);

    void progress(FileTransferProgressEvent event);

    void renameFile(FileTransferRenameFileEvent event);

    void responseReceived(FileTransferResponseEvent event);

    void sslHandshakeCompleted(FileTransferSslHandshakeEvent event);

    void upload(FileTransferUploadEvent event);
}
