/*
 * Marker type for events; it declares no members at all.
 */
package com.pelvonia.asteria.monitor;

public interface IEvent {
}
