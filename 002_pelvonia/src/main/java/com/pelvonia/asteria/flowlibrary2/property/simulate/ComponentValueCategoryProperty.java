/*
 * Category property holding named values in a VariableList, filled one by one through
 * registerValue and read back by name, key set or count. It reports itself null while no value has
 * been registered, and its assign and compile overrides do nothing.
 */
package com.pelvonia.asteria.flowlibrary2.property.simulate;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowlibrary2.property.CategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;

import java.util.Set;

import org.w3c.dom.Element;

public class ComponentValueCategoryProperty extends CategoryProperty {
	/**
	 * Per-instance storage; registering a name that is already present goes through
	 * VariableList.putValue.
	 */
	private VariableList list = new VariableList();

	public ComponentValueCategoryProperty(String nm) {
		super(nm);
	}

	public void registerValue(String nm, Value v) {
		list.putValue(nm, v);
	}

	@Override
	public Set<String> keySet() {
		return list.keySet();
	}

	@Override
	public Value getValue(String name) {
		return list.getValue(name);
	}

	@Override
	public int size() {
		return list.size();
	}

	@Override
	public void assign(Property prop) {
		// 実装不要。
	}

	@Override
	public void compile(Element el) throws CompileException {
		// 実装不要。
	}

	@Override
	public boolean isNull() {
		return (list.size() == 0);
	}

	@Override
	public Object clone() {
		ComponentValueCategoryProperty ret =
			(ComponentValueCategoryProperty)super.clone();
		// Gives the copy its own list object so later registerValue calls on either one do not
		// reach the other through a shared reference.
		ret.list = (VariableList)list.clone();
		return ret;
	}
}
