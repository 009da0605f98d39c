package com.pelvonia.ipex.xpath;

import com.pelvonia.ipex.dom.NodeImpl;

/**
 * <B>3.4 Booleans</B><BR>
 * <BR><I><FONT COLOR="#000080">Expr ("&lt;" | "&gt;" | "&lt;=" | "&gt;=") Expr</FONT></I><BR>
 *
 */
abstract class Relational extends Expr
{
	/**
	 * To retrieves a ordered node as a generic value.
	 * <P><FONT COLOR="#EE0000">NodeImpl</FONT> <B>Relational</B>.<FONT COLOR="#800080">selectNode(Context context, HintHolder hint);</FONT></P>
	 * <UL>
	 * <BR><I><FONT COLOR="#808080">context</FONT></I> <FONT COLOR="#008000">(</FONT><FONT COLOR="#EE0000">Context</FONT><FONT COLOR="#008000">)</FONT> evaluation context.
	 * <BR>(<FONT COLOR="#EE0000">NodeImpl</FONT>) <B>null</B>.
	 * </UL>
	 */
	public NodeImpl selectNode(Context context, HintHolder hint)
	{
		// Relational expressions yield booleans, so there is never a node to select.
		return null;
	}

	/**
	 * Determines that the result of <B>selectNode</B> is ordered.
	 * <P><FONT COLOR="#800080">public boolean isOrdered(Context context);</FONT></P>
	 * <UL>
	 * <BR>(<FONT COLOR="#804000">boolean</FONT>) <FONT COLOR="#804000">false</FONT>.
	 * </UL>
	 */
	public boolean isOrdered(Context context)
	{
		// Always false, so callers never rely on selectNode here.
		return false;
	}
}
