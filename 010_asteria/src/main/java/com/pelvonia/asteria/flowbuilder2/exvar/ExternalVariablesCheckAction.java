/*
 * Lists the projects that reference one external-variables file, with each project's status, in a
 * non-modal dialog, and updates the checked ones. actionPerformed gets the status list from the
 * home node and opens ExvarStatusDialog only when the list is not empty. The dialog's buttons call
 * back into the outer show and update methods through ExternalVariablesCheckAction.this, so they
 * share _hn and _filepath. update opens each out-of-date project that is still closed, locking it
 * first when version control requires a lock. It then saves and closes the project, marks its
 * status 0 and reports all outcomes in one message.
 */
package com.pelvonia.asteria.flowbuilder2.exvar;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.flowbuilder2.file.FileNode;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectNode;
import com.pelvonia.asteria.flowbuilder2.menu.file.FileOpenAction;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.vc.VersionControlUtil;
import com.pelvonia.asteria.flowengine2.exvar.ExternalVariablesStatus;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.vc.command.CommandResult;
import com.pelvonia.asteria.vc.command.Lock;
import com.pelvonia.swing.table.CheckBoxCellRenderer;
import com.pelvonia.swing.table.SelectAllTableHeader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.DefaultCellEditor;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * 외부 변수 파일의 갱신시 연계된 프로젝트들의 외부 변수 정보를 갱신 상태를 체크하고 갱신한다.
 *
 */
public class ExternalVariablesCheckAction extends AbstractAction {
    
    /**
     * Home node used to look up file nodes by path, to answer the version-control and lock
     * questions, and to reach the FileManager.
     */
    private HomeNode _hn;
    /**
     * Path of the external-variables file being checked; show uses it to pick the flow that refers
     * to this file.
     */
    private String _filepath;
    
    public ExternalVariablesCheckAction(HomeNode hn, String filepath) {
        _hn = hn;
        _filepath = filepath;
    }
    
    public void actionPerformed(ActionEvent e) {        
        try {
            // An IOException from the status check is caught below and shown as an error dialog,
            // so no dialog opens.
            List<ExternalVariablesStatus> list = _hn.checkExvarStatus(_filepath);
            
            // With no statuses, message 1233 is shown with the file path and the dialog is never
            // created, so it never shows an empty table.
            if (list.size() == 0) {
                MessageDialog.showMessage(1233, _filepath);
                return;
            }
            
            ExvarStatusDialog dlg = new ExvarStatusDialog(Application.getInstance().getMainFrame(), UI.LABEL_EXVAR_CHECK_STATUS, list);
            dlg.setVisible(true);
        } catch (IOException e0) {
            MessageDialog.showError(e0);
        }
    }
    
    /**
     * Opens the project for one status row if it is not open yet, then makes the flow that refers
     * to _filepath the current context. A path with no file node does nothing, and the cast fails
     * with ClassCastException if the node is not a ProjectNode.
     */
    private void show(ExternalVariablesStatus status) {
        FileNode node = _hn.getFileNode(status.getFilePath());                
        if (node == null) {
            return;
        }
        
        if (!node.isOpened()) {
            new FileOpenAction(node).doAction(false);
        }
        Project project = ((ProjectNode)node).getProject();
        
        Flow flow = null;
        // Only the first flow that refers to the file is used; if none does, the current context
        // stays as it was.
        for (int i = 0; i < project.getFlowCount(); i++) {
            if (project.getFlow(i).isExternalVariablesRefered(_filepath)) {
                flow = project.getFlow(i);
                break;
            }
        }
        if (flow != null) {
            Application.getInstance().setCurrentContext(flow.getContext());
        }
    }
    
