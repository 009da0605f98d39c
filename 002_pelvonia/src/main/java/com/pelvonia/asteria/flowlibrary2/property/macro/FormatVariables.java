/*
 * Base for macros that read a named variable from one of the context's variable maps. Subclasses
 * pick the map through getVariables.
 */
package com.pelvonia.asteria.flowlibrary2.property.macro;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.value.Mapable;
import com.pelvonia.asteria.value.Value;

public abstract class FormatVariables extends FormatObject {

	private String _varname;

	public FormatVariables(String name) {
		super(name);
	}

	@Override
	public FormatObject getInstance(String predicate) throws PropertyException {
		// The clone keeps the name and the concrete subclass, so only the variable name changes.
		FormatVariables ret = (FormatVariables) clone();
		ret._varname = predicate;
		return ret;
	}

	@Override
	public String toString(ExecuteContext context) {
		// An undefined variable renders as an empty string.
		Value v = getVariables(context).getValue(_varname);
		return v == null ? "" : v.strValue();
	}

	public abstract Mapable getVariables(ExecuteContext context);

	@Override
	public String convert() {
		StringBuilder buf = new StringBuilder();
		// For example, name "flow" with variable "x" gives "$flow.x".
		buf.append('$').append(getName()).append('.').append(_varname);

		return buf.toString();
	}
}
