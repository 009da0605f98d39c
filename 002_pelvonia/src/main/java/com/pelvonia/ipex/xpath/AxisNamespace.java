/*
 * Evaluates a namespace-axis step over the in-scope namespace nodes of the context node. It offers
 * two routes: a full node-set evaluation through value, and a one-at-a-time selection through
 * selectNode. value either collects every step-matching namespace node and runs the predicates
 * through filter, or returns just the first node that passes both the step and the predicates.
 * selectNode resumes after the node it returned last, so callers can iterate by feeding each
 * result back in.
 */
package com.pelvonia.ipex.xpath;

import com.pelvonia.ipex.dom.Namespace;
import com.pelvonia.ipex.dom.NodeImpl;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

class AxisNamespace extends Axis {
	
    ///////////////////////////////////////////////////////////////////////////////
    //
    // Constructors
    //
    public AxisNamespace() {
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
	NamedNodeMap nmp = ((NodeImpl)context.getNode()).getInscopeNamespaces();
	if (nmp != null) {
	    // The collect-then-filter route runs when a predicate depends on context position, or when
	    // the requested type is none of 3, 5, 4 or 1; for those four types the first match is
	    // returned directly.
	    if (isContextPositionRelatedPredicate(context) || type != 3 &&
						type != 5 &&
						type != 4 &&
						type != 1) {
		for (int it = 0; it != nmp.getLength(); ++it) {
		    if (this.matchStep(new Context(nmp.item(it), 1, 0, context)))
				value.add(nmp.item(it));
		}

// When filter hands back a different set, the original is released here and value is repointed, so
// the finally block never releases a set twice.
ValueNodeSet p = filter(value, context, false);
if (value != p) {
	value.release();
}
value = p;
	    }
	    else {
		for (int it = 0; it != nmp.getLength(); ++it) {
		    Context c = new Context(nmp.item(it), 1, 0, context);
		    try {
			    if (this.matchStep(c) && this.matchPredicate(c, false))
				    return getValueCache().getValueNodeSet(nmp.item(it));
		    }
		    finally {
		    	// Each per-candidate context is released even when the loop returns early with a
		    	// match.
		    	c.release();
		    }
		}
		return getValueCache().getValueNodeSet();
	    }
	}
// Clearing value keeps the finally block from releasing the set handed to the caller; when there
// are no in-scope namespaces this returns the empty cached set.
Value valueRet = value;
value = null;
return valueRet;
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
	NamedNodeMap nmp = nodeRef.getInscopeNamespaces();

	if (nmp != null) {
	    int n = 0;
	    if (nodePrevious != null) {
		// nodePrevious is located by identity. If it is absent, n stops at getLength and the
		// increment below pushes it past the end, so null is returned.
		while (n < nmp.getLength() && nmp.item(n) != nodePrevious)
		    ++n;
		++n; // to next
	    }

	    while (n < nmp.getLength()) {
		Namespace namespace = (Namespace)nmp.item(n);
		Context c = new Context(namespace, 1, 0, context);
		try {
		if (this.matchStep(c) && this.matchPredicate(c, false))
		    return namespace;
		}
		finally {c.release(); }

		++n;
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

    @Override
    public short getMatchNodeType() {
	return 10007;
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
