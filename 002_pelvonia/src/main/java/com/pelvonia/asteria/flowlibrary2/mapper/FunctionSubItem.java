/*
 * A secondary output connector of a Function, named as owner#connector. Reading its value first
 * runs the owner's getValue, which is cached after the first run, and then returns this item's own
 * Value. Package code can reach that Value through getValueEx. The item takes no inputs: addInput
 * ignores items and getInputList returns null.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.value.Value;

import java.util.List;

public class FunctionSubItem extends MappingItem {
	private Function _owner;
	private Value _value = new Value(Value.TYPE_STRING);

	public FunctionSubItem( Function func, String conName ) {
		// mapping item type of a function sub item
		super(106, conName );
		this._owner = func;
	}

	public Function getOwnerFunction() {
		return this._owner;
	}

	public String getConnectorName() {
		return super.getName();
	}

	public String getName(){
		return this._owner.getName() + "#" + super.getName();
	}

	public void init(MapperComponent mapper, ExecuteContext context)
		throws MapperException {
	}

	public void term(MapperComponent mapper, ExecuteContext context) {
	}

	public void setNullValue() {
		this._value.setNull();
	}

	public Value getValue() throws MapperException {
		this._owner.getValue();
		return this._value;
	}

	Value getValueEx() {
		return this._value;
	}

	public void addInput(MappingItem item) {
	}

	public List<MappingItem> getInputList() {
		return null;
	}

	public void clear() {
	}

	public FunctionSubItem clone(Function func){
		FunctionSubItem ret = (FunctionSubItem) super.clone();
		// The clone is attached to the given function and gets its own copy of the Value, so it
		// never shares results with the original.
		ret._owner = func;
		ret._value = new Value(this._value);
		return ret;
	}
}
