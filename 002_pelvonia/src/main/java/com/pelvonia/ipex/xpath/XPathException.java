package com.pelvonia.ipex.xpath;

/**
 * XPath exception.
 */

public class XPathException extends RuntimeException
{
	private static final long serialVersionUID = 7384381786571424836L;
	/**
	 * Codes 0 to 8, returned by getCode and passed to the formatter.
	 */
	public static final short NONE = 0;
	public static final short MUSTBENODESET = 1;
	public static final short INVALID_VARIABLE_REFERENCE = 2;
	public static final short INVALID_NAMESPACE_REFERENCE = 3;
	public static final short INVALID_FUNCTION_REFERENCE = 4; 
	public static final short INVALID_ARG_SIZE = 5;
	public static final short INVALID_ARG_TYPE = 6;
	public static final short INVALID_PATTERN = 7;
	public static final short INVALID_EXTENSION_FUNCTION = 8;
	
	private short _code;
	private XPathExceptionInfo _info;

	//==================================================
	/**
	 * Constructor.
	 * @param code xpath error code.
	 * @see #NONE
	 * @see #MUSTBENODESET
	 * @see #INVALID_VARIABLE_REFERENCE
	 * @see #INVALID_NAMESPACE_REFERENCE
	 * @see #INVALID_FUNCTION_REFERENCE
	 * @see #INVALID_ARG_SIZE
	 * @see #INVALID_ARG_TYPE
	 * @see #INVALID_PATTERN
	 * @see #INVALID_EXTENSION_FUNCTION
	 */

	public XPathException(short code)
	{
		_code = code;
		// A code-only exception gets a default, empty info.
		_info = new XPathExceptionInfo();
	}

	/**
	 * Constructor.
	 * @param info xpath exception information.
	 */

	public XPathException(XPathExceptionInfo info)
	{
		// Info-based exceptions always carry INVALID_EXTENSION_FUNCTION, whatever the info holds.
		_code = INVALID_EXTENSION_FUNCTION;
		_info = new XPathExceptionInfo(info);
	}
	
	/**
	 * Copy constructor.
	 * @param e other xpath exception.
	 */

	public XPathException(XPathException e)
	{
		_code = e._code;
		// The code is copied and a new info object is built from the other exception's info.
		_info = new XPathExceptionInfo(e._info);
	}
	
	/**
	 * Return code.
	 * @return code.
	 */

	public short getCode()
	{
		return _code;
	}

	
	public String getMessage()
	{
	    // Formatted fresh on every call. Nothing is cached.
	    XPathExceptionFormatterImpl  formatter = new XPathExceptionFormatterImpl();
		return formatter.format(this);
	}

	/**
	 * Return exception information.
	 * @return information (never null).
	 */

	public XPathExceptionInfo getInfo()
	{
		return _info;
	}
}
