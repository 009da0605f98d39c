/*
 * Base class for one wizard page described in XML. setup reads the title and keyword attributes,
 * keeps the text of a Description child, and passes every other child element to
 * processOtherElement. Subclasses supply the page's value and build the page in createPage.
 */
package com.pelvonia.asteria.flowbuilder2.flow.creator;

import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.jidesoft.wizard.AbstractWizardPage;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class PageItem {
	protected static boolean isTarget(Node node, String name) {
		return node.getNodeType() == Node.ELEMENT_NODE && 
			DOMUtil.isQName(node,"http://www.pelvonia.com/asteria/flowengine/definition",name);
	}

	private String _keyword;
	private String _title = null;
	private String _desc = null;

	public String getKeyword() { return _keyword; }
	public String getTitle() { return _title; }
	public void setTitle(String s) { _title = s; }
	public String getDescription() { return _desc; }
	public void setDescription(String s) { _desc = s; }

	public abstract Object getValue();
	public abstract AbstractWizardPage createPage(RootContext rc, boolean bFirst, boolean bLast);

	public void setup(Element el) {
		// DOM getAttribute yields an empty string for a missing attribute, so title and keyword
		// become "" rather than null, and processVelocity then skips this item.
		_title = el.getAttribute("title");
		_keyword = el.getAttribute("keyword");
		for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (isTarget(node,"Description"))
				_desc = DOMUtil.getChildText((Element)node);
			else if (node.getNodeType() == Node.ELEMENT_NODE) {
				processOtherElement((Element)node);
			}
		}
	}

	protected void processOtherElement(Element el) {
	}
}
