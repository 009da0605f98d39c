package com.pelvonia.ipex.parser;

/**
 * Identifier kinds as short constants; code holds one of them and is set by the package-private
 * constructor.
 */
public class IdentifierType
{
	short code;

	IdentifierType(short c)
	{code = c;}

	public static final short INTERNAL		= 1;  // internal:	entity value is specified internally in a simple 
	                                      //              double-quoted or single-quoted string
  // System
	public static final short SYSTEM 			= 2;  // system:		reference external file as well as a system identifier.
  // Public
	public static final short PUBLIC			= 3;  // public:		reference external file after Public Identifiers.
                                                      // system identifier be optional
	public static final short PUBLICNOSYSTEM	= 4;
}
