/*
 * Records the content type of an element declaration, which is EMPTY, ANY, MIXED or CHILD.
 */
package com.pelvonia.ipex.parser;

public class ElementContent
{
	public static final short EMPTY		= 1;
	public static final short ANY		= 2;
	public static final short MIXED		= 3;
	public static final short CHILD		= 4;

	public ElementContent(short type, ModelGroupToken modelGroupToken)
	{
		_type = type;
		// The token is kept only for CHILD or MIXED, so for EMPTY or ANY getModelGroupToken
		// returns null; a later setType leaves the stored token unchanged.
		_modelGroupToken = type == CHILD || type == MIXED ? modelGroupToken : null;
	}
	public short getType()
	{
		return _type;
	}
	public void setType(short type)
	{
		_type = type;
	}
	public ModelGroupToken getModelGroupToken()
	{
		return _modelGroupToken;
	}

	private short _type;
	private ModelGroupToken _modelGroupToken;
}
