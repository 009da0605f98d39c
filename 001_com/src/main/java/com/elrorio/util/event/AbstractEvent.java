package com.elrorio.util.event;

import java.util.List;

public abstract class AbstractEvent {
    protected final EventContext context;
    protected boolean handled;

    public AbstractEvent(EventContext context) {
        this.context = context;
    }

    /**
     * Gets owner context of this event.
     *
     * @return a context object.
     */
    public EventContext getContext() {
        return context;
    }

    /**
     * Gets flag indicating whether the event is already handled.
     *
     * @return {@code true} if the event is handled, {@code false} otherwise.
     */
    protected boolean isHandled() {
        return handled;
    }

    protected void setHandled() {
        this.handled = true;
    }

    /**
     * Throws an unchecked exception, so callers need no throws clause.
     */
    protected void assertHandled() {
        if (!handled) throw new HandleException(this);
    }

    /**
     * Handlers are looked up by the runtime class of this event, so handlers bound to a superclass
     * are not called. A null list means none are bound. Any exception stops the loop silently, and
     * later handlers are skipped.
     */
    protected void iterateHandlers() {
        try {
            List<EventHandler> handlers = context.getHandlers(getClass());
            if (handlers == null) return;

            for (int i = 0, size = handlers.size(); i < size; i++) {
                accept(handlers.get(i));
            }
        } catch (Exception e) {
            // handler failures are ignored
        }
    }

    protected abstract void accept(EventHandler handler);
}
