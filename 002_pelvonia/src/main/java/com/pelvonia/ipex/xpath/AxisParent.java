/*
 * Evaluates a parent-axis step, which yields at most one node: the context node's XPath parent,
 * when that parent matches the step and the predicates. value builds a set holding that parent or
 * nothing and passes it through filter. selectNode returns the parent only when nodePrevious is
 * null, so the second call of an iteration ends it.
 */
package com.pelvonia.ipex.xpath;

import com.pelvonia.ipex.dom.NodeImpl;

import org.w3c.dom.Node;

class AxisParent extends Axis {

    ///////////////////////////////////////////////////////////////////////////////
    //
    // Constructor
    //
    public AxisParent() {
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
	Node parent = ((NodeImpl)context.getNode()).getXPathParentNode();
	// A context node with no XPath parent leaves the set empty, but the empty set still goes
	// through filter.
	if (parent != null && this.matchStep(new Context(parent, 1, 0, context)))
	    value.add(parent);

// When filter returns a new set, the original is released; when it returns the same set, that set
// now belongs to the caller.
Value p = filter(value, context, false);
if (value != p) {
	value.release();
}
// Clearing value stops the finally block from releasing the set being returned.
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
	NodeImpl nodeRef = (NodeImpl)context.getNode();

	// A non-null nodePrevious means the single parent was already returned, so the axis is
	// exhausted.
	if (nodePrevious == null) {
	    Node node = nodeRef.getXPathParentNode();
	    Context c = new Context(node, 1, 0, context);
	    try {
	    if (node != null && this.matchStep(c) && this.matchPredicate(c, false))
		return node;
	    }
	    finally {c.release();}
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
