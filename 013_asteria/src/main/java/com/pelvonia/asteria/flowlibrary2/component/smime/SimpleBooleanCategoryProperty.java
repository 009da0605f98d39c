/*
 * Holds a named set of flags, compiled from XML elements. Each compile call reads a name attribute
 * and a value attribute and stores one boolean under that name. Only a case-insensitive "true"
 * gives true; an empty or any other value gives false. isTrue reports false for a name that is
 * absent or holds a non-boolean value. clone and assign copy the list itself, so two properties
 * never share one VariableList.
 */
package com.pelvonia.asteria.flowlibrary2.component.smime;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.property.CategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;

import java.util.Set;

import org.w3c.dom.Element;

public class SimpleBooleanCategoryProperty extends CategoryProperty {

	private String _nameField = null;
	private String _valueField = null;
	private VariableList _list = new VariableList();
	
	private ExecuteContext _context = null;
	
	public SimpleBooleanCategoryProperty(String name, String nameField, String valueField) {
		super(name);
		_nameField = nameField;
		_valueField = valueField;
	}
	
	public boolean isTrue(String name) {
		Value value = getValue(name);
		if( value != null && value.getType() == Value.TYPE_BOOLEAN ) {
			return value.booleanValue();
		} else {
			return false;
		}
	}
	
	public Value getValue(String name) {
		Value ret = _list.getValue(name);
		return ret;
	}
	
	public boolean isNull() {
		return _list.size() == 0;
	}
	
	public Set keySet() {
		return _list.keySet();
	}
	
	public int size() {
		return _list.size();
	}
	
	public void compile(Element el) throws CompileException {
		String name = el.getAttribute(_nameField);
		String strValue = el.getAttribute(_valueField);
		// A missing or empty name attribute (getAttribute gives an empty string) is a compile
		// error with code 2039.
		if( name.length() == 0 )
			throw new CompileException(2039, name);

		if( strValue.length() == 0 )
			strValue = null; 
		Value value = new Value(strValue != null && strValue.equalsIgnoreCase("true"));
		_list.putValue(name, value);
	}
	
	public VariableList getVariables() {
		return _list;
	}
	
	public Object clone() {
		SimpleBooleanCategoryProperty ret = (SimpleBooleanCategoryProperty)super.clone();
		ret._list = (VariableList)_list.clone();
		return ret;
	}
	
	public void assign(Property prop) {
		// assign only accepts a property with the same name; any other name throws
		// IllegalStateException before the cast is attempted.
		if( prop.getName().equals(getName()) == false )
			throw new IllegalStateException();
		SimpleBooleanCategoryProperty cp = (SimpleBooleanCategoryProperty)prop;
		_list = (VariableList)cp._list.clone();
	}

	public void init(ExecuteContext context) {
		_context = context;
	}
}
