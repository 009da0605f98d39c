/*
 * Modal dialog that writes a chosen set of triggers to an XML file, either on local disk or
 * through the server's file client. The user types or browses to a path, picks a destination and
 * one of three project options, and checks triggers in a checkbox tree built on the pane's tree
 * model. OK runs execute, which validates the path, asks before overwriting, collects the checked
 * triggers, has the controller build a DOM document and saves it. The dialog closes only when
 * execute returns true. Both browsing and execute read the Local/Server choice at the moment they
 * run, so switching it after browsing changes where the same path text is written.
 */
package com.pelvonia.asteria.tm.trigger.menu;

import com.pelvonia.asteria.filechooser.AFileChooser;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.gui.dialog.MessageDialog;
import com.pelvonia.asteria.gui.util.ClientPathManager;
import com.pelvonia.asteria.gui.util.FileChooserUtil;
import com.pelvonia.asteria.gui.util.FileFilterImpl;
import com.pelvonia.asteria.gui.util.MessageUtil;
import com.pelvonia.asteria.repository.client.ExternalFileClient;
import com.pelvonia.asteria.repository.client.FileClient;
import com.pelvonia.asteria.tm.resource.UI;
import com.pelvonia.asteria.tm.trigger.TriggerSettingController;
import com.pelvonia.asteria.tm.trigger.tree.TriggerTreeModel;
import com.pelvonia.asteria.tm.trigger.tree.TriggerTreeRenderer;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.XMLWriter;
import com.pelvonia.ipex.stream.OutputStreamByByte;
import com.jidesoft.swing.CheckBoxTree;
import com.jidesoft.swing.JideBoxLayout;

import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;

/**
 * エクスポートダイアログ
 *
 */
class ExportDialog extends JDialog {
    /**
     * It is set after init, which works because only the button handlers read it, and they run
     * once the dialog is shown.
     */
    private TriggerSettingController _ctrl;
    
