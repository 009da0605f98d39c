/*
 * Modal dialog for running one flow of a project: setFlow fills the flow list from the flow's
 * owner project, the start panel collects input, and Execute builds a request tagged with a new
 * UUID and the chosen mode number, then runs it on a worker thread. The field _requestId is the
 * shared run-in-progress flag. It is set on the event thread before the worker starts and cleared
 * on the event thread when the result has been shown. Execute, Close and Cancel all check it.
 * Until setFlow is called, _project is null, so getSelectedFlow returns null and execute does
 * nothing.
 */
package com.pelvonia.asteria.flowbuilder2.execute;

import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.util.TabChangeAction;
import com.pelvonia.asteria.flowengine2.client.FlowClientException;
import com.pelvonia.asteria.flowengine2.interfaces.FlowRequest;
import com.pelvonia.asteria.flowengine2.interfaces.FlowResponse;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.util.uuid.UUID;
import com.pelvonia.gui.util.GuiUtil;
import com.pelvonia.gui.util.IntItem;
import com.pelvonia.gui.util.SpringLayoutUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Flow 실행화면 클래스.
 */
public class ExecuteDialog extends JDialog {
	
	/**
	 * Static holder that stays null until setInstance is called; the constructor does not register
	 * itself here.
	 */
	private static ExecuteDialog INSTANCE = null;
	public static void setInstance(ExecuteDialog dlg) {	INSTANCE = dlg;	}
	public static ExecuteDialog getInstance() { return INSTANCE; }

    private JTextField _txtProject;
    private JComboBox _cmbFlow;
    private JButton _btnExec;
    private JButton _btnClose;
    private JButton _btnCancel;
    private JComboBox _cmbExecMode;
    private ResultPanel _pnlResult;
    private StartPanel _pnlStart;
    private JTabbedPane _tab;
    private JTextField _txtStatus;
    private ProfilePanel _pnlProfile = null;
    private Project _project;
    /**
     * Non-null only while a run is in progress; execute refuses to start another run and the Close
     * action refuses to hide the dialog while it is set.
     */
    private String _requestId = null;

