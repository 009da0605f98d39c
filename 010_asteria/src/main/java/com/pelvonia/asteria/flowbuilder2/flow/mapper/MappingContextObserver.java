/*
 * Application listener that, when the current context switches to a FlowMappingContext, makes it
 * run checkStructure so any pending undone structure change is registered as a reversed edit.
 * State changes are ignored.
 */
package com.pelvonia.asteria.flowbuilder2.flow.mapper;

import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationEvent;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationListener;

public class MappingContextObserver implements ApplicationListener {


	public void stateChanged(ApplicationEvent e) {

	}

	public void switchContext(ApplicationEvent e) {
		Context c = (Context)e.getNewValue();
		if (c instanceof FlowMappingContext) {
			((FlowMappingContext)c).checkStructure();
		}

	}
}
