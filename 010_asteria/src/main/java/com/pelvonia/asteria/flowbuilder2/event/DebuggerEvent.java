/*
 * Carries only its Debugger as source; the listener method called tells what changed.
 */
package com.pelvonia.asteria.flowbuilder2.event;

import com.pelvonia.asteria.flowbuilder2.execute.Debugger;

import java.util.EventObject;

public class DebuggerEvent extends EventObject {

	public DebuggerEvent(Debugger debugger) {
		super(debugger);
	}

	public Debugger getDebugger() {
		
		return (Debugger)getSource();
	}
}
