/*
 * Builds the right-click menu for function library nodes and holds the delete actions for
 * functions and whole libraries. getPopupMenu returns null for any node that is not a
 * FunctionLibNode. Menu items from the application's menu provider stay enabled only when already
 * enabled and the library is open. Both delete actions share a base that sends the resulting undo
 * edit to the owning library's undo manager, with the FunctionLib as the event source.
 */
package com.pelvonia.asteria.flowbuilder2.funclib;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.context.HistoryContext;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.menu.MenuProvider;
import com.pelvonia.asteria.flowbuilder2.menu.edit.SortBinderAction;
import com.pelvonia.asteria.flowbuilder2.menu.edit.TreeDnDAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.FileCloseAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.FileOpenAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.FileRenameAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.RestoreAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.TreeEditableEditAction;
import com.pelvonia.asteria.flowbuilder2.menu.tool.FlowDiffAction;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeNode;
import com.pelvonia.asteria.flowbuilder2.tree.TreeMenu;
import com.pelvonia.asteria.flowbuilder2.vc.VersionControlMenu;
import com.pelvonia.gui.undo.UndoManager;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.UndoableEdit;

public class FunctionLibMenu extends TreeMenu {

	public FunctionLibMenu(JTree tree) {
		super(tree);
	}

	public JPopupMenu getPopupMenu(Object node, Point p) {
		MenuProvider provider = Application.getInstance().getMenuProvider();	
		if (node instanceof FunctionLibNode) {
			FunctionLibNode fn = (FunctionLibNode) node;
			JPopupMenu menu = new JPopupMenu();
			menu.add(new FileOpenAction(fn));
			menu.add(new FileCloseAction(fn));
			menu.add(new FileRenameAction(fn));
			
			menu.addSeparator();
			// The item's current enabled state is kept and also requires an opened library, for
			// example a closed library always shows it disabled.
			JMenuItem item = provider.getMenuItem("Application.NewFunction");
			item.setEnabled(item.isEnabled() && fn.isOpened());
			menu.add(item);
			menu.add(new TreeEditableEditAction(
				fn, fn.getBinderName(), UI.FUNCTIONLIB_NAME));
			item = provider.getMenuItem("Application.SaveCurrent");
			item.setEnabled(item.isEnabled() && fn.isOpened());
			menu.add(item);
			
			//Backup
			if (fn.getRootContext() instanceof HomeNode) {
				item = provider.getMenuItem("Application.BackupCurrent");
				item.setEnabled(item.isEnabled() && fn.isOpened());
				menu.add(item);
				menu.add(new RestoreAction(fn));
			}
			JMenu sortMenu = new JMenu(UI.LABEL_SORT);
			// Sorting needs an opened library that is not read-only.
			sortMenu.setEnabled(fn.isOpened() && !fn.getContext().isReadOnly());
			sortMenu.add(new SortBinderAction(fn, SortBinderAction.SortType.SORT_NAME));
			sortMenu.add(new SortBinderAction(fn, SortBinderAction.SortType.SORT_CREATE));
			menu.add(sortMenu);
			
			// Tracks whether the version control block already added a separator, so the diff
			// action does not add a second one.
			boolean bSep = false;
			if (isVersionControl(node)) {
				menu.addSeparator();
				menu.add(new VersionControlMenu(
					(HomeNode) fn.getRootContext(),
					fn.getFilePath()));
				bSep = true;
			}
			if (fn.getRootContext() instanceof HomeNode) {
				if (!bSep) {
					menu.addSeparator();
				}
				menu.add(new FlowDiffAction(
					(HomeNode) fn.getRootContext(), fn));
			}
			menu.addSeparator();
			
			menu.add(new TreeDnDAction.CopyBinderAction(fn));
			menu.add(new TreeDnDAction.PasteFunctionAction(fn));			
			
			menu.add(new DeleteFunctionLibAction(fn));
			menu.addSeparator();
			addTreeMenu(menu);
			return menu;
		}
		return null;
	}

	//-----------------------------------------
	private static abstract class FunctionLibActionBase 
		extends AbstractAction {
		
		protected FlowTreeNode _ftn;
	
		public FunctionLibActionBase(FlowTreeNode ftn) {
			_ftn = ftn;
		}
		
		/**
		 * Finds the library context from either a library node or a function context; for any
		 * other node or when there is no undo manager, the edit is dropped without notice.
		 */
		protected void fireUndoableEditHappened(UndoableEdit undo) {
			
			FunctionLibContext context = null;
			if (_ftn instanceof FunctionLibNode) {
				context = (FunctionLibContext) 
					((FunctionLibNode) _ftn).getContext();
			} else if (_ftn instanceof FunctionContext) {
				FunctionContext fc = (FunctionContext) _ftn; 
				context = (FunctionLibContext) fc.getParentContext();
			}
			
			if (context == null) {
				return ;
			}
			
			UndoManager um = context.getUndoManager();
			if (um == null) {
				return ;
			}
			um.undoableEditHappened(
				new UndoableEditEvent(context.getFunctionLib(), undo));
		}

	}
	
