/*
 * A field in an XML layout, stored flat in its owner's list, where depth encodes nesting. Each
 * field is an element (node type 1) or an attribute (node type 2) and carries a repeat flag and an
 * optional label. Undoable setters copy the field into a snapshot before changing it, build a
 * FieldXMLChangeCommand from that snapshot and pass it through the owner's fireEvent when an owner
 * exists. getCanonicalName walks backward through the owner's fields to build a slash-separated
 * path, adding [n] to repeated same-named elements. The icon methods pick the element or attribute
 * icon from the node type.
 */
package com.pelvonia.asteria.flowbuilder2.stream.field;

import com.pelvonia.asteria.flowbuilder2.stream.command.FieldXMLChangeCommand;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.swing.tree.NodeIconProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Element;

public class FieldXML extends Field implements NodeIconProvider
{
	private static final String STR_NODE_TYPE = "nodeType";
	private static final String STR_REPEAT = "repeat";
	private static final String STR_DEPTH = "depth";
	private static final String STR_LABEL = "label";

	/**
	 * Any value other than 1 maps to "Attribute".
	 */
	public static String nodeType2Str(int nodeType) {
		return nodeType == 1 ? "Element" : "Attribute";
	}

	/**
	 * Any string other than "Element", an empty one included, maps to 2, so unknown values load as
	 * attributes.
	 */
	public static int str2NodeType(String str) {
		return str.equals("Element") ? 1 : 2;
	}

	private static final Icon ICON_ELEMENT = IconConstants.getImageIcon("Element.png");
	private static final Icon ICON_ATTRIBUTE = IconConstants.getImageIcon("Attribute.png");

	private int _nodeType = 1;
	private boolean _repeat = false;		// FieldAttr은 항상 false임.
	private int _depth = 0;
	/**
	 * Expansion state is display-only. It is neither saved nor copied by the FieldXML copy
	 * constructor.
	 */
	private boolean _bExpand = true;
	private String _label = null;

	public FieldXML(String name, FieldType type, boolean repeat, int nodeType, int depth)
	{
		super(name, type);
		_nodeType = nodeType;
		_depth = depth;
		_repeat = repeat;
	}

	/**
	 * Only base Field state is copied, so the XML values stay at their defaults: element, depth 0,
	 * no repeat, no label.
	 */
	public FieldXML(Field field)
	{
		super(field);
	}

	/**
	 * Copies everything except the expansion state. The setters use it as the undo snapshot.
	 */
	public FieldXML(FieldXML field)
	{
		super(field);
		_nodeType = field.getNodeType();
		_repeat = field.isRepeat();
		_depth = field.getDepth();
		_label = field.getLabel();
	}

	public int getNodeType()
	{
		return _nodeType;
	}

	public UndoableEdit setNodeType(int nodeType)
	{
		if (nodeType == _nodeType) {
			return null;
		}

		// The snapshot is taken before any change, so the command holds the old state.
		FieldXML old = new FieldXML(this);

		_nodeType = nodeType;
		// Turning the field into an attribute also clears repeat. No separate edit or event is
		// made for that, but the snapshot above still holds the old flag.
		if (nodeType == 2) {
			_repeat = false;
		}

		UndoableEdit undo = new FieldXMLChangeCommand(this, old, nodeType);
		if (_owner != null) {
			undo = _owner.fireEvent(21, this, undo, Integer.valueOf(old.getNodeType()));
		}
		return undo;
	}

	public boolean isElement() {
		return _nodeType == 1;
	}

	public boolean isAttribute() {
		return _nodeType == 2;
	}

	public int getDepth() {
		return _depth;
	}

	/**
	 * Package-private, and it makes no undo edit and fires no event.
	 */
	void setDepth(int depth) {
		_depth = depth;
	}

	public boolean isRepeat()
	{
		return _repeat;
	}

	public UndoableEdit setRepeat(boolean repeat)
	{
		if (_repeat == repeat) {
			return null;
		}

		FieldXML old = new FieldXML(this);
		_repeat = repeat;
		UndoableEdit undo = new FieldXMLChangeCommand(this, old, repeat);
		if (_owner != null) {
			undo = _owner.fireEvent(22, this, undo, Boolean.valueOf(old.isRepeat()));
		}
		return undo;
	}

	public String getLabel()
	{
		return _label;
	}

	public UndoableEdit setLabel(String label) {
		// The comparison is null-safe: null to null, or equal strings, is a no-op that returns
		// null.
		if (_label == null) {
			if (label == null) {
				return null;
			}
		} else {
			if (_label.equals(label)) {
				return null;
			}
		}

		FieldXML old = new FieldXML(this);
		_label = label;
		UndoableEdit undo = new FieldXMLChangeCommand(this, old, label);
		if (_owner != null) {
			undo = _owner.fireEvent(23, this, undo, old.getLabel());
		}
		return undo;
	}

	public boolean isExpand()
	{
		return _bExpand;
	}

	public void setExpand(boolean expand)
	{
		_bExpand = expand;
	}

