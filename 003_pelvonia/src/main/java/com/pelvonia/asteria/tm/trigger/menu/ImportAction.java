/*
 * Imports triggers from an XML file picked either on local disk or on the server. A chooser that
 * can switch between the two carries an ImportOptionPanel as its accessory. After approval, the
 * file is parsed into a DOM document and passed, with the panel's update and enable codes, to the
 * controller's importTriggers; the pane is then reset and refreshed. The returned ImportResult is
 * shown in a modal ResultDialog, while I/O or parsing failures are reported in an error dialog
 * instead.
 */
package com.pelvonia.asteria.tm.trigger.menu;

import com.pelvonia.asteria.filechooser.SwitchableFileChooser;
import com.pelvonia.asteria.flowengine2.interfaces.ImportResult;
import com.pelvonia.asteria.gui.dialog.MessageDialog;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.util.FileChooserUtil;
import com.pelvonia.asteria.gui.util.FileFilterImpl;
import com.pelvonia.asteria.gui.util.MessageUtil;
import com.pelvonia.asteria.repository.client.ExternalFileClient;
import com.pelvonia.asteria.repository.client.FileClient;
import com.pelvonia.asteria.tm.resource.UI;
import com.pelvonia.asteria.tm.trigger.TriggerSettingPane;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.w3c.dom.Document;

/**
 * インポートアクション
 *
 */
public class ImportAction extends AbstractAction {
    private TriggerSettingPane _pane;
//------------------------------------------------------------
    /**
     * コンストラクタ. インポートアクションを作成する
     */
    public ImportAction(TriggerSettingPane pane) {
        super(UI.LABEL_IMPORT);
        _pane = pane;
        putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_I));
        putValue(SMALL_ICON, IconConstants.getImageIcon("importTriggers.png"));
        putValue(SHORT_DESCRIPTION, UI.TOOLTIP_IMPORT);
        putValue(UI.ACTION_SHORTNAME, UI.LABEL_IMPORT);
    }
//------------------------------------------------------------
    public void actionPerformed(ActionEvent e) {
        // Nothing is opened while checkEditing reports false.
        if (!_pane.checkEditing()) return;
        
        //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
        FileClient client = new ExternalFileClient(_pane.getController().getClient());
        // mode 1: local file system
        SwitchableFileChooser chooser = new SwitchableFileChooser(client, FileChooserUtil.getCurrentDirectory(), 1);
        chooser.setAcceptAllFileFilterUsed(true);
        
        FileFilter filter = FileFilterImpl.getXMLFilter();
        ImportOptionPanel pnlOption = new ImportOptionPanel();
        // As the accessory, the option panel stays on screen beside the file list and is read only
        // after the chooser closes.
        chooser.setAccessory(pnlOption);
        chooser.addChoosableFileFilter(filter);
        chooser.setFileFilter(filter);
        
        int n = chooser.showOpenDialog(_pane);
        // Only a local-mode choice updates the shared remembered directory, and it does so whether
        // or not the user approved.
        if (chooser.getMode() == 1) {
            FileChooserUtil.setCurrentDirectory(chooser.getCurrentDirectory());
        }
        if (n != JFileChooser.APPROVE_OPTION) return;
        
        //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
        File f = chooser.getSelectedFile();
        
        try {
            //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
            Document doc = null;
            if (chooser.getMode() == 1) {
                doc = DOMUtil.newInstance().parse(f);
            }
            else {
                // In server mode the selected File only names a server path, and its canonical
                // form is what gets downloaded and parsed.
                doc = DOMUtil.newInstance().parse(client.download(f.getCanonicalPath()));
            }
            
            //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
            ImportResult ret = _pane.getController().importTriggers(
                    doc, pnlOption.getUpdateOption(), pnlOption.getEnableOption());

            // Selecting row 0 and refreshing happen before the result dialog opens, so the
            // imported triggers are already in the pane while the user reads the summary.
            _pane.getTabbedTree().setSelectionRow(0);
            _pane.refresh(true);
            
            ResultDialog dlg = null;
            Window w = SwingUtilities.getWindowAncestor(_pane);
            
            if (w instanceof JDialog) {
                dlg = new ResultDialog((JDialog)w, ret);
            }
            else { // Assert (w instanceof JFrame);
                dlg = new ResultDialog((JFrame)w, ret);
            }
            
            // ResultDialog only hides on close, so dispose here frees it after the modal call
            // returns.
            try {
                dlg.setVisible(true);
            }
            finally {
                dlg.dispose();
            }
        }
        // Java例外
        catch (IOException ex) {
            MessageDialog.showError(MessageUtil.extractMessage(ex));
        }
        catch (ProcessorException ex) {
            // A ProcessorException is reported the same way as an IOException, and no result
            // dialog is shown.
            MessageDialog.showError(MessageUtil.extractMessage(ex));
        }
    }
}
