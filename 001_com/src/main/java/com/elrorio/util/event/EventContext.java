package com.elrorio.util.event;

import java.util.Iterator;
import java.util.List;

/**
 * Binds handlers to event and request classes, dispatches posted events and requests to them,
 * and keeps named attributes. Contexts may be nested through the enclosed context.
 */
public interface EventContext {

    String getName();

    EventContext getEnclosedContext();

    void setEnclosedContext(EventContext value);

    <H extends Event.EventHandler> void attach(H handler, Class<? extends Event<H>> eventClass);

    <H extends Event.EventHandler> void detach(H handler, Class<? extends Event<H>> eventClass);

    <H extends Request.RequestHandler> void attach(H handler, Class<? extends Request<H>> requestClass);

    <H extends Request.RequestHandler> void detach(H handler, Class<? extends Request<H>> requestClass);

    void clearHandlers();

    void bind(Class aClass, EventHandler handler);

    void unbind(Class aClass, EventHandler handler);

    /**
     * Null when nothing is bound for the class.
     */
    <H> List<H> getHandlers(Class aClass);

    <H extends Event.EventHandler, E extends Event<H>> E post(E event);

    <H extends Request.RequestHandler, R extends Request<H>> R post(R request) throws Request.RequestException;

    Object getAttribute(Object key);

    Object removeAttribute(Object key);

    EventContext setAttribute(Object key, Object value);

    Iterator<Object> attributes();

    void clearAttributes();
}
