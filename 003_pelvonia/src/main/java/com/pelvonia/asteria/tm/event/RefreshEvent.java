package com.pelvonia.asteria.tm.event;

import java.util.EventObject;

/**
 * An event that carries only its source object and is passed to refresh listeners.
 */
public class RefreshEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public RefreshEvent(Object source) { 	super(source); }
}
