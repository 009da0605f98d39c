/*
 * Returns the namespace URI of the context node or, given one argument, of the first node of the
 * sorted node-set, as a string value. Having no node and having a null URI both give an empty
 * string.
 */
package com.pelvonia.ipex.xpath;

import java.util.ArrayList;

import org.w3c.dom.Node;

class FunctionNamespaceUri extends DefaultFunction {
	public Value invoke(final Context context, ArrayList<Value> vecArgs) throws XPathException {
		if (vecArgs.isEmpty() == false && vecArgs.size() != 1) throw new XPathException((short) 5);
		if (vecArgs.size() == 1 && vecArgs.get(0).type() != 1) throw new XPathException((short) 6);

		Node node = null;
		if (vecArgs.isEmpty()) node = context.getNode();
		else {
			ValueNodeSet value = (ValueNodeSet)vecArgs.get(0);
			value.sort();
			ArrayList<Node> vec = value.nodeset();
			if (vec.isEmpty() == false) node = vec.get(0);
		}

		String strUri = "";
		if (node != null) {
			strUri = node.getNamespaceURI();
			// getNamespaceURI returns null for a node without a namespace, so null is mapped to
			// empty to keep the result non-null.
			if (strUri == null) strUri = "";
		}
		return getValueCache().getValueString(strUri);
	}

	public short getResultType() { return 5; }
	public int getMaxArgSize() { return 1; }
	public short getArgType(int n) { return 1; }
	public boolean isContextPositionRelated() { return false; }
}
