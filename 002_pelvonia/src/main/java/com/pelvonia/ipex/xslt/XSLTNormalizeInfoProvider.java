/*
 * Decides which nodes and text may be dropped when source content is normalized. Comments and
 * processing instructions are always dropped. Text is dropped only when it is entirely whitespace,
 * is not marked as preserved, and does not sit directly inside an xsl:text element.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.ElementImpl;
import com.pelvonia.ipex.xpath.NormalizeInfoProvider;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XSLTNormalizeInfoProvider implements NormalizeInfoProvider {
	/**
	 * Checks the XSLT namespace URI and the local name "text" on the parent, which is cast to
	 * ElementImpl, so elements from another DOM implementation cannot be handled here. A text node
	 * with no element parent is kept.
	 */
	public boolean isStrip(Node node, boolean bPreserve) {
		if (node.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE || node.getNodeType() == Node.COMMENT_NODE) {
			return true;
		}
		if (node.getNodeType() == Node.TEXT_NODE) {
			if (bPreserve)
				return false;
			
			Node	parent = node.getParentNode();
			if (parent != null && parent.getNodeType() == Node.ELEMENT_NODE) {
				ElementImpl	elem = (ElementImpl)parent;
				if (elem.isNamespaceURI("http://www.w3.org/1999/XSL/Transform") &&
						elem.isLocalName("text"))
					return false;
				
				String	strValue = node.getNodeValue();
				
				int index = 0;
				// Whitespace is judged by com.pelvonia.ipex.util.Character, not
				// java.lang.Character.
				while (index < strValue.length() && com.pelvonia.ipex.util.Character.isWhitespace(strValue.charAt(index)))
					index++;
				// True only when the loop consumed every character, so an empty text node also
				// counts as whitespace and is stripped.
				return index == strValue.length();
			}
		}
		
		return false;
	}
	
	/**
	 * Unlike the Node overload, returns a short code: 1 means strip and 2 means keep. Preserved
	 * text and text inside xsl:text are always kept. For example, " \n" under an xsl:template
	 * gives 1, and " a " gives 2.
	 */
	public short isStrip(String strText, Element elemParent, boolean bPreserve) {
		if (bPreserve)
			return 2;
		
		if (((ElementImpl)elemParent).isNamespaceURI("http://www.w3.org/1999/XSL/Transform") &&
				((ElementImpl)elemParent).isLocalName("text"))
			return 2;
		
		int index = 0;
		while (index < strText.length() && com.pelvonia.ipex.util.Character.isWhitespace(strText.charAt(index)))
			index++;
		// An empty strText also yields 1, because the loop ends at index 0, which equals the
		// length.
		return (index == strText.length()) ? (short) 1 : (short) 2;
	}
}
