/*
 * Pairs a left and a right component for merging and carries a merge component set separately. The
 * name comes from the first component, or from the second when the first is null.
 */
package com.pelvonia.asteria.flowdiff.diff;

import com.pelvonia.asteria.flowbuilder2.component.Component;

public class ComponentMergeDiff extends ComponentDiff {

	private Component _mergeComponent;
	private String    _name;
	
	public ComponentMergeDiff(Component c1, Component c2) {
		super(c1, c2);
		if (c1 != null) {
			_name = c1.getName();
		} else {
			_name = c2.getName();
		}
	}	
	
	public void setMergeComponent(Component mergeComponent) {
		_mergeComponent = mergeComponent;
	}
	
	public Component getMergeComponent() {
		return _mergeComponent;
	}
	
	public String getName() {
		return _name;
	}

}
