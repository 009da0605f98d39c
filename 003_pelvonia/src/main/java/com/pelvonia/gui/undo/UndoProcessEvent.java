/*
 * Event sent before and after each undo or redo, carrying the edit and the source of its history
 * entry.
 */
package com.pelvonia.gui.undo;

import java.util.EventObject;

import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.UndoableEdit;

public class UndoProcessEvent extends EventObject {
	public static final int START_UNDO = 1;
	public static final int END_UNDO = 2;
	public static final int START_REDO = 3;
	public static final int END_REDO = 4;
	
	private UndoableEdit _edit;
	private int _id;
	
	public UndoProcessEvent(UndoableEditEvent event, int id) {
		super(event.getSource());
		_edit = event.getEdit();
		_id = id;
	}
	
	public UndoableEdit getEdit() {
		return _edit;
	}
	
	public int getId() {
		return _id;
	}
	
	void setId(int id) {
		_id = id;
	}
	
	/**
	 * True between the START and END notifications, because the manager changes this same object's
	 * id to END afterwards.
	 */
	public boolean inUndoProcess() {
		return _id == START_UNDO || _id == START_REDO;
	}
}
