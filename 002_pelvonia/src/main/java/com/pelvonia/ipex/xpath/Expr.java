/*
 * Abstract expression node: subclasses compute a Value for a Context and a requested type, and
 * answer queries about the selected node, filter index, result type, context-position dependence
 * and ordering.
 */
package com.pelvonia.ipex.xpath;

import com.pelvonia.ipex.dom.NodeImpl;

public abstract class Expr extends Base {

	//////////////////////////////////////////////////////////// 
	// construction

	protected Expr() {}

	//////////////////////////////////////////////////////////// 
	// operations

	public abstract Value value(Context c, short type) throws XPathException;

	//////////////////////////////////////////////////////////// 
	// access

	public abstract NodeImpl selectNode(Context c, HintHolder pHint);
	public abstract int getFilterIndex();
	public abstract short getResultType(Context c);
	public abstract boolean isContextPositionRelated(Context c);
	public abstract boolean isOrdered(Context c);

}
