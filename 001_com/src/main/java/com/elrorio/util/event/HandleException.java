/*
 * Unchecked exception that records the AbstractEvent it concerns; AbstractEvent.assertHandled
 * throws it when no handler marked the event. Every constructor ends in the three-argument one,
 * which rejects a null source through Assert.notNull, and the cause-only form uses the cause's
 * toString as its message.
 */
package com.elrorio.util.event;

import com.elrorio.util.Assert;

public class HandleException extends RuntimeException {
    private final AbstractEvent source;

    public HandleException(AbstractEvent source) {
        this(null, null, source);
    }

    public HandleException(String message, AbstractEvent source) {
        this(message, null, source);
    }

    public HandleException(Throwable cause, AbstractEvent source) {
        this(cause == null ? null : cause.toString(), cause, source);
    }

    public HandleException(String message, Throwable cause, AbstractEvent source) {
        super(message, cause);
        Assert.notNull(source);
        this.source = source;
    }

    public AbstractEvent getSource() {
        return source;
    }
}
