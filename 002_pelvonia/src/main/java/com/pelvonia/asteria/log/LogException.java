/*
 * Log-subsystem exception type that only passes a message and/or cause through its four
 * constructors to BaseException.
 */
package com.pelvonia.asteria.log;

import com.pelvonia.asteria.monitor.util.BaseException;

public class LogException extends BaseException {

	private static final long serialVersionUID = -6273735395195234334L;
	
	public LogException() { super(); }
	
	public LogException(String message) {
		super(message); 
	}
	public LogException(Throwable cause) {
		super(cause);
	}
	public LogException(String message, Throwable cause) 
	{
		super(message, cause);
	}

}