    /**
     * Constructor.
     * 
     * @param owner (Frame) 화면
     * @param title (String) 제목
     */
    public ExecuteDialog(Frame owner, String title) {
        // The dialog is modal, so setVisible(true) blocks the caller until the dialog is hidden.
        super(owner, title, true);
        getContentPane().setLayout(new BorderLayout());
        // Hiding rather than disposing keeps this instance and its panels for the next time it is
        // shown.
        setDefaultCloseOperation(HIDE_ON_CLOSE);

        //--- make head panel
        SpringLayout layout = new SpringLayout();
        JPanel pnlHead = new JPanel(layout);
        JLabel lblProject = new JLabel(UI.LABEL_PROJECT + " ");
        _txtProject = new JTextField(20);
        _txtProject.setEditable(false);
        JLabel lblFlow = new JLabel(UI.LABEL_FLOW + " ");
        _cmbFlow = new JComboBox();
        _cmbFlow.setEditable(false);
        // On each selection change, the start panel gets the flow, the Input tab comes forward if
        // the flow needs arguments or an input stream, and Execute is enabled only when the flow's
        // compile status equals 1.
        _cmbFlow.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                Flow flow = getSelectedFlow();
                _pnlStart.setFlow(flow);
                if (_pnlStart.hasArgument() || _pnlStart.hasInputStreamDef()) {
                    _tab.setSelectedComponent(_pnlStart);
                }
                _btnExec.setEnabled(flow != null && flow.getFlowContext().getCompileStatus() == 1);
            }
        });
        JLabel lblMode = new JLabel(UI.LABEL_EXEC_MODE + " ");
        _cmbExecMode = new JComboBox();
        // Each IntItem pairs a label with the number that execute and getExecuteMode pass on as
        // the execute mode.
        _cmbExecMode.addItem(new IntItem(UI.EXEC_MODE_NORMAL, 1));
        _cmbExecMode.addItem(new IntItem(UI.EXEC_MODE_DEBUG,  2));
        _cmbExecMode.addItem(new IntItem(UI.EXEC_MODE_PROFILE,3));
        _cmbExecMode.addItem(new IntItem(UI.EXEC_MODE_HIGH,   6));
        
        pnlHead.add(lblProject);
        pnlHead.add(_txtProject);
        pnlHead.add(lblFlow);
        pnlHead.add(_cmbFlow);
        pnlHead.add(lblMode);
        pnlHead.add(_cmbExecMode);

        SpringLayoutUtil.makeLine(layout, pnlHead, pnlHead, pnlHead,
        		new Component[] {lblProject,_txtProject,lblFlow,_cmbFlow},
        		10, 10, 10);
        layout.putConstraint(SpringLayout.NORTH, lblMode, 10, SpringLayout.NORTH, pnlHead);
        // The spring has a minimum of 10, a preferred size of 10 and a maximum of Short.MAX_VALUE,
        // so the gap can stretch and push the mode label and selector toward the right edge on a
        // wide dialog.
        layout.putConstraint(SpringLayout.WEST,  lblMode, Spring.constant(10,10,Short.MAX_VALUE), SpringLayout.EAST, _cmbFlow);
        layout.putConstraint(SpringLayout.NORTH, _cmbExecMode, 10, SpringLayout.NORTH, pnlHead);
        layout.putConstraint(SpringLayout.WEST,  _cmbExecMode, 10, SpringLayout.EAST, lblMode);
        // Tying the panel's east and south edges to the mode selector gives the head panel its
        // preferred size.
        layout.putConstraint(SpringLayout.EAST,  pnlHead,10, SpringLayout.EAST, _cmbExecMode);
        layout.putConstraint(SpringLayout.SOUTH, pnlHead,10, SpringLayout.SOUTH, _cmbExecMode);
        
        getContentPane().add(pnlHead, BorderLayout.NORTH);
        
        //--- make foot panel
        JPanel pnlFoot = new JPanel(layout);
        JLabel lblStatus = new JLabel(UI.LABEL_STATUS);
        _txtStatus = new JTextField(30);
        _txtStatus.setEditable(false);

        //create actions
        Action acExec = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                execute();
            }
        };

        Action acClose = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Ignored while a run is in progress, so neither the Close button nor Escape hides
                // the dialog before the result arrives.
                if (_requestId != null) return;
                setVisible(false);
            }
        };
        
        //create buttons
        _btnExec = new JButton(UI.LABEL_EXEC);
        _btnExec.addActionListener(acExec);
        _btnClose = new JButton(UI.LABEL_CLOSE);
        _btnClose.addActionListener(acClose);
        _btnCancel = new JButton(UI.LABEL_CANCEL_EXECUTE);
        // Enabled only between the worker's start update and its completion update.
        _btnCancel.setEnabled(false);
        _btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The field is read once so that the null check and the kill call use the same id.
                String id = _requestId;
                if (id == null) return;
                FlowExecuter executer = getFlowExecuter();
                if (executer == null) return;
                try {
                    // Only asks the executer to stop the request; the outcome still comes back
                    // through the worker's completion code. A failure to send the kill request is
                    // shown in the result panel.
                    executer.killFlow(id, 3);
                } catch (FlowClientException ex) {
                    _pnlResult.setException(ex);
                }
            }
        });
        
        pnlFoot.add(lblStatus);
        pnlFoot.add(_txtStatus);
        pnlFoot.add(_btnExec);
        pnlFoot.add(_btnCancel);
        pnlFoot.add(_btnClose);
        SpringLayoutUtil.makeLine(layout, pnlFoot, pnlFoot, pnlFoot,
        		new Component[] {lblStatus, _txtStatus},  10, 10, 5);
        layout.putConstraint(SpringLayout.NORTH, _btnClose, 5, SpringLayout.NORTH, pnlFoot);
        // The buttons line up from the right: Close sits 10 pixels in from the edge, Cancel 30
        // pixels left of Close, and Execute 10 pixels left of Cancel.
        layout.putConstraint(SpringLayout.EAST, _btnClose, -10, SpringLayout.EAST, pnlFoot);
        layout.putConstraint(SpringLayout.NORTH, _btnCancel, 5, SpringLayout.NORTH, pnlFoot);
        layout.putConstraint(SpringLayout.EAST, _btnCancel, -30, SpringLayout.WEST, _btnClose);
        layout.putConstraint(SpringLayout.NORTH, _btnExec, 5, SpringLayout.NORTH, pnlFoot);
        layout.putConstraint(SpringLayout.EAST, _btnExec, -10, SpringLayout.WEST, _btnCancel);
        layout.putConstraint(SpringLayout.SOUTH, pnlFoot,5,SpringLayout.SOUTH, _btnClose);

        getContentPane().add(pnlFoot, BorderLayout.SOUTH);
        
        //--- make center panel

        _tab = new JTabbedPane();
        _pnlStart = new StartPanel();
        _pnlResult = new ResultPanel();
        _tab.add(UI.LABEL_INPUT_INFO, _pnlStart);
        _tab.add(UI.LABEL_EXEC_RESULT, _pnlResult);
        // The result tab is shown first; the item listener and setFlow switch to the Input tab
        // when the flow needs input.
        _tab.setSelectedIndex(1);
        
        getContentPane().add(_tab);

        //set default button and key assignment
        getRootPane().setDefaultButton(_btnExec);

        // These bindings work wherever focus is inside the dialog: Ctrl+Tab and Ctrl+Shift+Tab
        // cycle the tabs, F5 runs the same action as the Execute button, and Escape runs the same
        // guarded close action.
        InputMap imap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.CTRL_MASK), "TabForward");
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK), "TabBackward");
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "Execute");
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Close");

        ActionMap amap = getRootPane().getActionMap();
        amap.put("TabForward", new TabChangeAction(_tab, true));
        amap.put("TabBackward", new TabChangeAction(_tab, false));
        amap.put("Execute", acExec);
        amap.put("Close", acClose);

        //set tabbedpane bound
        _tab.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // Ends any edit in progress in the start panel whenever the tab changes.
                _pnlStart.stopEditing();
            }
        });

        addWindowListener(new WindowAdapter() {
            public void windowActivated(WindowEvent e) {
                // Focus goes to Execute only when it can be used, so Enter or Space act on it
                // directly.
                if (_btnExec.isEnabled()) {
                    _btnExec.requestFocus();
                }
            }
        });
    }
    
    /**
     * Set Flow.
     * <p>
     * @param flow 실행할 Flow
     */
    public void setFlow(Flow flow) {
        // The flow must be non-null; the project and its whole flow list are taken from it.
        _project = flow.getOwnerProject();
        _txtProject.setText(_project.getName());
        // Refilling the combo fires the item listener while items are added; the final
        // setSelectedItem then selects the given flow by name.
        _cmbFlow.removeAllItems();
        for (int i=0; i<_project.getFlowCount(); i++) {
            _cmbFlow.addItem(_project.getFlow(i).getName());
        }
        // Clears the old preferred size so that GuiUtil recomputes the width from the new names
        // instead of the previous project's names.
        _cmbFlow.setPreferredSize(null);
        GuiUtil.adjustPreferredSize(_cmbFlow);
        _cmbFlow.setSelectedItem(flow.getName());
        _pnlStart.setFlow(flow);
        _pnlResult.setRootContext(flow.getContext().getRootContext());
        _btnExec.setEnabled(flow.getFlowContext().getCompileStatus() == 1);
    }
    
    /**
     * 선택된 항목으로 Flow획득.
     * <p>
     * @return Flow
     */
    private Flow getSelectedFlow() {
        // The combo holds flow names only, so the Flow is looked up again in the project by the
        // selected name.
        if (_project == null) return null;
        String name = (String)_cmbFlow.getSelectedItem();
        return _project.getFlow(name);
    }
    
    /**
     * 현재 실행 가능한 FlowExecuter 획득.
     * <p>
     * @return FlowExecuter
     */
    private FlowExecuter getFlowExecuter() {
        Flow flow = getSelectedFlow();
        if (flow == null) return null;
        // The executer belongs to the root context of the selected flow, so it is null whenever no
        // flow is selected.
        return flow.getContext().getRootContext().getFlowExecuter();
    }
    
    /**
     * Flow 실행.
     * <p>
     * executer.execute()를 실행한다.(새로운 스레드로)
     * 
     */
    private void execute() {
        // A second Execute, whether from F5, Enter or a click, is dropped while a run is in
        // progress.
        if (_requestId != null) return;
        final Flow flow = getSelectedFlow();
        final FlowExecuter executer = getFlowExecuter();
        if (flow == null || executer == null) return;
        // Edits are committed before the request is built, so a value still being typed is
        // included.
        _pnlStart.stopEditing();
        _pnlResult.clear();
        FlowRequest r0;
        try {
            // If building the request fails, the error goes to the result tab and nothing runs.
            // Because _requestId is still null, Execute remains usable.
            r0 = _pnlStart.createRequest();
        } catch (IOException e) {
            _pnlResult.setException(e);
            _tab.setSelectedComponent(_pnlResult);
            return;
        } catch (StreamException e) {
            _pnlResult.setException(e);
            _tab.setSelectedComponent(_pnlResult);
            return;
        }
        r0.setExecuteMode(((IntItem)_cmbExecMode.getSelectedItem()).num);
        // set unique requestId
        r0.setRequestId(new UUID().toString());
        final FlowRequest request = r0;
        // The id is stored on the event thread before the worker starts, so a second F5 or Enter
        // sees the run in progress.
        _requestId = request.getRequestId();
        // The worker blocks on executer.execute off the event thread, and every Swing change goes
        // through invokeLater. The start update and the completion update are queued in that
        // order, so the buttons are restored only after they were disabled.
        Thread thread = new Thread() {
            public void run() {
                // One buffer carries the status line. The start update shows it as it stands when
                // that update runs, and later appends add the end marker and the elapsed time.
                final StringBuffer buf = new StringBuffer();
                final Date d = new Date();
                SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
                buf.append(UI.START_EXECUTE).append(": ").append(df.format(d)).append("... ");
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        _txtStatus.setText(buf.toString());
                        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        _btnExec.setEnabled(false);
                        _btnClose.setEnabled(false);
                        _btnCancel.setEnabled(true);
                    }
                });
                FlowResponse r = null;
                FlowClientException e = null;
                try {
                    // save executing requestId
                    _requestId = request.getRequestId();
                    // This call blocks until the engine replies; r stays null only when it throws.
                    r = executer.execute(request);
                    if (r.isSucceed()) buf.append(UI.NORMAL_END);
                    else buf.append(UI.ABNORMAL_END);
                } catch (FlowClientException ex) {
                    buf.append(UI.ABNORMAL_END);
                    e = ex;
                } finally {
                    // Final copies are needed so the completion runnable can capture the response
                    // and the exception.
                    final FlowResponse ret = r;
                    final FlowClientException fe = e;
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            try {
                                // The old profile tab is removed first, so there is at most one
                                // profile tab at a time.
                                if (_pnlProfile != null) {
                                    _tab.remove(_pnlProfile);
                                    _pnlProfile = null;
                                }
                                if (ret != null) _pnlResult.setResponse(ret);
                                else if (fe != null) _pnlResult.setException(fe);
                                // A profile tab is added only when the response carries a profile
                                // list.
                                if (ret != null && ret.getProfileList() != null) {
                                    _pnlProfile = new ProfilePanel(ret.getProfileList());
                                    _tab.add(UI.EXEC_MODE_PROFILE, _pnlProfile);
                                }
                                // Elapsed time runs from the worker's start to the moment this
                                // runnable runs, queue delay included; for example, a 250 ms gap
                                // gives ": 250ms".
                                buf.append(": ").append(System.currentTimeMillis() - d.getTime()).append("ms");
                                _txtStatus.setText(buf.toString());
                                validate();
                            } finally {
                                // delete requestId
                                _requestId = null;
                                // These steps run in finally, so the buttons and cursor are
                                // restored even if displaying the result throws.
                                _btnExec.setEnabled(true);
                                _btnClose.setEnabled(true);
                                _btnCancel.setEnabled(false);
                                setCursor(Cursor.getDefaultCursor());
                            }
                            // This line is outside the finally block, so it is skipped if
                            // displaying the result threw.
                            _tab.setSelectedComponent(_pnlResult);
                        }
                    });
                }
            }
        };
        thread.start();
    }
    
    /**
     * 입력 정보 Clear.
     * <p>
     *  입력 정보를 모두 삭제한다.
     */
    public void clear() {
        _txtStatus.setText("");
        _pnlStart.clear();
        _pnlResult.clearAll();
        // The profile tab exists only after a run that returned a profile list; validate re-lays
        // out the tabs after it is removed.
        if (_pnlProfile != null) {
            _tab.remove(_pnlProfile);
            _pnlProfile = null;
            validate();
        }
    }

    /**
     * 실행 모드 획득.
     * <p>
     * 실행 모드를 구한다.
     * 
     * @return int 실행 모드
     */
    public int getExecuteMode() {
        // Reads the number from the selected IntItem, the same value execute puts into the
        // request.
        return ((IntItem)_cmbExecMode.getSelectedItem()).num;
    }
}
