/*
 * Maps each event or request class to the list of handlers bound to it. Every bind and unbind
 * copies the current list, changes the copy and puts the copy back while holding the map's lock,
 * so a list already returned by getHandlers is not changed by later binding and callers can
 * iterate it without locking. A class with no handlers has no key at all, so getHandlers returns
 * null for it rather than an empty list.
 */
package com.elrorio.util.event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Registry {

    private final Map<Class, List> handlers = new HashMap<Class, List>();

    public <H extends Event.EventHandler> void bind(H handler, Class<? extends Event<H>> eventClass) {
        synchronized (handlers) {
            List<H> copy = copy(getHandlers(eventClass));
            // The contains check, based on equals, keeps a handler from being added twice, so
            // binding the same handler again still gives it one call per post.
            if (!copy.contains(handler)) copy.add(handler);
            handlers.put(eventClass, copy);
        }
    }

    public <H extends Event.EventHandler> void unbind(H handler, Class<? extends Event<H>> eventClass) {
        synchronized (handlers) {
            List<H> copy = copy(getHandlers(eventClass));
            copy.remove(handler);

            // Removing the key once the list empties keeps getHandlers returning null for unbound
            // classes, which the posting code treats as having no handlers.
            if (!copy.isEmpty()) handlers.put(eventClass, copy);
            else handlers.remove(eventClass);
        }
    }

    public <H extends Request.RequestHandler> void bind(H handler, Class<? extends Request<H>> requestClass) {
        synchronized (handlers) {
            List<H> copy = copy(getHandlers(requestClass));
            if (!copy.contains(handler)) copy.add(handler);
            handlers.put(requestClass, copy);
        }
    }

    public <H extends Request.RequestHandler> void unbind(H handler, Class<? extends Request<H>> requestClass) {
        synchronized (handlers) {
            List<H> copy = copy(getHandlers(requestClass));
            copy.remove(handler);

            if (!copy.isEmpty()) handlers.put(requestClass, copy);
            else handlers.remove(requestClass);
        }
    }

    public void bind(EventHandler handler, Class aClass) {
        synchronized (handlers) {
            List copy = copy(getHandlers(aClass));
            if (!copy.contains(handler)) copy.add(handler);
            handlers.put(aClass, copy);
        }
    }

    public void unbind(EventHandler handler, Class aClass) {
        synchronized (handlers) {
            List copy = copy(getHandlers(aClass));
            copy.remove(handler);

            if (!copy.isEmpty()) handlers.put(aClass, copy);
            else handlers.remove(aClass);
        }
    }

    public <H> List<H> getHandlers(Class aClass) {
        synchronized (handlers) {
            return handlers.get(aClass);
        }
    }

    public void clear() {
        handlers.clear();
    }

    /**
     * A null collection, as returned for a class with no handlers, yields an empty list to start
     * from.
     */
    private <H> List<H> copy(Collection handlers) {
        return handlers != null ? new ArrayList<H>(handlers) : new ArrayList<H>();
    }
}
