package com.elrorio.inet.sftp.events;

import com.elrorio.inet.sftp.Sftp;

/**
 * An Event that can be emitted when a file is uploaded.
 *
 * @see Sftp
 */
public class SftpUploadEvent extends SftpTransferCompleteEvent {

    public SftpUploadEvent(Sftp source, String fileName, String path, String localPath, long fileSize, long totalTime) {
        super(source, fileName, path, localPath, fileSize, totalTime);
    }

    @Override
    public void accept(SftpListener listener) {
        listener.upload(this);
    }
}
