/*
 * Event raised on any EventContext. fire iterates the handlers, and accept casts each handler it
 * gets to CloseSessionsEvent.Handler, so every handler it reaches must implement that interface.
 */
package com.elrorio.inet.protocol;

import com.elrorio.util.event.AbstractEvent;
import com.elrorio.util.event.EventContext;
import com.elrorio.util.event.EventHandler;

public class CloseSessionsEvent extends AbstractEvent {

    public CloseSessionsEvent(EventContext context) {
        super(context);
    }

    public void fire() {
        iterateHandlers();
    }

    @Override
    protected void accept(EventHandler handler) {
        ((Handler) handler).handle(this);
    }

    public interface Handler extends EventHandler {

        void handle(CloseSessionsEvent event);
    }
}
