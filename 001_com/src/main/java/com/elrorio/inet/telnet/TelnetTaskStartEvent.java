package com.elrorio.inet.telnet;

import java.util.EventObject;

/**
 * The event that is fired when a telnet task starts.
 */
public class TelnetTaskStartEvent extends EventObject {

    /**
     * Fired when the task enters RUNNING, just before its command is written to the server.
     */
    private TelnetTask task = null;

    /**
     * Constructs a new TelnetTaskStartEvent.
     *
     * @param source The source the event came from.
     * @param task The task associated with the event.
     */
    public TelnetTaskStartEvent(Object source, TelnetTask task) {
        super(source);
        this.task = task;
    }

    /**
     * Get the task associated with this event.
     *
     * @return The task associated with this event that is now started.
     */
    public TelnetTask getTask() {
        return task;
    }
}
