package com.pelvonia.ipex.xpath;

/**
 * <B>3.6 Strings</B><BR>
 * <BR><I><FONT COLOR="#000080">'"' NonQuote '"' | "'" NonApostrophe "'"</FONT></I><BR>
 *
 */
class StepLiteral extends Step
{
	/**
	 * The literal text, used unchanged.
	 */
	private String _str;

	/**
	 * Constructs <B>StepLiteral</B>.
	 * <P><FONT COLOR="#800080">public StepLiteral(String strLiteral);</FONT></P>
	 * <BR><I><FONT COLOR="#808080">strLiteral</FONT></I> <FONT COLOR="#008000">(</FONT><FONT COLOR="#804000">String</FONT><FONT COLOR="#008000">)</FONT> string value.
	 */
	public StepLiteral(String strLiteral)
	{
		_str = strLiteral;
	}

	/**
	 * <B>Step</B>s to process this object within a chain of nodes.
	 * <P><FONT COLOR="#EE0000">Value</FONT> <B>StepLiteral</B>.<FONT COLOR="#800080">value(Context context);</FONT></P>
	 * <UL>
	 * <BR><I><FONT COLOR="#808080">context</FONT></I> <FONT COLOR="#008000">(</FONT><FONT COLOR="#EE0000">Context</FONT><FONT COLOR="#008000">)</FONT> evaluation context.
	 * <BR>(<FONT COLOR="#EE0000">Value</FONT>) string value.
	 * </UL>
	 */
	public Value value(Context context)
		throws XPathException
	{
		// A string value from the cache is made on each call.
		return getValueCache().getValueString(_str);
	}

	/**
	 * Determines that the stored node for context node is matched with this pattern.
	 * <P><FONT COLOR="#804000">boolean</FONT> <B>StepLiteral</B>.<FONT COLOR="#800080">match(Context context);</FONT></P>
	 * <UL>
	 * <BR><I><FONT COLOR="#808080">context</FONT></I> <FONT COLOR="#008000">(</FONT><FONT COLOR="#EE0000">Context</FONT><FONT COLOR="#008000">)</FONT> evaluation context.
	 * <BR>
	 * <BR><FONT COLOR="#EE0000">XPathException</FONT> always; a literal cannot be matched.
	 * </UL>
	 */
	public boolean match(Context context)
		throws XPathException
	{
		// A literal cannot be used as a match pattern.
		throw new XPathException((short)1);
	}

	/**
	 * To retrieves the result type of expression for evaluation.
	 * <P><FONT COLOR="#800080">public short getResultType(Context context);</FONT></P>
	 * <UL>
	 * <BR><I><FONT COLOR="#808080">context</FONT></I> <FONT COLOR="#008000">(</FONT><FONT COLOR="#EE0000">Context</FONT><FONT COLOR="#008000">)</FONT> evaluation context.
	 * <BR>(<FONT COLOR="#804000">short</FONT>) type of result.
	 * </UL>
	 */
	public short getResultType(Context context)
	{
		// A literal always yields a string.
		return ResultType.VT_STRING;
	}
}
