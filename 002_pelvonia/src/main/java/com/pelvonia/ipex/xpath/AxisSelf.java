/*
 * Evaluates a self-axis step, whose only candidate is the context node itself. value tests the
 * step against the incoming context and passes the resulting set, holding one node or none,
 * through filter. selectNode wraps the node in a new Context and tests both step and predicates.
 * It returns the node only on the first call, when nodePrevious is null.
 */
package com.pelvonia.ipex.xpath;

import org.w3c.dom.Node;

class AxisSelf extends Axis {

    ///////////////////////////////////////////////////////////////////////////////
    //
    // Constructor
    //
    public AxisSelf() {
    }

    ///////////////////////////////////////////////////////////////////////////////
    //
    // Expression Methods
    //
    @Override
    public Value value(Context context, short type) throws XPathException {
////////////////////////////////////////////////////////////////////////////////
ValueNodeSet value = getValueCache().getValueNodeSet();
try {
////////////////////////////////////////////////////////////////////////////////
	if (this.matchStep(context))
	    value.add(context.getNode());

Value p = filter(value, context, false);
if (value != p) {
	value.release();
}
// value is cleared because it is either released above or returned as p, so the finally block must
// not touch it.
value = null;
return p;
////////////////////////////////////////////////////////////////////////////////
} finally {
	if (value != null) {
		value.release();
	}
}
////////////////////////////////////////////////////////////////////////////////
    }

    @Override
    public int match(Context context) throws XPathException {
	return 0;
    }

    @Override
    public Node selectNode(Context context, Node nodePrevious) {
	Node nodeRef = context.getNode();

	// Any earlier result means the one self node was already delivered, so null ends the
	// iteration.
	if (nodePrevious == null) {
	    Context c = new Context(nodeRef, 1, 0, context);
	    try {
		if (this.matchStep(c) && this.matchPredicate(c, false))
		    return nodeRef;
	    }
	    finally {c.release(); }
	}

	return null;
    }

    ///////////////////////////////////////////////////////////////////////////////
    //
    // SCoXPath
    //
    @Override
    public int getFilterIndex() {
	return Integer.MAX_VALUE;
    }

    @Override
    public short getResultType(Context context) {
	return 1;
    }

    @Override
    public boolean isOrdered(Context context) {
	return !isContextPositionRelatedPredicate(context);
    }

    ///////////////////////////////////////////////////////////////////////////////
    //
    // Collector Methods
    //
    @Override
    protected boolean matchAxis(Node node) {
	return false; // NOP
    }
}
