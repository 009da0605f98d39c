/*
 * A switch that keeps each branch under its own name, so the target value selects the exit whose
 * name equals it exactly, or otherwise "default".
 */
package com.pelvonia.asteria.flowlibrary2.component.branch;

import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;

import java.util.Map;

public class SwitchComponent extends SimpleSwitchComponent<String> {
	public static final String COMPONENT_NAME = "Switch";

	@Override
	public String getComponentName() {
		return COMPONENT_NAME;
	}
	
    protected ComponentCompiler getCompiler() {
		return new SimpleSwitchComponentCompiler(this) {
			// Returning the name keeps every branch, since only null results are dropped.
			protected String compileBranch(String state, Map<String, String> attributes) {
				return state;
			}
		};
	}

}
