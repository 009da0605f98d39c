/*
 * Event carrying the file just extracted from an archive, with a caller-given source; toString
 * shows only the file.
 */
package com.elrorio.zip;

/**
 * A file was extracted from an archive.
 */
public class ArchiveDecompressedEvent extends java.util.EventObject {

    private final java.io.File file;

    public ArchiveDecompressedEvent(Object source, java.io.File file) {
        super(source);
        this.file = file;
    }

    public java.io.File getFile() {
        return file;
    }

    public String toString() {
        return "ArchiveDecompressedEvent {" + "file=" + file + "}";
    }
}
