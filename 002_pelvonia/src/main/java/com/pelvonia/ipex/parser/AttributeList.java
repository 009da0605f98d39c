/*
 * Keeps attributes in the order they were added and hands them out by zero-based index.
 */
package com.pelvonia.ipex.parser;

import java.util.ArrayList;

public class AttributeList {
	private ArrayList<Attribute> _vecAttribute;

	public AttributeList() {
		_vecAttribute = new ArrayList<Attribute>();
	}

	public void add(Attribute attr) {
		if( _vecAttribute.isEmpty() ) {
			_vecAttribute.ensureCapacity(10);
		}
		_vecAttribute.add(attr);
	}

	public void remove(int nIndex) {
		_vecAttribute.remove(nIndex);
	}

	public void clear() {
		_vecAttribute.clear();
	}

	public Attribute getAttribute(int nIndex) {
		// An index at or past the end gives null instead of throwing; a negative index still
		// reaches ArrayList.get.
		return nIndex >= _vecAttribute.size() ? null : _vecAttribute.get(nIndex);
	}
	
	public int getLength() {
		return _vecAttribute.size();
	}
}
