/*
 * Supplies the execution context's system variables to FormatVariables, which looks up the named
 * entry and renders it.
 */
package com.pelvonia.asteria.flowlibrary2.property.macro;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.value.Mapable;

class FormatSystemVariables extends FormatVariables {

	public FormatSystemVariables(String name) {
		super(name);
	}

	@Override
	public Mapable getVariables(ExecuteContext context) {
		return context.getSystemVariables();
	}

}
