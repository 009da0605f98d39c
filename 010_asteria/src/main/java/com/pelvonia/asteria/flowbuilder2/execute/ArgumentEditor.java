/*
 * Shows a flow's start arguments as a three-column table backed by an ArgumentTableModel. The
 * third column holds the Variable itself, and only that column is edited and drawn through the
 * variable cell editor and renderer. Every public method casts the model back to
 * ArgumentTableModel and forwards to it, so the table must keep the model it was built with.
 * Pressing Delete writes null into the selected row's value cell, and clear does the same for
 * every row at once.
 */
package com.pelvonia.asteria.flowbuilder2.execute;

import com.pelvonia.asteria.flowbuilder2.config.UIProfile;
import com.pelvonia.asteria.flowbuilder2.variable.Variable;
import com.pelvonia.asteria.flowbuilder2.variable.VariableCellEditor;
import com.pelvonia.asteria.flowbuilder2.variable.VariableCellRenderer;
import com.pelvonia.asteria.flowbuilder2.variable.VariableDefinition;
import com.pelvonia.asteria.value.Value;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JTable;
import javax.swing.KeyStroke;

/**
 * フロー開始引数をテーブル表示するためのペインです。
 */
public class ArgumentEditor extends JTable {

    public ArgumentEditor() {
        super(new ArgumentTableModel());
        setGridColor(UIProfile.TABLE_LINE_COLOR);

        // Column index 2 is the model's value column, whose cells are Variable objects rather than
        // plain values.
        getColumnModel().getColumn(2).setCellEditor(new VariableCellEditor());
        getColumnModel().getColumn(2).setCellRenderer(new VariableCellRenderer());

        InputMap imap = getInputMap();
        // The final true binds the action to key release rather than key press.
        imap.put(KeyStroke.getKeyStroke(
                            KeyEvent.VK_DELETE,0,true),"DeleteField");
        ActionMap amap = getActionMap();
        amap.put("DeleteField",new AbstractAction(){
            public void actionPerformed(ActionEvent e) {
                // With no definition the model has no rows, so there is nothing to clear.
                if(getVariableDefinition()==null) return;

                int row = getSelectedRow();
                if(row<0) return;
                // JTable.setValueAt goes straight to the model without checking isCellEditable, so
                // Delete clears the default value even while editing is turned off.
                setValueAt(null,row,2);
            }
        });

        // Column order stays fixed because the editor, the renderer and the model all address
        // columns by index.
        getTableHeader().setReorderingAllowed(false);
    }


    public void setVariableDefinition(VariableDefinition vd) {
        ArgumentTableModel model = (ArgumentTableModel)getModel();
        model.setVariableDefinition(vd);
    }
    public VariableDefinition getVariableDefinition() {
        ArgumentTableModel model = (ArgumentTableModel)getModel();
        return model.getVariableDefinition();
    }

    public boolean isEditable() {
        ArgumentTableModel model = (ArgumentTableModel)getModel();
        return model.isEditable();
    }
    public void setEditable(boolean editable) {
        ArgumentTableModel model = (ArgumentTableModel)getModel();
        model.setEditable(editable);
    }


    public void clear() {
        ArgumentTableModel model = (ArgumentTableModel)getModel();
        VariableDefinition vd = model.getVariableDefinition();
        if( vd==null ) return;
        for(int i=0; i<vd.size(); i++) {
            Variable v = (Variable)vd.getField(i);
            v.setDefaultValue((Value)null);
        }
        // A single data-changed event after the loop repaints every row, instead of one event per
        // variable.
        model.fireTableDataChanged();
    }

    public void fireTableDataChanged() {
        ArgumentTableModel model = (ArgumentTableModel)getModel();
        model.fireTableDataChanged();
    }


}
