/*
 * Checked exception that carries an integer code, such as the M_ constants in PDFMapping, and up
 * to three optional arguments. No message is passed to Exception, so handlers read getCode and the
 * getArg methods to build their text.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

/**
 * pdf매핑정보를 파싱하다가 에러가 발생했을때 발생하는 exception
 * 
 * 
 */
public class PDFMappingException
	extends Exception
{
	private static final long serialVersionUID = -6453174648821110790L;
	private int _code;
	private Object _arg1;
	private Object _arg2;
	private Object _arg3;

	/**
	 * The shorter constructors pass null for the missing arguments.
	 */
	public PDFMappingException(int code)
	{
		this(code, null, null, null);
	}

	public PDFMappingException(int code, Object arg1)
	{
		this(code, arg1, null, null);
	}

	public PDFMappingException(int code, Object arg1, Object arg2)
	{
		this(code, arg1, arg2, null);
	}

	public PDFMappingException(int code, Object arg1, Object arg2, Object arg3)
	{
		_code = code;
		_arg1 = arg1;
		_arg2 = arg2;
		_arg3 = arg3;
	}

	int getCode()
	{
		return _code;
	}

	Object getArg1()
	{
		return _arg1;
	}

	Object getArg2()
	{
		return _arg2;
	}

	Object getArg3()
	{
		return _arg3;
	}
}
