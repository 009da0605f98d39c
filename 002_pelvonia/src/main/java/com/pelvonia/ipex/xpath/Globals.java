/*
 * Collects a node's XPath siblings into vecRefs and returns its 0-based index among them.
 * Attributes come from the parent's attribute map and other nodes from its child list. A node with
 * no parent adds only itself, with index 0.
 */
package com.pelvonia.ipex.xpath;

import com.pelvonia.ipex.dom.NodeImpl;

import java.util.ArrayList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

class Globals {
	static int getRefs(org.w3c.dom.Node node, ArrayList<org.w3c.dom.Node> vecRefs) {
		boolean bAttr = node.getNodeType() == Node.ATTRIBUTE_NODE;
		int nRef = 0;

		Node parent = ((NodeImpl)node).getXPathParentNode();
		if (parent != null) {
			boolean bFind = false;
			if (bAttr) {
				NamedNodeMap amp = parent.getAttributes();
				for (int i = 0; i < amp.getLength(); i++) {
					if (amp.item(i) == node) bFind = true;
					else if (bFind == false) nRef++;
					vecRefs.add(amp.item(i));
				}
			}
			else {
				for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
					if (child == node) bFind = true;
					else if (bFind == false) nRef++;
					vecRefs.add(child);
				}
			}
		}
		else {
			vecRefs.add(node);
		}

		return nRef;
	}
}