    /**
     * Returns the number of projects saved. Entries with status 0 are skipped, and so are paths
     * with no node or with a node that is already open. Skipped entries keep their status. Each
     * failure adds a line to one shared message buffer, and the buffer is shown once at the end.
     * Example: statuses 0, 1, 1, where the second saves and the third opens read-only, return 1
     * and report one 2280 line plus the 2303 summary.
     */
    public int update(List<ExternalVariablesStatus> list) {
        StringBuilder msgBuf = new StringBuilder();
        int updateCnt = 0;
        for (int i = 0; i < list.size(); i++) {
            ExternalVariablesStatus status = list.get(i);
            
            if (status.getStatus() == 0) {
                // 이미 최신 상태
                continue;
            }
            
            String filepath = status.getFilePath();
            FileNode node = _hn.getFileNode(filepath);
            if (node != null && !node.isOpened()) {                
                // Lock이 필요한 경우
                if (_hn.isVersionControl() && _hn.isNeedsLock(filepath) && VersionControlUtil.isVersioned(node.getVersionStatus()) && !node.isLocked()) {
                    FileManager fm = _hn.getFileManager();
                    Lock command = new Lock();
                    command.add(filepath);
                    // The lock command is told not to steal a lock that someone else holds.
                    command.setStealLock(false);
                                    
                    try {
                        // Lock을 시도하고 성공하면 아래의 update를 진행한다. 
                        CommandResult ret = fm.versionControl(command);
                        // Only a first result entry whose lockKind is "local" counts as success;
                        // any other value reports message 2280 for the path and skips the project
                        // without opening it.
                        String lockInfo = ((FileInfo) ret.getList().get(0)).getProperty("lockKind");
                        if (!"local".equals(lockInfo)) {
                            msgBuf.append(BuilderInfo.getInstance().getFormatString(2280, filepath)); 
                            msgBuf.append("\n");       
                            continue;   
                        }
                        // Records the lock on the node, so the isLocked check above skips locking
                        // this node on a later pass.
                        node.setLocked(true);
                    } catch (IOException e) {
                        // A failed lock command is reported with the exception message instead of
                        // the path, and the project is skipped.
                        msgBuf.append(BuilderInfo.getInstance().getFormatString(2280, e.getMessage())); 
                        msgBuf.append("\n");       
                        continue;   
                    }
                }
                new FileOpenAction(node).doAction(false);
                
                Project project = ((ProjectNode)node).getProject();                
                // A project whose context is still read-only after opening is reported and closed
                // without saving, so it stays counted as not updated.
                if (project.getContext().isReadOnly()) {
                    msgBuf.append(BuilderInfo.getInstance().getFormatString(2280, filepath));
                    msgBuf.append("\n");
                    node.close(); 
                } else {
                    MessageDialog.showMessage(BuilderInfo.getInstance().getFormatString(2314, project.getName())); 
                    try {
                        node.save();
                        
                        updateCnt++;
                        // Setting the status to 0 makes this entry skip on any later update call
                        // over the same list.
                        status.setStatus(0);
                        
                        node.close();   // 열은 항목은 닫아준다
                    } catch (IOException e) {
                        // On a save failure the entry is not counted and its status is not reset,
                        // so a later update tries it again.
                        msgBuf.append(e.getMessage());                        
                        msgBuf.append("\n");
                    }
                }
            }
        }
        // The summary line goes after all per-file lines.
        if (updateCnt > 0) {            
            msgBuf.append(BuilderInfo.getInstance().getFormatString(2303, Integer.toString(updateCnt)));
        }
        // Nothing is shown when there is nothing to report, for example when every entry already
        // has status 0.
        if (msgBuf.length() > 0) {
            MessageDialog.showMessage(msgBuf.toString());
        }
        return updateCnt;
    }
    
    /**
     * Dialog that lists the status rows. Column 0 shows a checkbox, or "-" when its value is null.
     * The Show button opens the selected rows, and the Update button runs update on the checked
     * rows. refreshButtons runs after every event that can change selection or checks.
     */
    private class ExvarStatusDialog extends JDialog {
        
        JTable _table = null;        
        final JButton _btnShow = new JButton(UI.LABEL_EXVAR_OPEN_SELECTED);
        final JButton _btnUpdate = new JButton(UI.LABEL_EXVAR_UPDATE_CHECKED);
        private ExvarStatusTableModel _model;
        
