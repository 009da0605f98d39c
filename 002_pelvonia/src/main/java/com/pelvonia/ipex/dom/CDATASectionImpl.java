package com.pelvonia.ipex.dom;

import org.w3c.dom.CDATASection;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Text node whose value must not contain "]]>", since that sequence would end the section.
 */
public class CDATASectionImpl extends TextImpl
											implements CDATASection {
	/**
	 * Create this object by validating the CDATASection value.
	 */
	protected CDATASectionImpl(Document doc, String strText, boolean bValidateValue) throws DOMException {
		super(doc, strText, true, false);
		// Checked here with this class's rule, which adds the "]]>" test to the plain XML
		// character test.
		if (bValidateValue && !isValidValue(strText)) {
			DOMException e = new DOMException(DOMException.INVALID_CHARACTER_ERR, "");
			throw e;
		}		
	}

	/**
	 * Create this object.
	 * Note that the CDATASection value is not validated through this constructor.
	 */
	protected CDATASectionImpl(Document doc, StringBuffer strText) throws DOMException {
		// Nothing is checked here; the caller must already hold a valid CDATA value.
		super(doc, strText, true);
	}

	@Override
	public String getNodeName() { return "#cdata-section"; }
	@Override
	public short getNodeType() { return Node.CDATA_SECTION_NODE; }

	@Override
	public Node cloneNode(boolean bDeep, Document doc) {
		// bDeep has no effect; a null doc means the clone belongs to this node's owner document.
		if (doc == null)
			doc = (DocumentImpl)getOwnerDocument();
		return doc.createCDATASection(getNodeValue());
	}

	/**
	 * Breaks this node into two nodes at the specified <code>offset</code>,
	 * keeping both in the tree as siblings. After being split, this node
	 * will contain all the content up to the <code>offset</code> point. A
	 * new node of the same type, which contains all the content at and
	 * after the <code>offset</code> point, is returned. If the original
	 * node had a parent node, the new node is inserted as the next sibling
	 * of the original node. When the <code>offset</code> is equal to the
	 * length of this node, the new node has no data.
	 * @param nOffset The 16-bit unit offset at which to split, starting from 0.
	 * @return The new node, of the same type as this node.
	 * @exception DOMException
	 *   INDEX_SIZE_ERR: Raised if the specified offset is negative or
	 *   greater than the number of 16-bit units in <code>data</code>.
	 */
	@Override
	public Text splitText(int nOffset) throws DOMException {
		// Example: "abcdef" split at 2 leaves "ab" here and returns a node holding "cdef"; a split
		// at 6 returns an empty node.
		String str = getNodeValue();

		if (nOffset > str.length() || nOffset < 0) {
			DOMException e = new DOMException(DOMException.INDEX_SIZE_ERR, "");
			throw e;
		}

		// create a new CDATASectionImpl object
		deleteData(nOffset, str.length() - nOffset);
		CDATASectionImpl cds = (CDATASectionImpl)getOwnerDocument().createCDATASection(str.substring(nOffset));
		// Without a parent the new node is returned detached. A null next sibling makes
		// insertBefore append at the end.
		if (getParentNode() != null)
			getParentNode().insertBefore(cds, getNextSibling());

		return cds;
	}

	@Override
	protected boolean canSetData(String strData) { return isValidValue(strData); }

	/**
	 * Return true only when the specified string can be a value of the CDATASection node:
	 * all characters are valid XML characters and the string does not contain "]]>".
	 * The string must not be null.
	 */
	public static boolean isValidValue(String strValue) { return CharacterDataImpl.isValidValue(strValue) && strValue.indexOf("]]>") == -1; }
	public static short type() { return Node.CDATA_SECTION_NODE; }
}
