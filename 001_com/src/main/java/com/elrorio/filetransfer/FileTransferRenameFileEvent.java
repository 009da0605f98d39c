/*
 * Carries the old name, new name and path of a rename and hands itself to a listener's renameFile
 * method.
 */
package com.elrorio.filetransfer;

public class FileTransferRenameFileEvent extends FileTransferEvent {
    private final String oldFile;
    private final String newFile;
    private final String path;

    public FileTransferRenameFileEvent(FileTransfer source, String oldFile, String newFile, String path) {
        super(source);
        this.oldFile = oldFile;
        this.newFile = newFile;
        this.path = path;
    }

    public String getOldFile() {
        return oldFile;
    }

    public String getNewFile() {
        return newFile;
    }

    public String getPath() {
        return path;
    }

    /**
     * Double dispatch: the event routes itself to renameFile.
     */
    public void accept(FileTransferListener listener) {
        listener.renameFile(this);
    }

    @Override
    public String toString() {
        return "FileTransferRenameFileEvent {" +
                "oldFile='" + oldFile + '\'' +
                ", newFile='" + newFile + '\'' +
                ", path='" + path + '\'' +
                '}';
    }
}
