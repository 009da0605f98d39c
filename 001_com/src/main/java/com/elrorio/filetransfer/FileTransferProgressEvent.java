/*
 * Carries a progress snapshot of one upload or download, with its file names and three byte
 * counters, and hands itself to a listener's progress method.
 */
package com.elrorio.filetransfer;

public class FileTransferProgressEvent extends FileTransferEvent {
    /**
     * Values for mode: UPLOAD is 0 and DOWNLOAD is 1.
     */
    public static final int UPLOAD = 0;
    public static final int DOWNLOAD = 1;

    private final String filename;
    private final String absolutePath;
    private final String localFilePath;
    private final int mode;
    private final long bytes;
    private final long totalBytes;
    private final long readBytes;

    /**
     * Values are stored as given, with no range checks between bytes, readBytes and totalBytes.
     */
    public FileTransferProgressEvent(FileTransfer source, String filename, String absolutePath, String localFilePath, int mode, long bytes, long readBytes, long totalBytes) {
        super(source);
        this.filename = filename;
        this.absolutePath = absolutePath;
        this.localFilePath = localFilePath;
        this.mode = mode;
        this.bytes = bytes;
        this.readBytes = readBytes;
        this.totalBytes = totalBytes;
    }

    public FileTransferProgressEvent(FileTransfer source, String filename, String absolutePath, int mode, long bytes, long totalBytes) {
        // Uses an empty localFilePath and a readBytes of 0.
        this(source, filename, absolutePath, "", mode, bytes, 0L, totalBytes);
    }

    public FileTransferProgressEvent(FileTransfer source, String filename, String absolutePath, int mode, long bytes, long readBytes, long totalBytes) {
        // Like the full constructor, but with an empty localFilePath.
        this(source, filename, absolutePath, "", mode, bytes, readBytes, totalBytes);
    }

    public long getBytes() {
        return bytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public long getReadBytes() {
        return readBytes;
    }

    public String getFilename() {
        return filename;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Double dispatch: the event picks the listener method, here progress, so a dispatcher can
     * call accept without knowing the event type.
     */
    public void accept(FileTransferListener listener) {
        listener.progress(this);
    }

    @Override
    public String toString() {
        return "FileTransferProgressEvent {" +
                "bytes=" + bytes +
                ", totalBytes=" + totalBytes +
                ", readBytes=" + readBytes +
                ", filename='" + filename + '\'' +
                ", localFilePath='" + localFilePath + '\'' +
                ", absolutePath='" + absolutePath + '\'' +
                ", mode=" + mode +
                '}';
    }
}
