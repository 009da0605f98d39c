/*
 * Modal dialog around a MainPanel for editing SQL, with an OK/Cancel closer at the bottom. The
 * window's close button goes through doClose. It closes without asking when the dialog is
 * read-only or the SQL is unchanged; otherwise it asks whether to save. setSQL records the
 * starting text for that comparison. isOK reports how the dialog ended, and dispose releases the
 * panel.
 */
package com.pelvonia.asteria.sqlbuilder.ui;

import com.pelvonia.asteria.gui.dialog.MessageDialog;
import com.pelvonia.asteria.sqlbuilder.model.SQLBuilder;
import com.pelvonia.asteria.sqlbuilder.model.TableProvider;
import com.pelvonia.asteria.sqlbuilder.resource.Resource;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.gui.util.DialogCloser;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

public class SQLBuilderDialog extends JDialog {
    private TableProvider _provider;
    private SQLBuilder _builder;
    private MainPanel _mainPanel;
    
    /**
     * Text given to setSQL. While it is null, any non-empty SQL counts as a change.
     */
    private String _originalSQL = null;
    
    private DialogCloser _closer;
    
    public SQLBuilderDialog(Frame parent, String title, TableProvider provider, SQLBuilder builder, UndoManager um) {
        super(parent, title, true);
        
        _provider = provider;
        _builder = builder;
        
        _mainPanel = new MainPanel(provider, builder, um);
        
        // Closing is left to doClose through the window listener instead of hiding the dialog
        // directly.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        
        _closer = new DialogCloser(this, false, false) {
            protected boolean canClose() {
                // Commits a pending cell edit so getSQL sees it. Its result is ignored, so closing
                // always proceeds.
                _mainPanel.stopEditing();
                
                return true;
            }
        };
        
        getContentPane().add(_mainPanel);
        getContentPane().add(_closer, BorderLayout.SOUTH);
        
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                doClose();
            }
        });
        
        pack();
        
        setLocationRelativeTo(parent);
    }
    
    private void doClose() {
        // Read-only is the same as a disabled OK button, so such a dialog closes as cancel without
        // asking.
        if (!isEditable()) {
            _closer.getCancelButton().doClick();
            return;
        }

        String sql = getSQL();
                                
        // For example, with no original text and "" from the panel, or with original "SELECT 1"
        // and the same text back, the dialog cancels silently.
        if (_originalSQL == null) {
            if (sql == null || sql.length() == 0) {
                _closer.getCancelButton().doClick();
                return;
            }
        } else if (_originalSQL.equals(sql)) {
            _closer.getCancelButton().doClick();
            return;
        }
        
        // option 1: yes/no/cancel; answers 0 = yes, 2 = cancel
        int choice = 
            MessageDialog.showConfirm(Resource.getString("Message.CONFIRM_SAVE"),
                                      1);
        
        // Cancel keeps the dialog open, yes clicks OK, and any other answer closes as cancel.
        if (choice == 2) return;
        else if (choice == 0) _closer.getOKButton().doClick();
        else _closer.getCancelButton().doClick();
    }
    
    public void setSplitLocations(int[] nums) {
        _mainPanel.setSplitLocations(nums);
    }
    
    public int[] getSplitLocations() {
        return _mainPanel.getSplitLocations();
    }
    
    public String getSQL() {
        return _mainPanel.getSQL();
    }
    
    public void setSQL(String sql) {
        // Stored before the panel gets the text, so doClose compares against exactly this string.
        _originalSQL = sql;
        
        _mainPanel.setSQL(sql);
    }
    
    public void dispose() {
        // Releases the panel before the window's own resources are freed.
        _mainPanel.release();
        
        super.dispose();
    }
    
    public boolean isOK() {
        return _closer.isOK();
    }
    
    public void setEditable(boolean editable) {
        // Editability lives only in the OK button's enabled state, which isEditable reads back.
        _closer.getOKButton().setEnabled(editable);
    }
    public boolean isEditable() {
        return _closer.getOKButton().isEnabled();
    }    
}
