/*
 * Keeps a bounded history of UndoableEditEvents and a cursor into it, and notifies listeners when
 * edits are added, undone, redone or reversed. The cursor is a ListIterator that stays null until
 * an undo happens. Undo creates it at the end of the history, and the next new edit first discards
 * and kills everything after it, then sets it back to null. A checkpoint counter rises on each add
 * or redo and falls on each undo, so zero means the state matches the last reset. A lock lets one
 * source hold back edits from other sources and replay them when it unlocks.
 */
package com.pelvonia.gui.undo;

import com.pelvonia.swing.undo.CannotUndoExceptionEx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.swing.event.EventListenerList;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

public class UndoManager implements UndoableEditListener {
	private static final int ADD_EDIT = 1;
	private static final int UNDO = 2;
	private static final int REDO = 3;
	private static final int REVERSE = 4;
	private static UndoManager INSTANCE = null;
	public static UndoManager getCurrentUndoManager() {
		return INSTANCE;
	}
	public static void setCurrentUndoManager(UndoManager um) {
		INSTANCE = um;
	}
	
	private EventListenerList _listenerList = new EventListenerList();
	private LinkedList _list = new LinkedList();
	private int _capacity;
	/**
	 * Null means every stored edit is done. Otherwise previousIndex is the last done edit and
	 * nextIndex the first undone one.
	 */
	private ListIterator _iterator = null;
	/**
	 * Adds and redos minus undos since the last reset. For example, add, add, undo leaves 1; a
	 * reset followed by one undo leaves -1. Both count as modified.
	 */
	private int _checkPoint = 0;
	/**
	 * Non-null between lock and unlock. Edits from other sources are queued in it.
	 */
	private UndoLock _lock = null;
	/**
	 * True only while undo or redo is running an edit, including while the process events fire.
	 */
	private boolean _bInProcess = false;
	
	public UndoManager() {
		this(50);
	}
	public UndoManager(int size) {
		_capacity = size;
	}
	
	public int size() {
		return _list.size();
	}
	
	
	public void resetCheckPoint() {
		// RESET_CHECKPOINT fires only when the value actually changes.
		if (_checkPoint != 0) {
			_checkPoint = 0;
			fireUndoManagerEvent(UndoManagerEvent.RESET_CHECKPOINT);
		}
	}
	
	public boolean isModified() {
		return _checkPoint != 0;
	}
	
	public boolean inProcess() {
		return _bInProcess;
	}
	
	public UndoableEdit getEdit(int idx) {
		UndoableEditEvent e = (UndoableEditEvent) _list.get(idx);
		return e.getEdit();
	}
	
	/**
	 * Returns the most recent done edit. That is the last entry when nothing has been undone, or
	 * the entry just before the cursor otherwise. Returns null if the list is empty or everything
	 * has been undone.
	 */
	public UndoableEdit lastEdit() {
		if (_list.size() == 0) {
			return null;
		} else if (_iterator == null) {
			return getEdit(_list.size() - 1);
		} else {
			int idx = _iterator.previousIndex();
			return (idx == -1) ? null : getEdit(_iterator.previousIndex());
		}
	}

	public synchronized void clear() {
		clear(true);
	}
	
	/**
	 * Kills every stored edit, so none can undo or redo again, and drops the cursor. Passing false
	 * keeps the checkpoint, so isModified is unchanged.
	 */
	public synchronized void clear(boolean bReset) {
		Iterator it = _list.iterator();
		while (it.hasNext()) {
			UndoableEditEvent e = (UndoableEditEvent) it.next();
			e.getEdit().die();
		}
		_list.clear();
		_iterator = null;
		if (bReset) {
			_checkPoint = 0;
		}
	}
	
