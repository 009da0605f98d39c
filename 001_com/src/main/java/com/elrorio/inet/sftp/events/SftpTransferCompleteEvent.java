package com.elrorio.inet.sftp.events;

import com.elrorio.inet.sftp.Sftp;
import com.elrorio.util.Parameters;

/**
 * The abstract class that is the superclass of an event which occurs when file transfer
 * is completed to allow an application to show an notification that file transfer is done.
 * <p>
 * Subclasses define the specific type of file transfer operations.
 *
 * @see Sftp
 */
public abstract class SftpTransferCompleteEvent extends SftpEvent {

    private final String fileName;
    private final String path;
    private final String localPath;
    private final long fileSize;
    private final long totalTime;

    protected SftpTransferCompleteEvent(Sftp source, String fileName, String path, String localPath, long fileSize, long totalTime) {
        super(source);
        Parameters.assertNotNull(fileName);

        this.fileName = fileName;
        this.path = path;
        this.localPath = localPath;
        this.fileSize = fileSize;
        this.totalTime = totalTime;
    }

    /**
     * Returns Name of the file being transferred.
     *
     * @return Name of the file being transferred.
     */
    public String getFilename() {
        return fileName;
    }

    /**
     * Returns Absolute path to the directory in which file is being transferred.
     * null if not available.
     *
     * @return Absolute path to the directory in which file is being transferred.
     */
    public String getPath() {
        return path;
    }

    /**
     * Returns Absolute local path to the file being transferred.
     *
     * @return Absolute local path to the file being transferred.
     */
    public String getLocalPath() {
        return localPath;
    }

    /**
     * Returns File size in bytes.
     *
     * @return File size in bytes.
     */
    public long getFilesize() {
        return fileSize;
    }

    /**
     * Returns Time for the file to be transferred in milliseconds.
     *
     * @return Time for the file to be transferred in milliseconds.
     */
    public long getTime() {
        return totalTime;
    }
}
