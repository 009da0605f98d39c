/*
 * Swing panel holding a JTable over ParamModel, used to edit a table's parameter columns. It
 * supplies a combo editor of SQL type names and a ValueCellEditor for defaults. It binds the
 * Delete, Insert and Ctrl+Up/Down keys and builds a context popup. Every add, remove and move goes
 * through AddParamAction, RemoveParamAction or MoveParamAction, using the model's undo manager.
 * Owners call stopEditing to commit a pending cell edit and release to detach the model from the
 * table.
 */
package com.pelvonia.asteria.sqlbuilder.ui;

import com.pelvonia.asteria.sqlbuilder.menu.AddParamAction;
import com.pelvonia.asteria.sqlbuilder.menu.MoveParamAction;
import com.pelvonia.asteria.sqlbuilder.menu.RemoveParamAction;
import com.pelvonia.asteria.sqlbuilder.model.Column;
import com.pelvonia.asteria.sqlbuilder.model.SQLBuilder;
import com.pelvonia.asteria.sqlbuilder.model.Table;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.swing.menu.PopupMenuAdapter;
import com.pelvonia.swing.menu.PopupMenuProvider;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.DefaultCellEditor;
import javax.swing.InputMap;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellEditor;

public class ParamPane extends JPanel implements PopupMenuProvider {
    /**
     * Type names offered in the type combo; ParamModel turns the chosen string back into a
     * java.sql.Types code.
     */
    private static final String[] TYPES = new String[] {
        "BIT",
        "BIGINT", "INTEGER", "SMALLINT", "TINYINT", 
        "DOUBLE", "FLOAT", "REAL", "NUMERIC", "DECIMAL",
        "DATE", "TIME", "TIMESTAMP",
        "CHAR", "LONGVARCHAR", "VARCHAR",
        "BINARY", "LONGVARBINARY", "VARBINARY",
    };
    
    private static final String[] TYPES_NVARCHAR = new String[] {
        "NCHAR", "NVARCHAR", "LONGNVARCHAR",
    };
    
    /**
     * The base list followed by the three national character types, offered only when
     * supportNvarchar is true.
     */
    private static final String[] TYPES_INCLUDED_NVARCHAR = Stream.concat(Arrays.stream(TYPES), Arrays.stream(TYPES_NVARCHAR))
                                                                  .toArray(String[] :: new);
    
    private JTable _jtable;
    private ParamModel _model;
    /**
     * Both editors are created once in the constructor and handed out per column by the
     * getCellEditor override.
     */
    private TableCellEditor _typeEditor;
    private TableCellEditor _valueEditor;
    
    private SQLBuilder _builder;
    
    public ParamPane(UndoManager um, SQLBuilder builder, Table table) {
        // Defaults to the type list without the national character types.
        this(um, builder, table, false);
    }
    
