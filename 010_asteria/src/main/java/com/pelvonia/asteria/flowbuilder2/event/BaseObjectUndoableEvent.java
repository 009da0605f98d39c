/*
 * Object event that gathers UndoableEdits from handlers and, on commit, hands them to the holder
 * context's UndoManager as one undo step.
 */
package com.pelvonia.asteria.flowbuilder2.event;

import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.gui.undo.UndoManager;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

public class BaseObjectUndoableEvent extends BaseObjectEvent {

	/**
	 * Created lazily on the first non-null edit; null means nothing has been gathered.
	 */
	private List _undoList = null;
	private boolean _bEditable = false;
	
	public BaseObjectUndoableEvent(BaseHolder holder, BaseObject obj, boolean bEditable, int id) {
		
		super(holder, obj, id);
		_bEditable = bEditable;
	}
	
	public boolean isBaseHolderEditable() {
		return _bEditable;
	}
	
	public void addUndo(UndoableEdit undo) {
		
		if(undo == null) {
			return;
		}
		if(_undoList == null) {
			
			_undoList = new ArrayList();
		}
		
		_undoList.add(undo);
	}
	
	public void commit() {
		
		// With no gathered edits commit returns before touching the holder context.
		if(_undoList == null || _undoList.size() == 0) {
			
			return;
		}
		
		UndoManager um = getBaseHolder().getContext().getUndoManager();
		if(um != null) {
				
			UndoableEdit undo = null;
			// A single edit is posted as is; two or more are wrapped in one ended CompoundEdit so
			// a single undo reverts them all.
			if(_undoList.size() == 1) {
				
				undo = (UndoableEdit)_undoList.get(0);
			}
			else {
				
				CompoundEdit ce = new CompoundEdit();
				for(int i=0; i<_undoList.size(); i++ ) {
					
					ce.addEdit((UndoableEdit)_undoList.get(i));
				}
				ce.end();
				
				undo = ce;
			}
			
			um.undoableEditHappened(new UndoableEditEvent(this, undo));
		}
		
		// Cleared even when there is no UndoManager, so the edits are then dropped and a second
		// commit posts nothing.
		_undoList = null;
	}
}