	//----------
	
	public static class DeleteFunctionAction 
		extends FunctionLibActionBase {

		public DeleteFunctionAction(FunctionContext ftn) {
			super(ftn);

			int mnemonic = KeyEvent.VK_D;

			putValue(NAME, UI.POPUPMENU_DELETE + "(" + (char)mnemonic + ")");
			putValue(MNEMONIC_KEY, new Integer(mnemonic));
			// Read-only state is checked only when the action is built and is not checked again in
			// actionPerformed.
			setEnabled(!ftn.isReadOnly());
		}
		
		public void actionPerformed(ActionEvent e) {
			FunctionContext context = (FunctionContext) _ftn;
			CompositeFunction func = context.getFunction();
			
			FunctionLibContext parent = (FunctionLibContext) context.getParentContext();
			// A library must keep at least one function, so deleting the last one shows warning
			// 2298 instead.
			if (parent.getFunctionLib().getFunctionCount() == 1) {
				MessageDialog.showWarning(2298, UI.LABEL_FUNCTIONLIB, UI.LABEL_COMPOSITE_FUNCTION);
				return ;
			}
			String msg = BuilderInfo.getInstance().getFormatString(1005, 
				UI.LABEL_COMPOSITE_FUNCTION, func.getName());
			// Only a return value of 0 from the confirm dialog lets the deletion go on.
			if (MessageDialog.showConfirm(msg, 0) != 0) {
				return ;
			}
			fireUndoableEditHappened(
				parent.getFunctionLib().removeFunction(func));
			
			// After removal the library context becomes the current context.
			Application.getInstance().setCurrentContext(parent);
		}
		

	}	

	
	/**
	 * Deletes a function library
	 */
	public static class DeleteFunctionLibAction extends FunctionLibActionBase {

		public DeleteFunctionLibAction(FunctionLibNode fn) {
			super(fn);

			int mnemonic = KeyEvent.VK_D;

			putValue(NAME, UI.POPUPMENU_DELETE + "(" + (char)mnemonic + ")");
			putValue(MNEMONIC_KEY, new Integer(mnemonic));
			// Disabled at construction when the root context is read-only.
			if (fn.getRootContext().isReadOnly()) {
				setEnabled(false);
			}
		}
			
		public void actionPerformed(ActionEvent e) {
			
			FunctionLibNode fn = (FunctionLibNode) _ftn;
			if (fn.getRootContext().isReadOnly()) {
				setEnabled(false);
			}
			FunctionLibManager flm = fn.getRootContext().getFunctionLibManager();
			if (flm == null) {
				return ;
			}
			
			// Falls back to the file path for the prompt when the library has no name.
			String libName = (fn.getFunctionLibName() != null) 
				? fn.getFunctionLibName() : fn.getFilePath();
			String msg = BuilderInfo.getInstance().getFormatString(1005, UI.LABEL_FUNCTIONLIB, libName);
			if (MessageDialog.showConfirm(
					msg, 0) != 0) {
				return ;
			}
			
			// An opened library is first excluded from backup, the root becomes the current
			// context, and then the library is closed.
			if (fn.isOpened()) {
				fn.getFunctionLib().setBackupTarget(false);	//not backup
				RootContext rc = fn.getRootContext();
				Application.getInstance().setCurrentContext(rc);
				fn.close();
			}
			
			//Backup
			if (fn.getRootContext() instanceof HistoryContext) {
				File f = new File(fn.getFilePath());
				boolean bFile = false;
				
				// For a history root, the file on disk is deleted only after a second
				// confirmation, and only if it exists.
				if (f.exists()) {
					msg = BuilderInfo.getInstance().getFormatString(1005, UI.LABEL_FILE, f);
					if (MessageDialog.showConfirm(
						msg, 
						0) == 0) {
						bFile = true;
					}
				}
				if (bFile) {
					f.delete();
				}
			}
			
			try {
				// On IOException an error dialog is shown, but the closing and file deletion done
				// above stay in effect.
				flm.deleteFunctionLib(fn.getFilePath());
			} catch (IOException ex) {
				MessageDialog.showError(ex);
				return ;
			}
					
		}
		
	}
}
