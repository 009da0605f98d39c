/*
 * Base for undo and redo actions that enable themselves only when the current context's undo
 * manager can undo (or redo) and the application is not debugging. On a context switch it moves
 * its listener from the old context's manager to the new one. Application state changes and
 * undo-manager notifications recompute the enabled flag.
 */
package com.pelvonia.asteria.flowbuilder2.menu.edit;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationEvent;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationListener;
import com.pelvonia.asteria.flowbuilder2.menu.MenuProvider;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.gui.undo.UndoManagerEvent;
import com.pelvonia.gui.undo.UndoManagerListener;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.event.UndoableEditEvent;

public abstract class AbstractUndoAction extends AbstractAction implements ApplicationListener, UndoManagerListener {
	private boolean _bUndo;

	/**
	 * @param bUndo true for undo, false for redo
	 */
	protected AbstractUndoAction(boolean bUndo) {
		_bUndo = bUndo;
		// Starts disabled until a context switch or a notification triggers calcEnabled.
		setEnabled(false);
	}

	@Override
	public void stateChanged(ApplicationEvent e) {
		calcEnabled();
	}

	@Override
	public void switchContext(ApplicationEvent e) {
		Context context = (Context) e.getOldValue();
		if (context != null) {
			UndoManager um = context.getUndoManager();
			if (um != null) {
				um.removeUndoManagerListener(this);
			}
		}
		context = (Context) e.getNewValue();
		if (context != null) {
			UndoManager um = context.getUndoManager();
			if (um != null) {
				um.addUndoManagerListener(this);
			}
		}
		calcEnabled();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Reads the manager of the context current at click time, not one cached from
		// switchContext.
		UndoManager um = Application.getInstance().getCurrentContext().getUndoManager();
		if (um == null) {
			return;
		}
		try {
			if (_bUndo) {
				if (um.canUndo()) {
					um.undo();
				}
			} else {
				if (um.canRedo()) {
					um.redo();
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
			// If undo or redo throws, the history is cleared and both the "Application.Undo" and
			// "Application.Redo" actions from the menu provider recompute their enabled state, so
			// both reflect the emptied history.
			um.clear(false);

			MenuProvider mp = Application.getInstance().getMenuProvider();
			AbstractUndoAction a = (AbstractUndoAction) mp.getAction("Application.Undo");
			if (a != null) {
				a.calcEnabled();
			}
			a = (AbstractUndoAction) mp.getAction("Application.Redo");
			if (a != null) {
				a.calcEnabled();
			}
		}
	}

	@Override
	public void onAddEdit(UndoableEditEvent e) {
		calcEnabled();
	}

	@Override
	public void onUndo(UndoableEditEvent e) {
		calcEnabled();
	}

	@Override
	public void onRedo(UndoableEditEvent e) {
		calcEnabled();
	}

	@Override
	public void onReverse(UndoableEditEvent e) {
		calcEnabled();
	}

	public void onResetCheckPoint(UndoManagerEvent e) {
	}

	private void calcEnabled() {
		Application app = Application.getInstance();
		// While debugging, both actions stay disabled whatever the manager holds.
		if (app.isDebugging()) {
			setEnabled(false);
			return;
		}
		Context context = Application.getInstance().getCurrentContext();
		UndoManager um = context != null ? context.getUndoManager() : null;
		setEnabled(um != null && (_bUndo ? um.canUndo() : um.canRedo()));
	}
}