	@Override
	public synchronized void undoableEditHappened(UndoableEditEvent event) {
		// While another source holds the lock, this event is queued and replayed at unlock.
		if (_lock != null && _lock.getSource() != event.getSource()) {
			_lock.addEdit(event);
			return;
		}
		
		UndoableEditEvent e = event;
		// If a queued UndoableEditWithEvent holds a CompoundEdit that is still in progress, the
		// incoming edit is passed to the first such wrapper through addEditEnd, and that wrapper
		// is stored instead of the plain event.
		if (_lock != null && _lock.isWithEdit()) {
			List undoList = _lock.getUndoList();
			Iterator it = undoList.iterator();
			while (it.hasNext()) {
				Object undoItem = it.next();
				if (undoItem instanceof UndoableEditWithEvent) {
					UndoableEditWithEvent uewe = (UndoableEditWithEvent) undoItem;
					UndoableEdit ue = uewe.getEdit();
					if (ue instanceof CompoundEdit &&
							((CompoundEdit) ue).isInProgress()) {
						uewe.addEditEnd(e.getEdit());
						e = uewe;
						break;
					}
				}
			}
		}
		
		// A new edit after undos discards the redo tail. For example, with 5 entries and nextIndex
		// 3, entries 4 and then 3 are removed and killed, leaving 3.
		if (_iterator != null) {
			int n = _iterator.nextIndex();
			while (n < _list.size()) {
				UndoableEditEvent e2 = (UndoableEditEvent) _list.removeLast();
				e2.getEdit().die();
			}
			_iterator = null;
		}
		_list.addLast(e);
		// When over capacity, the oldest entry is dropped and killed. One removal is enough
		// because each add grows the list by one.
		if (_list.size() > _capacity) {
			UndoableEditEvent e2 = (UndoableEditEvent) _list.removeFirst();
			e2.getEdit().die();
		}
		_checkPoint++;
		fireExecuteEvent(ADD_EDIT, e);
		return;
	}
	
	public synchronized UndoableEdit undo() throws CannotUndoException {
		UndoProcessEvent pe;
		// The first undo after an add places the cursor past the last entry.
		if (_iterator == null) {
			_iterator = _list.listIterator(_list.size());
		}
		if (_iterator.hasPrevious()) {
			UndoableEditEvent e = (UndoableEditEvent) _iterator.previous();
			// START_UNDO and END_UNDO bracket the edit's undo, and finally sends END_UNDO and
			// clears the flag even on failure. If undo throws, the cursor has already stepped
			// back, but the checkpoint change and the onUndo notice are skipped.
			_bInProcess = true;
			pe = fireUndoProcessEvent(e, UndoProcessEvent.START_UNDO);
			try {
				e.getEdit().undo();
				_checkPoint--;
				fireExecuteEvent(UNDO, e);
				return e.getEdit();
			} finally {
				fireUndoProcessEvent(pe, UndoProcessEvent.END_UNDO);
				_bInProcess = false;
			}
		}
		return null;
	}
	
	public synchronized UndoableEdit redo() throws CannotRedoException {
		UndoProcessEvent pe;
		// Nothing can be redone until an undo has created the cursor.
		if (_iterator == null) {
			return null;
		}
		if (_iterator.hasNext()) {
			UndoableEditEvent e = (UndoableEditEvent) _iterator.next();
			_bInProcess = true;
			pe = fireUndoProcessEvent(e, UndoProcessEvent.START_REDO);
			try {
				e.getEdit().redo();
				_checkPoint++;
				fireExecuteEvent(REDO, e);
				return e.getEdit();
			} finally {
				fireUndoProcessEvent(pe, UndoProcessEvent.END_REDO);
				_bInProcess = false;
			}
		}
		return null;
	}
	
	/**
	 * The answer depends only on the cursor position; the edits themselves are not asked.
	 */
	public boolean canUndo() {
		if (_list.size() == 0) {
			return false;
		}
		if (_iterator == null) {
			/*
			 *  no undo has been performed yet
			 */
			return true;
		} else if (!_iterator.hasPrevious()) {
			/*
			 *  no edit
			 */
			return false;
		} else {
			return true;
		}
	}
	
	public boolean canRedo() {
		if (_iterator == null) {
			return false;
		}
		if (!_iterator.hasNext()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Returns the source of the stored event that wraps this exact edit, matched by identity, or
	 * the manager itself when that source is null. Returns null when the edit is not in the
	 * history.
	 */
	private Object getTargetSource(UndoableEdit edit) {
		Iterator it = _list.iterator();
		while (it.hasNext()) {
			UndoableEditEvent evt = (UndoableEditEvent) it.next();
			if (evt.getEdit() == edit) {
				Object ret = evt.getSource();
				if (ret == null) {
					ret = this;
				}
				return ret;
			}
		}
		return null;		
	}
	/**
	 * The counter-edit becomes a new history entry under the original edit's source. Listeners get
	 * onReverse, then onAddEdit through undoableEditHappened, which also discards any redo tail
	 * and raises the checkpoint.
	 */
	public void reverse(ReversibleEdit edit) throws CannotUndoException {
		Object source = getTargetSource(edit);
		if (source == null) {
			throw new CannotUndoExceptionEx(edit.toString());
		}
		UndoableEdit re = edit.reverse();
		UndoableEditEvent evt = new UndoableEditEvent(source, re);
		fireExecuteEvent(REVERSE, evt);
		undoableEditHappened(evt);
	}
	
	public void addUndoManagerListener(UndoManagerListener l) {
		_listenerList.add(UndoManagerListener.class, l);
	}
	
	public void removeUndoManagerListener(UndoManagerListener l) {
		_listenerList.remove(UndoManagerListener.class, l);
	}
	
	public void addUndoProcessListener(UndoProcessListener l) {
		_listenerList.add(UndoProcessListener.class, l);
	}
	
	public void removeUndoProcessListener(UndoProcessListener l) {
		_listenerList.remove(UndoProcessListener.class, l);
	}
	
	private void fireExecuteEvent(int event, UndoableEditEvent e) {
		Object[] listeners = _listenerList.getListenerList();
		// EventListenerList stores class and listener pairs, so stepping back by two from the last
		// pair notifies the most recently added listener first.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == UndoManagerListener.class) {
				UndoManagerListener l = (UndoManagerListener) listeners[i + 1];
				if (event == ADD_EDIT) {
					l.onAddEdit(e);
				}
				if (event == UNDO) {
					l.onUndo(e);
				}
				if (event == REDO) {
					l.onRedo(e);
				}
				if (event == REVERSE) {
					l.onReverse(e);
				}
			}
		}
	}

