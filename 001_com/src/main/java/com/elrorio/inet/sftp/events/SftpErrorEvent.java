package com.elrorio.inet.sftp.events;

import com.elrorio.inet.sftp.Sftp;

/**
 * An Event that can be emitted when a file upload error occurred.
 *
 * @see Sftp
 */
public class SftpErrorEvent extends SftpEvent {

    private final String fileName;
    private final String path;
    private final String localPath;
    private final int mode;

    public SftpErrorEvent(Sftp source, String fileName, String path, String localPath, int mode) {
        super(source);
        this.fileName = fileName;
        this.path = path;
        this.localPath = localPath;
        this.mode = mode;
    }

    /**
     * Returns Name of the file being uploaded.
     *
     * @return Name of the file being uploaded.
     */
    public String getFilename() {
        return fileName;
    }

    /**
     * Returns absolute path to the directory in which file is being uploaded.
     * <p>
     * Null if not available.
     *
     * @return Absolute path to the directory in which file is being uploaded.
     */
    public String getPath() {
        return path;
    }

    /**
     * Returns absolute local path to the file being uploaded.
     *
     * @return Absolute local path to the file being uploaded.
     */
    public String getLocalPath() {
        return localPath;
    }

    /**
     * Returns identifier of the upload method implied.
     *
     * @return Identifier of the upload method implied.
     */
    public int getMode() {
        return mode;
    }

    @Override
    public void accept(SftpListener listener) {
    }
}
