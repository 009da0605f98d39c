/*
 * Passes parser errors to a SAX ErrorHandler, always as fatal errors, after setting the line on
 * the shared locator. With no handler set, errors are dropped, and a SAXException thrown by the
 * handler is swallowed here.
 */
package com.pelvonia.ipex.sax;

import com.pelvonia.ipex.parser.ErrorHandler;

import org.xml.sax.SAXException;

class SAXErrorHandler implements ErrorHandler {
	private org.xml.sax.ErrorHandler _errorHandler;
	private DefaultLocator _locator;

	public SAXErrorHandler(org.xml.sax.ErrorHandler errorHandler, DefaultLocator locator) {
		_errorHandler = errorHandler;
		_locator = locator;
	}

	public void error(short code, String strHint, int nLine) {
		if (_errorHandler != null) {
			_locator.setLine(nLine);

			SAXParseExceptionImpl e = new SAXParseExceptionImpl(code,strHint,_locator);
			try {
				_errorHandler.fatalError(e);
			} catch (SAXException e1) {
				// nothing to do
			}
		}
	}
}
