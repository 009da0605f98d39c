/*
 * Decides whether whitespace-only text should be stripped, based on the stylesheet's space setting
 * for the text's parent element. Both variants keep the text when preservation is requested or
 * when any non-whitespace character appears. The short-valued variant reports 1 for strip and 2
 * for keep.
 */
package com.pelvonia.ipex.xslt;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class NormalizeInfoProvider implements com.pelvonia.ipex.xpath.NormalizeInfoProvider {
	public NormalizeInfoProvider(Processor processor) {
		_processor = processor; }
	//////////////////////////////////////////////////////////////////////////////
	public boolean isStrip(Node node, boolean bPreserve) {
		if (node.getNodeType() != Node.TEXT_NODE)
			return(false); // Cannot be normalized;

		if (bPreserve)
			return(false); // That is, it must be preserved.

		String strText = node.getNodeValue();
		int index = 0;
		// The index advances past whitespace; if it stops before the end, the text has content.
		// Empty text stops at 0, equal to its length, so it counts as all whitespace.
		for (;index < strText.length() && com.pelvonia.ipex.util.Character.isWhitespace(strText.charAt(index)); index++);
		if (index < strText.length()) return(false);

		Element elem = (Element)node.getParentNode();
		Space space = ((ProcessorImpl)_processor).getStylesheet().getSpace(elem);
		if (space == null) return(false); // xml:space is not found.

		return(space.isStrip()); }

	public short isStrip(String strText, Element elemParent, boolean bPreserve) {
		if (bPreserve)
			return((short) 2); // That is, it must be preserved.

		int index = 0;
		for (;index < strText.length() && com.pelvonia.ipex.util.Character.isWhitespace(strText.charAt(index)); index++);
		if (index < strText.length())
			return((short) 2); // Not normalized;

		Space space = ((ProcessorImpl)_processor).getStylesheet().getSpace(elemParent);
		if (space == null) return((short) 2); // xml:space is not found.

		// Example: the text "\n  " under an element whose space setting strips gives 1, while "\n
		// a" returns 2 at the earlier check.
		return(space.isStrip() ? (short) 1 : (short) 2); }
	//////////////////////////////////////////////////////////////////////////////
	private Processor _processor; }
