/*
 * Read-only Swing list model over an UndoManager's history: one row per stored edit, oldest first.
 * The model registers as a listener on the manager it wraps and turns the manager's notifications
 * into list change events. Its renderer styles each edit according to whether the edit can be
 * undone or reversed.
 */
package com.pelvonia.gui.undo;

import java.awt.Component;
import java.awt.Font;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.UndoableEdit;

public class UndoManagerListModel extends AbstractListModel
		implements UndoManagerListener {
	
	private UndoManager _manager;
	private Renderer _renderer = new Renderer();
	
	public UndoManagerListModel() {
		
	}
	
	public UndoManagerListModel(UndoManager manager) {
		setManager(manager);
	}
	
	public UndoManager getManager() {
		return _manager;
	}
	
	public void setManager(UndoManager manager) {
		// Unregistering from the previous manager stops it from notifying this model after the
		// switch.
		if (_manager != null) {
			_manager.removeUndoManagerListener(this);
		}
		_manager = manager;
		if (_manager != null) {
			_manager.addUndoManagerListener(this);
		}
	}

	@Override
	public Object getElementAt(int idx) {
		return (_manager == null) ? null : _manager.getEdit(idx); 
	}

	@Override
	public int getSize() {
		return (_manager == null) ? 0 : _manager.size();
	}

	public ListCellRenderer getCellRenderer() {
		return _renderer;
	}
	

	public static class Renderer extends DefaultListCellRenderer {

		@Override
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if ((value instanceof UndoableEdit)) {
				UndoableEdit edit = (UndoableEdit) value;
				Font font = list.getFont();
				// Edits that cannot undo, because they were undone or killed, are drawn italic and
				// disabled. Reversible ones become bold, and deriveFont(int) replaces the whole
				// style, so an undone reversible edit is shown bold rather than bold italic.
				if (!edit.canUndo()) {
					font = font.deriveFont(Font.ITALIC);
					setEnabled(false);
				}
				if (edit instanceof ReversibleEdit) {
					if (((ReversibleEdit) edit).canReverse()) {
						font = font.deriveFont(Font.BOLD);
					}
				}
				setFont(font);
			}
			return this;
		}
	}

	@Override
	public void onAddEdit(UndoableEditEvent e) {
		// Marks the whole range as changed, since adding an edit can also trim the oldest entry or
		// discard the redo tail.
		fireContentsChanged(this, 0, getSize());
	}

	@Override
	public void onUndo(UndoableEditEvent e) {
		if (_manager == null) {
			return;
		}
		// Refreshes only that row, so its font and enabled look follow the edit's new canUndo
		// state.
		int idx = _manager.indexOfEdit(e.getEdit());
		if (idx != -1) {
			fireContentsChanged(this, idx, idx);
		}
	}

	@Override
	public void onRedo(UndoableEditEvent e) {
		if (_manager == null) {
			return;
		}
		int idx = _manager.indexOfEdit(e.getEdit());
		if (idx != -1) {
			fireContentsChanged(this, idx, idx);
		}
	}

	@Override
	public void onReverse(UndoableEditEvent e) {
	}

	@Override
	public void onResetCheckPoint(UndoManagerEvent e) {
	}

}
