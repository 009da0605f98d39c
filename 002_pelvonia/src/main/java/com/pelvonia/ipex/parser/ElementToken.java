/*
 * A content-model token naming one element, for which getType always returns ELEMENT.
 */
package com.pelvonia.ipex.parser;

public class ElementToken extends ElementContentToken
{
	public ElementToken(String strName)
	{
		_strName = strName;
	}

	public short getType()
	{
		return ELEMENT;
	}
	public String getName()
	{
		return _strName;
	}

	private String _strName;
}
