/*
 * Creates a new function library file holding one function, from the binder action's doAction
 * hook. It picks a default directory and library name, runs a NewFunctionDialog, locks the chosen
 * file, builds the library with the dialog's function, registers it with the root's
 * FunctionLibManager, and makes the first function visible and current.
 */
package com.pelvonia.asteria.flowbuilder2.menu.file;

import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.context.HistoryContext;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.dialog.NewFunctionDialog;
import com.pelvonia.asteria.flowbuilder2.file.DirectoryNode;
import com.pelvonia.asteria.flowbuilder2.funclib.CompositeFunction;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionContext;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLib;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibManager;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeNode;
import com.pelvonia.asteria.gui.img.IconConstants;

import java.io.IOException;

import javax.swing.Action;

public class NewFunctionLibAction extends NewBinderAction {

	public NewFunctionLibAction() {
		int mnemonic = 'N';
		putValue(Action.NAME, UI.POPUPMENU_NEW_FUNCTIONLIB + "(" + (char) mnemonic + ")");
		putValue(Action.MNEMONIC_KEY, new Integer(mnemonic));
		putValue(Action.SMALL_ICON, IconConstants.getImageIcon("newfunclib.png"));
	}

	@Override
	protected void doAction(DesignerApp app, RootContext root, FlowTreeNode target) {

		FunctionLibManager flm = root.getFunctionLibManager();

		String dirname = "";
		// History roots default to the canonical data directory, which stays empty if resolving it
		// fails; otherwise a selected directory node supplies its path, and any other target
		// leaves it empty.
		if (root instanceof HistoryContext) {
			try {
				dirname = app.getDataDir().getCanonicalPath();
			} catch (IOException ex) {
			}
		} else if (target instanceof DirectoryNode) {
			dirname = ((DirectoryNode) target).getFilePath();
		}

		String libName = flm.getNameDefault(dirname);
		String filename = libName + ".xmp";

		NewFunctionDialog dialog = new NewFunctionDialog(app.getMainFrame(), libName, dirname, filename, "Function1", root);
		try {
			dialog.setVisible(true);
			if (!dialog.isOK()) {
				return;
			}

			// The file is locked before anything is built; if locking fails an error is shown and
			// nothing is created.
			if (!root.lockFile(dialog.getFilePath())) {
				MessageDialog.showError(2299, UI.LABEL_FUNCTIONLIB);
				return;
			}

			FunctionLib lib = new FunctionLib(dialog.getFunctionLibName(), dialog.getFilePath());
			CompositeFunction func = dialog.createFunction(lib);
			// The returned edit is not passed to any undo manager.
			lib.addFunction(func);

			flm.addFunctionLib(lib);

			FunctionContext fc = lib.getFunction(0).getFunctionContext();
			app.getTreePane().makeVisible(fc);
			app.setCurrentContext(fc);
		} catch (IOException ex) {
			MessageDialog.showError(ex);
		} finally {
			dialog.dispose();
		}
	}
}
