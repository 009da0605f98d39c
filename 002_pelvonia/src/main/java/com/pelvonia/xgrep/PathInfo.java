/*
 * Records the chain of elements from the root to the current node, optionally ending in one
 * attribute, and compares such chains. XGrep's handler pushes an element on each start tag and
 * pops it on each end tag. For each match it copies the path and adds the attribute to the copy.
 * Once an attribute is set, no further element or attribute may be added. startsWith, endsWith and
 * equals compare only the element chains, element by element through compareElement, optionally
 * checking ID values too.
 */
package com.pelvonia.xgrep;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.ListIterator;

public class PathInfo implements Serializable {
	/**
	 * Root first, innermost element last.
	 */
	private LinkedList<ElementInfo> _list = new LinkedList<>();
	private String _attrNamespaceURI = null;
	private String _attrLocalName = null;
	private String _attrPrefix = null;

	public PathInfo() {

	}

	public PathInfo(String nsuri, String localname) {
		addElement(new ElementInfo(nsuri, localname, null));
	}

	/**
	 * Copies the list of references, so both paths share the same ElementInfo objects.
	 */
	public PathInfo(PathInfo pi) {
		_list.addAll(pi._list);
		_attrNamespaceURI = pi._attrNamespaceURI;
		_attrLocalName = pi._attrLocalName;
		_attrPrefix = pi._attrPrefix;
	}

	public void addElement(ElementInfo ei) {
		if (_attrLocalName != null)
			throw new IllegalStateException();
		_list.add(ei);
	}

	public void addElement(String nsuri, String localname) {
		addElement(new ElementInfo(nsuri, localname));
	}

	public void addAttribute(String name) {
		addAttribute(null, name);
	}

	public void addAttribute(String nsuri, String qname) {
		if (_attrLocalName != null)
			throw new IllegalStateException();

		// With a namespace, the qualified name must carry a prefix: "x:href" splits into prefix
		// "x" and local name "href", and a name without ':' throws. Without a namespace, the whole
		// name is the local name.
		if (nsuri != null && nsuri.length() > 0) {
			int idx = qname.indexOf(':');
			if (idx == -1)
				throw new IllegalArgumentException();

			_attrNamespaceURI = nsuri;
			_attrLocalName = qname.substring(idx + 1);
			_attrPrefix = qname.substring(0, idx);
		} else {
			_attrNamespaceURI = null;
			_attrLocalName = qname;
			_attrPrefix = null;
		}
	}

	public ElementInfo removeLast() {
		return _list.removeLast();
	}

	public ElementInfo getLastElement() {
		if (_list.size() == 0)
			return null;
		else
			return _list.getLast();
	}

	public int getElementCount() {
		return _list.size();
	}

	public ElementInfo getElement(int idx) {
		return _list.get(idx);
	}

	public boolean hasAttribute() {
		return _attrLocalName != null;
	}

	public String getAttributeNamespaceURI() {
		return _attrNamespaceURI;
	}

	public String getAttributeLocalName() {
		return _attrLocalName;
	}

	public String toString() {
		StringBuilder buf = new StringBuilder();
		for (ElementInfo ei : _list) {
			buf.append('/').append(ei);
		}

		if (_attrLocalName != null) {
			buf.append("/@");
			if (_attrPrefix != null)
				buf.append(_attrPrefix).append(':');
			buf.append(_attrLocalName);
		}

		return buf.toString();
	}

	/**
	 * Walks both chains backwards from their ends, so the argument must match the last elements of
	 * this path; for example, /a/b/c ends with /b/c but not with /a/b.
	 */
	public boolean endsWith(PathInfo path, boolean bCompareId) {
		if (_list.size() < path._list.size())
			return false;

		ListIterator<ElementInfo> it1 = _list.listIterator(_list.size());
		ListIterator<ElementInfo> it2 = path._list.listIterator(path._list.size());
		ElementInfo ei1;
		ElementInfo ei2;

		while (it2.hasPrevious()) {
			ei1 = it1.previous();
			ei2 = it2.previous();

			if (!PathInfo.compareElement(ei1, ei2, bCompareId))
				return false;
		}

		return true;
	}

	public boolean startsWith(PathInfo path, boolean bCompareId) {
		if (_list.size() < path._list.size())
			return false;

		ListIterator<ElementInfo> it1 = _list.listIterator();
		ListIterator<ElementInfo> it2 = path._list.listIterator();
		ElementInfo ei1;
		ElementInfo ei2;

		while (it2.hasNext()) {
			ei1 = it1.next();
			ei2 = it2.next();

			if (!PathInfo.compareElement(ei1, ei2, bCompareId))
				return false;
		}

		return true;
	}

	/**
	 * Namespaces must both be null or be equal, and local names must be equal. With bCompareId,
	 * the ID check applies only when the second element has both an IdInfo and an ID value, and
	 * the first must then have equal ones. The argument path therefore constrains IDs, while extra
	 * IDs on this path are ignored.
	 */
	private static boolean compareElement(ElementInfo ei1, ElementInfo ei2, boolean bCompareId) {
		if (ei1.getNamespaceURI() != null) {
			if (!ei1.getNamespaceURI().equals(ei2.getNamespaceURI()))
				return false;
		} else {
			if (ei2.getNamespaceURI() != null)
				return false;
		}

		if (!ei1.getLocalName().equals(ei2.getLocalName()))
			return false;
		if (bCompareId && ei2.getIdInfo() != null && ei2.getIdValue() != null) {
			if (ei1.getIdInfo() == null || ei1.getIdValue() == null)
				return false;
			if (!ei2.getIdInfo().equals(ei1.getIdInfo()))
				return false;
			if (!ei2.getIdValue().equals(ei1.getIdValue()))
				return false;
		}

		return true;
	}

	/**
	 * An overload, not Object.equals: the chains must have the same length and match pairwise, and
	 * attributes are not compared.
	 */
	public boolean equals(PathInfo path, boolean bCompareId) {
		if (_list.size() != path._list.size())
			return false;

		ListIterator<ElementInfo> it1 = _list.listIterator();
		ListIterator<ElementInfo> it2 = path._list.listIterator();
		ElementInfo ei1;
		ElementInfo ei2;

		while (it2.hasNext()) {
			ei1 = it1.next();
			ei2 = it2.next();

			if (!PathInfo.compareElement(ei1, ei2, bCompareId))
				return false;
		}

		return true;
	}

	static final long serialVersionUID = -2538099755150141921L;
}
