/*
 * Event reporting a directory deleted by a FileTransfer, holding the directory name and a path as
 * two separate strings; accept dispatches it to the listener's deleteDir method.
 */
package com.elrorio.filetransfer;

public class FileTransferDeleteDirEvent extends FileTransferEvent {

    private final String directory;
    private final String path;

    public FileTransferDeleteDirEvent(FileTransfer source, String directory, String path) {
        super(source);
        this.directory = directory;
        this.path = path;
    }

    public String getDirectory() { return directory; }

    public String getPath() { return path; }

    public void accept(FileTransferListener listener ) { listener.deleteDir(this); }

    @Override
    public String toString() {
        return "FileTransferDeleteDirEvent {" +
                "directory='" + directory + '\'' +
                ", path='" + path + '\'' +
                '}';
    }

}
