/*
 * Event describing a failed transfer of one file, with remote name and path, local path and an int
 * mode value stored as given.
 */
package com.elrorio.filetransfer;

public class FileTransferErrorEvent extends FileTransferEvent {

    private final String filename;
    private final String path;
    private final String localPath;
    private final int    mode;


    public FileTransferErrorEvent(FileTransfer source, String filename, String path, String localPath, int mode) {
        super(source);
        this.filename = filename;
        this.path = path;
        this.localPath = localPath;
        this.mode = mode;
    }

    public String getFilename() { return filename; }

    public String getPath() { return path;  }

    public String getLocalPath() { return localPath; }

    /**
     * Returns the stored int mode widened to long.
     */
    public long getMode() { return mode; }

    /**
     * Only listeners that also implement FileTransferErrorListener receive the event; any other
     * listener ignores it without error.
     */
    public void accept(FileTransferListener listener) {
        if (listener instanceof FileTransferErrorListener) {
            ((FileTransferErrorListener) listener).error(this);
        }
    }

    @Override
    public String toString() {
        return "FileTransferErrorEvent {" +
                "filename='" + filename + '\'' +
                ", path='" + path + '\'' +
                ", localPath='" + localPath + '\'' +
                ", mode=" + mode +
                '}';
    }

}
