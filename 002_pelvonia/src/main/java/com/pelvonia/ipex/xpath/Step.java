package com.pelvonia.ipex.xpath;

/**
 * <B>3.1 Location Steps</B><BR>
 *
 */
public abstract class Step extends Base
{
	/**
	 * <B>3 Expressions</B><BR>
	 * <BR>Describes the state of current context as a generic value.
	 * <P><FONT COLOR="#EE0000">Value</FONT> <B>Step</B>.<FONT COLOR="#800080">value(Context context);</FONT></P>
	 * <UL>
	 * <BR><I><FONT COLOR="#808080">context</FONT></I> <FONT COLOR="#008000">(</FONT><FONT COLOR="#EE0000">Context</FONT><FONT COLOR="#008000">)</FONT> evaluation context.
	 * <BR>(<FONT COLOR="#EE0000">Value</FONT>) instance of a generic class describing the value of expression.
	 * </UL>
	 */
	public Value value(Context context)
		throws XPathException
	{
		// By default the value is a set holding only the context node.
		return getValueCache().getValueNodeSet(context.getNode());
	}

	/**
	 * Determines that the stored node for context node is matched with this pattern.
	 * <P><FONT COLOR="#800080">public boolean match(Context context);</FONT></P>
	 * <UL>
	 * <BR><I><FONT COLOR="#808080">context</FONT></I> <FONT COLOR="#008000">(</FONT><FONT COLOR="#EE0000">Context</FONT><FONT COLOR="#008000">)</FONT> evaluation context.
	 * <BR>(<FONT COLOR="#804000">boolean</FONT>) <FONT COLOR="#804000">true</FONT> if matching.
	 * </UL>
	 */
	public boolean match(Context context)
		throws XPathException
	{
		// By default every node matches.
		return true;
	}

	/**
	 * To retrieves the index of filter.
	 * <P><FONT COLOR="#800080">public int getFilterIndex();</FONT></P>
	 * <UL>
	 * <BR>(<FONT COLOR="#804000">int</FONT>) index of filter.
	 * </UL>
	 */
	public int getFilterIndex()
	{
		// Integer.MAX_VALUE means no filter index.
		return Integer.MAX_VALUE;
	}

	/**
	 * To retrieves the result type of expression for evaluation.
	 * <P><FONT COLOR="#800080">public short getResultType(Context context);</FONT></P>
	 * <UL>
	 * <BR><I><FONT COLOR="#808080">context</FONT></I> <FONT COLOR="#008000">(</FONT><FONT COLOR="#EE0000">Context</FONT><FONT COLOR="#008000">)</FONT> evaluation context.
	 * <BR>(<FONT COLOR="#804000">short</FONT>) type of result.
	 * </UL>
	 */
	public abstract short getResultType(Context context);

	/**
	 * Retrieves a context position related flag.
	 * <P><FONT COLOR="#800080">public boolean isContextPositionRelated(Context context);</FONT></P>
	 * <UL>
	 * <BR>(<FONT COLOR="#804000">boolean</FONT>) <FONT COLOR="#804000">true</FONT> if context position related.
	 * </UL>
	 */
	public boolean isContextPositionRelated(Context context)
	{
		return false;
	}

	/**
	 * Retrieves the priority for conflict resolution.
	 * <P><FONT COLOR="#800080">public double getPriority();</FONT></P>
	 */
	public double getPriority()
	{
		// Default conflict-resolution priority for steps.
		return -0.5;
	}

	/**
	 * Retrieves the type of node for which this pattern can match.
	 * <P><FONT COLOR="#800080">public short getMatchNodeType();</FONT></P>
	 */
	public short getMatchNodeType()
	{
		// 10000 lies outside the DOM node type constants, so it names no single node type.
		return 10000;
	}

	/**
	 * Retrieves the qualified name of nodes for which this pattern can match.
	 * <P><FONT COLOR="#800080">public Name getMatchName();</FONT></P>
	 */
	public Name getMatchName()
	{
		// Both name parts are null.
		return new Name(null, null);
	}
}
