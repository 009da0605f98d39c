/*
 * Single callback for when a Connector's link order is re-sorted.
 */
package com.pelvonia.asteria.flowbuilder2.event;

import java.util.EventListener;

public interface ConnectorListener extends EventListener {

	public void linkSorted(ConnectorEvent e);
}
