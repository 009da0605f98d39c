/*
 * Exception for parse problems whose message is either given directly or formatted through
 * BuilderInfo from a numeric code and up to three arguments. getEventId reports 2 for an error,
 * which ParseWarning overrides with 1. Equality and hashing use the text form and that id.
 */
package com.pelvonia.asteria.flowbuilder2.parser;

import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;

public class ParseException extends Exception
{
	private static
	String createMessage(int code, Object arg1, Object arg2, Object arg3)
	{
		return BuilderInfo.getInstance().getFormatString(code, arg1, arg2, arg3);
	}

	public ParseException()
	{
		super();
	}
	public ParseException(Throwable t)
	{
		// When the cause has no message, its toString is used instead.
		super(t.getMessage() == null ? t.toString() : t.getMessage(), t);
	}
	public ParseException(String msg)
	{
		super(msg);
	}
	public ParseException(String msg, Throwable t)
	{
		super(msg, t);
	}
	public ParseException(int code)
	{
		super(createMessage(code, null, null, null));
	}
	public ParseException(int code, Object arg1)
	{
		super(createMessage(code, arg1, null, null));
	}
	public ParseException(int code, Object arg1, Object arg2)
	{
		super(createMessage(code, arg1, arg2, null));
	}
	public ParseException(int code, Object arg1, Object arg2, Object arg3)
	{
		super(createMessage(code, arg1, arg2, arg3));
	}

	public
	int getEventId()
	{
		return 2; // error
	}

	public int hashCode()
	{
		// Hashing on toString keeps equal exceptions, which have matching toString, in the same
		// bucket.
		return toString().hashCode();
	}
	public boolean equals(Object o)
	{
		if (o == this) return true;
		if (o instanceof ParseException)
		{
			ParseException e = (ParseException)o;
			return e.toString().equals(this.toString()) &&
				   e.getEventId() == this.getEventId();
		}
		return false;
	}
}
