package com.elrorio.inet.sftp.events;

import com.elrorio.inet.sftp.Sftp;
import com.elrorio.util.Parameters;

/**
 * An event that can be emitted to notify progress of operations.
 * <p>
 * The event class that can be emitted to notify the SFTP components' progress of operations.
 * These include the number of bytes transferred or remaining during an upload or
 * download operation.
 *
 * @see Sftp
 */
public class SftpProgressEvent extends SftpEvent {

    public static final int UPLOAD = 0;
    public static final int DOWNLOAD = 1;

    private final String fileName;
    private final String path;
    private final String localFilePath;
    private final long totalBytes;
    private final long transferredBytes;
    private final int mode;

    /**
     * Initializes a new <code>SftpProgressEvent</code> with the specified source
     * component and event data.
     *
     * @param source           the source <code>Sftp</code> (not <code>null</code>).
     * @param fileName         the file name that progress of its transfer is being reported (not <code>null</code>).
     * @param path             the file absolute path (could be <code>null</code>).
     * @param localFilePath    the file absolute local path (could be <code>null</code>).
     * @param mode             the file transfer method (upload = 0, download = 1).
     * @param totalBytes       the file total bytes.
     * @param transferredBytes the file transferred bytes.
     */
    public SftpProgressEvent(Sftp source, String fileName, String path, String localFilePath, int mode, long totalBytes, long transferredBytes) {
        super(source);
        Parameters.assertNotNull(fileName);

        this.fileName = fileName;
        this.path = path;
        this.localFilePath = localFilePath;
        this.totalBytes = totalBytes;
        this.transferredBytes = transferredBytes;
        this.mode = mode;
    }

    /**
     * Returns the file name that progress of its transfer is being reported.
     *
     * @return the file name that progress of its transfer is being reported.
     */
    public String getFilename() {
        return fileName;
    }

    /**
     * Returns the server path that progress its transfer is being reported.
     * <p>
     * When no file is being transferred (for example, when verifying a directory listing),
     * then the value is <code>null</code>.
     *
     * @return the server path that progress its transfer is being reported
     * or <code>null</code> no file is being transferred.
     */
    public String getPath() {
        return path;
    }

    /**
     * Returns the local file path of the file that progress of its transfer is being reported.
     * <p>
     * When no file is being transferred (for example, when verifying a directory listing),
     * then the value is <code>null</code>.
     *
     * @return the local file path of the file that progress of its transfer is being reported
     * or <code>null</code> no file is being transferred.
     */
    public String getLocalFilePath() {
        return localFilePath;
    }

    /**
     * Returns the file transfer method (upload or download).
     *
     * @return the file transfer method (upload = 0, download = 1).
     */
    public int getMode() {
        return mode;
    }

    /**
     * Returns the transferred bytes for the file that progress of its transfer is being reported.
     *
     * @return the number of transferred bytes.
     */
    public long getBytes() {
        return transferredBytes;
    }

    /**
     * Returns the file total bytes of the file that progress of its transfer is being reported.
     *
     * @return the file total bytes.
     */
    public long getTotalBytes() {
        return totalBytes;
    }

    @Override
    public void accept(SftpListener listener) {
        listener.progress(this);
    }
}
