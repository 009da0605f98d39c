/*
 * Checked exception raised by the rendering engine. When it is built around another exception,
 * getMessage returns that exception's message instead of its own.
 */
package com.pelvonia.asteria.pdf.engine;

public class EngineException extends Exception {
	
	private static final long serialVersionUID = 1371128772883418359L;
	/**
	 * Set only by the wrapping constructor. It is not passed to super, so getCause stays null.
	 */
	private Exception wrapped;
	
	public EngineException() {
		super();
	}
	
	public EngineException(String msg) {
		super(msg);
	}
	
	public EngineException(Exception e) {
		super();
		wrapped = e;
	}
	
	public String getMessage() {
		if (wrapped != null) {
			return wrapped.getMessage();
		} else {
			return super.getMessage();
		} 
	}
}
