/*
 * Clone notice: the copy is both source and object with id CLONED, and getOriginal returns the
 * object it was copied from.
 */
package com.pelvonia.asteria.flowbuilder2.event;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;

public class BaseObjectCloneEvent extends BaseObjectEvent {

	private BaseObject _original;
	
	public BaseObjectCloneEvent(BaseObject obj, BaseObject original) {
		super(obj, BaseObjectEvent.CLONED);
		
		_original = original;
	}
	
	public BaseObject getOriginal() {
		return _original;
	}
}
