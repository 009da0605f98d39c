/*
 * Builds the right-click popup menu for project nodes in the project tree, and defines the actions
 * that delete a flow or a whole project. getPopupMenu assembles file, save and backup, sort,
 * version-control and diff, copy, paste and delete, search, and the inherited tree entries. Items
 * are enabled according to whether the project is opened and whether it is read-only. Flow
 * deletion passes its UndoableEdit through the shared base class to the owning project's undo
 * manager. Project deletion asks for confirmation, closes an opened project first, may delete the
 * file itself, and then has the project manager remove it.
 */
package com.pelvonia.asteria.flowbuilder2.flow;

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
import com.pelvonia.asteria.flowbuilder2.menu.search.SearchAspectReferenceAction;
import com.pelvonia.asteria.flowbuilder2.menu.tool.FlowDiffAction;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeNode;
import com.pelvonia.asteria.flowbuilder2.tree.TreeMenu;
import com.pelvonia.asteria.flowbuilder2.vc.VersionControlMenu;
import com.pelvonia.gui.undo.UndoManager;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.UndoableEdit;

/**
 * プロジェクトツリーのポップアップメニューを生成するクラスです。
 *
 */
public class ProjectMenu extends TreeMenu {
	/**
	 * コンストラクタ
	 *
	 * @param tree プロジェクトツリー
	 */
	public ProjectMenu(JTree tree) {
		super(tree);
	}

	/**
	 * ポップアップメニューを取得します。
	 *
	 * @param node 選択されているツリーのノード
	 * @param p ポップアップメニューを表示する位置
	 *
	 * @return ポップアップメニュー
	 *
	 * @see TreeMenu#getPopupMenu(Object, Point)
	 */
	public JPopupMenu getPopupMenu(Object node, Point p) {
		// The provider returns application-wide items that carry their own enabled state, so each
		// one is ANDed with pn.isOpened() below; a closed project never enables New Flow, Save or
		// Backup.
		MenuProvider provider = Application.getInstance().getMenuProvider();
		if(node instanceof ProjectNode) {
			ProjectNode pn = (ProjectNode)node;
			JPopupMenu menu = new JPopupMenu();
			JMenuItem item;
			menu.add(new FileOpenAction(pn));
			menu.add(new FileCloseAction(pn));
			menu.add(new FileRenameAction(pn));
			menu.addSeparator();
			item = provider.getMenuItem("Application.NewFlow");
			item.setEnabled(item.isEnabled() && pn.isOpened());
			menu.add(item);
			menu.add(new TreeEditableEditAction(pn, pn.getBinderName(),
				   									UI.PROJECT_NAME));
			item = provider.getMenuItem("Application.SaveCurrent");
			item.setEnabled(item.isEnabled() && pn.isOpened());
			menu.add(item);
			// Backup and restore appear only when the project's root context is a HomeNode; other
			// roots get neither entry.
			if(pn.getRootContext() instanceof HomeNode) {
				item = provider.getMenuItem("Application.BackupCurrent");
				item.setEnabled(item.isEnabled() && pn.isOpened());
				menu.add(item);
				menu.add(new RestoreAction(pn));
			}

			/* ソートメニューを追加 */
			JMenu sortMenu = new JMenu(UI.LABEL_SORT);
			// Because && short-circuits, getContext().isReadOnly() is only evaluated for an opened
			// project; a closed or read-only project greys out the whole sort submenu.
			sortMenu.setEnabled(pn.isOpened() && !pn.getContext().isReadOnly());
			sortMenu.add(new SortBinderAction(pn, SortBinderAction.SortType.SORT_NAME));
			sortMenu.add(new SortBinderAction(pn, SortBinderAction.SortType.SORT_CREATE));
			menu.add(sortMenu);

			// bSep records whether a separator already precedes the version-control entry, so the
			// diff entry below does not add a second one.
			boolean bSep = false;
			if(isVersionControl(node)) {
				menu.addSeparator();
				// The cast assumes the root context is a HomeNode whenever isVersionControl(node)
				// is true.
				menu.add(new VersionControlMenu((HomeNode)(pn.getRootContext()),
											    pn.getFilePath()));
				bSep = true;
			}
			if(pn.getRootContext() instanceof HomeNode) {
				if(!bSep) {
					menu.addSeparator();
				}
				menu.add(new FlowDiffAction((HomeNode)pn.getRootContext(),
											pn));
			}
			menu.addSeparator();
			menu.add(new TreeDnDAction.CopyBinderAction(pn));
			menu.add(new TreeDnDAction.PasteFlowAction(pn));
			menu.add(new DeleteProjectAction(pn));
			menu.addSeparator();
			menu.add(new SearchAspectReferenceAction(pn));
			menu.addSeparator();
			// The inherited tree entries are always appended last, after their own separator.
			addTreeMenu(menu);

			return menu;
		}
		// Any node that is not a ProjectNode gets no menu, so callers must handle null.
		return null;
	}

