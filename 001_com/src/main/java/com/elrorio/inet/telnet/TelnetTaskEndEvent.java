package com.elrorio.inet.telnet;

import java.util.EventObject;

/**
 * The event that is fired when a telnet task completes.
 */
public class TelnetTaskEndEvent extends EventObject {

    /**
     * Fired from setStatus(COMPLETE), so it also follows a cancel or timeout, not only a found end
     * prompt.
     */
    private TelnetTask task = null;

    /**
     * Constructs a new TelnetTaskEndEvent.
     *
     * @param source The source the event came from.
     * @param task The task associated with the event.
     */
    public TelnetTaskEndEvent(Object source, TelnetTask task) {
        super(source);
        this.task = task;
    }

    /**
     * Get the task associated with this event.
     *
     * @return The task associated with this event that is now complete.
     */
    public TelnetTask getTask() {
        return task;
    }
}