	private void fireUndoManagerEvent(int id) {
		UndoManagerEvent e = null;
		
		Object[] listeners = _listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == UndoManagerListener.class) {
				UndoManagerListener l = (UndoManagerListener) listeners[i + 1];
				if (e == null) {
					e = new UndoManagerEvent(this, id);
				}
				switch(id)
				{
				case UndoManagerEvent.RESET_CHECKPOINT:
					l.onResetCheckPoint(e);
					break;
				}
			}
		}
	}
	
	/**
	 * Returns the shared START event, or null when no process listener is registered, which makes
	 * the matching END call a no-op.
	 */
	private UndoProcessEvent fireUndoProcessEvent(UndoableEditEvent e, int id) {
		UndoProcessEvent pe = null;
		Object[] listeners = _listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == UndoProcessListener.class) {
				UndoProcessListener l = (UndoProcessListener) listeners[i + 1];
				if (pe == null) {
					pe = new UndoProcessEvent(e, id);
				}
				l.onUndoProcess(pe);
			}
		}
		return pe;
	}
	
	/**
	 * Reuses the START event and changes its id in place, so any listener still holding it will
	 * see it turn into END.
	 */
	private void fireUndoProcessEvent(UndoProcessEvent e, int id) {
		if (e == null) {
			return;
		}
		e.setId(id);
		Object[] listeners = _listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == UndoProcessListener.class) {
				UndoProcessListener l = (UndoProcessListener) listeners[i + 1];
				l.onUndoProcess(e);
			}
		}
	}
	
	/**
	 * Returns the index of the entry holding this exact edit, matched by identity, or -1 if there
	 * is none.
	 */
	protected int indexOfEdit(UndoableEdit edit) {
		int idx = 0;
		Iterator it = _list.iterator();
		while(it.hasNext()) {
			UndoableEditEvent evt = (UndoableEditEvent) it.next();
			if (evt.getEdit() == edit) {
				return idx;
			}
			idx++;
		}
		return -1;
	}
	/**
	 * Locks do not nest: a second lock throws, even from the same source.
	 */
	public void lock(Object source) {
		if (_lock != null) {
			throw new IllegalStateException();
		}
		_lock = new UndoLock(source);
	}
	
	/**
	 * Only the locking source may unlock. The lock is cleared before replay, so queued events go
	 * straight into history in the order they arrived instead of being queued again.
	 */
	public void unlock(Object source) {
		if (_lock == null || _lock.getSource() != source) {
			throw new IllegalStateException();
		}
		List list = _lock.getUndoList();
		_lock = null;
		if (list != null) {
			for (int i = 0; i < list.size(); i++ ) {
				UndoableEditEvent event = (UndoableEditEvent) list.get(i);
				if (event instanceof UndoableEditWithEvent) {
					((UndoableEditWithEvent) event).end();
				} else {
					undoableEditHappened(event);
				}
			}
		}
	}
	private static class UndoLock {
		private Object _source = null;
		private List _list = null;
		
		public UndoLock(Object source) {
			_source = source;
		}
		
		public Object getSource() {
			return _source;
		}
		
		public void addEdit(UndoableEditEvent e) {
			if (_list == null) {
				_list = new ArrayList();
			}
			_list.add(e);
		}
		
		public List getUndoList() {
			return _list;
		}
		
		public boolean isWithEdit() {
			if (_list != null && _list.size() > 0) {
				for (int i = 0; i < _list.size(); i++) {
					Object event = _list.get(i);
					if (event instanceof UndoableEditWithEvent) {
						return true;
					}
				}
			}
			return false;
		}
	}
}
