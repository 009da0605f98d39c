package com.pelvonia.ipex.dom;

import com.pelvonia.ipex.parser.ErrorHandler;

/**
 * Every parser error is forwarded as a fatal error. For example, parser code 5 arrives as 105,
 * FE_UNEXPECTED_PI.
 */
public class DOMParserErrorHandler2 implements ErrorHandler
{
	private DOMErrorHandler _pDOMErrorHandler; // The interface between DOMParser.

	public DOMParserErrorHandler2(DOMErrorHandler pDOMErrorHandler)
	{
		_pDOMErrorHandler = pDOMErrorHandler; // The raw pointer to the ErrorHandler
	}

	/** ErrorHandler Interface Implementation */
	public void error(short nOriginalErrorCode, String strInfo, int nLineNum)
	{
		// Without a handler, parser errors are dropped silently.
		if (_pDOMErrorHandler == null)
			return;

		// Parser codes start at 1; map them onto the DOMErrorHandler fatal error range.
		int nErrorCode = (int)nOriginalErrorCode - 1 + (int)DOMErrorHandler.FE_UNEXPECTED_CHAR;

		// Inform the error to the client DOMErrorHandler.
		_pDOMErrorHandler.fatalError(nErrorCode, null, nLineNum, strInfo);
	}

	// * Ownership of The ErrorHandler Interface

	// Thease function is used to deliver it's owner's URI.
	private String _strURI = null;

	/**
	 * This URI is separate from the DOMErrorHandler's own URI and is never passed on to it.
	 */
	public void setURI(String strURI)
	{
		_strURI = strURI;
	}

	public String getURI()
	{
		return _strURI;
	}

};
