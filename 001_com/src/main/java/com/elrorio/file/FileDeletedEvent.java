/*
 * Immutable event that carries the path of a deleted file. FileUtilsListener.fileDeleted takes it.
 */
package com.elrorio.file;

/**
 * A file was deleted.
 */
public class FileDeletedEvent extends java.util.EventObject {

    private final String file;

    public FileDeletedEvent(Object source, String file) {
        super(source);
        this.file = file;
    }

    public String getFile() {
        return file;
    }

    public String toString() {
        return "FileDeletedEvent {" + "file=" + file + "}";
    }
}
