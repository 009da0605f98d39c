package com.pelvonia.ipex.xpath;

import com.pelvonia.ipex.util.NameCharacter;

/**
 * <B>2.2 Location Path</B><BR>
 * <BR><I><FONT COLOR="#000080">KEY '(' Literal ',' Literal ')'</FONT></I><BR>
 *
 */
class StepKey extends Step
{
	/**
	 * Filled in by expandQName in the constructor.
	 */
	private Name _name;
	/**
	 * The key value compared by the key provider.
	 */
	private String _strValue;

	/**
	 * Constructs <B>StepKey</B>.
	 * <P><FONT COLOR="#800080">public StepKey(NamespaceProvider namespaceProvider, String strName, String strValue);</FONT></P>
	 * <BR><I><FONT COLOR="#808080">namespaceProvider</FONT></I> <FONT COLOR="#008000">(</FONT><FONT COLOR="#EE0000">NamespaceProvider</FONT><FONT COLOR="#008000">)</FONT> namespace provider object.
	 * <BR><I><FONT COLOR="#808080">strName</FONT></I> <FONT COLOR="#008000">(</FONT><FONT COLOR="#804000">String</FONT><FONT COLOR="#008000">)</FONT> name.
	 * <BR><I><FONT COLOR="#808080">strValue</FONT></I> <FONT COLOR="#008000">(</FONT><FONT COLOR="#804000">String</FONT><FONT COLOR="#008000">)</FONT> value.
	 * <BR>
	 * <BR><FONT COLOR="#EE0000">XPathException</FONT> if the QName of key is invalid or cannot be expanded with namespace information.
	 */
	public StepKey(NamespaceProvider namespaceProvider, String strName, String strValue)
		throws XPathException
	{
		_strValue = strValue;

		_name = new Name();
		// Error 3 means the key name is not a valid QName or cannot be expanded.
		if (!NameCharacter.validQName(strName) || !namespaceProvider.expandQName(strName, _name, false))
			throw new XPathException((short)3);
	}

	/**
	 * <B>Step</B>s to process this object within a chain of nodes.
	 * <P><FONT COLOR="#EE0000">Value</FONT> <B>StepKey</B>.<FONT COLOR="#800080">value(Context context);</FONT></P>
	 * <UL>
	 * <BR><I><FONT COLOR="#808080">context</FONT></I> <FONT COLOR="#008000">(</FONT><FONT COLOR="#EE0000">Context</FONT><FONT COLOR="#008000">)</FONT> evaluation context.
	 * <BR>(<FONT COLOR="#EE0000">Value</FONT>) <FONT COLOR="#804000">null</FONT>.
	 * </UL>
	 */
	public Value value(Context context)
		throws XPathException
	{
		// A key step yields no value; it is only used through match.
		return null;	// nothing to do
	}

	/**
	 * Determines that the stored node for context node is matched with this pattern.
	 * <P><FONT COLOR="#800080">boolean match(Context context);</FONT></P>
	 * <UL>
	 * <BR><I><FONT COLOR="#808080">context</FONT></I> <FONT COLOR="#008000">(</FONT><FONT COLOR="#EE0000">Context</FONT><FONT COLOR="#008000">)</FONT> evaluation context.
	 * <BR>(<FONT COLOR="#804000">boolean</FONT>) <FONT COLOR="#804000">true</FONT> if matching.
	 * </UL>
	 */
	public boolean match(Context context)
		throws XPathException
	{
		// The context must supply a key provider.
		return context.getKeyProvider().matchKey(_name, _strValue, context.getNode());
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
		// This step yields nodes.
		return ResultType.VT_NODE;
	}
}
