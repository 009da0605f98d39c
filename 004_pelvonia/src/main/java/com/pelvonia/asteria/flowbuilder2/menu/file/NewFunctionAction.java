/*
 * Menu action that adds a composite function to the function library behind the current context.
 * Application events set its enabled state through switchContext. A click runs a dialog, adds the
 * new function, records the edit for undo and makes the function current.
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
import com.pelvonia.asteria.gui.util.UIUtil;
import com.pelvonia.gui.undo.UndoManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.UndoableEdit;

public class NewFunctionAction
	extends AbstractAction
	implements ApplicationListener
{

	public NewFunctionAction()
	{
		final int ACCKEY = 'F';
		putValue(NAME, UI.POPUPMENU_NEW_FUNCTION + "(" + (char)ACCKEY + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		putValue(MNEMONIC_KEY, new Integer(ACCKEY));
		putValue(SMALL_ICON, IconConstants.getImageIcon("newfunction.png")); //$NON-NLS-1$
		// Disabled until the first application event reaches switchContext.
		setEnabled(false);
	}

	public void stateChanged(ApplicationEvent e)
	{
		switchContext(e);
	}

	public void switchContext(ApplicationEvent e)
	{
		Application app = e.getApplication();
		FunctionLibContext c = ContextUtil.getFunctionLibContext(app.getCurrentContext());
		// Enabled only while not debugging, and only while the current context resolves to a
		// function library context that is not read-only.
		setEnabled(!app.isDebugging() && c != null && !c.isReadOnly());
	}

	/* (非 Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e)
	{
		Application app = Application.getInstance();
		FunctionLibContext lc = ContextUtil.getFunctionLibContext(app.getCurrentContext());
		// The context is looked up again at click time; with no function library context the click
		// does nothing.
		if (lc == null) return;
		FunctionLib lib = lc.getFunctionLib();
		NewFunctionDialog dialog = new NewFunctionDialog(app.getMainFrame(), lib);
		try {
			UIUtil.showWindowFitOntoScreen(dialog);
			if (!dialog.isOK()) return;
			CompositeFunction func = dialog.createFunction(lib);
			UndoableEdit undo = lib.addFunction(func);
			UndoManager um = lc.getUndoManager();
			// With no undo manager the function is still added, only without an undo entry.
			if (um != null) { um.undoableEditHappened(new UndoableEditEvent(lib, undo)); }
			app.setCurrentContext(func.getContext());
		} finally {
			// Runs on every exit, including cancel and exceptions from creating or adding the
			// function.
			dialog.dispose();
		}
	}

}
