package com.pelvonia.ipex.xpath;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

class AxisDocument extends Axis {

	public AxisDocument() {
	}

	public Value value(Context context, short type) throws XPathException {

		// Create a new node-set
		ValueNodeSet value = getValueCache().getValueNodeSet();
		try {

			// Get the document of the current node
			Document doc = context.getNode() instanceof Document ? (Document) context.getNode() : context.getNode().getOwnerDocument();
			if (matchStep(new Context(doc, 1, 0, context))) value.add(doc);
			Value p = filter(value, context, false);
			if (value != p) value.release();
			value = null;
			return p;
		} finally {
			if (value != null) value.release();
		}
	}

	public int match(Context context) throws XPathException {

		// We can only match the document type on this axis
		if (!matchAxis(context.getNode())) return 0;
		return super.match(context);
	}

	public Node selectNode(Context context, Node nodePrevious) {

		Node nodeRef = context.getNode();

		// Only return the document the first time
		if (nodePrevious == null) {

			Document doc = nodeRef instanceof Document ? (Document) nodeRef : nodeRef.getOwnerDocument();

			Context c = new Context(doc, 1, 0, context);
			try {
				if (matchStep(c) && matchPredicate(c, false)) return doc;
			} finally {		
				c.release();
			}
		}

		// There is only one document
		return null;
	}

	public int getFilterIndex() {return Integer.MAX_VALUE;}

	public short getResultType(Context context) {return 1;}

	public boolean isOrdered(Context context) {return !isContextPositionRelatedPredicate(context);}

	public short getMatchNodeType() {return Node.DOCUMENT_NODE;}

	protected boolean matchAxis(Node node) {return node.getNodeType() == Node.DOCUMENT_NODE;}
}
