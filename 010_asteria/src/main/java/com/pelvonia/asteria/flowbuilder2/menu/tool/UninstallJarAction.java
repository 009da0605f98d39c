/*
 * Menu action that opens the jar uninstall dialog over the main frame and, through finally,
 * disposes it once the modal dialog is hidden, even if showing it throws.
 */
package com.pelvonia.asteria.flowbuilder2.menu.tool;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.resource.UI;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * jarファイルのアンインストール処理を起動するActionクラス。
 */
public class UninstallJarAction extends AbstractAction {

	public UninstallJarAction() {
		putValue(Action.NAME, UI.POPUPMENU_UNINSTALL_JAR);
	}

	public void actionPerformed(ActionEvent e) {
		Application app = Application.getInstance();
		UninstallDialog dlg = new UninstallDialog(app.getMainFrame());
		try {
			dlg.setVisible(true);
		} finally {
			dlg.dispose();
		}
	}

}
