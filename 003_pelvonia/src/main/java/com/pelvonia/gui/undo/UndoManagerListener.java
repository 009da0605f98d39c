/*
 * Callbacks from UndoManager after an edit is added, undone, redone or reversed, and after its
 * checkpoint is reset.
 */
package com.pelvonia.gui.undo;

import java.util.EventListener;

import javax.swing.event.UndoableEditEvent;

public interface UndoManagerListener extends EventListener {
	public void onAddEdit(UndoableEditEvent e);
	public void onUndo(UndoableEditEvent e);
	public void onRedo(UndoableEditEvent e);
	public void onReverse(UndoableEditEvent e);
	public void onResetCheckPoint(UndoManagerEvent e);
}
