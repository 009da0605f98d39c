/*
 * Modal dialog that gathers what is needed to start a debug run of one flow of a project: the flow
 * picked in a combo box, its start arguments in a StartPanel, and three run options. setFlow must
 * be called first, since it fills the combo with every flow of the owning project and stores the
 * project that later lookups by name use. Execute, through the button or F5, builds a FlowRequest
 * from the start panel, adds an exception break when that box is ticked, sets the OK flag and
 * hides the dialog. The caller then reads isOK, getRequest and the option getters, and calls clear
 * before the next use.
 */
package com.pelvonia.asteria.flowbuilder2.execute;

import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowengine2.execute.debugger.ExceptionBreak;
import com.pelvonia.asteria.flowengine2.interfaces.FlowRequest;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.gui.util.GuiUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

public class DebugDialog extends JDialog {

    /**
     * Holds whatever dialog was last passed to setInstance; nothing in this class creates it.
     */
    private static DebugDialog INSTANCE = null;
    public static void setInstance(DebugDialog dlg) {
        INSTANCE = dlg;
    }
    public static DebugDialog getInstance() {
        return INSTANCE;
    }


    private JPanel _pnlCheck;
    private JTextField _txtProject;
    private JComboBox _cmbFlow;
    private JButton _btnExec;
    private JButton _btnClose;
    private JCheckBox _chkSuspend;
    private JCheckBox _chkExBreak;
    private JCheckBox _chkReserve;
    private StartPanel _pnlStart;
    private Project _project;

    private boolean _bOK = false;
    private FlowRequest _request = null;


