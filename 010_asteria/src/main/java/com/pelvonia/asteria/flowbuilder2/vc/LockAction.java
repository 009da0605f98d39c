/*
 * Adds locking to the shared FileSelectAction by giving it a label, a list kind and a Lock command
 * built from the selection dialog's message and steal-lock flag. After the command runs,
 * postAction shows each file's outcome in a modal LockDialog. When the home node is writable, it
 * then locks each returned locked file that is open as a binder and makes that binder's context
 * editable. If any binder changed, the current context is set to null and back, and the frame
 * content manager is reset.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.binder.BinderContext;
import com.pelvonia.asteria.flowbuilder2.binder.BinderNode;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.file.FileNode;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.vc.command.CommandResult;
import com.pelvonia.asteria.vc.command.FileCommand;
import com.pelvonia.asteria.vc.command.Lock;

import java.io.IOException;

/**
 * ロックを取得するアクションです。
 */
public class LockAction extends FileSelectAction {
	/**
	 * コンストラクタ
	 * @param hn ホームノード
	 * @param filepath ファイルのパス
	 */
	public LockAction(HomeNode hn, String filepath) {
		super(hn, filepath);
		// Both constructors set the same icon, so the action looks the same whether it starts from
		// one path or from a FileInfo array.
		putValue(SMALL_ICON, IconConstants.getImageIcon("vcLock24.png"));
	}

	/**
	 * コンストラクタ
	 * @param hn ホームノード
	 * @param files ファイルの配列
	 */
	public LockAction(HomeNode hn, FileInfo[] files) {
		super(hn, files);
		putValue(SMALL_ICON, IconConstants.getImageIcon("vcLock24.png"));
	}

	/**
	 * ラベルを返します。
	 * @return ラベル
	 */
	protected String getLabel() {
		return UI.LABEL_GET_LOCK;
	}

	/**
	 * リストの種類を返します。
	 * @return リストの種類
	 */
	protected int getListKind() {
		return 5;
	}

	/**
	 * コマンドを返します。
	 * @param dlg FileSelectDialog
	 * @return コマンド
	 */
	protected FileCommand getCommand(FileSelectDialog dlg) {
		Lock command = new Lock();
		// Both the commit-style message and the steal-lock choice are read from the dialog the
		// user just confirmed.
		command.setMessage(dlg.getMessage());
		command.setStealLock(dlg.isStealLock());
		return command;
	}

	/**
	 * コマンドを実行した後に呼び出されます。
	 * @param command コマンド
	 * @param result CommandResult
	 */
	protected void postAction(FileCommand command, CommandResult result) {
		// LockDialog is modal, so setVisible blocks until OK hides it, and only then is it
		// disposed.
		LockDialog dlg = new LockDialog(Application.getInstance().getMainFrame(), getLabel(), result);
		dlg.setVisible(true);
		dlg.dispose();

		// A read-only home node stops here: the user still sees the results, but no open editor is
		// made writable.
		if (getHomeNode().isReadOnly())
			return;

		boolean bChange = false;

		for (int i = 0; i < result.getList().size(); i++) {
			FileInfo info = (FileInfo)result.getList().get(i);
			// Entries that did not end up locked are skipped, so a failed lock never unlocks an
			// editor.
			if (info.isLocked()) {
				FileNode node = getHomeNode().getFileNode(info.getRelativePath());
				// Only binders that are currently open have a context to update; closed nodes and
				// other node kinds are left alone.
				if (node != null && node.isOpened() && (node instanceof BinderNode)) {
					try {
						// The context turns writable only when the home node's own lockFile
						// succeeds; an IOException is printed and the loop goes on with the next
						// file.
						if (getHomeNode().lockFile(info.getRelativePath())) {
							BinderContext context = (BinderContext)((BinderNode)node).getContext();
							context.setReadOnly(false);
							bChange = true;
						}
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// Setting the same context to null and then back, and resetting the frame content, happens
		// once after the loop, and only when some binder changed.
		if (bChange) {
			DesignerApp app = (DesignerApp)Application.getInstance();
			Context c = app.getCurrentContext();
			app.setCurrentContext(null);
			app.setCurrentContext(c);
			app.getFrameContentManager().reset();
		}
	}

}
