package com.elrorio.inet.telnet;

import java.util.EventObject;

/**
 * The event that is fired when a telnet task fails.
 */
public class TelnetTaskFailedEvent extends EventObject {

    /**
     * Fired by execute when sending the command throws. The task remains RUNNING, so a timeout
     * event can follow.
     */
    private TelnetTask task = null;
    private Exception exception = null;

    /**
     * Constructs a new TelnetTaskFailedEvent.
     *
     * @param source The source the event came from.
     * @param task The task associated with the event.
     * @param exception The Exception that caused the failure.
     */
    public TelnetTaskFailedEvent(Object source, TelnetTask task, Exception exception) {
        super(source);
        this.task = task;
        this.exception = exception;
    }

    /**
     * Get the task associated with this event.
     *
     * @return The task associated with this event that is now failed.
     */
    public TelnetTask getTask() {
        return task;
    }

    /**
     * Get the Exception associated with this event.
     *
     * @return The Exception associated with this event that caused the failure.
     */
    public Exception getException() {
        return exception;
    }
}
