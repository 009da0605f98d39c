/*
 * Writes only the character content of a DOM subtree to the writer's stream, reporting itself as
 * the "text" output method. When bDeep is set, write recurses into the children of element,
 * document and fragment nodes in sibling order and emits text node values unchanged. It stops at
 * the first child whose write returns false.
 */
package com.pelvonia.ipex.dom;

import com.pelvonia.ipex.stream.OutputStream;

import org.w3c.dom.Node;

public class TextWriter extends Writer {

	public TextWriter(OutputStream stream, String strEncoding) {
		super(stream,strEncoding);
	}

	public TextWriter(OutputStream stream) {
		this(stream, null);
	}

	public TextWriter() {
		this(null, null);
	}

	public boolean write(Node nodeTarget, boolean bDeep) {
		// The no-argument constructor leaves the stream null, so such a writer returns false
		// before touching the node.
		if(stream() == null)
			return false;

		// For container nodes, write the children
		if(
			nodeTarget.getNodeType() == Node.ELEMENT_NODE ||
			nodeTarget.getNodeType() == Node.DOCUMENT_NODE ||
			nodeTarget.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE
			) {
			// With bDeep false, a container writes nothing yet still returns true.
			if(bDeep) {
				for(NodeImpl node = (NodeImpl)nodeTarget.getFirstChild() ; node != null ; node = (NodeImpl)node.getNextSibling()) {
					if(!write(node,bDeep))
						return false;
				}
			}
		}
		else if(nodeTarget.getNodeType() == Node.TEXT_NODE) {
			return stream().outputString(nodeTarget.getNodeValue());
		}
		else if(
			nodeTarget.getNodeType() == Node.ATTRIBUTE_NODE ||
			nodeTarget.getNodeType() == Node.CDATA_SECTION_NODE ||
			nodeTarget.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE ||
			nodeTarget.getNodeType() == Node.COMMENT_NODE ||
			nodeTarget.getNodeType() == 10003 ||
			nodeTarget.getNodeType() == 10007
			) {
			// A false result here also ends any enclosing container's loop, so one comment or
			// attribute inside a deep element stops the whole write.
			return false;
		}
		else if(
			nodeTarget.getNodeType() == Node.DOCUMENT_TYPE_NODE ||
			nodeTarget.getNodeType() == Node.ENTITY_NODE ||
			nodeTarget.getNodeType() == Node.ENTITY_REFERENCE_NODE ||
			nodeTarget.getNodeType() == Node.NOTATION_NODE ||
			nodeTarget.getNodeType() == 10001 ||
			nodeTarget.getNodeType() == 10002
			) {
			return false;
		}

		// Reached for containers and for any node type not listed above.
		return true;
	}

	public String getMethod() {
		return "text";
	}
}
