package com.elrorio.inet.ftp;

import java.util.EventObject;

/**
 * An FXP transfer of one file between two servers ended. The source of the event is the client
 * of the sending server.
 */
public class FxpEndEvent extends EventObject {

    private final Object destination;
    private final String filename;

    public FxpEndEvent(Object source, Object destination, String filename) {
        super(source);
        this.destination = destination;
        this.filename = filename;
    }

    public Object getDestination() {
        return destination;
    }

    public String getFilename() {
        return filename;
    }

    public String toString() {
        return "FxpEndEvent {filename=" + filename + "}";
    }
}
