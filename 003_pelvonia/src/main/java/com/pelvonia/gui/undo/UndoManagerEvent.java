/*
 * Event sent to UndoManagerListeners, with the manager as its source and an id such as
 * RESET_CHECKPOINT.
 */
package com.pelvonia.gui.undo;

import java.util.EventObject;

public class UndoManagerEvent extends EventObject {
	public static final int RESET_CHECKPOINT = 11;
	
	private int _id;
	
	public UndoManagerEvent(UndoManager um, int id) {
		super(um);
		_id = id;
	}
	
	public UndoManager getUndoManager() {
		return (UndoManager) getSource();
	}
}
