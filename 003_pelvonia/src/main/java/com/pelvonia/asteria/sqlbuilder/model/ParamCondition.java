/*
 * A column condition whose value is a named parameter placeholder, with the name wrapped in
 * question marks; for example, the name id gives "?id?".
 */
package com.pelvonia.asteria.sqlbuilder.model;

public class ParamCondition extends ColumnCondition {

	private String _param = "";

	public ParamCondition(Column col) {
		super(col);
	}

	public String getValue() {
		return "?" + _param + "?";
	}

	public String getParamName() {
		return _param;
	}

	public void setParamName(String name) {
		// Null is turned into the empty name so the equals check never sees null, and an unchanged
		// name fires no event.
		if(name == null) name = "";
		if(!name.equals(_param)) {
			_param = name;
			fireEvent();
		}
	}

}
