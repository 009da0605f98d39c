/*
 * Notice from a Binder, the event source, typed by an id; CHILD_SWAPED uses this class directly,
 * while child additions and removals use BinderChildEvent.
 */
package com.pelvonia.asteria.flowbuilder2.event;

import com.pelvonia.asteria.flowbuilder2.binder.Binder;

import java.util.EventObject;

/**
 * Binder 이벤트
 */
public class BinderEvent extends EventObject {

	public static final int CHILD_ADDED = 1;
	public static final int CHILD_REMOVED = 2;
	public static final int CHILD_SWAPED = 3;
	
	private int _id;
	
	public BinderEvent(Binder binder, int id) {
		super(binder);
		
		_id = id;
	}
	
	public int getId() {
		return _id;
	}
	
	public Binder getBinder() {
		return (Binder)getSource();
	}
}
