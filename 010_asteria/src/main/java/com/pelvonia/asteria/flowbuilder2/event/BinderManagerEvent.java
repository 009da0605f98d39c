/*
 * Notice from a BinderManager, the event source, naming the Binder opened or closed.
 */
package com.pelvonia.asteria.flowbuilder2.event;

import com.pelvonia.asteria.flowbuilder2.binder.Binder;
import com.pelvonia.asteria.flowbuilder2.binder.BinderManager;

import java.util.EventObject;

/**
 * BinderManagerEvent
 */
public class BinderManagerEvent extends EventObject {

	/**
	 * These ids are not stored in the event; the listener method called, binderOpened or
	 * binderClosed, tells which case applies.
	 */
	public static final int BINDER_OPENED = 1;
	public static final int BINDER_CLOSED = 2;
	private Binder _binder;
	
	public BinderManagerEvent(BinderManager manager, Binder binder) {
		super(manager);
		
		_binder = binder;
	}
	
	public BinderManager getBinderManager() {
		return (BinderManager)getSource();
	}
	
	public Binder getBinder() {
		return _binder;
	}
	
}
