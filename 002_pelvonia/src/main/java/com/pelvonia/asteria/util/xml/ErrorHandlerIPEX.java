/*
 * Forwards each fatal error, error and warning from the IPEX reader to a SAX ErrorHandler, keeping
 * the severity by calling the matching SAX method.
 */
package com.pelvonia.asteria.util.xml;

import com.pelvonia.ipex.dom.DOMErrorFormatter;
import com.pelvonia.ipex.dom.DOMErrorFormatterImpl;
import com.pelvonia.ipex.dom.DOMErrorHandler;

import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * IPEX의 에러를 SAX <code>ErrorHandler</code>로 전달하는
 * <code>DOMErrorHandler</code>의 구현.
 * 
 */
public class ErrorHandlerIPEX extends DOMErrorHandler
{
	private ErrorHandler _handler;
	private DOMErrorFormatter _format = new DOMErrorFormatterImpl();
	
	public ErrorHandlerIPEX(ErrorHandler handler)
	{
		_handler = handler;
	}
	
	/** inherits javadoc */
	public void fatalError(int code, Node node, int nLine, String strHint)
	{
		String msg = _format.format(code, node, nLine, strHint);
		try {
			// The formatted IPEX message becomes a SAXParseException with no public or system id,
			// the IPEX line and column -1; a SAXException the handler throws is printed and not
			// rethrown, so it never reaches the caller of fatalError.
			_handler.fatalError(new SAXParseException(msg, null, null, nLine, -1));
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}

	/** inherits javadoc */
	public void error(int code, Node node, int nLine, String strHint)
	{
		String msg = _format.format(code, node, nLine, strHint);
		try {
			_handler.error(new SAXParseException(msg, null, null, nLine, -1));
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}

	/** inherits javadoc */
	public void warning(int code, Node node, int nLine, String strHint)
	{
		String msg = _format.format(code, node, nLine, strHint);
		try {
			_handler.warning(new SAXParseException(msg, null, null, nLine, -1));
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}
}
