/*
 * Callbacks for a ConnectionController: one for a provider change and four for connections added,
 * changed, updated or removed.
 */
package com.pelvonia.asteria.flowbuilder2.event;

import java.util.EventListener;

public interface ConnectionListener extends EventListener {

	public void providerChanged(ConnectionEvent e);
	
	public void connectionAdded(ConnectionEvent e);
	public void connectionChanged(ConnectionEvent e);
	public void connectionUpdated(ConnectionEvent e);
	public void connectionRemoved(ConnectionEvent e);
}
