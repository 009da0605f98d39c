/*
 * A DOM document fragment node with an empty value that accepts only content-type children. It
 * clones into a chosen document and derives its XPath value from its children.
 */
package com.pelvonia.ipex.dom;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class DocumentFragmentImpl extends NodeWithChild implements org.w3c.dom.DocumentFragment
{

	protected DocumentFragmentImpl(org.w3c.dom.Document doc)
	{
		super(doc);
	}

	public String getNodeName() { return "#document-fragment"; } // constant value from DOM definition
	public String getNodeValue()
		throws DOMException
	{
		return "";
	}

	public void setNodeValue(String strValue)
		throws DOMException
	{
		super.setNodeValue(strValue);
	}

	public short getNodeType() { return type(); }


	public org.w3c.dom.Node cloneNode(boolean bDeep, Document doc)
	{
		// A null target clones into this fragment's own document.
		if (doc == null)
			doc = getOwnerDocument();

		DocumentFragmentImpl df = (DocumentFragmentImpl)doc.createDocumentFragment();

		// A shallow clone returns an empty fragment; a deep clone copies every child recursively
		// into the same target document.
		if (df != null && bDeep)
	  {
	  	NodeImpl node = (NodeImpl)getFirstChild();

	  	while (node != null)
	  	{
	    	df.appendChild(node.cloneNode(true , doc));
	    	node = (NodeImpl)node.getNextSibling();
	  	}
	  }

	  return df;
	}

	public String getXPathValue()
	{
		// A lone child gives its own XPath value whatever its type. With several children, only
		// element and text children count, so text "a", a comment and an element valued "b" give
		// "ab".
		switch (getChildCount())
		{
			case 0:		return "";
			case 1:		return ((NodeImpl)getFirstChild()).getXPathValue();
			default:
				StringBuilder sb = new StringBuilder();
				for (NodeImpl node = (NodeImpl)getFirstChild(); node != null; node = (NodeImpl)node.getNextSibling())
				{
					if (node.getNodeType() == Node.ELEMENT_NODE
						|| node.getNodeType() == Node.TEXT_NODE)
					{
						sb.append(node.getXPathValue());
					}
				}

				return sb.substring(0);
		}
	}

	public static short type() { return Node.DOCUMENT_FRAGMENT_NODE; }

	/**
	 * Answers false for attributes, documents, doctypes and fragments.
	 */
	protected boolean isInsertable(Node node)
	{
		if (node.getNodeType() != Node.TEXT_NODE
			&& node.getNodeType() != Node.ELEMENT_NODE
			&& node.getNodeType() != Node.PROCESSING_INSTRUCTION_NODE
			&& node.getNodeType() != Node.COMMENT_NODE
			&& node.getNodeType() != Node.CDATA_SECTION_NODE
			&& node.getNodeType() != Node.ENTITY_REFERENCE_NODE)
		{
			return false;
		}

		return true;
	}
}
