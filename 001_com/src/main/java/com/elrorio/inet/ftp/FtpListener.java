/*
 * Declares fourteen callbacks, one for each FTP event class. The interface has no default bodies,
 * so adding a callback obliges every implementer, FtpAdapter included, to define it.
 */
package com.elrorio.inet.ftp;

import java.util.EventListener;

/**
 * Receives the events of an FTP client; each event's accept method calls the matching method.
 */
public interface FtpListener extends EventListener {

    void connected(FtpConnectedEvent event);

    void disconnected(FtpDisconnectedEvent event);

    void connectionLost(FtpConnectionLostEvent event);

    void upload(FtpUploadEvent event);

    void download(FtpDownloadEvent event);

    void progress(FtpProgressEvent event);

    void listing(FtpListingEvent event);

    /**
     * Receives FtpCommandEvent; replies arrive separately through responseReceived.
     */
    void commandSent(FtpCommandEvent event);

    void responseReceived(FtpResponseEvent event);

    void deleteDir(FtpDeleteDirEvent event);

    void deleteFile(FtpDeleteFileEvent event);

    void renameFile(FtpRenameFileEvent event);

    void createDir(FtpCreateDirEvent event);

    void changeDir(FtpChangeDirEvent event);
}
