/*
 * Shows a Table's columns as grid rows for a JTable, each with a name, an SQL type name and a
 * default Value, plus one blank row at the end whose name cell adds a new column. Edits go
 * straight into the Column objects. A rename also rewrites references to the old name in the
 * builder's conditions. The model listens to the Table and refreshes the whole grid whenever a
 * column is added or removed. release detaches that listener.
 */
package com.pelvonia.asteria.sqlbuilder.ui;

import com.pelvonia.asteria.sqlbuilder.SQLBuilderUtil;
import com.pelvonia.asteria.sqlbuilder.event.TableEvent;
import com.pelvonia.asteria.sqlbuilder.event.TableListener;
import com.pelvonia.asteria.sqlbuilder.model.Column;
import com.pelvonia.asteria.sqlbuilder.model.Condition;
import com.pelvonia.asteria.sqlbuilder.model.FreeFormatCondition;
import com.pelvonia.asteria.sqlbuilder.model.ParamCondition;
import com.pelvonia.asteria.sqlbuilder.model.SQLBuilder;
import com.pelvonia.asteria.sqlbuilder.model.Table;
import com.pelvonia.asteria.sqlbuilder.resource.Resource;
import com.pelvonia.asteria.util.rdb.ColumnInfo;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.gui.undo.UndoManager;

import java.sql.Types;

import javax.swing.table.AbstractTableModel;

class ParamModel extends AbstractTableModel implements TableListener {
    /**
     * Header labels indexed by grid column 0..2, resolved once when the class loads.
     */
    private static final String[] COLUMN_NAMES = new String[] {
        Resource.getString("Table.FIELD_NAME"),
        Resource.getString("Table.JAVA_TYPE"),
        Resource.getString("Table.DEFAULT")
    };
    
    /**
     * Used only on a rename, to find the conditions that refer to the old parameter name.
     */
    private SQLBuilder _builder;
    private Table _table;
    /**
     * Only handed out through getUndoManager; the edits in setValueAt do not record into it.
     */
    private UndoManager _undoManager;

    public ParamModel(UndoManager undoManager, SQLBuilder builder, Table table) {
        _builder = builder;
        _table = table;
        _undoManager = undoManager;
        
        // Keeps the row count in step with the Table. The Table holds this reference until release
        // removes it.
        _table.addTableListener(this);
    }
    
    public void release() {
        _table.removeTableListener(this);
    }
    
    public Table getTable() {
        return _table;
    }

    public UndoManager getUndoManager() {
        return _undoManager;
    }

    @Override
    public int getRowCount() {
        // One row per column plus a trailing blank row for adding one. With 3 columns the grid
        // shows 4 rows: rows 0..2 map to columns and row 3 is blank.
        return _table.getColumnCount() + 1;
    }
    @Override
    public int getColumnCount() { return 3; }
    @Override
    public String getColumnName(int col) { return COLUMN_NAMES[col]; }
    @Override
    public Class getColumnClass(int col) { 
        // The default cell is typed Value so the JTable can pick a Value editor and renderer for
        // it; the name and type cells are strings.
        return col == 2 ? Value.class : String.class; 
    }
    @Override
    public Object getValueAt(int row, int col) {
        // Rows below the column count map to Column objects; every cell of the trailing row reads
        // as null.
        if (row < _table.getColumnCount()) {
            Column c = _table.getColumn(row);
            
            switch (col) {
            case 0:
                return c.getName();
            case 1:
                return ColumnInfo.sqlTypeToString(c.getType());
            case 2:
                return c.getValue();
            default:
            }
            
            // Reached only for a grid column index outside 0..2.
            throw new IllegalStateException();
        }
        
        return null;
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        // Existing rows are editable in all three cells. The trailing row is editable only in its
        // name cell, because no column exists yet to hold a type or a default.
        if (row < _table.getColumnCount()) return true;
        return col == 0;
    }

    @Override
    public void setValueAt(Object aValue, int row, int col) {
        if (row < _table.getColumnCount()) {
            Column c = _table.getColumn(row);
            
            switch (col) {
            case 0:
                String newName = (String)aValue;
                // An unchanged name returns early, so the conditions are not rewritten.
                if (c.getName().equals(newName)) return;
                // If checkColumnName rejects the name, the column and the conditions are left as
                // they were, and this method shows nothing.
                if (SQLBuilderUtil.checkColumnName(_table, newName)) {
                    // The old name must be captured before the column info is replaced, because
                    // c.getName() returns the new name afterwards.
                    String oldName = c.getName();
                    // The column info is replaced as a whole, keeping the current SQL type.
                    c.setColumnInfo(new ColumnInfo(newName, c.getType()));
                    checkCondition(oldName, newName);
                }
                
                break;
            case 1:
                // Turns the combo text back into a java.sql.Types code. The column is replaced
                // only when the code differs, and it keeps its name.
                int type = ColumnInfo.strToSQLType((String)aValue);
                if (c.getType() != type) {
                    c.setColumnInfo(new ColumnInfo(c.getName(), type));
                }
            
                break;
            case 2:
                Value v = (Value)aValue;
                c.setValue(v);
                
                break;
            default:
            }
        } else {
            // Trailing row: a name accepted by checkColumnName appends a new VARCHAR column, which
            // the user can retype afterwards.
            String name = ((String)aValue);
            if (SQLBuilderUtil.checkColumnName(_table, name)) {
                Column c = new Column(new ColumnInfo((String)aValue, Types.VARCHAR));
                _table.addColumn(c);
            }
        }
    }
    
    /**
     * Walks every condition of the builder. A ParamCondition whose parameter name equals oldName
     * gets newName. In a FreeFormatCondition, each ?old? and $old$ marker is rewritten, so
     * renaming id to code turns "x = ?id?" into "x = ?code?". Other condition types are left
     * unchanged.
     */
    private void checkCondition(String oldName, String newName) {
        for (int i=0; i<_builder.getCondition().size(); i++) {
            Condition c = _builder.getCondition().getCondition(i);

            if (c instanceof ParamCondition) {
                ParamCondition pc = (ParamCondition)c;
                if (oldName.equals(pc.getParamName())) {
                    pc.setParamName(newName);
                }
            } else if (c instanceof FreeFormatCondition) {
                FreeFormatCondition fc = (FreeFormatCondition)c;
                String text = fc.getText();
            
                // Only markers with the delimiter on both sides match. A bare name inside other
                // text, such as id within width, stays as it is.
                text = text.replaceAll("\\?" + oldName + "\\?", "\\?" + newName + "\\?");
                text = text.replaceAll("\\$" + oldName + "\\$", "\\$" + newName + "\\$");
            
                fc.setText(text);
            }
        }
    }

    @Override
    public void columnAdded(TableEvent e) {
        // Refreshes the whole grid rather than firing a row-insert event; the event's details are
        // not used.
        fireTableDataChanged();
    }

    @Override
    public void columnRemoved(TableEvent e) {
        fireTableDataChanged();
    }
}
