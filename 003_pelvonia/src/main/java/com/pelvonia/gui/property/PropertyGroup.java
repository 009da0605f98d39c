/*
 * Composite property that holds an ordered list of child properties and has no value of its own; a
 * child may be decorated or may be a group. Tree walks unwrap each child with
 * PropertyUtil.getNakedProperty to find nested groups. An expanded flag notifies
 * PropertyGroupListener objects when it changes. Reading XML and computing differences pair
 * children by name, while writing XML and valueEquals go by position.
 */
package com.pelvonia.gui.property;

import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.gui.diff.Difference;
import com.pelvonia.gui.property.event.PropertyGroupEvent;
import com.pelvonia.gui.property.event.PropertyGroupListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.event.EventListenerList;
import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PropertyGroup extends AbstractProperty {
	public static final String PROPERTY_TYPE = "group";

	public String getType() {
		return PROPERTY_TYPE;
	}

	/**
	 * Insertion order is kept and duplicates are allowed; getChild(String) returns the first name
	 * match.
	 */
	private List _list = new ArrayList();

	private EventListenerList _listenerList = new EventListenerList();

	private boolean _bExpand = true;

	public PropertyGroup(PropertyHolder owner, String name) {
		super(owner, name);
	}

	public PropertyGroup(String name) {
		super(name);
	}

	/**
	 * A group holds no value, so this ignores the input and returns no edit.
	 */
	public UndoableEdit setValue(Object value, boolean canUndo) throws PropertyException {
		return null;
	}

	public UndoableEdit setValueAsString(String value, boolean canUndo) throws PropertyException {
		return null;
	}

	public boolean isEditable() {
		return false;
	}

	public void addChild(Property prop) {
		_list.add(prop);
	}

	public void removeChild(Property prop) {
		_list.remove(prop);
	}

	public void clear() {
		_list.clear();
	}

	public int getChildCount() {
		return _list.size();
	}

	public Property getChild(String name) {
		for (int i = 0; i < _list.size(); i++) {
			Property prop = (Property) _list.get(i);
			if (prop.getName().equals(name)) {
				return prop;
			}
		}
		return null;
	}

	public Property getChild(int idx) {
		return (Property) _list.get(idx);
	}

	/**
	 * The owner goes to each direct child, and nested groups and decorators pass it on, so the
	 * whole subtree ends up sharing it.
	 */
	public void setOwner(PropertyHolder owner) {
		super.setOwner(owner);
		for (int i = 0; i < _list.size(); i++) {
			Property prop = (Property) _list.get(i);
			prop.setOwner(owner);
		}
	}

	/**
	 * 전체 속성을 구한다. 그룹 항목은 포함되지 않는다.
	 */
	public List getAllChilds() {
		// Collects leaves only: a nested group contributes its own leaves but not itself, and
		// leaves are added still decorated, so [a, sub[b, c]] yields [a, b, c].
		List ret = new ArrayList(_list.size());
		for (int i = 0; i < _list.size(); i++) {
			Property prop = getChild(i);
			Property prop2 = PropertyUtil.getNakedProperty(prop);
			if (prop2 instanceof PropertyGroup) {
				ret.addAll(((PropertyGroup) prop2).getAllChilds());
			} else {
				ret.add(prop);
			}
		}
		return ret;
	}

	/**
	 * 자신을 포함한 전체 속성을 구한다.(All Childs and self)
	 */
	public List getAllChildsAndSelf() {
		// Each group is added before its children, so [a, sub[b, c]] yields [this, a, sub, b, c],
		// with sub added as its naked object.
		List ret = new ArrayList();
		ret.add(this);
		for (int i = 0; i < _list.size(); i++) {
			Property prop = getChild(i);
			Property prop2 = PropertyUtil.getNakedProperty(prop);
			if (prop2 instanceof PropertyGroup) {
				ret.addAll(((PropertyGroup) prop2).getAllChildsAndSelf());
			} else {
				ret.add(prop);
			}
		}
		return ret;
	}

	/**
	 * Returns child and self(All child and self) contains the specified
	 * <code>prop</code>.
	 * 
	 */
	public boolean isDescendant(Property prop) {
		// Matches by identity, so a decorator around a nested group does not match, but its naked
		// group does.
		Iterator it = getAllChildsAndSelf().iterator();
		while (it.hasNext()) {
			if (prop == it.next()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns visible child and self(All visible child and self) contains the
	 * specified <code>prop</code>.
	 * 
	 */
	public boolean isVisibleDescendant(Property prop) {
		// Returns false when this group or prop is invisible, and true when prop is a direct
		// child. A deeper prop is handed to the nested group that holds it, which rechecks its own
		// visibility; a prop found nowhere throws IllegalArgumentException.
		if (isVisible() && prop.isVisible()) {
			for (int i = 0; i < _list.size(); i++) {
				Property prop2 = getChild(i);
				if (prop == prop2) {
					return true;
				} else {
					Property prop3 = PropertyUtil.getNakedProperty(prop2);
					if (prop3 instanceof PropertyGroup) {
						PropertyGroup childGroup = (PropertyGroup) prop3;
						if (childGroup.isDescendant(prop)) {
							return childGroup.isVisibleDescendant(prop);
						}
					}
				}
			}
			throw new IllegalArgumentException();
		} else {
			return false;
		}
	}

	/**
	 * Returns an unmodifiable List of all children.
	 * 
	 */
	public List getChildren() {
		return Collections.unmodifiableList(_list);
	}

	public void expand() {
		// Fires only on a real change, so repeated calls send a single event.
		if (_bExpand == false) {
			_bExpand = true;
			fireExpandEvent();
		}
	}

	public void collapse() {
		if (_bExpand == true) {
			_bExpand = false;
			fireExpandEvent();
		}
	}

	public boolean isExpand() {
		return _bExpand;
	}

	public void setExpand(boolean expand) {
		if (expand) {
			expand();
		} else {
			collapse();
		}
	}

	public void addPropertyGroupListener(PropertyGroupListener l) {
		_listenerList.add(PropertyGroupListener.class, l);
	}

	public void removePropertyGroupListener(PropertyGroupListener l) {
		_listenerList.remove(PropertyGroupListener.class, l);
	}

	private void fireExpandEvent() {
		Object[] listeners = _listenerList.getListenerList();
		PropertyGroupEvent e = null;
		// EventListenerList stores pairs of class and listener, and the loop walks them from the
		// end, so listeners run in reverse registration order; a single lazily built event is
		// shared by all of them.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == PropertyGroupListener.class) {
				PropertyGroupListener l = (PropertyGroupListener) listeners[i + 1];
				if (e == null) {
					e = new PropertyGroupEvent(this);
				}
				if (_bExpand) {
					l.onExpand(e);
				} else {
					l.onCollapse(e);
				}
			}
		}
	}

	protected void doClone(AbstractProperty prop) {
		PropertyGroup group = (PropertyGroup) prop;
		// The copy gets a fresh list and listener list, so it starts with no listeners and holds
		// its own children, each cloned below.
		group._list = new ArrayList();
		group._listenerList = new EventListenerList();

		group.clear();
		// Note Child를 clone한다.
		for (int i = 0; i < _list.size(); i++) {
			group.addChild((Property) getChild(i).clone());
		}
	}

	/**
	 * <b>composite implementation</b> Assign properties to the XML element.
	 * <p/>
	 * See {@link Property#assign(Element)}
	 */
	public void assign(Element el) {
		for (Node node = el.getFirstChild(); node != null; node = node
				.getNextSibling()) {
			// Only child elements with el's namespace and local name count; each goes to the child
			// named by its name attribute, and unknown names are skipped.
			if (node.getNodeType() == Node.ELEMENT_NODE
					&& DOMUtil.isQName(node, el.getNamespaceURI(), el
							.getLocalName())) {
				Element child = (Element) node;
				String name = child.getAttribute("name");
				Property prop = getChild(name);
				if (prop != null) {
					prop.assign(child);
				}
			}
		}
	}

	public void assignTo(Element el) {
		el.setAttribute("name", getName());

		for (int i = 0; i < _list.size(); i++) {
			Property child = getChild(i);
			// Each child is written into a new element with el's namespace and name, which is the
			// shape assign reads back.
			Element elChild = el.getOwnerDocument().createElementNS(
					el.getNamespaceURI(), el.getNodeName());
			child.assignTo(elChild);
			el.appendChild(elChild);
		}
	}

	/**
	 * <b>composite implementation</b> Property가 가지고 있는, Child들의 값을 비교한다.
	 */
	public boolean valueEquals(Property prop) {
		Property np = PropertyUtil.getNakedProperty(prop);
		if (!(np instanceof PropertyGroup)) {
			return false;
		}

		PropertyGroup pg = (PropertyGroup) np;
		// The comparison is positional, so [a, b] against [b, a] is unequal; only the argument is
		// unwrapped from decorators.
		if (_list.size() != pg._list.size()) {
			return false;
		}

		for (int i = 0; i < _list.size(); i++) {
			Property child1 = (Property) _list.get(i);
			Property child2 = (Property) pg._list.get(i);

			if (!child1.getName().equals(child2.getName())) {
				return false;
			}
			if (!child1.getType().equals(child2.getType())) {
				return false;
			}
			if (!child1.valueEquals(child2)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * <b>composite implementation</b> Diffrence between this and the given
	 * <code>prop</code>. For the number of childes and each childs are
	 * compared.
	 */
	protected Difference doGetDifference(Property prop) {
		Property np = PropertyUtil.getNakedProperty(prop);
		if (!(np instanceof PropertyGroup)) {
			// When the other side is not a group, a single difference holds the two type names.
			Difference ret = new Difference(this, getDisplayName(), 3);
			ret.setOldValue(getType());
			ret.setNewValue(prop.getType());
			return ret;
		}

		Difference ret = new Difference(this, getDisplayName(), 3);

		PropertyGroup pg = (PropertyGroup) np;
		// 이차에서 검색할 놈들
		List p2List = new LinkedList(pg._list);

		for (int i = 0; i < _list.size(); i++) {
			Property child1 = (Property) _list.get(i);
			// Children are paired by name: this [a, b] against [b, c] reports a with its old
			// value, compares b through getDifference, and reports c with its new value.
			Property child2 = pg.getChild(child1.getName());
			// 삭제된 항목
			if (child2 == null) {
				Difference cDiff = new Difference(child1,
						child1.getDisplayName(), 2);
				cDiff.setOldValue(child1.getValueAsString());
				ret.add(cDiff);
			} else {
				// 찾았으므로 삭제한다
				p2List.remove(child2);
				// 변경 체크
				Difference cDiff = child1.getDifference(child2);
				if (cDiff != null) {
					ret.add(cDiff);
				}
			}
		}
		// 추가 항목 검색
		if (p2List.size() > 0) {
			for (Iterator it = p2List.iterator(); it.hasNext();) {
				Property child2 = (Property) it.next();
				Difference cDiff = new Difference(child2,
						child2.getDisplayName(), 1);
				cDiff.setNewValue(child2.getValueAsString());
				ret.add(cDiff);
			}
		}
		return ret;
	}
}
