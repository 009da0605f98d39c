/*
 * A toolbar or menu action that opens the version log of one path under a home node, using
 * LogDialog.create.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;

/**
 * ログを表示するアクションです。
 */
public class LogAction extends AbstractAction {
	private HomeNode _hn;
	private String _filepath;

	/**
	 * コンストラクタ
	 * @param hn ホームノード
	 * @param filepath ファイルのパス
	 */
	public LogAction(HomeNode hn, String filepath) {
		// NAME and SMALL_ICON are what Swing buttons and menu items built from this action
		// display.
		putValue(NAME, UI.LABEL_DISPLAY_LOG);
		putValue(SMALL_ICON, IconConstants.getImageIcon("vcLog24.png"));
		_hn = hn;
		_filepath = filepath;
	}

	/**
	 * アクションが実行されたときに呼び出されます。
	 * @param e ActionEvent
	 */
	public void actionPerformed(ActionEvent e) {
		try {
			LogDialog dlg = LogDialog.create(_hn, _filepath, false);
			dlg.setVisible(true);
			// The dialog is disposed as soon as setVisible returns.
			dlg.dispose();
		}
		catch (IOException ex) {
			// A failure to build the log dialog is reported to the user instead of being thrown
			// from the event handler.
			MessageDialog.showError(ex);
		}
	}

}
