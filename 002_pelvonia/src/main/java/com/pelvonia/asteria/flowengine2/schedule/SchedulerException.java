/*
 * Wraps another exception as a checked scheduler failure, taking its message, or its toString when
 * the message is null, and printing both stack traces.
 */
package com.pelvonia.asteria.flowengine2.schedule;

import java.io.PrintStream;
import java.io.PrintWriter;

public class SchedulerException extends Exception {
	private static final long serialVersionUID = -7368299133391655756L;
	
	private Exception _e;
	
	public SchedulerException(Exception e) {
		super((e.getMessage() == null) ? e.toString() : e.getMessage());
		_e = e;
	}
	
	/**
	 * Reports the wrapped exception rather than this one.
	 */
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
