package com.pelvonia.ipex.xpath;

/**
 * <B>2.2 Location Path</B><BR>
 * <BR><I><FONT COLOR="#000080">NODE_COMMENT "(" ")"</FONT></I><BR>
 *
 */
class StepComment extends Step
{
	/**
	 * Constructs <B>StepComment</B>.
	 * <P><FONT COLOR="#800080">public StepComment();</FONT></P>
	 */
	public StepComment()
	{
	}

	/**
	 * Determines that the stored node for context node is matched with this pattern.
	 * <P><FONT COLOR="#804000">boolean</FONT> <B>StepComment</B>.<FONT COLOR="#800080">match(Context context);</FONT></P>
	 * <UL>
	 * <BR><I><FONT COLOR="#808080">context</FONT></I> <FONT COLOR="#008000">(</FONT><FONT COLOR="#EE0000">Context</FONT><FONT COLOR="#008000">)</FONT> evaluation context.
	 * <BR>(<FONT COLOR="#804000">boolean</FONT>) <FONT COLOR="#804000">true</FONT> if matching.
	 * </UL>
	 */
	public boolean match(Context context)
		throws XPathException
	{
		// Only comment nodes match. The context node must be non-null.
		return(context.getNode().getNodeType() == org.w3c.dom.Node.COMMENT_NODE);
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

	/**
	 * Retrieves the type of node for which this pattern can match.
	 * <P><FONT COLOR="#800080">public short getMatchNodeType();</FONT></P>
	 */
	public short getMatchNodeType()
	{
		// Reports DOM COMMENT_NODE as the only node type this step can match.
		return org.w3c.dom.Node.COMMENT_NODE;
	}
}
