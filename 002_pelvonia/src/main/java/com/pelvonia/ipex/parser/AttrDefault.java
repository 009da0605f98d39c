/*
 * Holds a DTD attribute default: one of the four type codes given at construction, plus a value
 * that is supplied later through setValue.
 */
package com.pelvonia.ipex.parser;

public class AttrDefault
{
	public static final short NONE		= 1;
	public static final short FIXED		= 2;
	public static final short REQUIRED	= 3;
	public static final short IMPLIED	= 4;

	public AttrDefault(short type)
	{
		_type = type;
	}

	public void setValue(String str)
	{
		_strValue = str;
	}
	public short getType()
	{
		return _type;
	}
	public String getValue()
	{
		return _strValue;
	}

	private short _type;
	private String _strValue;
}
