/*
 * Exception that holds a Component; the component's name becomes the message, and
 * getLastExecuteComponent returns the component itself.
 */
package com.pelvonia.asteria.flowengine2.execute;

import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowlibrary2.FlowException;

public class RequestKilledException extends FlowException {
	private static final long serialVersionUID = -851123411801947L;
	
	private Component _component;
	
	public RequestKilledException(Component component) {
		super(component.getName());
		_component = component;
	}
	
	public Component getLastExecuteComponent() {
		return _component;
	}
}
