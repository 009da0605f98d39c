/*
 * Supplies defaults for additive expressions: node selection always yields null, and results are
 * reported as unordered.
 */
package com.pelvonia.ipex.xpath;

import com.pelvonia.ipex.dom.NodeImpl;

/**
 * Base class for additive expressions.
**/
abstract class Additive extends Expr {

	public NodeImpl selectNode(Context context,HintHolder pHint) {
		return null;
	}

	public boolean isOrdered(Context context) {
		return false;
	}
}
