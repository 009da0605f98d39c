/*
 * Event reporting a directory created by a FileTransfer, holding the directory name and a path as
 * two separate strings; accept dispatches it to the listener's createDir method.
 */
package com.elrorio.filetransfer;

public class FileTransferCreateDirEvent extends FileTransferEvent {

    private final String directory;
    private final String path;

    public FileTransferCreateDirEvent(FileTransfer source, String directory, String path) {
        super(source);
        this.directory = directory;
        this.path = path;
    }

    public String getDirectory() { return directory; }

    public String getPath() { return path; }

    public void accept(FileTransferListener listener) { listener.createDir(this); }

    @Override
    public String toString() {
        return "FileTransferCreateDirEvent {" +
                "directory='" + directory + '\'' +
                ", path='" + path + '\'' +
                '}';
    }

}
