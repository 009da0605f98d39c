/*
 * Immutable event that holds a renamed file's old and new paths. FileUtilsListener.fileRenamed
 * takes it.
 */
package com.elrorio.file;

/**
 * A file was renamed.
 */
public class FileRenamedEvent extends java.util.EventObject {

    private final String source;
    private final String destination;

    public FileRenamedEvent(Object eventSource, String source, String destination) {
        super(eventSource);
        this.source = source;
        this.destination = destination;
    }

    /**
     * This overrides EventObject.getSource with a String return, so getSource yields the old path.
     * The eventSource given to the constructor is still stored in EventObject's own field.
     */
    public String getSource() {
        return source;
    }

    public String getDestination() {
        return destination;
    }

    public String toString() {
        return "FileRenamedEvent {" + "source=" + source + ", " + "destination=" + destination + "}";
    }
}
