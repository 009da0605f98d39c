/*
 * Exception that carries an EndComponent: the component's return value becomes the message, and
 * the component itself is kept for getEndComponent.
 */
package com.pelvonia.asteria.flowengine2.execute;

import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.control.EndComponent;

public class RequestEndException extends FlowException {
	private static final long serialVersionUID = 4787486176329841070L;
	
	private EndComponent _endComponent = null;
	
	public RequestEndException(EndComponent ec) {
		super(ec.getReturnValue());
		_endComponent = ec;
	}
	
	public EndComponent getEndComponent() {
		return _endComponent;
	}
}
