/*
 * Event describing one download by a FileTransfer: remote name and path, local path, size and
 * time, and whether the download stopped before completing. accept dispatches it to the listener's
 * download method, and all values are stored exactly as the caller passed them.
 */
package com.elrorio.filetransfer;

public class FileTransferDownloadEvent extends FileTransferEvent {

    private final String filename;
    private final String path;
    private final String localPath;
    private final long   size;
    private final long   time;
    /**
     * Can be true only through the seven-argument constructor, because the six-argument one always
     * passes false.
     */
    private final boolean interrupted;


    public FileTransferDownloadEvent(FileTransfer source, String filename, String path, String localPath,
                                     long size, long time, boolean interrupted) {
        super(source);
        this.filename = filename;
        this.path = path;
        this.localPath = localPath;
        this.size = size;
        this.time = time;
        this.interrupted = interrupted;
    }

    /**
     * Shorthand for a finished download, since it passes false for interrupted; use the
     * seven-argument constructor to report a download that did not complete.
     */
    public FileTransferDownloadEvent(FileTransfer source, String filename, String path, String localPath,
                                     long size, long time) {
        this(source, filename, path, localPath, size, time, false);
    }

    public String getFilename() { return filename; }

    public String getPath() { return path; }

    public String getLocalPath() { return localPath; }

    public long getSize() { return size; }

    public long getTime() { return time; }

    /**
     * Returns true if file download has not been completed.
     * @return true if download has not been completed
     */
    public boolean isInterrupted() { return interrupted; }

    public void accept(FileTransferListener listener) { listener.download(this); }

    @Override
    public String toString() {
        return
                "FileTransferDownloadEvent {" +
                        "filename='" + filename + '\'' +
                        ", path='" + path + '\'' +
                        ", localPath='" + localPath + '\'' +
                        ", size=" + size +
                        ", time=" + time +
                        ", interrupted=" + interrupted +
                        '}';
    }

}
