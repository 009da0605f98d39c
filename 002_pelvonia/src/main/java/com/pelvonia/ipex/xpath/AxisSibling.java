/*
 * Evaluates a following-sibling or preceding-sibling step, chosen once by the constructor flag.
 * value has three routes: a full scan that collects every step match and then filters; an indexed
 * scan that stops at the nIndex-th step match; and a shortcut that returns only the first sibling
 * passing both the step and the predicates. The full and indexed scans walk outward from the
 * context node, so preceding siblings come nearest first. The preceding shortcut and selectNode
 * instead walk forward from the parent's first child toward the context node.
 */
package com.pelvonia.ipex.xpath;

import org.w3c.dom.Node;

class AxisSibling extends Axis {
	
    /**
     * True selects following siblings and false selects preceding siblings; set only in the
     * constructor.
     */
    private boolean _bFollow;

    ///////////////////////////////////////////////////////////////////////////////
    //
    // Constructor
    //
    public AxisSibling(boolean bFollow) {
		_bFollow = bFollow;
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
	int nIndex = getFilteredIndex();

	if (_bFollow) {
	    if (isContextPositionRelatedPredicate(context) || type != 3 &&
													  type != 5 &&
													  type != 4 &&
													  type != 1) {
			int n = 0;
			Node node = context.getNode().getNextSibling();
			while (node != null) {
			    if (nIndex == Integer.MAX_VALUE) {
					if (this.matchStep(new Context(node, 1, 0, context)))
					    value.add(node);
			    }
			    else {
					// n counts only siblings that pass matchStep. For example, with nIndex 2 and
					// next siblings a (match), b (no match), c (match), d, c is added and the loop
					// breaks, so d is never visited.
					if (this.matchStep(new Context(node, 1, 0, context)) &&
					    ++n == nIndex) {
					    value.add(node);
					    break;
					}
			    }
			    node = node.getNextSibling();
			}
	    }
	    else {
			// The shortcut returns the nearest following sibling that passes both step and
			// predicate, or the empty set if none does.
			for (Node node = context.getNode().getNextSibling(); node != null; node = node.getNextSibling()) {
			    Context c = new Context(node, 1, 0, context);
			    try {
			    	if (this.matchStep(c) && this.matchPredicate(c, false)) {
				    	return getValueCache().getValueNodeSet(node);
			    	}
			    }
			    finally {
			    	c.release();
			    }
			}
			return getValueCache().getValueNodeSet();
	    }
	}
	else {
	    if (isContextPositionRelatedPredicate(context) || type != 3 &&
													  type != 5 &&
													  type != 4 &&
													  type != 1) {
			int n = 0;
			// This walks backward, so n counts preceding siblings from the nearest one outward;
			// nIndex 1 picks the closest step match.
			Node node = context.getNode().getPreviousSibling();
			while (node != null) {
			    if (nIndex == Integer.MAX_VALUE) {
					if (this.matchStep(new Context(node, 1, 0, context)))
					    value.add(node);
			    }
			    else {
					if (this.matchStep(new Context(node, 1, 0, context)) &&
					    ++n == nIndex) {
					    value.add(node);
					    break;
					}
			    }
			    node = node.getPreviousSibling();
			}
	    }
	    else {
	    	// Unlike the backward scan, this walks forward from the parent's first child up to the
	    	// context node, so it returns the earliest matching preceding sibling in document
	    	// order; a node without a parent yields the empty set.
	    	Node parent = context.getNode().getParentNode();
	    	if (parent != null) {
	    	for (Node node = parent.getFirstChild();
	    		 node != context.getNode();
			     node = node.getNextSibling()) {
			    Context c = new Context(node, 1, 0, context);
			    try {
					if (this.matchStep(c) && this.matchPredicate(c, false))
					    return getValueCache().getValueNodeSet(node);
			    }
			    finally {
			    	c.release();
			    }
	    	}
	    	}
	    	return getValueCache().getValueNodeSet();
	    }
	}

// filter is told whether an index already limited the scan.
Value p = filter(value, context, nIndex != Integer.MAX_VALUE);
if (value != p) {
	value.release();
}
// value is either released above or returned as p, so it is cleared before the finally block runs.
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

	if (_bFollow) {
	    // Iteration resumes just after the last returned node, or starts at the context node's
	    // next sibling on the first call.
	    Node node = (nodePrevious != null) ? nodePrevious.getNextSibling() : nodeRef.getNextSibling();
	    while (node != null) {
		Context c = new Context(node, 1, 0, context);
		try {
		if (this.matchStep(c) && this.matchPredicate(c, false))
		    return node;
		}
		finally {c.release(); }

		node = node.getNextSibling();
	    }
	}
	else {
	    // Preceding siblings are produced in document order: the first call starts at the parent's
	    // first child, and later calls resume after nodePrevious.
	    Node node = null;
	    if (nodePrevious != null) {
		node = nodePrevious.getNextSibling();
	    }
	    else {
		if (nodeRef.getParentNode() == null) 
		    return null;
		node = nodeRef.getParentNode().getFirstChild();
	    }
	    // The walk ends at nodeRef, so it relies on nodePrevious being an earlier sibling of
	    // nodeRef, as returned by a prior call.
	    while (node != nodeRef) {
		Context c = new Context(node, 1, 0, context);
		try {
			if (this.matchStep(c) && this.matchPredicate(c, false))
			    return node;
		}
		finally {c.release(); }
		node = node.getNextSibling();
	    }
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
