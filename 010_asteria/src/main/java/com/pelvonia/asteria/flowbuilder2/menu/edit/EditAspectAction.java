/*
 * Opens the definition-set dialog for an aspect node's Xsf. It opens the node if needed, locks its
 * file when the root is writable, optionally adds an entry format or selects an existing format
 * ID, and shows the dialog. Afterwards it unlocks the file, refreshes a configure pane showing the
 * same file if the dialog saved, and closes the node. The three constructors differ only in
 * whether an entry format or a format ID is supplied, which decides the lock-failure exit and the
 * close path.
 */
package com.pelvonia.asteria.flowbuilder2.menu.edit;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.aspect.AspectAction;
import com.pelvonia.asteria.flowbuilder2.aspect.AspectConfigurePane;
import com.pelvonia.asteria.flowbuilder2.aspect.AspectDialog;
import com.pelvonia.asteria.flowbuilder2.aspect.AspectNode;
import com.pelvonia.asteria.flowbuilder2.aspect.AspectOrientable;
import com.pelvonia.asteria.flowbuilder2.aspect.AspectUtil;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.menu.file.FileCloseAction;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowengine2.aspect.Format;
import com.pelvonia.asteria.flowengine2.aspect.Xsf;
import com.pelvonia.asteria.gui.img.IconConstants;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;

/**
 * Format編集アクション用クラス
 */
public class EditAspectAction extends AbstractAction {
	private AspectNode node = null;
	private Format entryFormat = null;
	private String formatId = null;

	/**
	 * コンストラクタ
	 * @param node
	 */
	public EditAspectAction(AspectNode node) {
		this(node, (String) null);
	}


	/**
	 * コンストラクタ
	 * @param node
	 * @param id 既存のFormatのID
	 */
	public EditAspectAction(AspectNode node, String id) {
		this.node = node;
		this.formatId = id;
		init();
	}

	/**
	 * コンストラクタ
	 * @param node
	 */
	public EditAspectAction(AspectNode node, Format entryFormat) {
		this.node = node;
		this.entryFormat = entryFormat;
		init();
	}

	private void init() {
		putValue(NAME, UI.LABEL_EDIT);
		putValue(SMALL_ICON, IconConstants.getImageIcon("edit24.png"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		doAction(e);
	}

	/**
	 * 実処理
	 * @param actionevent
	 * @return
	 */
	public Xsf doAction(ActionEvent actionevent) {
		Application app = Application.getInstance();

		// A null node, a failed open, or a node without an Xsf all return null without showing the
		// dialog.
		if (node == null) { return null; }

		boolean bOpen = false;
		// open
		if (!node.isOpened()) {
			try {
				node.open();
			} catch (IOException ex) {
				MessageDialog.showError(ex);
				return null;
			} catch (ParseException ex) {
				MessageDialog.showError(ex);
				return null;
			}
		}

		// get xsf
		Xsf xsf = node.getXsf();
		if (xsf == null) { return null; }

		// root context
		HomeNode hn = (HomeNode) node.getRootContext();

		// lock file
		boolean bEditable = !hn.isReadOnly();
		// If locking fails, the dialog still opens read-only when neither an entry format nor a
		// format ID was supplied; with either one set, the action stops with null.
		if (bEditable) {
			try {
				bEditable = hn.lockFile(xsf.getFilePath());
				if (!bEditable) {
					MessageDialog.showError(2280, xsf.getFilePath());
					if (entryFormat != null || formatId != null) {
						// フォーマット選択の場合は終了
						return null;
					}
				}
			} catch (IOException ex) {
				MessageDialog.showError(ex);
				return null;
			}
		}

		// create dialog
		AspectDialog dlg = new AspectDialog(app.getMainFrame(), UI.EDIT_DEFINITION_SET);
		dlg.setEditable(bEditable);
		dlg.initDialog(hn, xsf);
		// エントリフォーマットの設定
		String formatId = null;
		if (entryFormat != null) {
			formatId = dlg.setEntryFormat(entryFormat);
			// 追加してきたフォーマットが関連フォーマットの場合は閉じる
			bOpen = true;
		} else if (this.formatId != null) {
			// 追加してきたフォーマットが既存フォーマットの場合は閉じる
			dlg.selectListByFormatId(this.formatId);
			bOpen = true;
		}
		dlg.setVisible(true);

		try {
			hn.unlockFile(xsf.getFilePath());

			// AspectConfigPaneで選択されているなら、Status行を更新
			AspectConfigurePane ap = AspectUtil.getConfigurePane();
			if (ap != null && dlg.isSaved()) {
				Xsf cfgxsf = ap.getXSF();
				if (cfgxsf != null && node.getFilePath().equals(cfgxsf.getFilePath())) {
					ap.refresh(cfgxsf.getFilePath());
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			// When a saved dialog produced an entry-format ID and the event came from an
			// AspectAction.AddAction, the format looked up by that ID is passed to the add
			// action's AspectOrientable through referFormat.
			if (actionevent != null && formatId != null) {
				if (dlg.isSaved()) {
					Object source = actionevent.getSource();
					if (source instanceof AspectAction.AddAction) {
						AspectAction.AddAction aa = (AspectAction.AddAction) source;
						AspectOrientable ao = aa.getAspectOrientable();
						Format fmt = xsf.getFormatByID(formatId);
						if (ao != null && fmt != null) {
							ao.referFormat(fmt);
						}
					}
				}
			}
			dlg.dispose();
			// Without an entry format or a format ID the node is closed through FileCloseAction;
			// otherwise node.close() is called directly.
			if (!bOpen) {
				// 既存のfileを閉じる
				FileCloseAction fca = new FileCloseAction(node);
				fca.doAction();
			} else {
				node.close();
			}
		}
		return xsf;
	}
}
