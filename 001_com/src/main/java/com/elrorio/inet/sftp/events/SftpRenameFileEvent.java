package com.elrorio.inet.sftp.events;

import com.elrorio.inet.sftp.Sftp;

/**
 * An Event that can be emitted when a file on server has been renamed successfully.
 *
 * @see Sftp
 */
public class SftpRenameFileEvent extends SftpEvent {

    private final String oldFile;
    private final String newFile;
    private final String path;

    public SftpRenameFileEvent(Sftp source, String oldFile, String newFile, String path) {
        super(source);

        this.oldFile = oldFile;
        this.newFile = newFile;
        this.path = path;
    }

    /**
     * Returns name of the file before it has been renamed.
     *
     * @return name of the file before it has been renamed.
     */
    public String getOldFile() {
        return oldFile;
    }

    /**
     * Returns name of the file after it has been renamed.
     *
     * @return name of the file after it has been renamed.
     */
    public String getNewFile() {
        return newFile;
    }

    /**
     * Returns absolute path to the renamed file.
     * <p>
     * Null if not available.
     *
     * @return absolute path to the renamed file.
     */
    public String getPath() {
        return path;
    }

    @Override
    public void accept(SftpListener listener) {
        listener.renameFile(this);
    }
}
