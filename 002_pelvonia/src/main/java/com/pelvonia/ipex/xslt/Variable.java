/*
 * Holds, with no setters, an element, a name and a flag for one variable declaration, where the
 * flag marks it as a parameter.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.ElementImpl;
import com.pelvonia.ipex.xpath.Name;

class Variable {
	private ElementImpl _elem;
	private Name _name;
	private boolean _bParam;
	
	public Variable(ElementImpl elem, Name name, boolean bParam) {
		_elem = elem;
		_name = name;
		_bParam = bParam;
	}
	
	public ElementImpl getElement() {
		return _elem;
	}
	
	public Name getName() {
		return _name;
	}
	
	public boolean isParam() {
		return _bParam;
	}
}
