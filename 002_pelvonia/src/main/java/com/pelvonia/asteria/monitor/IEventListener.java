/*
 * Callback that receives one IEvent through its run method.
 */
package com.pelvonia.asteria.monitor;

public interface IEventListener {
	public void run(IEvent event);
}
