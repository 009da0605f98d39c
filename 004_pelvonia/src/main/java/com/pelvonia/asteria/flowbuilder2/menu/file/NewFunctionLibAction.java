/*
 * Menu action that creates a new function library file holding one function. It checks a licence
 * key to decide whether it is enabled, then proposes a directory and default names. After the
 * dialog it locks the chosen file, builds the library with its first function, registers it with
 * the root's library manager and makes that function current.
 */
package com.pelvonia.asteria.flowbuilder2.menu.file;

import com.pelvonia.asteria.communication.LicenseInfo;
import com.pelvonia.asteria.flowbuilder2.Application;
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
import com.pelvonia.asteria.gui.util.UIUtil;

import java.io.IOException;

public class NewFunctionLibAction
	extends NewBinderAction
{

	public NewFunctionLibAction()
	{
		final int ACCKEY = 'L';
		putValue(NAME, UI.POPUPMENU_NEW_FUNCTIONLIB + "(" + (char)ACCKEY + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		putValue(MNEMONIC_KEY, new Integer(ACCKEY));
		putValue(SMALL_ICON, IconConstants.getImageIcon("newfunclib.png")); //$NON-NLS-1$
	}

	protected String getLicenseString()
	{
		// Licence key that getEnabled looks for in the current root context's licence info.
		return "plan-standard"; //$NON-NLS-1$
	}

	/**
	 * False when the current root context's licence info lacks getLicenseString(); missing licence
	 * info does not disable it (as NewAspectAction.isEnabled).
	 */
	public boolean getEnabled()
	{
		RootContext rc = Application.getInstance().getCurrentRootContext();
		if (rc != null) {
			LicenseInfo info = rc.getLicenseInfo();
			if (info != null && !info.hasLicense(getLicenseString())) {
				return false;
			}
		}
		// No current root context also leaves the action enabled.
		return true;
	}

	protected void doAction(DesignerApp app, RootContext root, FlowTreeNode target)
	{
		FunctionLibManager flm = root.getFunctionLibManager();
		// The proposed directory stays empty unless the root is a history context or the target
		// node is a directory. A history context uses the canonical data directory, and an
		// IOException there keeps the directory empty.
		String dirname = ""; //$NON-NLS-1$
		if (root instanceof HistoryContext) {
			try {
				dirname = app.getDataDir().getCanonicalPath();
			} catch (IOException e) {
				// 無視
			}
		}
		else if (target instanceof DirectoryNode) {
			dirname = ((DirectoryNode)target).getFilePath();
		}
		String libName = flm.getNameDefault(dirname);
		// The file name is the default library name plus ".xmp", so a default name N gives N.xmp.
		String filename = libName + ".xmp"; //$NON-NLS-1$
		NewFunctionDialog dialog =
			new NewFunctionDialog(app.getMainFrame(), libName, dirname, filename, "Function1", root); //$NON-NLS-1$
		try {
			UIUtil.showWindowFitOntoScreen(dialog);
			if (!dialog.isOK()) return;
			// The chosen file must be locked before the library is created; if lockFile refuses
			// the path, an error is shown and nothing is created.
			if (!root.lockFile(dialog.getFilePath())) {
				MessageDialog.showError(2299, UI.LABEL_FUNCTIONLIB);
				return;
			}
			FunctionLib lib = new FunctionLib(dialog.getFunctionLibName(), dialog.getFilePath());
			CompositeFunction func = dialog.createFunction(lib);
			lib.addFunction(func);
			flm.addFunctionLib(lib);
			// The library's first function is revealed in the tree before it is made current.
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
