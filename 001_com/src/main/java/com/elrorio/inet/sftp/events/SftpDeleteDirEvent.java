package com.elrorio.inet.sftp.events;

import com.elrorio.inet.sftp.Sftp;

/**
 * An Event that can be emitted when a directory or file has been successfully deleted from server.
 *
 * @see Sftp
 */
public class SftpDeleteDirEvent extends SftpEvent {

    private final String directory;
    private final String path;

    public SftpDeleteDirEvent(Sftp source, String directory, String path) {
        super(source);

        this.directory = directory;
        this.path = path;
    }

    /**
     * Returns name of the deleted directory or file.
     *
     * @return name of the deleted directory or file.
     */
    public String getDirectory() {
        return directory;
    }

    /**
     * Returns absolute path to the deleted directory or file.
     * <p>
     * Null if not available.
     *
     * @return absolute path to the deleted directory or file.
     */
    public String getPath() {
        return path;
    }

    @Override
    public void accept(SftpListener listener) {
        listener.deleteDir(this);
    }
}
