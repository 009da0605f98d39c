/*
 * Turns a single fragment argument into a node-set. It works on a clone of the argument value,
 * takes its root node and attaches it to the context node's owner document. It wraps the node in a
 * document fragment if needed and registers it there as a temporary node before returning it.
 */
package com.pelvonia.ipex.xpath;

import com.pelvonia.ipex.dom.DocumentImpl;
import com.pelvonia.ipex.dom.NodeImpl;

import java.util.ArrayList;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;

class FunctionNodeSet extends DefaultFunction {
	public FunctionNodeSet() {
	}

	public Value invoke(final Context context, ArrayList<Value> vecArgs) throws XPathException {
		if (vecArgs.size() != 1) throw new XPathException((short) 5);
		if (vecArgs.get(0).type() != 2) throw new XPathException((short) 6);

		ValueFragment pvf = (ValueFragment)vecArgs.get(0).clone();
		try {
			NodeImpl node = (NodeImpl)pvf.fragment();
			if (node == null) return getValueCache().getValueNodeSet();

			node.setOwnerDocument((DocumentImpl)context.getNode().getOwnerDocument());
			// A root that is not a fragment is appended to a new fragment from the same document,
			// so a non-empty result holds a document fragment.
			if (node.getNodeType() != Node.DOCUMENT_FRAGMENT_NODE) {
				DocumentFragment pdf = node.getOwnerDocument().createDocumentFragment();
				pdf.appendChild(node);
				node = (NodeImpl)pdf;
			}
			((DocumentImpl)context.getNode().getOwnerDocument()).addTemporaryNode(node);
			return getValueCache().getValueNodeSet(node);
		}
		finally {
			// The clone is released on every path, including the early return for an empty
			// fragment.
			if (pvf != null) pvf.release();
		}
	}

	public short getResultType() { return 1; }
	public int getMaxArgSize() { return 1; }
	public short getArgType(int n) { return 0; }
	public boolean isContextPositionRelated() { return false; }
}
