/*
 * Session event carrying a free-form type string; accept casts each handler to
 * SessionClosedEvent.Handler before calling it.
 */
package com.elrorio.inet.protocol;

import com.elrorio.util.event.EventHandler;

public class SessionClosedEvent extends AbstractSessionEvent {

    public final String type;

    public SessionClosedEvent(Session session, String type) {
        super(session);
        this.type = type;
    }

    @Override
    protected void accept(EventHandler handler) {
        ((Handler) handler).handle(this);
    }

    public interface Handler extends EventHandler {

        void handle(SessionClosedEvent event);
    }
}
