package com.elrorio.inet.telnet;

import java.util.EventObject;

/**
 * The event that is fired when a telnet task times out.
 */
public class TelnetTaskTimeoutEvent extends EventObject {

    /**
     * Fired after the task and its successors are cancelled, so their end events come first.
     */
    private TelnetTask task = null;

    /**
     * Constructs a new TelnetTaskTimeoutEvent.
     *
     * @param source The source the event came from.
     * @param task The task associated with the event.
     */
    public TelnetTaskTimeoutEvent(Object source, TelnetTask task) {
        super(source);
        this.task = task;
    }

    /**
     * Get the task associated with this event.
     *
     * @return The task associated with this event that has timed out.
     */
    public TelnetTask getTask() {
        return task;
    }
}
