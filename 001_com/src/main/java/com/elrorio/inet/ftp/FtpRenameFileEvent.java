/*
 * Reports a rename as an old name, a new name and a path, and sends it to renameFile when
 * accepted.
 */
package com.elrorio.inet.ftp;

public class FtpRenameFileEvent extends FtpEvent {

    private final String oldName;
    private final String newName;
    /**
     * Held apart from the names; nothing here joins path and name, so a listener has to combine
     * them itself.
     */
    private final String path;

    public FtpRenameFileEvent(Object source, String oldName, String newName, String path) {
        super(source);
        this.oldName = oldName;
        this.newName = newName;
        this.path = path;
    }

    public String getOldName() {
        return oldName;
    }

    public String getNewName() {
        return newName;
    }

    public String getPath() {
        return path;
    }

    /**
     * Null listeners are skipped.
     */
    public void accept(FtpListener listener) {
        if (listener != null) {
            listener.renameFile(this);
        }
    }

    public String toString() {
        return "FtpRenameFileEvent {" + "oldName=" + oldName + ", " + "newName=" + newName + ", " + "path=" + path + "}";
    }
}
