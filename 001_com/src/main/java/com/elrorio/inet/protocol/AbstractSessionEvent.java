/*
 * Base for events whose context is a Session; fire only iterates the handlers, with no handled
 * check.
 */
package com.elrorio.inet.protocol;

import com.elrorio.util.event.AbstractEvent;

public abstract class AbstractSessionEvent extends AbstractEvent {

    protected AbstractSessionEvent(Session session) {
        super(session);
    }

    public Session getSession() {
        return (Session) getContext();
    }

    public void fire() {
        iterateHandlers();
    }
}
