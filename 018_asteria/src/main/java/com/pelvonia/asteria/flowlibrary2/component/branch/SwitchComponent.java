/*
 * Switch whose branch values are the rows' Name attributes: a target value equal to a row's Name
 * selects that row's state, and rows with no Name are dropped at compile.
 */
package com.pelvonia.asteria.flowlibrary2.component.branch;

import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;

import java.util.Map;

/**
 * Switches on the Name attribute of each branch.
 */
public class SwitchComponent extends SimpleSwitchComponent<String> {
    public static final String COMPONENT_NAME = "Switch";

    public String getComponentName() {
        return COMPONENT_NAME;
    }

    protected ComponentCompiler getCompiler() {
        return new SimpleSwitchComponentCompiler(this) {
            protected String compileBranch(@SuppressWarnings("unused") String state, Map<String, String> attributes) {
                return attributes.get(NAME_ATTRIBUTE);
            }
        };
    }
}
