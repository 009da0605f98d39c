/*
 * Opens the shared flow execution dialog for the flow of the given context. Unlike the debug
 * action, it reads nothing back from the dialog after showing it.
 */
package com.pelvonia.asteria.flowbuilder2.menu.execute;

import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.execute.ExecuteDialog;
import com.pelvonia.asteria.flowbuilder2.flow.FlowContext;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.util.UIUtil;

import java.awt.event.KeyEvent;

import javax.swing.Action;

/**
 * 「実行」アクションです。
 */
public class ExecuteFlowAction extends AbstractExecuteAction {

	/**
	 * 「実行」アクションを構築します。
	 */
	public ExecuteFlowAction() {
		int mnemonic = KeyEvent.VK_E;
		putValue(Action.NAME, UI.POPUPMENU_EXECUTE + "(" + (char)mnemonic + ")");
		putValue(Action.MNEMONIC_KEY, Integer.valueOf(mnemonic));
		putValue(Action.SMALL_ICON, IconConstants.getImageIcon("execute.png"));

		setEnabled(false);
	}

	/**
	 * フローの実行を行います。
	 *
	 * @param app		アプリケーション
	 * @param fc		フロー実行に関する情報のコンテキスト
	 */
	protected void doExecute(DesignerApp app, FlowContext fc) {
		// フロー実行ダイアログを開く

		ExecuteDialog dlg = ExecuteDialog.getInstance();
		// The dialog is built, packed and centred only once, then stored as the shared instance.
		if (dlg == null) {
			dlg = new ExecuteDialog(app.getMainFrame(), UI.LABEL_EXECUTE_FLOW);
			dlg.pack();
			dlg.setLocationRelativeTo(app.getMainFrame());
			ExecuteDialog.setInstance(dlg);
		}

		// The dialog is reset and given the current flow before every showing.
		dlg.clear();
		dlg.setFlow(fc.getFlow());
		UIUtil.showWindowFitOntoScreen(dlg);
	}
}
