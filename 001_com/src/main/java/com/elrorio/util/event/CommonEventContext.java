/*
 * Keeps a named context with its own handler registry and a key-value attribute map, and delivers
 * events and requests to the handlers registered for their exact runtime class. attach, detach,
 * bind and unbind all go to the Registry, and the post methods read its current list and hand each
 * handler, together with this context, to the event or request. Events reach every handler and
 * failures are dropped, while a request stops at the first handler that accepts it and its
 * failures reach the caller as RequestException.
 */
package com.elrorio.util.event;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The class is represent a default {@link com.elrorio.util.event.EventContext} functionality.
 */
public class CommonEventContext implements EventContext {
    private final String name;
    /**
     * The enclosing context is only stored and returned here; neither post method consults it when
     * looking up handlers.
     */
    private EventContext enclosedContext;
    private final Registry registry;
    /**
     * A plain HashMap, so attribute access is not synchronized the way the registry's map is.
     */
    private final Map<Object, Object> attributes;

    public CommonEventContext(String name, EventContext enclosedContext) {
        this.name = name;
        this.enclosedContext = enclosedContext;
        this.registry = new Registry();
        this.attributes = new HashMap<Object, Object>();
    }

    public CommonEventContext(String name) {
        this(name, null);
    }

    public CommonEventContext() {
        this("");
    }

    public String getName() {
        return name;
    }

    public EventContext getEnclosedContext() {
        return enclosedContext;
    }

    public void setEnclosedContext(EventContext value) {
        this.enclosedContext = value;
    }

    public <H extends Event.EventHandler> void attach(H handler, Class<? extends Event<H>> eventClass) {
        registry.bind(handler, eventClass);
    }

    public <H extends Event.EventHandler> void detach(H handler, Class<? extends Event<H>> eventClass) {
        registry.unbind(handler, eventClass);
    }

    public <H extends Request.RequestHandler> void attach(H handler, Class<? extends Request<H>> requestClass) {
        registry.bind(handler, requestClass);
    }

    public <H extends Request.RequestHandler> void detach(H handler, Class<? extends Request<H>> requestClass) {
        registry.unbind(handler, requestClass);
    }

    public void clearHandlers() {
        registry.clear();
    }

    public void bind(Class aClass, EventHandler handler) {
        registry.bind(handler, aClass);
    }

    public void unbind(Class aClass, EventHandler handler) {
        registry.unbind(handler, aClass);
    }

    public <H> List<H> getHandlers(Class aClass) {
        return registry.getHandlers(aClass);
    }

    /**
     * Handlers are looked up by event.getClass(), so a handler registered for a superclass does
     * not receive subclass events. Any throwable from a handler stops delivery to the rest of the
     * list and is dropped, and the same event object is returned either way.
     */
    public <H extends Event.EventHandler, E extends Event<H>> E post(E event) {
        try {
            List<H> handlers = getHandlers(event.getClass());
            if (handlers == null) return event;

            // Registry replaces a class's list rather than changing it, so this list and its size
            // stay fixed even if handlers are attached or detached during delivery.
            for (int i = 0, size = handlers.size(); i < size; i++) {
                event.accept(handlers.get(i), this);
            }
        } catch (Throwable e) {
            // handler failures are ignored
        }

        return event;
    }

    /**
     * The first handler whose accept returns true ends the search; if no handler is registered or
     * none accepts, onNotHandled decides the outcome and may throw.
     */
    public <H extends Request.RequestHandler, R extends Request<H>> R post(R request) throws Request.RequestException {
        try {
            List<H> handlers = getHandlers(request.getClass());
            if (handlers == null) {
                request.onNotHandled();
                return request;
            }

            for (int i = 0, size = handlers.size(); i < size; i++) {
                if (request.accept(handlers.get(i), this)) return request;
            }

            request.onNotHandled();
            return request;
        } catch (Request.RequestException e) {
            // A RequestException from accept or onNotHandled passes through unchanged so it is not
            // wrapped twice, while any other throwable, including runtime exceptions and errors,
            // is wrapped with this request attached.
            throw e;
        } catch (Throwable e) {
            throw new Request.RequestException(request, e);
        }
    }

    public Object getAttribute(Object key) {
        return attributes.get(key);
    }

    public Object removeAttribute(Object key) {
        return attributes.remove(key);
    }

    /**
     * Returns this so several attributes can be set in one chained expression.
     */
    public CommonEventContext setAttribute(Object key, Object value) {
        attributes.put(key, value);
        return this;
    }

    public Iterator<Object> attributes() {
        return attributes.keySet().iterator();
    }

    public void clearAttributes() {
        attributes.clear();
    }

    @Override
    public String toString() {
        return "CommonEventContext {" +
                "name='" + name + '\'' +
                '}';
    }
}
