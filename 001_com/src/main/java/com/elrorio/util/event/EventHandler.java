package com.elrorio.util.event;

/**
 * Marker for objects that handle events posted on an {@link EventContext}.
 */
public interface EventHandler {
}
