/*
 * Represents one parsed attribute with its prefix, local name, value and source line. The
 * qualified name and the namespace-declaration test are computed on first use and cached.
 */
package com.pelvonia.ipex.parser;

public class Attribute
{
	/**
	 * Three-state cache for isNamespaceDecl: UNCHECK until first asked, then NO or YES.
	 */
	private static final short UNCHECK = 1;
	private static final short NO = 2;
	private static final short YES = 3;

	public Attribute(String strPrefix, String strLocalName, String strValue, int nLine)
	{
		_strPrefix = strPrefix;
		_strLocalName = strLocalName;
		_strValue = strValue;
		_nLine = nLine;
		_bDefault = false;
		_namespaceDecl = UNCHECK;
	}
	/**
	 * Splits a qualified name at its first colon and marks the attribute as a default; "xml:lang"
	 * gives prefix "xml" and local name "lang", while "id" gives no prefix.
	 */
	public Attribute(String strName, String strValue, int nLine)
	{
		_strValue = strValue;
		_nLine = nLine;
		_bDefault = true;
		_namespaceDecl = UNCHECK;

		_strPrefix = null;
		_strLocalName = null;

		int nIndex = strName.indexOf(':');
		if( nIndex == -1 )
			_strLocalName = strName;
		else
		{
			_strLocalName = strName.substring(nIndex + 1);
			_strPrefix = strName.substring(0, nIndex);
		}
	}

	public String getPrefix()
	{
		return _strPrefix;
	}
	public String getLocalName()
	{
		return _strLocalName;
	}
	public String getName()
	{
		// Built once and reused; no member changes the prefix or local name after construction, so
		// the cached name stays valid.
		if( _strName == null )
		{
			StringBuilder name = new StringBuilder();
			if( getPrefix() != null )
			{
				name.append(getPrefix());
				name.append(':');
			}
			name.append(getLocalName());
			_strName = name.substring(0);
		}
		return _strName;
	}
	public String getValue()
	{
		return _strValue;
	}
	public int getLine()
	{
		return _nLine;
	}
	public boolean isDefault()
	{
		return _bDefault;
	}
	public boolean isNamespaceDecl()
	{
		if( _namespaceDecl == UNCHECK )
		{
			// True for an unprefixed "xmlns" or for any name with prefix "xmlns", such as
			// "xmlns:a"; "a:xmlns" is not a declaration.
			if( (getPrefix() == null && getLocalName().equals("xmlns")) || 
					(getPrefix() != null && getPrefix().equals("xmlns")) )
				_namespaceDecl = YES;
			else
				_namespaceDecl = NO;
		}

		return _namespaceDecl == YES;
	}

	private String _strPrefix;
	private String _strLocalName;
	private String _strValue;
	private int _nLine;
	private boolean _bDefault;
	private String _strName;
	private short _namespaceDecl;
}