    public DebugDialog(Frame owner,String title) {

        // Modal, so setVisible(true) blocks the caller until Execute or Close hides the dialog.
        super(owner, title, true);
        getContentPane().setLayout(new BorderLayout());
        // Closing the window only hides it, so the dialog and its chosen options survive to be
        // shown again.
        setDefaultCloseOperation(HIDE_ON_CLOSE);

        // 上部
        JPanel pnlHeadBox = new JPanel();
        pnlHeadBox.setLayout(new BoxLayout(pnlHeadBox,BoxLayout.Y_AXIS));
        JPanel pnlHead = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JLabel lblProject = new JLabel(UI.LABEL_PROJECT+" ");
        _txtProject = new JTextField(20);
        _txtProject.setEditable(false);
        JLabel lblFlow = new JLabel(UI.LABEL_FLOW+" ");
        _cmbFlow = new JComboBox();
        _cmbFlow.setEditable(false);
        _cmbFlow.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // Events that arrive while the dialog is hidden, such as those from setFlow
                // refilling the combo, are ignored, because setFlow updates the panel and the
                // button itself.
                if(isVisible() && e.getStateChange() == ItemEvent.SELECTED) {
                    Flow flow = getSelectedFlow();
                    _pnlStart.setFlow(flow);
                    // Execute is enabled only when the flow's compile status equals 1, the same
                    // test setFlow applies.
                    _btnExec.setEnabled(
                        flow!=null && flow.getFlowContext().getCompileStatus() == 1
                    );
                }
            }
        });
        pnlHead.add(lblProject);
        pnlHead.add(_txtProject);
        pnlHead.add(lblFlow);
        pnlHead.add(_cmbFlow);
        // 実行オプション
        _pnlCheck = new JPanel(new FlowLayout(FlowLayout.LEFT));
        _chkSuspend = new JCheckBox(UI.DEBUG_START_SUSPEND);
        _chkExBreak = new JCheckBox(UI.DEBUG_EXCEPTION_BREAK,true);
        _chkReserve = new JCheckBox(UI.DEBUG_RESERVE);
        _chkReserve.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // With Reserve ticked the start panel is disabled, so no arguments are entered for
                // a reserved run.
                _pnlStart.setEnabled(!_chkReserve.isSelected());
            }
        });
        _pnlCheck.add(_chkSuspend);
        _pnlCheck.add(_chkExBreak);
        _pnlCheck.add(_chkReserve);

        pnlHeadBox.add(pnlHead);
        pnlHeadBox.add(_pnlCheck);
        getContentPane().add(pnlHeadBox,BorderLayout.NORTH);


        // 下部
        JPanel pnlFoot = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        Action acExec = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // The F5 binding calls this action directly, even while the button is disabled, so
                // the check is repeated here.
                if(!_btnExec.isEnabled()) return;
                // Commits any cell still being edited, so its value goes into the request.
                _pnlStart.stopEditing();

                try {
                    _request = _pnlStart.createRequest();
                    // Added on top of whatever break information the start panel already put in
                    // the request.
                    if( _chkExBreak.isSelected() ) {
                        ExceptionBreak br = new ExceptionBreak(true);
                        _request.addBreakInfo(br);
                    }
                }
                catch(IOException ex) {
                    // On an IO or stream error the dialog stays open with the OK flag still false,
                    // so the user can correct the input and try again.
                    MessageDialog.showError(ex);
                    return;
                }
                catch(StreamException ex) {
                    MessageDialog.showError(ex);
                    return;
                }


                // The OK flag is set only after the request was built, so isOK returning true
                // means getRequest holds that request.
                _bOK=true;
                DebugDialog.this.setVisible(false);
            }
        };
        Action acClose= new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                DebugDialog.this.setVisible(false);
            }
        };

        _btnExec = new JButton(UI.LABEL_EXEC);
        _btnExec.addActionListener(acExec);
        _btnClose= new JButton(UI.LABEL_CLOSE);
        _btnClose.addActionListener(acClose);
        pnlFoot.add(_btnExec);
        pnlFoot.add(_btnClose);
        getContentPane().add(pnlFoot,BorderLayout.SOUTH);


        // 中央
        _pnlStart = new StartPanel();
        getContentPane().add(_pnlStart);

        // Enter triggers Execute from anywhere in the dialog.
        getRootPane().setDefaultButton(_btnExec);

        // Binding on the root pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes F5 and Escape
        // work whichever child has focus.
        InputMap imap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        imap.put(KeyStroke.getKeyStroke(
                            KeyEvent.VK_F5,0),"Execute");
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0),"Close");
        ActionMap amap = getRootPane().getActionMap();
        amap.put("Execute",acExec);
        amap.put("Close",acClose);


    }

    /** デバッグ対象フローを設定します。 **/
    public void setFlow(Flow flow) {
        // The combo holds only flow names, and getSelectedFlow maps the chosen name back through
        // this project.
        _project = flow.getOwnerProject();
        _txtProject.setText(_project.getName());

        _cmbFlow.removeAllItems();
        for(int i=0; i<_project.getFlowCount(); i++) {
            _cmbFlow.addItem(_project.getFlow(i).getName());
        }
        // Clearing the preferred size first lets it be recomputed for the new names before GuiUtil
        // adjusts it.
        _cmbFlow.setPreferredSize(null);
        com.pelvonia.gui.util.GuiUtil.adjustPreferredSize(_cmbFlow);
        // Selects the given flow's entry; if the dialog is hidden, the item listener ignores this
        // change.
        _cmbFlow.setSelectedItem(flow.getName());

        _pnlStart.setFlow(flow);
        _btnExec.setEnabled(flow.getFlowContext().getCompileStatus()==1);
    }
    /**
     * Returns null before the first setFlow call; otherwise it returns whatever the project holds
     * under the selected name.
     */
    private Flow getSelectedFlow() {
        if(_project==null) return null;
        String name = (String)_cmbFlow.getSelectedItem();
        return _project.getFlow(name);
    }


    /**
     * Resets the result of the previous run but leaves the option check boxes as they were.
     */
    public void clear() {
        _bOK = false;
        _request = null;
        _pnlStart.clear();
    }

    public boolean isOK() {
        return _bOK;
    }

    public FlowRequest getRequest() {
        return _request;
    }

    public boolean isSuspendOnStart() {
        return _chkSuspend.isSelected();
    }


    public boolean isReserve() {
        return _chkReserve.isSelected();
    }
}
