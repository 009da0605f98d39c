package com.pelvonia.ipex.xpath;

/**
 * <B>2.2 Location Path</B><BR>
 * <BR><I><FONT COLOR="#000080">'(' Or ')'</FONT></I><BR>
 *
 */
class StepGroup extends Step
{
	/**
	 * The grouped expression, evaluated with the step's context.
	 */
	private Expr _or;

	/**
	 * Constructs <B>StepGroup</B> for <I><FONT COLOR="#808080">Or</FONT></I>.
	 * <P><FONT COLOR="#800080">public StepGroup(Expr Or);</FONT></P>
	 * <BR><I><FONT COLOR="#808080">Or</FONT></I> <FONT COLOR="#008000">(</FONT><FONT COLOR="#EE0000">Expr</FONT><FONT COLOR="#008000">)</FONT> grouped expression.
	 */
	public StepGroup(Expr Or)
	{
		_or = Or;
	}

	/**
	 * <B>Step</B>s to process this object within a chain of nodes.
	 * <P><FONT COLOR="#EE0000">Value</FONT> <B>StepGroup</B>.<FONT COLOR="#800080">value(Context context);</FONT></P>
	 * <UL>
	 * <BR><I><FONT COLOR="#808080">context</FONT></I> <FONT COLOR="#008000">(</FONT><FONT COLOR="#EE0000">Context</FONT><FONT COLOR="#008000">)</FONT> evaluation context.
	 * <BR>(<FONT COLOR="#EE0000">Value</FONT>) value of the grouped expression; a node set is sorted.
	 * </UL>
	 */
	public Value value(Context context)
		throws XPathException
	{
		// VT_NONE lets the inner expression return its own type. Node sets are sorted before
		// return.
		Value value = _or.value(context, ResultType.VT_NONE);
		// value type 1 is a node set
		if (value != null && value.type() == 1)
			((ValueNodeSet)value).sort();
		return value;
	}

	/**
	 * Determines that the stored node for context node is matched with this pattern.
	 * <P><FONT COLOR="#804000">boolean</FONT> <B>StepGroup</B>.<FONT COLOR="#800080">match(Context context);</FONT></P>
	 * <UL>
	 * <BR><I><FONT COLOR="#808080">context</FONT></I> <FONT COLOR="#008000">(</FONT><FONT COLOR="#EE0000">Context</FONT><FONT COLOR="#008000">)</FONT> evaluation context.
	 * <BR>
	 * <BR><FONT COLOR="#EE0000">XPathException</FONT> always; a group step cannot be matched.
	 * </UL>
	 */
	public boolean match(Context context)
		throws XPathException
	{
		// A group step cannot be used as a match pattern.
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
		// The result type is that of the grouped expression.
		return _or.getResultType(context);
	}

	/**
	 * Retrieves a context position related flag.
	 * <P><FONT COLOR="#800080">public boolean isContextPositionRelated(Context context);</FONT></P>
	 * <UL>
	 * <BR>(<FONT COLOR="#804000">boolean</FONT>) <FONT COLOR="#804000">true</FONT> if context position related.
	 * </UL>
	 */
	public boolean isContextPositionRelated(Context context)
	{
		// Always true, whatever the inner expression is.
		return true;
	}
}