    /**
     * A Jide checkbox tree whose checked paths decide which triggers are exported.
     */
    private CheckBoxTree _tree;
    /**
     * Free text that execute reads as is, so a path typed by hand and one filled in by doReference
     * are treated alike.
     */
    private JTextField _txtFilePath;
    private JRadioButton _rbProjectNone;
    private JRadioButton _rbProjectRelated;
    private JRadioButton _rbProjectAll;
    private JRadioButton _rbLocal;
    private JRadioButton _rbServer;
//------------------------------------------------------------
    /**
     * コンストラクタ. エクスポートダイアログを作成する
     */
    public ExportDialog(Frame owner, TreeModel model, TriggerSettingController ctrl) {
        super(owner, UI.LABEL_EXPORT, true);
        init(model);
        _ctrl = ctrl;
    }
//------------------------------------------------------------
    /**
     * コンストラクタ. エクスポートダイアログを作成する
     */
    public ExportDialog(Dialog owner, TreeModel model, TriggerSettingController ctrl) {
        super(owner, UI.LABEL_EXPORT, true);
        init(model);
        _ctrl = ctrl;
    }
//------------------------------------------------------------
    private void init(TreeModel model) {
        JPanel pnlHead = new JPanel(new FlowLayout(FlowLayout.LEFT));

        _txtFilePath = new JTextField(30);
        JButton btnRef = new JButton(UI.LABEL_REFERENCE);
        btnRef.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doReference();
            }
        });

        pnlHead.add(new JLabel(UI.LABEL_FILE + " "));
        pnlHead.add(_txtFilePath);
        pnlHead.add(btnRef);

        // Local is the default destination; the two buttons share a group, so exactly one is
        // selected.
        _rbLocal = new JRadioButton(UI.LABEL_LOCAL, true);
        _rbServer = new JRadioButton(UI.LABEL_SERVER);
        ButtonGroup bgDest = new ButtonGroup();
        bgDest.add(_rbLocal);
        bgDest.add(_rbServer);

        JPanel pnlDest = new JPanel();
        pnlDest.setBorder(new TitledBorder(UI.LABEL_DESTINATION));
        pnlDest.setLayout(new JideBoxLayout(pnlDest, JideBoxLayout.Y_AXIS));
        pnlDest.add(_rbLocal, JideBoxLayout.FIX);
        pnlDest.add(_rbServer, JideBoxLayout.FIX);

        _rbProjectNone =
            new JRadioButton(UI.LABEL_PROJECT_NONE);
        _rbProjectRelated =
            new JRadioButton(UI.LABEL_PROJECT_RELATED);
        // All is preselected, which matches the fallback value execute uses when neither None nor
        // Related is selected.
        _rbProjectAll =
            new JRadioButton(UI.LABEL_PROJECT_ALL, true);

        ButtonGroup bg = new ButtonGroup();
        bg.add(_rbProjectNone);
        bg.add(_rbProjectRelated);
        bg.add(_rbProjectAll);

        JPanel pnlProject = new JPanel();
        pnlProject.setBorder(new TitledBorder(UI.LABEL_EXPORT_PROJECT));
        pnlProject.setLayout(new JideBoxLayout(pnlProject, JideBoxLayout.Y_AXIS));
        pnlProject.add(_rbProjectNone, JideBoxLayout.FIX);
        pnlProject.add(_rbProjectRelated, JideBoxLayout.FIX);
        pnlProject.add(_rbProjectAll, JideBoxLayout.FIX);

        _tree = new CheckBoxTree(model);
        _tree.setCellRenderer(new TriggerTreeRenderer());
        // Checking the root at start marks the whole tree, so by default every trigger is
        // exported.
        _tree.getCheckBoxTreeSelectionModel().setSelectionPath(
                new TreePath(new Object[] {model.getRoot()}));

        JPanel pnlFoot = new JPanel(new FlowLayout(FlowLayout.CENTER));

        JButton btnOK = new JButton(UI.OK);
        btnOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A false result leaves the dialog open, so the user can correct the path or
                // answer the overwrite prompt differently.
                if (execute()) {
                    dispose();
                }
            }
        });

        JButton btnCancel = new JButton(UI.CANCEL);
        // One action serves both the Cancel button and the Escape key binding below.
        Action acClose = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        };
        btnCancel.addActionListener(acClose);

        pnlFoot.add(btnOK);
        pnlFoot.add(btnCancel);
        //---------------------
        getContentPane().setLayout(new JideBoxLayout(getContentPane(), JideBoxLayout.Y_AXIS));
        getContentPane().add(pnlHead, JideBoxLayout.FIX);
        getContentPane().add(pnlDest, JideBoxLayout.FIX);
        getContentPane().add(pnlProject, JideBoxLayout.FIX);
        // Only the tree area is VARY, so extra height from resizing goes to the tree while the
        // other panels keep their size.
        getContentPane().add(new JScrollPane(_tree), JideBoxLayout.VARY);
        getContentPane().add(pnlFoot, JideBoxLayout.FIX);
        //---------------------
        getRootPane().setDefaultButton(btnOK);

        InputMap imap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // Binding on the root pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets Escape close the
        // dialog from any focused child.
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Close");

        ActionMap amap = getRootPane().getActionMap();
        amap.put("Close", acClose);

        pack();
        // pack must run first so the size is known when the dialog is centred on its owner.
        setLocationRelativeTo(getOwner());
    }
//------------------------------------------------------------
    private void doReference() {
        boolean bLocal = _rbLocal.isSelected();
        
        JFileChooser chooser = null;
        if (bLocal) {
            // The local chooser is a shared instance, so its directory carries over between
            // dialogs.
            chooser = FileChooserUtil.getInstance();
        }
        else {
            // For the server destination, a fresh chooser browses through the controller's client.
            chooser = new AFileChooser(new ExternalFileClient(_ctrl.getClient()));
            chooser.setAcceptAllFileFilterUsed(true);
        }
        
        FileFilter filter = FileFilterImpl.getXMLFilter();
        chooser.addChoosableFileFilter(filter);
        chooser.setFileFilter(filter);

        int n = chooser.showSaveDialog(this);
        if (bLocal) {
            // The local directory is remembered even when the user cancels, because this runs
            // before the result is checked.
            FileChooserUtil.setCurrentDirectory(chooser.getCurrentDirectory());
        }
        if (n != JFileChooser.APPROVE_OPTION) return;

        File f = chooser.getSelectedFile();
        // A server path keeps the form the remote chooser produced, instead of being resolved
        // against the local working directory as getAbsolutePath would do for a relative File.
        String path = (bLocal) ? f.getAbsolutePath() : f.toString();
        // Only the file name is checked here, so "report" becomes "report.xml" while "report.txt"
        // is kept.
        if (f.getName().indexOf('.') == -1) {
            path += ".xml";
        }
        _txtFilePath.setText(path);
    }
