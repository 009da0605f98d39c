package com.pelvonia.ipex.dom;

import org.w3c.dom.DOMException;

/** Interface to make a formatted String from DOMException.
	* The user should implement this interface to create a formatted String form DOMExcetion.
	*/
public interface DOMExceptionFormatter 	{
	/** Returns formatted String. */
	String format(DOMException e);
}
