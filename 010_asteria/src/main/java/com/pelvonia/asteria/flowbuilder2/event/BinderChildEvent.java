/*
 * Binder event naming the child BaseHolder affected and its index, with the id chosen by the
 * caller, such as CHILD_ADDED or CHILD_REMOVED.
 */
package com.pelvonia.asteria.flowbuilder2.event;

import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.binder.Binder;

public class BinderChildEvent extends BinderEvent {

	private BaseHolder _child;
	private int _index;
	
	public BinderChildEvent(Binder binder, int id, BaseHolder child, int idx) {
		
		super(binder, id);
		
		_child = child;
		_index = idx;
	}
	
	public BaseHolder getChild() {
		return _child;
	}
	
	public int getIndex() {
		return _index;
	}
}
