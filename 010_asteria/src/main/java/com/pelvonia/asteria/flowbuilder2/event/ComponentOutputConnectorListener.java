/*
 * Single callback for changes to a connector's pass-through stream definition.
 */
package com.pelvonia.asteria.flowbuilder2.event;

import java.util.EventListener;

public interface ComponentOutputConnectorListener extends EventListener {

	public void passThroughStreamChanged(ComponentOutputConnectorEvent e);
}