//------------------------------------------------------------
    private boolean execute() {
        boolean bLocal = _rbLocal.isSelected();
        
        //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
        String filepath = _txtFilePath.getText();
        if (filepath == null || filepath.length() == 0) {
            MessageDialog.showError(UI.FILEPATH_NOT_SELECTED);
            return false;
        }

        // Here the whole text is checked, so "out" becomes "out.xml", while any dot in the path,
        // even in a folder name, leaves it as typed.
        if (filepath.indexOf('.') == -1) {
            filepath += ".xml";
        }

        //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
        File localFile = null;
        FileClient serverClient = null;
        // The server branch keeps filepath as a string; only the local branch turns it into a
        // File.
        if (!bLocal) {
            serverClient = new ExternalFileClient(_ctrl.getClient());
            try {
                if (serverClient.exists(filepath)) {
                    String msg = MessageUtil.getFormatString(UI.CONFIRM_FILE_OVERWRITE, filepath);

                    // Any answer other than 0 cancels the export and keeps the dialog open.
                    if (MessageDialog.showConfirm(msg, 0) != 0) {
                        return false;
                    }
                }
            }
            catch (IOException ex) {
                // A failure while checking for an existing server file ends the export before the
                // controller is called.
                MessageDialog.showError(MessageUtil.extractMessage(ex));
                return false;
            }
        }
        else {
            localFile = new File(filepath);
            if (!localFile.isAbsolute()) {
                // A relative local path is placed under the user profile directory, so "out.xml"
                // resolves to that directory's out.xml, and the overwrite check uses this resolved
                // file.
                localFile = new File(ClientPathManager.getUserProfileDir(), filepath);
            }
            if (localFile.exists()) {
                String msg = MessageUtil.getFormatString(UI.CONFIRM_FILE_OVERWRITE, localFile);
                
                if (MessageDialog.showConfirm(msg, 0) != 0) {
                    return false;
                }
            }
        }
        //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
        Trigger[] triggers = getSelectedTriggers();
        // Defaults to 2 for the All button; None gives 0 and Related gives 1, and the value is
        // passed unchanged to exportTriggers.
        int option = 2;
        if (_rbProjectNone.isSelected()) {
            option = 0;
        }
        else if (_rbProjectRelated.isSelected()) {
            option = 1;
        }
        //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
        try {
            // The document is built only after every check passes, so an empty path or a declined
            // overwrite never reaches the controller.
            Document doc = _ctrl.exportTriggers(triggers, option);
            if (bLocal) {
                DOMUtil.saveToFile(doc, localFile, true);
            }
            else {
                // A server target has no local file to stream to, so the indented XML is first
                // written into an in-memory buffer and then uploaded as bytes with put.
                OutputStreamByByte os = new OutputStreamByByte();
                try {
                    XMLWriter writer = new XMLWriter(os);
                    writer.setIndent(true);
                    writer.write(doc);
                    serverClient.put(filepath, os.getBuffer());
                }
                finally {
                    // Closing in finally releases the buffer stream even when writing or uploading
                    // fails.
                    os.close();
                }
            }
            
            return true;
        }
        catch (IOException ex) {
            MessageDialog.showError(MessageUtil.extractMessage(ex));
            return false;
        }

    }
//------------------------------------------------------------
    private Trigger[] getSelectedTriggers() {
        TriggerTreeModel model = (TriggerTreeModel)_tree.getModel();

        ArrayList list = new ArrayList();
        for (int i = 0; i < _ctrl.getTriggerCount(); i++) {
            Trigger t = _ctrl.getTrigger(i);
            TreePath path = new TreePath(model.getTriggerPath(t));

            // With the second argument true, Jide counts a path as selected when it or an ancestor
            // is checked, so a checked folder or root includes every trigger under it.
            if (_tree.getCheckBoxTreeSelectionModel().isPathSelected(path, true)) {
                list.add(t);
            }
        }

        Trigger[] ret = new Trigger[list.size()];
        // toArray fills the presized array; when nothing is checked, the result is an empty array,
        // not null.
        return (Trigger[])list.toArray(ret);
    }

}
