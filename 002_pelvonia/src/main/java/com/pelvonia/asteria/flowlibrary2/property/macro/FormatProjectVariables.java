/*
 * Supplies the execution context's project variables to FormatVariables, which looks up the named
 * entry and renders it.
 */
package com.pelvonia.asteria.flowlibrary2.property.macro;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.value.Mapable;

class FormatProjectVariables extends FormatVariables {

	public FormatProjectVariables(String name) {
		super(name);
	}

	@Override
	public Mapable getVariables(ExecuteContext context) {
		return context.getProjectVariables();
	}

}
