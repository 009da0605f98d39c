/*
 * Base for requests whose event context is a Session; getSession casts the stored context back.
 */
package com.elrorio.inet.protocol;

import com.elrorio.util.event.AbstractEvent;

public abstract class AbstractSessionRequest extends AbstractEvent {

    protected AbstractSessionRequest(Session session) {
        super(session);
    }

    public Session getSession() {
        return (Session) getContext();
    }
}
