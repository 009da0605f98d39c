/*
 * Default hooks: initialize reports success and terminate does nothing.
 */
package com.pelvonia.asteria.framework;

public abstract class BaseExternalManager {
	public boolean initialize() throws Exception { return true; }

	public void terminate() throws Exception { }
}
