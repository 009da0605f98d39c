/*
 * Base class for a flow template that holds a display name, description, icon, owner file name and
 * delete flag, filled from an XML element by setup. Subclasses build the Flow in create, may
 * handle extra child elements in processOtherElement and may adjust the new flow in postProcess;
 * both hooks do nothing here.
 */
package com.pelvonia.asteria.flowbuilder2.flow.creator;

import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.util.xml.DOMUtil;

import javax.swing.Icon;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class FlowCreator {
	/**
	 * Accepts only element nodes, matched by DOMUtil.isQName against the definition namespace and
	 * the given local name.
	 */
	protected static boolean isTarget(Node node, String name) {
		return node.getNodeType() == Node.ELEMENT_NODE && 
			DOMUtil.isQName(node,"http://www.pelvonia.com/asteria/flowengine/definition",name);
	}

	private String _displayName = UI.LABEL_NEW_FLOW;
	private String _desc = null;
	private Icon _icon = IconConstants.getImageIcon("newflow.png");
	private String _ownerFilename = null;
	private boolean _bDelete = false;	

	public String getDisplayName() {
		// The fallback to the simple class name applies only once the name has been set to null,
		// since it starts as the new-flow label; "a.b.MyCreator" gives "MyCreator".
		String ret = _displayName;
		if (ret == null) {
			ret = this.getClass().getName();
			int idx = ret.lastIndexOf('.');
			if (idx != -1)
				ret = ret.substring(idx + 1);
		}
		return ret;
	}
	public boolean canDelete() { return _bDelete; }
	public void setDelete(boolean b) { _bDelete = b; }
	public void delete() {}
	public void setDisplayName(String name) { _displayName = name; }
	/**
	 * Without a description, the display name is used instead.
	 */
	public String getDescription() { return _desc == null ? getDisplayName() : _desc; }
	public void setDescription(String s) { _desc = s; }
	public String getOwnerFilename() { return _ownerFilename; }
	void setOwnerFilename(String name) { _ownerFilename = name; }

	public Icon getIcon() {
		return _icon;
	}

	public void setIcon(Icon icon) {
		_icon = icon;
	}

	public abstract Flow create(RootContext rc, Project project, String name);

	public String toString() {
		return getDisplayName();
	}

	public void setup(Element el) {
		// The display name changes only when the attribute exists. The delete flag is recomputed
		// on every setup and is true only for "true" in any case.
		if (el.getAttributeNode("displayName") != null)
			_displayName = el.getAttribute("displayName");
		_bDelete = Boolean.valueOf(el.getAttribute("delete")).booleanValue();
		// Only direct children are visited: a Description element sets the description, other
		// elements go to the hook, and text nodes are ignored.
		for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (isTarget(node,"Description"))
				setDescription(DOMUtil.getChildText((Element)node));
			else if (node.getNodeType() == Node.ELEMENT_NODE) {
				processOtherElement((Element)node);
			}
		}
	}

	protected void processOtherElement(Element el) {
	}

	public void postProcess(RootContext rc, Project project, Flow flow) {
	}
}