	public void assignTo(Element el)
	{
		super.assignTo(el);

		el.setAttribute(STR_NODE_TYPE, nodeType2Str(_nodeType));
		// Repeat is written only when true and the label only when non-null. assign reads a
		// missing repeat as false.
		if (_repeat) {
			el.setAttribute(STR_REPEAT, Boolean.toString(_repeat));
		}
		el.setAttribute(STR_DEPTH, Integer.toString(_depth));
		if (_label != null) {
			el.setAttribute(STR_LABEL, _label);
		}
	}

	public void assign(Element el)
	{
		super.assign(el);

		_nodeType = str2NodeType(el.getAttribute(STR_NODE_TYPE));
		// Boolean.valueOf on a missing attribute, an empty string, gives false. A missing or
		// non-numeric depth keeps the current depth.
		_repeat = Boolean.valueOf(el.getAttribute(STR_REPEAT));
		try {
			_depth = Integer.parseInt(el.getAttribute(STR_DEPTH));
		} catch (NumberFormatException e) {
		}
		String s = el.getAttribute(STR_LABEL);
		// An empty or missing label leaves the current label as it is; it does not reset it to
		// null.
		if (s.length() > 0) {
			_label = s;
		}
	}

	public boolean equalsIgnoreId(Field f)
	{
		if (!super.equalsIgnoreId(f)) {
			return false;
		}

		FieldXML fx = (FieldXML) f;
		// Labels are compared null-safely, and expansion state is ignored.
		return _nodeType == fx.getNodeType()
			&& _repeat == fx.isRepeat()
			&& _depth == fx.getDepth()
			&& (_label == null ? fx.getLabel() == null : _label.equals(fx.getLabel()));
	}

	public Icon getLeafIcon()
	{
		return getIcon();
	}
	public Icon getClosedIcon()
	{
		return getIcon();
	}
	public Icon getOpenIcon()
	{
		return getIcon();
	}

	/**
	 * (non-Javadoc)
	 * @see com.pelvonia.swing.tree.NodeIconProvider#getIcon()
	 */
	public Icon getIcon()
	{
		return isElement() ? ICON_ELEMENT : ICON_ATTRIBUTE;
	}

	/**
	 * (non-Javadoc)
	 * @see com.pelvonia.asteria.flowbuilder2.stream.field.Field#getCanonicalName()
	 */
	public String getCanonicalName() {
		StringBuilder buf = new StringBuilder();

		// Without an owner, or at depth 0, the path is just "/name" or "/@name". Otherwise the
		// loop goes backward collecting one ancestor per depth level, and counts earlier
		// same-named elements at the current node's depth.
		int depth = _depth;
		if (depth <= 0 || getOwner() == null) {
			buf.append("/");
			if (isAttribute()) {
				buf.append("@");
			}
			buf.append(getName());
		} else {
			Map<FieldXML, Integer> indexMap = null; // 반복되는 필드인 경우 index 할당
			FieldXML temp = this;
			depth--;
			ArrayList<FieldXML> list = new ArrayList<FieldXML>();
			list.add(this);
			for (int i = getOwner().indexOf(this) - 1; i >= 0; i--) {
				FieldXML f = (FieldXML) getOwner().getField(i);
				// For fields root(0), item(1), name(2), item(1), name(2), the last name collects
				// the second item and then root, and counts the first item. That gives
				// /root/item[2]/name.
				if (f.getDepth() == temp.getDepth() && f.isElement() && temp.isElement() && f.getName().equals(temp.getName())) {
					if (indexMap == null) {
						indexMap = new HashMap<FieldXML, Integer>();
					}
					Integer n = indexMap.get(temp);
					// The first repeat found gives index 2, since the node itself is the second
					// such element. Each further match adds 1, and a node with no earlier match
					// gets no index.
					n = (n == null) ? Integer.valueOf(2) : Integer.valueOf(n.intValue() + 1);
					indexMap.put(temp, n);
				}

				if (f.getDepth() == depth) {
					list.add(f);
					depth--;
					temp = f;
				}
			}

			// The list runs from the node up to its top ancestor, so it is read in reverse to
			// build the path from the root down.
			for (int i = list.size() - 1; i >= 0; i--) {
				buf.append("/");
				temp = (FieldXML) list.get(i);
				int idx = 0;
				if (indexMap != null) {
					Integer n = (Integer) indexMap.get(temp);
					if (n != null) {
						idx = n.intValue();
					}
				}

				if (temp.isAttribute()) {
					buf.append("@");
				}
				buf.append(temp.getName());
				if (idx != 0) {
					buf.append("[").append(idx).append("]");
				}
			}
		}

		return buf.toString();
	}

	/**
	 * (non-Javadoc)
	 * @see com.pelvonia.gui.propeditor.Property#getString(java.lang.String)
	 */
	public String getString(String name) {
		// Repeat gives "true" or "false", and Label may give null.
		if ("Repeat".equals(name)) {
			return Boolean.valueOf(isRepeat()).toString();
		} else if ("NodeType".equals(name)) {
			return isElement() ? "Element" : "Attribute";
		} else if ("Label".equals(name)) {
			return getLabel();
		}
		return super.getString(name);
	}
}
