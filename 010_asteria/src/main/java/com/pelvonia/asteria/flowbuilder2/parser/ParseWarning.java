/*
 * Warning form of ParseException: each constructor passes straight to the parent, and only the
 * event id changes to 1, which ParserBase dispatches to onWarning.
 */
package com.pelvonia.asteria.flowbuilder2.parser;

public class ParseWarning extends ParseException
{
	public ParseWarning()
	{
		super();
	}
	public ParseWarning(Throwable t)
	{
		super(t);
	}
	public ParseWarning(String msg)
	{
		super(msg);
	}
	public ParseWarning(String msg, Throwable t)
	{
		super(msg, t);
	}
	public ParseWarning(int code)
	{
		super(code);
	}
	public ParseWarning(int code, Object arg1)
	{
		super(code, arg1);
	}
	public ParseWarning(int code, Object arg1, Object arg2)
	{
		super(code, arg1, arg2);
	}
	public ParseWarning(int code, Object arg1, Object arg2, Object arg3)
	{
		super(code, arg1, arg2, arg3);
	}

	public int getEventId()
	{
		return 1; // warning
	}
}
