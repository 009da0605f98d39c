package com.pelvonia.asteria.flowengine2.thinclient.util;

import java.io.PrintStream;
import java.io.PrintWriter;

public class HttpException extends Exception {

	private static final long serialVersionUID = 3540653759307649803L;

	private Exception _exception = null;

	public HttpException(){
		super();
	}

	public HttpException(String msg){
		super(msg);
	}

	public HttpException(Exception e){
		super(e.getMessage() == null ? e.toString() : e.getMessage());
		_exception = e;
	}

	/**
	 * Prints this stack trace followed by that of the wrapped exception, if any.
	 */
	public void printStackTrace() {
		super.printStackTrace();
		if(_exception != null){
			_exception.printStackTrace();
		}
	}
	/**
	 * Prints this stack trace followed by that of the wrapped exception, if any.
	 */
    public void printStackTrace(PrintStream s) {
    	super.printStackTrace(s);
		if(_exception != null){
			_exception.printStackTrace(s);
		}
    }
	/**
	 * Prints this stack trace followed by that of the wrapped exception, if any.
	 */
    public void printStackTrace(PrintWriter s){
    	super.printStackTrace(s);
		if(_exception != null){
			_exception.printStackTrace(s);
		}
    }
}
