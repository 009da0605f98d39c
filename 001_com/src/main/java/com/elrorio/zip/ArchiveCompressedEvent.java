/*
 * Event carrying the file just added to an archive, with a caller-given source; toString shows
 * only the file.
 */
package com.elrorio.zip;

/**
 * A file was added to an archive.
 */
public class ArchiveCompressedEvent extends java.util.EventObject {

    private final java.io.File file;

    public ArchiveCompressedEvent(Object source, java.io.File file) {
        super(source);
        this.file = file;
    }

    public java.io.File getFile() {
        return file;
    }

    public String toString() {
        return "ArchiveCompressedEvent {" + "file=" + file + "}";
    }
}
