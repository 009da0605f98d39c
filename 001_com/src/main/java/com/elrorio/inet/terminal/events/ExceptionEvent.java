/*
 * Wraps a non-null Exception as a terminal event, and accept passes it to the listener's
 * onExceptionEvent, the same dispatch path other terminal events use.
 */
package com.elrorio.inet.terminal.events;

import com.elrorio.inet.terminal.TerminalListener;

public class ExceptionEvent implements TerminalEvent {
    private final Exception exception;

    public ExceptionEvent(Exception ex) {
        if (ex == null) {
            throw new NullPointerException("ExceptionEvent.constructor(): null passed");
        }
        this.exception = ex;
    }

    public Exception getException() {
        return exception;
    }

    public void accept(TerminalListener listener) {
        listener.onExceptionEvent(this);
    }
}
