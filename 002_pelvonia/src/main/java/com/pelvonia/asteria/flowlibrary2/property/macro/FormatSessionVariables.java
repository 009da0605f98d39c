package com.pelvonia.asteria.flowlibrary2.property.macro;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.value.Mapable;

/**
 * Resolves ${session[name]} against the session variables of the running context.
 */
class FormatSessionVariables extends FormatVariables {

	public FormatSessionVariables(String name) {
		super(name);
	}

	@Override
	public Mapable getVariables(ExecuteContext context) {
		return context.getSessionVariables();
	}

}
