/*
 * Partial expression that selects no node and reports its result as unordered, leaving value,
 * filter index, result type and position checks to subclasses.
 */
package com.pelvonia.ipex.xpath;

import com.pelvonia.ipex.dom.NodeImpl;

abstract class Equality extends Expr {

	//////////////////////////////////////////////////////////// 
	// access

	public NodeImpl selectNode(Context c, HintHolder pHint) {
		return null;
	}

	public boolean isOrdered(Context c) {
		return false;
	}
}
