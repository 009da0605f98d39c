/*
 * Records a finished upload: file name, remote path, local path, size, a time value and an
 * optional AS2 message id. The event hands itself to the listener's upload method.
 */
package com.elrorio.filetransfer;

public class FileTransferUploadEvent extends FileTransferEvent {
    private final String filename;
    private final String path;
    private final String localPath;
    private final long size;
    private final long time;
    private final String as2MessageId;

    /**
     * Values are stored as given, without validation.
     */
    public FileTransferUploadEvent(FileTransfer source, String filename, String path, String localPath, long size, long time,
                                   String as2MessageId) {
        super(source);
        this.filename = filename;
        this.path = path;
        this.localPath = localPath;
        this.size = size;
        this.time = time;
        this.as2MessageId = as2MessageId;
    }

    public FileTransferUploadEvent(FileTransfer source, String filename, String path, String localPath, long size, long time) {
        // Leaves the AS2 message id null; getAs2MessageId returns null for events built this way.
        this(source, filename, path, localPath, size, time, null);
    }

    public String getFilename() {
        return filename;
    }

    public String getPath() {
        return path;
    }

    public String getLocalPath() {
        return localPath;
    }

    public long getSize() {
        return size;
    }

    public long getTime() {
        return time;
    }

    public String getAs2MessageId() {
        return as2MessageId;
    }

    /**
     * Double dispatch: the event routes itself to the listener's upload method.
     */
    public void accept(FileTransferListener listener) {
        listener.upload(this);
    }

    @Override
    public String toString() {
        return "FileTransferUploadEvent {" +
                "filename='" + filename + '\'' +
                ", path='" + path + '\'' +
                ", localPath='" + localPath + '\'' +
                ", size=" + size +
                ", time=" + time +
                ", as2MessageId=" + as2MessageId +
                '}';
    }
}
