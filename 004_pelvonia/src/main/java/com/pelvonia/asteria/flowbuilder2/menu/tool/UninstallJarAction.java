/*
 * Menu action that opens an UninstallDialog owned by the application's main frame and shows it
 * through UIUtil.showWindowFitOntoScreen.
 */
package com.pelvonia.asteria.flowbuilder2.menu.tool;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.util.UIUtil;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * ユーザ拡張の導入機能を削除するためのアクションです。<p>
 *
 */
public class UninstallJarAction extends AbstractAction {

    // Constructor ============================================================
    /**
     * コンストラクタです。<p>
     */
    public UninstallJarAction() {
        putValue(NAME, UI.POPUPMENU_UNINSTALL_JAR);
    }
    
    // Implements AbstractAction ==============================================
    /**
     * このオプションを実行します。<p>
     *
     * @param  e  イベントオブジェクトです。
     */    
    public void actionPerformed(ActionEvent e) {
        Application    app = Application.getInstance();
        UninstallDialog dlg = new UninstallDialog(app.getMainFrame());
        try {
            UIUtil.showWindowFitOntoScreen(dlg);
        } finally {
            // Disposal sits in finally, so the dialog's window resources are released even when
            // showing it throws.
            dlg.dispose();
        }
    }
    
}
