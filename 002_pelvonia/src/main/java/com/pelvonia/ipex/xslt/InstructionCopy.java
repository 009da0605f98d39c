/*
 * Copies the current context node shallowly to the result. An element becomes a start tag carrying
 * its namespace declarations, followed by the attribute sets, the child instructions and the end
 * tag. A document node writes nothing itself but still runs the children. Text, comment,
 * processing-instruction and non-namespace attribute nodes, and node type 10007, go to outputNode
 * with false. Any other node writes nothing.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.AttrImpl;
import com.pelvonia.ipex.dom.ElementImpl;
import com.pelvonia.ipex.dom.Namespace;
import com.pelvonia.ipex.xpath.Name;

import java.util.ArrayList;

import org.w3c.dom.Node;

class InstructionCopy extends InstructionBase
{
	private AttributeSetHandler		_attributeSetHandler;

	public InstructionCopy(ElementImpl elemCopy, ArrayList<AttributeSet> listAttributeSet)
	{
		super(elemCopy);
		_attributeSetHandler = null;
		if (!listAttributeSet.isEmpty())
			_attributeSetHandler = new AttributeSetHandler(listAttributeSet);
	}

	public void doProcess(ProcessContext context, ResultHandler resultHandler) throws XSLTException
	{
		Node node = context.getNode();

		short type = node.getNodeType();
		if (type != Node.DOCUMENT_NODE)
		{
			if (type == Node.ELEMENT_NODE)
			{
				ElementImpl			elem = (ElementImpl) node;
				ArrayList<Name>		listNS = new ArrayList<Name>();
				for (int n = 0; n < elem.getNamespaceCount(); ++n)
				{
					Namespace pNS = elem.getNamespaceNode(n);
					// Namespace pairs put the prefix first and the URI second, while the element
					// names below put the URI first.
					listNS.add(new Name(pNS.getPrefix(), pNS.getURI()));
				}
				resultHandler.startElement(new Name(node.getNamespaceURI(), node.getNodeName()), listNS);
			}
			else if ((type == Node.TEXT_NODE || type == Node.COMMENT_NODE || type == Node.PROCESSING_INSTRUCTION_NODE || type == Node.ATTRIBUTE_NODE || type == 10007) &&
					 !(type == Node.ATTRIBUTE_NODE && ((AttrImpl) node).isNamespace()))
				outputNode(context, node, false, resultHandler);
		}

		if (type == Node.DOCUMENT_NODE || type == Node.ELEMENT_NODE)
		{
			CopyContext contextThis = new CopyContext(context);
			try
			{
				// Attribute sets are applied only to elements, before the children and inside the
				// new CopyContext, which is released in finally.
				if (type == Node.ELEMENT_NODE && _attributeSetHandler != null)
					_attributeSetHandler.process(contextThis, resultHandler);
				processInstructions(contextThis, resultHandler);
				if (type == Node.ELEMENT_NODE)
					resultHandler.endElement(new Name(node.getNamespaceURI(), node.getNodeName()));
			}
			finally
			{
				contextThis.release();
			}
		}
	}
}