    public ParamPane(UndoManager um, SQLBuilder builder, Table table, boolean supportNvarchar) {
        super(new BorderLayout());
        
        _builder = builder;
        
        _model = new ParamModel(um, builder, table);
        
        // Column 1 always gets the type combo and column 2 the value editor; column 0 falls back
        // to the JTable default. The editor fields are assigned later in this constructor but are
        // read only when editing starts.
        _jtable = new JTable(_model) {
            public TableCellEditor getCellEditor(int row, int col) {
                switch (col) {
                case 1:
                    return _typeEditor;
                case 2:
                    return _valueEditor;
                }

                return super.getCellEditor(row, col);
            }
        };
        
        // The getCellEditor override switches on the column index it receives, so keeping columns
        // in place keeps that index pointing at the type and default cells.
        _jtable.getTableHeader().setReorderingAllowed(false);
        // Each key action and popup entry works on the one selected row.
        _jtable.getSelectionModel()
            .setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        
        JComboBox combo = new JComboBox(supportNvarchar ? TYPES_INCLUDED_NVARCHAR : TYPES);
        // A non-editable combo means only listed names ever reach ColumnInfo.strToSQLType.
        combo.setEditable(false);
        _typeEditor = new DefaultCellEditor(combo);
        _valueEditor = new ValueCellEditor();
        
        JScrollPane sc = new JScrollPane(_jtable);
        add(sc);
        
        // The same adapter is attached to the table and to the scroll pane, so the popup is also
        // requested from the empty viewport area below the rows.
        PopupMenuAdapter ma = new PopupMenuAdapter(this); 
        _jtable.addMouseListener(ma);
        sc.addMouseListener(ma);
        
        // This input map keeps the keys working while a component inside the table, such as a cell
        // editor, has focus. Delete fires on key release, the other keys on press.
        InputMap imap = _jtable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, true), "Delete");
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0), "Insert");
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.CTRL_MASK), "MoveUp");
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.CTRL_MASK), "MoveDown");
        
        ActionMap amap = _jtable.getActionMap();
        amap.put("Delete", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // With no selection, or with the trailing blank row selected, nothing is removed.
                Column col = getSelectedColumn();
                if (col == null) return;
                
                // The row is captured before removal so the same index can be reselected. That
                // index then shows the next column, or the blank row, which always exists.
                int row = _jtable.getSelectedRow();
                new RemoveParamAction(getUndoManager(), _builder, getTable(), col).actionPerformed(e);
                
                // Cancels any edit still open on that row, so its value is not written into
                // whichever column now sits there.
                TableCellEditor editor = _jtable.getCellEditor();
                if (editor != null) editor.cancelCellEditing();
                
                _jtable.setRowSelectionInterval(row, row);
            }
        });
        amap.put("Insert", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Inserts before the selected row. With nothing selected, or with the blank row
                // selected, idx equals the column count and the new column is appended.
                int idx = _jtable.getSelectedRow();
                if (idx == -1) idx = getTable().getColumnCount();
                
                new AddParamAction(getUndoManager(), getTable(), idx).actionPerformed(e);
            }
        });
        
        amap.put("MoveUp", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Column col = getSelectedColumn();
                if (col == null) return;
                
                // The index returned by doAction, when it is not -1, is reselected so the
                // selection follows the moved column.
                int idx = new MoveParamAction(getUndoManager(), getTable(), col, true).doAction(e);
                if (idx != -1) _jtable.setRowSelectionInterval(idx, idx);
            }
        });
        
        amap.put("MoveDown", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Column col = getSelectedColumn();
                if (col == null) return;
                
                int idx = new MoveParamAction(getUndoManager(), getTable(), col, false).doAction(e);
                if (idx != -1) _jtable.setRowSelectionInterval(idx, idx);
            }
        });
    }
    
    
    /**
     * Returns null when nothing is selected or when the blank trailing row is selected.
     */
    private Column getSelectedColumn() {
        int idx = _jtable.getSelectedRow();
        if (idx == -1 || idx >= getTable().getColumnCount()) return null;
        
        return getTable().getColumn(idx);
    }
    
    
    public Table getTable() {
        return _model.getTable();
    }
    
    public UndoManager getUndoManager() {
        return _model.getUndoManager();
    }
    
    /**
     * Builds a fresh menu on each request from the current selection. Without a selected column,
     * col stays null for the move and remove entries, and the add entry targets the end of the
     * list.
     */
    public JPopupMenu getPopupMenu(Object event, Point p) {
        Column col = null;
        int idx = _jtable.getSelectedRow();
        
        if (idx >= 0 && idx < getTable().getColumnCount()) {
            col = getTable().getColumn(idx);
        } else {
            idx = getTable().getColumnCount();
        }
        
        JPopupMenu menu = new JPopupMenu();
        
        menu.add(new MoveParamAction(getUndoManager(), getTable(), col, true));
        menu.add(new MoveParamAction(getUndoManager(), getTable(), col, false));
        menu.addSeparator();
        menu.add(new AddParamAction(getUndoManager(), getTable(), idx));
        menu.add(new RemoveParamAction(getUndoManager(), _builder, getTable(), col));

        return menu;
    }
    
    public void release() {
        _model.release();
    }
    
    /**
     * Returns true when no editor is active. Otherwise it returns the editor's own answer, which
     * is false when the editor refuses the current value and stays open.
     */
    public boolean stopEditing() {
        TableCellEditor editor = _jtable.getCellEditor();
        return editor == null ? true : editor.stopCellEditing();
    }
}
