/*
 * Popup menu for the edit selected in a JUndoList, with three actions: undo back to that edit,
 * redo forward to it, or reverse it. The menu listens to the list's selection and recomputes each
 * action's enabled state whenever the selection changes. When run, each action gets its manager
 * from the list, so a list with no manager makes all three do nothing. Exceptions thrown by the
 * manager go to processException, which subclasses can override.
 */
package com.pelvonia.gui.undo;

import com.pelvonia.gui.resource.Resource;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

public class JUndoListMenu extends JPopupMenu implements ListSelectionListener {
	private JUndoList _list;
	
	private UndoToAction _undoTo = null;
	private RedoToAction _redoTo = null;
	private ReverseAction _reverse = null;
	
	public JUndoListMenu(JUndoList list) {
		_list = list;
		_undoTo = new UndoToAction();
		_redoTo = new RedoToAction();
		_reverse = new ReverseAction();
	
		add(new JMenuItem(_undoTo));
		add(new JMenuItem(_redoTo));
		add(new JMenuItem(_reverse));
		_list.getSelectionModel().addListSelectionListener(this);
	}

	public Action getUndoToAction() {
		return _undoTo;
	}
	
	public Action getRedoToAction() {
		return _redoTo;
	}

	public Action getReverseAction() {
		return _reverse;
	}
	
	private UndoableEdit getSelectedEdit() {
		return (UndoableEdit) _list.getSelectedValue();
	}
	
	/**
	 * By default this only prints the stack trace. Override it to report a failed undo, redo or
	 * reverse in another way.
	 */
	protected void processException(Exception e) {
		e.printStackTrace();
	}
	
	@Override
	public void valueChanged(ListSelectionEvent e) {
		UndoableEdit edit = getSelectedEdit();
		_undoTo.calcEnabled(edit);
		_redoTo.calcEnabled(edit);
		_reverse.calcEnabled(edit);
	}

	public class UndoToAction extends AbstractAction {
		public UndoToAction() {
			super(Resource.getString("UndoList.undoTo"));
		}
		
		/**
		 * The action is enabled only when an edit is selected and that edit reports that it can be
		 * undone.
		 */
		private void calcEnabled(UndoableEdit edit) {
			boolean b = false;
			if (edit != null) {
				b = edit.canUndo();
			}
			setEnabled(b);
		}
		
		@Override
		public void actionPerformed(ActionEvent ae) {
			UndoManager manager = _list.getManager();
			if (manager == null) {
				return;
			}
			UndoableEdit edit = getSelectedEdit();
			if (edit == null || !edit.canUndo()) {
				return;
			}
			try {
				// Undoes one step at a time from the manager's cursor until the selected edit has
				// itself been undone. For example, with A, B and C all done and A selected, this
				// undoes C, then B, then A, and stops. A null return means the start of the
				// history was reached without meeting the edit.
				UndoableEdit executed = manager.undo();
				while(executed != null && executed != edit) {
					executed = manager.undo();
				}
			} catch (CannotUndoException e) {
				processException(e);
			}
		}
	}

	
	public class RedoToAction extends AbstractAction {
		public RedoToAction() {
			super(Resource.getString("UndoList.redoTo"));
		}
		
		private void calcEnabled(UndoableEdit edit) {
			boolean b = false;
			if (edit != null) {
				b = edit.canRedo();
			}
			setEnabled(b);
		}
		
		@Override
		public void actionPerformed(ActionEvent ae) {
			UndoManager manager = _list.getManager();
			if (manager == null) {
				return;
			}
			UndoableEdit edit = getSelectedEdit();
			if (edit == null || !edit.canRedo()) {
				return;
			}
			try {
				// Works like undo-to in the other direction: redoes one step at a time until the
				// selected edit has been redone or nothing is left to redo.
				UndoableEdit executed = manager.redo();
				while (executed != null && executed != edit) {
					executed = manager.redo();
				}
			} catch (CannotRedoException e) {
				processException(e);
			}
		}
	}

	public class ReverseAction extends AbstractAction {
		public ReverseAction() {
			super(Resource.getString("UndoList.reverse"));
		}
		
		private void calcEnabled(UndoableEdit edit) {
			boolean b = false;
			// Only a ReversibleEdit can be reversed, and only while its canReverse returns true.
			if (edit instanceof ReversibleEdit) {
				b = ((ReversibleEdit) edit).canReverse();
			}
			setEnabled(b);
		}
		
		@Override
		public void actionPerformed(ActionEvent ae) {
			UndoManager manager = _list.getManager();
			if (manager == null) {
				return;
			}
			UndoableEdit edit = getSelectedEdit();
			if (!(edit instanceof ReversibleEdit)) {
				return;
			}
			try {
				// The manager records the reversal as a new history entry rather than moving the
				// undo cursor.
				manager.reverse((ReversibleEdit) edit);
			} catch (CannotUndoException e) {
				processException(e);
			}
		}
	}
}
