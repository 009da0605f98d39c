package com.elrorio.inet.ftp;

import java.util.EventObject;

/**
 * An FXP transfer of one file between two servers failed. The source of the event is the client
 * of the sending server.
 */
public class FxpFailedEvent extends EventObject {

    private final Object destination;
    private final String filename;
    private final Exception exception;

    public FxpFailedEvent(Object source, Object destination, String filename, Exception exception) {
        super(source);
        this.destination = destination;
        this.filename = filename;
        this.exception = exception;
    }

    public Object getDestination() {
        return destination;
    }

    public String getFilename() {
        return filename;
    }

    public Exception getException() {
        return exception;
    }

    public String toString() {
        return "FxpFailedEvent {filename=" + filename + ", exception=" + exception + "}";
    }
}