	/**
	 * プロジェクト/フロー操作の基礎クラス
	 *
	 */
	private static abstract class ProjectActionBase extends AbstractAction {
		/**
		 * プロジェクト/フローツリーのノード
		 */
		protected FlowTreeNode _ftn;
		/**
		 * コンストラクタ
		 *
		 * @param ftn プロジェクト/フローツリーのノード
		 */
		public ProjectActionBase(FlowTreeNode ftn) {
			_ftn = ftn;
		}
		/**
		 * UndoableEditEvent を発行します。
		 *
		 * @param undo UndoableEdit のインスタンス
		 */
		protected void fireUndoableEditHappened(UndoableEdit undo) {
			// Resolves the project context from the node: a ProjectNode supplies its own context,
			// and a FlowContext supplies its parent context, cast to ProjectContext.
			ProjectContext context = null;
			if(_ftn instanceof ProjectNode) {
				context = (ProjectContext)(((ProjectNode)_ftn).getContext());
			}
			else if(_ftn instanceof FlowContext) {
				FlowContext fc = (FlowContext)_ftn;
				context = (ProjectContext)fc.getParentContext();
			}
			// For any other node type, or when no context or undo manager exists, the edit is
			// dropped and cannot be undone.
			if(context == null) {	return;	}
			UndoManager um = context.getUndoManager();
			if(um == null) {	return;	}

			// The project, not the node, is used as the event source.
			um.undoableEditHappened(new UndoableEditEvent(context.getProject(),
														  undo));
		}
	}
	/**
	 * フローを削除するアクションクラスです。
	 *
	 */
	public static class DeleteFlowAction extends ProjectActionBase {
		/**
		 * コンストラクタ
		 *
		 * @param ftn プロジェクトツリーのノード
		 */
		public DeleteFlowAction(FlowContext ftn) {
			super(ftn);
			// The mnemonic character is appended to the label, giving the delete label followed by
			// "(D)", and is also registered as the mnemonic key.
			int mnemonic = 'D';
			putValue(Action.NAME, UI.POPUPMENU_DELETE + "(" +
													(char)mnemonic + ")");
			putValue(Action.MNEMONIC_KEY, new Integer(mnemonic));
			// Read-only flows get a disabled delete item.
			setEnabled(!ftn.isReadOnly());
		}
		/**
		 * フローを削除します。
		 *
		 * @param e ActionEvent
		 */
		public void actionPerformed(ActionEvent e) {
			// Steps run in this order: refuse if the flow is the project's last one, ask for
			// confirmation, remove the flow and hand the returned edit to the undo manager, then
			// make the parent project the current context so the application no longer points at
			// the removed flow.
			FlowContext context = (FlowContext)_ftn;
			Flow flow = context.getFlow();

			/* 親ノード取得 */
			ProjectContext parent =
						(ProjectContext)context.getParentContext();

			/* プロジェクト内のフローが単一の場合 */
			if(parent.getProject().getFlowCount() == 1) {
				/* 複数のフローが必要です */
				MessageDialog.showWarning(2298,
										  UI.LABEL_PROJECT, UI.LABEL_FLOW);
				// After the warning nothing is removed. A project must keep at least one flow, the
				// same rule ProjectParser reports when a loaded file has none.
				return;
			}

			/* 削除確認 */
			String msg = BuilderInfo.getInstance().getFormatString(
											1005,
											UI.LABEL_FLOW, flow.getName());
			// Any result from showConfirm other than 0 is treated as cancel.
			if(MessageDialog.showConfirm(msg, 0) != 0) {
				return;
			}

			/* フロー削除 */
			fireUndoableEditHappened(parent.getProject().removeFlow(flow));

			/* 現在のコンテキストを更新します */
			Application.getInstance().setCurrentContext(parent);
		}
	}
	/**
	 * プロジェクトを削除するアクションクラスです。
	 *
	 */
	public static class DeleteProjectAction extends ProjectActionBase {
		/**
		 * コンストラクタ
		 *
		 * @param pn プロジェクトツリーのノード
		 */
		public DeleteProjectAction(ProjectNode pn) {
			super(pn);
			int mnemonic = 'D';
			putValue(Action.NAME, UI.POPUPMENU_DELETE + "(" +
											(char)mnemonic + ")");
			putValue(Action.MNEMONIC_KEY, new Integer(mnemonic));
			// Deletion is disabled when the project's root context is read-only.
			if(pn.getRootContext().isReadOnly()) {
				setEnabled(false);
			}
		}
		/**
		 * プロジェクトを削除します。
		 *
		 * @param e ActionEvent
		 */
		public void actionPerformed(ActionEvent e) {
			ProjectNode pn = (ProjectNode)_ftn;
			// Read-only state is checked again at run time, because it may have changed since the
			// menu was built.
			if(pn.getRootContext().isReadOnly()) { return; }

			/* 削除確認 */
			String projectName;
			// Projects built without a name (unregistered ones in ProjectNode) are identified in
			// the prompt by their file path.
			if(pn.getProjectName() != null) {
				projectName = pn.getProjectName();
			}
			else {
				projectName = pn.getFilePath();
			}

			String msg = BuilderInfo.getInstance().getFormatString(
											1005,
											UI.LABEL_PROJECT, projectName);
			if(MessageDialog.showConfirm(msg, 0) != 0) {
				return;
			}

			if(pn.isOpened()) {
				// An opened project is first removed from backup targeting, then closed after the
				// context switch below.
				pn.getProject().setBackupTarget(false);

				/* クローズ前に現在のコンテキストをルートに切り替える */
				RootContext rc = pn.getRootContext();
				Application.getInstance().setCurrentContext(rc);
	
				pn.close();
			}


			// Only projects under a HistoryContext root get a second prompt, and it is asked only
			// when the file still exists on disk. Declining keeps the file and still continues to
			// the project-manager deletion.
			if(pn.getRootContext() instanceof HistoryContext) {
				File f = new File(pn.getFilePath());
				boolean bFile = false;
				if(f.exists()) {
					msg = BuilderInfo.getInstance().getFormatString(
											1005,
											UI.LABEL_FILE, f);
					if(MessageDialog.showConfirm(msg, 0) == 0) {
						bFile = true;
					}
				}
				if(bFile) {
					f.delete();
				}
			}

			// The project-manager deletion runs for every root type. An IOException is shown in an
			// error dialog rather than propagated, and whatever steps already ran are not rolled
			// back.
			try {
				ProjectManager pm =
								pn.getRootContext().getProjectManager();
				pm.deleteProject(pn.getFilePath());
			}
			catch(IOException ex) {
				MessageDialog.showError(ex);
			}
		}
	}
}
