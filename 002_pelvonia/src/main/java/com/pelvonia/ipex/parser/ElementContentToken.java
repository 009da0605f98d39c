/*
 * Base for the items of a content model, where getType tells a model group from an element name
 * and each token carries an occurrence code that starts as NONE.
 */
package com.pelvonia.ipex.parser;

public abstract class ElementContentToken
{
	public static final short MODELGROUP	= 1;
	public static final short ELEMENT		= 2;

	public static final short NONE		= 1;
	public static final short OPT		= 2;
	public static final short PLUS		= 3;
	public static final short REP		= 4;

	public abstract short getType();

	public void setOccurrenceType(short type)
	{
		_occurrenceType = type;
	}
	public short getOccurrenceType()
	{
		return _occurrenceType;
	}

	private short _occurrenceType = NONE;
}
