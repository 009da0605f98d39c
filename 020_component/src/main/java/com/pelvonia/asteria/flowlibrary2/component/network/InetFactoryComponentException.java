/*
 * A ComponentException that, when its cause is an ExceptionWrapper, adds the wrapped exception's
 * message to its own. It also prints the wrapped stack trace after its own. When serialized, it is
 * swapped for a plain ComponentException carrying the combined message.
 */
package com.pelvonia.asteria.flowlibrary2.component.network;

import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.elrorio.util.ExceptionWrapper;

import java.io.ObjectStreamException;
import java.io.PrintStream;
import java.io.PrintWriter;

public class InetFactoryComponentException extends ComponentException {

	/**
	 * Null unless the cause is an ExceptionWrapper; every override checks it before use.
	 */
	private ExceptionWrapper wrapper;

	
	public InetFactoryComponentException(Exception e) {
		super(e);
		
		if (e instanceof ExceptionWrapper) 
			wrapper = (ExceptionWrapper) e;
	}

	
	/**
	 * A message X with a wrapped message Y gives "X (Y)"; a null part is left out.
	 */
	public String getMessage() {
		StringBuffer sb = new StringBuffer();
		if (super.getMessage() != null)
			sb.append(super.getMessage());
		
		if (wrapper != null && wrapper.getException() != null) {
			if (wrapper.getException().getMessage() != null)
				sb.append(" (" + wrapper.getException().getMessage() + ")");
		}
		
		return new String(sb);
	}

	public void printStackTrace() {
		super.printStackTrace();
		if (wrapper != null && wrapper.getException() != null)
			wrapper.getException().printStackTrace();
	}
	
	
	public void printStackTrace(PrintStream s) {
		super.printStackTrace(s);
		if (wrapper != null && wrapper.getException() != null)
			wrapper.getException().printStackTrace(s);
	}
	
	
	public void printStackTrace(PrintWriter s) {
		super.printStackTrace(s);
		if (wrapper != null && wrapper.getException() != null)
			wrapper.getException().printStackTrace(s);
	}
	
	
	/**
	 * Called by Java serialization; the replacement keeps the message and the component but not
	 * the cause.
	 */
	private Object writeReplace() throws ObjectStreamException {
		ComponentException ret = new ComponentException(getMessage()); 
		ret.setComponent(getComponent());

		return ret;
	}  	

}
