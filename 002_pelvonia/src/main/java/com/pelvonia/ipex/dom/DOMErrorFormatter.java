package com.pelvonia.ipex.dom;

import org.w3c.dom.Node;

/**
 * Turns an error code, its node, line and hint into message text.
 */
public interface DOMErrorFormatter {
	/**
	 * Generate an error description from the errorcode and parameters.
	 */
	String format(int code, Node node, int nLine, String strHint);
}
