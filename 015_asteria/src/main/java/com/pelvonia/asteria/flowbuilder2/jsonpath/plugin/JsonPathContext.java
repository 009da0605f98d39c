/*
 * Links a builder component to a JsonPathSender; the sender addresses its plugin requests by the
 * component's object name obtained here.
 */
package com.pelvonia.asteria.flowbuilder2.jsonpath.plugin;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.plugincall.Context;

public class JsonPathContext implements Context {

	private Component _component;
	private JsonPathSender _sender;

    public JsonPathContext(Component component) {
		_component = component;
		_sender = new JsonPathSender(this);
    }

	@Override
	public JsonPathSender getSender() {
		return _sender;
	}

	@Override
	public String getComponentName() {
		return _component.getObjectName();
	}
    
}
