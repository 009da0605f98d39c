/*
 * Collects the elements whose IDs are named by its single argument and returns them as a node set
 * in NodePositionComp order. A node-set argument contributes every node's string value, and any
 * other argument is used as one string. getNodesByIds does the lookups in the context node's owner
 * document, even for strings taken from nodes of the argument.
 */
package com.pelvonia.ipex.xpath;

import com.pelvonia.ipex.dom.DocumentImpl;
import com.pelvonia.ipex.dom.NodeImpl;
import com.pelvonia.ipex.dom.NodePositionComp;
import com.pelvonia.ipex.util.GlobalFunctions;
import com.pelvonia.ipex.util.IPEXAlgorithm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

class FunctionId extends DefaultFunction {

	public Value invoke(Context context, ArrayList<Value> vecArgs)
		throws XPathException {
		if(vecArgs.size() != 1)
			throw new XPathException((short)5);
		Value value = vecArgs.get(0);
		ArrayList<Node> vecNode = new ArrayList<Node>();
		if(value.type() == 1) {
			ArrayList<Node> vec = ((ValueNodeSet)value).nodeset();
			Iterator<Node> it = vec.iterator();
			while(it.hasNext()) {
				String str = ((NodeImpl)it.next()).getXPathValue();
				getNodesByIds(context.getNode(), str, vecNode);
			}
		}
		else {
			String str;
			// A type 5 argument is read directly; other types go through string(), and that
			// temporary is released.
			if(value.type() == 5)
				str = ((ValueString)value).value();
			else {
				ValueString vs = value.string();
				try { str = vs.value(); }
				finally { vs.release(); }
			}
			getNodesByIds(context.getNode(), str, vecNode);
		}
		// Sorting first puts nodes that compare equal next to each other before
		// IPEXAlgorithm.unique runs with the same comparator.
		Collections.sort(vecNode, new NodePositionComp());
		IPEXAlgorithm.unique(vecNode, new NodePositionComp());
		return (Value)getValueCache().getValueNodeSet(vecNode);
	}

	public short getResultType() { return 1; }

	public int getMaxArgSize() { return 1; }

	public short getArgType(int n) { return 0; }

	public boolean isContextPositionRelated() { return false; }

	public void getNodesByIds(Node node, String str, ArrayList<Node> vec) {
		ArrayList<String> vecId = new ArrayList<String>();
		GlobalFunctions.expandWhitespaceSeparatedList(str, vecId);
		for(int it = 0;it < vecId.size();it++) {
			// An ID with no matching element gives null and adds nothing.
			Element elem = ((DocumentImpl)node.getOwnerDocument()).getElementById(vecId.get(it));
			if(elem != null)
				vec.add(elem);
		}
	}

}
