package com.elrorio.inet.sftp.events;

import com.elrorio.inet.sftp.Sftp;

/**
 * An Event that can be emitted when a file is downloaded.
 *
 * @see Sftp
 */
public class SftpDownloadEvent extends SftpTransferCompleteEvent {

    public SftpDownloadEvent(Sftp source, String name, String path, String localPath, long filesize, long time) {
        super(source, name, path, localPath, filesize, time);
    }

    @Override
    public void accept(SftpListener listener) {
        listener.download(this);
    }
}
