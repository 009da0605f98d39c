package com.elrorio.inet.sftp.events;

import com.elrorio.inet.sftp.Sftp;

/**
 * An Event that can be emitted when a directory on server has been successfully created.
 *
 * @see Sftp
 */
public class SftpCreateDirEvent extends SftpEvent {

    private final String directory;
    private final String path;

    public SftpCreateDirEvent(Sftp source, String directory, String path) {
        super(source);

        this.directory = directory;
        this.path = path;
    }

    /**
     * Returns name of the created directory.
     *
     * @return Name of the created directory.
     */
    public String getDirectory() {
        return directory;
    }

    /**
     * Returns absolute path to the created directory.
     * <p>
     * Null if not available.
     *
     * @return Absolute path to the created directory.
     */
    public String getPath() {
        return path;
    }

    @Override
    public void accept(SftpListener listener) {
        listener.createDir(this);
    }
}
