/*
 * Event carrying the directory a FileTransfer changed to; accept calls the listener's changeDir,
 * so each event type picks its own listener method.
 */
package com.elrorio.filetransfer;

public class FileTransferChangeDirEvent extends FileTransferEvent {

    private final String directory;

    public FileTransferChangeDirEvent(FileTransfer source, String directory) {
        super(source);
        this.directory = directory;
    }

    public String getDirectory() { return directory; }

    public void accept(FileTransferListener listener) { listener.changeDir(this); }

    @Override
    public String toString() {
        return "FileTransferChangeDirEvent {" +
                "directory='" + directory + '\'' +
                '}';
    }

}
