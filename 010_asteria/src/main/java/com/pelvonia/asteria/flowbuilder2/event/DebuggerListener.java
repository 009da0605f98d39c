/*
 * Callbacks for changes to a Debugger's debugger state and running state.
 */
package com.pelvonia.asteria.flowbuilder2.event;

import java.util.EventListener;

public interface DebuggerListener extends EventListener {

	public void debuggerStateChanged(DebuggerEvent e);
	public void runningStateChanged(DebuggerEvent e);
}
