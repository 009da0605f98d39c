/*
 * Wraps another exception in a checked one, reusing its message or, if that is null, its toString,
 * and printing both stack traces.
 */
package com.pelvonia.asteria.security.aac.client;

import java.io.PrintStream;
import java.io.PrintWriter;

public class AACException extends Exception {
	private static final long serialVersionUID = -2714691660723930601L;
	private Exception _e;
	
	public AACException(Exception e) {
		// An exception with a null message still yields text here, for example its class name.
		super(e.getMessage()==null ? e.toString() : e.getMessage());
		_e = e;
	}
	
	public String toString() {
		return _e.toString();
	}
	
    public void printStackTrace() {
    	super.printStackTrace();
        _e.printStackTrace();
    }
    
    public void printStackTrace(PrintStream s) { 
    	super.printStackTrace(s);
    	_e.printStackTrace(s);	 
    }

    public void printStackTrace(PrintWriter s) { 
    	super.printStackTrace(s);
    	_e.printStackTrace(s);	 
    }
}
