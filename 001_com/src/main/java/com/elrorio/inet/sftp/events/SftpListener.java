package com.elrorio.inet.sftp.events;

import java.util.EventListener;

/**
 * Receives the events of an SFTP client; each event's accept method calls the matching method.
 */
public interface SftpListener extends EventListener {

    void connected(SftpConnectedEvent event);

    void disconnected(SftpDisconnectedEvent event);

    void changeDir(SftpChangeDirEvent event);

    void createDir(SftpCreateDirEvent event);

    void deleteDir(SftpDeleteDirEvent event);

    void deleteFile(SftpDeleteFileEvent event);

    void renameFile(SftpRenameFileEvent event);

    void dirListing(SftpListingEvent event);

    void download(SftpDownloadEvent event);

    void upload(SftpUploadEvent event);

    void progress(SftpProgressEvent event);
}
