/*
 * Execute exception with code 2007 for a cancelled run. It carries the last executed component,
 * excluded from serialization, and passes that component's full name, or an empty string when it
 * is null, as the message parameter.
 */
package com.pelvonia.asteria.flowengine2.execute;

import com.pelvonia.asteria.flowengine2.flow.Component;

public class CancelExecuteException extends ExecuteException {
	private static final long serialVersionUID = -3749268924206242518L;
	
	private transient Component _component;
	
	public CancelExecuteException(Component c) {
		super(2007, c == null ? "" : c.getFullName());
		_component = c;
	}
	
	public Component getLastExecuteComponent() {
		return _component;
	}
}
