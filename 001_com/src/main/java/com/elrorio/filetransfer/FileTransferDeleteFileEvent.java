/*
 * Immutable event for one remote file deletion that carries the file name and its path. It reaches
 * listeners through accept.
 */
package com.elrorio.filetransfer;

/**
 * Carries the deleted file's name and its path; accept dispatches it to the listener's
 * deleteFile.
 */
public class FileTransferDeleteFileEvent extends FileTransferEvent {

    private final String file;
    private final String path;

    public FileTransferDeleteFileEvent(FileTransfer source, String file, String path) {
        super(source);
        this.file = file;
        this.path = path;
    }

    public String getFile() { return file; }

    public String getPath() { return path; }

    /**
     * Double dispatch: code that holds a FileTransferEvent calls accept, and this override picks
     * deleteFile, so callers need no instanceof chain.
     */
    public void accept(FileTransferListener listener) { listener.deleteFile(this); }

    @Override
    public String toString() {
        return "FileTransferDeleteFileEvent {" +
                "file='" + file + '\'' +
                ", path='" + path + '\'' +
                '}';
    }

}
