/*
 * Reads an entity's replacement text through a cursor: getChar(false) peeks and getChar(true)
 * consumes. Check end() first, because charAt past the last character throws.
 */
package com.pelvonia.ipex.parser;

class EntityContent
{
	EntityContent(String strEntityName, String strContent)
	{
		_strEntityName = strEntityName;
		_strContent = strContent;
		_nIndex = 0;
	}

	char getChar(boolean bIncrement)
	{
		char c;
		c = _strContent.charAt(_nIndex);
		if( bIncrement )
			_nIndex++;

		return c;
	}

	boolean end() {
		return( _nIndex == _strContent.length() );
	}
	
	boolean isName(String strEntityName)
	{
		return _strEntityName.equals(strEntityName);
	}

	private String _strEntityName;
	private String _strContent;
	private int _nIndex;
}