        public ExvarStatusDialog(JFrame parent, String title, List<ExternalVariablesStatus> list) {
            // The false argument makes the dialog non-modal, so the user can keep working in the
            // main frame while it is open.
            super(parent, title, false);
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            
            _model = new ExvarStatusTableModel(_hn, list);
            _table = new JTable(_model);
            _table.setShowGrid(false);            
            _table.setBackground(Color.white);
            _table.getTableHeader().setReorderingAllowed(false);
            _table.getColumnModel().setColumnMargin(0);
            TableColumnModel cm = _table.getColumnModel();
            SelectAllTableHeader.apply(_table, 0);
            
            // Column 0 uses MyRenderer, so rows with no checkbox value draw "-" instead of a
            // checkbox.
            cm.getColumn(0).setCellRenderer(new MyRenderer());
            
            JCheckBox cb = new JCheckBox();
            cb.setHorizontalAlignment(SwingConstants.CENTER);
            // Toggling the editor's checkbox refreshes the buttons right away, so the Update
            // button follows the checked state.
            cb.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    refreshButtons();
                }                
            });
            cm.getColumn(0).setCellEditor(new DefaultCellEditor(cb));
            
            JScrollPane sc = new JScrollPane(_table);
            sc.getViewport().setBackground(Color.white);
            
            JPanel pnlButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));            
            
            // Opens the project of each selected row in turn; with nothing selected it does
            // nothing.
            _btnShow.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (_table.getSelectedRowCount() == 0) {
                        return;
                    }
                    int[] rows = _table.getSelectedRows();
                    for (int row : rows) {
                        openProject(row);
                    }
                }
            });
            _btnShow.setEnabled(false);
            
            _btnUpdate.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The table is repainted only when at least one project was saved, because
                    // update changes statuses only in that case.
                    int n = ExternalVariablesCheckAction.this.update(_model.getUpdateList());
                    if (n > 0) {
                        _model.fireTableDataChanged();
                    }
                }                
            });
            _btnUpdate.setEnabled(false);
            
            pnlButtons.add(_btnShow);
            pnlButtons.add(_btnUpdate);
            
            // Header clicks also re-check the buttons, as they can change the checks without going
            // through the cell editor.
            _table.getTableHeader().addMouseListener(new MouseListener() {

                @Override
                public void mouseClicked(MouseEvent e) {
                    refreshButtons();
                }

                @Override
                public void mousePressed(MouseEvent e) {                    
                }

                @Override
                public void mouseReleased(MouseEvent e) {                    
                }

                @Override
                public void mouseEntered(MouseEvent e) {                    
                }

                @Override
                public void mouseExited(MouseEvent e) {                    
                }                
            });
            
            _table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    refreshButtons();
                }                
            });
            
            // A double-click opens a row only when its column 0 value is not null; every click,
            // single or double, then refreshes the buttons.
            _table.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 2) {
                        int row = _table.rowAtPoint(e.getPoint());
                        if (row != -1 && _table.getValueAt(row, 0) != null) {
                            openProject(row);
                        }
                    }
                    refreshButtons();
                }
            });            
            
            JPanel pnlFoot = new JPanel(new FlowLayout(FlowLayout.RIGHT));    
            JButton btnClose = new JButton(UI.POPUPMENU_CLOSE);
            // One close action serves both the Close button and the Escape binding below; it hides
            // and disposes the dialog.
            Action closeAction = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    setVisible(false);
                    dispose();
                }                
            };
            btnClose.addActionListener(closeAction);
            pnlFoot.add(btnClose);
            
            getContentPane().add(pnlButtons, BorderLayout.NORTH);
            getContentPane().add(sc);
            getContentPane().add(pnlFoot, BorderLayout.SOUTH);
            
            // The WHEN_ANCESTOR_OF_FOCUSED_COMPONENT map makes Escape close the dialog wherever
            // focus sits inside it.
            InputMap imap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Close");
            ActionMap amap = getRootPane().getActionMap();
            amap.put("Close", closeAction);
            
            // The first refresh sets both buttons from the initial model before the dialog is
            // sized and centred on its parent.
            refreshButtons();            
            pack();
            setLocationRelativeTo(getParent());
        }
        
        /**
         * Opens one row's project through the outer show method, then refreshes the whole table so
         * the rows are redrawn.
         */
        private void openProject(int row) {
            ExternalVariablesStatus status = _model.getStatus(row);
            
            ExternalVariablesCheckAction.this.show(status);
            
            _model.fireTableDataChanged();
        }
        
        /**
         * Update is enabled exactly when the model reports a checked row. Show is enabled when at
         * least one selected row has a non-null column 0. Example: selecting rows whose values are
         * null and TRUE enables Show.
         */
        private void refreshButtons() {
            if (_model.hasCheckedRow()) {
                _btnUpdate.setEnabled(true);
            } else {
                _btnUpdate.setEnabled(false);
            }
            
            if (_table.getSelectedRowCount() != 0) {                
                boolean exist = false;
                int[] rows = _table.getSelectedRows();  
                for (int row : rows) {
                    if (_table.getValueAt(row, 0) != null) {
                        exist = true;
                        break;
                    }
                }
                _btnShow.setEnabled(exist);
            } else {
                _btnShow.setEnabled(false);
            }
        }       
    }
    
    /**
     * Draws column 0: a null value becomes a centred "-" from the default renderer, and any other
     * value goes to the checkbox renderer. Both renderer instances are reused for every cell.
     */
    private static class MyRenderer implements TableCellRenderer {
        
        private DefaultTableCellRenderer _nullRenderer = new DefaultTableCellRenderer();
        private CheckBoxCellRenderer _boolRenderer = new CheckBoxCellRenderer();
        
        public MyRenderer() {
            _nullRenderer.setHorizontalAlignment(SwingConstants.CENTER);
        }
        
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if (value == null) {
                return _nullRenderer.getTableCellRendererComponent(table, "-", isSelected, hasFocus, row, column);
            }
            return _boolRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }        
    }
}
