/*
 * Opens a WSDL dialog for the SOAP triggers held by the pane's controller. The action collects
 * every trigger that is a SOAPTrigger and does nothing if there are none. Otherwise it shows a
 * modal WSDLDialog, owned by the pane's window, with the controller's client and that list, and
 * disposes it after it closes. calcEnabled applies the same SOAPTrigger test, so callers can
 * enable the action only when it would do something.
 */
package com.pelvonia.asteria.tm.trigger.menu;

import com.pelvonia.asteria.flowengine2.trigger2.SOAPTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.tm.resource.UI;
import com.pelvonia.asteria.tm.trigger.TriggerSettingController;
import com.pelvonia.asteria.tm.trigger.TriggerSettingPane;
import com.pelvonia.asteria.tm.wsdl.WSDLDialog;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * WSDL出力アクション
 *
 */
public class WSDLAction extends AbstractAction {
    private TriggerSettingPane _pane;
//------------------------------------------------------------
    /**
     * コンストラクタ. WSDL出力アクションを作成する
     */
    public WSDLAction(TriggerSettingPane pane) {
        super(UI.LABEL_WSDL);
        _pane = pane;
        putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_W));
        putValue(SMALL_ICON, IconConstants.getImageIcon("exportWSDL.png"));
        putValue(SHORT_DESCRIPTION, UI.TOOLTIP_WSDL);
        putValue(UI.ACTION_SHORTNAME, UI.SHORTNAME_WSDL);
    }
//------------------------------------------------------------
    public void actionPerformed(ActionEvent e) {
        // When checkEditing returns false, the action stops before any trigger is scanned.
        if (!_pane.checkEditing()) return;
        
        TriggerSettingController ctrl = _pane.getController();
        
        // SOAPセッショントリガを抜き出す
        Vector list = new Vector();
        // Triggers are scanned by index, so the list keeps controller order.
        for (int i = 0; i < ctrl.getTriggerCount(); i++) {
            Trigger t = ctrl.getTrigger(i);
            if (t instanceof SOAPTrigger) {
                list.add(t);
            }
        }
        // SOAPセッショントリガが1つも無い場合はなにもしない
        if (list.size() == 0) return;
        
        WSDLDialog dlg = null;
        Window w = SwingUtilities.getWindowAncestor(_pane);
        if (w instanceof JDialog) {
            dlg = new WSDLDialog((JDialog)w, ctrl.getClient(), list); 
        }
        else { // Assert (w instanceof JFrame)
            dlg = new WSDLDialog((JFrame)w, ctrl.getClient(), list); 
        }
        
        try {
            dlg.setVisible(true);
        }
        finally {
            // Disposed in finally so the dialog is released even if showing it throws.
            dlg.dispose();
        }
    }
//------------------------------------------------------------
    public static boolean calcEnabled(TriggerSettingController ctrl) {
        if (ctrl == null) {
            return false;
        }
            
        for (int i = 0; i < ctrl.getTriggerCount(); i++) {
            Trigger t = ctrl.getTrigger(i);
            if (t instanceof SOAPTrigger) {
                return true;
            }
        }
        return false;
    }
}
