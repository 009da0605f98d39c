/*
 * Describes a named property change on an Application, holding the property name with its old and
 * new values exactly as passed, nulls included.
 */
package com.pelvonia.asteria.flowbuilder2.event;

import com.pelvonia.asteria.flowbuilder2.Application;

import java.util.EventObject;

public class ApplicationEvent extends EventObject {
	
	private String _propName;
	private Object _oldValue;
	private Object _newValue;

	public ApplicationEvent(Application app, String propName, Object oldValue, Object newValue) {
		super(app);
		_propName = propName;
		_oldValue = oldValue;
		_newValue = newValue;
	}
	
	public Application getApplication() {
		// The cast cannot fail, since the only constructor stores an Application as the source.
		return (Application)getSource();
	}
	public String getPropertyName() {
		return _propName;
	}
	
	public Object getOldValue() {
		return _oldValue;
	}
	
	public Object getNewValue() {
		return _newValue;
	}
}
