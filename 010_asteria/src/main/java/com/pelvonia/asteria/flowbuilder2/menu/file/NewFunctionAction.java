/*
 * Menu action that adds a new composite function to the function library owning the current
 * context. The dialog builds the function, the library adds it and returns an undoable edit for
 * the library context's undo manager, and the new function's context becomes current. The action
 * is enabled only outside debugging, for a writable library context.
 */
package com.pelvonia.asteria.flowbuilder2.menu.file;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.context.ContextUtil;
import com.pelvonia.asteria.flowbuilder2.dialog.NewFunctionDialog;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationEvent;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationListener;
import com.pelvonia.asteria.flowbuilder2.funclib.CompositeFunction;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLib;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibContext;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.gui.undo.UndoManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.UndoableEdit;

public class NewFunctionAction extends AbstractAction implements ApplicationListener {

	public NewFunctionAction() {
		int mnemonic = 'F';
		putValue(Action.NAME, UI.POPUPMENU_NEW_FUNCTION + "(" + (char) mnemonic + ")");
		putValue(Action.MNEMONIC_KEY, new Integer(mnemonic));
		putValue(Action.SMALL_ICON, IconConstants.getImageIcon("newfunction.png"));
		setEnabled(false);
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		Application app = Application.getInstance();

		// With no library around the current context the action does nothing.
		FunctionLibContext lc = ContextUtil.getFunctionLibContext(app.getCurrentContext());
		if (lc == null) {
			return;
		}

		FunctionLib lib = lc.getFunctionLib();
		NewFunctionDialog dialog = new NewFunctionDialog(app.getMainFrame(), lib);
		try {
			dialog.setVisible(true);
			if (!dialog.isOK()) {
				return;
			}

			CompositeFunction func = dialog.createFunction(lib);

			// The edit is recorded only when the context has an undo manager; the function is
			// added either way.
			UndoableEdit undo = lib.addFunction(func);

			UndoManager um = lc.getUndoManager();
			if (um != null) {
				um.undoableEditHappened(new UndoableEditEvent(lib, undo));
			}

			app.setCurrentContext(func.getContext());
		} finally {
			// Runs on every exit path, including a cancelled dialog.
			dialog.dispose();
		}
	}

	@Override
	public void stateChanged(ApplicationEvent e) {
		switchContext(e);
	}

	@Override
	public void switchContext(ApplicationEvent e) {
		Application app = e.getApplication();
		FunctionLibContext c = ContextUtil.getFunctionLibContext(app.getCurrentContext());
		// stateChanged delegates here, so both events apply the same rule.
		setEnabled(!app.isDebugging() && c != null && !c.isReadOnly());
	}
}
