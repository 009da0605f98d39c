/*
 * Progress notification for one transfer, carrying the file name, remote path, an optional local
 * path, a direction flag and three byte counts exactly as the sender supplied them. accept routes
 * it to the listener's progress method and does nothing for a null listener.
 */
package com.elrorio.inet.ftp;

public class FtpProgressEvent extends FtpEvent {

    public static final int UPLOAD = 0;

    public static final int DOWNLOAD = 1;

    private long bytes;

    private long totalBytes;

    private long readBytes;

    private String filename;

    private String path;

    private String localFilePath;

    /**
     * Meant to hold UPLOAD (0) or DOWNLOAD (1); the constructors store any int without checking
     * it.
     */
    private int mode;

    /**
     * Leaves localFilePath null, so getLocalFilePath returns null for events built with this
     * constructor.
     */
    public FtpProgressEvent(Object source, String filename, String path, int mode, long bytes, long readBytes, long totalBytes) {
        super(source);
        this.filename = filename;
        this.path = path;
        this.mode = mode;
        this.bytes = bytes;
        this.readBytes = readBytes;
        this.totalBytes = totalBytes;
    }

    public FtpProgressEvent(Object source, String filename, String path, String localFilePath, int mode, long bytes, long readBytes, long totalBytes) {
        super(source);
        this.filename = filename;
        this.path = path;
        this.localFilePath = localFilePath;
        this.mode = mode;
        this.bytes = bytes;
        this.readBytes = readBytes;
        this.totalBytes = totalBytes;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    public long getReadBytes() {
        return readBytes;
    }

    public int getMode() {
        return mode;
    }

    public String getFilename() {
        return filename;
    }

    /**
     * Returns the path field exactly as passed to the constructor; nothing here resolves it or
     * makes it absolute.
     */
    public String getAbsolutePath() {
        return path;
    }

    public long getBytes() {
        return bytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void accept(FtpListener listener) {
        if (listener != null) {
            listener.progress(this);
        }
    }

}
