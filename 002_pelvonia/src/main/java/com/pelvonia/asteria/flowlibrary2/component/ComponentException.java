/*
 * Wraps a component failure as a flow exception that carries a message or a cause, an optional
 * state handed to the parent, and an error code. The non-deprecated constructors each pair the
 * message or cause with an error code, which is stored after the parent constructor has run.
 */
package com.pelvonia.asteria.flowlibrary2.component;

import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowlibrary2.FlowException;

public class ComponentException extends FlowException {
	
	private static final long serialVersionUID = 6850212573891300596L;

	/**
	 * Uses only the component's name as the message and sets no error code, so c must not be null.
	 */
	public ComponentException(Component c) {
		super(c.getName());
	}
	
	/**
	 * Please use ComponentException#ComponentException(String, String).
	 */
	@Deprecated
	public ComponentException(String message){
		super(message);
	}
	
	/**
	 * Please use ComponentException#ComponentException(String, int, String).
	 */
	@Deprecated
	public ComponentException(String message, int state){
		super(message, state);
	}
	
	public ComponentException(String message, String errorCode){
		super(message);
        // The error code is stored on the inherited field after super has built the message, so it
        // can be read back later.
        setErrorCode(errorCode);
	}
	
	public ComponentException(String message, int state, String errorCode){
		super(message, state);
        setErrorCode(errorCode);
	}
	
	/**
	 * Please use ComponentException#ComponentException(Exception, String).
	 */
	@Deprecated
	public ComponentException(Exception e){
		super(e);
	}
	
	/**
	 * Please use ComponentException#ComponentException(Exception, int, String).
	 */
	@Deprecated
	public ComponentException(Exception e, int state){
		super(e, state);
	}
	
	public ComponentException(Exception e, String errorCode){
		super(e);
        setErrorCode(errorCode);
	}
	
	/**
	 * The cause and the state go to the parent unchanged, and the error code is added afterwards,
	 * as in the other non-deprecated constructors.
	 */
	public ComponentException(Exception e, int state, String errorCode){
		super(e, state);
        setErrorCode(errorCode);
	}
	
}
