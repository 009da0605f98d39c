/*
 * Exports triggers from a trigger settings pane. The action carries a label, icon, tooltip and
 * short name. When invoked, it checks the pane's editing state and then opens a modal ExportDialog
 * over the pane's tree model and controller. The dialog is owned by the window that holds the pane
 * and is disposed once it closes.
 */
package com.pelvonia.asteria.tm.trigger.menu;

import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.tm.resource.UI;
import com.pelvonia.asteria.tm.trigger.TriggerSettingPane;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;

/**
 * エクスポートアクション
 *
 */
public class ExportAction extends AbstractAction {
    private TriggerSettingPane _pane;
//------------------------------------------------------------
    /**
     * コンストラクタ. エクスポートアクションを作成する
     */
    public ExportAction(TriggerSettingPane pane) {
        super(UI.LABEL_EXPORT);
        _pane = pane;
        putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_I));
        putValue(SMALL_ICON, IconConstants.getImageIcon("exportTriggers.png"));
        putValue(SHORT_DESCRIPTION, UI.TOOLTIP_EXPORT);
        putValue(UI.ACTION_SHORTNAME, UI.LABEL_EXPORT);
    }
//------------------------------------------------------------
    public void actionPerformed(ActionEvent e) {
        // When checkEditing returns false, the action stops here before any dialog is built.
        if (!_pane.checkEditing()) return;

        ExportDialog dlg = createDialog();
        try {
            // The dialog is modal, so this call blocks until it closes; the finally then releases
            // it even if showing it throws.
            dlg.setVisible(true);
        }
        finally {
            dlg.dispose();
        }
    }
//------------------------------------------------------------
    private ExportDialog createDialog() {
        TreeModel model = _pane.getTreeModel();
        Window w = SwingUtilities.getWindowAncestor(_pane);

        if (w instanceof Frame) {
            return new ExportDialog((Frame)w, model, _pane.getController());
        }
        else if (w instanceof Dialog) {
            return new ExportDialog((Dialog)w, model, _pane.getController());
        }
        else {
            // Casting null to Frame selects the Frame constructor, which gives an unowned dialog
            // when the pane has no Frame or Dialog ancestor.
            return new ExportDialog((Frame)null, model, _pane.getController());
        }
    }
}
