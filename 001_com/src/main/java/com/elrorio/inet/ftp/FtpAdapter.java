/*
 * Gives each of the fourteen FtpListener callbacks an empty body. An instance passed to an event's
 * accept method ignores that event unless a subclass overrides the matching callback.
 */
package com.elrorio.inet.ftp;

/**
 * An {@link FtpListener} whose methods do nothing, so a subclass overrides only the events it
 * wants.
 */
public class FtpAdapter implements FtpListener {

    public void connected(FtpConnectedEvent event) {
    }

    public void disconnected(FtpDisconnectedEvent event) {
    }

    public void connectionLost(FtpConnectionLostEvent event) {
    }

    public void upload(FtpUploadEvent event) {
    }

    public void download(FtpDownloadEvent event) {
    }

    public void progress(FtpProgressEvent event) {
    }

    public void listing(FtpListingEvent event) {
    }

    /**
     * FtpCommandEvent lands here and FtpResponseEvent in responseReceived, so logging the control
     * dialogue means overriding both.
     */
    public void commandSent(FtpCommandEvent event) {
    }

    public void responseReceived(FtpResponseEvent event) {
    }

    public void deleteDir(FtpDeleteDirEvent event) {
    }

    public void deleteFile(FtpDeleteFileEvent event) {
    }

    public void renameFile(FtpRenameFileEvent event) {
    }

    public void createDir(FtpCreateDirEvent event) {
    }

    public void changeDir(FtpChangeDirEvent event) {
    }
}
