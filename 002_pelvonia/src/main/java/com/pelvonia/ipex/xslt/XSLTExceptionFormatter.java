package com.pelvonia.ipex.xslt;

/**
 * Turns an XSLTException into a readable message.
 */
public interface XSLTExceptionFormatter {
	String format(XSLTException e);
}
