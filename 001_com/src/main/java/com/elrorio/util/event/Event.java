package com.elrorio.util.event;

/**
 * An event dispatched by {@link EventContext#post(Event)} to every handler bound for its class.
 */
public interface Event<H extends Event.EventHandler> {

    void accept(H handler, EventContext context);

    interface EventHandler extends com.elrorio.util.event.EventHandler {
    }
}
