/*
 * Immutable event that holds the source and destination paths of a file copy.
 * FileUtilsListener.fileCopied takes it.
 */
package com.elrorio.file;

/**
 * A file was copied; both paths are absolute.
 */
public class FileCopiedEvent extends java.util.EventObject {

    /**
     * This String field hides EventObject's protected source field. getSource() still returns the
     * object that raised the event, and getSourcePath returns the copied file.
     */
    private final String source;
    private final String destination;

    public FileCopiedEvent(Object source, String sourcePath, String destination) {
        super(source);
        this.source = sourcePath;
        this.destination = destination;
    }

    public String getSourcePath() {
        return source;
    }

    public String getDestination() {
        return destination;
    }

    public String toString() {
        return "FileCopiedEvent {" + "source=" + source + ", destination=" + destination + "}";
    }
}
