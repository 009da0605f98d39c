/*
 * Applies a stored template to an object: the action is enabled only when a template file exists,
 * and on use it loads the file and shows a selection dialog. On OK with a selection, the object
 * takes over the chosen template's settings through assign, and the returned edit is recorded with
 * the current undo manager when both exist.
 */
package com.pelvonia.asteria.flowbuilder2.formula;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.gui.undo.UndoManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.UndoableEdit;

public class SelectFormulaAction extends AbstractAction {

    private BaseObject _obj;
    
    /**
     * @param obj テンプレートを適用するオブジェクト
     */
    public SelectFormulaAction(BaseObject obj) {
        _obj = obj;
        int n = 'S';
        putValue(Action.NAME, UI.LABEL_SELECT_TEMPLATE + "(" + (char)n + ")");
        putValue(Action.MNEMONIC_KEY, new Integer(n));
        
        // Checked once at construction; the enabled state is not refreshed if a file is later
        // created or deleted.
        setEnabled(FormulaFile.isFileExists(obj));
    }

    /**
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        
        FormulaFile file = new FormulaFile(_obj);
        file.setup();
        
        DesignerApp app = (DesignerApp)Application.getInstance();
        SelectFormulaDialog dlg = new SelectFormulaDialog(app.getMainFrame(), file, _obj);
        try {
            // ダイアログ表示
            dlg.setVisible(true);
            
            // 既定値がnullの場合はメタデータにもnullを設定する
            if (file.getDefaultTarget() == null) {
                // Runs before the OK check, so even a cancelled dialog clears the metadata default
                // when the file holds no resolvable default entry.
                _obj.getMetaData().setDefaultFormula(null);
            }

            if (!dlg.isOK()) return;

            BaseObject target = dlg.getSelectedObject();
            if (target == null) return;

            UndoManager um = UndoManager.getCurrentUndoManager();
            // assign returns the edit describing the change; it is recorded only when both the
            // edit and an undo manager exist.
            UndoableEdit undo = _obj.assign(target);
            if (undo != null && um != null) {
                um.undoableEditHappened(new UndoableEditEvent(this, undo));
            }
            
        } finally {
            dlg.dispose();
        }
    }

}
