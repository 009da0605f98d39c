/*
 * Adapts a VariableDefinition to a table with one row per variable and columns for name, type and
 * the Variable object itself. Only the value column is editable, and only while the editable flag
 * is set. A write to it stores the given Value as that variable's default value. Swapping in a
 * different definition refreshes every row, while passing the same instance again fires nothing.
 */
package com.pelvonia.asteria.flowbuilder2.execute;

import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.variable.Variable;
import com.pelvonia.asteria.flowbuilder2.variable.VariableDefinition;
import com.pelvonia.asteria.value.Value;

import javax.swing.table.AbstractTableModel;

class ArgumentTableModel extends AbstractTableModel {
    private static final String[] COLUMN_NAMES = {
        UI.LABEL_NAME,UI.FIELD_TYPE,UI.LABEL_VALUE
    };

    public ArgumentTableModel() {}

    private VariableDefinition _varDef = null;

    public void setVariableDefinition(VariableDefinition vd) {
        if(_varDef!=vd) {
            _varDef = vd;
            fireTableDataChanged();
        }
    }

    public VariableDefinition getVariableDefinition() {
        return _varDef;
    }

    private boolean _bEditable = true;
    public boolean isEditable() {return _bEditable;}
    public void setEditable(boolean b) {_bEditable = b;}


    public int getColumnCount() {return 3;}
    public String getColumnName(int column) {return COLUMN_NAMES[column];}
    /**
     * A null definition gives an empty table, so getValueAt is never asked for real rows in that
     * case.
     */
    public int getRowCount() {return _varDef==null?0:_varDef.size();}

    public Object getValueAt(int row, int column) {
        if(_varDef==null) return null;
        Variable v = (Variable)_varDef.getField(row);

        switch(column) {
        case 0:
            return v.getName();
        case 1:
            return v.getType();
        case 2:
            // The whole Variable is returned so that the column's own renderer and editor receive
            // it instead of a bare value.
            return v;
        default:
            return null;
        }
    }

    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return _bEditable && columnIndex==2;
    }

    public void setValueAt(Object aValue, int row, int column) {
        // The value must be a Value or null, and null clears the default value; the editor's
        // Delete key and clear rely on this.
        Value v = (Value)aValue;
        Variable variable = (Variable)_varDef.getField(row);
        variable.setDefaultValue(v);
    }


}
